/*
 * Static stream and file helpers. The copy and read methods share writeInputToOutput, which
 * streams bytes through a fixed buffer. Folder copying and deletion recurse through listFiles, and
 * the directory checks make sure a folder exists and can be written before files are written into
 * it. Streams passed in by the caller are never closed here. Streams these methods open themselves
 * are closed by try-with-resources, except the ZipInputStream wrapper in unzipStream.
 */
package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOUtils {

    public static String inputStreamAsString(InputStream in) throws IOException {
        // Bytes are always decoded as UTF-8 unless a charset is passed.
        return inputStreamAsString(in, "utf-8");
    }

    public static String inputStreamAsString(InputStream in, String charset) throws IOException {
        // The whole stream is buffered in memory before decoding, and the caller's stream is left
        // open.
        return new String(inputStreamAsBytes(in), charset);
    }

    public static byte[] inputStreamAsBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInputToOutput(in, out, 8192);
        return out.toByteArray();
    }

    public static String fileAsString(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return inputStreamAsString(in);
        }
    }

    public static String urlConnectionAsString(URLConnection connection) throws IOException {
        // The body is decoded as UTF-8 whatever charset the response declares, and the
        // connection's stream is closed afterwards.
        try (InputStream in = connection.getInputStream()) {
            return inputStreamAsString(in);
        }
    }

    /**
     * Reads until read returns -1, writing only the bytes actually read, and flushes once at the
     * end. Neither stream is closed.
     */
    public static void writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    public static void writeReaderToWriter(Reader reader, Writer writer) throws IOException {
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, read);
        }
        writer.flush();
    }

    public static void copyFile(File src, File dest) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            writeInputToOutput(in, out, 8192);
        }
        // Runs after both streams are closed and carries over only the executable flag; timestamps
        // and other permissions are not copied.
        dest.setExecutable(src.canExecute());
    }

    /** Copies a folder with all it holds; a plain file (a .war) is copied as it is. */
    public static void copyDirectory(File src, File dest) throws IOException {
        // A plain source file is copied straight to dest, which then names the copy itself rather
        // than a folder.
        if (src.isFile()) {
            copyFile(src, dest);
            return;
        }
        // Creates dest and any missing parents. Files already in dest with the same names are
        // overwritten, and other files there are kept.
        ensureDirectoryIsReady(dest);
        File[] children = src.listFiles();
        // listFiles returns null when the folder cannot be read, which is reported instead of
        // silently copying nothing.
        if (children == null) throw new IOException("Could not list " + src);
        for (File child : children) {
            File target = new File(dest, child.getName());
            if (child.isDirectory()) copyDirectory(child, target);
            else copyFile(child, target);
        }
    }

    /** Deletes a file or a folder with all it holds; true when nothing is left. */
    public static boolean deleteRecursive(File file) {
        // For a plain file listFiles returns null, so only folders recurse. Child failures are not
        // returned, but they leave the folder non-empty, so the delete below fails and the result
        // is false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        // A file that is already gone counts as success.
        return file.delete() || !file.exists();
    }

    /** Returns the file itself when it does not exist yet, else the first free name with a number added. */
    public static File ensureUniqueFilename(File file) {
        if (!file.exists()) return file;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading-dot name such as ".profile" whole. "report.txt" tries
        // report-1.txt, then report-2.txt, and "a.tar.gz" tries a.tar-1.gz.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; ; n++) {
            // A bare name has a null parent, which resolves the candidate against the working
            // directory.
            File candidate = new File(file.getParentFile(), base + "-" + n + ext);
            if (!candidate.exists()) return candidate;
        }
    }

    public static void ensureDirectoryIsReady(File dir) throws FileNotFoundException {
        // An existing folder skips mkdirs; otherwise mkdirs also creates missing parents.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new FileNotFoundException("Could not create directory " + dir);
        if (!dir.canWrite()) throw new FileNotFoundException("Directory is not writeable: " + dir);
    }

    public static File findWriteableTempDirectory() throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"));
        ensureDirectoryIsReady(dir);
        return dir;
    }

    /** The user's home folder, or the temp folder when that cannot be written and fallBackToTemp is set. */
    public static File findWriteablePersistentDirectory(boolean fallBackToTemp) throws IOException {
        File home = new File(System.getProperty("user.home"));
        // Home is used only when it exists as a folder and can be written.
        if (home.isDirectory() && home.canWrite()) return home;
        if (fallBackToTemp) return findWriteableTempDirectory();
        throw new IOException("No writeable persistent directory at " + home);
    }

    public static void unzipStream(InputStream in, File destDir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            // Entry names are joined to destDir exactly as stored in the archive.
            File target = new File(destDir, entry.getName());
            if (entry.isDirectory()) {
                ensureDirectoryIsReady(target);
            } else {
                // Parent folders are created here as well, because directory entries may be
                // missing or may come after their files.
                ensureDirectoryIsReady(target.getParentFile());
                try (OutputStream out = new FileOutputStream(target)) {
                    // Reading the zip stream ends at -1 at the end of the current entry only, so
                    // each file gets just its own bytes.
                    writeInputToOutput(zip, out, 8192);
                }
            }
        }
    }
}

/*
 * Opens a URL, URL string or local file in the desktop's default handler. String targets starting
 * with "http" go first to java.awt.Desktop.browse. Anything else, or any failure there, runs as a
 * shell command through runCommand: "cmd.exe /C start" on Windows, "open" elsewhere. On Windows,
 * local files go straight to explorer.exe for directories or "cmd.exe /C" for files, with cmd.exe
 * special characters caret-escaped; elsewhere they take the string path. The runInBackground flag,
 * fixed at construction, decides whether runCommand waits for the process and checks its exit
 * code.
 */
package com.nortetix.infrastructure;

import com.nortetix.Platform;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LaunchBrowser {
    private static final Logger log = Logger.getLogger(LaunchBrowser.class.getName());

    private static final Pattern WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS = Pattern.compile("[&()^;]");
    private static final Pattern WIN_ESCAPE_PATTERN = Pattern.compile("([&^();, ])");
    /**
     * When true, runCommand returns 0 as soon as the process starts, without waiting for it or
     * checking its exit code.
     */
    private boolean runInBackground;

    public LaunchBrowser() {
        this(false);
    }

    public LaunchBrowser(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    public int launch(String path) throws IEProcessLaunchException {
        String[] cmd;

        log.info("Opening URL: "+path);

        // Any Throwable from Desktop, including a malformed URI, is logged and falls through to
        // the command-line path below instead of being thrown.
        try {
            if (Desktop.isDesktopSupported()) {
                if (path.startsWith("http")) {
                    Desktop desktop = Desktop.getDesktop();
                    desktop.browse(new URI(path));
                    return 0;
                }
            }
        }
        catch (Throwable e) {
            log.log(Level.WARNING, "Could not browse to "+ path +", using command-line instead", e);
        }

        if (Platform.windows == Platform.current) {
            cmd = new String[]{"cmd.exe", "/C", "start", _escapeCharsForWindowsPath(path)};
        }
        else {
            cmd = new String[]{"open", path};
        }

        return runCommand(cmd);
    }

    private int runCommand(String[] cmd) throws IEProcessLaunchException {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            if (runInBackground) {
                return 0;
            }
            process.waitFor();
            int result = process.exitValue();
            if (result != 0) {
                // On Windows, exit codes 1 and -1 are only logged and returned to the caller; any
                // other nonzero code, and any nonzero code on other platforms, throws.
                if ((result == 1 || result == -1) && Platform.windows == Platform.current) {
                    log.log(Level.WARNING, "URL launch failed with error code "+ result +", using args "+ Arrays.asList(cmd));
                }
                else {
                    throw new IEProcessLaunchException("URL launch failed with error code "+ result +", using args: "+ Arrays.asList(cmd));
                }
            }
            return result;
        } catch (IOException e) {
            if (e.getMessage().contains("error=5")) {
                throw new IEProcessLaunchException("Error launching file: IE is using Protected Mode, turn OFF, or add page to trusted sites. Check Tools-->Internet Options-->Security.");
            }
            else {
               throw new RuntimeException(e);
            }
        } catch (IEProcessLaunchException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int launch(File localFile) throws IEProcessLaunchException {
        log.info(Platform.windows == Platform.current ? "Opening Windows path: " + localFile.getAbsolutePath() : "Opening path: " + localFile.getAbsolutePath());
        int result = -1;
        String[] cmd;

        if (Platform.windows == Platform.current) {
            // Directories open in Explorer unescaped; files run through cmd.exe /C, without
            // "start", using the caret-escaped path.
            if (localFile.isDirectory()) {
                cmd = new String[]{"explorer.exe", localFile.getAbsolutePath()};
            }
            else {
                cmd = new String[]{"cmd.exe", "/C", _escapeCharsForWindowsPath(localFile.getAbsolutePath())};
            }
            log.log(Level.INFO, Arrays.asList(cmd).toString());
            result = runCommand(cmd);
        }
        else {
            // Delegates to the string overload, where a path not starting with "http" skips
            // Desktop and is opened with "open".
            result = launch(localFile.getAbsolutePath());
        }

        return result;
    }

    // cmd.exe treats these characters specially, so they are prefixed with ^ when present
    private String _escapeCharsForWindowsPath(String path) {
        log.info("Escaping path: " +path);
        // Escaping happens only if one of & ( ) ^ ; is present, and then spaces and commas are
        // escaped too, so "Doe, Jane - Activation&HTE().PDF" becomes "Doe^,^ Jane^ -^
        // Activation^&HTE^(^).PDF", while a path with only spaces or commas is left unchanged.
        Matcher matcher = WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS.matcher(path);
        if(matcher.find())
            path = WIN_ESCAPE_PATTERN.matcher(path).replaceAll("^$1");
        log.info("Escaped result: " +path);
        return path;
    }

    static void main(String[] args) {
        String path = "C:\\DOCUME~1\\user\\LOCALS~1\\Temp\\supercontainer_downloads\\test\\Doe, Jane - Activation&HTE().PDF";
        LaunchBrowser lb = new LaunchBrowser();
        String result = lb._escapeCharsForWindowsPath(path);
        log.info(result);
    }

    public int launch(URL url) throws IEProcessLaunchException {
        return launch(url.toExternalForm());
    }
}

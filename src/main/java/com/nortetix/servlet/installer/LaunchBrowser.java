package com.nortetix.servlet.installer;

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

/**
 * Opens URLs and local files with the system's default handler.
 */
public class LaunchBrowser {
    private static final Logger log = Logger.getLogger(LaunchBrowser.class.getName());
    private boolean runInBackground;
    private static final boolean isWindows;

    static {
        isWindows = Platform.current == Platform.windows;
    }

    // Characters whose presence in a Windows path triggers escaping
    private static final Pattern WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS =
            Pattern.compile("[&()^;]");

    // Characters escaped with '^' once escaping is needed, spaces and commas included
    private static final Pattern WIN_ESCAPE_PATTERN =
            Pattern.compile("([&^();, ])");

    public LaunchBrowser() {
        this(false);
    }

    public LaunchBrowser(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    /**
     * Strings starting with "http" (which includes https) go to Desktop.browse first and return 0.
     * Anything else, or a failed browse, falls back to the URL handler of rundll32 on Windows (no
     * command shell, so characters such as an ampersand stay in the URL) or "open" elsewhere.
     */
    public int launch(String pathIn) throws IEProcessLaunchException {
        log.info("Opening URL: " + pathIn);
        //Use Desktop.browse() method in favor of exec() method
        //Catch and continue to exec() for failure to launch
        try {
            if (Desktop.isDesktopSupported() && pathIn.startsWith("http")) {
                Desktop.getDesktop().browse(new URI(pathIn));
                return 0;
            }
        } catch (Throwable t) {
            log.log(Level.WARNING, "Could not browse to " + pathIn + ", using command-line instead", t);
        }

        String[] cmd;
        if (isWindows) {
            cmd = new String[]{
                    "rundll32",
                    "url.dll,FileProtocolHandler",
                    pathIn
            };
        } else {//Mac
            cmd = new String[]{"open", pathIn};
        }
        return runCommand(cmd);
    }

    /**
     * Returns the exit code, or 0 right away in background mode without waiting for the process.
     */
    private int runCommand(String[] cmd) throws IEProcessLaunchException {
        try {
            // The browser's output is discarded and its input closed, so no pipe stays open.
            final Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            if (runInBackground) {
                return 0;
            }
            // on Windows, exit codes 1 and -1 are only logged as warnings
            process.waitFor();
            final int result = process.exitValue();
            if (result != 0) {
                // On non-Windows systems every nonzero code throws; on Windows only codes other
                // than 1 and -1 throw.
                if ((result != 1 && result != -1) || !isWindows)
                    throw new IEProcessLaunchException("URL launch failed with error code " + result + ", using args: " + Arrays.asList(cmd));
                log.log(Level.WARNING, "URL launch failed with error code " + result + ", using args " + Arrays.asList(cmd));
            }
            return result;
        } catch (IOException e) {
            // An exec failure whose message contains "error=5" becomes the Protected Mode message;
            // other failures are wrapped unchecked.
            if (e.getMessage().contains("error=5"))
                throw new IEProcessLaunchException("Error launching file: IE is using Protected Mode, turn OFF, or add page to trusted sites. Check Tools-->Internet Options-->Security.");
            throw new RuntimeException(e);
        } catch (IEProcessLaunchException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /*This method needs to account for special characters in the target path for Windows*/
    public int launch(File localFile) throws IEProcessLaunchException {
        if (isWindows)
            log.info("Opening Windows path: " + localFile.getAbsolutePath());
        else
            log.info("Opening path: " + localFile.getAbsolutePath());

        if (isWindows) {
            String[] cmd;
            // On Windows, directories open in explorer.exe; files run through cmd /C with the
            // escaped path.
            if (localFile.isDirectory())
                cmd = new String[]{"explorer.exe", localFile.getAbsolutePath()};
            else
                cmd = new String[]{"cmd.exe", "/C", _escapeCharsForWindowsPath(localFile.getAbsolutePath())};
            log.log(Level.INFO, (Arrays.asList(cmd)).toString());
            return runCommand(cmd);
        } else {//use an abstract path for Mac and *nix
            return launch(localFile.getAbsolutePath());
        }
    }

    /**
     * Escapes only if the path contains & ( ) ^ or ;, and then spaces and commas get a caret too.
     * A path with only spaces is left unchanged. Example: "a b&c" becomes "a^ b^&c".
     */
    private String _escapeCharsForWindowsPath(String pathIn) {
        log.info("Escaping path: " + pathIn);
        Matcher matcher = WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS.matcher(pathIn);
        if (matcher.find()) {
            pathIn = WIN_ESCAPE_PATTERN.matcher(pathIn).replaceAll("^$1");
        }
        log.info("Escaped result: " + pathIn);
        return pathIn;
    }

    static void main(String args[]) {//test driver
        String path = "C:\\DOCUME~1\\sample\\LOCALS~1\\Temp\\supercontainer_downloads\\test\\Doe, Jane - Activation&HTE().PDF";// test with spaces;

        LaunchBrowser lb = new LaunchBrowser();
        String pathIn = lb._escapeCharsForWindowsPath(path);

        log.info(pathIn);
    }

    /**
     * Delegates through the string form, so http URLs still try Desktop.browse first.
     */
    public int launch(URL url) throws IEProcessLaunchException {
        return launch(url.toExternalForm());
    }
}

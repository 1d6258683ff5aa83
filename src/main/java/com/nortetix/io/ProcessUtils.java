/*
 * Runs external commands and lists processes. doShellCommand reads the child's standard output on
 * the calling thread while a StreamReaderThread collects standard error, waits for the exit code
 * and returns both outputs together. findPids runs a platform-specific process listing through
 * doShellCommand and filters its lines by executable name and command-line text.
 */
package com.nortetix.io;

import com.nortetix.Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class ProcessUtils {
    private static final Logger log = Logger.getLogger(ProcessUtils.class.getName());

    /** Runs the command and returns its output (standard out and error together); a non-zero exit throws with that output. */
    public static byte[] doShellCommand(String[] command, String[] environment, File workingDir) throws IOException, InterruptedException, ProcessExecutionException {
        log.fine("Running " + Arrays.toString(command));
        Process process = Runtime.getRuntime().exec(command, environment, workingDir);
        // Closing stdin gives a command that reads input an immediate end of file instead of
        // leaving it waiting.
        process.getOutputStream().close();
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Standard error is drained on its own thread while standard output is read here. Reading
        // one after the other could stall once the child filled the pipe that was not being read.
        StreamReaderThread errorReader = new StreamReaderThread(process.getErrorStream()) {
            @Override
            protected void receivedChunk(byte[] buffer, int readSize) {
                errors.write(buffer, 0, readSize);
            }
        };
        errorReader.start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        IOUtils.writeInputToOutput(process.getInputStream(), output, 8192);
        int exitCode = process.waitFor();
        // Joining makes sure the reader has stored all of standard error before errors is read.
        errorReader.join();
        // Standard error always follows all of standard output instead of being interleaved with
        // it.
        output.write(errors.toByteArray());
        if (exitCode != 0) {
            throw new ProcessExecutionException(Arrays.toString(command) + " exited with " + exitCode + ": " + output.toString("utf-8"));
        }
        return output.toByteArray();
    }

    /** The process ids of the running processes named processName whose command line holds commandLinePart. */
    public static Collection<String> findPids(String processName, String commandLinePart) throws IOException, InterruptedException {
        List<String> pids = new ArrayList<String>();
        boolean windows = Platform.current == Platform.windows;
        // Both listings give a line per process: pid, executable, command line.
        String[] command = windows
                ? new String[]{"powershell", "-NoProfile", "-Command", "Get-WmiObject Win32_Process | ForEach-Object { '' + $_.ProcessId + ' ' + $_.Name + ' ' + $_.CommandLine }"}
                : new String[]{"ps", "-axo", "pid=,comm=,args="};
        // The listing reports Windows executables with their .exe suffix.
        String executable = windows ? processName + ".exe" : processName;
        try {
            // A null environment and working directory make the child inherit this process's.
            String listing = new String(doShellCommand(command, null, null), "utf-8");
            for (String line : listing.split("\n")) {
                // The limit of 3 keeps spaces inside the command line, and trim drops padding and
                // the \r of Windows line endings. "412 /usr/bin/java java -jar a.jar" splits into
                // 412, /usr/bin/java and "java -jar a.jar", and the executable is compared by its
                // file name, java.
                String[] parts = line.trim().split("\\s+", 3);
                // A line without a command-line column gives fewer than three parts and is
                // skipped.
                if (parts.length == 3 && new File(parts[1]).getName().equals(executable) && parts[2].contains(commandLinePart)) {
                    pids.add(parts[0]);
                }
            }
        } catch (ProcessExecutionException e) {
            // A failing listing command reaches callers as an IOException with its output in the
            // message.
            throw new IOException(e.getMessage(), e);
        }
        return pids;
    }
}

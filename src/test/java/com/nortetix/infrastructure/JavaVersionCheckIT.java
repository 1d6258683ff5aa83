/*
 * Runs JavaVersionCheck as a separate JVM from target/classes and checks what it prints and its
 * exit code. The first test reads the jar the build made. With -max 60 every listed class must
 * start with "61.0 ", with -max 61 nothing is listed, -class picks out one class, and a missing
 * file gives exit 254. The second test writes a jar whose only class entry is too short to hold a
 * version, and expects exit 1.
 */
package com.nortetix.infrastructure;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** Runs JavaVersionCheck as a command (it ends with System.exit) on the jar the build made. */
class JavaVersionCheckIT {
    /**
     * Static so that the static run helper can put its output files here; both tests share the one
     * directory.
     */
    @TempDir
    static Path dir;

    @Test
    void listsVersionsInTheBuiltJar() throws Exception {
        // Absolute, because each output line ends with the jar path exactly as it was passed.
        String jar = new File("target/NortetixTomcatDaemon.jar").getAbsolutePath();
        String all = run(0, "-max", "60", jar);
        assertTrue(all.contains("61.0 com/nortetix/infrastructure/JavaVersionCheck " + jar), all);
        assertTrue(all.lines().allMatch(line -> line.startsWith("61.0 ")), all);
        assertEquals("", run(0, "-max", "61", jar));

        assertEquals("61.0 com/nortetix/servlet/admin/Daemon " + jar + "\n", run(0, "-class", "Daemon", jar));
        assertTrue(run(254, "target/missing.jar").startsWith("File does not exist at "));
    }

    @Test
    void endsOnATruncatedClass() throws Exception {
        Path jar = dir.resolve("truncated.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("Short.class"));
            out.write(new byte[]{(byte) 0xCA, (byte) 0xFE});
        }
        assertTrue(run(1, jar.toString()).contains("EOFException: Short ends before its version number"));
    }

    private static String run(int exitCode, String... args) throws Exception {
        // Uses the running JVM's own java binary and the compiled classes, not the jar under test.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", JavaVersionCheck.class.getName()));
        command.addAll(List.of(args));
        // Output goes to a file rather than a pipe, so the child cannot stall on a full pipe
        // buffer while waitFor blocks.
        File output = Files.createTempFile(dir, "out", ".txt").toFile();
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        // On timeout the process is killed before failing, so it does not outlive the test run.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("JavaVersionCheck did not end");
        }
        String text = Files.readString(output.toPath());
        // The captured text is the assertion message, so a wrong exit code shows what the command
        // printed.
        assertEquals(exitCode, process.exitValue(), text);
        return text;
    }
}

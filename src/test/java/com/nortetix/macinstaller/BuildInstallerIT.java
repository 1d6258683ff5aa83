/*
 * Builds the Mac installer in a temporary copy of target/installer by running BuildInstaller as a
 * separate JVM, then checks the files it writes. The copy leaves out .pkg files and every file
 * directly inside a folder named resources, so results of earlier builds cannot satisfy the
 * checks. run makes that copy the working directory and puts stubs/ first on the PATH, so the
 * commands the builder calls are looked up there first. A missing war must fail before any page is
 * written. FMRPC.war must then succeed, and its pages must match the texts that Installer reads
 * from the same war.
 */
package com.nortetix.macinstaller;

import com.nortetix.fmrpc.Installer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class BuildInstallerIT {
    @TempDir
    Path dir;

    @Test
    void buildsPackagesFromArtifactFolder() throws Exception {
        Path src = Path.of("target/installer");
        try (Stream<Path> files = Files.walk(src)) {
            // Files.walk lists each directory before its contents, so copying a directory first
            // creates it empty and its files can then be copied into it. The root maps to dir
            // itself, which REPLACE_EXISTING lets the copy overwrite while it is still empty.
            for (Path p : (Iterable<Path>) files::iterator) {
                // Path.endsWith compares whole name elements, so only a parent folder named
                // exactly resources is skipped; the resources folders themselves are still copied,
                // empty.
                if (!p.toString().endsWith(".pkg") && !p.getParent().endsWith("resources"))
                    Files.copy(p, dir.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The failure must happen before the welcome page is written.
        assertTrue(run("Nope.war", false).contains("Installer data/Nope.war file. Installation cannot continue"));
        assertFalse(Files.exists(dir.resolve("product_install/resources/welcome.html")));

        run("FMRPC.war", true);
        // Reads the war copied into "Installer data", so the expected texts come from the same
        // file the builder used.
        Installer installer = new Installer(dir.resolve("Installer data/FMRPC.war").toFile());
        assertEquals(installer.getInstallInstructions(), read("product_install/resources/welcome.html"));
        assertEquals(installer.getSuccessMessage(), read("product_install/resources/conclusion.html"));
        assertTrue(read("product_uninstall/resources/welcome.html").contains("This will uninstall FMRPC from"));
        assertEquals(installer.getUninstallMessage(), read("product_uninstall/resources/conclusion.html"));
        // The background image must be copied byte for byte into the install resources.
        assertArrayEquals(Files.readAllBytes(dir.resolve("background.png")), Files.readAllBytes(dir.resolve("product_install/resources/background.png")));
        String install = read("product_install/distribution.xml"), uninstall = read("product_uninstall/distribution.xml");
        assertTrue(install.contains("<title>FMRPC</title>") && install.contains("id=\"com.nortetix.fmrpc.install.pkg\"")
                && install.contains("id=\"com.nortetix.fmrpc.hosting.pkg\"") && install.contains("version=\"1.0\""), install);
        assertTrue(uninstall.contains("<title>FMRPC uninstaller</title>") && uninstall.contains("id=\"com.nortetix.fmrpc.uninstall.pkg\"")
                && uninstall.contains("id=\"com.nortetix.fmrpc.hostuninstall.pkg\""), uninstall);
        // Both packages must exist and be non-empty; they come from the commands found on the
        // PATH.
        assertTrue(Files.size(dir.resolve("Install.pkg")) > 0 && Files.size(dir.resolve("Uninstall.pkg")) > 0);
    }

    private String run(String war, boolean ok) throws Exception {
        // The arguments are the artifact folder "." (the temp copy, since it is the working
        // directory) and the war's name.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                Path.of("target/classes").toAbsolutePath().toString(), BuildInstaller.class.getName(), ".", war)
                .directory(dir.toFile()).redirectErrorStream(true);
        pb.environment().put("PATH", Path.of("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        Process p = pb.start();
        // All output is read before waiting, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 must occur exactly when ok is true; the output is the failure message.
        assertEquals(ok, p.waitFor() == 0, out);
        return out;
    }

    private String read(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }
}

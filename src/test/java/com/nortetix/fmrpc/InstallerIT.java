/*
 * Drives the built installer jar end to end as a child process and checks what it leaves on the
 * machine: installed jars and launch plist, a listening daemon port, HTTP answers from the
 * deployed app, and the web server config text. setUp records that config text, creates a working
 * folder holding the war plus an empty folder, and builds a hosted database file with one FMRPC
 * record. cleanUp undoes everything even when a test fails. The ordered tests share machine state:
 * test 1 installs twice, test 2 uninstalls what test 1 installed, and test 3 runs install where no
 * war exists.
 */
package com.nortetix.fmrpc;

import com.nortetix.fmpjdbc.FileMakerServer;
import com.nortetix.io.IOUtils;
import org.junit.jupiter.api.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.nortetix.servlet.admin.DaemonIT.listening;
import static com.nortetix.servlet.admin.DaemonIT.status;
import static org.junit.jupiter.api.Assertions.*;

/** Runs target/installer.jar as a child process on the macOS stand-in (stubs/setup-mac.sh); its progress dialog needs a display (Xvfb :92, started by .ci/run). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InstallerIT {
    /**
     * The installer edits this config. Its text is saved in httpdConf before any test, so
     * uninstall can be checked against it and cleanUp can write it back.
     */
    static final Path HTTPD_CONF = Path.of("/etc/apache2/httpd.conf");
    static final File DAEMON_JAR = new File("/Library/360Works/Internal/NortetixTomcatDaemon.jar"), ADMIN_JAR = new File("/Library/360Works/360Works Admin.jar"),
            PLIST = new File("/Library/LaunchDaemons/com.nortetix.TomcatDaemon.plist"), DEPLOYED = new File("/Library/360Works/Applications/webapps/FMRPC.war");
    /**
     * The two files that make up the hosted file InstallerIT. They are deleted before the file is
     * created and again after the tests, so nothing from an earlier run remains.
     */
    static final File[] HOSTED = {new File(FileMakerServer.HOSTED_FILES, "InstallerIT.mv.db"), new File(FileMakerServer.HOSTED_FILES, "InstallerIT.trace.db")};
    static String httpdConf;
    static Path dir, emptyDir;
    /**
     * Combined stdout and stderr of the last run call. Assertions pass it as their message, so a
     * failure prints what the installer wrote.
     */
    static String output;

    @BeforeAll
    static void setUp() throws Exception {
        // Fails setup with a hint when launchctl cannot be executed, since cleanUp calls it
        // directly.
        assertTrue(new File("/bin/launchctl").canExecute(), "run stubs/setup-mac.sh first");
        // installThenUpgrade asserts that this port starts listening, so a daemon already running
        // would make that check prove nothing.
        assertFalse(listening(43434), "a daemon already runs on port 43434");
        httpdConf = Files.readString(HTTPD_CONF);
        dir = Files.createTempDirectory("installer-it");
        emptyDir = Files.createTempDirectory("installer-it-empty");
        // The installer looks for FMRPC.war in its working directory; missingWarIsReported relies
        // on emptyDir lacking it.
        Files.copy(Path.of("target/FMRPC.war"), dir.resolve("FMRPC.war"));
        for (File f : HOSTED) f.delete();
        FileMakerServer.makeFile("InstallerIT", "admin", "secret", new File("stubs/fmrpc-schema.sql"));
        try (Connection file = FileMakerServer.open("InstallerIT", "admin", "secret"); Statement insert = file.createStatement()) {
            // Record 'sql' holds a query as Input, with '|' and ';' as separators, so performSQL
            // returns the selected IDs joined by ';', e.g. 'login;sql'.
            insert.executeUpdate("INSERT INTO FMRPC (ID, Input, \"SQL field separator\", \"SQL row separator\") VALUES ('sql', 'SELECT ID FROM FMRPC ORDER BY ID', '|', ';')");
        }
    }

    @AfterAll
    static void cleanUp() throws Exception {
        try {
            // Uninstalls only when something is still installed, e.g. when test 2 failed or never
            // ran; the finally block then removes the remaining pieces by hand even if this
            // uninstall throws.
            if (PLIST.exists() || listening(43434)) run(dir, "uninstall", true);
        } finally {
            // The plist is unloaded through launchctl before the file itself is deleted on the
            // next line.
            if (PLIST.exists()) new ProcessBuilder("/bin/launchctl", "unload", PLIST.getPath()).inheritIO().start().waitFor();
            for (File f : new File[]{PLIST, DAEMON_JAR, ADMIN_JAR, new File("/Applications/360Works Admin.jar")}) f.delete();
            // Writes the saved text back only when it differs, then asks the web server for a
            // graceful restart so it rereads the restored file.
            if (!Files.readString(HTTPD_CONF).equals(httpdConf)) {
                Files.writeString(HTTPD_CONF, httpdConf);
                new ProcessBuilder("apachectl", "graceful").inheritIO().start().waitFor();
            }
            IOUtils.deleteRecursive(dir.toFile());
            IOUtils.deleteRecursive(emptyDir.toFile());
            for (File f : HOSTED) f.delete();
        }
    }

    /** Runs the installer jar with one command in workDir; the stand-in `open` (stubs/) logs the browser's URL into dir. */
    static int run(Path workDir, String command, boolean display) throws Exception {
        // The log is named after the command, e.g. install.log, inside workDir; running the same
        // command again in the same folder overwrites it.
        File log = workDir.resolve(command + ".log").toFile();
        // Starts the JVM that runs the tests, with the agent loaded, and merges stderr into stdout
        // so one log holds everything.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-javaagent:/usr/local/lib/macos-agent.jar",
                "-jar", new File("target/installer.jar").getAbsolutePath(), command).directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(log);
        Map<String, String> env = pb.environment();
        // Puts stubs first on PATH, so commands the installer starts by name resolve to the
        // scripts there.
        env.put("PATH", new File("stubs").getAbsolutePath() + ":" + env.get("PATH"));
        // Always points into dir, whatever workDir is.
        env.put("XDG_OPEN_LOG", dir.resolve("browser.log").toString());
        if (display) env.put("DISPLAY", ":92");
        else env.remove("DISPLAY");
        Process p = pb.start();
        // After 240 seconds the process is killed and awaited, so exitValue below can be read
        // instead of throwing.
        if (!p.waitFor(240, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        output = Files.readString(log.toPath());
        return p.exitValue();
    }

    @Test
    @Order(1)
    void installThenUpgrade() throws Exception {
        // A first install must exit 0. The browser log must then hold exactly one line, a URL
        // ending in /FMRPC followed by status 200.
        assertEquals(0, run(dir, "install", true), output);
        assertTrue(DAEMON_JAR.isFile() && ADMIN_JAR.isFile() && PLIST.isFile());
        assertTrue(listening(43434));
        assertEquals(200, status("http://127.0.0.1/FMRPC/"));
        assertTrue(Files.readString(dir.resolve("browser.log")).matches("(?s)http://[0-9.]+/FMRPC 200\n"));
        // The second install is the upgrade: the deployed war's modification time must increase,
        // and the app must still answer a login and a query.
        long deployed = DEPLOYED.lastModified();
        assertEquals(0, run(dir, "install", true), output);
        assertTrue(DEPLOYED.lastModified() > deployed, "the app was not replaced");
        assertEquals(200, status("http://127.0.0.1/FMRPC/"));
        String login = WebApps.read(new URL("http://127.0.0.1/FMRPC/login?db=InstallerIT&username=admin&password=secret"));
        assertTrue(login.startsWith("200 Success\r"), login);
        // The login answer is a status line, then the session id after '\r'; that id authorises
        // the performSQL call.
        assertEquals("200 SUCCESS\rlogin;sql", WebApps.read(new URL("http://127.0.0.1/FMRPC/performSQL?uuid=sql&sessionId=" + login.split("\r")[1])));
    }

    @Test
    @Order(2)
    void uninstallRemovesAppAndDaemon() throws Exception {
        // Runs without a display and checks that every trace of test 1's install is gone and that
        // the config text equals what setUp read.
        assertEquals(0, run(dir, "uninstall", false), output);
        assertEquals(404, status("http://127.0.0.1/FMRPC/"));
        assertFalse(listening(43434));
        assertFalse(DAEMON_JAR.exists() || ADMIN_JAR.exists() || PLIST.exists());
        assertEquals(httpdConf, Files.readString(HTTPD_CONF));
    }

    @Test
    @Order(3)
    void missingWarIsReported() throws Exception {
        // emptyDir holds no war, so install must exit with 254 and name the full expected war path
        // in its output.
        assertEquals(254, run(emptyDir, "install", false));
        assertTrue(output.contains("Could not locate the " + emptyDir + "/FMRPC.war file. Installation cannot continue"), output);
    }
}

package com.nortetix.servlet.admin;

import com.nortetix.io.IOUtils;
import org.junit.jupiter.api.*;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.*;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Runs the daemon jar as its own process on the macOS stand-in (stubs/setup-mac.sh) and drives it over RMI. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DaemonIT {
    static final Path HTTPD_CONF = Path.of("/etc/apache2/httpd.conf");
    /**
     * Exact text the daemon is expected to write into httpd.conf for FMRPC, proxying /FMRPC to the
     * AJP connector on port 42423; tests check it appears exactly once.
     */
    static final String BLOCK = "#FMRPC begin\nProxyPass /FMRPC ajp://127.0.0.1:42423/FMRPC retry=1\n#FMRPC end";
    static final File WAR = new File("target/FMRPC.war");
    /**
     * Folders whose listings are taken before the run, so cleanUp deletes only the .bak files that
     * appeared during it.
     */
    static final List<File> BACKUP_DIRS = List.of(new File("/etc/apache2"), new File("/Library/FileMaker Server/Admin/admin-helper/WEB-INF/conf"));
    /**
     * httpd.conf as it was before any test; cleanUp writes it back, and test 7 derives its
     * modified copy from it.
     */
    static String httpdConf;
    static Set<File> filesBefore = new HashSet<>();
    /**
     * Reassigned by each start call, so after a restart these refer to the newest daemon run.
     */
    static Process process;
    static RemoteDaemon daemon;

    @BeforeAll
    static void startDaemon() throws Exception {
        // listFiles gives null when the folder is missing, so the null check turns that into the
        // assertion message instead of a NullPointerException.
        File[] tomcats = new File("/Library/360Works").listFiles(f -> f.getName().startsWith("apache-tomcat"));
        assertTrue(tomcats != null && tomcats.length > 0, "no /Library/360Works/apache-tomcat*: run stubs/setup-mac.sh first");
        // A daemon already bound there would answer the registry lookup in start, so the tests
        // would talk to it instead of the process launched here.
        assertFalse(listening(RemoteDaemon.RMI_PORT), "a daemon already runs on port 43434");
        httpdConf = Files.readString(HTTPD_CONF);
        // requireNonNull stops setup early if a backup folder does not exist, since cleanUp lists
        // the same folders.
        for (File dir : BACKUP_DIRS) filesBefore.addAll(Arrays.asList(Objects.requireNonNull(dir.listFiles())));
        start(1);
    }

    static void start(int run) throws Exception {
        // Each run gets its own log file (daemon-it-1.log, -2, -3), so the restarts in tests 6 and
        // 7 keep the earlier logs for inspection.
        File log = new File("target/daemon-it-" + run + ".log");
        // Uses the test's own JVM via java.home; stdout and stderr are merged into the log, which
        // is created when the process starts, so the first read in the loop finds a file.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-javaagent:/usr/local/lib/macos-agent.jar",
                "-jar", "target/NortetixTomcatDaemon.jar").redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log every 500 ms for up to 120 seconds; the assertion fails as soon as the
        // process dies or time runs out, naming the log to look at.
        for (long end = System.currentTimeMillis() + 120_000; !Files.readString(log.toPath()).contains("Startup finished"); Thread.sleep(500)) {
            assertTrue(process.isAlive() && System.currentTimeMillis() < end, "daemon did not start, see " + log);
        }
        // Looked up on loopback only, the interface the daemon is expected to bind, as
        // startUpAndList checks.
        daemon = (RemoteDaemon) LocateRegistry.getRegistry("127.0.0.1", RemoteDaemon.RMI_PORT).lookup(RemoteDaemon.RMI_NAME);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Skips the remote calls when the daemon never started or was already shut down, since
        // they would only fail.
        if (process != null && process.isAlive()) {
            try {
                // Undeploys both names the tests may leave behind; the finally waits up to 60
                // seconds and then kills the process, even if one of these remote calls throws.
                daemon.undeployApplication("FMRPC");
                daemon.undeployApplication("Bogus");
                daemon.shutdown();
            } finally {
                if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
            }
        }
        // Deletes only backup files absent from the snapshot, so backups that predate the run
        // survive.
        for (File dir : BACKUP_DIRS)
            for (File f : Objects.requireNonNull(dir.listFiles()))
                if (f.getName().contains(".bak") && !filesBefore.contains(f)) Files.delete(f.toPath());
        // Restores httpd.conf only when it differs or is gone, then has apachectl reload Apache
        // gracefully so the restored setup takes effect.
        if (!Files.exists(HTTPD_CONF) || !Files.readString(HTTPD_CONF).equals(httpdConf)) {
            Files.writeString(HTTPD_CONF, httpdConf);
            new ProcessBuilder("apachectl", "graceful").inheritIO().start().waitFor();
        }
    }

    public static boolean listening(int port) {
        return listening("127.0.0.1", port);
    }

    static boolean listening(String host, int port) {
        // Any successful TCP connect counts as listening; any IOException, such as a refused
        // connection, counts as not.
        try (Socket ignored = new Socket(host, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static int status(String url) throws IOException {
        // getResponseCode returns error codes such as 404 without throwing, which test 6 relies
        // on; disconnect releases the connection either way.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    static AppInfo install(String name, File war) throws Exception {
        // The war is passed by file URL together with its length; the int cast assumes the file is
        // under 2 GB.
        return daemon.installWar(name, war.toURI().toURL(), (int) war.length());
    }

    static int blocks() throws IOException {
        // Counts markers as parts minus one; the -1 limit keeps trailing empty parts, so a marker
        // at the very end still counts. Example: "x#FMRPC begin y#FMRPC begin" splits into "x", "
        // y" and "", giving 2.
        return Files.readString(HTTPD_CONF).split("#FMRPC begin", -1).length - 1;
    }

    @Test
    @Order(1)
    void startUpAndList() throws Exception {
        // The daemon is expected to report no startup error, and Tomcat's manager and host-manager
        // apps are expected to be running.
        DaemonInfo info = daemon.getInfo();
        assertNull(info.startupError);
        assertEquals(new File("/Library/360Works"), info.dir360Works);
        assertTrue(new File("/Library/360Works/Applications/conf/server.xml").isFile());
        Map<String, AppInfo> apps = daemon.getApplications(true);
        assertEquals(AppInfo.Status.running, apps.get("manager").status);
        assertEquals(AppInfo.Status.running, apps.get("host-manager").status);
        // Tries the RMI port on every non-loopback IPv4 address of this machine; each connection
        // must be refused.
        for (InetAddress address : Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(NetworkInterface::inetAddresses).filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).toList()) {
            assertFalse(listening(address.getHostAddress(), RemoteDaemon.RMI_PORT), "RMI listens on 127.0.0.1 only, not on " + address);
        }
    }

    @Test
    @Order(2)
    void installAndReinstall() throws Exception {
        // Installs twice; the second install under the same name must replace, not duplicate, the
        // proxy block and must still serve the login page with 200.
        for (int n = 0; n < 2; n++) {
            AppInfo app = install("FMRPC", WAR);
            assertEquals("FMRPC", app.name);
            assertNotNull(app.deploymentInfo);
            assertNull(app.forwardingException);
            assertEquals(1, blocks());
            assertTrue(Files.readString(HTTPD_CONF).contains(BLOCK));
            assertEquals(200, status("http://127.0.0.1/FMRPC/login"));
        }
    }

    @Test
    @Order(3)
    void stopAndStartApplication() throws Exception {
        // Checks the status both in the returned AppInfo and in a fresh listing, then checks that
        // the restarted app answers over HTTP again.
        assertEquals(AppInfo.Status.stopped, daemon.stopApplication("FMRPC").status);
        assertEquals(AppInfo.Status.stopped, daemon.getApplications(false).get("FMRPC").status);
        assertEquals(AppInfo.Status.running, daemon.startApplication("FMRPC").status);
        assertEquals(200, status("http://127.0.0.1/FMRPC/login"));
    }

    @Test
    @Order(4)
    void badNameOrFileIsRefused() throws Exception {
        // A name with a path step or a line break is expected to be refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> install("../x", WAR));
        assertThrows(IllegalArgumentException.class, () -> install("a\nb", WAR));
        File notWar = File.createTempFile("not", ".war");
        Files.writeString(notWar.toPath(), "not a war");
        // A file that is not a war is expected to come back as an ApplicationException carrying a
        // "FAIL - " reply; Bogus is then undeployed and must not stay listed.
        ApplicationException e = assertThrows(ApplicationException.class, () -> install("Bogus", notWar));
        assertTrue(e.getMessage().contains("FAIL - "), e.getMessage());
        daemon.undeployApplication("Bogus");
        assertFalse(daemon.getApplications(false).containsKey("Bogus"));
        notWar.delete();
    }

    @Test
    @Order(5)
    void stopAndStartTomcat() throws Exception {
        daemon.stopTomcat();
        // Port 42424 closing shows Tomcat really stopped; while it is down, listing applications
        // is expected to fail, and after startTomcat FMRPC must be running again.
        assertFalse(listening(42424));
        assertThrows(ApplicationException.class, () -> daemon.getApplications(false));
        daemon.startTomcat();
        assertEquals(AppInfo.Status.running, daemon.getApplications(false).get("FMRPC").status);
    }

    @Test
    @Order(6)
    void shutdownThenUndeployInRestartedDaemon() throws Exception {
        // Shutting down the daemon is expected to end its process within 60 seconds and to close
        // Tomcat's port 42424 as well.
        daemon.shutdown();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertFalse(listening(42424));
        start(2);
        // FMRPC must still be known after the restart, so installs survive a daemon restart;
        // undeploying it must then leave no proxy block.
        assertTrue(daemon.getApplications(false).containsKey("FMRPC"));
        daemon.undeployApplication("FMRPC");
        assertFalse(daemon.getApplications(false).containsKey("FMRPC"));
        assertEquals(0, blocks());
        // apachectl -t exits with 0 only if the edited httpd.conf still parses, and the 404 shows
        // Apache no longer forwards /FMRPC.
        assertEquals(0, new ProcessBuilder("apachectl", "-t").start().waitFor());
        assertEquals(404, status("http://127.0.0.1/FMRPC/login"));
        // Leaves the daemon down, so the next test starts run 3 itself.
        daemon.shutdown();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertFalse(listening(42424));
    }

    @Test
    @Order(7)
    void installWithoutProxyModulesKeepsTheConfigFiles() throws Exception {
        start(3);
        // Created so the test can check that the daemon leaves this file alone.
        Path serverConf = Path.of("/Library/Server/Web/Config/apache2/httpd_server_app.conf");
        Files.createDirectories(serverConf.getParent());
        Files.writeString(serverConf, "# server app\n");
        // Comments out every LoadModule line that starts with proxy; with those modules off,
        // installing must change neither file.
        String withoutProxy = httpdConf.replace("LoadModule proxy", "#LoadModule proxy");
        Files.writeString(HTTPD_CONF, withoutProxy);
        try {
            install("FMRPC", WAR);
            assertEquals(withoutProxy, Files.readString(HTTPD_CONF));
            assertEquals("# server app\n", Files.readString(serverConf));
        } finally {
            // Runs in the finally, so the created folder is removed and httpd.conf restored even
            // when an assertion fails.
            IOUtils.deleteRecursive(new File("/Library/Server"));
            Files.writeString(HTTPD_CONF, httpdConf);
        }
    }
}

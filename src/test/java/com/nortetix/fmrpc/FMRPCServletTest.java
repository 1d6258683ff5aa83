/*
 * Drives the deployed FMRPC web app over HTTP against the database files reached through
 * FileMakerServer. It covers login, SQL through two drivers, scripts, session expiry and shutdown,
 * the demo time limit and the connected-user limit. start deploys the app once under /FMRPC and
 * stores records keyed by the uuid that later requests name; some tests deploy further copies
 * under other context paths, each with its own settings and state. Replies are a status line
 * followed by fields separated by carriage returns, and SQL replies spell SUCCESS through the
 * FileMaker 12 driver and Success through the 360 driver.
 */
package com.nortetix.fmrpc;

import com.nortetix.fmpjdbc.FileMakerServer;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import static com.nortetix.fmrpc.WebApps.record;
import static org.junit.jupiter.api.Assertions.*;

class FMRPCServletTest {
    @TempDir
    static File dir;
    static WebApps apps;
    static WebAppContext fmrpc;

    @BeforeAll
    static void start() throws Exception {
        apps = new WebApps(dir);
        fmrpc = apps.deploy("FMRPC", "/FMRPC");
        // Records twelve and thirteen differ only in their last argument, and the limit message
        // reports a connected user count of 13 for the record given 13.
        record("sql", "SELECT 1, 'a' UNION ALL SELECT 2, 'b'", null, null, 1);
        record("note", "hello", "AddNote", "Notes", 1);
        record("later", "later", "AddNote", "Notes", 1);
        record("nosuch", "x", "NoSuchScript", "Notes", 1);
        record("twelve", "SELECT 'ok'", "AddNote", "Notes", 12);
        record("thirteen", "SELECT 'ok'", "AddNote", "Notes", 13);
        record("delete", "DELETE FROM Notes WHERE 1 = 0", null, null, 1);
    }

    @AfterAll
    static void stop() throws Exception {
        apps.server.stop();
    }

    /**
     * Returns the session id, which is the field after the first carriage return of a successful
     * reply.
     */
    static String login(String app) throws Exception {
        String answer = apps.get(app + "/login?db=Demo&username=admin&password=secret");
        assertTrue(answer.startsWith("200 Success\r"), answer);
        return answer.split("\r")[1];
    }

    @Test
    void login() throws Exception {
        login("/FMRPC");
        assertTrue(apps.get("/FMRPC/login?db=Demo&username=admin&password=wrong")
                .startsWith("200 ERROR This username (admin) and password did not work for database Demo on localhost."));
        assertEquals("200 ERROR There is no database running on server localhost named Nope",
                apps.get("/FMRPC/login?db=Nope&username=admin&password=secret"));
        assertEquals("200 ERROR db (database name) parameter must be supplied at login.",
                apps.get("/FMRPC/login?username=admin&password=secret"));
    }

    @Test
    void loginTestAfterLogin() throws Exception {
        String session = login("/FMRPC");
        assertEquals("200 Success\r" + session, apps.get("/FMRPC/loginTest?sessionId=" + session));
    }

    @Test
    void sqlThroughFileMaker12Driver() throws Exception {
        String session = login("/FMRPC");
        assertEquals("200 SUCCESS\r1|a;2|b", apps.get("/FMRPC/performSQL?uuid=sql&sessionId=" + session));
        assertEquals("200 SUCCESS\r1|a;2|b", apps.get("/FMRPC/executeSQL?uuid=sql&sessionId=" + session));
    }

    @Test
    void sqlThrough360Driver() throws Exception {
        // A second copy with the FileMaker 12 driver turned off answers SQL through the 360
        // driver.
        apps.deploy("FMRPC", "/FMRPC360", "attemptToUseFM12JDBCDriver", "false");
        String session = login("/FMRPC360");
        assertEquals("200 Success\r1|a;2|b", apps.get("/FMRPC360/performSQL?uuid=sql&sessionId=" + session));
        assertEquals("200 Success\r1|a;2|b", apps.get("/FMRPC360/executeSQL?uuid=sql&sessionId=" + session));
    }

    @Test
    void performScript() throws Exception {
        String answer = apps.get("/FMRPC/performScript?uuid=note&sessionId=" + login("/FMRPC"));
        assertTrue(answer.matches("200 Success\rAdded note \\d+: hello"), answer);
    }

    @Test
    void performScriptNoWait() throws Exception {
        assertEquals("200 Success", apps.get("/FMRPC/performScriptNoWait?uuid=later&sessionId=" + login("/FMRPC")));
        try (Connection file = FileMakerServer.open("Demo", "admin", "secret")) {
            // performScriptNoWait replies before the note exists, so the test polls for it: up to
            // 50 tries, 100 ms apart, about five seconds in all.
            for (int tries = 0; tries < 50 && count(file) == 0; tries++) {
                Thread.sleep(100);
            }
            assertEquals(1, count(file));
        }
    }

    private static int count(Connection file) throws Exception {
        try (ResultSet rs = file.createStatement().executeQuery("SELECT COUNT(*) FROM Notes WHERE Note = 'later'")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void unknownScript() throws Exception {
        assertEquals("200 ERROR There is no such script named 'NoSuchScript'",
                apps.get("/FMRPC/performScript?uuid=nosuch&sessionId=" + login("/FMRPC")));
    }

    @Test
    void expiredSession() throws Exception {
        String session = login("/FMRPC");
        // A one-second inactive interval followed by a 1.1-second sleep lets the session handler
        // expire the session, after which the servlet rejects its id.
        fmrpc.getSessionHandler().getSession(session).setMaxInactiveInterval(1);
        Thread.sleep(1100);
        assertNull(fmrpc.getSessionHandler().getSession(session));
        assertEquals("200 ERROR This session ID is no longer valid. Re-run the login script.",
                apps.get("/FMRPC/performSQL?uuid=sql&sessionId=" + session));
    }

    @Test
    void demoGate() throws Exception {
        // Deployed separately so that changing its registration does not affect the demo state of
        // /FMRPC.
        WebAppContext aged = apps.deploy("FMRPC", "/FMRPCaged");
        login("/FMRPCaged");
        ClassLoader app = aged.getClassLoader();
        // Reflection goes through the web app's own class loader because the app's classes are
        // loaded separately from the test's copies.
        Object settings = app.loadClass("com.nortetix.fmrpc.AppSettings").getMethod("getAppSettings").invoke(null);
        Object client = settings.getClass().getMethod("getLicenseClient").invoke(settings);
        Object registration = app.loadClass("com.nortetix.fmrpc.LicenseClient").getMethod("getRegistration").invoke(client);
        Field createdAt = registration.getClass().getDeclaredField("createdAt");
        createdAt.setAccessible(true);
        // Moves the registration's creation time back by two hours and one second, 7,201,000 ms,
        // which is just past the 2 hour demo period named in the reply.
        createdAt.setLong(registration, createdAt.getLong(registration) - 2 * 3600_000L - 1000);
        assertTrue(apps.get("/FMRPCaged/login?db=Demo&username=admin&password=secret")
                .startsWith("200 ERROR Demo mode has expired. You can renew the 2 hour demo period"));
    }

    @Test
    void connectedUserLimit() throws Exception {
        String session = login("/FMRPC");
        assertEquals("200 SUCCESS\rok", apps.get("/FMRPC/performSQL?uuid=twelve&sessionId=" + session));
        // Record twelve still runs, while thirteen is refused with the same message by both
        // performSQL and performScript.
        String limit = "200 ERROR Connected user count of 13 exceeds limit of 10 for this license type.";
        assertTrue(apps.get("/FMRPC/performSQL?uuid=thirteen&sessionId=" + session).startsWith(limit));
        assertTrue(apps.get("/FMRPC/performScript?uuid=thirteen&sessionId=" + session).startsWith(limit));
    }

    @Test
    void sessionListenerEndsSessionsOnDestroy() throws Exception {
        WebAppContext ending = apps.deploy("FMRPC", "/FMRPCend");
        String session = login("/FMRPCend");
        Session tracked = ending.getSessionHandler().getSession(session);
        assertTrue(tracked.isValid());
        // Destroying the servlet invalidates the sessions it tracks, so the same id is refused
        // afterwards; the copy is then stopped.
        ending.getServletHandler().getServlet("FMRPC").getServlet().destroy();
        assertFalse(tracked.isValid());
        assertEquals("200 ERROR This session ID is no longer valid. Re-run the login script.",
                apps.get("/FMRPCend/loginTest?sessionId=" + session));
        ending.stop();
    }

    @Test
    void sessionListenerKeepsConcurrentSessions() throws Exception {
        AtomicInteger invalidated = new AtomicInteger();
        SessionListener listener = new SessionListener();
        // destroy is static and acts on sessions registered through any listener, so it is called
        // first to drop sessions left by earlier tests.
        SessionListener.destroy();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Object>> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            threads.add(pool.submit(() -> {
                for (int i = 0; i < 10000; i++) {
                    // Each proxy session uses identity for equals and hashCode, so every event is
                    // a distinct session, and it counts calls to invalidate; all other methods
                    // return null.
                    HttpSessionEvent event = new HttpSessionEvent((HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[]{HttpSession.class}, (proxy, method, args) -> method.getName().equals("hashCode")
                                    ? System.identityHashCode(proxy) : method.getName().equals("equals") ? proxy == args[0]
                                    : method.getName().equals("invalidate") ? invalidated.incrementAndGet() : null));
                    listener.sessionCreated(event);
                    // Every odd iteration destroys its session again, which leaves 5000 live
                    // sessions per thread.
                    if (i % 2 == 1) {
                        listener.sessionDestroyed(event);
                    }
                }
                return null;
            }));
        }
        for (Future<Object> thread : threads) {
            thread.get();
        }
        pool.shutdown();
        SessionListener.destroy();
        // 4 threads times 5000 live sessions gives 20000: sessions ended through sessionDestroyed
        // are not invalidated again, and the final destroy invalidates every remaining one with
        // none lost to concurrent updates.
        assertEquals(20000, invalidated.get());
    }

    @Test
    void xdbcRefusedFallsBackTo360Driver() throws Exception {
        // Setting the property to false refuses xDBC connections, so the app has to fall back to
        // the 360 driver; it is cleared in finally so that other tests are unaffected.
        System.setProperty(FileMakerServer.XDBC_PROPERTY, "false");
        try {
            apps.deploy("FMRPC", "/FMRPCnoxdbc");
            String session = login("/FMRPCnoxdbc");
            assertEquals("200 Success\r1|a;2|b", apps.get("/FMRPCnoxdbc/performSQL?uuid=sql&sessionId=" + session));
            // A DELETE through the fallback driver fails, and the error reply ends with two
            // carriage returns and the statement text.
            String answer = apps.get("/FMRPCnoxdbc/executeSQL?uuid=delete&sessionId=" + session);
            assertTrue(answer.startsWith("200 ERROR FileMaker Server was unable to execute the provided SQL statement.")
                    && answer.endsWith("\r\rDELETE FROM Notes WHERE 1 = 0"), answer);
        } finally {
            System.clearProperty(FileMakerServer.XDBC_PROPERTY);
        }
    }

    @Test
    void missingOrUnknownRecord() throws Exception {
        String session = login("/FMRPC");
        // A missing uuid and an unknown uuid each give their own error reply.
        assertEquals("200 ERROR No uuid parameter was included in the request to /performSQL",
                apps.get("/FMRPC/performSQL?sessionId=" + session));
        assertEquals("200 ERROR No record was found in the FMRPC table in file Demo with ID zzz",
                apps.get("/FMRPC/performScript?uuid=zzz&sessionId=" + session));
    }
}

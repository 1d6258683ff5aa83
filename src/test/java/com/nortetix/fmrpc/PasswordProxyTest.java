/*
 * Tests the password proxy web app over HTTPS, and its use by the FMRPC app, with both deployed in
 * one embedded Jetty server. start generates a certificate with a script, adds an HTTPS connector
 * on port 443 using the resulting keystore, and deploys both apps. Clients send store a public
 * key; retrieve returns the password encrypted with that key, which the tests decrypt with the
 * matching private key. The FMRPC tests split loginProxy's answer on '\r' and feed its fields to
 * store before calling loginTest. The last test calls the servlet directly from four threads and
 * reads its static data map by reflection.
 */
package com.nortetix.fmrpc;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.crypto.Cipher;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;

/** Runs in its own surefire execution: password-proxy.example is 127.0.0.1 through stubs/hosts, its certificate trusted through the trust store. */
@EnabledIfSystemProperty(named = "jdk.net.hosts.file", matches = ".*stubs/hosts")
class PasswordProxyTest {
    static final String PROXY = "https://password-proxy.example/PasswordProxy/";
    @TempDir
    static File dir;
    static WebApps apps;

    @BeforeAll
    static void start() throws Exception {
        // Creates target/test-proxy-cert, whose keystore.p12 is loaded below. JAVA_HOME is set to
        // the running JVM, and a nonzero exit fails setup.
        ProcessBuilder cert = new ProcessBuilder("bash", "stubs/make-proxy-cert.sh", "target/test-proxy-cert").inheritIO();
        cert.environment().put("JAVA_HOME", System.getProperty("java.home"));
        assertEquals(0, cert.start().waitFor());
        // Creating WebApps also creates the Demo file that the FMRPC tests log into.
        apps = new WebApps(dir);
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath("target/test-proxy-cert/keystore.p12");
        tls.setKeyStorePassword("changeit");
        tls.setKeyStoreType("PKCS12");
        // Port 443 lets PROXY use https without a port number; the plain http connector from
        // WebApps still serves apps.get.
        ServerConnector https = new ServerConnector(apps.server, tls);
        https.setPort(443);
        apps.server.addConnector(https);
        // The first deploy starts the server; the second starts only its own context on the
        // running server.
        apps.deploy("PasswordProxy", "/PasswordProxy");
        apps.deploy("FMRPC", "/FMRPC");
    }

    @AfterAll
    static void stop() throws Exception {
        apps.server.stop();
    }

    static String proxy(String query) throws IOException {
        return WebApps.read(new URL(PROXY + query));
    }

    @Test
    void storeRetrieveRemove() throws Exception {
        // A fresh 1024-bit RSA pair is made for each run. The public key's X.509 encoding, read as
        // a signed BigInteger, is sent in upper-case base 36.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String key = "serverId=s1&db=Demo&username=ann";
        String pk = new BigInteger(keys.getPublic().getEncoded()).toString(36).toUpperCase();
        assertEquals("200 Success", proxy("store?" + key + "&password=pw&pk=" + pk));
        // retrieve is read raw, without the status prefix that WebApps.read adds, because its body
        // is the RSA ciphertext bytes.
        byte[] stored = new URL(PROXY + "retrieve?" + key).openStream().readAllBytes();
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertEquals("pw", new String(rsa.doFinal(stored), StandardCharsets.UTF_8));
        // Another username under the same serverId and db is a different key, so nothing is found.
        assertTrue(proxy("retrieve?serverId=s1&db=Demo&username=bob").startsWith("404 "));
        // remove answers status 200 with an empty body; afterwards retrieve on the same key gives
        // 404.
        assertEquals("200 ", proxy("remove?" + key));
        assertTrue(proxy("retrieve?" + key).startsWith("404 "));
    }

    @Test
    void loginProxyStoreLoginTest() throws Exception {
        // loginProxy answers with four fields: status line, session id, server id and public key.
        // The server id, db and username form the store key.
        String[] login = apps.get("/FMRPC/loginProxy?db=Demo&username=admin").split("\r");
        assertEquals("200 Success", login[0]);
        String key = "serverId=" + login[2] + "&db=Demo&username=admin";
        // The password is stored encrypted with FMRPC's public key, so FMRPC can decrypt it for
        // the login.
        assertEquals("200 Success", proxy("store?" + key + "&password=secret&pk=" + login[3]));
        assertEquals("200 Success\r" + login[1], apps.get("/FMRPC/loginTest?sessionId=" + login[1]));
        // Polls up to 50 times at 100 ms, about 5 seconds, while retrieve still succeeds; the test
        // requires the stored entry to be gone afterwards.
        for (int tries = 0; tries < 50 && proxy("retrieve?" + key).startsWith("200"); tries++) {
            Thread.sleep(100);
        }
        assertTrue(proxy("retrieve?" + key).startsWith("404 "));
    }

    @Test
    void loginTestWithNothingStored() throws Exception {
        // Nothing is stored for username nobody, so loginTest answers 200 followed by an ERROR
        // message naming the missing key.
        String session = apps.get("/FMRPC/loginProxy?db=Demo&username=nobody").split("\r")[1];
        String answer = apps.get("/FMRPC/loginTest?sessionId=" + session);
        assertTrue(answer.startsWith("200 ERROR ") && answer.contains("No password stored for key"), answer);
    }

    @Test
    void guestLoginProxy() throws Exception {
        // With no username in loginProxy, the store call omits it too; loginTest's answer must
        // mention the guest account's privilege set.
        String[] login = apps.get("/FMRPC/loginProxy?db=Demo").split("\r");
        assertEquals("200 Success", proxy("store?serverId=" + login[2] + "&db=Demo&password=secret&pk=" + login[3]));
        String answer = apps.get("/FMRPC/loginTest?sessionId=" + login[1]);
        assertTrue(answer.contains("the privilege set for the guest account"), answer);
    }

    @Test
    void concurrentStoresEncryptEachWithItsOwnKey() throws Exception {
        // The servlet is built outside Jetty; init gets a config whose methods all return null.
        Proxy servlet = new Proxy();
        servlet.init(fake(ServletConfig.class, Map.of()));
        // data is static, so it is read with a null target, and it maps keys of the form
        // serverId_db_username to encrypted passwords.
        Field data = Proxy.class.getDeclaredField("data");
        data.setAccessible(true);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Object>> stores = new ArrayList<>();
        // Four threads each have their own key pair and user. Each stores 200 times and, after
        // every store, decrypts the map entry for its own key with its own private key; if entries
        // got another thread's key, decryption or the comparison fails.
        for (int t = 0; t < 4; t++) {
            KeyPair keys = generator.generateKeyPair();
            String user = "user" + t;
            HttpServletRequest store = fake(HttpServletRequest.class, Map.of("getServletPath:", "/store", "getParameter:serverId", "s",
                    "getParameter:db", "Demo", "getParameter:username", user, "getParameter:password", user,
                    "getParameter:pk", new BigInteger(keys.getPublic().getEncoded()).toString(36)));
            // The writer discards whatever the servlet prints.
            HttpServletResponse response = fake(HttpServletResponse.class, Map.of("getWriter:", new PrintWriter(new StringWriter())));
            stores.add(pool.submit(() -> {
                Cipher rsa = Cipher.getInstance("RSA");
                for (int i = 0; i < 200; i++) {
                    servlet.doGet(store, response);
                    rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                    assertEquals(user, new String(rsa.doFinal(((Map<?, byte[]>) data.get(null)).get("s_Demo_" + user)), StandardCharsets.UTF_8));
                }
                return null;
            }));
        }
        try {
            // get rethrows any failure inside a task, wrapped in ExecutionException, which fails
            // the test.
            for (Future<Object> each : stores) {
                each.get();
            }
        } finally {
            pool.shutdown();
        }
    }

    /** Answers "method:firstArgument" from the map, anything else with null. */
    static <T> T fake(Class<T> type, Map<String, Object> answers) {
        // The lookup key is the method name, a colon, then the first argument, or nothing when
        // there are no arguments. For example, getParameter("db") looks up 'getParameter:db' and
        // getServletPath() looks up 'getServletPath:'.
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answers.get(method.getName() + ":" + (args == null ? "" : args[0]))));
    }
}

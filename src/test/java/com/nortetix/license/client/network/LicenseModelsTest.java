/*
 * Checks the license models against a local HTTPS server that answers every license check with a
 * LicenseFailure header and records each request body in asked. The class only runs in a build set
 * up with a license/hosts file, where the vendor host resolves to this machine. model builds a
 * Registration from a "version=2.5" deployment and sets its key. It makes the Registration look
 * older by moving createdAt back through reflection, then wraps it in a LicensePluginModel. The
 * tests then use the size of asked to tell whether a call reached the server.
 */
package com.nortetix.license.client.network;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.license.client.ExpiredLicenseException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** Runs in its own surefire execution (pom.xml, id "license"): license.vendor.example is this machine there. */
@EnabledIfSystemProperty(named = "jdk.net.hosts.file", matches = ".*license/hosts")
class LicenseModelsTest {
    /**
     * A thread-safe list, because the handler adds bodies on the server's thread while the test
     * thread reads them.
     */
    private static final List<String> asked = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    @BeforeAll
    static void startRefusingLicenseServer() throws Exception {
        // Password of the server.p12 resource on the classpath.
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = LicenseModelsTest.class.getResourceAsStream("/license/server.p12")) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given: the server presents its own certificate and leaves trust
        // and randomness at their defaults.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Binds the standard HTTPS port on loopback, so requests to the mapped host name arrive
        // here.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every request under this path is recorded and answered with status 200, the
        // LicenseFailure header and no body (-1 means no response body).
        server.createContext("/WSMRegister/LicenseCheck/", exchange -> {
            asked.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.getResponseHeaders().add("LicenseFailure", "refused by the stand-in");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void clear() {
        // Emptied before each test, so the counts cover only that test's requests.
        asked.clear();
    }

    private static LicensePluginModel model(String key, long ageMillis) throws Exception {
        // The version given here is what later shows up in the request as MajorVersion 2 and
        // VersionString 2.5.
        Registration registration = new Registration(new DeploymentInfo(new ByteArrayInputStream("version=2.5".getBytes(StandardCharsets.UTF_8))));
        registration.setLicenseKey(key);
        Field createdAt = Registration.class.getDeclaredField("createdAt");
        createdAt.setAccessible(true);
        // Moves the creation time back by ageMillis, so the registration looks that much older.
        createdAt.setLong(registration, createdAt.getLong(registration) - ageMillis);
        return new LicensePluginModel(new LicenseParams(registration, null, false, null, 7, false), "licenseModelsTest");
    }

    @Test
    void demoPassesWithoutServer() throws Exception {
        // Without a key, a fresh registration passes as "demo"; at three hours old (3 × 3,600,000
        // ms) it has expired. Neither case sends a request.
        assertEquals("demo", model(null, 0).checkLicense());
        assertThrows(ExpiredLicenseException.class, () -> model(null, 3 * 3600_000L).checkLicense());
        assertTrue(asked.isEmpty());
    }

    @Test
    void keyIsRefusedLocallyWithoutAskingServer() throws Exception {
        // This key is rejected before any request is sent, so the local check runs first.
        LicensePluginModel model = model("ABCD-1234", 0);
        assertThrows(InvalidLicenseException.class, model::checkLicense);
        assertTrue(asked.isEmpty());
    }

    @Test
    void serverRefusalReachesCaller() throws Exception {
        LicensePluginModel model = model("ABCD-1234", 0);
        InvalidLicenseException e = assertThrows(InvalidLicenseException.class,
                () -> new OnlineModel(model.params).createSessionOnServer());
        assertTrue(e.getMessage().contains("refused by the stand-in"), e.getMessage());
        // forceUpdate also goes to the server and throws, which makes two recorded requests.
        assertThrows(InvalidLicenseException.class, model::forceUpdate);
        assertEquals(2, asked.size());
        // The body is XML that carries the key and both version forms.
        assertTrue(asked.get(0).contains("<LicenseKey>ABCD-1234</LicenseKey>"), asked.get(0));
        assertTrue(asked.get(0).contains("<MajorVersion>2</MajorVersion>") && asked.get(0).contains("<VersionString>2.5</VersionString>"), asked.get(0));
    }

    @Test
    void offlineWithNothingCachedIsRefused() throws Exception {
        // An offline model with nothing cached refuses, and its message points at the network
        // connection.
        OfflineModel offline = new OfflineModel(model("ABCD-1234", 0).params, "licenseModelsTest");
        InvalidLicenseException e = assertThrows(InvalidLicenseException.class, offline::checkRegistration);
        assertTrue(e.getMessage().contains("network connection"), e.getMessage());
    }
}

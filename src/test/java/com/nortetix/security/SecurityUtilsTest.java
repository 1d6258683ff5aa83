/*
 * Checks how SecurityUtils sets the JVM's default HTTPS socket factory. It uses a key pair made by
 * keytool and a local TLS server that requires a client certificate. One PKCS12 store is the
 * server's key store and trust store, and it is also handed to SecurityUtils as the client's key
 * store; the exported certificate is what the client is told to trust. After each call, talk opens
 * a socket through the resulting factory and either reads the server's one byte, 42, or fails the
 * handshake. The default factory and the system properties are saved first and restored in
 * finally, because the calls change JVM-wide state.
 */
package com.nortetix.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityUtilsTest {
    @TempDir Path dir;

    /**
     * Runs keytool from the running JDK; its output becomes the message if the exit code is not 0.
     */
    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }

    /**
     * The first read starts the TLS handshake, so a refused or untrusted handshake surfaces here
     * as an IOException.
     */
    static int talk(SSLSocketFactory factory, int port) throws IOException {
        try (Socket socket = factory.createSocket(InetAddress.getLoopbackAddress(), port)) {
            return socket.getInputStream().read();
        }
    }

    @Test
    void installsStoresThatTrustTheServerAndPresentTheClientCertificate() throws Exception {
        String p12 = dir.resolve("own.p12").toString(), cer = dir.resolve("own.cer").toString();
        // A self-signed EC key for CN=localhost, valid for 2 days.
        keytool("-genkeypair", "-keyalg", "EC", "-alias", "own", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", p12, "-storepass", "changeit");
        // Exports the certificate as PEM text into own.cer.
        keytool("-exportcert", "-rfc", "-alias", "own", "-keystore", p12, "-storepass", "changeit", "-file", cer);

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(p12), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The server trusts the same store, so a client presenting this key's certificate is
        // accepted.
        trust.init(store);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        Properties saved = (Properties) System.getProperties().clone();
        // Port 0 picks a free port; the socket listens on loopback only, with a backlog of 5.
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Without a client certificate the handshake fails.
            listener.setNeedClientAuth(true);
            Thread serving = new Thread(() -> {
                // Failed handshakes are swallowed so the server keeps accepting. Once
                // try-with-resources closes the listener, accept throws and the loop ends.
                while (!listener.isClosed()) {
                    try (SSLSocket socket = (SSLSocket) listener.accept()) {
                        socket.startHandshake();
                        socket.getOutputStream().write(42);
                    } catch (IOException ignored) {
                    }
                }
            });
            serving.start();
            int port = listener.getLocalPort();

            // Key store plus certificate file: the client both presents its key and trusts the
            // server, so the byte arrives.
            SecurityUtils.addCertificatesToStores(p12, "changeit", "PKCS12", cer);
            assertEquals(42, talk(HttpsURLConnection.getDefaultSSLSocketFactory(), port));

            // A certificate stream only, with no key store: the server is trusted, but no client
            // certificate is sent.
            SecurityUtils.addCertificatesToStores(null, null, null, new FileInputStream(cer));
            assertThrows(IOException.class, () -> talk(HttpsURLConnection.getDefaultSSLSocketFactory(), port), "no client certificate");

            // A key store with no certificates: the client presents its key, but the server's
            // certificate is not trusted.
            SecurityUtils.addCertificatesToStores(p12, "changeit", "PKCS12");
            assertThrows(IOException.class, () -> talk(HttpsURLConnection.getDefaultSSLSocketFactory(), port), "server not trusted");
            // Once the JVM's trust store properties name the same store, a factory built with no
            // certificates trusts the server.
            System.setProperty("javax.net.ssl.trustStore", p12);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            assertEquals(42, talk(SecurityUtils.addCertificatesToStoresGetFactory(p12, "changeit", "PKCS12"), port), "the JVM's trust store");
            // With every argument null the returned factory is null.
            assertNull(SecurityUtils.addCertificatesToStoresGetFactory(null, null, null, (String[]) null));
            // The all-null call below must still install a different default factory.
            SSLSocketFactory configured = HttpsURLConnection.getDefaultSSLSocketFactory();
            SecurityUtils.addCertificatesToStores((String) null, null, null);
            assertNotSame(configured, HttpsURLConnection.getDefaultSSLSocketFactory());
        } finally {
            // Restores the trust store properties set above, so later tests see the JVM's original
            // settings.
            System.setProperties(saved);
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        }
    }
}

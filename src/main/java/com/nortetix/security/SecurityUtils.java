package com.nortetix.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Security-specific utility methods.
 */
public class SecurityUtils {

    public static final Logger log = Logger.getLogger(SecurityUtils.class.getName());
    private static SSLContext defaultContext;

    /**
     * Loads the given client-side (cert + password) and optional server-side
     * (one or more certs) security certificates into new key and trust stores and
     * installs the resulting socket factory as the default for HTTPS connections.
     * This code configures the trust store with the given server-side certificate
     * <code>InputStream</code>s. The key manager is configured with the given client
     * certificate input stream.
     *
     * The given server-side input streams and the client certificate stream
     * will be closed by this method.
     *
     * @param clientCertificateStream the client certificate input stream.
     * @param clientCertificatePassword the password for the client certificate.
     * @param clientCertificateType the type of client certificate. If null, then
     * the default type as reported by KeyStore will be used.
     * @param serverCertificateInputStreams optional certificate input streams for the servers
     * that will be connected to via HTTPS.
     * @throws GeneralSecurityException for security-related errors
     * @throws IOException for IO-related problems
     */
    public static void addCertificatesToStores(InputStream clientCertificateStream,
            String clientCertificatePassword, String clientCertificateType,
            InputStream ... serverCertificateInputStreams)
            throws GeneralSecurityException, IOException {

        TrustManager[] trustManagers = null;
        KeyManager[] keyManagers = null;
        // Created up front but only initialized when at least one manager array has been built.
        SSLContext sslContext = SSLContext.getInstance("SSL");

        // Configure the trust manager
        if ((serverCertificateInputStreams != null)
                && (serverCertificateInputStreams.length > 0)) {

            log.info("Configuring trust manager using " + serverCertificateInputStreams.length +
                    " server-side certificate(s)");

            TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            KeyStore serverKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store. The trust managers built from it accept
            // only chains to the certificates added below, not the JVM's default trusted roots.
            serverKeyStore.load(null, null);

            for (InputStream certificateStream : serverCertificateInputStreams) {
                // A fresh random alias for each certificate stops entries from overwriting each
                // other, even when the same certificate is passed twice.
                String alias = UUID.randomUUID().toString();

                try {
                    CertificateFactory certificateFactory =
                        CertificateFactory.getInstance("X.509");
                    Certificate certificate =
                        certificateFactory.generateCertificate(certificateStream);
                    serverKeyStore.setCertificateEntry(alias, certificate);
                } finally {
                    // Each stream is closed as soon as it has been read, whether or not parsing
                    // succeeded.
                    certificateStream.close();
                }

                // Any certificate that was not recorded as a trusted entry fails the whole call
                // before any default factory is changed.
                if (!serverKeyStore.isCertificateEntry(alias)) {
                    throw new GeneralSecurityException("Certificate entry not added");
                }
            }

            trustManagerFactory.init(serverKeyStore);
            trustManagers = trustManagerFactory.getTrustManagers();
        } else {
            log.info("No server-side certificate info provided, " +
                    "so trust manager will not be configured");
        }

        // Configure the key manager
        if ((clientCertificateStream != null)
                && (clientCertificatePassword != null)) {

            log.info("Configuring key manager using client-side certificate");

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // clientCertificateType is a keystore type name such as "PKCS12". Null falls back to
            // KeyStore.getDefaultType().
            KeyStore keyStore = KeyStore.getInstance(
                (clientCertificateType == null) ? KeyStore.getDefaultType() : clientCertificateType);
            try {
                // The same password unlocks both the store and the private keys inside it.
                keyStore.load(clientCertificateStream, clientCertificatePassword.toCharArray());
                keyManagerFactory.init(keyStore, clientCertificatePassword.toCharArray());
            } finally {
                clientCertificateStream.close();
            }

            try {
                keyManagers = keyManagerFactory.getKeyManagers();
            } catch (IllegalStateException e) {
                String errMsg = "An error occurred while getting key managers from a factory";
                log.log(Level.WARNING, errMsg, e);
            }
        } else {
            log.info("No client-side certificate info provided, " +
                    "so key manager will not be configured");
        }

        // When nothing is configured, the JVM default context's factory replaces any factory
        // installed by an earlier call.
        if ((keyManagers == null) && (trustManagers == null)) {
            // Set the factory as the default
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
            log.info("No server-side or client-side certificate information " +
                    "provided, so no SSL context will be initialized");
        } else {
            log.info("Initializing SSL context");

            // A null array makes the context use the provider's default for that side, and a null
            // SecureRandom uses the default source.
            sslContext.init(keyManagers, trustManagers, null);
            // Affects every HttpsURLConnection created afterwards anywhere in the JVM, not just
            // those opened by this caller.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
    }

    /**
     * Loads the given client-side (cert + password) and optional server-side
     * (one or more certs) security certificates into new key and trust stores and
     * installs the resulting socket factory as the default for HTTPS connections.
     * This code configures the trust store with the given server-side certificate
     * files. The key manager is configured with the given client certificate file.
     * @param clientCertificatePath the client certificate file path.
     * @param clientCertificatePassword the password for the client certificate.
     * @param clientCertificateType the type of client certificate. If null, then
     * the default type as reported by KeyStore will be used.
     * @param serverCertificatePaths optional certificate file paths for the servers
     * that will be connected to via HTTPS.
     * @throws GeneralSecurityException for security-related errors
     * @throws IOException for IO-related problems
     */
    public static void addCertificatesToStores(String clientCertificatePath,
            String clientCertificatePassword, String clientCertificateType,
            String ... serverCertificatePaths)
            throws GeneralSecurityException, IOException {

        TrustManager[] trustManagers = null;
        KeyManager[] keyManagers = null;
        SSLContext sslContext = SSLContext.getInstance("SSL");

        if (serverCertificatePaths != null) {
            for (String serverCertificatePath : serverCertificatePaths) {

            }
        }

        // Configure the trust manager
        if ((serverCertificatePaths != null)
                && (serverCertificatePaths.length > 0)) {

            log.info("Configuring trust manager using " + serverCertificatePaths.length +
                    " server-side certificate(s)");

            TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            KeyStore serverKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            serverKeyStore.load(null, null);

            for (String certificatePath : serverCertificatePaths) {
                // Opened before the try, so a missing file throws FileNotFoundException before any
                // stream needs closing, and no entry is added.
                FileInputStream certificateStream = new FileInputStream(certificatePath);
                String alias = UUID.randomUUID().toString();

                try {
                    CertificateFactory certificateFactory =
                        CertificateFactory.getInstance("X.509");
                    Certificate certificate =
                        certificateFactory.generateCertificate(certificateStream);
                    serverKeyStore.setCertificateEntry(alias, certificate);
                } finally {
                    certificateStream.close();
                }

                if (!serverKeyStore.isCertificateEntry(alias)) {
                    // The path in the message identifies which file failed.
                    throw new GeneralSecurityException("Certificate entry not added for " +
                        certificatePath);
                }
            }

            trustManagerFactory.init(serverKeyStore);
            trustManagers = trustManagerFactory.getTrustManagers();
        } else {
            log.info("No server-side certificate info provided, " +
                    "so trust manager will not be configured");
        }

        // Configure the key manager
        if ((clientCertificatePath != null)
                && (clientCertificatePassword != null)) {

            log.info("Configuring key manager using client-side certificate");

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore keyStore = KeyStore.getInstance(
                (clientCertificateType == null) ? KeyStore.getDefaultType() : clientCertificateType);
            // Opened outside the try for the same reason: a missing file throws before there is a
            // stream to close.
            FileInputStream certStream = new FileInputStream(clientCertificatePath);
            try {
                keyStore.load(certStream, clientCertificatePassword.toCharArray());
                keyManagerFactory.init(keyStore, clientCertificatePassword.toCharArray());
            } finally {
                certStream.close();
            }

            try {
                keyManagers = keyManagerFactory.getKeyManagers();
            } catch (IllegalStateException e) {
                String errMsg = "An error occurred while getting key managers from a factory";
                log.log(Level.WARNING, errMsg, e);
            }
        } else {
            log.info("No client-side certificate info provided, " +
                    "so key manager will not be configured");
        }

        // Same rule as the stream overload: with nothing configured, the JVM default context's
        // factory is installed.
        if ((keyManagers == null) && (trustManagers == null)) {
            // Set the factory as the default
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
            log.info("No server-side or client-side certificate information " +
                    "provided, so no SSL context will be initialized");
        } else {
            log.info("Initializing SSL context");

            sslContext.init(keyManagers, trustManagers, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
    }

    /**
     * Loads the given client-side (cert + password) and optional server-side
     * (one or more certs) security certificates into new key and trust stores and
     * installs the resulting socket factory as the default for HTTPS connections.
     * This code configures the trust store with the given server-side certificate
     * files. The key manager is configured with the given client certificate file.
     *
     * Returns the socket factory for the new stores.
     * 
     * @param clientCertificatePath the client certificate file path.
     * @param clientCertificatePassword the password for the client certificate.
     * @param clientCertificateType the type of client certificate. If null, then
     * the default type as reported by KeyStore will be used.
     * @param serverCertificatePaths optional certificate file paths for the servers
     * that will be connected to via HTTPS.
     * @return the new socket factory, or null if no certificate information was provided
     * @throws GeneralSecurityException for security-related errors
     * @throws IOException for IO-related problems
     */
    public static SSLSocketFactory addCertificatesToStoresGetFactory(String clientCertificatePath,
            String clientCertificatePassword, String clientCertificateType,
            String ... serverCertificatePaths)
            throws GeneralSecurityException, IOException {

        TrustManager[] trustManagers = null;
        KeyManager[] keyManagers = null;
        SSLContext sslContext = SSLContext.getInstance("SSL");

        // Configure the trust manager
        if ((serverCertificatePaths != null)
                && (serverCertificatePaths.length > 0)) {

            log.info("Configuring trust manager using " + serverCertificatePaths.length +
                    " server-side certificate(s)");

            TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            KeyStore serverKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // An empty store, so trust rests only on the given files and not on the JVM's default
            // roots.
            serverKeyStore.load(null, null);

            for (String certificatePath : serverCertificatePaths) {
                FileInputStream certificateStream = new FileInputStream(certificatePath);
                // A random alias for each file keeps duplicate certificates from colliding.
                String alias = UUID.randomUUID().toString();

                try {
                    CertificateFactory certificateFactory =
                        CertificateFactory.getInstance("X.509");
                    Certificate certificate =
                        certificateFactory.generateCertificate(certificateStream);
                    serverKeyStore.setCertificateEntry(alias, certificate);
                } finally {
                    certificateStream.close();
                }

                if (!serverKeyStore.isCertificateEntry(alias)) {
                    throw new GeneralSecurityException("Certificate entry not added for " +
                        certificatePath);
                }
            }

            trustManagerFactory.init(serverKeyStore);
            trustManagers = trustManagerFactory.getTrustManagers();
        } else {
            log.info("No server-side certificate info provided, " +
                    "so trust manager will not be configured");
        }

        // Configure the key manager
        if ((clientCertificatePath != null)
                && (clientCertificatePassword != null)) {

            log.info("Configuring key manager using client-side certificate");

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore keyStore = KeyStore.getInstance(
                (clientCertificateType == null) ? KeyStore.getDefaultType() : clientCertificateType);
            FileInputStream certStream = new FileInputStream(clientCertificatePath);
            try {
                // One password serves both the keystore and its private keys.
                keyStore.load(certStream, clientCertificatePassword.toCharArray());
                keyManagerFactory.init(keyStore, clientCertificatePassword.toCharArray());
            } finally {
                certStream.close();
            }

            try {
                keyManagers = keyManagerFactory.getKeyManagers();
            } catch (IllegalStateException e) {
                String errMsg = "An error occurred while getting key managers from a factory";
                log.log(Level.WARNING, errMsg, e);
            }
        } else {
            log.info("No client-side certificate info provided, " +
                    "so key manager will not be configured");
        }

        // Create socket factory
        SSLSocketFactory socketFactory = null;
        // In this method, nothing configured leaves the JVM default factory untouched and returns
        // null, so callers must handle null.
        if ((keyManagers == null) && (trustManagers == null)) {
            log.info("No server-side or client-side certificate information " +
                    "provided, so no SSL context will be initialized");
        } else {
            log.info("Initializing SSL context");

            sslContext.init(keyManagers, trustManagers, null);
            socketFactory = sslContext.getSocketFactory();
            // The returned factory is also installed as the JVM-wide default. Callers that only
            // want to use it on specific connections still change global HTTPS behaviour.
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
        }

        return socketFactory;
    }
}

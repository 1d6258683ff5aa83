/*
 * Loosens TLS checks on one HttpsURLConnection at a time. One method installs a socket factory
 * whose trust manager accepts every certificate chain and client chain, and the other installs a
 * hostname verifier that returns true for every name. Only the connection passed in changes, and
 * the JVM-wide defaults are left alone.
 */
package com.nortetix.io;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public class HttpClientUtils {

    /** For connections to this machine only: accepts any certificate. */
    public static void trustSelfSignedCertificates(HttpsURLConnection connection) {
        try {
            // The null key managers mean no client certificate is offered, and the null
            // SecureRandom takes the platform default.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Algorithm or init failures are rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static void trustMismatchedHostname(HttpsURLConnection connection) {
        connection.setHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }
}

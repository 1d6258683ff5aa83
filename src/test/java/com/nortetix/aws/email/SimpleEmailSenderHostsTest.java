/*
 * Sends mail through SimpleEmailSender to a local HTTPS server that answers for the SES host, then
 * checks what that server received. listen writes a fresh self-signed key for the SES host name
 * into the file named by the trust-store property, so one file is both the server's key store and
 * the client's trust store, and the hosts-file property routes the host name to loopback. The
 * handler stores each request's parts in a shared map, and the test reads that map once send
 * returns.
 */
package com.nortetix.aws.email;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.aws.Signer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/** Runs in the surefire execution that maps the SES host to 127.0.0.1 and trusts the key made here. */
@EnabledIfSystemProperty(named = "jdk.net.hosts.file", matches = ".*test-hosts")
class SimpleEmailSenderHostsTest {
    static final String HOST = "email.us-east-1.amazonaws.com";

    /**
     * Must run before the sender connects, because the key it writes is the one the client trusts.
     */
    static HttpsServer listen(Map<String, String> received) throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        // keytool -genkeypair fails when the alias already exists in the store, so any store left
        // from an earlier run is removed first.
        Files.deleteIfExists(Path.of(store));
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-alias", "ses", "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit").redirectErrorStream(true).start();
        // The output is read fully before waitFor so that a full pipe cannot stall keytool, and it
        // becomes the failure message if keytool exits with a non-zero code.
        String output = new String(keytool.getInputStream().readAllBytes());
        assertEquals(0, keytool.waitFor(), output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "changeit".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);

        // Listens on the default HTTPS port of the loopback address that the hosts file maps the
        // SES host to.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // The handler runs on the server's threads, which is why the map is concurrent; a body
        // containing Source=bad gets status 400 with an error document, and any other body gets
        // 200.
        server.createContext("/", exchange -> {
            received.put("method", exchange.getRequestMethod());
            received.put("date", exchange.getRequestHeaders().getFirst("Date"));
            received.put("authorization", exchange.getRequestHeaders().getFirst("X-Amzn-Authorization"));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.put("body", body);
            boolean refused = body.contains("Source=bad");
            byte[] reply = (refused ? "<Error>MessageRejected</Error>" : "<SendEmailResponse>ok</SendEmailResponse>").getBytes();
            exchange.sendResponseHeaders(refused ? 400 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void postsASignedSendEmailRequestToSes() throws Exception {
        Map<String, String> received = new ConcurrentHashMap<>();
        HttpsServer server = listen(received);
        try {
            SimpleEmailSender sender = new SimpleEmailSender(new Signer("AKID", "secret"));
            sender.setFrom("me@example.com");
            sender.addRecipientTo("a@example.com");
            sender.addRecipientTo("b@example.com");
            sender.addReplyTo("help@example.com");
            sender.setSubject("Hi there");
            sender.setBodyText("Body & more", "UTF-8");
            assertEquals("<SendEmailResponse>ok</SendEmailResponse>", sender.send().toString());

            assertEquals("POST", received.get("method"));
            // The expected header is the HMAC of the Date header the server actually received, so
            // the test needs no fixed clock.
            assertEquals("AWS3-HTTPS AWSAccessKeyId=AKID, Algorithm=HmacSHA1, Signature="
                    + new Signer("AKID", "secret").generateHmacSha1String(received.get("date")), received.get("authorization"));
            String body = received.get("body");
            // Parameters are form-encoded in a fixed order, with @ as %40, space as + and & as
            // %26; only the prefix up to Timestamp is compared because the timestamp changes on
            // every run.
            assertTrue(body.startsWith("AWSAccessKeyId=AKID&Action=SendEmail&Source=me%40example.com"
                    + "&Destination.ToAddresses.member.1=a%40example.com&Destination.ToAddresses.member.2=b%40example.com"
                    + "&ReplyToAddresses.member.1=help%40example.com&Message.Subject.Data=Hi+there"
                    + "&Message.Body.Text.Data=Body+%26+more&Message.Body.Text.Charset=UTF-8&Timestamp="), body);

            SimpleEmailSender rejected = new SimpleEmailSender(new Signer("AKID", "secret"));
            rejected.setFrom("bad");
            // The 400 reply becomes an IOException whose message carries the status code and the
            // reply body.
            IOException error = assertThrows(IOException.class, rejected::send);
            assertTrue(error.getMessage().contains("Status code: 400: <Error>MessageRejected</Error>"), error.getMessage());

            // Fifty To recipients are accepted, and the fifty-first is refused with
            // IllegalStateException.
            for (int i = 1; i <= 50; i++) rejected.addRecipientTo(i + "@example.com");
            assertThrows(IllegalStateException.class, () -> rejected.addRecipientTo("51@example.com"));
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Checks that the signer's HMAC-SHA1 output and the Content-MD5 request header it sets match fixed
 * Base64 digests for known inputs.
 */
package com.nortetix.aws;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class SignerTest {
    @Test
    void signsWithHmacSha1AndSetsContentMd5() throws Exception {
        Signer signer = new Signer("AKID", "Jefe");
        assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", signer.generateHmacSha1String("what do ya want for nothing?"));

        // openConnection does not connect, so the URL only supplies a connection object to carry
        // the header.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1/unused").openConnection();
        signer.setMD5Header(connection, "abc".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", connection.getRequestProperty("Content-MD5"));
    }
}

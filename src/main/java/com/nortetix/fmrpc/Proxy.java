/*
 * Holds per-user passwords in memory, encrypted with a public key the client sends. The servlet
 * path picks the action: /store decodes the key, encrypts the password and saves it, /retrieve
 * returns the stored ciphertext bytes, and /remove deletes the entry. All three address entries by
 * serverId, db and username joined with underscores, and the map is static, so every instance of
 * this servlet in the class loader shares it.
 */
package com.nortetix.fmrpc;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Proxy extends HttpServlet {

    private final static Logger                  log        = Logger.getLogger(Proxy.class.getName());

    /**
     * Values are RSA ciphertext, not the plain password, and live only until removed or the
     * process ends.
     */
    private static ConcurrentMap<String, byte[]> data       = new ConcurrentHashMap<String, byte[]>();

    private KeyFactory                           keyFactory;
    /**
     * One Cipher shared by all request threads, which is why its use is synchronized below.
     */
    private Cipher                               encryptCipher;

    @Override
    public void init(final ServletConfig config) throws ServletException {
        super.init(config);
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            encryptCipher = Cipher.getInstance("RSA");
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (final NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doPost(
            final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException, IOException {
        // POST is handled exactly like GET, so parameters may come from the query string or a form
        // body.
        doGet(request, response);
    }

    @Override
    protected void doGet(
            final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException, IOException {
        // For example serverId "s1", db "Sales" and username "joe" give the key "s1_Sales_joe".
        final String mapKey =
                request.getParameter("serverId") + "_" + request.getParameter("db") + "_"
                        + request.getParameter("username");
        if ("/store".equals(request.getServletPath())) {
            String pkEncoded = request.getParameter("pk");

            // Remove trailing carriage returns and line feeds
            while (pkEncoded.endsWith("\r") || pkEncoded.endsWith("\n")) {
                pkEncoded = pkEncoded.substring(0, pkEncoded.length() - 1);
            }

            // pk carries the X.509-encoded public key bytes written as one base-36 number;
            // toByteArray turns it back into bytes.
            final byte[] publicKeyBytes = new BigInteger(pkEncoded, 36).toByteArray();
            try {
                final PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
                final byte[] encryptedPassword;
                // init and doFinal must run as one unit, otherwise another request could re-init
                // the cipher with a different key between the two calls.
                synchronized (encryptCipher) {
                    encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                    encryptedPassword = encryptCipher.doFinal(request.getParameter("password").getBytes("utf-8"));
                }
                data.put(mapKey, encryptedPassword);
                response.setContentType("text/plain");
                response.getWriter().write("Success");
            } catch (final Exception e) {
                log.log(Level.SEVERE, "Could not encrypt password to store it", e);
                throw new ServletException(e);
            }
        } else if ("/retrieve".equals(request.getServletPath())) {
            final byte[] result = data.get(mapKey);

            if (result == null) {
                // An unknown key answers 404 with the key in the message.
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No password stored for key " + mapKey);
            } else {
                // The raw ciphertext is written with no content type; the caller decrypts it with
                // the matching private key.
                response.getOutputStream().write(result);
            }
        } else if ("/remove".equals(request.getServletPath())) {
            // Removing a missing key does nothing, and the response body stays empty.
            data.remove(mapKey);
        }
    }
}

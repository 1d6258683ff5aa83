package com.nortetix.license.client.network;

import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class OnlineModel {

    private static final Logger log = Logger.getLogger(OnlineModel.class.getName());

    private static final String ACTION_HANDSHAKE = "handshake";
    private static final String ACTION_DISCONNECT = "disconnect";
    private URL serverBaseUrl;
    int heartbeat = 40000;
    final LicenseParams params;
    public String licenseKey;
    private String lastResponse;

    public OnlineModel(LicenseParams params) {
        this(params, "https://license.vendor.example/WSMRegister/LicenseCheck/");
    }

    OnlineModel(LicenseParams params, String spec) {
        this.params = params;
        try {
            this.serverBaseUrl = new URL(spec);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Contact the license server with the user's license key
     * and pick up a session ID. Call this on startup.
     *
     * @return session ID
     * @throws InvalidLicenseException if the license information is not valid
     * @throws IOException             if communication between the license client and server couldn't be established
     */
    public String createSessionOnServer() throws InvalidLicenseException, IOException {
        return _contactServer(null);
    }

    /**
     * Contact the license server, send a 'heartbeat' ping to the server to
     * tell the server that the client is still connected.
     * Otherwise, the license server will disconnect the license after a timeout period.
     *
     * @param sessionId session's ID
     * @throws IOException             if communication can't be established
     * @throws InvalidLicenseException if the license is not valid or has expired
     */
    public void doHeartbeat(String sessionId) throws IOException, InvalidLicenseException {
        _contactServer(sessionId);
    }

    private String _contactServer(@Nullable String optionalSessionId)
            throws IOException, InvalidLicenseException {
        // Create and open connection to server
        HttpURLConnection conn = createHandshakeConn(optionalSessionId);

        // Get HTTP response, and close connection
        String response = getUrlContentsAndClose(conn);

        // Read in new properties
        String reason = conn.getHeaderField("LicenseSuccess");
        if (reason == null) {
            // Invalid.
            String failureMessage = conn.getHeaderField("LicenseFailure");
            handleLicenseFailure(response, failureMessage);
        } else {
            // Valid.
            log.fine("Registered successfully with license server at " + serverBaseUrl);
            if (optionalSessionId == null) {
                final String startTag = "<replacementKey>";
                final String endTag = "</replacementKey>";
                int from = response.indexOf(startTag);
                if (from != -1) {
                    from += startTag.length();
                }
                int to = response.indexOf(endTag, from);
                if (from == -1 || to == -1) {
                    throw new IOException("Communication with the licensing server; " +
                            "got an unexpected responses: " + response);
                }
                licenseKey = response.substring(from, to);
                lastResponse = response;
            }
        }
        String sessionId = conn.getHeaderField("session");
        if (sessionId == null || sessionId.length() == 0) {
            throw new IOException(
                    "License check was successful, but not sessionId was provided by the server"
            );
        }
        log.fine("Connected to license server with session ID " + sessionId);
        if (conn.getHeaderField("heartbeat") != null) {
            heartbeat = Integer.parseInt(conn.getHeaderField("heartbeat"));
        }
        return sessionId;
    }

    /**
     * @return the last response returned from the server
     */
    public String getLastResponse() {
        return lastResponse;
    }

    private HttpURLConnection createHandshakeConn(String optionalSessionId) throws IOException {
        Registration registration = params.registration;
        String postArgs =
                "<LicenseCheck><RegisteredTo>" + registration.getCompanyName() + "</RegisteredTo>" +
                        "<LicenseKey>" + registration.getLicenseKey() + "</LicenseKey>" +
                        "<ProductCode>" + registration.getStoreNumber() + "</ProductCode>" +
                        "<MajorVersion>" + registration.getMajorVersion() + "</MajorVersion>" +
                        "<MajorReleaseDate>" + (registration.getMajorReleaseDate() == null ? "" :
                        String.valueOf(registration.getMajorReleaseDate().getTime())) + "</MajorReleaseDate>" +
                        "<VersionString>" +
                        registration.getVersionName() +
                        "</VersionString>" +
                        "<ExtraInfo>" + (params.extraInfo == null ? "" : params.extraInfo) + "</ExtraInfo>" +
                        "<FmEnvironment>" + (params.fmEnvironment == null ? "" : params.fmEnvironment) + "</FmEnvironment>" +
                        "</LicenseCheck>";

        URL connectUrl = createUrl(serverBaseUrl, ACTION_HANDSHAKE);
        log.fine("Connecting to server URL " + connectUrl + " to check license key");
        HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();

        conn.setUseCaches(false);
        if (params.updateFromDatabaseOnEveryRequest) {
            conn.setRequestProperty("readFromDatabase", "1");
        }
        if (optionalSessionId != null) {
            //After a session has been established, start sending a header parameter called "session"
            conn.setRequestProperty("session", optionalSessionId);
        } else {
            int CONNECT_TIMEOUT_MS = 5000;
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            int READ_TIMEOUT_MS = 5000;
            conn.setReadTimeout(READ_TIMEOUT_MS);
        }
        log.fine("Sending initial license check for product " + registration.getStoreNumber());
        conn.setDoOutput(true);

        // Access Post Args
        OutputStream output = conn.getOutputStream();
        try {
            conn.getOutputStream().write(postArgs.getBytes("utf-8"));
            output.flush();
        } finally {
            output.close();
        }
        return conn;
    }


    private void handleLicenseFailure(String responseBody, String failureMessage) throws IOException, InvalidLicenseException {
        if (failureMessage == null) {
            // Null means that the server returned nonsense.
            throw new IOException("Unknown response from License server. Make sure the registration server is running at " + serverBaseUrl + "\n" + responseBody);
        }
        throw new InvalidLicenseException("INVALID - " + failureMessage, params.registration.getLicenseKey());
    }

    /**
     * Disconnects the given session so that it is no longer valid.
     *
     * @param sessionId - a unique ID that was originally created for this session
     */
    void sendServerDisconnect(String sessionId) {
        try {
            URL disconnectUrl = createUrl(serverBaseUrl, ACTION_DISCONNECT);

            log.config("Closing connection to license server at " + disconnectUrl);
            HttpURLConnection conn = (HttpURLConnection) disconnectUrl.openConnection();
            int CONNECT_TIMEOUT_MS = 1000;
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            int READ_TIMEOUT_MS = 100;
            conn.setReadTimeout(READ_TIMEOUT_MS);

            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            conn.setRequestProperty("session", sessionId);

            // Connect.
            getUrlContentsAndClose(conn);
        } catch (IOException e) {
            log.log(Level.WARNING, "Error occurred while sending disconnect message to LicenseServer: " + e.toString(), e);
        }
    }

    private static URL createUrl(URL baseUrl, String file) {
        try {
            return new URL(baseUrl, file);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private static String getUrlContentsAndClose(HttpURLConnection conn) throws IOException {
        // Get HTTP response.
        String errorMessage;
        try {
            InputStream stream = conn.getInputStream();
            try {
                return IOUtils.inputStreamAsString(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            try {
                InputStream errStream = conn.getErrorStream();
                if (errStream == null) {
                    errorMessage = "<no error stream>";
                } else {
                    errorMessage = IOUtils.inputStreamAsString(errStream);
                    errStream.close();
                }
                log.log(Level.WARNING, "OnlineModel heartbeat failed with error message: " + errorMessage);
            } catch (Exception e1) {
                // ignore
            }
            throw e;
        }
    }
}

/*
 * Serves a plain-text RPC protocol over HTTP GET that lets clients run SQL statements and
 * FileMaker scripts on a hosted database through JDBC. Each request is described by a record in an
 * FMRPC table, identified by a uuid. A client must first call /login or /loginProxy, which store
 * db and username in the HTTP session; the password is either tested and stored at once, or
 * fetched later from a password proxy and decrypted with the application's private key. Later SQL
 * and script actions find that session, read the FMRPC record, check license limits and write a
 * "Success" or "ERROR ..." reply. Connections from the FileMaker JDBC driver are kept per database
 * and user in a TimedMap whose trigger closes them, and destroy closes any that remain.
 */
package com.nortetix.fmrpc;

import com.filemaker.jdbc.FMSQLException;
import com.nortetix.fmpjdbc.FmConnection;
import com.nortetix.io.IOUtils;
import com.nortetix.license.client.ExpiredLicenseException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.LicenseExceededException;
import com.nortetix.license.client.Registration;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.servlet.UnsupportedAuthenticationException;
import com.nortetix.shared.DebugTimer;
import com.nortetix.util.TimedMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FMRPCServlet extends HttpServlet {

    /**
     * Base URL of the password proxy; lookupCredentials appends "retrieve?" or "remove?" followed
     * by the same query string.
     */
    private final static String PROXY_SERVER_360WORKS = "https://password-proxy.example/PasswordProxy/";
    /**
     * Maps session ids to sessions so that a request without a session cookie can pass a sessionId
     * parameter instead; synchronized because requests run concurrently, and getSession drops
     * entries whose session has been invalidated.
     */
    private final Map<String, HttpSession> sessions = Collections.synchronizedMap(new WeakHashMap<String, HttpSession>());
    private final static Logger log = Logger.getLogger(FMRPCServlet.class.getName());

    /**
     * Static and shared by every request; it numbers each request so the "-->" and "<--" log lines
     * of one request can be matched.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    /**
     * Reassigned at the start of every doGet from the license variant and read by checkUserCount;
     * when true, the connected-user limit is skipped.
     */
    private boolean isEnterpriseMode = false;
    private String wpeAddress;
    private String fmsAddress;
    /**
     * Three states: null means the FileMaker JDBC driver has not been tried yet, TRUE that a
     * connection through it succeeded, FALSE that configuration disabled it or the server refused
     * it. Comparisons against Boolean.FALSE test identity, which holds because that constant is
     * the only false value ever assigned.
     */
    private Boolean isFm12jdbcDriverSupported = null;
    /**
     * One RSA cipher shared by all requests; lookupCredentials synchronizes on it because init and
     * doFinal must run as a pair without another thread re-initializing it in between.
     */
    private Cipher decryptCypher;
    /**
     * Single-threaded, so calls that remove a password from the proxy run one at a time, in the
     * order they were submitted.
     */
    private ExecutorService backgrounder;
    /**
     * Keyed by "db~username", e.g. database Sales and user alice give "Sales~alice"; only
     * connections from the FileMaker JDBC driver are put here.
     */
    private Map<String,Connection> jdbcConnectionCache;
    /**
     * Static, so it gathers the database names of every successful login test across all sessions
     * for as long as the class stays loaded; checkFilesLimit counts the distinct names.
     */
    private static Set<String> filesList = new HashSet<String>();

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        wpeAddress = ServletUtil.configValueForKey(config.getServletContext(), "wpeAddress");
        fmsAddress = ServletUtil.configValueForKey(config.getServletContext(), "fmsAddress");
        // Any value other than "false", including a missing key, leaves the flag null, so the
        // FileMaker driver is tried on first use.
        if ("false".equals(ServletUtil.configValueForKey(config.getServletContext(), "attemptToUseFM12JDBCDriver"))) {
            isFm12jdbcDriverSupported = Boolean.FALSE;
        }
        // The defaults apply when a key is absent; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException, and init fails.
        int maxConnections = Integer.valueOf(ServletUtil.configValueForKey(config.getServletContext(), "maxConnections", "40"));
        int connectionTimeoutSeconds = Integer.valueOf(ServletUtil.configValueForKey(config.getServletContext(), "connectionTimeoutSeconds", "900"));

        try {
            Class.forName("com.nortetix.fmpjdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new ServletException("Could not load 360Works JDBC driver", e);
        }

        // Must run before request handling, because every later AppSettings.getAppSettings() call
        // expects the settings to exist.
        AppSettings.createAppSettings(config.getServletContext().getContextPath());

        // get decrypt cypher
        try {
            // "RSA" names no mode or padding, so the provider's defaults apply; the matching
            // public key is what /loginProxy sends to the client.
            decryptCypher = Cipher.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
        backgrounder = Executors.newSingleThreadExecutor();
        // The timeout is converted to milliseconds, so the default of 900 seconds becomes 900000.
        jdbcConnectionCache = new TimedMap<String,Connection>(maxConnections, connectionTimeoutSeconds * 1000) {
            // Receives the connections the map lets go of and closes them, so their server
            // sessions are released; a failure to close is only logged.
            protected void onTrigger(String key, Connection value) {
                try {
                    value.close();
                } catch (SQLException exception) {
                    log.log(Level.WARNING, "Error while closing connection");
                }
            }
        };
    }

    public void destroy() {
        SessionListener.destroy();
        // Closes every connection still held in the cache; a failed close is logged and the loop
        // continues with the next one.
        for (Connection connection : jdbcConnectionCache.values()) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.log(Level.WARNING, "Error while closing JDBC connection", e);
            }
        }
        AppSettings.getAppSettings().shutdown();
        // Already submitted proxy removal tasks may still finish, but no new ones are accepted.
        backgrounder.shutdown();

        try {
            // DriverManager.getDriver finds the driver that accepts this URL form; if none does,
            // it throws SQLException, which is only logged, so the second deregistration still
            // runs.
            DriverManager.deregisterDriver(DriverManager.getDriver("jdbc:fmp360://localhost"));
        } catch (SQLException e) {
            log.log(Level.WARNING, "Could not deregister 360Works JDBC driver: " + e.toString());
        }
        try {
            DriverManager.deregisterDriver(DriverManager.getDriver("jdbc:filemaker://localhost"));
        } catch (SQLException e) {
            log.log(Level.WARNING, "Could not deregister FileMaker JDBC driver: " + e.toString());
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        long startTime = System.currentTimeMillis();
        String action = request.getServletPath();
        int thisSequence = sequence.incrementAndGet();
        log.info("--> Request #" + thisSequence + ": action " + action + " requested from IP address " + request.getRemoteAddr() + "; full URL: " + request.getRequestURL());
        DebugTimer dt = new DebugTimer("Starting " + action + "request", true);
        // checkLicense runs on every request; an InvalidLicenseException from it becomes an ERROR
        // reply in the last catch block.
        Registration registration = AppSettings.getAppSettings().getLicenseClient().getRegistration();
        byte variant = registration.getLicense().getVariant();
        // Variants 2, 4 and 5 lift the connected-user limit enforced in checkUserCount.
        isEnterpriseMode = variant == 4 || variant == 2 || variant == 5;
        try {
            response.setContentType("text/plain");
            registration.checkLicense();
            // Every reply depends on server state, so these headers stop browsers and proxies from
            // caching it.
            response.setDateHeader("Expires", -1);
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache, no-store,must-revalidate, max-age=0, post-check=0, pre-check=0");
            if ("/login".equals(action) || "/loginProxy".equals(action)) {
                String username = request.getParameter("username");
                String password = request.getParameter("password");
                ServletUtil.Credentials credentials;
                try {
                    // When the request carries both a username and a password, as read by
                    // ServletUtil.credentialsForRequest, they replace the query parameters; if
                    // either is null, the parameters are kept.
                    credentials = ServletUtil.credentialsForRequest(request, null, null);
                    if (credentials.getUsername() != null && credentials.getPassword() != null) {
                        username = credentials.getUsername();
                        password = credentials.getPassword();
                    }
                } catch (UnsupportedAuthenticationException e) {
                    throw new ServletException(e);
                }
                String dbName = request.getParameter("db");
                // Only db is required; username may be null, which later code treats as the guest
                // account.
                if (dbName == null) {
                    throw new ServletException("db (database name) parameter must be supplied at login.");
                }
                // Removes and closes any cached connection for the same database and user, so a
                // new login is not served by a connection opened with the old password.
                Connection oldConnection = jdbcConnectionCache.remove(dbName+"~"+username);
                if (oldConnection != null) {
                    oldConnection.close();
                }
                // Creates a session if the request has none, so the attributes below always have a
                // place to live.
                HttpSession session = request.getSession();
                session.setAttribute("db", dbName);
                session.setAttribute("username", username);
                // /login tests the password at once; /loginProxy stores no password and replies
                // with four CR-separated values: Success, the session id, the server id and the
                // public key. The password is then fetched from the proxy by lookupCredentials on
                // the next request.
                if ("/login".equals(action)) {
                    testLogin(response, dt, password, session);
                } else {
                    sessions.put(session.getId(), session);
                    response.getWriter().write("Success\r" + session.getId() + "\r" + AppSettings.getAppSettings().getServerId() + "\r" + getPublicKeyEncoded());
                }
            } else if ("/loginTest".equals(action)) {
                // Re-runs the login test on an existing session, first fetching the password from
                // the proxy when the session does not hold one yet.
                HttpSession session = getSession(request);
                if (session.getAttribute("password") == null) {
                    dt.markTime("Getting password from 360Works server");
                    lookupCredentials(session);
                }
                testLogin(response, dt, (String) session.getAttribute("password"), session);
            } else {
                HttpSession session = getSession(request);
                // Sessions created by /loginProxy have no password until the first call after
                // login fetches it here.
                if (session.getAttribute("password") == null) {
                    dt.markTime("Getting password from 360Works server");
                    lookupCredentials(session);
                }
                dt.markTime("Opening connection");
                // The uuid selects the FMRPC record that holds this request's input, script name
                // or SQL.
                String uuid = request.getParameter("uuid");
                if (uuid == null) {
                    throw new ServletException("No uuid parameter was included in the request to " + action);
                }
                String username = (String) session.getAttribute("username");
                String dbName = (String) session.getAttribute("db");
                final String password = (String) session.getAttribute("password");
                // Action names are compared without case here, unlike the login actions above.
                if ("/performSQL".equalsIgnoreCase(action) || "/executeSQL".equalsIgnoreCase(action)) {
                    String cachedConnectionKey = dbName+"~"+username;
                    Connection userSqlConnection = getJdbcConnectionForUserSql(username, dbName, password, cachedConnectionKey);
                    // A connection from the fmp360 driver means the FileMaker driver was not used,
                    // so the FMRPC script runs the SQL itself, given the "_serverExecute"
                    // parameter, and its ScriptResult is returned.
                    if (userSqlConnection instanceof FmConnection) {
                            try {
                                dt.markTime("Preparing statement");
                                PreparedStatement stmt = userSqlConnection.prepareStatement("SELECT \"Connected user count\", " + "ScriptResult FROM FMRPC WHERE ID=? AND -script=FMRPC AND -script.param=?");
                                try {
                                    stmt.setString(1, uuid);
                                    String param = "_serverExecute";
                                    stmt.setString(2, param);
                                    dt.markTime("Executing statement");
                                    ResultSet rs = stmt.executeQuery();
                                    dt.markTime("Advancing to first row");
                                    if (!rs.next()) {
                                        throw new ServletException("No record was found in the FMRPC table in file " + dbName + " with ID " + uuid);
                                    }
                                    int connectedUserCount = rs.getInt(1);
                                    // The limit is checked before any result is read, so an
                                    // over-limit request gets an ERROR reply and no data.
                                    checkUserCount(connectedUserCount);

                                    dt.markTime("Reading result string");
                                    String sqlResult = rs.getString(2);
                                    // A ScriptResult of "?" is treated as a failed statement; the
                                    // Input field is read back only so the error text can quote
                                    // the SQL that failed.
                                    if ("?".equals(sqlResult)) {
                                        PreparedStatement retrieveSql = userSqlConnection.prepareStatement("SELECT Input FROM FMRPC WHERE ID=?");
                                        retrieveSql.setString(1, uuid);
                                        ResultSet retrieveSqlRs = retrieveSql.executeQuery();
                                        String sqlAttempted = "<unknown>";
                                        if (retrieveSqlRs.next()) sqlAttempted = retrieveSqlRs.getString(1);
                                        retrieveSqlRs.close();
                                        retrieveSql.close();
                                        response.getWriter().write("ERROR FileMaker Server was unable to execute the provided SQL statement. Note that the server does not have xDBC support enabled, so FMRPC is using the built-in FileMaker ExecuteSQL command, which is not able to do INSERT, UPDATE, or DELETE operations. The failing SQL statement is:\r\r" + sqlAttempted);
                                    } else {
                                        response.getWriter().write("Success\r" + sqlResult);
                                    }
                                    // This check runs after the reply has been written, so a
                                    // duplicate ID appends an ERROR line to the same response
                                    // instead of replacing it.
                                    if (rs.next()) {
                                        throw new ServletException("There is more than one record in the FMRPC table matching ID " + uuid);
                                    }
                                } finally {
                                    stmt.close();
                                }
                            } finally {
                                // Connections from the fmp360 driver are never cached, so this one
                                // is closed here after each request.
                                userSqlConnection.close();
                            }
                        } else {
                            // The FileMaker JDBC path: a separate fmp360 connection reads the SQL
                            // and the separators from the record, and the cached user connection
                            // then runs that SQL.
                            Connection utilityConnection = DriverManager.getConnection("jdbc:fmp360://" + wpeAddress + "/" + dbName + "?testCredentials=false", username, password);
                            dt.markTime("Preparing statement");
                            // prepareOrClose closes utilityConnection when preparation fails,
                            // because the finally block below is not reached until the try is
                            // entered.
                            PreparedStatement stmt = prepareOrClose(utilityConnection, "SELECT \"Connected user count\", \"input\", \"SQL field separator\", \"SQL row separator\" FROM \"FMRPC\" WHERE ID=?");
                            try {
                                stmt.setString(1, uuid);
                                dt.markTime("Executing statement");
                                ResultSet rs = stmt.executeQuery();
                                dt.markTime("Advancing to first row");
                                if (!rs.next()) {
                                    throw new ServletException("No record was found in the FMRPC table in file " + dbName + " with ID " + uuid);
                                }
                                int connectedUserCount = rs.getInt(1);
                                checkUserCount(connectedUserCount);

                                dt.markTime("Reading result string");
                                String sqlToExecute = rs.getString(2);
                                if (sqlToExecute == null) {
                                    throw new SQLException("Empty SQL string! Double-check your FMRPC script parameter.");
                                }
                                String fieldSep = rs.getString(3);
                                // A null separator becomes "", so fields or rows are written back
                                // to back with nothing between them.
                                if (fieldSep == null) {
                                    fieldSep = "";
                                }
                                String rowSep = rs.getString(4);
                                if (rowSep == null) {
                                    rowSep = "";
                                }
                                if (rs.next()) {
                                    throw new ServletException("There is more than one record in the FMRPC table matching ID " + uuid);
                                }
                                rs.close();

                                // The metadata statement is closed and stmt reassigned, so the
                                // finally block closes the user statement instead;
                                // utilityConnection is closed there too, but the cached user
                                // connection stays open for reuse.
                                stmt.close();
                                stmt = userSqlConnection.prepareStatement(sqlToExecute);
                                dt.markTime("Executing SQL: " + sqlToExecute);
                                PrintWriter writer = response.getWriter();
                                // execute() returns true when a result set was produced. Example:
                                // with fieldSep "|" and rowSep "\n", rows (1, a) and (2, b) are
                                // written as "SUCCESS\r1|a\n2|b"; a null column value appears as
                                // the text "null".
                                if (stmt.execute()) {
                                    rs = stmt.getResultSet();
                                    ResultSetMetaData rsMeta = rs.getMetaData();
                                    String rowDelim = "";
                                    writer.write("SUCCESS\r");

                                    while (rs.next()) {
                                        writer.write(rowDelim);
                                        String fieldDelim = "";
                                        for (int n = 1; n <= rsMeta.getColumnCount(); n++) {
                                            writer.write(fieldDelim + rs.getString(n));
                                            fieldDelim = fieldSep;
                                        }
                                        rowDelim = rowSep;
                                    }
                                } else {
                                    // Statements that return no result set, such as updates, reply
                                    // with "SUCCESS" only, without an update count.
                                    writer.write("SUCCESS");
                                }
                            } finally {
                                stmt.close();
                                utilityConnection.close();
                            }
                        }
                }
                else if ("/performScript".equalsIgnoreCase(action) || "/performScriptNoWait".equalsIgnoreCase(action)) {
                    dt.markTime("Preparing statement");
                    Connection connection = DriverManager.getConnection("jdbc:fmp360://" + wpeAddress + "/" + dbName + "?testCredentials=false", username, password);
                    // One statement reads the user count, script name, layout, record id and
                    // script parameter from the request's record.
                    PreparedStatement scriptMetaData = prepareOrClose(connection, "SELECT " + "\"Connected user count\", " + "\"Script name\", " + "\"Layout\", " + "\"currentRecordId\", " + "\"Input\" " + "FROM FMRPC WHERE ID=?");
                    try {
                        scriptMetaData.setString(1, uuid);
                        dt.markTime("Retrieving script metadata");
                        ResultSet rs = scriptMetaData.executeQuery();
                        dt.markTime("Advancing to first row");
                        if (!rs.next()) {
                            throw new ServletException("No record was found in the FMRPC table in file " + dbName + " with ID " + uuid);
                        }
                        int connectedUserCount = rs.getInt(1);
                        checkUserCount(connectedUserCount);

                        final String scriptName = rs.getString(2);
                        final String layoutName = rs.getString(3);
                        // getLong returns 0 for an empty field, so a blank currentRecordId means
                        // the script runs without a recid condition.
                        final long recid = rs.getLong(4);
                        final String scriptParam = rs.getString(5);
                        rs.close();
                        dt.markTime("Executing script " + scriptName);
                        // The reply is written before the script runs, so the client never sees
                        // script errors; they are only logged by the thread.
                        if ("/performScriptNoWait".equalsIgnoreCase(action)) {
                            response.getWriter().write("Success");
                            // invoke script in another thread; don't wait for it to finish
                            new Thread("performScriptNoWait") {
                                @Override
                                public void run() {
                                    try {
                                        Connection connection = DriverManager.getConnection("jdbc:fmp360://" + wpeAddress + "/" + dbName + "?testCredentials=false", username, password);
                                        // The layout name is read from the record, so
                                        // quoteIdentifier wraps it and doubles any quote it
                                        // contains before it becomes part of the SQL text.
                                        String sql = "SELECT * FROM " + quoteIdentifier(layoutName) + " WHERE -script=? AND -script.param=?";
                                        if (recid > 0) {
                                            sql += " AND recid=?";
                                        }
                                        PreparedStatement scriptExecution = connection.prepareStatement(sql);
                                        try {
                                            // n tracks parameter positions, so recid takes
                                            // position 3 only when its clause has been added.
                                            int n = 0;
                                            scriptExecution.setString(++n, scriptName);
                                            scriptExecution.setString(++n, scriptParam);
                                            if (recid > 0) {
                                                scriptExecution.setLong(++n, recid);
                                            }
                                            scriptExecution.executeQuery();
                                        } finally {
                                            scriptExecution.close();
                                            connection.close();
                                        }
                                    } catch (SQLException e) {
                                        log.log(Level.WARNING, "SQLException occurred while running server-side script; we are in no wait mode so all we can do is log the exception", e);
                                    }
                                }
                            }.start();
                        } else {
                            // invoke script on this thread and wait on the result
                            String sql = "SELECT ScriptResult FROM " + quoteIdentifier(layoutName) + " WHERE -script=? AND -script.param=? AND -lay.response=FMRPC";
                            // The recid condition is added only for a positive id, and the binding
                            // code below must add its parameter under the same test.
                            if (recid > 0) {
                                sql += " AND recid=?";
                            }
                            PreparedStatement scriptExecution = connection.prepareStatement(sql);
                            try {
                                int n = 0;
                                scriptExecution.setString(++n, scriptName);
                                scriptExecution.setString(++n, scriptParam);
                                if (recid > 0) {
                                    scriptExecution.setLong(++n, recid);
                                }
                                try {
                                    rs = scriptExecution.executeQuery();
                                    if (!rs.next()) {
                                        throw new ServletException("There are no records in the FMRPC table.");
                                    }
                                } catch (SQLException e) {
                                    // Error code 104 from the driver is reported as a missing
                                    // script; any other SQLException goes on to the SQLException
                                    // handler of doGet.
                                    if (e.getErrorCode() == 104) {
                                        throw new ServletException("There is no such script named '" + scriptName + "'");
                                    } else {
                                        throw e;
                                    }
                                }
                                String result = rs.getString(1);
                                if (result == null) {
                                    // A null result is replaced, so a successful reply always has
                                    // text after the CR.
                                    result = "<No script result>";
                                }
                                response.getWriter().write("Success" + "\r" + result);
                                rs.close();
                            } finally {
                                scriptExecution.close();
                            }
                        }
                    } finally {
                        scriptMetaData.close();
                        connection.close();
                    }
                } else {
                    // Any other path reaches here only after the session and password checks have
                    // passed.
                    throw new ServletException("Illegal action: " + action);
                }
            }
        } catch (SQLException e) {
            log.log(Level.WARNING, "SQL error during doGet() method in FMRPCServlet", e);
            response.getWriter().write("ERROR " + e.getMessage());
        } catch (ServletException e) {
            log.log(Level.WARNING, "Servlet error during doGet() method in FMRPCServlet", e);
            response.getWriter().write("ERROR " + e.getMessage());
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Unexpected error during doGet() method in FMRPCServlet", e);
            response.getWriter().write("ERROR " + e.getMessage());
        } catch (IOException e) {
            log.log(Level.WARNING, "I/O error during doGet() method in FMRPCServlet", e);
            response.getWriter().write("ERROR " + e.getMessage());
        } catch (InvalidLicenseException e) {
            log.log(Level.WARNING, "Invalid license", e);
            String message;
            // Only variant 0 with an expired license gets the demo-renewal text; every other
            // license failure reuses the exception message.
            if (variant == 0 && e instanceof ExpiredLicenseException) {
                message = "Demo mode has expired. You can renew the 2 hour demo period by stopping and starting FMRPC using the utility at '/Applications/360Works Admin' or 'C:\\Program Files\\360Works Admin', or you can purchase a license key from http://license-store.example/fmrpc.";
            } else {
                message = e.getMessage() + ". You can purchase a license key from " + "http://license-store.example/fmrpc" + ".";
            }
            response.getWriter().write("ERROR " + message);
        }
        // Timing and the closing log line also run after an error, since every exception type
        // thrown above is caught.
        dt.markTime("Writing response");
        dt.stop();
        long duration = System.currentTimeMillis() - startTime;
        log.info("<-- Request #" + thisSequence + ": Finished doGet() in " + duration + " milliseconds");
    }

    /**
     * Looks in the cache first, then tries the FileMaker driver, and falls back to a new fmp360
     * connection. Only FileMaker connections are cached, so callers must close an fmp360 result
     * themselves, as performSQL does. When the flag is FALSE the cache is not consulted at all.
     */
    private Connection getJdbcConnectionForUserSql(String username, String dbName, String password, String cachedConnectionKey) throws SQLException {
        Connection result = null;
        if (isFm12jdbcDriverSupported != Boolean.FALSE) {
            result = jdbcConnectionCache.get(cachedConnectionKey);
        }
        if (result == null) {
            if (isFm12jdbcDriverSupported != Boolean.FALSE) {
                result = getJdbcConnection(dbName, username, password);
            }
            if (result == null) {
                log.info("Using 360Works JDBC driver");
                result = DriverManager.getConnection("jdbc:fmp360://" + wpeAddress + "/" + dbName + "?testCredentials=false", username, password);
            } else {
                log.info("Using FileMaker 12 JDBC driver");
                jdbcConnectionCache.put(cachedConnectionKey, result);
            }
        }
        return result;
    }

    /**
     * The name is added before the check, so the name that breaks the limit stays in the set.
     * Example for variant 1: "A" and "B" pass, "C" makes the size 3 and throws, while repeating
     * "A" never grows the set.
     */
    private void checkFilesLimit(String dbName) throws LicenseExceededException {
        filesList.add(dbName);
        License license = AppSettings.getAppSettings().getLicenseClient().getRegistration().getLicense();
        byte variant = license.getVariant();
        if (variant == 1) {
            if (filesList.size() > 2) {
                throw new LicenseExceededException("This license key is valid for up to two files. You have exceeded that limit: "+filesList+". Stop and start the FMRPC application using the utility at '/Applications/360Works Admin' or 'C:\\Program Files\\360Works Admin' to reset the files list.", license);
            }
        }
    }

    /**
     * Proves the login by sending the FMRPC script "_serverTest" plus an echo value and expecting
     * that value back as ScriptResult; only a match stores the password and registers the session.
     */
    private void testLogin(HttpServletResponse response, DebugTimer dt, String password, HttpSession session) throws IOException, LicenseExceededException {
        String username = (String) session.getAttribute("username");
        String dbName = (String) session.getAttribute("db");
        try {
            dt.markTime("Opening connection");
            Connection connection = DriverManager.getConnection("jdbc:fmp360://" + wpeAddress + "/" + dbName + "?testCredentials=false", username, password);
            dt.markTime("Running FMRPC script with _serverTest param");
            PreparedStatement stmt = connection.prepareStatement("SELECT \"ScriptResult\" FROM \"FMRPC\" WHERE -script=FMRPC AND -script.param=?");
            try {
                // The echo value contains the user and the current time, so only a ScriptResult
                // produced for this call can match it.
                String valueToEcho = "Login test for " + username + " at " + new Date(System.currentTimeMillis()).toString();
                String param = "_serverTest" + "\r" + valueToEcho;
                stmt.setString(1, param);
                ResultSet rs = stmt.executeQuery();
                rs.next();
                // If checkFilesLimit throws, the password is not stored and the session is not
                // registered, and the license handler in doGet writes the ERROR reply.
                if (valueToEcho.equals(rs.getString(1))) {
                    checkFilesLimit(dbName);
                    session.setAttribute("password", password);
                    sessions.put(session.getId(), session);
                    response.getWriter().write("Success\r" + session.getId());
                } else {
                    String message = "Expected to get this echo value: " + valueToEcho + "\r" + "But received this: " + rs.getString(1) + "\rThis probably means that this account does not have write access to the FMRPC table.";
                    log.warning(message);
                    response.getWriter().write("ERROR " + message);
                }
                rs.close();
            } finally {
                stmt.close();
                connection.close();
            }
        } catch (SQLException e) {
            // A null username is described as the guest account in the messages below.
            String userDescription = username == null ? "the guest account" : "user '" + username + "'";
            String message;
            // Driver error codes 802 and 212 get specific messages about a missing database or
            // rejected credentials; any other code quotes the exception text.
            if (e.getErrorCode() == 802) {
                message = "There is no database running on server " + wpeAddress + " named " + dbName;
            } else if (e.getErrorCode() == 212) {
                message = "This username (" + username + ") and password did not work for database " + dbName + " on " + wpeAddress + ". Check to make sure that the database is open in FileMaker Server, and that the privilege set for " + userDescription + " has the FMXML extended privilege enabled.";
            } else {
                message = "While attempting to login to " + dbName + " as " + userDescription + ", FMRPC encountered an error attempting to communicate with the Web Publishing Engine runing on " + wpeAddress + ": " + e.toString();
            }
            log.log(Level.WARNING, message, e);
            response.getWriter().write("ERROR " + message);
        }
    }

    private Connection getJdbcConnection(String dbName, String username, String password) {
        // Guest logins, with a null username, never use the FileMaker driver and fall back to
        // fmp360 in the caller.
        if (isFm12jdbcDriverSupported == Boolean.FALSE || username == null) return null;
        try {
            Class.forName("com.filemaker.jdbc.Driver");
            Connection fm12connection = DriverManager.getConnection("jdbc:filemaker://" + fmsAddress + "/" + dbName, username, password);
            // The first success sets TRUE, which only records that the driver worked; later calls
            // still try it.
            isFm12jdbcDriverSupported = Boolean.TRUE;
            return fm12connection;
        } catch (FMSQLException e) {
            // SQLState 08004 marks a rejected connection and disables the driver for the life of
            // the servlet; any other failure returns null without changing the flag, so the next
            // request tries again.
            if ("08004".equals(e.getSQLState())) {
                log.finer("FileMaker Server Advanced is refusing JDBC connections");
                isFm12jdbcDriverSupported = Boolean.FALSE;
                return null;
            } else {
                log.log(Level.WARNING, "Could not create JDBC connection", e);
                return null;
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not create JDBC connection", e);
            return null;
        }
    }

    private void lookupCredentials(HttpSession session) throws IOException {
        // Repeats the caller's check, so a password already in the session is never fetched twice.
        if (session.getAttribute("password") == null) {
            // retrieve encrypted password from lookup server
            final String lookupKey = "serverId=" + URLEncoder.encode(AppSettings.getAppSettings().getServerId(), "utf-8") +
                    "&db=" + URLEncoder.encode((String) session.getAttribute("db"), "utf-8") +
                    (session.getAttribute("username") == null ? "" : "&username=" + URLEncoder.encode((String) session.getAttribute("username"), "utf-8"));
            // The query string looks like "serverId=S1&db=Sales&username=alice", with every value
            // URL-encoded; the username part is left out for the guest account.
            HttpURLConnection connection = (HttpURLConnection) new URL(PROXY_SERVER_360WORKS + "retrieve?" + lookupKey).openConnection();
            InputStream urlStream;
            try {
                // getInputStream throws on an HTTP error status; the error body then becomes the
                // IOException message, with the original exception as its cause.
                urlStream = connection.getInputStream();
            } catch (IOException e) {
                InputStream errorStream = connection.getErrorStream();
                if (errorStream == null) throw e;
                try {
                    IOException ioe = new IOException(IOUtils.inputStreamAsString(errorStream));
                    ioe.initCause(e);
                    throw ioe;
                } finally {
                    errorStream.close();
                }
            }
            try {
                // The whole response body is taken as the ciphertext, which is decrypted with the
                // application's private key.
                byte[] encryptedPassword = IOUtils.inputStreamAsBytes(urlStream);
                byte[] decryptedPasswordBytes;
                synchronized (decryptCypher) {
                    decryptCypher.init(Cipher.DECRYPT_MODE, AppSettings.getAppSettings().getPrivateKey());
                    decryptedPasswordBytes = decryptCypher.doFinal(encryptedPassword);
                }
                // The decrypted bytes are decoded as UTF-8 and cached in the session, so later
                // requests skip the proxy.
                session.setAttribute("password", new String(decryptedPasswordBytes, "utf-8"));


                // tell lookup server to remove credentials, happening asynchronously so as to not block us
                backgrounder.submit(new Runnable() {
                    public void run() {
                        try {
                            // Removal is requested only after a successful decryption, and runs on
                            // backgrounder so the reply does not wait for it; if it fails, the
                            // value is only logged as still present on the proxy.
                            new URL(PROXY_SERVER_360WORKS + "remove?" + lookupKey).openStream().close();
                            log.info("Removed value from proxy server: " + lookupKey);
                        } catch (IOException e) {
                            log.log(Level.WARNING, "Could not remove value from proxy server: " + lookupKey, e);
                        }
                    }
                });
            } catch (IllegalBlockSizeException e) {
                // Crypto failures become RuntimeException, which doGet turns into an ERROR reply.
                throw new RuntimeException(e);
            } catch (BadPaddingException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeyException e) {
                throw new RuntimeException(e);
            } finally {
                // Runs whether decryption succeeded or failed, so the proxy stream is always
                // closed before the method returns or throws.
                urlStream.close();
            }
        }
    }


    /** Prepares sql on connection, closing the connection when the statement cannot be prepared. */
    private static PreparedStatement prepareOrClose(Connection connection, String sql) throws SQLException {
        try {
            return connection.prepareStatement(sql);
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
    }

    /**
     * Example: Lay"out becomes "Lay""out"; a null name becomes "null" in quotes because of
     * String.valueOf.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * The encoded key bytes are read as a signed big-endian number and written in base 36 in upper
     * case; for example the bytes 0x01 0x00 give 256, which is "74".
     */
    private String getPublicKeyEncoded() {
        byte[] keyBytes = AppSettings.getAppSettings().getPublicKey().getEncoded();
        return new BigInteger(keyBytes).toString(36).toUpperCase();
    }

    /**
     * The limit is 10 plus 2, so a count of 12 passes and 13 throws; enterprise variants skip the
     * check.
     */
    private void checkUserCount(int connectedUserCount) throws LicenseExceededException {
        if (!isEnterpriseMode && connectedUserCount > (10 + // max number of automated clients
                2 // there is a small fudge factor for two test connections
        )
                ) {
            throw new LicenseExceededException("Connected user count of " + connectedUserCount + " exceeds limit of 10 for this license type.", AppSettings.getAppSettings().getLicenseClient().getRegistration().getLicense());
        }
    }

    /**
     * Uses the cookie session when there is one, otherwise the session registered under the
     * sessionId parameter at login.
     */
    private HttpSession getSession(HttpServletRequest request) throws ServletException {
        HttpSession session = request.getSession(false);
        if (session == null) {
            session = sessions.get(request.getParameter("sessionId"));
        }
        try {
            // getCreationTime throws IllegalStateException on an invalidated session, so it serves
            // as a liveness test.
            if (session != null) session.getCreationTime();
        } catch (IllegalStateException e) { // invalidated (expired) since it was stored
            // The stale entry is removed so the map does not keep returning a dead session for
            // this id.
            sessions.remove(request.getParameter("sessionId"));
            session = null;
        }
        if (session == null) {
            // Reached both when no session is found and when the stored one has expired; the
            // client must log in again.
            throw new ServletException("This session ID is no longer valid. Re-run the login script.");
        }
        return session;
    }
}

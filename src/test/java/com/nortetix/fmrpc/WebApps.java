/*
 * Hosts web apps from src/main/webapp in one embedded Jetty server for tests, with a plain HTTP
 * connector whose port is known only after start. The constructor points two system properties at
 * dir and creates the Demo file before any app is deployed. deploy adds a context and starts the
 * whole server on the first call, or only the new context after that. get and read return the
 * status code and body as one string for any status, and record inserts rows into Demo's FMRPC
 * table.
 */
package com.nortetix.fmrpc;

import com.nortetix.fmpjdbc.FileMakerServer;
import com.nortetix.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Embedded Jetty serving the web apps of src/main/webapp as their web.xml joins them, over target/classes, against a FileMaker file "Demo" (admin/secret) in dir. */
public class WebApps {
    public final Server server = new Server();
    public final ServerConnector http = new ServerConnector(server);
    private final ContextHandlerCollection contexts = new ContextHandlerCollection();

    public WebApps(File dir) throws SQLException {
        // Both properties are set before makeFile and before any app starts.
        System.setProperty("fmstandin.dir", dir.getPath());
        System.setProperty("360directory", dir.getPath());
        FileMakerServer.makeFile("Demo", "admin", "secret", new File("stubs/fmrpc-schema.sql"));
        server.addConnector(http);
        server.setHandler(contexts);
    }

    public WebAppContext deploy(String app, String path, String... initParams) throws Exception {
        WebAppContext context = new WebAppContext("src/main/webapp/" + app, path);
        context.setExtraClasspath("target/classes");
        // initParams are read as name, value pairs; with an odd count, the last name has no value
        // and the index throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < initParams.length; i += 2) {
            context.setInitParameter(initParams[i], initParams[i + 1]);
        }
        contexts.addHandler(context);
        // Starting the server starts every context added so far; once it runs, only the new
        // context needs starting.
        if (server.isStarted()) {
            context.start();
        } else {
            server.start();
        }
        return context;
    }

    public String get(String pathAndQuery) throws IOException {
        // getLocalPort reflects the port bound at start, so get works only after the first deploy.
        return read(new URL("http://localhost:" + http.getLocalPort() + pathAndQuery));
    }

    public static String read(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // HttpURLConnection throws from getInputStream for codes 400 and above, so those bodies
        // are read from the error stream; e.g. a 404 reads as '404 ' followed by its body.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + IOUtils.inputStreamAsString(in);
        }
    }

    /** Adds an FMRPC record; '|' and ';' separate fields and rows. */
    public static void record(String id, String input, String script, String layout, int users) throws SQLException {
        // Opens a new connection on each call. The separators are fixed in the SQL, and only the
        // five other columns are parameters.
        try (Connection file = FileMakerServer.open("Demo", "admin", "secret");
             PreparedStatement insert = file.prepareStatement("INSERT INTO FMRPC (ID, Input, \"Script name\", Layout, \"Connected user count\","
                     + " \"SQL field separator\", \"SQL row separator\") VALUES (?, ?, ?, ?, ?, '|', ';')")) {
            insert.setString(1, id);
            insert.setString(2, input);
            insert.setString(3, script);
            insert.setString(4, layout);
            insert.setInt(5, users);
            insert.executeUpdate();
        }
    }
}

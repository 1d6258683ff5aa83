// Stand-in for the maker's FileMaker JDBC driver (jdbc:fmp360://host/db): hands on to the FileMaker Server stand-in
package com.nortetix.fmpjdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {
    private static final String PREFIX = "jdbc:fmp360://";

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // A null URL fails acceptsURL, so connect returns null here, while java.sql.Driver has
        // connect throw SQLException for a null URL.
        if (!acceptsURL(url)) {
            return null;
        }
        String path = url.substring(PREFIX.length()).split("\\?", 2)[0];
        String db = path.substring(path.indexOf('/') + 1);
        return new FmConnection(FileMakerServer.open(path.contains("/") ? db : null, info.getProperty("user"), info.getProperty("password")));
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() {
        return Logger.getLogger(Driver.class.getPackage().getName());
    }
}

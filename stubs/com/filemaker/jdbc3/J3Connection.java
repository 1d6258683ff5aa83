// Stand-in for FileMaker's JDBC driver connection (com.filemaker.jdbc3): plain SQL on the hosted file of the FileMaker Server stand-in
package com.filemaker.jdbc3;

import com.nortetix.fmpjdbc.FileConnection;
import com.nortetix.fmpjdbc.FileMakerServer;
import com.filemaker.jdbc.Driver;
import com.filemaker.jdbc.FMSQLException;

import java.sql.SQLException;
import java.util.Properties;

public class J3Connection extends FileConnection {
    public void openConnection(String host, int port, Properties props, String database, String url, Driver driver) throws SQLException {
        if ("false".equals(System.getProperty(FileMakerServer.XDBC_PROPERTY))) {
            throw new FMSQLException("FileMaker Server is not accepting xDBC connections", "08004");
        }
        try {
            file = FileMakerServer.open(database, props.getProperty("user"), props.getProperty("password"));
        } catch (SQLException e) {
            FMSQLException refused = new FMSQLException(e.getMessage(), e.getSQLState());
            refused.initCause(e);
            throw refused;
        }
    }
}

// Stand-in for FileMaker's JDBC driver exception (com.filemaker.jdbc.FMSQLException)
package com.filemaker.jdbc;

import java.sql.SQLException;

public class FMSQLException extends SQLException {
    public FMSQLException(String reason, String sqlState) {
        super(reason, sqlState);
    }
}

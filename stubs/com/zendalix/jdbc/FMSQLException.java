// Stand-in for FileMaker's JDBC driver exception (com.zendalix.jdbc.FMSQLException)
package com.zendalix.jdbc;

import java.sql.SQLException;

public class FMSQLException extends SQLException {
    public FMSQLException(String reason, String sqlState) {
        super(reason, sqlState);
    }
}

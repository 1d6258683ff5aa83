// Stand-in for the maker's FileMaker JDBC connection: SQL on the hosted file, plus FileMaker script calls in WHERE clauses
package com.nortetix.fmpjdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class FmConnection extends FileConnection {
    FmConnection(Connection file) {
        super(file);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return ScriptCall.isScriptCall(sql) ? ScriptCall.prepare(this, file, sql) : file.prepareStatement(sql);
    }
}

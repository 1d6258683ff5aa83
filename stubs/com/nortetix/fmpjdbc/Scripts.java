// Stand-in for the scripts of hosted FileMaker files: a script is a public static method named like the script
package com.nortetix.fmpjdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public final class Scripts {
    private Scripts() {
    }

    public static String FMRPC(Connection file, String layout, List<Long> foundSet, String param) {
        String[] lines = String.valueOf(param).split("\r", 2);
        if (lines[0].equals("_serverTest")) {
            return lines.length > 1 ? lines[1] : "";
        }
        if (lines[0].equals("_serverExecute") && "FMRPC".equalsIgnoreCase(layout) && !foundSet.isEmpty()) {
            try {
                return executeSql(file, foundSet.get(0));
            } catch (SQLException e) {
                return "?";
            }
        }
        return "?";
    }

    public static String AddNote(Connection file, String layout, List<Long> foundSet, String param) throws SQLException {
        try (PreparedStatement insert = file.prepareStatement("INSERT INTO Notes(Note) VALUES (?)")) {
            insert.setString(1, param);
            insert.executeUpdate();
        }
        try (Statement count = file.createStatement(); ResultSet rs = count.executeQuery("SELECT COUNT(*) FROM Notes")) {
            rs.next();
            return "Added note " + rs.getInt(1) + ": " + param;
        }
    }

    private static String executeSql(Connection file, long recordId) throws SQLException {
        try (PreparedStatement record = file.prepareStatement(
                "SELECT Input, \"SQL field separator\", \"SQL row separator\" FROM FMRPC WHERE _ROWID_=?")) {
            record.setLong(1, recordId);
            try (ResultSet r = record.executeQuery()) {
                if (!r.next() || r.getString(1) == null) {
                    return "?";
                }
                String fieldSep = orDefault(r.getString(2), ",");
                String rowSep = orDefault(r.getString(3), "\r");
                try (Statement stmt = file.createStatement(); ResultSet rs = stmt.executeQuery(r.getString(1))) {
                    StringBuilder out = new StringBuilder();
                    int columns = rs.getMetaData().getColumnCount();
                    for (boolean first = true; rs.next(); first = false) {
                        out.append(first ? "" : rowSep);
                        for (int n = 1; n <= columns; n++) {
                            String value = rs.getString(n);
                            out.append(n > 1 ? fieldSep : "").append(value == null ? "" : value);
                        }
                    }
                    return out.toString();
                }
            }
        }
    }

    private static String orDefault(String separator, String fallback) {
        return separator == null || separator.isEmpty() ? fallback : separator;
    }
}

/*
 * Exercises JDBCHelper against in-memory H2 databases: updates and queries with positional
 * parameters, single-value lookups, tabular results and their conversions, error messages, and
 * connection handling. The first test hands it a connection the test owns and checks that it stays
 * open even after failures. The second hands it a pool and checks that connections are returned
 * even when a statement cannot be prepared.
 */
package com.nortetix.database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.jupiter.api.Test;

class JDBCHelperTest {
    @Test
    void runsQueriesOnAConnectionItLeavesOpen() throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
            JDBCHelper db = new JDBCHelper(c);
            db.executeUpdate("CREATE TABLE t (name VARCHAR(20), n INT)");
            assertEquals(1, db.executeUpdate("INSERT INTO t VALUES (?, ?)", "a<b", 2));
            // A null parameter is stored as SQL NULL in column n.
            db.executeUpdate("INSERT INTO t VALUES (?, ?)", "c", null);

            assertEquals(List.of("a<b", "c"), db.executeQuery(rs -> rs.getString(1), "SELECT name FROM t ORDER BY name"));
            assertEquals(List.of("c"), db.executeQuery(rs -> rs.getString(1), "SELECT name FROM t WHERE n IS NULL", List.of()));
            // Rows mapped to null are left out, so two rows that both map to null give an empty
            // list.
            assertEquals(List.of(), db.executeQuery(rs -> null, "SELECT name FROM t"));
            assertEquals(2, db.executeQuerySingleInt("SELECT n FROM t WHERE name = ?", "a<b"));
            // A SQL NULL and a missing row both come back as null, not zero.
            assertNull(db.executeQuerySingleLong("SELECT n FROM t WHERE name = ?", "c"));
            assertNull(db.executeQuerySingleInt("SELECT n FROM t WHERE name = ?", "none"));

            JDBCHelper.QueryData data = db.executeQueryRows("SELECT name AS who, n FROM t ORDER BY name");
            // Column names are the labels as H2 reports them, in upper case, so the alias who
            // appears as WHO.
            assertArrayEquals(new String[]{"WHO", "N"}, data.getColumnNames());
            assertEquals("c", data.toMaps().get(1).get("WHO"));
            // Summing column 1 adds 2 and skips the NULL, which gives 2; column 0 holds strings,
            // so summing it throws.
            assertEquals(2, data.sum(1));
            assertEquals("a<b", data.toTableModel().getValueAt(0, 0));
            // The HTML escapes < as &lt; and renders NULL as an empty cell.
            assertEquals("<table id=\"x\"><thead>\n\t<tr><th>WHO</th><th>N</th></tr>\n</thead><tbody>\n"
                    + "\t<tr><td>a&lt;b</td><td>2</td></tr>\n\t<tr><td>c</td><td></td></tr>\n</tbody></table>", data.toHtml("x", ""));
            assertThrows(IllegalArgumentException.class, () -> data.sum(0));
            assertFalse(c.isClosed());

            SQLException failed = assertThrows(SQLException.class, () -> db.executeUpdate("INSERT INTO t VALUES (?, ?)", "d", "x"));
            // The failure message names the SQL and its parameter list.
            assertTrue(failed.getMessage().contains("INSERT INTO t VALUES (?, ?) with params [d, x]"), failed.getMessage());
            assertThrows(SQLException.class, () -> db.executeQuery(rs -> 1, "SELEC 1"));
            assertFalse(c.isClosed());

            // Queries still work after a null level switches logging off.
            db.setLogLevel(null);
            assertEquals(List.of("a<b", "c"), db.executeQuery(rs -> rs.getString(1), "SELECT name FROM t ORDER BY name"));
            assertEquals(2, db.executeQuerySingleInt("SELECT n FROM t WHERE name = ?", "a<b"));
        }
    }

    @Test
    void returnsPooledConnectionsWhenAStatementFailsToPrepare() throws SQLException {
        JdbcConnectionPool pool = JdbcConnectionPool.create("jdbc:h2:mem:pool", "sa", "");
        JDBCHelper db = new JDBCHelper(pool);
        assertThrows(SQLException.class, () -> db.executeUpdate("UPDAT t"));
        assertThrows(SQLException.class, () -> db.executeQuery(rs -> 1, "SELEC 1"));
        assertThrows(SQLException.class, () -> db.executeQuerySingleInt("SELEC 1"));
        // Zero active connections shows that every failed call handed its connection back to the
        // pool.
        assertEquals(0, pool.getActiveConnections());
        pool.dispose();
    }
}

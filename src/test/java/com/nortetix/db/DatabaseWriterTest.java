/*
 * Exercises DatabaseWriter, which builds INSERT, UPDATE and DELETE statements from chained column
 * setters and where clauses, wrapping identifiers in the quote string given first. Each test gets
 * a fresh in-memory H2 PERSON table whose phone columns carry an index in brackets, matching how a
 * list value is spread over columns. The tests check the generated SQL text, update counts and
 * stored rows, batching, inline literal values, and the clauses each statement type requires.
 */
package com.nortetix.db;

import static com.nortetix.db.DatabaseWriter.OperationType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatabaseWriterTest {
    /**
     * Opened and closed around each test, so every test starts with an empty table.
     */
    Connection c;

    @BeforeEach
    void open() throws SQLException {
        c = DriverManager.getConnection("jdbc:h2:mem:");
        c.createStatement().execute("CREATE TABLE \"PERSON\" (\"id\" INT AUTO_INCREMENT PRIMARY KEY, \"name\" VARCHAR(50),"
                + " \"born\" DATE, \"kids\" INT, \"phone[1]\" VARCHAR(9), \"phone[2]\" VARCHAR(9))");
    }

    @AfterEach
    void close() throws SQLException {
        c.close();
    }

    /**
     * Returns the first column of the first row as text, or null when the query returns no rows.
     */
    String row(String sql) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    @Test
    void insertsUpdatesAndDeletesRows() throws SQLException {
        // The last argument names the generated-key column, which makes the statement's generated
        // keys readable below.
        DatabaseWriter insert = new DatabaseWriter("\"", Insert, "PERSON", new String[]{"id"});
        Statement statement = insert.setString("name", "Jane").setDate("born", Date.valueOf("1990-05-01"))
                .setInt("kids", 2).setObject("phone", List.of("111", "222"), false).execute(c);
        assertEquals("INSERT INTO \"PERSON\" (\"name\", \"born\", \"kids\", \"phone[1]\", \"phone[2]\") VALUES (?, ?, ?, ?, ?)",
                insert.getLastSqlString());
        ResultSet keys = statement.getGeneratedKeys();
        assertTrue(keys.next());
        int id = keys.getInt(1);
        insert.close();

        DatabaseWriter update = new DatabaseWriter("\"", Update, "PERSON", null);
        update.setInt("kids", 3, false).where("id", id).where("born", Date.valueOf("1990-05-01")).execute(c);
        // The set columns come first, and the where conditions are joined with AND in call order.
        assertEquals("UPDATE \"PERSON\" SET \"kids\"=? WHERE \"id\"=? AND \"born\"=?", update.getLastSqlString());
        assertEquals(1, update.getUpdateCount());
        // The SQL concatenation checks name, birth date, the updated kids value and the second
        // phone in one string.
        assertEquals("Jane 1990-05-01 3 222", row("SELECT \"name\"||' '||\"born\"||' '||\"kids\"||' '||\"phone[2]\" FROM \"PERSON\""));

        DatabaseWriter delete = new DatabaseWriter("\"", Delete, "PERSON", null);
        delete.where("name", "Jane").execute(c);
        assertEquals(1, delete.getUpdateCount());
        assertEquals("0", row("SELECT COUNT(*) FROM \"PERSON\""));
    }

    @Test
    void batchesRowsAndWritesInlineValuesForFileMaker() throws SQLException {
        DatabaseWriter batch = new DatabaseWriter("\"", Insert, "PERSON", null);
        batch.setString("name", "A").setInt("kids", 1).addBatch(c);
        batch.setString("name", "B").setInt("kids", 2).addBatch(c);
        batch.setString("name", "C").setInt("kids", 3);
        // execute also runs the row still pending after the two addBatch calls, which gives three
        // counts of 1 and a kids sum of 1+2+3=6.
        batch.execute(c);
        assertArrayEquals(new int[]{1, 1, 1}, batch.getUpdateCounts());
        assertEquals("6", row("SELECT SUM(\"kids\") FROM \"PERSON\""));

        // With the extra true argument, values are written into the SQL as literals rather than as
        // parameters: the apostrophe is doubled, the date becomes a DATE literal and the number
        // stays bare.
        DatabaseWriter fileMaker = new DatabaseWriter("\"", Insert, "PERSON", true, null);
        fileMaker.setString("name", "O'Brien").setDate("born", Date.valueOf("2001-02-03")).setObject("kids", 4, false).execute(c);
        assertEquals("INSERT INTO \"PERSON\" (\"name\", \"born\", \"kids\") VALUES ('O''Brien', DATE '2001-02-03', 4)",
                fileMaker.getLastSqlString());
        assertEquals("2001-02-03", row("SELECT \"born\" FROM \"PERSON\" WHERE \"name\" = 'O''Brien'"));
    }

    @Test
    void refusesStatementsMissingTheirClauses() {
        // An insert takes no where clause; an update needs both a set column and a where clause,
        // and a delete needs a where clause, or execute throws IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> new DatabaseWriter("\"", Insert, "PERSON", null).where("id", 1));
        assertThrows(IllegalStateException.class, () -> new DatabaseWriter("\"", Update, "PERSON", null).setInt("kids", 1, false).execute(c));
        assertThrows(IllegalStateException.class, () -> new DatabaseWriter("\"", Update, "PERSON", null).where("id", 1).execute(c));
        assertThrows(IllegalStateException.class, () -> new DatabaseWriter("\"", Delete, "PERSON", null).execute(c));
    }
}

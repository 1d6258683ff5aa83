/*
 * Collects column values and WHERE criteria for one table, turns them into a single INSERT, UPDATE
 * or DELETE statement, and runs it once or as a JDBC batch. Each typed setter stores a
 * StatementValue in either the values map or the whereClauses map, and that entry knows both how
 * to bind itself to a PreparedStatement and how to render itself as a SQL literal. On the first
 * addBatch or execute, the SQL text is built from the keys present at that moment, and the
 * statement is prepared and kept. Values are bound in map order, with set or insert columns first
 * and WHERE columns after, matching the placeholder order in the text. execute clears both maps
 * whether it succeeds or fails, and close releases the prepared statement.
 */
package com.nortetix.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DatabaseWriter is a builder for SQL update, insert and delete statements.
 */
public class DatabaseWriter {
    /**
     * Used by execute: CONFIG for the timing line of a successful run, INFO for the failure
     * details before rethrowing.
     */
    private static final Logger log = Logger.getLogger(DatabaseWriter.class.getName());

    private final String table;
    /**
     * Columns to set or insert, keyed by column name. Insertion order fixes both the column order
     * in the SQL and the parameter indexes. Setting the same column again replaces its entry but
     * leaves it at its first position.
     */
    private final Map<String, StatementValue> values;
    /**
     * WHERE criteria, joined with AND and always written as equality. An Insert writer never gets
     * entries here, because every setter rejects isWhereCriteria for Insert.
     */
    private final Map<String, StatementValue> whereClauses;
    /**
     * Result of the last execute: one element after executeUpdate, or one per batch entry from
     * executeBatch; null until then.
     */
    private int[] updateCounts;
    /**
     * Wrapped around the table and column names by quote; may be empty but not null.
     */
    private String quoteCharacter;

    /**
     * One bound value. Subclasses bind it at a 1-based parameter index and render it as a literal,
     * which is used for inline SQL in FileMaker mode and for log output through toString, for
     * example firstName='Jane'.
     */
    private static abstract class StatementValue {
        private final String columnName;

        public StatementValue(String columnName) {
            this.columnName = columnName;
        }

        abstract void setValueInStatement(PreparedStatement ps, int i) throws SQLException;

        abstract String getValueAsString();

        @Override
        public String toString() {
            return columnName + "=" + getValueAsString();
        }
    }

    /**
     * this class is used whenever we don't know the actual type
     */
    private static final class StatementValueSetObject extends StatementValue {
        private final Object value;

        public StatementValueSetObject(String column, Object value) {
            super(column);
            this.value = value;
        }

        @Override
        void setValueInStatement(PreparedStatement ps, int i) throws SQLException {
            // The driver infers the SQL type from the Java class of the value.
            ps.setObject(i, value);
        }

        @Override
        String getValueAsString() {
            if (value == null) {
                return "''";
            }
            final String text = String.valueOf(value);
            // Numbers, booleans and any text that BigDecimal can parse are written unquoted.
            // Integer 42 gives 42, String "3.5" gives 3.5, and String "abc" gives 'abc'. Single
            // quotes are doubled, so O'Hara becomes 'O''Hara'.
            if (value instanceof Number || value instanceof Boolean || isNumericLiteral(text)) {
                return text;
            }
            return "'" + text.replace("'", "''") + "'";
        }

        /**
         * Accepts what new BigDecimal(String) accepts, such as -1, 2.50 or 1E3; anything else,
         * including text with leading spaces, gives false.
         */
        private static boolean isNumericLiteral(final String text) {
            try {
                new java.math.BigDecimal(text);
                return true;
            }
            catch (NumberFormatException e) {
                return false;
            }
        }
    }


    /**
     * Decides the SQL shape: Insert forbids WHERE criteria, Update needs both values and criteria,
     * and Delete needs criteria only.
     */
    public enum OperationType {Update, Insert, Delete}


    /**
     * Without a Calendar these formatters render in the JVM default time zone.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The calendar formatter of each pair is the only one that receives a Calendar, so the time
     * zone of a calendar-aware value never leaks into the default-zone formatting done by the
     * other one.
     */
    private DateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private DateFormat calendarTimeFormat = new SimpleDateFormat("HH:mm:ss");

    private DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private DateFormat calendarTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Prefix for the CONFIG log line in execute; "Executed SQL" is used when this is null.
     */
    private String operationDescription = null;

    /**
     * When true, values are written into the SQL text as literals, and _applyValues skips every
     * setValueInStatement call, so nothing is bound.
     */
    private final boolean isFileMakerJDBC;
    /**
     * Set by generateSql the first time a statement is prepared and reused in log messages; null
     * before that.
     */
    private String lastSqlString;
    private OperationType operationType;
    /**
     * Passed to prepareStatement for Insert and Update so the driver can return these columns as
     * generated keys; not used for Delete.
     */
    private String[] columnsToReturn;
    /**
     * Prepared once by _getStatement, then reused for every batch entry and execute until close
     * sets it back to null.
     */
    private PreparedStatement statement;

    /**
     * Returns only the first count, so after a batch this is the count for the first entry; 0
     * before any execute.
     */
    public int getUpdateCount() {
        return (updateCounts == null ? 0 : updateCounts[0]);
    }


    /**
     * Number of parameter sets added to the batch. Only _applyValues changes it, by incrementing
     * it. Once it is above 0, execute uses executeBatch instead of executeUpdate.
     */
    private int batchCount = 0;

    public DatabaseWriter setDouble(final String columnName, final double value) {
        return setDouble(columnName, value, false);
    }

    public DatabaseWriter setDate(final String columnName, final Date value) {
        return setDate(columnName, value, false);
    }

    /**
     * The maps are created before quoteCharacter is checked, and a null quoteCharacter throws
     * IllegalArgumentException. Nothing touches the database until addBatch or execute.
     */
    public DatabaseWriter(final String quoteCharacter, @NotNull final OperationType operationType,
                          final String table, final boolean isFileMakerJDBC, @Nullable final String[] columnsToReturn) {
        values = new LinkedHashMap<String, StatementValue>();
        whereClauses = new LinkedHashMap<String, StatementValue>(2);
        if (quoteCharacter == null) {
            throw new IllegalArgumentException("quoteCharacter must not be null.");
        }
        this.operationType = operationType;
        this.quoteCharacter = quoteCharacter;
        this.table = table;
        this.isFileMakerJDBC = isFileMakerJDBC;
        this.columnsToReturn = columnsToReturn;
    }

    public DatabaseWriter(final String quoteCharacter, final OperationType operationType,
                          final String table, @Nullable final String[] columnsToReturn) {
        // Same as the main constructor with FileMaker mode off, so values are always bound as ?
        // parameters.
        this(quoteCharacter, operationType, table, false, columnsToReturn);
    }

    /**
     * Arrays and lists are written as repetitions, e.g. column[1], column[2].
     *
     * @param isWhereCriteria if true, then this is a WHERE criteria
     * @param sqlDataType one of the types from java.sql.Types
     */
    public DatabaseWriter setObject(final String columnName, final Object value, final boolean isWhereCriteria, int sqlDataType) {
        // Checked up front so an Insert writer never holds WHERE entries; generateInsertSql would
        // reject them later anyway.
        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }
        Object[] valuesToWrite;
        boolean addBrackets = false;
        // Only reference arrays and Lists are spread. A primitive array such as int[] is not an
        // Object[], so it is stored as one value.
        if (value instanceof Object[]) {
            valuesToWrite = (Object[]) value;
            addBrackets = true;
        }
        else if (value instanceof List) {
            valuesToWrite = ((List) value).toArray();
            addBrackets = true;
        }
        else {
            valuesToWrite = new Object[] {value};
        }

        // Expands a multi-value into numbered columns. A List of "a" and "b" for column phone
        // gives phone[1]='a' and phone[2]='b'. An empty array or list adds nothing.
        int repetition = 0;
        String adjustedColumn = columnName;
        for (final Object eachValue : valuesToWrite) {
            if (addBrackets) {
                adjustedColumn = columnName + "[" + (++repetition) + "]";
            }

            // Character types are stored as their String.valueOf text, so Integer 7 becomes the
            // string "7"; null stays null.
            if (sqlDataType == Types.CHAR ||
                    sqlDataType == Types.VARCHAR ||
                    sqlDataType == Types.LONGVARCHAR) {
                setString(adjustedColumn, (eachValue == null ? null : String.valueOf(eachValue)), isWhereCriteria);
            }
            else if (sqlDataType == Types.TIMESTAMP) {
                // A java.sql.Date is converted to a Timestamp with the same millisecond value. Any
                // other value that is neither null nor a Timestamp fails the cast with
                // ClassCastException.
                Object valueToWrite = eachValue;
                if (valueToWrite instanceof Date) {
                    valueToWrite = new Timestamp(((Date) valueToWrite).getTime());
                }
                setTimestamp(adjustedColumn, (Timestamp) valueToWrite, isWhereCriteria);
            }
            else if (sqlDataType ==  Types.DATE) {
                // Timestamp does not extend java.sql.Date, so it needs its own conversion. Null
                // stays null, and any other type is rejected with the column name in the message.
                Date valueToWrite;
                if (eachValue instanceof Date) {
                    valueToWrite = (Date) eachValue;
                }
                else if (eachValue instanceof Timestamp) {
                    valueToWrite = new Date(((Timestamp) eachValue).getTime());
                }
                else if (eachValue != null) {
                    throw new IllegalArgumentException("Cannot convert object '" + eachValue +
                            "' of type " + eachValue.getClass() + " to java.sql.Date for column '" + columnName + "'");
                }
                else {
                    valueToWrite = null;
                }

                setDate(adjustedColumn, valueToWrite, isWhereCriteria);
            }
            else if (sqlDataType == Types.TIME) {
                // Unlike DATE there is no conversion: a non-null value that is not a java.sql.Time
                // throws ClassCastException.
                setTime(adjustedColumn, (Time) eachValue, isWhereCriteria);
            }
            else {
                // Every other SQL type falls back to setObject binding, so sqlDataType itself is
                // never passed to the driver.
                whichMap(isWhereCriteria).put(adjustedColumn, new StatementValueSetObject(adjustedColumn, eachValue));
            }
        }

        return this;
    }

    /**
     * Picks the setter from the runtime type of each value.
     *
     * @param isWhereCriteria if true, then this is a WHERE criteria
     */
    public DatabaseWriter setObject(final String columnName, final Object value, final boolean isWhereCriteria) {
        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }
        Object[] valuesToWrite;
        boolean addBrackets = false;
        if (value instanceof Object[]) {
            valuesToWrite = (Object[]) value;
            addBrackets = true;
        }
        else if (value instanceof List) {
            valuesToWrite = ((List) value).toArray();
            addBrackets = true;
        }
        else {
            valuesToWrite = new Object[] {value};
        }

        int repetition = 0;
        String adjustedColumn = columnName;
        for (final Object eachValue : valuesToWrite) {
            if (addBrackets) {
                adjustedColumn = columnName + "[" + (++repetition) + "]";
            }
            // A String always goes through setString, even when it looks numeric, so "42" is bound
            // with setString and rendered '42'. Boxed numbers, booleans and unlisted types use the
            // setObject fallback.
            if (eachValue instanceof String) {
                setString(adjustedColumn, (String) eachValue, isWhereCriteria);
            } else if (eachValue instanceof Timestamp) {
                setTimestamp(adjustedColumn, (Timestamp) eachValue, isWhereCriteria);
            } else if (eachValue instanceof Date) {
                setDate(adjustedColumn, (Date) eachValue, isWhereCriteria);
            } else if (eachValue instanceof Time) {
                setTime(adjustedColumn, (Time) eachValue, isWhereCriteria);
            } else {
                whichMap(isWhereCriteria).put(adjustedColumn, new StatementValueSetObject(adjustedColumn, eachValue));
            }
        }

        return this;
    }

    /**
     * Routes each setter to the WHERE map or the value map. The check against Insert is done by
     * each caller before this call.
     */
    private Map<String, StatementValue> whichMap(final boolean isWhereCriteria) {
        return (isWhereCriteria ? whereClauses : values);
    }


    public String getLastSqlString() {
        return lastSqlString;
    }

    public DatabaseWriter setString(final String columnName, final String value) {
        return setString(columnName, value, false);
    }

    /**
     * @param isWhereCriteria if true, then this is a WHERE criteria
     */
    public DatabaseWriter setString(final String columnName, final String value,
                                    final boolean isWhereCriteria) {

        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }

        // The literal form doubles single quotes with replaceAll. The pattern has no regex
        // metacharacters, so it acts as a plain replace: It's gives 'It''s'.
        whichMap(isWhereCriteria).put(columnName, new StatementValue(columnName) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setString(i, value);
            }

            @Override
            String getValueAsString() {
                if (value == null) {
                    return "''";
                }
                return "'" + value.replaceAll("'", "''") + "'";
            }
        });
        return this;
    }

    /**
     * Binding and rendering both use the default time zone here; the Calendar overload below uses
     * a caller-supplied zone.
     */
    public DatabaseWriter setDate(final String columnName, final Date value,
                                  final boolean isWhereCriteria) {

        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }

        whichMap(isWhereCriteria).put(columnName, new StatementValue(columnName) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setDate(i, value);
            }

            @Override
            String getValueAsString() {
                if (value == null) {
                    return "''";
                }
                return "DATE '" + dateFormat.format(value) + "'";
            }
        });
        return this;
    }

    public DatabaseWriter setDate(final String columnName, final Date value, final Calendar cal,
                                  final boolean isWhereCriteria) {

        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }

        whichMap(isWhereCriteria).put(columnName, new StatementValue(columnName) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setDate(i, value, cal);
            }

            @Override
            String getValueAsString() {
                if (value == null) {
                    return "''";
                }
                // setCalendar runs on every render because the shared calendarDateFormat may have
                // been given another entry's Calendar since this entry was created.
                calendarDateFormat.setCalendar(cal);
                return "DATE '" + calendarDateFormat.format(value) + "'";
            }
        });
        return this;
    }

    public DatabaseWriter setTime(final String columnName, final Time value,
                                  final boolean isWhereCriteria) {

        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }

        whichMap(isWhereCriteria).put(columnName, new StatementValue(columnName) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setTime(i, value);
            }

            @Override
            String getValueAsString() {
                if (value == null) {
                    return "''";
                }
                return "TIME '" + timeFormat.format(value) + "'";
            }
        });
        return this;
    }

    public DatabaseWriter setTime(final String columnName, final Time value, final Calendar cal,
                                  final boolean isWhereCriteria) {

        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }

        whichMap(isWhereCriteria).put(columnName, new StatementValue(columnName) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setTime(i, value, cal);
            }

            @Override
            String getValueAsString() {
                if (value == null) {
                    return "''";
                }
                // Reassigned on each call for the same reason as calendarDateFormat, since other
                // Calendar-aware time entries share this formatter.
                calendarTimeFormat.setCalendar(cal);
                return "TIME '" + calendarTimeFormat.format(value) + "'";
            }
        });
        return this;
    }

    /**
     * The literal pattern has no fractional seconds, so rendered text drops milliseconds and
     * nanos, while the bound Timestamp keeps them.
     */
    public DatabaseWriter setTimestamp(final String columnName, final Timestamp value,
                                       final boolean isWhereCriteria) {

        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }

        whichMap(isWhereCriteria).put(columnName, new StatementValue(columnName) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setTimestamp(i, value);
            }

            @Override
            String getValueAsString() {
                if (value == null) {
                    return "''";
                }
                return "TIMESTAMP '" + timestampFormat.format(value) + "'";
            }
        });
        return this;
    }

    public DatabaseWriter setTimestamp(final String columnName, final Timestamp value, final Calendar cal,
                                       final boolean isWhereCriteria) {
        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }

        whichMap(isWhereCriteria).put(columnName, new StatementValue(columnName) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setTimestamp(i, value, cal);
            }

            @Override
            String getValueAsString() {
                if (value == null) {
                    return "''";
                }
                // Reassigned on each render because other Calendar-aware timestamp entries share
                // this formatter.
                calendarTimestampFormat.setCalendar(cal);
                return "TIMESTAMP '" + calendarTimestampFormat.format(value) + "'";
            }
        });
        return this;
    }

    public DatabaseWriter setDouble(final String columnName, final double value,
                                    final boolean isWhereCriteria) {
        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }


        // Rendered with String.valueOf, so 2.5 gives 2.5 and 1e20 gives 1.0E20.
        whichMap(isWhereCriteria).put(columnName, new StatementValue(columnName) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setDouble(i, value);
            }

            @Override
            String getValueAsString() {
                return String.valueOf(value);
            }
        });
        return this;
    }

    public DatabaseWriter setFloat(final String columnName, final float value,
                                   final boolean isWhereCriteria) {
        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }

        whichMap(isWhereCriteria).put(columnName, new StatementValue(columnName) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setFloat(i, value);
            }

            @Override
            String getValueAsString() {
                return String.valueOf(value);
            }
        });
        return this;
    }

    public DatabaseWriter setInt(final String columnName, final int value) {
        return setInt(columnName, value, false);
    }

    public DatabaseWriter setInt(final String columnName, final int value,
                                 final boolean isWhereCriteria) {
        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }

        whichMap(isWhereCriteria).put(columnName, new StatementValue(columnName) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setInt(i, value);
            }

            @Override
            String getValueAsString() {
                return String.valueOf(value);
            }
        });
        return this;
    }

    public DatabaseWriter setLong(final String columnName, final long value,
                                  final boolean isWhereCriteria) {
        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }

        whichMap(isWhereCriteria).put(columnName, new StatementValue(columnName) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setLong(i, value);
            }

            @Override
            String getValueAsString() {
                return String.valueOf(value);
            }
        });
        return this;
    }

    /**
     * Stores a setObject entry holding null. Unlike the other setters it returns void, so it
     * cannot be chained.
     */
    public void setNull(final String columnName, final boolean isWhereCriteria) {
        if (operationType == OperationType.Insert && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }

        whichMap(isWhereCriteria).put(columnName, new StatementValueSetObject(columnName, null));
    }

    /**
     * Binds the current values as one batch entry, then clears both maps for the next row. The
     * first call fixes the SQL from the columns present now, so every later row must set the same
     * columns in the same order to match the placeholders.
     */
    public void addBatch(Connection conn) throws SQLException {
        _applyValues(conn, true);

        values.clear();
        whereClauses.clear();
    }

    public void setOperationDescription(final String operationDescription) {
        this.operationDescription = operationDescription;
    }

    public Statement execute(final Connection connection) throws SQLException {
        try {
            long startTime = System.currentTimeMillis();

            // Without earlier batch entries the current values are bound and run once with
            // executeUpdate. Otherwise, any values set since the last addBatch become one more
            // entry before executeBatch. In both cases the commit happens only when auto-commit is
            // off.
            if (batchCount == 0) {
                _applyValues(connection, false);
                updateCounts = new int[]{statement.executeUpdate()};
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            }
            else {
                _applyValues(connection, true);
                updateCounts = statement.executeBatch();

                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            }

            // The maps are read here, before the finally block clears them. For a batch they hold
            // only the values set since the last addBatch.
            if (log.isLoggable(Level.CONFIG)) {
                long duration = System.currentTimeMillis() - startTime;
                final Map<String, StatementValue> allParams = new LinkedHashMap<String, StatementValue>(values.size() + whereClauses.size());
                allParams.putAll(values);
                allParams.putAll(whereClauses);
                String description = operationDescription;
                if (description == null) {
                    description = "Executed SQL";
                }
                log.config(description + " in " + duration + " milliseconds: " + lastSqlString +
                        " with params " + allParams.values() + " on connection " + connection);
            }
        }
        catch (SQLException e) {
            // Logged at INFO and rethrown unchanged. The finally block still clears the maps, so a
            // retry needs every value set again.
            final Map<String, StatementValue> allParams = new LinkedHashMap<String, StatementValue>(values.size() + whereClauses.size());
            allParams.putAll(values);
            allParams.putAll(whereClauses);
            log.log(Level.INFO, "SQL execution failed. SQL command: " + lastSqlString +
                    "\nParams: " + allParams.values() +
                    "\nError message: " + e.toString());
            throw e;
        }
        finally {
            values.clear();
            whereClauses.clear();
        }

        // Returned open so the caller can read generated keys. It is the same object this writer
        // holds, so closing it here and calling close both affect one statement.
        return statement;
    }

    private void _applyValues(final Connection conn, final boolean addBatch) throws SQLException {
        _getStatement(conn);
        // Indexes start at 1 and run through values, then whereClauses, matching the SQL. Two
        // values and one criterion bind at 1, 2 and 3. With both maps empty, nothing is bound and
        // no batch entry is added, which is the case when execute follows an addBatch.
        if (! values.isEmpty() || ! whereClauses.isEmpty()) {
            int i = 1;
            for (StatementValue eachValue : values.values()) {
                if (!isFileMakerJDBC) eachValue.setValueInStatement(statement, i++);
            }
            for (final StatementValue eachWhere : whereClauses.values()) {
                if (!isFileMakerJDBC) eachWhere.setValueInStatement(statement, i++);
            }
            if (addBatch) {
                statement.addBatch();
                batchCount++;
            }
        }
    }

    private Statement _getStatement(final Connection connection) throws SQLException {
        // SQL is generated only when no statement is held. Values set later change the bound
        // parameters but never the text.
        if (statement == null) {
            generateSql();

            // Only Insert and Update pass a generated-keys option: NO_GENERATED_KEYS when
            // columnsToReturn is null, otherwise the named columns.
            if (operationType == OperationType.Insert || operationType == OperationType.Update) {
                if (columnsToReturn == null) {
                    statement = connection.prepareStatement(lastSqlString, Statement.NO_GENERATED_KEYS);
                }
                else {
                    statement = connection.prepareStatement(lastSqlString, columnsToReturn);
                }
            }
            else {
                statement = connection.prepareStatement(lastSqlString);
            }
        }

        return statement;
    }

    private String generateSql() {
        // Each branch sets lastSqlString, or throws when the maps do not fit the operation.
        switch (operationType) {
            case Insert:
                generateInsertSql();
                break;
            case Update:
                generateUpdateSql();
                break;
            case Delete:
                generateDeleteSql();
                break;
        }
        return lastSqlString;
    }

    /**
     * For FileMaker JDBC the values are written inline, otherwise as ? placeholders.
     */
    private void generateInsertSql() {
        // Uses IllegalArgumentException here, while missing criteria for Update and Delete raise
        // IllegalStateException.
        if (! whereClauses.isEmpty()) {
            throw new IllegalArgumentException("WHERE clauses not supported for " + operationType +
                    " operations");
        }

        StringBuilder sql = new StringBuilder(100);
        sql.append("INSERT INTO ").append(quote(table));
        // With no values the statement is only INSERT INTO and the quoted table, with no column
        // list.
        if (values.size() > 0) {
            sql.append(" (");
            String delim = "";
            for (StatementValue eachValue : values.values()) {
                sql.append(delim)
                        .append(quote(eachValue.columnName));
                delim = ", ";
            }

            sql.append(") VALUES (");
            delim = "";
            for (StatementValue eachValue : values.values()) {
                sql.append(delim);
                delim = ", ";
                // In FileMaker mode the literal replaces the placeholder, for example VALUES
                // ('Jane', 2) instead of VALUES (?, ?).
                if (isFileMakerJDBC) {
                    sql.append(eachValue.getValueAsString());
                } else {
                    sql.append("?");
                }
            }
            sql.append(")");
        }
        lastSqlString = sql.toString();
    }

    /**
     * generates the Update SQL
     * example: UPDATE TABLE SET col1=?, col2=? WHERE id=?
     */
    private void generateUpdateSql() {
        // Both checks run when the statement is first prepared, so an empty map fails at addBatch
        // or execute, not at the setter.
        if (whereClauses.isEmpty()) {
            throw new IllegalStateException("You must call where before doing an update or delete");
        }
        if (values.isEmpty()) {
            throw new IllegalStateException("UPDATE was called with no values for table " + table);
        }
        StringBuilder sql = new StringBuilder(100);

        sql.append("UPDATE ").append(quote(table)).append(" SET ");

        String delim = "";
        for (StatementValue eachValue : values.values()) {
            sql.append(delim).append(quote(eachValue.columnName));
            // In FileMaker mode this produces text such as `firstName`='Jane' instead of
            // `firstName`=?.
            if (isFileMakerJDBC) {
                sql.append("=" + eachValue.getValueAsString());
            } else {
                sql.append("=?");
            }
            delim = ", ";
        }
        appendWhereClauses(sql);
        lastSqlString = sql.toString();
    }

    public int[] getUpdateCounts() {
        return updateCounts;
    }

    /**
     * Every criterion is an equality joined with AND: id and active give WHERE `id`=? AND
     * `active`=?.
     */
    private void appendWhereClauses(final StringBuilder sql) {
        String delim = " WHERE ";
        for (StatementValue eachWhere : whereClauses.values()) {
            sql.append(delim)
                    .append(quote(eachWhere.columnName));
            if (isFileMakerJDBC) {
                sql.append("=" + eachWhere.getValueAsString());
            }
            else {
                sql.append("=?");
            }
            delim = " AND ";
        }

    }


    /**
     * Doubles the quote character inside the name: with a backtick, a`b becomes `a``b`. An empty
     * quote character leaves the name as it is, and a null name becomes the text null between the
     * quotes.
     */
    protected String quote(final String s) {
        if (quoteCharacter.length() == 0 || s == null) {
            return quoteCharacter + s + quoteCharacter;
        }
        return quoteCharacter + s.replace(quoteCharacter, quoteCharacter + quoteCharacter) + quoteCharacter;
    }

    /**
     * Adds a WHERE criteria for the given column.
     */
    public DatabaseWriter where(final String column, final Object value) {
        // Goes through the untyped setObject with isWhereCriteria true. An Insert writer therefore
        // throws here, and a List value becomes column[1], column[2] criteria.
        setObject(column, value, true);
        return this;
    }

    private void generateDeleteSql() {
        // Unlike Update, no values are allowed: a Delete writer that received a non-WHERE setter
        // fails here.
        if (whereClauses.isEmpty()) {
            throw new IllegalStateException("You must call where before doing an update or delete");
        }
        if (! values.isEmpty()) {
            throw new IllegalArgumentException("VALUE clauses not supported for " + operationType +
                    " operations");
        }
        final StringBuilder sql = new StringBuilder("DELETE FROM " + quote(table));
        appendWhereClauses(sql);
        lastSqlString = sql.toString();
    }


    /**
     * Setting statement to null makes the next addBatch or execute prepare again and regenerate
     * the SQL from the values present then.
     */
    public void close() throws SQLException {
        if (statement != null) {
            statement.close();
            statement = null;
        }
    }

    /**
     * With backtick quoting this chain builds UPDATE `PERSON` SET `firstName`=?, `lastName`=?,
     * `DOB`=?, `numberOfChildren`=? WHERE `id`=? AND `active`=?, binding the six values at indexes
     * 1 to 6 in that order.
     */
    private void sampleUsage() throws Exception {
        Connection connection = null;
        new DatabaseWriter("`", DatabaseWriter.OperationType.Update, "PERSON", false, null)
                .setString("firstName", "Jane", false)
                .setString("lastName", "Doe", false)
                .setDate("DOB", new Date(123), false)
                .setInt("numberOfChildren", 2, false)
                .where("id", 42)
                .where("active", 1)
                .execute(connection)
                .close();
    }

}

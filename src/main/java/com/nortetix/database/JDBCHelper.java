/*
 * Runs parameterized SQL through a DataSource, borrowing one connection per call and closing it
 * afterwards, with statements prepared forward-only and read-only. Each execute method obtains a
 * connection, binds arguments through prepareStatement, runs the statement, then closes the
 * statement quietly and the connection directly in finally blocks. Query methods pass each row to
 * a caller's RowHandler, while executeQueryRows gathers raw column values into QueryData.
 * QueryData can present those values as a Swing table model, maps, HTML or a column sum. A bare
 * Connection is wrapped in NonClosingDataSource, whose proxies ignore close, so the caller's
 * connection stays open across calls.
 */
package com.nortetix.database;

import com.nortetix.shared.StringUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper around a JDBC {@link DataSource} or {@link Connection} that has the following benefits:
 * <ul>
 * <li>Never closes a connection that was passed in directly.</li>
 * <li>Rethrows {@link java.sql.SQLException}s with the SQL and its parameters in the message.</li>
 * <li>Simplifies use of JDBC prepared arguments. (See {@link #prepareStatement(java.sql.Connection, String, Object[]) prepareStatement})</li>
 * </ul>
 */
public class JDBCHelper {
    /**
     * Shared by the instance methods, the static close helpers and NonClosingDataSource, which
     * also returns it as its parent logger.
     */
    private static final Logger log = Logger.getLogger(JDBCHelper.class.getName());

    /**
     * Source of a fresh connection for every call; the connection-based constructor stores a
     * wrapper here so closing has no effect on the caller's connection.
     */
    @NotNull
    private final DataSource dataSource;

    /**
     * Level for the executeQuery and executeQuerySingleRow timing logs; the constructor starts it
     * at FINE.
     */
    private Level logLevel;
    /**
     * Starting capacity of each list built by executeQuery; it only presizes the list, so any
     * number of rows still fits.
     */
    private int initialCapacity;


    /**
     * Every call then runs on this one connection through a proxy that swallows close, so the
     * connection stays open after each call.
     */
    public JDBCHelper(@NotNull Connection connection) {
        this(new NonClosingDataSource(connection));
    }

    /**
     * Defaults are set here, so both constructors start with FINE logging and a capacity of 100.
     */
    public JDBCHelper(@NotNull DataSource dataSource) {
        logLevel = Level.FINE;
        initialCapacity = 100;
        this.dataSource = dataSource;
    }

    /** The {@link java.util.logging.Level} used for logging queries. */
    public Level getLogLevel() {
        return logLevel;
    }

    /**
     * This level governs query logging only; null logs no queries. executeUpdate logs at FINE
     * regardless of this setting.
     */
    public void setLogLevel(@Nullable  Level logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Executes a SQL statement that makes no return (insert, create, update, delete, etc.)
     *
     * @param sql  SQL statement to execute
     * @param args Arguments to pass to the query
     *
     * @return the result of {@link java.sql.PreparedStatement#executeUpdate()}
     *
     * @throws java.sql.SQLException Should anything go wrong with the connection or
     *                               if the SQL is invalid
     */
    public int executeUpdate(String sql, Object... args) throws SQLException {
        // If getConnection throws, nothing has been opened yet and the exception propagates
        // unchanged.
        Connection connection = obtainConnection();
        PreparedStatement ps = null;

        try {
            // Failures while preparing or binding come out of prepareStatement unwrapped, since
            // only the execute step below is wrapped with the SQL and arguments.
            ps = prepareStatement(connection, sql, args);
            try {
                long startTime = System.currentTimeMillis();
                int result = ps.executeUpdate();
                // The duration is computed only when FINE is loggable, so timing adds no string
                // building otherwise.
                if (log.isLoggable(Level.FINE)) {
                    long duration = System.currentTimeMillis() - startTime;
                    log.fine("Executed update in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args));
                }
                return result;
            } catch (SQLException e) {
                // The message carries the SQL and arguments, and initCause keeps the driver's
                // exception and its stack trace.
                SQLException sqle = new SQLException("Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) + "\nError: " + e.toString());
                sqle.initCause(e);
                throw sqle;
            }
        } finally {
            // The statement is closed before the connection, and closeQuietly only logs its own
            // failure, so the connection close still runs; with a wrapped Connection that close
            // does nothing.
            closeQuietly(ps);
            connection.close();
        }
    }

    /**
    * Executes <code>sql</code> on the database, returning a <code>List</code> of
    * objects representing the results.
    *
    * @param rowHandler converts each row into an object; rows for which it returns null are skipped
    */
    public <E> List<E> executeQuery(@NotNull RowHandler<E> rowHandler, @NotNull String sql, Collection<?> args) throws SQLException {
        // The collection's iteration order becomes parameter order: its first element binds to the
        // first placeholder.
        return executeQuery(rowHandler, sql, args.toArray(new Object[args.size()]));
    }

    public <E> List<E> executeQuery(@NotNull RowHandler<E> rowHandler, @NotNull String sql, Object... args) throws SQLException {
        Connection connection = obtainConnection();
        PreparedStatement ps = null;

        try {
            ps = prepareStatement(connection, sql, args);
            // Presized with initialCapacity; a negative value makes the ArrayList constructor
            // throw IllegalArgumentException here.
            List<E> result = new ArrayList<E>(initialCapacity);
            try {
                // The measured time covers execution plus the row handler's work on every row.
                long startTime = System.currentTimeMillis();
                ResultSet resultSet = ps.executeQuery();
                try {
                    while (resultSet.next()) {
                        E handle = rowHandler.handle(resultSet);
                        if (handle != null) {
                            result.add(handle);
                        }
                    }
                } finally {
                    // Closing in finally releases the result set even when the row handler throws.
                    resultSet.close();
                }

                // A null logLevel disables this log, and isLoggable avoids building the message
                // when it would be dropped.
                if (logLevel != null && log.isLoggable(logLevel)) {
                    long duration = System.currentTimeMillis() - startTime;
                    log.log(logLevel, "Executed query in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args) + " on connection " + connection);
                }

                return result;
            } catch (SQLException e) {
                // SQLExceptions thrown by the handler are wrapped too, since handle runs inside
                // this try; a RuntimeException from the handler passes through unwrapped.
                SQLException sqle = new SQLException("Failed to execute SQL query "
                        + sql
                        + " with params " + Arrays.asList(args)
                        + " on connection " + connection
                        + "\nError: " + e.toString());
                sqle.initCause(e);
                throw sqle;
            }
        } finally {
            closeQuietly(ps);
            connection.close();
        }
    }

    /**
     * Catches any Throwable and only logs it at WARNING, so a failed close in a finally block does
     * not replace the exception already propagating.
     */
    public static void closeQuietly(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (Throwable e) {
                log.log(Level.WARNING, "Unable to close " + ps, e);
            }
        }
    }

    /**
     * Unlike the statement variant, only SQLException is caught; a null connection is ignored.
     */
    public static void closeQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.log(Level.WARNING, "Unable to close " + connection, e);
            }
        }
    }

    /**
     * Returns the handler's value for the first row; with no rows it logs a warning and returns
     * null. A null from the handler is returned as is, not skipped.
     */
    @Nullable
    public <E> E executeQuerySingleRow(RowHandler<E> rowHandler, String sql, Object... args) throws SQLException {
        Connection connection = obtainConnection();
        PreparedStatement ps = null;

        try {
            // Here the catch below also encloses preparation, so binding failures are wrapped with
            // the SQL, unlike in executeQuery.
            ps = prepareStatement(connection, sql, args);
            long startTime = System.currentTimeMillis();
            ResultSet resultSet = ps.executeQuery();
            try {
                if (!resultSet.next()) {
                    log.log(Level.WARNING, "No rows returned for " + ps);
                    return null;
                }

                E result = rowHandler.handle(resultSet);
                // A second next call detects extra rows without reading them; three matching rows
                // give the first row's value plus one warning.
                if (resultSet.next()) {
                    log.log(Level.WARNING, "More than one row returned for " + ps);
                }

                if (logLevel != null && log.isLoggable(logLevel)) {
                    long duration = System.currentTimeMillis() - startTime;
                    log.log(logLevel, "Executed query in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args) + " on connection " + connection);
                }

                return result;
            } finally {
                resultSet.close();
            }
        } catch (SQLException e) {
            SQLException sqle = new SQLException("Failed to execute SQL query " + sql + " with params " + Arrays.asList(args) + " on connection " + connection + "\nError: " + e.toString());
            sqle.initCause(e);
            throw sqle;
        } finally {
            closeQuietly(ps);
            connection.close();
        }
    }

    /**
     * With a NonClosingDataSource, each call receives a new proxy over the same connection.
     */
    private Connection obtainConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Nullable
    public Integer executeQuerySingleInt(String sql, Object... args) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull separates a real 0 from NULL: a COUNT of 0
        // gives 0, while a MAX over no values gives null.
        return executeQuerySingleRow(new RowHandler<Integer>() {
            public Integer handle(ResultSet currentRow) throws SQLException {
                int result = currentRow.getInt(1);
                return currentRow.wasNull() ? null : result;
            }
        }, sql, args);
    }

    /**
     * Return the first column of the query result as a single long, or null if no rows are returned or the value is
     * SQL NULL. If more than one row is returned, a warning is logged and the other rows are ignored.
     */
    @Nullable
    public Long executeQuerySingleLong(String sql, Object... args) throws SQLException {
        return executeQuerySingleRow(new RowHandler<Long>() {
            public Long handle(ResultSet currentRow) throws SQLException {
                long result = currentRow.getLong(1);
                return currentRow.wasNull() ? null : result;
            }
        }, sql, args);
    }

    public QueryData executeQueryRows(@NotNull String sql, Object... args) throws SQLException {
        //noinspection MismatchedReadAndWriteOfArray
        final String[][] columnHeaders = new String[1][1];
        List<List<Object>> rows = executeQuery(new RowHandler<List<Object>>() {
            // -1 marks metadata as not yet read, so column labels are looked up once rather than
            // per row.
            int columnCount = -1;

            public List<Object> handle(ResultSet currentRow) throws SQLException {
                if (columnCount == -1) {
                    ResultSetMetaData metaData = currentRow.getMetaData();
                    columnCount = metaData.getColumnCount();
                    columnHeaders[0] = new String[columnCount];
                    for (int i = 0; i < columnHeaders[0].length; i++) {
                        // JDBC columns are 1-based, and getColumnLabel returns the AS alias when
                        // one is given, so "SELECT id AS user_id" yields the header user_id.
                        columnHeaders[0][i] = metaData.getColumnLabel(i + 1);
                    }
                }

                ArrayList<Object> arrayList = new ArrayList<Object>(columnCount);
                for (int i = 0; i < columnCount; i++) {
                    // getObject keeps the driver's Java types, so numeric columns arrive as Number
                    // values, which sum depends on.
                    arrayList.add(currentRow.getObject(i + 1));
                }
                return arrayList;
            }
        }, sql, args);

        return new QueryData(columnHeaders[0], rows);
    }

    // -------------------------- STATIC METHODS --------------------------

    public static PreparedStatement prepareStatement(Connection connection, String sql, Object[] args) throws SQLException {
        // Forward-only, read-only cursors match how results are consumed here: each row once, in
        // order, with no updates.
        PreparedStatement ps = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        try {
            // On a binding failure the statement is closed before rethrowing, because the caller
            // never receives it to close; runtime failures are rethrown inside a new
            // RuntimeException.
            _populateArgs(ps, args);
            return ps;
        } catch (SQLException e) {
            ps.close();
            throw e;
        } catch (RuntimeException e) {
            ps.close();
            throw new RuntimeException(e);
        }
    }

    private static void _populateArgs(PreparedStatement ps, Object[] args) throws SQLException {
        // Argument i binds to placeholder i+1 because JDBC parameters are 1-based: args {5, "x"}
        // set parameter 1 to 5 and parameter 2 to "x".
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
    }

    /**
     * Set the initial capacity of the objects listed returned by {@link #executeQuery(RowHandler, String, Object...)}.<br>
     *     The default is 100.
     * @return this for chaining
     */
    public JDBCHelper withInitialCapacity(int initialCapacity) {
        // Affects only lists built afterwards, including those behind executeQueryRows, not lists
        // already returned.
        this.initialCapacity = initialCapacity;
        return this;
    }

    // -------------------------- INNER CLASSES --------------------------

    public interface RowHandler<E> {
        /**
         * Called with the cursor already on the current row; calling next inside the handler would
         * skip rows in executeQuery's loop.
         */
        @Nullable
        E handle(ResultSet resultSet) throws SQLException;
    }

    /**
     * A wrapper around the results of a query that was executed by
     * {@link JDBCHelper#executeQueryRows(String, Object...)}.
     */
    public static final class QueryData implements Serializable {
        /**
         * The getters and views below return these objects without copying, so a change made
         * through one of them shows in all the others.
         */
        final String[] columnNames;
        final List<List<Object>> rows;

        public QueryData(String[] columnNames, List<List<Object>> rows) {
            this.columnNames = columnNames;
            this.rows = rows;
        }

        public String[] getColumnNames() {
            return columnNames;
        }

        public List<List<Object>> getRows() {
            return rows;
        }

        /**
         * Convenience method that simply wraps the data in an {@link javax.swing.table.AbstractTableModel}.
         */
        public TableModel toTableModel() {
            // The model reads rows and columnNames on each call instead of copying them, so it
            // reflects this QueryData as it stands.
            return new AbstractTableModel() {
                public int getRowCount() {
                    return rows.size();
                }

                public int getColumnCount() {
                    return columnNames.length;
                }

                public Object getValueAt(int rowIndex, int columnIndex) {
                    // Each row from executeQueryRows has one entry per column, so any in-range
                    // column index is valid for every row.
                    return rows.get(rowIndex).get(columnIndex);
                }

                @Override
                public String getColumnName(int column) {
                    return columnNames[column];
                }
            };
        }

        /**
         * A list of maps (one per row) with column names as keys.
         */
        public List<Map<String, Object>> toMaps() {
            // Built once and shared by every RowMap. With duplicate labels the later put wins:
            // labels [id, name, id] give {id=2, name=1}, so get("id") returns the third column.
            LinkedHashMap<String, Integer> indexByName = new LinkedHashMap<String, Integer>();
            for (int i = 0; i < columnNames.length; i++) {
                String columnName = columnNames[i];
                indexByName.put(columnName, i);
            }

            ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>(rows.size());
            for (List<Object> eachRow : rows) {
                // Each map is a view over its row list, not a copy.
                result.add(new RowMap(indexByName, eachRow));
            }
            return result;
        }

        public String toHtml() {
            return toHtml(null, null);
        }

        /**
         * Returns the content of the query as an HTML table.
         *
         * @param id Optional id that will be added as the id attribute.
         * @param className Optional class name that will be added as the class attribute.
         */
        public String toHtml(@Nullable String id, @Nullable String className) {
            StringBuilder sb = new StringBuilder();
            sb.append("<table");
            // Each attribute is written only when StringUtils.isEmpty reports the value as
            // non-empty.
            if (!StringUtils.isEmpty(id)) {
                sb.append(" id=\"").append(id).append("\"");
            }
            if (!StringUtils.isEmpty(className)) {
                sb.append(" class=\"").append(className).append("\"");
            }
            sb.append("><thead>\n");
            sb.append("\t<tr>");
            for (String eachName : columnNames) {
                sb.append("<th>");
                // Header names and cell values both pass through escapeXMLString, which appends
                // straight into sb.
                StringUtils.escapeXMLString(eachName, sb);
                sb.append("</th>");
            }
            sb.append("</tr>\n");
            sb.append("</thead><tbody>\n");

            for (List<Object> eachRow : rows) {
                sb.append("\t<tr>");
                for (Object eachValue : eachRow) {
                    sb.append("<td>");
                    // SQL NULL becomes an empty cell rather than the text "null".
                    String s = eachValue == null ? "" : eachValue.toString();
                    StringUtils.escapeXMLString(s, sb);
                    sb.append("</td>");
                }
                sb.append("</tr>\n");
            }

            sb.append("</tbody></table>");
            return sb.toString();
        }

        /**
         * Sum up the values of a column and return the result. Values must be
         * of type {@link Number} or null (which will be treated as 0).
         *
         * @throws IllegalArgumentException if one of the values in the column isn't a {@link Number}
         */
        public int sum(int columnIndex) {
            // Values go through intValue, so fractions truncate and int addition wraps on
            // overflow: 1.9, null and 2.5 sum to 1 + 0 + 2 = 3.
            int sum = 0;
            for (List<Object> eachRow : rows) {
                Object o = eachRow.get(columnIndex);
                if (o instanceof Number) {
                    sum += ((Number) o).intValue();
                } else if (o != null) {
                    // The message names both the index and the column label, so the offending
                    // column can be found.
                    throw new IllegalArgumentException("Cannot sum non-numeric value '" + o
                            + "' at columnIndex " + columnIndex + " (" + columnNames[columnIndex] + ")");
                }
            }
            return sum;
        }

        // -------------------------- INNER CLASSES --------------------------

        private static final class RowMap implements Map<String, Object> {
            /**
             * Lookups go from name to index to value in the row list; keys come from the shared
             * index map and values from the row itself.
             */
            private LinkedHashMap<String, Integer> indexByName;
            private List<Object> values;

            public RowMap(LinkedHashMap<String, Integer> indexByName, List<Object> values) {
                this.indexByName = indexByName;
                this.values = values;
            }

            /**
             * Every mutator throws, which keeps the map read-only and leaves the index map shared
             * by all rows untouched.
             */
            public void clear() {
                throw new UnsupportedOperationException();
            }

            public Object put(String key, Object value) {
                throw new UnsupportedOperationException();
            }

            public Object remove(Object key) {
                throw new UnsupportedOperationException();
            }

            public void putAll(Map<? extends String, ? extends Object> m) {
                throw new UnsupportedOperationException();
            }

            public int size() {
                return values.size();
            }

            public Collection<Object> values() {
                return values;
            }

            public Set<String> keySet() {
                return indexByName.keySet();
            }

            public boolean isEmpty() {
                return size() == 0;
            }

            public boolean containsKey(Object key) {
                return indexByName.containsKey(key);
            }

            public boolean containsValue(Object value) {
                return values.contains(value);
            }

            /**
             * An unknown name yields null, just like a column holding SQL NULL; containsKey tells
             * the two apart.
             */
            public Object get(Object key) {
                Integer index = indexByName.get(key);
                return index == null ? null : values.get(index);
            }

            public Set<Entry<String, Object>> entrySet() {
                // Built fresh on each call, in the index map's key order; each entry is a snapshot
                // whose setValue throws.
                LinkedHashSet<Entry<String, Object>> result = new LinkedHashSet<Entry<String, Object>>(size());
                for (Entry<String, Integer> eachIndexEntry : indexByName.entrySet()) {
                    result.add(new SimpleImmutableEntry(eachIndexEntry.getKey(), values.get(eachIndexEntry.getValue())));
                }
                return result;
            }

            // -------------------------- INNER CLASSES --------------------------

            private static final class SimpleImmutableEntry implements Entry<String, Object> {
                final String key;
                final Object value;

                private SimpleImmutableEntry(String key, Object value) {
                    this.key = key;
                    this.value = value;
                }

                public String getKey() {
                    return key;
                }

                public Object getValue() {
                    return value;
                }

                public Object setValue(Object value) {
                    throw new UnsupportedOperationException();
                }
            }
        }
    }

    private static final class NonClosingDataSource implements DataSource {
        /**
         * The single wrapped connection, shared by every proxy this source hands out.
         */
        final Connection connection;

        /**
         * Only stored and returned; nothing in this helper writes to it.
         */
        private PrintWriter logWriter;

        public NonClosingDataSource(Connection connection) {
            this.connection = connection;
        }

        public Connection getConnection() throws SQLException {
            // Each call creates a new proxy implementing only Connection, defined in JDBCHelper's
            // class loader.
            return (Connection) Proxy.newProxyInstance(JDBCHelper.class.getClassLoader(), new Class[]{Connection.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Matched by name alone, so close is swallowed while every other call,
                    // including toString and isClosed, goes to the wrapped connection.
                    if (method.getName().equals("close")) {
                        log.log(Level.FINE, "Not closing connection");
                        return null; // The wrapped connection stays open
                    }

                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping rethrows the connection's own exception, such as an
                        // SQLException, instead of the reflection wrapper, so callers see what a
                        // direct call would throw.
                        throw e.getCause();
                    }
                }
            });
        }

        public Connection getConnection(String username, String password) throws SQLException {
            // Not supported for a single wrapped connection.
            throw new AbstractMethodError();
        }

        public Logger getParentLogger() {
            return log;
        }

        public int getLoginTimeout() throws SQLException {
            // No login timeout for a wrapped connection.
            return 0;
        }

        public PrintWriter getLogWriter() throws SQLException {
            return logWriter;
        }

        public void setLoginTimeout(int seconds) throws SQLException {
            // Since we don't have the timeout anyway we just ignore this.
        }

        public void setLogWriter(PrintWriter out) throws SQLException {
            logWriter = out;
        }

        /**
         * Reports no wrapped interfaces, consistent with unwrap always throwing.
         */
        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return false;
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            throw new AbstractMethodError();
        }
    }
}

// Stand-in for FileMaker's script calls in a WHERE clause (-script, -script.param, -lay.response, recid) and the ScriptResult column
package com.nortetix.fmpjdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ScriptCall implements InvocationHandler {
    private static final Pattern CALL = Pattern.compile("-script\\s*=", Pattern.CASE_INSENSITIVE);
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\""
            + "|(\\s+AND)?\\s*(-script\\.param|-script|-lay\\.response|\\brecid)\\s*=\\s*(\\?|'(?:[^']|'')*'|[^\\s)]+)|\\?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SELECT = Pattern.compile("\\s*SELECT\\s+(.*?)\\s+FROM\\s+(\"(?:[^\"]|\"\")*\"|\\w+)(.*)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SCRIPT_RESULT = Pattern.compile("(?<![\\w\"])(\"ScriptResult\"|ScriptResult)(?![\\w\"])",
            Pattern.CASE_INSENSITIVE);

    private final Connection owner;
    private final Connection file;
    private final String sql;
    private final String columns;
    private final String layout;
    private final String where;
    private final List<Integer> whereParams = new ArrayList<>();
    private final Map<String, Object> calls = new HashMap<>();
    private final Map<Integer, Object> params = new HashMap<>();
    private final List<PreparedStatement> answers = new ArrayList<>();
    private ResultSet resultSet;
    private boolean closed;

    static boolean isScriptCall(String sql) {
        return CALL.matcher(sql).find();
    }

    static PreparedStatement prepare(Connection owner, Connection file, String sql) throws SQLException {
        return (PreparedStatement) Proxy.newProxyInstance(ScriptCall.class.getClassLoader(),
                new Class<?>[]{PreparedStatement.class}, new ScriptCall(owner, file, sql));
    }

    private ScriptCall(Connection owner, Connection file, String sql) throws SQLException {
        this.owner = owner;
        this.file = file;
        this.sql = sql;
        Matcher m = TOKEN.matcher(sql);
        StringBuilder rest = new StringBuilder();
        int param = 0;
        while (m.find()) {
            if (m.group(2) != null) {
                String name = m.group(2).toLowerCase(Locale.ROOT);
                String value = m.group(3);
                boolean isParam = value.equals("?");
                if (isParam) {
                    param++;
                }
                if (name.equals("recid")) {
                    if (isParam) {
                        whereParams.add(param);
                    }
                    m.appendReplacement(rest, Matcher.quoteReplacement((m.group(1) == null ? "" : m.group(1)) + " _ROWID_=" + value));
                } else {
                    calls.put(name, isParam ? (Object) param : unquote(value, '\''));
                    m.appendReplacement(rest, "");
                }
            } else if (m.group().equals("?")) {
                whereParams.add(++param);
            }
        }
        m.appendTail(rest);
        String stripped = rest.toString().replaceAll("(?i)\\bWHERE\\s+AND\\b", "WHERE").replaceAll("(?i)\\bWHERE\\s*$", "");
        Matcher select = SELECT.matcher(stripped);
        if (!select.matches() || !calls.containsKey("-script")) {
            throw new SQLException("A FileMaker script call must be SELECT ... FROM <layout> WHERE ... -script=...: " + sql);
        }
        columns = select.group(1);
        layout = unquote(select.group(2), '"');
        where = select.group(3);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int arity = args == null ? 0 : args.length;
        if (name.equals("executeQuery") && arity == 0) {
            return run();
        } else if (name.equals("execute") && arity == 0) {
            run();
            return true;
        } else if (name.equals("getResultSet")) {
            return resultSet;
        } else if (name.equals("close")) {
            for (PreparedStatement answer : answers) {
                answer.close();
            }
            // Only this flag changes on close: later executeQuery or execute calls still run,
            // whereas JDBC has a closed PreparedStatement throw SQLException for them.
            closed = true;
            return null;
        } else if (name.equals("isClosed")) {
            return closed;
        } else if (name.equals("getConnection")) {
            return owner;
        } else if (name.equals("clearParameters")) {
            params.clear();
            return null;
        } else if (name.startsWith("set") && arity >= 2 && args[0] instanceof Integer) {
            params.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
            return null;
        } else if (name.equals("toString")) {
            return "FileMaker script call: " + sql;
        } else if (name.equals("hashCode")) {
            return System.identityHashCode(proxy);
        } else if (name.equals("equals")) {
            return proxy == args[0];
        }
        // Methods not matched above, getUpdateCount and getMoreResults among them, throw here,
        // while a JDBC PreparedStatement must support them.
        throw new SQLFeatureNotSupportedException(name + " is not supported on a FileMaker script call");
    }

    private ResultSet run() throws SQLException {
        List<Long> foundSet = new ArrayList<>();
        try (PreparedStatement find = file.prepareStatement("SELECT _ROWID_ FROM " + quote(layout) + where)) {
            for (int n = 0; n < whereParams.size(); n++) {
                find.setObject(n + 1, params.get(whereParams.get(n)));
            }
            try (ResultSet rs = find.executeQuery()) {
                while (rs.next()) {
                    foundSet.add(rs.getLong(1));
                }
            }
        }
        String result = FileMakerServer.perform(value("-script"), file, layout, foundSet, value("-script.param"));

        String response = value("-lay.response");
        boolean sameLayout = response == null || response.equalsIgnoreCase(layout);
        Matcher m = SCRIPT_RESULT.matcher(columns);
        StringBuilder select = new StringBuilder("SELECT ");
        int results = 0;
        while (m.find()) {
            m.appendReplacement(select, "CAST(? AS VARCHAR) AS \"ScriptResult\"");
            results++;
        }
        m.appendTail(select);
        select.append(" FROM ").append(quote(sameLayout ? layout : response));
        if (sameLayout) {
            select.append(" WHERE _ROWID_ = ANY(?) ORDER BY _ROWID_");
        }
        PreparedStatement answer = file.prepareStatement(select.toString());
        // Earlier answers and their result sets stay open until close, whereas a JDBC statement
        // closes its current ResultSet when it executes again.
        answers.add(answer);
        int n = 0;
        while (n < results) {
            answer.setString(++n, result);
        }
        if (sameLayout) {
            answer.setObject(n + 1, foundSet.toArray(new Long[0]));
        }
        resultSet = answer.executeQuery();
        return resultSet;
    }

    private String value(String call) {
        Object value = calls.get(call);
        if (value instanceof Integer) {
            value = params.get(value);
        }
        return value == null ? null : value.toString();
    }

    private static String unquote(String s, char quote) {
        String q = String.valueOf(quote);
        return s.length() > 1 && s.startsWith(q) && s.endsWith(q) ? s.substring(1, s.length() - 1).replace(q + q, q) : s;
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}

// Stand-in for FileMaker Server: each hosted file is an H2 database in the folder named by -Dfmstandin.dir (by default the Mac's folder of hosted files), its accounts are the H2 users
package com.nortetix.fmpjdbc;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class FileMakerServer {
    public static final String DIR_PROPERTY = "fmstandin.dir";
    public static final String SCRIPTS_PROPERTY = "fmstandin.scripts";
    public static final String XDBC_PROPERTY = "fmstandin.xdbc";
    public static final String HOSTED_FILES = "/Library/FileMaker Server/Data/Databases";
    private static final Pattern FILE_NAME = Pattern.compile("\\w[\\w .-]*");

    static {
        try {
            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private FileMakerServer() {
    }

    public static Connection open(String file, String user, String password) throws SQLException {
        if (file == null || !FILE_NAME.matcher(file).matches() || !new File(folder(), file + ".mv.db").isFile()) {
            throw error(802, "Unable to open file " + file, "08001", null);
        }
        try {
            return DriverManager.getConnection(url(file) + ";IFEXISTS=TRUE", user == null ? "" : user, password == null ? "" : password);
        } catch (SQLException e) {
            if (e.getErrorCode() == 28000) {
                throw error(212, "Invalid user account and/or password", "28000", e);
            }
            throw e;
        }
    }

    public static void makeFile(String file, String user, String password, File schema) throws SQLException {
        if (!FILE_NAME.matcher(file).matches() || new File(folder(), file + ".mv.db").exists()) {
            throw new SQLException("Bad or existing file name: " + file);
        }
        try (Connection c = DriverManager.getConnection(url(file), user, password);
             PreparedStatement run = c.prepareStatement("RUNSCRIPT FROM ?")) {
            run.setString(1, schema.getAbsolutePath());
            run.execute();
        }
    }

    static String perform(String name, Connection file, String layout, List<Long> foundSet, String param) throws SQLException {
        try {
            return (String) script(name).invoke(null, file, layout, foundSet, param);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            }
            throw new SQLException("Script " + name + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new SQLException(e);
        }
    }

    private static Method script(String name) throws SQLException {
        List<String> classes = new ArrayList<>(List.of(Scripts.class.getName()));
        String extra = System.getProperty(SCRIPTS_PROPERTY);
        if (extra != null) {
            classes.addAll(Arrays.asList(extra.split(",")));
        }
        for (String className : classes) {
            try {
                Method m = Class.forName(className.trim(), true, FileMakerServer.class.getClassLoader())
                        .getMethod(String.valueOf(name), Connection.class, String.class, List.class, String.class);
                if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == String.class) {
                    return m;
                }
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                // not in this class
            }
        }
        throw error(104, "Script is missing: " + name, "42000", null);
    }

    private static SQLException error(int code, String message, String sqlState, Throwable cause) {
        return new SQLException("FileMaker error " + code + ": " + message, sqlState, code, cause);
    }

    private static File folder() {
        return new File(System.getProperty(DIR_PROPERTY, HOSTED_FILES));
    }

    private static String url(String file) {
        return "jdbc:h2:file:" + new File(folder(), file).getAbsolutePath() + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    }

    public static void main(String[] args) throws SQLException {
        if (args.length >= 4 && args[0].equals("make")) {
            makeFile(args[1], args[2], args[3], new File(args.length > 4 ? args[4] : "stubs/fmrpc-schema.sql"));
            System.out.println("Made " + new File(folder(), args[1] + ".mv.db"));
        } else if (args.length == 5 && args[0].equals("sql")) {
            try (Connection c = open(args[1], args[2], args[3]); PreparedStatement stmt = c.prepareStatement(args[4])) {
                if (stmt.execute()) {
                    ResultSet rs = stmt.getResultSet();
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder();
                        for (int n = 1; n <= rs.getMetaData().getColumnCount(); n++) {
                            row.append(n > 1 ? "\t" : "").append(rs.getString(n));
                        }
                        System.out.println(row);
                    }
                } else {
                    System.out.println(stmt.getUpdateCount() + " rows");
                }
            }
        } else {
            System.err.println("usage: [-D" + DIR_PROPERTY + "=<folder>] FileMakerServer make <file> <user> <password> [schema.sql]");
            System.err.println("       [-D" + DIR_PROPERTY + "=<folder>] FileMakerServer sql <file> <user> <password> <statement>");
            System.exit(2);
        }
    }
}

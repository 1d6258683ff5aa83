package com.nortetix.servlet;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Base64;

/**
 * Static helpers for servlet requests, configuration, Basic authentication and log file lookup.
 */
public final class ServletUtil {

    private final static Logger log = Logger.getLogger(ServletUtil.class.getName());

    /**
     * The HTML 4.0 Transitional DOCTYPE declaration.
     */
	public static final String DOCTYPE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">";

    /**
     * Only static members, so instances are never created.
     */
    private ServletUtil() {
    }

    /**
     * Returns a string representing the context name and the servlet name, without a trailing slash.
     * For instance this might return "/MyContextName/MyServlet".
     */
    public static String contextAndServletNameNoTrailingSlash(HttpServletRequest request) {
        // A context or servlet path equal to "/" counts as empty, so the joined result never
        // contains "//". Context "/app" with servlet "/s" gives "/app/s"; "/app" with "/" gives
        // "/app".
        String contextPath = request.getContextPath();
        String servletPath = request.getServletPath();
        if (contextPath.equals("/")) {
            if (servletPath.equals("/")) {
                return "";
            } else {
                return servletPath;
            }
        }

        if (servletPath.equals("/")) {
            return contextPath;
        }

        return contextPath + servletPath;
    }

    /**
     * Returns the parent of the provided path, adding a trailing slash to the parent path.
     *
     * @param pathInfo never null
     */
    public static String parentPath(String pathInfo) {
        // pathInfo must contain a '/'. "/a/b/c" gives "/a/b/" and "/a" gives "/".
        return pathInfo.substring(0, pathInfo.lastIndexOf('/')) + "/";
    }

    public static String configValueForKey(ServletContext context, String key) {
        return configValueForKey(context, key, null);
    }

    /**
     * A system property overrides the context init parameter, which overrides defaultValue. The
     * result is null only when all three are absent.
     */
    public static String configValueForKey(ServletContext context, String key, @Nullable String defaultValue) {
        String result = System.getProperty(key);
        if (result == null) {
            result = context.getInitParameter(key);
            if (result == null) {
                result = defaultValue;
            }
        }
        return result;
    }

    @NotNull
    public static Credentials credentialsForRequest(HttpServletRequest request, @Nullable String defaultUsername, @Nullable String defaultPassword) throws UnsupportedAuthenticationException {
        String user, password;
        // get the authentication string made of "user:password" and encoded Base64
        String authEncoded = request.getHeader("Authorization");
        if (authEncoded == null) { // no authentication provided
            log.info("no auth provided, use defaults");
            user = defaultUsername;
            password = defaultPassword;
        } else {
            if (!authEncoded.toLowerCase().startsWith("basic")) {
                throw new UnsupportedAuthenticationException("Only basic authentication is supported. Received this authentication header: (" + authEncoded + ") with this user-agent: (" + request.getHeader("User-Agent") + ")");
            }

            // The string starts with "basic", then the Base64 value after the blank space
            String base64 = authEncoded.substring(5).trim();
            // decode the array into a string
            String authDecoded = null;
            try {
                authDecoded = new String(Base64.getMimeDecoder().decode(base64), "UTF-8");
            } catch (IOException | IllegalArgumentException e) {
                throw new RuntimeException("Could not BASE64 decode the provided information: " + base64);
            }
            // Extract the username and the password
            // Without a colon the whole value is the username, and no password was given.
            int index = authDecoded.indexOf(':');
            user = index < 0 ? authDecoded : authDecoded.substring(0, index);
            password = index < 0 ? null : authDecoded.substring(index + 1);

            // Only the username is written to the log.
            log.config("Using username (" + user + ") and password from request");
        }
        return new Credentials(user, password);
    }

    /**
     * Sends an HTTP Authorization Required response.
     *
     * @param response     The response object that is used to send the request.
     * @param realm        Sent in the WWW-Authenticate header
     * @param userMessage  An optional message that can be show to the user
     * @throws IOException
     */
    public static void sendCredentialsRequest(HttpServletResponse response, String realm, String userMessage) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        // The realm is sent as a quoted string, so only quotes and backslashes are escaped.
        realm = realm.replace("\\", "\\\\").replace("\"", "\\\""); // Realm can have spaces
        response.setHeader("WWW-Authenticate", "basic realm=\"" + realm + "\"");
        // The content type is set before getWriter so that the writer uses UTF-8.
        response.setContentType("text/plain;charset=UTF-8");
        if (userMessage != null) response.getWriter().write(userMessage);
    }

    /**
     * This emits the doctype, the opening HTML tag and a closed HEAD. The caller writes BODY and
     * closes HTML. The title is inserted as given.
     */
    public static String headWithTitle(String title) {
        return DOCTYPE + "\n" +
                "<HTML>\n" +
                "<HEAD><TITLE>" + title + "</TITLE></HEAD>\n";
    }

    /**
     * Scans the root logger's handlers. The first FileHandler wins whatever its prefix, and the
     * last entry of its private "files" array is used. Any other handler must declare "directory"
     * and "prefix" fields on its own class, because getDeclaredField ignores superclasses; a
     * handler without them is skipped. Returns null when nothing matches.
     */
    public static File locateLogFile(final String prefixToMatch) {
        File result = null;
        Handler[] handlers = LogManager.getLogManager().getLogger("").getHandlers();
        try {
            for (Handler handler : handlers) {
                try {
                    Class<? extends Handler> handlerClass = handler.getClass();
                    if (handler instanceof FileHandler) {
                        Field filesField = handlerClass.getDeclaredField("files");
                        filesField.setAccessible(true);
                        File[] files = (File[]) filesField.get(handler);
                        result = files[files.length - 1];
                        break;
                    } else {
                        Field directoryField = handlerClass.getDeclaredField("directory");
                        Field prefixField = handlerClass.getDeclaredField("prefix");
                        directoryField.setAccessible(true);
                        prefixField.setAccessible(true);
                        String directory = (String) directoryField.get(handler);
                        if (prefixToMatch.equals(prefixField.get(handler))) {
                            // Use the handler that has one that matches 'prefix' as a prefix
                            File logDirectory = new File(directory);
                            if (logDirectory.exists() && logDirectory.isDirectory()) {
                                File[] logFiles = logDirectory.listFiles(new FileFilter() {
                                    public boolean accept(File pathname) {
                                        return pathname.getName().startsWith(prefixToMatch);
                                    }
                                });
                                if (logFiles != null && logFiles.length != 0) {
                                    // Names sort lexicographically, so the greatest matching name
                                    // is returned.
                                    Arrays.sort(logFiles);
                                    result = logFiles[logFiles.length - 1];
                                    break;
                                }
                            } else {
                                log.log(Level.WARNING, "Log directory " + directory + " does not exist, or is not a directory");
                            }
                        }
                    }
                } catch (NoSuchFieldException e) {
                    // Skip handler
                }
            }
        } catch (IllegalAccessException e) {
            // An access failure ends the scan of all remaining handlers, and the method returns
            // null.
            log.log(Level.WARNING, "Couldn't get log file", e);
        }

        return result;
    }

    /**
     * Immutable pair. Either value is null when the header was absent and the matching default was
     * null.
     */
    public static final class Credentials {
        private final String username;
        private final String password;

        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }

    /**
     * Returns a name for this context.
     */
    public static String getContextName(ServletContext context, String defaultContextName) {
        String contextName;
        try {
            contextName = context.getContextPath();
        } catch (Throwable t) {
            // Fall back to reading the context path from the wrapped implementation via reflection
            try {
                Field f = context.getClass().getDeclaredField("context");
                f.setAccessible(true);
                Object contextObject = f.get(context);
                Class<?> contextClass = contextObject.getClass();
                Method m = contextClass.getDeclaredMethod("getContextPath");
                contextName = (String) m.invoke(contextObject);
            } catch (Throwable t1) {
                // The hack failed
                log.log(Level.INFO, "Could not get context name using reflection", t1);
                contextName = context.getInitParameter("contextName");
                if (contextName != null) {
                    log.info("Could not dynamically determine contextName, but it was read successfully from init parameter: " + contextName);
                } else {
                    contextName = defaultContextName;
                    // The warning reports the first failure, t, not the reflection failure.
                    log.warning("Could not get context path because of this error (" + t.toString() + "). Will use default name " + contextName);
                }
            }
        }
        // "/MyApp" becomes "MyApp".
        if (contextName.startsWith("/")) contextName = contextName.substring(1);
        return contextName;
    }
}

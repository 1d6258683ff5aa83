/*
 * Inspects and extends java.util.logging output for the running JVM. The logging methods work on
 * the root logger's handlers. isFileLoggingEnabled checks them for a FileHandler, and
 * enableTempLogging adds a FileHandler writing to a temp directory and remembers its file per
 * requested name. locateLogFile reads handler internals by reflection to find the file currently
 * being written. getSystemInfo does not touch the handlers and assembles a multi-line text report
 * of JVM, server, OS, network, user, locale and memory details.
 */
package com.nortetix.infrastructure;

import com.nortetix.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.jetbrains.annotations.Nullable;

public class LogUtils {
    private static final Logger log = Logger.getLogger(LogUtils.class.getName());
    /**
     * Maps each requested filename to the file its handler writes to, so a repeated
     * enableTempLogging call returns that file instead of attaching a second handler; nothing in
     * this class removes entries.
     */
    private static Map<String, File> tempLogFiles = new HashMap<String, File>(1);

    /**
     * Returns true as soon as any root handler is a FileHandler, subclasses included; a root
     * logger with no handlers gives false.
     */
    public static boolean isFileLoggingEnabled() {
         Logger rootLogger = LogManager.getLogManager().getLogger("");
         for(Handler handler : rootLogger.getHandlers()) {
             if(handler instanceof FileHandler)
                 return true;
         }
         return false;
    }

    public static File enableTempLogging(String filename) throws IOException {
        File logDest;
        if(tempLogFiles.containsKey(filename))
            return tempLogFiles.get(filename);

        // The fixed system temp folder is preferred; IOUtils.findWriteableTempDirectory is asked
        // only when that folder is missing or not writeable.
        File logFolder = Platform.current.unixLike ? new File("/tmp") : new File("C:\\Windows\\Temp");
        if(!logFolder.exists() || !logFolder.canWrite())
            logFolder = IOUtils.findWriteableTempDirectory();

        logDest = new File(logFolder, filename);
        // An existing plain, writeable file is reused as is; only an existing directory or
        // unwriteable file makes ensureUniqueFilename pick another name.
        if(logDest.exists() && (logDest.isDirectory() || !logDest.canWrite()))
            logDest = IOUtils.ensureUniqueFilename(logDest);

        FileHandler handler;
        try {
            // The absolute path is passed as a FileHandler pattern, so any % sequences in it are
            // expanded by the handler, and by default the file is overwritten rather than appended
            // to.
            handler = new FileHandler(logDest.getAbsolutePath());
            handler.setFormatter(new SimpleFormatter());
            Logger.getLogger("").addHandler(handler);
            // Cached only after the handler was created and attached, so a failed attempt is tried
            // again on the next call with the same name.
            tempLogFiles.put(filename, logDest);
            log.info("Temporary logging enabled to file " + logDest.getAbsolutePath());
        }
        catch(IOException e) {
            IOException ioe = new IOException("Could not enable temp logging because a new FileHandler could not be created");
            ioe.initCause(e);
            throw ioe;
        }

        return logDest;
    }

    public static File locateLogFile() {
        return locateLogFile(null);
    }

    /**
     * Finds the current log file from the root logger's handlers. A FileHandler wins at once with
     * its first file, the one being written. Other handlers are read through private "directory"
     * and "prefix" fields. Handlers lacking those fields are skipped. Returns null if nothing is
     * found.
     */
    public static File locateLogFile(@Nullable String prefixToMatch) {
        File result = null;
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        Handler[] handlers = rootLogger.getHandlers();
        // Tracks the handler being examined so the finally block can flush it, whether the loop
        // finishes, breaks or is ended by an exception.
        Handler whichHandler = null;
        try {
            for(Handler handler : handlers) {
                whichHandler = handler; 
                try {
                    Class<? extends Handler> handlerClass = handler.getClass();


                    if (handler instanceof ConsoleHandler) {
                        continue;
                    }

                    // The log file locations are only reachable through the handlers' private fields
                    if(handler instanceof FileHandler) {
                        // getDeclaredField searches only the runtime class itself, so a
                        // FileHandler subclass throws NoSuchFieldException here and is skipped
                        // like any handler lacking the fields.
                        Field filesField = handlerClass.getDeclaredField("files");
                        filesField.setAccessible(true);
                        File[] files = (File[]) filesField.get(handler);

                        // The first entry of the handler's file list is the one being written.
                        result = files[0];
                        // Breaking at once lets a FileHandler override any earlier result, and no
                        // later handler is examined.
                        break;
                    }
                    else {  
                        Field directoryField = handlerClass.getDeclaredField("directory");
                        Field prefixField = handlerClass.getDeclaredField("prefix");
                        directoryField.setAccessible(true);
                        prefixField.setAccessible(true);
                        String directory = (String) directoryField.get(handler);
                        final String logPrefix = (String) prefixField.get(handler);
                        // A prefix match needs a non-null prefixToMatch equal to the handler's
                        // whole prefix field, not just its leading part.
                        final boolean prefixMatches = prefixToMatch != null && prefixToMatch.equals(logPrefix);

                        // A handler is used if nothing was found yet or its prefix matches, so a
                        // later matching handler replaces an earlier non-matching result, while
                        // later non-matching handlers are ignored once a result exists.
                        if (result == null || prefixMatches) {
                            File logDirectory = new File(directory);
                            if (logDirectory.exists() && logDirectory.isDirectory()) {
                                // With a matching prefix, only entries whose names start with it
                                // are kept; otherwise every entry in the directory, subdirectories
                                // included, is a candidate.
                                File[] logFiles = logDirectory.listFiles(new FileFilter() {
                                    public boolean accept(File pathname) {
                                        if (prefixMatches) {
                                            return pathname.getName().startsWith(prefixToMatch);
                                        } else {
                                            return true;
                                        }
                                    }
                                });

                                if (logFiles != null && logFiles.length != 0) {
                                    // Names starting with "catalina." sort first, then each group
                                    // by name in descending order; for "x.log", "catalina.a.log"
                                    // and "catalina.b.log" the order is catalina.b.log,
                                    // catalina.a.log, x.log, and the first is taken.
                                    Arrays.sort(logFiles, new Comparator<File>() {
                                        public int compare(File o1, File o2) {
                                            if (o1.getName().startsWith("catalina.") && !o2.getName().startsWith("catalina.")) {
                                                return -1;
                                            } else {
                                                if (!o1.getName().startsWith("catalina.") && o2.getName().startsWith("catalina.")) {
                                                    return 1;
                                                } else {
                                                    return o1.getName().compareTo(o2.getName()) * -1;
                                                }
                                            }

                                        }
                                    });

                                    result = logFiles[0];
                                }
                            } else {
                                // Only logs; result keeps any earlier value and the loop moves on
                                // to the next handler.
                                log.log(Level.WARNING, "Log directory " + directory + " does not exist, or is not a directory");
                            }
                        }
                    }
                }
                catch (NoSuchFieldException e) {
                }
            }
        }
        catch(IllegalAccessException e) {
            // An access failure ends the whole search because this catch sits outside the loop;
            // whatever result was set before it is returned.
            log.log(Level.WARNING, "Couldn't get log file", e);
        } finally {
            if (whichHandler != null) {
                whichHandler.flush();
            }
        }
        return result;
    }

    public static String getSystemInfo() {
        String catalinaHome = System.getenv("CATALINA_HOME"),
               catalinaBase = System.getenv("CATALINA_BASE");
        try {
            // If CATALINA_HOME is unset, new File(null) throws, the exception is swallowed, and
            // both values stay as read from the environment; with only CATALINA_BASE unset, the
            // home path is canonicalized and catalinaBase stays null.
            catalinaHome = new File(catalinaHome).getCanonicalPath();
            catalinaBase = new File(catalinaBase).getCanonicalPath();
        }
        catch(Exception e) {
        }
        String tmpDirPath = System.getProperty("java.io.tmpdir");
        File tmpDir = new File(tmpDirPath);
        // Resolves this class's own .class resource, whose URL shows the directory or archive it
        // was loaded from.
        URL classUrl = LogUtils.class.getResource("LogUtils.class");
        String localhostHostname = "<Unknown>",
               localhostIp = "<Unknown>";
        try {
            // If the local host cannot be resolved, a warning is logged and both hostname and IP
            // stay "<Unknown>".
            InetAddress inetAddress = InetAddress.getLocalHost();
            localhostIp = inetAddress.getHostAddress();
            localhostHostname = inetAddress.getCanonicalHostName();

        } catch (UnknownHostException e) {
            log.log(Level.WARNING, "Couldn't get local host", e);
        }

        // Each line ends with StringUtils.CR. The time zone name takes its daylight-saving form
        // when daylight time is in effect now. The GMT offset is the current one in milliseconds,
        // daylight saving included, so a zone one hour ahead shows 3600000.
        return "jvm version: "+ System.getProperty("java.vm.version") +" from "+ System.getProperty("java.home") +" - Java version "+ System.getProperty("java.version") +" - JAVA_JVM_VERSION is "+ System.getenv("JAVA_JVM_VERSION") + StringUtils.CR +
               "Tomcat home directory: "+ catalinaHome +"; Tomcat base directory: "+ catalinaBase + StringUtils.CR +
               "LogUtils class location: "+ classUrl + StringUtils.CR +
               "Operating system info: "+ System.getProperty("os.name") +" "+ System.getProperty("os.version") +" running on "+ System.getProperty("os.arch") +" architecture" + StringUtils.CR +
               "Temp directory: "+ tmpDir.getAbsolutePath() +"; exists is "+ tmpDir.exists() +"; writeable is "+ tmpDir.canWrite() + StringUtils.CR +
               "Working directory: "+ System.getProperty("user.dir") + StringUtils.CR +
               "System character encoding: "+ System.getProperty("file.encoding") + StringUtils.CR +
               "Local hostname: "+ localhostHostname +" and local IP address: "+ localhostIp + StringUtils.CR +
               "Process name/ID: "+ ManagementFactory.getRuntimeMXBean().getName() + StringUtils.CR +
               "User name is "+ System.getProperty("user.name") +" and home directory is "+ System.getProperty("user.home") +"; writeable is "+ new File(System.getProperty("user.home")).canWrite() + StringUtils.CR +
               "Locale is "+ Locale.getDefault().getDisplayName() +" and time zone is "+ TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(new Date()), TimeZone.LONG, Locale.US) +
                   "(GMT offset "+ TimeZone.getDefault().getOffset(System.currentTimeMillis()) +" milliseconds )" + StringUtils.CR +
               "Max heap size is "+ Runtime.getRuntime().maxMemory() +"; free memory is "+ Runtime.getRuntime().freeMemory() +"; total memory is "+ Runtime.getRuntime().totalMemory();
    }
    
    
}

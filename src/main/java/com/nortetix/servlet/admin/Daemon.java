package com.nortetix.servlet.admin;

import com.nortetix.Platform;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fm.FMDirectoryUtils;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.io.StreamReaderThread;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sun.misc.Signal;
import sun.misc.SignalHandler;
import sun.net.spi.nameservice.dns.DNSNameService;

/**
 * Extending UnicastRemoteObject makes the single instance the RMI server object itself. Clients
 * can call the methods RemoteDaemon declares, and these run on RMI worker threads at the same time
 * as the main thread, which stays parked in run() for the process's whole life.
 */
public class Daemon extends UnicastRemoteObject implements RemoteDaemon {

    private static final Logger log = Logger.getLogger(Daemon.class.getName());

    //the port to access tomcat
    private static final int TOMCAT_HTTP_PORT = 42424;

    //hardcoded tomcat constants
    private static final int TOMCAT_AJP_PORT = 42423;
    /**
     * Port on which Tomcat listens for its shutdown command. setupApplicationsDirectory
     * substitutes it into server.xml together with the HTTP and AJP ports, so all three must stay
     * in step with the placeholders in that resource.
     */
    private static final int TOMCAT_STOP_PORT = 44005;
    /**
     * Name of the folder under the base directory that serves as Tomcat's base directory: it
     * receives conf, bin, webapps, logs, temp and work, and it is the path passed to startTomcat,
     * stopTomcat and setupApplicationsDirectory.
     */
    private static final String APP_DIR_NAME = "Applications";
    /**
     * Folder under the base directory that holds the IIS redirector dll and its properties files.
     * Only the Windows branches of parseWebServerConfig and writeModProxy use it.
     */
    private static final String INTERNAL_DIR_NAME = "Internal";
    private static final String CR = System.getProperty("line.separator");
    /**
     * Prefix for the System32 tool paths used to run appcmd, cscript and the IIS scripts. It is
     * read only by code that runs on the non-Mac branches.
     */
    private static final String WINDIR = System.getenv("WINDIR");
    /**
     * IIS site that receives the redirector filter and virtual directory. writeModProxy checks
     * that this name appears in the site listing before it changes anything, and throws
     * TomcatForwardingException when it is absent.
     */
    private static final String DEFAULT_SITE_NAME = "Default Web Site";
    private static final String ADSUTIL_PATH = "C:\\Inetpub\\AdminScripts\\adsutil.vbs";

    //constant for easy access to the version number
    public static final BigDecimal version = new BigDecimal( "1.282" );

    /**
     * Fixed once per JVM. It selects the base directory, the script names (catalina.sh or
     * catalina.bat), kill or taskkill, chmod, and which web server gets configured.
     */
    private static final boolean isMac = Platform.current == Platform.mac;
    /**
     * Equal to isMac, so every Apache branch is also a Mac-only branch and every IIS branch runs
     * on the other platforms.
     */
    private static final boolean isApache = isMac;
    /**
     * Picks the IIS tooling on Windows. An os.version of "6.1" gives true and uses appcmd; "5.2"
     * gives false and falls back to adsutil.vbs and the iis*.vbs scripts.
     */
    private static final boolean isWindows7KernelOrNewer = !isMac && !System.getProperty("os.version").startsWith("5.");
    /**
     * The registry and the daemon object listen on 127.0.0.1 only; their clients, the admin window
     * and the installer, run on this computer.
     */
    private static final RMIServerSocketFactory LOOPBACK_SOCKETS = new RMIServerSocketFactory() {
        // Every server socket this factory creates is bound to the loopback address. A backlog of
        // 0 makes ServerSocket use its default queue length.
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
        }
    };

    /**
     * Tomcat base directory; it is also the root that checkApplicationName confines application
     * names to.
     */
    private final File applicationsDir;
    //the singleton of this class
    private static Daemon daemon;
    //whether System.exit should be called once the main loop ends
    private boolean exitJvm;

    /**
     * Root for the Tomcat home, the Applications folder, the Internal folder and the Logs folder.
     * The Mac uses a fixed path; other platforms ask DaemonUtils for it.
     */
    private final File dir360Works;
    /**
     * Tomcat home found or unpacked by scanTomcatDirs. It stays null until a scan succeeds, and
     * setupApplicationsDirectory copies conf and bin from it.
     */
    private File apacheTomcatDir;
    private File internalDir;

    /**
     * Tomcat's own management apps. They are excluded from deployment-info loading, from
     * testWebApp, and from every count of installed applications.
     */
    private final List<String> builtInApps = Arrays.asList("manager", "host-manager");
    /**
     * Replaced as a whole by scanApplications and never cleared in place, so a reader always sees
     * one complete scan. _undeployApplication and stopApplication still change the current map or
     * its entries directly.
     */
    private volatile Map<String, AppInfo> applications = new HashMap<String, AppInfo>();

    /**
     * Guards keepLooping and exitJvm, and is the monitor the main thread waits on in run() until
     * doShutdown notifies it.
     */
    private final Object loopLock = new Object();
    /**
     * Serializes control of the Tomcat process: startup in run(), stopTomcat, the runningTomcat
     * field and the first phase of installWar. Because synchronized is reentrant, the nested
     * stopTomcat calls made while this lock is held still go through.
     */
    private final Object clientLock = new Object();
    /**
     * Guards only currentStatus, so getInfo can report progress while a long operation holds
     * clientLock or the object monitor.
     */
    private final Object statusLock = new Object();
    /**
     * One shared instance that run() fills in and getInfo refreshes with the current status before
     * returning it.
     */
    private final DaemonInfo daemonInfo = new DaemonInfo();

    //whether the main loop is still running
    private boolean keepLooping = true;
    /**
     * Handle of the Tomcat process this JVM launched. startTomcat sets it after startup succeeds,
     * the waiter thread clears it when the process exits, and stopTomcat reads it to destroy a
     * process that ignored the stop command.
     */
    private Process runningTomcat;
    private String currentStatus;
    /**
     * Once true, readPassword returns at once, so the default Authenticator is installed only once
     * per process.
     */
    private boolean didReadPassword = false;
    /**
     * Overwritten on every setTomcatEnvVars call from JAVA_HOME, or from java.home when that
     * variable is unset.
     */
    private String javaHome;
    /**
     * Assigned only in the Windows branch of writeModProxy, just before it is used to build the
     * redirector's log_file line.
     */
    private File logDir;

    //whether the web server already maps the application's URL
    private volatile boolean urlMappedDirectly;
    /**
     * Set by parseWebServerConfig. Each flag is true only when an uncommented line loading
     * mod_proxy.so and another loading mod_proxy_ajp.so (or mod_proxy_http.so for the HTTP flag)
     * were both found.
     */
    private volatile boolean modProxyAJPSuported;
    private volatile boolean modProxyHttpSuported;


    /**
     * Main method used to start the daemon. In theory, you could start the daemon using jsvc
     * as well; to do that, you would startup with the class name of this class and call startService.
     *
     * @param args arguments, not used
     * @throws java.rmi.RemoteException
     *
     */
    public static void main(String[] args) throws RemoteException {
        // Blocks inside run() until a shutdown request ends the wait loop.
        startService(args);
    }

    public static void startService(String[] args) throws RemoteException {
        // Raises the RMI call logger to FINE so each incoming remote call is logged.
        Logger.getLogger("sun.rmi.server.call").setLevel(Level.FINE);
        log.info("startService() was called with params: " + Arrays.asList(args));
        // Constructing the object exports it over RMI right away. The static field is kept so
        // stopService can reach the same instance.
        daemon = new Daemon();

        daemon.run();
    }

    /**
     * Passes false to doShutdown, so run() stops Tomcat and returns without calling System.exit.
     */
    public static void stopService(String[] args) {
        log.info("stopService() was called with params: " + Arrays.asList(args));

        // doShutdown only flags and notifies; the actual Tomcat stop happens on the thread running
        // run().
        daemon.doShutdown(false);
    }

    /**
     * Constructor of this class. The instance is exported as a remote object on 127.0.0.1,
     * making it available to requests from this computer.
     *
     * @throws java.rmi.RemoteException if the object cannot be exported
     */
    protected Daemon() throws RemoteException {
        super(0, null, LOOPBACK_SOCKETS);
        if (isMac) {
            dir360Works = new File("/Library/360Works");
        } else {
            dir360Works = DaemonUtils.getWindows360dir();
        }
        // The applications directory always sits directly under the platform's base directory.
        applicationsDir = new File(dir360Works, APP_DIR_NAME);
    }

    /**
     * Runs the daemon.
     */
    void run() {
        // Order of startup: fill daemonInfo, install signal handlers, open RMI, then under
        // clientLock find Tomcat, stop any leftover copy, rebuild the base directory, start Tomcat
        // and scan; after that the thread only waits.
        log.info("360Works Tomcat Daemon version " + version + " is starting...");
        daemonInfo.version = version;
        daemonInfo.tomcatPort = TOMCAT_HTTP_PORT;
        daemonInfo.dir360Works = dir360Works;

        try {
            // On failure daemonAddress stays unset; startup goes on, since only clients read this
            // field.
            daemonInfo.daemonAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            log.log(Level.WARNING, "Could not set daemonAddress", e);
        }

        // Signal handling is Mac-only. Each of TERM, INT and HUP calls doShutdown(true), so the
        // main thread stops Tomcat and then exits the JVM.
        if (isMac) {
            try {
                SignalHandler signalHandler = new SignalHandler() {
                    public void handle(Signal sig) {
                        log.info(sig.getName() + " received");
                        doShutdown(true);
                    }
                };
                //on the mac, we handle shutdown requests via kill commands
                Signal.handle(new Signal("TERM"), signalHandler); //kill without arguments
                Signal.handle(new Signal("INT"), signalHandler); //received when you press ctrl-c in console
                Signal.handle(new Signal("HUP"), signalHandler); //kill -1

            } catch (Exception e) {
                log.log(Level.SEVERE, "Exception occurred while setting up signal handlers; isMac: " + isMac + "; OS Name is " + System.getProperty("os.name"), e);
            }
        }

        // RMI comes up before Tomcat, so clients can read status and startupError even when the
        // Tomcat startup below fails. setupRmi logs its own errors and never throws.
        setupRmi();

        // Holding clientLock for the whole startup keeps installWar and stopTomcat calls from
        // other threads waiting until Tomcat is up or has failed.
        synchronized (clientLock) {
            try {
                scanTomcatDirs();
                log.info("Pre-emptively stopping Tomcat on daemon launch");
                // Stopping first clears any Tomcat left over from an earlier run of the same base
                // directory before its configuration files are rewritten.
                stopTomcat(applicationsDir);
                log.info("Starting Tomcat on daemon launch");
                try {
                    // Rewrites conf and bin and creates a new random manager password, so a
                    // previous install's tomcat-users.xml is replaced on every daemon launch.
                    setupApplicationsDirectory(applicationsDir, apacheTomcatDir);
                } catch (IOException e) {
                    throw new ApplicationException("Applications directory could not be configured: " + e.toString(), e);
                }
                log.info("Starting Tomcat on daemon launch");
                startTomcat(applicationsDir);
                // The first scan also calls readPassword, which installs the Authenticator that
                // every later manager request depends on.
                scanApplications(false, null);
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Tomcat could not be started. The daemon will continue running to respond to status messages, but no applications will execute.", t);
                // Any failure is recorded instead of ending the process; clients can read it
                // through getInfo while the daemon keeps answering.
                daemonInfo.startupError = t;
            }

        }


        log.info("Startup finished; going into waiting mode");

        //wait until notified that the loop is going to end
        try {
            // The while loop re-checks keepLooping after each wake-up, so a spurious wake-up does
            // not end the daemon; only doShutdown clears the flag.
            synchronized (loopLock) {
                while (keepLooping) {
                    loopLock.wait();
                }
            }
        } catch (InterruptedException e) {
            log.log(Level.WARNING, "Daemon thread was interrupted; exiting", e);
        }

        log.info("Loop ended; exiting...");
        // Tomcat is stopped on every way out of the loop, including an interrupt, before the
        // process may exit.
        stopTomcat(applicationsDir);

        boolean exitJvm;
        // exitJvm is read under the same lock doShutdown writes it with, so the value from the
        // last shutdown request is the one honoured.
        synchronized (loopLock) {
            loopLock.notifyAll();
            exitJvm = this.exitJvm;
        }

        log.info("Exiting process");
        // Only a shutdown requested with true (remote shutdown or a signal) ends the JVM;
        // stopService leaves it running.
        if (exitJvm) {
            System.exit(0);
        }
    }


    /**
     * Asks the manager's list command for the deployed applications, builds one AppInfo per line,
     * optionally tests them over HTTP, and publishes the result as a new map. It is synchronized
     * on this, as are scanTomcatDirs and getApplications, so scans never overlap.
     */
    private synchronized void scanApplications(boolean testEachApp, @Nullable String
            individualTestApp) throws ApplicationException {
        //gets the current status
        log.info("Scanning application list...");
        // The manager URL needs authentication; readPassword installs the Authenticator that
        // answers its challenge.
        readPassword();

        try {
            //to scan Tomcat, we execute a command just like installWar does
            URLConnection connection = new URL("http://localhost:" + TOMCAT_HTTP_PORT + "/manager/list").openConnection();

            // The manager's reply is decoded as UTF-8 and read line by line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                // The first line is a status header and carries no application; it is only logged.
                String header = reader.readLine();
                log.fine("Header: " + header);

                //now, process each application in the list
                List<AppInfo> result = new LinkedList<AppInfo>();
                //pieces[0] == Webapp path
                //pieces[1] == running
                //pieces[2] == session count
                //pieces[3] == relative URL to webapp

                File webappsDir = new File(applicationsDir, "webapps");
                String eachLine;
                while ((eachLine = reader.readLine()) != null) {
                    // Each line splits on colons. For example "/shop:running:2:shop" gives name
                    // "shop", status running, 2 sessions, and a webapps subdirectory "shop".
                    String[] pieces = eachLine.split(":");

                    AppInfo appInfo = new AppInfo();
                    // substring(1) drops the leading slash of the context path.
                    appInfo.name = pieces[0].substring(1);

                    try {
                        // An unrecognized status is logged and the AppInfo keeps whatever status
                        // it had by default; the line is still added.
                        appInfo.status = AppInfo.Status.valueOf(pieces[1]);
                    } catch (IllegalArgumentException e) {
                        log.log(Level.SEVERE, "Unexpected status (" + pieces[1] + ")");
                    }

                    appInfo.sessionCount = Integer.valueOf(pieces[2]);
                    appInfo.applicationPath = pieces[3];

                    // Built-in apps get no deployment info because they carry no
                    // deployment.properties of their own.
                    if (!builtInApps.contains(appInfo.name)) {
                        try {
                            File contextDir = new File(webappsDir, appInfo.applicationPath);

                            File classDir = new File(contextDir, "WEB-INF/classes");
                            // The class loader sees only the app's WEB-INF/classes directory, so
                            // the lookup below finds deployment.properties only when it sits at
                            // the root of that directory.
                            ClassLoader cl = new URLClassLoader(new URL[]{classDir.toURL()});

                            // A missing file leaves deploymentInfo null. Any Throwable while
                            // loading it is logged and the application is still listed.
                            InputStream stream = cl.getResourceAsStream("deployment.properties");
                            if (stream != null) {
                                appInfo.deploymentInfo = new DeploymentInfo(stream);
                            } else {
                                log.info("Could not find deployment.properties in class directory " + classDir);
                            }
                        } catch (Throwable t) {
                            log.log(Level.WARNING, "Could not retrieve DeploymentInfo", t);
                        }
                    }
                    result.add(appInfo);
                }


                // A new map is built rather than cleared, so a map already returned by
                // getApplications keeps its earlier contents; it replaces the field once filled.
                Map<String, AppInfo> scanned = new HashMap<String, AppInfo>(result.size());

                for (AppInfo info : result) {
                    // An app is tested when every app is being tested, or when its name equals
                    // individualTestApp; built-in and stopped apps are never tested.
                    if (testEachApp || info.name.equals(individualTestApp)) {
                        if (!builtInApps.contains(info.name)) {
                            if (info.status != AppInfo.Status.stopped) {
                                try {
                                    testWebApp(info);
                                } catch (InterruptedException e) {
                                    log.info("Interrupted while testing application " + info.name + "; will skip tests");
                                    // After an interrupt, later entries are tested only when they
                                    // match individualTestApp; untested entries keep the status
                                    // from the manager.
                                    testEachApp = false;
                                }
                            }
                        }
                    }
                    scanned.put(info.name, info);
                }
                // The new map is published only after every line was parsed; an IOException leaves
                // the previous map in place.
                applications = scanned;
            } finally {
                // The reader is closed even when parsing fails. IOExceptions reach the outer catch
                // and become an ApplicationException.
                reader.close();
            }
        } catch (IOException e) {
            throw new ApplicationException("Could not scan list of applications: " + e.toString(), e);
        }
    }


    /**
     * Installs a WAR in five steps: check the name, undeploy any previous copy under clientLock,
     * PUT the WAR to the manager's deploy URL, add the web server mapping, then rescan and test
     * this one app. The web server is stopped before the change and restarted in the finally block
     * when a restart is needed.
     */
    public AppInfo installWar(String applicationName, URL warFileLocation, int byteLength) throws RemoteException, ApplicationException {
        log.info("installWar called with daemon version " + version + " for application " + applicationName + " from URL " + warFileLocation);
        // Rejects names that would escape webapps or conf/Catalina/localhost before any file or
        // URL is built from them.
        checkApplicationName(applicationName);
        InputStream in;

        log.info("Waiting for clientLock to become available...");
        boolean webServerNeedsRestart;
        synchronized (clientLock) {
            parseWebServerConfig(applicationName);
            // A restart is needed when the legacy config file still maps the name or the current
            // config does not yet map it directly. For example, an app already mapped in
            // httpd.conf and absent from the legacy file gives false, and the web server keeps
            // running.
            webServerNeedsRestart = isURLMappedInWPE(applicationName) || !urlMappedDirectly;
            log.info("webServerNeedsRestart: " + webServerNeedsRestart);

            readPassword();

            log.info("installWar: Setting up application directory");

            if (webServerNeedsRestart) {
                stopWebServer();
            }

            // permanentlyRemove is false, so the undeploy treats other apps as present and leaves
            // the shared IIS filter, dll and workers settings in place.
            _undeployApplication(applicationName, false);
        }

        // The upload runs outside clientLock, so status calls and other lock holders are not
        // blocked while the WAR streams.
        setStatus("Installing application " + applicationName);
        TomcatForwardingException tomcatException = null;
        try {
            // The context path becomes "/" plus the application name, so the app is served at that
            // path on the Tomcat HTTP port.
            String deployString = "http://localhost:" + TOMCAT_HTTP_PORT + "/manager/deploy?path=/" + applicationName;
            try {
                in = warFileLocation.openStream();

                URL deployUrl = new URL(deployString);
                HttpURLConnection connection = (HttpURLConnection) deployUrl.openConnection();
                connection.setRequestMethod("PUT");
                // byteLength must equal the exact number of bytes read from warFileLocation;
                // HttpURLConnection raises an IOException when the count written differs from the
                // fixed length.
                connection.setFixedLengthStreamingMode(byteLength);
                connection.setDoOutput(true);
                connection.setDoInput(true);

                OutputStream out = connection.getOutputStream();
                try {
                    IOUtils.writeInputToOutput(in, out, 8192);
                } catch (IOException e) {
                    IOException ioe = new IOException("Error while trying to write invoke URL " + deployUrl + "; " + e.toString());
                    ioe.initCause(e);
                    throw ioe;
                } finally {
                    in.close();
                    out.close();
                }

                // A response counts as success only when its body contains the manager's "Deployed
                // application" phrase; any other body becomes an ApplicationException carrying
                // that text.
                try {
                    InputStream result = connection.getInputStream();
                    try {
                        String uploadResult = IOUtils.inputStreamAsString(result);
                        log.info("uploadResult: " + uploadResult);
                        if (!uploadResult.contains("OK - Deployed application at context path")) {
                            throw new ApplicationException("Unable to install " + applicationName + ": " + uploadResult);
                        }
                    } finally {
                        result.close();
                    }
                } catch (IOException e) {
                    // An error status makes getInputStream throw, so the manager's explanation is
                    // read from the error stream instead.
                    throw new ApplicationException("Unable to install " + applicationName + " because of a Tomcat error: " + IOUtils.inputStreamAsString(connection.getErrorStream()));
                }
            } catch (FileNotFoundException e) {
                // On Windows, "Access is denied" while opening the WAR gets a message suggesting a
                // local copy; every other missing-file case gets the generic message.
                if (!isMac && e.getMessage().contains("Access is denied")) {
                    String message = "Could not read the application installation file. If this is on a network volume, try copying it to a local drive.";
                    log.log(Level.SEVERE, message, e);
                    throw new ApplicationException(message, e);
                } else {
                    String message = "Could not install application because of an error: " + e.toString();
                    log.log(Level.SEVERE, message, e);
                    throw new ApplicationException(message, e);
                }
            } catch (IOException e) {
                String message = "Error occurred while trying to deploy application at URL " + deployString + ": " + e.toString();
                log.log(Level.SEVERE, message, e);
                throw new ApplicationException(message, e);
            }


            try {
                // The map still holds the state after the earlier undeploy's rescan.
                // doOtherAppsExist is true when the URL is already mapped or any non-built-in app
                // remains, and false on a first install, which lets writeModProxy register the IIS
                // filter and vdir.
                HashSet<String> ourApps = new HashSet<String>(applications.keySet());
                ourApps.removeAll(builtInApps);
                // A TomcatForwardingException does not fail the install; it is attached to the
                // returned AppInfo so the client can report forwarding separately.
                writeModProxy(true, applicationName, urlMappedDirectly || ourApps.size() > 0);
            } catch (TomcatForwardingException e) {
                tomcatException = e;
                log.log(Level.WARNING, "Could not enable TomcatForwarding", e);
            } catch (IOException e) {
                String message = "Could not configure web server forwarding because of an error: " + e.toString();
                log.log(Level.SEVERE, message, e);
                throw new ApplicationException(message, e);
            }
        } finally {
            // The web server is restarted whenever it was stopped above, whether the deploy and
            // mapping succeeded or threw.
            if (webServerNeedsRestart)
                startWebServer();

            setStatus(null);
        }

        //an expensive operation
        scanApplications(false, applicationName);
        // The rescan tests only this application, so its status, URL and warning come from
        // testWebApp; forwardingException is then attached to the fresh entry.
        AppInfo result = applications.get(applicationName);
        result.forwardingException = tomcatException;
        log.info("Finished installWar " + applicationName);
        return result;
    }


    /**
     * Starts a deployed app through the manager's start URL. The empty-bodied lock acquisition
     * waits for any current clientLock holder, such as a running install, before the request goes
     * out.
     */
    public @Nullable AppInfo startApplication(String name) throws ApplicationException {
        setStatus("Starting application " + name);

        log.info("Waiting for clientLock to become available...");
        int timeoutSeconds;
        synchronized (clientLock) {
            timeoutSeconds = 15;
        }
        //this operation also gets handled entirely by Tomcat
        //note that the path starts with a slash, but we do not
        try {
            // The read timeout is 15 seconds. The rescan then tests this app, and its entry is
            // marked running because the manager reported OK.
            executeUrl("http://localhost:" + TOMCAT_HTTP_PORT + "/manager/start?path=/" + name, timeoutSeconds * 1000);
            scanApplications(false, name);
            AppInfo appInfo = applications.get(name);
            if (appInfo != null) {
                appInfo.status = AppInfo.Status.running;
            }

            log.info("Finished startApplication " + name);
            return appInfo;
        } catch (SocketTimeoutException e) {
            throw new ApplicationException("The application did not start after " + timeoutSeconds + " seconds. Contact 360Works for support.");
        } finally {
            setStatus(null);
        }
    }

    /**
     * Stops an app through the manager with a 10-second read timeout. There is no rescan: the
     * cached entry, if any, is marked stopped in place and returned, or null when the name is
     * unknown.
     */
    public @Nullable AppInfo stopApplication(String name) throws ApplicationException {
        setStatus("Stopping application " + name);
        log.info("Waiting for clientLock to become available...");
        int timeoutSeconds;
        synchronized (clientLock) {
            timeoutSeconds = 10;
        }
        //this operation also gets handled entirely by Tomcat
        //note that the path starts with a slash, but we do not
        try {
            // executeUrl throws unless the manager's reply starts with "OK - ", so the status
            // below changes only after a confirmed stop.
            executeUrl("http://localhost:" + TOMCAT_HTTP_PORT + "/manager/stop?path=/" + name, timeoutSeconds * 1000);
            AppInfo info = applications.get(name);
            if (info != null) {
                info.status = AppInfo.Status.stopped;
            }
            log.info("Finished stopApplication " + name);
            return info;
        } catch (SocketTimeoutException e) {
            throw new ApplicationException("The application " + name + " did not shut down after " + timeoutSeconds + " seconds. You will have to remove it completely to stop it.");
        } finally {
            setStatus(null);
        }
    }

    /**
     * Removes an app for good, then restarts the web server so the removed mapping takes effect.
     * Returns true when no non-built-in applications remain.
     */
    public boolean undeployApplication(String name) {
        log.info("User called undeployApplication for application " + name + " with daemon version " + version);
        // Refreshes urlMappedDirectly and the proxy module flags that writeModProxy uses inside
        // the undeploy.
        parseWebServerConfig(name);
        boolean result = _undeployApplication(name, true);

        // The restart is best effort: a failure is logged and the undeploy result is still
        // returned.
        try {
            stopWebServer();
            startWebServer();
        } catch (ApplicationException e) {
            log.info("Could not restart web server. This is not important");
        }
        log.info("Finished undeployApplication " + name);
        return result;
    }

    /**
     * Removes an application through the manager and, when files are left behind, stops Tomcat,
     * deletes webapps/name, name.war and the context XML by hand, and starts it again. It then
     * removes the web server mapping and returns whether no non-built-in apps remain.
     */
    private boolean _undeployApplication(String name, boolean permanentlyRemove) {
        checkApplicationName(name);
        setStatus("Undeploying application " + name);
        //Tomcat takes care of removing the application from its configuration and memory
        log.info("Waiting for clientLock to become available...");
        // The empty block waits until the current clientLock holder finishes before undeploying;
        // the lock is released at once. When called from installWar the lock is already held, and
        // reentry makes this a no-op.
        synchronized (clientLock) {
        }

        //the files that might still be present are webapps/name, webapps/name.war, and conf/Catalina/localhost/name.xml
        try {
            File webapps = new File(applicationsDir, "webapps");
            File classDir = new File(webapps, name);
            File warFile = new File(webapps, name + ".war");
            File contextFile = new File(applicationsDir, "conf/Catalina/localhost/" + name + ".xml");


            boolean didUndeploySuccessfully;
            try {
                // Uses a 15-second read timeout. The entry is removed from the map right after the
                // manager confirms, before any file checks.
                executeUrl("http://localhost:" + TOMCAT_HTTP_PORT + "/manager/undeploy?path=/" + name, 15000);

                applications.remove(name);

                // Leftover class directories or WAR files mean the manager's undeploy was
                // incomplete, so the manual path below is used.
                if (classDir.exists() || warFile.exists()) {
                    if (classDir.exists()) {
                        log.info("Class directory at " + classDir + " was not removed by undeploy command");
                    }

                    if (warFile.exists()) {
                        log.info("WAR file at " + warFile + " was not removed by undeploy command");
                    }

                    didUndeploySuccessfully = false;
                } else if (contextFile.exists()) {
                    log.info("Context.xml file was left over at " + contextFile.getAbsolutePath() + "; will attempt to remove");
                    // When only the context XML remains, the undeploy counts as successful exactly
                    // when that file can be deleted.
                    didUndeploySuccessfully = contextFile.delete();
                } else {
                    didUndeploySuccessfully = true;
                }
            } catch (Exception e) {
                // The manager reports "No context exists for path" when the app was not deployed;
                // that counts as already undeployed.
                if (e.getMessage().contains("No context exists for path")) {
                    didUndeploySuccessfully = true;
                } else {
                    log.log(Level.INFO, "Error while trying to undeploy using manager; will shut down Tomcat to undeploy", e);
                    didUndeploySuccessfully = false;
                }
            }

            try {
                // Manual path: stop Tomcat, delete the three files, start Tomcat. Each failed
                // delete is only logged; an ApplicationException from the restart is caught and
                // logged below.
                if (!didUndeploySuccessfully) {
                    log.info("Undeploying via the manager HTTP interface did not work; will stop Tomcat and manually delete the files");
                    stopTomcat(applicationsDir);
                    if (!IOUtils.deleteRecursive(classDir)) {
                        log.warning("Could not delete " + classDir + " even with Tomcat shut down");
                    }
                    if (!IOUtils.deleteRecursive(warFile)) {
                        log.warning("Could not delete " + warFile + " even with Tomcat shut down");
                    }
                    if (!IOUtils.deleteRecursive(contextFile)) {
                        log.warning("Could not delete " + contextFile + " even with Tomcat shut down");
                    }
                    log.info("Files have been deleted; starting Tomcat back up");
                    startTomcat(applicationsDir);
                } else {
                    log.info("Undeploying via the manager HTTP interface worked");
                }
                // Rescans without tests so the map and the count of remaining apps reflect the
                // final state.
                scanApplications(false, null);
            } catch (ApplicationException e) {
                log.log(Level.SEVERE, "Error while trying to undeploy application. We will ignore this error, but we should really shut down Tomcat and remove the application.", e);
            }

            HashSet<String> ourApps = new HashSet<String>(applications.keySet());
            ourApps.removeAll(builtInApps);
            log.info("After undeploying, remaining 360Works applications are: " + ourApps);

            // zeroApps is true when only built-in apps remain.
            boolean zeroApps = ourApps.size() == 0;
            try {
                // For example, installWar passes permanentlyRemove false, giving true whatever the
                // count, so the shared IIS settings survive; a permanent undeploy of the last app
                // gives false and removes them.
                boolean doOtherAppsExist = !permanentlyRemove || !zeroApps;
                writeModProxy(false, name, doOtherAppsExist);
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to remove application mapping from mod_proxy file. This is not that harmful.", e);
            }

            // The return value reports whether any non-built-in app remains, not whether the
            // undeploy succeeded.
            return zeroApps;
        } finally {
            setStatus(null);
        }
    }

    /**
     * Rejects CR or LF, because names are written as whole lines into config files. It also
     * rejects any name whose directory, WAR file or context XML would resolve outside its parent
     * folder, for example "../conf", whose webapps path canonicalizes next to webapps instead of
     * inside it.
     */
    private void checkApplicationName(String name) {
        if (name.indexOf('\n') != -1 || name.indexOf('\r') != -1) {
            throw new IllegalArgumentException("Invalid application name: " + name);
        }
        try {
            File webapps = new File(applicationsDir, "webapps");
            File localhostConf = new File(applicationsDir, "conf/Catalina/localhost");
            if (!isInside(webapps, new File(webapps, name))
                    || !isInside(webapps, new File(webapps, name + ".war"))
                    || !isInside(localhostConf, new File(localhostConf, name + ".xml"))) {
                throw new IllegalArgumentException("Invalid application name: " + name);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid application name: " + name, e);
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test.
     */
    private static boolean isInside(File base, File file) throws IOException {
        // The trailing separator stops a sibling with a longer name from passing. For example,
        // with base /x/webapps, the path /x/webapps2/a does not start with "/x/webapps/".
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Sends a GET to a manager URL and requires a reply body starting "OK - ". A
     * SocketTimeoutException is rethrown as is, so callers can report a timeout; any other
     * IOException is wrapped with the URL.
     */
    private void executeUrl(String urlString, int timeoutMilliseconds) throws ApplicationException, SocketTimeoutException {
        //both the installation and the uninstallation can just be done with a Tomcat manager URL

        readPassword();
        try {
            URL url = new URL(urlString);
            log.info("Executing URL: " + url);

            // Only the read timeout is set; the Authenticator from readPassword answers the
            // manager's authentication challenge.
            URLConnection connection = url.openConnection();
            connection.setReadTimeout(timeoutMilliseconds);
            InputStream stream = connection.getInputStream();
            try {
                String result = IOUtils.inputStreamAsString(stream);
                // Any other reply, such as a FAIL message, becomes the ApplicationException's
                // message, which _undeployApplication inspects for "No context exists for path".
                if (!result.startsWith("OK - ")) {
                    throw new ApplicationException(result);
                }
            } finally {
                stream.close();
            }
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            throw new ApplicationException("Could not execute URL " + urlString, e);
        }
    }


    private void setupRmi() {
        //set up the RMI registry so that others can access this class
        try {
            //this ensures that the RMI client will always communicate using 127.0.0.1
            String hostnamePropertyKey = "java.rmi.server.hostname";
            System.setProperty(hostnamePropertyKey, "127.0.0.1");
            log.info(hostnamePropertyKey + " is set to " + System.getProperty(hostnamePropertyKey));

            Logger.getLogger("sun.rmi.server.call").setLevel(Level.FINE);
            // The registry uses the same loopback factory, so lookups are only possible from this
            // computer.
            Registry registry = LocateRegistry.createRegistry(RMI_PORT, null, LOOPBACK_SOCKETS);
            // bind throws when the name is already bound in this registry; the catch below then
            // logs the failure.
            registry.bind(RemoteDaemon.class.getName(), this);
            log.log(Level.INFO, "Bound " + RemoteDaemon.class.getName() + " to port " + RMI_PORT + "; RemoteDaemon is ready to receive requests.");
        } catch (Exception e) {
            log.log(Level.SEVERE, "Could not enable RMI for management. Tomcat applications will be started, but cannot be started or stopped using the admin panel.", e);
            //ignore the RMI setup error, there's nothing we can do about it
        }
    }

    /**
     * Launches catalina with "run" so Tomcat stays in the foreground as a child process. Its
     * merged output is read until the startup marker appears, then drained by a background thread
     * while a second thread waits for the process to end.
     */
    private void startTomcat(File baseDir) throws ApplicationException {
        log.info("Starting Tomcat at " + baseDir);

        // The script path is built from applicationsDir, while baseDir supplies the environment
        // and the working directory.
        String[] commands = new String[]{
                new File(applicationsDir.getAbsolutePath(), isMac ? "bin/catalina.sh" : "bin/catalina.bat").getAbsolutePath(),
                "run"
        };

        ProcessBuilder builder = new ProcessBuilder();
        // Chooses JAVA_HOME or JRE_HOME for the child process from the daemon's own Java location.
        setTomcatEnvVars(baseDir, builder.environment());

        builder.command(commands);
        // The child starts in the base directory's bin folder.
        builder.directory(new File(baseDir, "bin"));
        //if you don't redirect error stream here, the stderr stream of the Process will return
        //a blank stream
        builder.redirectErrorStream(true);
        final Process tomcatProcess;

        final InputStream in;
        String startupMessage;
        boolean didStartSuccessfully;
        try {
            log.info("Starting Tomcat with environment vars: " + builder.environment());
            // The output loop below runs on the calling thread, so this method blocks until Tomcat
            // prints its startup marker or closes its output.
            tomcatProcess = builder.start();
            in = tomcatProcess.getInputStream();
            startupMessage = "";

            //when Tomcat has started, it writes "Server startup in"
            //if this doesn't appear, it wasn't started properly
            byte[] buffer = new byte[8192];
            // Chunks are appended before the check, so a marker split across two reads is still
            // found. If output ends before the marker, didStartSuccessfully stays false and an
            // ApplicationException is thrown with everything printed so far.
            didStartSuccessfully = false;
            while (true) {
                int bytesRead;
                if ((bytesRead = in.read(buffer)) == -1) {
                    break;
                }
                String s = new String(buffer, 0, bytesRead, "utf-8");
                log.log(Level.INFO, s);
                startupMessage += s;
                if (startupMessage.contains("Server startup in")) {
                    didStartSuccessfully = true;
                    break;
                }
            }

        } catch (IOException e) {
            throw new ApplicationException("Could not start Tomcat", e);
        }

        // Because stderr is merged into stdout, Tomcat's error output is part of this message.
        if (!didStartSuccessfully) {
            throw new ApplicationException("Could not start Tomcat successfully. Startup message: " + startupMessage);
        }


        //we create a thread to read output from the tomcat process so that it doesn't block
        StreamReaderThread readerThread = new StreamReaderThread(in) {
            // With logOutput false, chunks after startup are read and discarded; reading them
            // keeps Tomcat from blocking on a full output pipe.
            boolean logOutput = false;

            @Override
            protected void receivedChunk(byte[] buffer, int readSize) throws UnsupportedEncodingException {
                if (logOutput) {
                    log.log(Level.INFO, new String(buffer, 0, readSize, "utf-8"));
                }
            }
        };
        readerThread.start();
        // runningTomcat is published under clientLock, the same lock stopTomcat and the waiter
        // thread use.
        synchronized (clientLock) {
            runningTomcat = tomcatProcess;
        }
        log.info("Started Tomcat successfully at " + baseDir);

        //we have to create a thread to wait for the process to end
        //the reason is that if tomcat is ending on its own, we want to know about it
        Thread tomcatThread = new Thread("Tomcat thread") {
            // The waiter thread notices when Tomcat exits on its own, clears runningTomcat and
            // closes the output stream, logging the exit code.
            @Override
            public void run() {
                try {
                    int exitCode = tomcatProcess.waitFor();
                    synchronized (clientLock) {
                        runningTomcat = null;
                        in.close();
                        log.info("Tomcat process completed with exit code " + exitCode);
                    }
                } catch (InterruptedException e) {
                    log.log(Level.WARNING, "Interrupted while waiting for Tomcat process", e);
                } catch (IOException e) {
                    log.log(Level.WARNING, "Error while closing input stream from process", e);
                }
            }
        };
        tomcatThread.start();
    }

    /**
     * Remote entry point. getClientHost throws when not called through RMI, and the host is then
     * logged as "<unknown>".
     */
    public void stopTomcat() throws RemoteException {
        String clientHost;
        try {
            clientHost = getClientHost();
        } catch (Exception e) {
            clientHost = "<unknown>";
        }
        log.info("stopTomcat() called from RMI client " + clientHost);

        stopTomcat(applicationsDir);
    }

    /**
     * Remote entry point. A start failure is logged with its cause and rethrown with only the
     * message text.
     */
    public void startTomcat() throws RemoteException, ApplicationException {
        String clientHost;
        try {
            clientHost = getClientHost();
        } catch (Exception e) {
            clientHost = "<unknown>";

        }
        log.info("startTomcat() called from RMI client " + clientHost);

        try {
            startTomcat(applicationsDir);
        } catch (ApplicationException e) {
            log.log(Level.SEVERE, "Could not start Tomcat", e);
            throw new ApplicationException("Could not start Tomcat because of an error: " + e.getMessage());
        }
    }

    /**
     * Stops Tomcat in three stages under clientLock: run catalina stop, destroy the child process
     * if it is still alive, then repeatedly hard-kill any java process whose command line includes
     * the base directory for up to 15 seconds. Returns false when such processes were still listed
     * at the last check.
     */
    private boolean stopTomcat(File baseDir)  {
        log.info("Stopping Tomcat at " + baseDir);
        log.info("Wating for clientLock...");
        Collection<String> pids = null;
        // Holding clientLock keeps startTomcat's publish step and the waiter thread from changing
        // runningTomcat during the stop.
        synchronized (clientLock) {
            //first, I attempt to shut down the Tomcat process using the catalina stop command
            File binDir = new File(baseDir, "bin");
            File catalinaScript;
            if (isMac) {
                catalinaScript = new File(binDir, "catalina.sh");
            } else {
                catalinaScript = new File(binDir, "catalina.bat");
            }

            // The stop script exists only after setupApplicationsDirectory has copied it, so on a
            // fresh install this stage is skipped.
            if (catalinaScript.exists()) {
                log.info("Using stop command");
                String[] commands = new String[]{catalinaScript.getAbsolutePath(), "stop"};
                ProcessBuilder builder = new ProcessBuilder();
                builder.directory(binDir);
                builder.redirectErrorStream(true);
                setTomcatEnvVars(baseDir, builder.environment());
                builder.command(commands);
                try {
                    log.info("Stopping Tomcat with environment vars: " + builder.environment());
                    Process stopProcess = builder.start();
                    // All output is read before waitFor. Empty output means a normal stop, and
                    // "Connection refused" means Tomcat was not listening on its stop port.
                    String stopResult = IOUtils.inputStreamAsString(stopProcess.getInputStream());
                    if (stopResult.length() == 0) {
                        log.info("Tomcat was stopped normally, and did not return any output");
                    } else if (stopResult.contains("Connection refused")) {
                        log.info("Received a connection refused message while trying to stop Tomcat - that means it wasn't running to start with.");
                    } else {
                        log.info("Tomcat stop result: " + stopResult);
                    }
                    stopProcess.waitFor();
                } catch (InterruptedException e) {
                    log.log(Level.WARNING, "We were interrupted while waiting for Tomcat to shut down; we will do a hard kill on the process instead.", e);
                } catch (IOException e) {
                    log.log(Level.WARNING, "An IOException occurred while attempting to shut Tomcat down gracefully; we will do a hard kill on the process instead.", e);
                }
            }

            // exitValue throws when the process is still alive, which sends control to destroy and
            // waitFor.
            if (runningTomcat != null) {
                try {
                    runningTomcat.exitValue();
                    log.info("Tomcat process was ended gracefully");
                } catch (Exception e) {
                    log.info("Tomcat process did not end gracefully; will attempt to destroy the process that we created");
                    runningTomcat.destroy();
                    try {
                        runningTomcat.waitFor();
                    } catch (InterruptedException e1) {
                        log.log(Level.WARNING, "Interrupted while waiting for Tomcat to shut down", e1);
                    }
                }
            }

            //the Java process might still be running
            //kill any Java processes running against the base directory
            short secondsToTry = 15;
            // Deadline for the hard-kill loop: 15 seconds from now.
            long tryUntil = System.currentTimeMillis() + secondsToTry * 1000;
            // Clears any pending interrupt so the Thread.sleep below does not throw at once and
            // skip the kill loop.
            Thread.interrupted();
            try {
                while (true) {
                    // The process listing is redone each pass; an empty result ends the loop with
                    // success.
                    pids = ProcessUtils.findPids("java", baseDir.getAbsolutePath());
                    if (pids.size() == 0) {
                        break;
                    } else {
                        log.info("Tomcat process is still running with pid " + pids + "; executing a hard kill command to end the process.");
                        // The deadline is checked only when processes remain, so a timeout leaves
                        // pids non-empty and the method returns false.
                        if (System.currentTimeMillis() > tryUntil) {
                            log.warning("Not able to stop Tomcat " + secondsToTry + " seconds after hard-kill request.");
                            break;
                        }

                        //actually do the kill loop
                        for (String pid : pids) {
                            try {
                                String killResult;
                                // The Mac uses kill -9; other platforms use taskkill with /f. A
                                // failure for one pid is logged and the remaining pids are still
                                // tried.
                                if (isMac) {
                                    killResult = new String(ProcessUtils.doShellCommand(new String[]{"kill", "-9", pid}, null, null), "utf-8");
                                } else {
                                    killResult = new String(ProcessUtils.doShellCommand(new String[]{"taskkill", "/pid", pid, "/f"}, null, null), "utf-8");
                                }

                                if (killResult != null && killResult.length() > 0) {
                                    log.info("Kill result for pid " + pid + ": " + killResult);
                                } else {
                                    log.log(Level.WARNING, "Result of attempting to kill pid " + pid + ": " + killResult);
                                }
                            } catch (ProcessExecutionException e) {
                                log.log(Level.WARNING, "Could not kill tomcat pid " + pid, e);
                            }
                        }

                        // Gives the killed processes a second to disappear before listing again.
                        Thread.sleep(1000);
                    }
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Attempt for hard-stop Tomcat on Windows failed", e);
            }
        }

        // pids holds the last listing; null means the loop never ran.
        if (pids != null && pids.size() > 0) {
            log.info("Unable to stop; Tomcat processes " + pids + " are still running. Returning.");
            return false;
        } else {
            log.info("Stopped successfully; returning");
            return true;
        }
    }

    /**
     * Tells catalina which Java to use. For example, a path containing "jdk" is set as JAVA_HOME;
     * any other path, such as a bare JRE, is set as JRE_HOME.
     */
    private void setTomcatEnvVars(File baseDir, Map<String, String> map) {
        javaHome = System.getenv("JAVA_HOME");
        if (javaHome == null)
            javaHome = System.getProperty("java.home");

        if (javaHome.contains("jdk")) {
            log.info("Setting JAVA_HOME to " + javaHome);
            map.put("JAVA_HOME", javaHome);
        } else {
            log.info("Setting JRE_HOME to " + javaHome);
            map.put("JRE_HOME", javaHome);
        }

        if (isMac) {
        }
    }

    /**
     * Copies the current status into the shared daemonInfo under statusLock and returns that same
     * object.
     */
    public DaemonInfo getInfo() throws RemoteException {
        synchronized (statusLock) {
            daemonInfo.currentStatus = currentStatus;
        }
        return daemonInfo;
    }


    /**
     * Makes sure the base directory is usable, finds a Tomcat home inside it, downloading and
     * unpacking one when none exists, and creates the Applications directory.
     */
    public synchronized void scanTomcatDirs() throws ApplicationException {
        //I perform a filesystem scan to do all this, which is much lighter-weight than asking Tomcat
        log.info("Received command to scan Tomcat directories");

        try {
            // A base directory that cannot be made ready stops the scan with an
            // ApplicationException.
            IOUtils.ensureDirectoryIsReady(dir360Works);
        } catch (FileNotFoundException e) {
            throw new ApplicationException("Daemon cannot run because the directory at " + dir360Works + " is not accessible.", e);
        }

        //the first apache-tomcat directory found is used; if none is found, Tomcat is downloaded
        apacheTomcatDir = null;
        boolean didDownload = false;
        // At most two passes: one listing, one download and unzip, then a second listing; a second
        // empty listing throws.
        do {
            // A candidate must have a name starting with "apache-tomcat" and contain
            // bin/catalina.sh, on every platform. With several matches, the first in listing order
            // is used.
            File[] candidates = dir360Works.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.getName().startsWith("apache-tomcat") && new File(pathname, "bin/catalina.sh").exists();
                }
            });
            if (candidates != null && candidates.length > 0) {
                apacheTomcatDir = candidates[0];
            }

            if (apacheTomcatDir == null) {
                if (didDownload) {
                    throw new ApplicationException("Download Apache Tomcat to " + dir360Works + " failed for an unknown reason.");
                }
                setStatus("Downloading Apache Tomcat");
                try {
                    // Downloads a fixed Tomcat zip over HTTPS and unpacks it into the base
                    // directory, where the next pass looks for it.
                    URL downloadUrl = new URL("https://archive.apache.org/dist/tomcat/tomcat-6/v6.0.36/bin/apache-tomcat-6.0.36.zip");
                    ZipInputStream stream;
                    try {
                        stream = new ZipInputStream(new BufferedInputStream(downloadUrl.openStream()));
                    } catch (IOException e) {
                        throw new ApplicationException("Could not download Apache Tomcat from " + downloadUrl + "; installation cannot proceed.");
                    }
                    try {
                        IOUtils.unzipStream(stream, dir360Works);
                    } finally {
                        stream.close();
                    }

                    // Set only after the unzip succeeded; the loop then lists the directory again.
                    didDownload = true;
                } catch (IOException e) {
                    throw new ApplicationException("An error occurred while trying to download and install Apache Tomcat: " + e.toString(), e);
                }
            }
        } while (apacheTomcatDir == null);

        // The base directory for Tomcat is created when absent; its subfolders are made later by
        // setupApplicationsDirectory.
        if (!applicationsDir.exists()) {
            if (!applicationsDir.mkdirs()) {
                throw new ApplicationException("Could not create Applications directory at " + applicationsDir);
            }
        }

        log.info("Scan completed; Apache tomcat directory is at " + apacheTomcatDir);
    }

    /**
     * Builds the Tomcat base directory from the Tomcat home: copies conf, creates bin, logs, temp,
     * webapps, work and conf/Catalina/localhost, writes customized server.xml, context files and
     * tomcat-users.xml from classpath resources, copies the startup scripts, then confirms the new
     * password can be read.
     */
    private void setupApplicationsDirectory(File tomcatBaseDir, File tomcatHomeDir) throws IOException, ApplicationException {
        log.info("setupApplicationsDirectory was called with tomcatBaseDir " + tomcatBaseDir + " and tomcatHomeDir " + tomcatHomeDir);
        //Tomcat can only be started when the /Applications directory is set up
        setStatus("Copying Tomcat config files to Applications directory");
        //first, copy the tomcat base directory files to Applications
        File confSrcDir = new File(tomcatHomeDir, "conf");
        // binSrc and confSrcDir come from the home directory; the Dest and other files point into
        // the base directory.
        File binSrc = new File(tomcatHomeDir, "bin");
        File confDestDir = new File(tomcatBaseDir, "conf");
        File webappsDestDir = new File(tomcatBaseDir, "webapps");
        File binDest = new File(tomcatBaseDir, "bin");
        File logs = new File(tomcatBaseDir, "logs");
        File temp = new File(tomcatBaseDir, "temp");
        File work = new File(tomcatBaseDir, "work");

        //make all these directories that don't already exist
        if (!binDest.exists() && !binDest.mkdir()) {
            log.warning("Could not create bin directory at " + binDest);
        }

        // Copies the home's conf into the base before the customized files below are written over
        // it.
        IOUtils.copyDirectory(confSrcDir, confDestDir);

        if (!logs.exists() && !logs.mkdir()) {
            log.warning("Could not create logs directory at " + logs);
        }
        if (!temp.exists() && !temp.mkdir()) {
            log.warning("Could not create temp directory at " + temp);
        }
        if (!webappsDestDir.exists() && !webappsDestDir.mkdir()) {
            log.warning("Could not create webapps directory at " + webappsDestDir);
        }
        if (!work.exists() && !work.mkdir()) {
            log.warning("Could not create work directory at " + work);
        }

        // Per-application context XML files live here; checkApplicationName and the undeploy code
        // use the same conf/Catalina/localhost path.
        File catalinaConf = new File(confDestDir, "Catalina");
        File localhostConf = new File(catalinaConf, "localhost");
        if (!localhostConf.exists() && !localhostConf.mkdirs()) {
            log.warning("Could not create conf/Catalina/localhost directory at " + localhostConf);
        }

        // chmod acts only on the Mac. Group write on webapps and logs, and write for everyone on
        // temp and work, let processes other than the daemon's user write there.
        try {
            chmod(webappsDestDir, "g+w", true);
            chmod(localhostConf, "g+w", false);
            chmod(logs, "g+w", true);
            chmod(temp, "a+rw", true);
            chmod(work, "a+rw", true);
        } catch (ProcessExecutionException e) {
            log.log(Level.WARNING, "Could not set permissions on catalina directories. This usually only occurs during development", e);
        }

        //use the same file names as tomcat, with our customized contents
        copyTextResourceNamed("server.xml", confDestDir,
                "[TOMCAT_HTTP_PORT]", String.valueOf(TOMCAT_HTTP_PORT),
                "[TOMCAT_AJP_PORT]", String.valueOf(TOMCAT_AJP_PORT),
                "[TOMCAT_STOP_PORT]", String.valueOf(TOMCAT_STOP_PORT)
        );
        // Both script variants are copied on every platform; catalina picks the one matching its
        // own script type.
        copyResourceNamed("setenv.sh", binDest);
        copyResourceNamed("setenv.bat", binDest);
        // The manager and host-manager contexts point at the home directory's webapps, so those
        // apps run from the Tomcat home and not from the base webapps folder.
        copyTextResourceNamed("manager.xml", localhostConf,
                "[path]", new File(tomcatHomeDir, "webapps/manager").getAbsolutePath()
        );
        copyTextResourceNamed("host-manager.xml", localhostConf,
                "[path]", new File(tomcatHomeDir, "webapps/host-manager").getAbsolutePath()
        );

        //the tomcat-users file needs a manager user or the URL manager doesn't work
        //the password is random
        copyTextResourceNamed("tomcat-users.xml", confDestDir,
                "[password]", UUID.randomUUID().toString()
        );

        // The scripts are copied from the Tomcat home, then made executable below.
        IOUtils.copyFile(new File(binSrc, "catalina.sh"), new File(binDest, "catalina.sh"));
        IOUtils.copyFile(new File(binSrc, "catalina.bat"), new File(binDest, "catalina.bat"));
        IOUtils.copyFile(new File(binSrc, "startup.sh"), new File(binDest, "startup.sh"));
        IOUtils.copyFile(new File(binSrc, "startup.bat"), new File(binDest, "startup.bat"));
        IOUtils.copyFile(new File(binSrc, "shutdown.sh"), new File(binDest, "shutdown.sh"));
        IOUtils.copyFile(new File(binSrc, "shutdown.bat"), new File(binDest, "shutdown.bat"));
        IOUtils.copyFile(new File(binSrc, "setclasspath.sh"), new File(binDest, "setclasspath.sh"));
        IOUtils.copyFile(new File(binSrc, "setclasspath.bat"), new File(binDest, "setclasspath.bat"));

        //make all contents of the bin directory executable
        try {
            // Both the home and base bin folders get a+x, so either set of scripts can be run on
            // the Mac.
            chmod(binSrc, "a+x", true);
            chmod(binDest, "a+x", true);
        } catch (ProcessExecutionException e) {
            log.log(Level.WARNING, "Could not set permissions on catalina bin directories. This usually only occurs during development", e);
        }

        // Proves that the tomcat-users.xml just written contains a readable manager password; a
        // failure here becomes a clearer ApplicationException.
        try {
            readPassword();
        } catch (ApplicationException e) {
            throw new ApplicationException("Unable to read password from tomcat-users.xml file, even though we just wrote it");
        }
    }

    /**
     * A null status clears the text that getInfo reports; every change is also logged.
     */
    private void setStatus(@Nullable String newStatus) {
        log.info(newStatus == null ? " Status was cleared" : newStatus);
        synchronized (statusLock) {
            currentStatus = newStatus;
        }
    }

    /**
     * Runs /bin/chmod, with -R when recursive, on the Mac and does nothing elsewhere.
     * ProcessExecutionException passes through; any other exception is wrapped in a
     * RuntimeException.
     */
    private void chmod(File whichFile, String mode, boolean recursive) throws ProcessExecutionException {
        if (isMac) {
            try {
                String[] args;
                if (recursive) {
                    args = new String[]{"/bin/chmod", "-R", mode, whichFile.getAbsolutePath()};
                } else {
                    args = new String[]{"/bin/chmod", mode, whichFile.getAbsolutePath()};
                }
                ProcessUtils.doShellCommand(args, null, null);
            } catch (ProcessExecutionException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * The resource name is relative, so getResourceAsStream resolves it in this class's package. A
     * directory destination gets a file named after the resource; a missing resource throws
     * FileNotFoundException before any file is created.
     */
    private File copyResourceNamed(String resource, File destination) throws IOException {
        InputStream input = getClass().getResourceAsStream(resource);
        if (input == null) {
            throw new FileNotFoundException("Could not locate resource " + resource);
        }

        // Only the last path element of the resource name becomes the file name.
        if (destination.isDirectory()) {
            String filename = new File(resource).getName();
            destination = new File(destination, filename);
        }
        FileOutputStream output = new FileOutputStream(destination);
        try {
            IOUtils.writeInputToOutput(input, output, 8192);
        } finally {
            input.close();
            output.close();
        }
        return destination;
    }


    /**
     * Copies a text resource as UTF-8 after applying substitutions, given as alternating
     * placeholder and value. For example "[TOMCAT_HTTP_PORT]", "42424" replaces every occurrence
     * of that placeholder with 42424.
     */
    private File copyTextResourceNamed(String resource, File destination, String... substitutions) throws IOException {
        if (destination.isDirectory()) {
            String filename = new File(resource).getName();
            destination = new File(destination, filename);
        }

        // The destination is resolved before the resource is opened, so a directory destination
        // gets the resource's file name.
        InputStream input = getClass().getResourceAsStream(resource);
        if (input == null) {
            throw new FileNotFoundException("Could not locate resource " + resource);
        }

        FileOutputStream output = new FileOutputStream(destination);
        try {
            String resourceContents = IOUtils.inputStreamAsString(input, "utf-8");
            // Pairs are applied in order, so a value that contains a later placeholder is replaced
            // again by the later pair.
            for (int n = 0; n < substitutions.length; n += 2) {
                resourceContents = resourceContents.replace(substitutions[n], substitutions[n + 1]);
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(resourceContents.getBytes("utf-8"));
            IOUtils.writeInputToOutput(bais, output, 8192);
            bais.close();
        } finally {
            input.close();
            output.close();
        }

        return destination;
    }


    /**
     * Reads the manager password from conf/tomcat-users.xml and installs a process-wide
     * Authenticator that supplies it. When no matching user exists, it rebuilds the base directory
     * once to write one, then reads again.
     */
    private void readPassword() throws ApplicationException {
        // Runs only once per process; later calls return immediately.
        if (!didReadPassword) {
            try {
                File usersFile;
                boolean didWritePassword = false;
                String managerPassword;
                // At most two passes: a missing user on the first pass triggers a rewrite, and a
                // missing user on the second throws.
                while (true) {
                    usersFile = new File(applicationsDir, "conf/tomcat-users.xml");
                    // A missing users file means the base directory was never set up; that fails
                    // right away without a rewrite.
                    if (!usersFile.exists()) {
                        throw new ApplicationException("There is no file at " + usersFile.getAbsolutePath() + "; this indicates that the application has not been installed yet.");
                    }

                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    //external entities and DTDs are never needed for the users file
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    factory.setExpandEntityReferences(false);
                    Document doc = factory.newDocumentBuilder().parse(usersFile);
                    NodeList users = doc.getElementsByTagName("user");
                    managerPassword = null;

                    for (int n = 0; n < users.getLength(); n++) {
                        Element userElement = (Element) users.item(n);
                        // The username is matched without regard to case, and the first matching
                        // element wins.
                        if ("360works".equalsIgnoreCase(userElement.getAttribute("username"))) {
                            managerPassword = userElement.getAttribute("password");
                            break;
                        }
                    }
                    // getAttribute returns an empty string, not null, when the attribute is
                    // missing, so null here means no matching user element was found.
                    if (managerPassword == null) {
                        if (didWritePassword) {
                            //if I wrote the password and it was still blank, something's wrong
                            throw new IOException("Could not locate password for 360works username");
                        }
                        log.info("There is no password set in the tomcat-users.xml file; stopping Tomcat to write one and then starting back up.");
                        // Stops Tomcat, rewrites the base directory with a new random password,
                        // and restarts Tomcat so the manager accepts that password before the file
                        // is read again.
                        stopTomcat(applicationsDir);
                        setupApplicationsDirectory(applicationsDir, apacheTomcatDir);
                        startTomcat(applicationsDir);
                        didWritePassword = true;
                    } else {
                        break;
                    }
                }

                //if authentication fails, we will throw the normal authentication error, which says the password is bad
                final char[] pwChars = managerPassword.toCharArray();
                // Authenticator.setDefault is JVM-wide, so every URLConnection that receives an
                // authentication challenge, including the test connections in testWebApp, is
                // offered this name and password.
                Authenticator.setDefault(new java.net.Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(
                                "360works", pwChars);
                    }

                    @Override
                    protected URL getRequestingURL() {
                        return null;
                    }

                    @Override
                    protected RequestorType getRequestorType() {
                        return RequestorType.SERVER;
                    }
                });
                // Set only after the Authenticator is installed; any exception along the way
                // leaves it false and is wrapped in an ApplicationException.
                didReadPassword = true;
            } catch (Exception e) {
                throw new ApplicationException("Unable to read tomcat-users.xml file: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Rescans, testing every application over HTTP when testRunning is true, and returns the map
     * built by that scan.
     */
    public synchronized Map<String, AppInfo> getApplications(boolean testRunning) throws ApplicationException {
        log.info("List of Tomcat names was requested");
        try {
            scanApplications(testRunning, null);
            log.info("Finished getApplications");
            // The returned map is the one just published; later scans replace the field rather
            // than changing this map's contents.
            return applications;
        } catch (ApplicationException e) {
            log.log(Level.SEVERE, "Could not get list of applications", e);
            throw new ApplicationException("Could not get list of applications because of an error: " + e.toString());
        }
    }

    /**
     * Remote shutdown: logs the caller's host, then ends the main loop with exitJvm true, so the
     * process exits after stopping Tomcat.
     */
    public void shutdown() {
        log.info("Received command to shutdown");
        String clientHost;
        try {
            clientHost = getClientHost();
        } catch (Exception e) {
            clientHost = "<unknown>";
        }
        log.info("Shutdown called from RMI client " + clientHost);

        doShutdown(true);
    }

    /**
     * Sets the exit choice and clears keepLooping under loopLock, then wakes the main thread. A
     * later call before run() reads the flag replaces the earlier exitJvm value.
     */
    void doShutdown(boolean exitJvm) {
        synchronized (loopLock) {
            this.exitJvm = exitJvm;
            keepLooping = false;
            loopLock.notifyAll();
        }
    }

    /**
     * Looks in the legacy proxy file under the database server's admin-helper conf directory:
     * mod_proxy.conf on the Mac, uriworkermap.properties elsewhere. Any uncommented line
     * containing the name as a substring counts as a mapping.
     */
    private boolean isURLMappedInWPE(String appName) {
        boolean urlMappedInWPE = false;

        try {
            // getFmsHome can throw FileNotFoundException; like a missing or unreadable file, it is
            // swallowed and the result is false.
            File oldProxyDir = new File(FMDirectoryUtils.getFmsHome(), "Admin/admin-helper/WEB-INF/conf");
            File oldProxyFile;
            if (isMac) {
                oldProxyFile = new File(oldProxyDir, "mod_proxy.conf");
            } else {
                oldProxyFile = new File(oldProxyDir, "uriworkermap.properties");
            }

            BufferedReader reader = new BufferedReader(new FileReader(oldProxyFile));
            try {
                String eachLine;
                while ((eachLine = reader.readLine()) != null) {
                    if (eachLine.contains(appName)) {
                        if (!eachLine.startsWith("#")) {
                            //this app is mapped in WPE
                            urlMappedInWPE = true;
                            break;
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
        }

        return urlMappedInWPE;
    }

    /**
     * Works out whether the web server already maps appName directly and, on the Mac, which proxy
     * modules are loaded. The results go into urlMappedDirectly and the two proxy flags for
     * installWar and writeModProxy.
     */
    private void parseWebServerConfig(String appName) {
        // Starts true and becomes false when any existing config file lacks the exact mapping
        // block; with no config files at all it stays true on the Mac.
        boolean isAppMapped = true;
        boolean isModProxySupported = false;
        boolean isModProxyAJPSupported = false;
        boolean isModProxyHTTPSupported = false;

        if (isApache) {
            File apacheDir = new File("/etc/apache2");
            File apacheConf = new File(apacheDir, "httpd.conf");
            String osxServerDir = "/Library/Server/Web/Config/apache2/";
            File serverApacheConf = new File(osxServerDir, "httpd_server_app.conf");

            // The block must be exactly three lines, as writeModProxy writes it with AJP: "#app
            // begin", the AJP ProxyPass line, and "#app end".
            String startToken = "#" + appName + " begin";
            String endToken = "#" + appName + " end";
            String modProxyLine = "ProxyPass /" + appName + " ajp://127.0.0.1:" + TOMCAT_AJP_PORT + "/" + appName + " retry=1";

            boolean foundMapping;
            // Both the standard httpd.conf and the server app's httpd_server_app.conf are checked;
            // a file that does not exist is skipped.
            File[] configFiles = {apacheConf, serverApacheConf};
            for (File configFile : configFiles) {
                if (configFile.exists()) {
                    foundMapping = false;
                    try {
                        BufferedReader reader = new BufferedReader(new FileReader(configFile));
                        try {
                            String eachLine;
                            while ((eachLine = reader.readLine()) != null) {
                                if (!foundMapping) {
                                    // The extra readLine calls consume the next two lines, so
                                    // those lines are not inspected by the module checks below.
                                    if (startToken.equals(eachLine)) {
                                        if (modProxyLine.equals(reader.readLine())) {
                                            if (endToken.equals(reader.readLine())) {
                                                foundMapping = true;
                                            }
                                        }
                                    }
                                }

                                // Module lines count only when uncommented; both flags need
                                // mod_proxy.so plus the specific AJP or HTTP module.
                                if (!eachLine.startsWith("#") && eachLine.contains("mod_proxy.so")) {
                                    isModProxySupported = true;
                                }

                                if (!eachLine.startsWith("#") && eachLine.contains("mod_proxy_ajp.so")) {
                                    isModProxyAJPSupported = true;
                                }

                                if (!eachLine.startsWith("#") && eachLine.contains("mod_proxy_http.so")) {
                                    isModProxyHTTPSupported = true;
                                }
                            }
                        } finally {
                            reader.close();
                        }
                    } catch (Exception e) {
                        log.log(Level.CONFIG, "Exception while trying to determine whether the URL is already mapped", e);
                    }
                    if (!foundMapping)
                        isAppMapped = false;
                }
            }
        } else {
            // On Windows the mapping counts only when the redirector filter is registered in IIS
            // and uriworkermap.properties holds the exact five-line block writeModProxy writes.
            if (doesIsapiFilterExist("360proxy")) {
                internalDir = new File(dir360Works, INTERNAL_DIR_NAME);
                File uriWorkerMapProperties = new File(internalDir, "uriworkermap.properties");

                String startToken = "#BeginConfig " + appName;
                String endToken = "#EndConfig " + appName;
                String uriWorkerLine1 = "/" + appName + "=360works";
                String uriWorkerLine2 = "/" + appName + "/*=360works";

                File[] configFiles = {uriWorkerMapProperties};
                for (File configFile : configFiles) {
                    if (configFile.exists()) {
                        boolean foundMapping = false;
                        try {
                            BufferedReader reader = new BufferedReader(new FileReader(configFile));
                            try {
                                String eachLine;
                                while ((eachLine = reader.readLine()) != null) {
                                    if (!foundMapping) {
                                        if (startToken.equals(eachLine)) {
                                            if (uriWorkerLine1.equals(reader.readLine())) {
                                                if (uriWorkerLine2.equals(reader.readLine())) {
                                                    // The blank third line matches the empty string
                                                    // writeModProxy adds after the two mapping lines.
                                                    if ("".equals(reader.readLine())) {
                                                        if (endToken.equals(reader.readLine())) {
                                                            foundMapping = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } finally {
                                reader.close();
                            }
                        } catch (Exception e) {
                            log.log(Level.CONFIG, "Exception while trying to determine whether the URL is already mapped", e);
                        }
                        if (!foundMapping)
                            isAppMapped = false;
                    }
                }
            } else {
                // Without the filter, nothing is mapped, so installWar restarts IIS and
                // writeModProxy writes the redirector settings.
                isAppMapped = false;
            }
        }

        // For example, on the Mac with mod_proxy.so loaded but no AJP or HTTP module line, both
        // proxy flags are false and writeModProxy falls back to the workers.properties route.
        urlMappedDirectly = isAppMapped;
        modProxyAJPSuported = isModProxySupported && isModProxyAJPSupported;
        modProxyHttpSuported = isModProxySupported && isModProxyHTTPSupported;

    }

    /**
     * Lists the IIS filters with appcmd or adsutil, depending on the kernel version, and checks
     * whether the output contains filterName.
     */
    private boolean doesIsapiFilterExist(String filterName) {
        try {
            byte[] isapiListing;
            if (isWindows7KernelOrNewer) {
                isapiListing = ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "list", "config", DEFAULT_SITE_NAME, "-section:system.webServer/isapiFilters"}, null, null);
            } else {
                //NOTE: the adsutil.vbs file is referenced using an absolute local path
                isapiListing = ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "enum", "W3SVC/1/Filters/"}, null, null);
            }
            // The output is decoded with the platform default charset and matched as a plain
            // substring.
            return new String(isapiListing).contains(filterName);
        } catch (ProcessExecutionException e) {
            String message = "Problem listing isapi filters";
            log.log(Level.SEVERE, message, e);
            throw new RuntimeException(message + ": " + e, e);
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getLocalizedMessage(), e);
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            // An interrupt gives true, so callers do not add a second filter over one that may
            // already exist.
            log.log(Level.WARNING, "Problem listing isapi filters");
            //assume it' true so that we don't clobber an existing filter
            return true;
        }
    }


    /**
     * Adds or removes the URL mapping for one app. On the Mac it rewrites httpd.conf, the server
     * app's config and two backup copies kept under the database server's admin-helper folder. On
     * Windows it rewrites the redirector properties files and, when no other apps exist, registers
     * or removes the ISAPI filter, its CGI restriction and the vdir in IIS.
     */
    private void writeModProxy(boolean add, String appName, boolean doOtherAppsExist) throws IOException, ApplicationException, TomcatForwardingException {
        log.info("WriteModProxy: " + add + " " + appName + " " + doOtherAppsExist);
        if (add) {
            log.info("Adding URL mapping for application " + appName);
        } else {
            log.info("Removing URL mapping for application " + appName);
        }

        // The Apache branch always runs on the Mac, because isApache equals isMac.
        if (isApache) {
            File apacheDir = new File("/etc/apache2");
            // The backup name is made unique, so each rewrite keeps the previous config as its own
            // file.
            File backupConf = IOUtils.ensureUniqueFilename(new File(apacheDir, "httpd.conf.bak"));
            File apacheConf = new File(apacheDir, "httpd.conf");

            //FM Server will retain whatever we put in httpd.conf!
            //So here we copy our backup on top of the FM Server config
            File fmConf = new File("/Library/FileMaker Server/Admin/admin-helper/WEB-INF/conf/fmi.backup.httpd.conf");
            // fmConf and fmConfServer are rebuilt from the httpd.conf backup, so they receive the
            // same content as the new httpd.conf. When their folder is missing, addSection logs
            // the FileNotFoundException and goes on.
            File fmConfServer = new File("/Library/FileMaker Server/Admin/admin-helper/WEB-INF/conf/fmi.backup.httpd_server_app.conf");

            // httpd.conf is moved aside first and then rebuilt from the backup by addSection; a
            // failed rename stops everything with IllegalStateException.
            if (!apacheConf.renameTo(backupConf)) {
                throw new IllegalStateException("Could not move " + apacheConf + " to " + backupConf);
            }

            String osxServerDir = "/Library/Server/Web/Config/apache2/";
            File serverApacheConf = new File(osxServerDir, "httpd_server_app.conf");
            File serverApacheBackup = new File(osxServerDir, "httpd_server_app.conf.bak");

            // The server app's config is moved aside only when it exists; later code checks the
            // backup's existence to decide whether to rebuild it.
            if (serverApacheConf.exists()) {
                log.info("Mac OS X Server is installed; will write to config file at " + serverApacheConf.getAbsolutePath());

                //move the server config aside, and write to it with the new settings
                serverApacheBackup = IOUtils.ensureUniqueFilename(serverApacheBackup);
                if (!serverApacheConf.renameTo(serverApacheBackup)) {
                    throw new IllegalStateException("Could not move " + serverApacheConf + " to " + serverApacheBackup);
                }

            } else {
                log.info("Mac OS X Server is not installed; there is no config file at " + serverApacheConf.getAbsolutePath());
            }


            // Same tokens parseWebServerConfig looks for, so an added block is later recognized as
            // a direct mapping.
            String startToken = "#" + appName + " begin";
            String endToken = "#" + appName + " end";

            // Without either proxy module, forwarding goes through mod_jk, and only when a
            // workers.properties file exists.
            if (!modProxyAJPSuported && !modProxyHttpSuported) {
                File apacheWorkersFile = new File(apacheDir, "workers.properties");

                if (apacheWorkersFile.exists()) {
                    // The JkMount line mounts every path starting with the app name. The commented
                    // LoadModule line for mod_jk is swapped for its uncommented form while
                    // copying.
                    String linesToAdd = "JkMount /" + appName + "* 360Works";
                    List<String> lineToReplace = Arrays.asList("#LoadModule jk_module libexec/apache2/mod_jk.so");
                    List<String> replaceWith = Arrays.asList("LoadModule jk_module libexec/apache2/mod_jk.so");
                    addSection(add, backupConf, apacheConf, startToken, endToken, Collections.singletonList(linesToAdd), lineToReplace, replaceWith, false);
                    addSection(add, backupConf, fmConf, startToken, endToken, Collections.singletonList(linesToAdd), lineToReplace, replaceWith, false);
                    addSection(add, backupConf, fmConfServer, startToken, endToken, Collections.singletonList(linesToAdd), lineToReplace, replaceWith, false);
                    if (serverApacheBackup.exists()) {
                        addSection(add, serverApacheBackup, serverApacheConf, startToken, endToken, Collections.singletonList(linesToAdd), lineToReplace, replaceWith, false);
                    }

                    // workers.properties is moved aside and rebuilt. The final true makes
                    // addSection append ", 360Works" to any worker.list line it copies.
                    File backupWorkersFile = IOUtils.ensureUniqueFilename(new File(apacheDir, "workers.properties.bak"));
                    if (!apacheWorkersFile.renameTo(backupWorkersFile)) {
                        throw new IllegalStateException("Could not move " + apacheWorkersFile + " to " + backupWorkersFile);
                    }

                    linesToAdd = "worker.360Works.port=" + TOMCAT_AJP_PORT + "\n" +
                            "worker.360Works.host=127.0.0.1\n" +
                            "worker.360Works.type=ajp13\n" +
                            "worker.360Works.lbfactor=100";

                    addSection(add, backupWorkersFile, apacheWorkersFile, startToken, endToken, Collections.singletonList(linesToAdd), null, null, true);
                } else {
                    log.warning("Could not enable proxying because modProxyAJP, modProxyHTTP are not enabled and workers.properties file does not exist.");
                    // Nothing is written, so the files moved aside above are put back unchanged.
                    IOUtils.copyFile(backupConf, apacheConf);
                    // The server app's config is restored only when it had been moved aside.
                    if (serverApacheBackup.exists()) {
                        IOUtils.copyFile(serverApacheBackup, serverApacheConf);
                    }
                }
            } else {
                List<String> linesToAdd;
                // AJP is preferred when both modules are loaded. The HTTP route adds a
                // ProxyPassReverse line so redirects from Tomcat are rewritten to the web server's
                // URL.
                if (modProxyAJPSuported) {
                    linesToAdd = Collections.singletonList("ProxyPass /" + appName + " ajp://127.0.0.1:" + TOMCAT_AJP_PORT + "/" + appName + " retry=1");
                } else {
                    linesToAdd = new LinkedList<String>();
                    linesToAdd.add("ProxyPass /" + appName + " http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + appName + " retry=1");
                    linesToAdd.add("ProxyPassReverse /" + appName + " http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + appName + " retry=1");
                }

                addSection(add, backupConf, apacheConf, startToken, endToken, linesToAdd, null, null, false);
                addSection(add, backupConf, fmConf, startToken, endToken, linesToAdd, null, null, false);
                addSection(add, backupConf, fmConfServer, startToken, endToken, linesToAdd, null, null, false);

                if (serverApacheBackup.exists()) {
                    addSection(add, serverApacheBackup, serverApacheConf, startToken, endToken, linesToAdd, null, null, false);
                }
            }

            // Only when adding: old mappings for this app in the database server's legacy proxy
            // file are commented out, so they no longer point at the old port.
            if (add) {
                File fmsHome = null;
                try {
                    fmsHome = FMDirectoryUtils.getFmsHome();
                } catch (FileNotFoundException e) {
                    log.log(Level.INFO, "FileMaker Server is not installed on this computer; will not try to remove old mappings.");
                }

                if (fmsHome != null) {
                    File oldProxyDir = new File(fmsHome, "Admin/admin-helper/WEB-INF/conf");
                    if (isMac) {
                        File oldProxyFile = new File(oldProxyDir, "mod_proxy.conf");
                        if (oldProxyFile.exists()) {
                            File oldProxyFile_backup = new File(oldProxyDir, "mod_proxy.conf.bak");
                            oldProxyFile_backup = IOUtils.ensureUniqueFilename(oldProxyFile_backup);
                            oldProxyFile.renameTo(oldProxyFile_backup);

                            String[] findLines = {
                                    "ProxyPass /" + appName + " ajp://127.0.0.1:16021/" + appName,
                                    "ProxyPassReverse /" + appName + " ajp://127.0.0.1:16021/" + appName
                            };

                            String[] replaceLines = {
                                    "#ProxyPass /" + appName + " ajp://127.0.0.1:16021/" + appName,
                                    "#ProxyPassReverse /" + appName + " ajp://127.0.0.1:16021/" + appName
                            };
                            log.info("Removing old " + appName + " settings from " + oldProxyFile + "; storing backup version at " + oldProxyFile_backup);

                            addSection(false, oldProxyFile_backup, oldProxyFile, null, null, null, Arrays.asList(findLines), Arrays.asList(replaceLines), false);
                        } else {
                            log.info("There is no FileMaker proxy configuration file at " + oldProxyFile);
                        }
                    } else {
                        // The Windows legacy file maps the app to two older worker names; all four
                        // lines are commented out the same way.
                        File oldProxyFile = new File(oldProxyDir, "uriworkermap.properties");
                        if (oldProxyFile.exists()) {
                            File oldProxyFile_backup = new File(oldProxyDir, "uriworkermap.properties.bak");
                            oldProxyFile_backup = IOUtils.ensureUniqueFilename(oldProxyFile_backup);
                            oldProxyFile.renameTo(oldProxyFile_backup);

                            String[] findLines = {
                                    "/" + appName + "=jwpc",
                                    "/" + appName + "/*=jwpc",
                                    "/" + appName + "=cwpe",
                                    "/" + appName + "/*=cwpe"
                            };

                            String[] replaceLines = {
                                    "#/" + appName + "=jwpc",
                                    "#/" + appName + "/*=jwpc",
                                    "#/" + appName + "=cwpe",
                                    "#/" + appName + "/*=cwpe"
                            };
                            log.info("Removing old " + appName + " settings from " + oldProxyFile + "; storing backup version at " + oldProxyFile_backup);

                            addSection(false, oldProxyFile_backup, oldProxyFile, null, null, null, Arrays.asList(findLines), Arrays.asList(replaceLines), false);
                        } else {
                            log.info("There is no FileMaker proxy configuration file at " + oldProxyFile);
                        }
                    }
                }
            }
        } else {
            //Windows
            internalDir = new File(dir360Works, INTERNAL_DIR_NAME);
            // The redirector's log file goes to the Logs folder under the base directory.
            logDir = new File(dir360Works, "Logs");
            File isapiRedirectProperties = new File(internalDir, "isapi_redirect.properties");
            File iisWorkersProperties = new File(internalDir, "workers.properties");
            File uriWorkerMapProperties = new File(internalDir, "uriworkermap.properties");

            //the uriworkermap file defines how web requests will be mapped to applications
            //a worker_mount_file line tells the redirector where to find this file
            File uriWorkerMapBackup = null;
            // The existing uriworkermap is moved aside and later rebuilt from that backup; with no
            // file, the backup stays null and the file is written with only the new block.
            if (uriWorkerMapProperties.exists()) {
                log.log(Level.INFO, "backing up existing uriWorkerMapProperties file");
                uriWorkerMapBackup = new File(internalDir, "uriworkermap.bak");
                uriWorkerMapBackup = IOUtils.ensureUniqueFilename(uriWorkerMapBackup);
                uriWorkerMapProperties.renameTo(uriWorkerMapBackup);
            }

            // The redirector and workers files share one block name for all apps, while each app
            // gets its own block in uriworkermap.
            String startToken = "#BeginConfig 360Works";
            String endToken = "#EndConfig 360Works";
            // Adding writes the shared files when needed and always writes this app's uriworkermap
            // block; removing drops the app's block and, when no other apps exist, the shared
            // blocks too.
            if (add) {
                // The dll is copied only for the first app; later installs reuse the copy already
                // in the Internal folder.
                if (!doOtherAppsExist) {
                    setStatus("Writing isapi_redirect.dll file");
                    //copy the isapi redirector dll into the internal directory
                    copyResourceNamed("isapi_redirect.dll", internalDir);
                }

                // With a null source, addSection writes each file fresh containing only the block,
                // so any earlier contents of these two files are replaced.
                if (!urlMappedDirectly) {
                    setStatus("Adding IIS settings files");
                    // These settings point the redirector at its log, its workers file and the
                    // uriworkermap, and set the extension path under the 360proxy vdir.
                    String[] linesToAdd = {
                            //the extension_uri is the path relative to the vdir that we're going to create
                            "extension_uri=/360proxy/isapi_redirect.dll",
                            "log_file=" + logDir.getAbsolutePath() + "\\isapi_redirect.log",
                            "log_level=info",
                            "worker_file=" + iisWorkersProperties.getAbsolutePath(),
                            "worker_mount_file=" + uriWorkerMapProperties.getAbsolutePath()
                    };

                    addSection(true, null, isapiRedirectProperties, startToken, endToken, Arrays.asList(linesToAdd), null, null, false);
                    linesToAdd = new String[]{
                            "worker.list=360works",
                            "worker.360works.port=" + TOMCAT_AJP_PORT,
                            "worker.360works.host=127.0.0.1",
                            "worker.360works.type=ajp13",
                            "worker.360works.lbfactor=100",
                    };

                    addSection(true, null, iisWorkersProperties, startToken, endToken, Arrays.asList(linesToAdd), null, null, false);
                }

                // Mounts both the bare app path and everything below it on the AJP worker; the
                // trailing empty entry writes the blank line parseWebServerConfig expects.
                String[] linesToAdd = new String[]{
                        "/" + appName + "=360works",
                        "/" + appName + "/*=360works",
                        ""
                };

                addSection(true, uriWorkerMapBackup, uriWorkerMapProperties, "#BeginConfig " + appName, "#EndConfig " + appName, Arrays.asList(linesToAdd), null, null, false);
            } else {
                setStatus("removing URL mapping");
                // The shared redirector and workers blocks are removed only when the last app is
                // going away.
                if (!doOtherAppsExist) {
                    setStatus("removing IIS settings files");
                    addSection(false, null, isapiRedirectProperties, startToken, endToken, null, null, null, false);
                    addSection(false, null, iisWorkersProperties, startToken, endToken, null, null, null, false);
                }
                // The app's own block is always dropped while the rest of the backed-up
                // uriworkermap is copied back.
                addSection(false, uriWorkerMapBackup, uriWorkerMapProperties, "#BeginConfig " + appName, "#EndConfig " + appName, null, null, null, false);
            }

            log.log(Level.INFO, "onlyModifyMappings is " + doOtherAppsExist);

            // IIS itself is changed only when no other apps exist: on the first install or the
            // last permanent removal.
            if (!doOtherAppsExist) {
                setStatus((add ? "Adding" : "Removing old") + " ISAPI redirector settings");

                try {
                    //the vdir and the filter share the same name
                    String vdirName = "360proxy";

                    // appcmd route: check the site, add or remove the filter, the CGI restriction
                    // and the vdir.
                    if (isWindows7KernelOrNewer) {
                        // check that we have a virtual host
                        log.info("checking for existence of the default web site");
                        byte[] siteListing = ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "list", "site"}, null, null);

                        // appcmd prints site names in quotes, so the quoted name must appear.
                        if (!new String(siteListing).contains("\"" + DEFAULT_SITE_NAME + "\"")) {
                            throw new TomcatForwardingException(DEFAULT_SITE_NAME + " does not exist.");
                        }

                        // The filter command runs only when the listing lacks the filter name.
                        if (!doesIsapiFilterExist(vdirName)) {
                            log.info((add ? "add" : "remove") + " ISAPI redirector module");
                            String isapiFilter = add
                                    ? "/+[name='" + vdirName + "',path='" + internalDir + "\\isapi_redirect.dll']"
                                    : "/-[name='" + vdirName + "']";

                            ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", DEFAULT_SITE_NAME, "-section:system.webServer/isapiFilters", isapiFilter, "/commit:apphost"}, null, null);
                        }

                        log.info((add ? "allow" : "remove allow for ") + " the ISAPI redirector module");
                        // The CGI restriction entry for the dll is added with allowed True, or
                        // removed by the same path and description.
                        String isapiRestriction = "/" + (add ? "+" : "-") + "[path='" + internalDir + "\\isapi_redirect.dll',description='" + vdirName + "',allowed='True']";

                        ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "/section:isapiCgiRestriction", isapiRestriction, "/commit:apphost"}, null, null);

                        try {
                            log.info((add ? "add" : "remove") + " a vdir to the default web site to match the ISAPI redirector");
                            if (add) {
                                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "add", "vdir", "/app.name:" + DEFAULT_SITE_NAME + "/", "/path:/" + vdirName, "/physicalPath:" + internalDir}, null, null);
                            } else {
                                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\inetsrv\\appcmd", "delete", "vdir", "/vdir.name:" + DEFAULT_SITE_NAME + "/" + vdirName}, null, null);
                            }
                        } catch (ProcessExecutionException e) {
                            // A duplicate vdir is tolerated with a warning; any other appcmd
                            // failure goes to the outer catch.
                            if (e.getMessage().contains("Failed to add duplicate collection element")) {
                                log.warning("could not add duplicate vdir to " + DEFAULT_SITE_NAME + " virtual host.");
                            } else {
                                throw e;
                            }
                        }
                    } else {
                        // check that we have a virtual host
                        byte[] siteListing = ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", WINDIR + "\\system32\\iisweb.vbs", "/query"}, null, null);

                        // The older iisweb.vbs listing shows the site name followed by a space and
                        // an opening parenthesis.
                        if (!new String(siteListing).contains(DEFAULT_SITE_NAME + " (")) {
                            throw new TomcatForwardingException(DEFAULT_SITE_NAME + " does not exist.");
                        }

                        String websiteFiltersBasePath = "W3SVC/1/Filters/";

                        // adsutil route: set the load order and create the filter node, then set
                        // its path, description and flags. Failures in each group are logged and
                        // the remaining steps still run.
                        if (add) {
                            try {
                                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "set", websiteFiltersBasePath + "FilterLoadOrder", vdirName}, null, null);
                                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "create", websiteFiltersBasePath + vdirName, "IIsFilter"}, null, null);
                            } catch (ProcessExecutionException e) {
                                log.log(Level.WARNING, "problem adding ISAPI redirector", e);
                            }

                            try {
                                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "set", websiteFiltersBasePath + vdirName + "/FilterPath", internalDir + "\\isapi_redirect.dll"}, null, null);
                                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "set", websiteFiltersBasePath + vdirName + "/FilterDescription", "360Works proxy filter."}, null, null);
                                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "set", websiteFiltersBasePath + vdirName + "/FilterFlags", "0"}, null, null);
                            } catch (ProcessExecutionException e) {
                                log.log(Level.SEVERE, "problem setting ISAPI redirector properties", e);
                            }
                        } else {
                            try {
                                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "set", websiteFiltersBasePath + "FilterLoadOrder", "\"\""}, null, null);
                                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "delete", websiteFiltersBasePath + vdirName}, null, null);
                            } catch (ProcessExecutionException e) {
                                log.log(Level.SEVERE, "problem removing ISAPI redirector", e);
                            }
                        }

                        // iisext registers or removes the dll as an allowed web service extension;
                        // /EnFile then enables it when adding.
                        ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", WINDIR + "\\system32\\iisext.vbs", (add ? "/AddFile" : "/RmFile"), internalDir + "\\isapi_redirect.dll", "1", "360works", "1", "360works"}, null, null);
                        if (add) {
                            ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", WINDIR + "\\System32\\iisext.vbs", "/EnFile", internalDir + "\\isapi_redirect.dll"}, null, null);
                        }

                        try {
                            if (add) {
                                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", WINDIR + "\\System32\\iisvdir.vbs", "/create", DEFAULT_SITE_NAME, vdirName, internalDir.getAbsolutePath()}, null, null);
                            } else {
                                ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", WINDIR + "\\System32\\iisvdir.vbs", "/delete", DEFAULT_SITE_NAME + "/" + vdirName}, null, null);
                            }
                        } catch (ProcessExecutionException e) {
                            // The error text decides: "already exists." means the vdir was created
                            // before and is only logged; anything else is rethrown.
                            String message = e.getMessage();
                            log.info("MESSAGE>" + message);
                            if (message.contains("already exists.")) {
                                log.log(Level.WARNING, "could not add duplicate vdir to " + DEFAULT_SITE_NAME + " virtual host.", e);
                            } else {
                                throw e;
                            }
                        }
                        // Grants execute access on the 360proxy vdir so IIS may run the redirector
                        // dll from it.
                        if (add) {
                            ProcessUtils.doShellCommand(new String[]{WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "set", "W3SVC/1/ROOT/360proxy/AccessExecute", "True"}, null, null);
                        }
                    }
                } catch (ProcessExecutionException e) {
                    // Process failures become an ApplicationException, IOExceptions a
                    // RuntimeException, and an interrupt only logs, leaving the IIS settings
                    // partly applied.
                    String message = "Problem " + (add ? "adding" : "removing") + " ISAPI redirector";
                    log.log(Level.SEVERE, message, e);
                    throw new ApplicationException(message + ": " + e, e);
                } catch (IOException e) {
                    log.log(Level.SEVERE, e.getLocalizedMessage(), e);
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    log.log(Level.WARNING, "Interrupted while waiting to " + (add ? "add" : "remove") + "ISAPI redirector.");
                }
            }
        }
    }

    /**
     * On the Mac it tries serveradmin first and, on any exception, falls back to apachectl start.
     * On other platforms it runs iisreset /start. An interrupt is logged; any other failure
     * becomes an ApplicationException.
     */
    private void startWebServer() throws ApplicationException {
        if (isMac) {
            setStatus("Starting Apache web server");
            try {
                try {
                    ProcessUtils.doShellCommand(new String[]{"/Applications/Server.app/Contents/ServerRoot/usr/sbin/serveradmin", "start", "web"}, null, null);
                    log.info("Started Mac OS X Server Web Server");
                } catch (Exception e) {
                    // Reached when serveradmin is absent or fails, so a plain Apache install is
                    // started directly.
                    ProcessUtils.doShellCommand(new String[]{"/usr/sbin/apachectl", "start"}, null, null);
                    log.info("Started Apache Web Server");
                }

            } catch (InterruptedException e) {
                log.log(Level.WARNING, "Interrupted while waiting for web server to restart");
            } catch (Exception e) {
                throw new ApplicationException("Web Server could not be restarted. You will need to do this manually, or restart the computer.", e);
            }
        } else {
            setStatus("Starting IIS web server");
            try {
                // iisreset /start starts the IIS services that stopWebServer stopped.
                ProcessUtils.doShellCommand(new String[]{"iisreset", "/start"}, null, null);
            } catch (InterruptedException e) {
                log.log(Level.WARNING, "Interrupted while waiting for web server to start");
            } catch (Exception e) {
                throw new ApplicationException("Web Server could not be started. You will need to do this manually, or restart the computer. Error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Mirror of startWebServer: serveradmin stop web, else apachectl graceful-stop, or iisreset
     * /stop elsewhere.
     */
    private void stopWebServer() throws ApplicationException {
        if (isMac) {
            setStatus("Stopping Apache web server");
            try {
                try {
                    ProcessUtils.doShellCommand(new String[]{"/Applications/Server.app/Contents/ServerRoot/usr/sbin/serveradmin", "stop", "web"}, null, null);
                    log.info("Stopped Mac OS X Server Web Server");
                } catch (Exception e) {
                    // graceful-stop lets Apache finish open requests before it exits.
                    ProcessUtils.doShellCommand(new String[]{"/usr/sbin/apachectl", "graceful-stop"}, null, null);
                    log.info("Stopped Apache Web Server");
                }

            } catch (InterruptedException e) {
                log.log(Level.WARNING, "Interrupted while waiting for web server to restart");
            } catch (Exception e) {
                throw new ApplicationException("Web Server could not be restarted. You will need to do this manually, or restart the computer.", e);
            }
        } else {
            setStatus("Stopping IIS web server");
            try {
                ProcessUtils.doShellCommand(new String[]{"iisreset", "/stop"}, null, null);
            } catch (InterruptedException e) {
                log.log(Level.WARNING, "Interrupted while waiting for web server to stop");
            } catch (Exception e) {
                throw new ApplicationException("Web Server could not be stopped. You will need to do this manually, or restart the computer. Error: " + e.getMessage(), e);
            }
        }
    }


    /**
     * Copies a config file to a destination, dropping any existing section between startToken and endToken,
     * and optionally appending a new section.
     *
     * @param sourceConfig - if null, the config file is treated as empty; otherwise,
     * its contents are transferred to the output file
     *
     * @param destConfig - the config file to write
     *
     * @param startToken - the string to identify the start of a section; written before linesToAdd
     * when linesToAdd is non-null
     * @param endToken - like startToken, but the last thing written
     * @param linesToAdd - collection of strings to add
     * @param replaceLines - if null, ignored; otherwise, these lines will be replaced with the lines in the replaceWith array.
     * @param replaceWith - if replaceLines is non-null, this must be non-null and contain a string for each string in
     * replaceLines. If there is a given line X in the source file and replaceLines contains X, then X will be replaced
     * with the corresponding line in replaceWith.
     *
     * @param jesseIsLazy if true, lines starting with "worker.list=" get ", 360Works" appended.
     * @throws java.io.IOException
     */
    @SuppressWarnings("ConstantConditions")
    private void addSection(boolean add, @Nullable File sourceConfig, File destConfig, @Nullable String startToken,
                            @Nullable String endToken, @Nullable List<String> linesToAdd, @Nullable List<String> replaceLines,
                            @Nullable List<String> replaceWith, boolean jesseIsLazy) throws IOException {
        // The source is opened before the destination, so a missing source throws
        // FileNotFoundException before the destination is truncated; that exception is caught
        // below and only logged.
        BufferedReader reader = null;
        if (sourceConfig != null) {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceConfig), "utf-8"));
        }

        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destConfig), "utf-8"));
            try {
                // A two-state copier: copying until a line equals startToken, then skipping until
                // a line equals endToken. For example, source "a", "#x begin", "old", "#x end",
                // "b" with add true and one line "new" writes "a", "b", "#x begin", "new", "#x
                // end".
                boolean copyLine = true;
                String currentToken = startToken; //the string that means we need to stop copying lines
                //and instead skip to the ending token
                if (reader != null) {
                    String eachLine;
                    while ((eachLine = reader.readLine()) != null) {
                        // A null startToken never equals a read line, so every line is copied; the
                        // legacy-file rewrites rely on this.
                        if (eachLine.equals(currentToken)) {
                            //flip copyLine to false if it's true; flip back to true if it's false
                            if (copyLine) {
                                currentToken = endToken;
                                copyLine = false;
                            } else {
                                currentToken = startToken;
                                copyLine = true;
                            }
                        } else {
                            if (copyLine) {
                                int index;
                                // Replacement applies only to copied lines and only to exact
                                // whole-line matches; the replaced line is written in place of the
                                // original.
                                if (replaceLines != null && (index = replaceLines.indexOf(eachLine)) != -1) {
                                    if (replaceWith == null) {
                                        throw new IllegalArgumentException("Received non-null replaceLines, but a null replaceWith parameter. If replaceLines is not null, replaceWith cannot be null.");
                                    }

                                    writer.write(replaceWith.get(index));
                                    //by writing the replaced string, we omit the old, obsolete string
                                } else if (jesseIsLazy && eachLine.startsWith("worker.list=")) {
                                    //NOTE: this only applies when we're NOT trying to replace a line
                                    writer.write(eachLine + ", 360Works");
                                } else {
                                    writer.write(eachLine);
                                }
                                writer.newLine();
                            }
                        }
                    }
                }

                // The new section always goes at the end of the file, after every copied line,
                // whatever the old section's position was.
                if (add && linesToAdd != null) {
                    // Each added line is preceded by a newline, and a final newline follows the
                    // end token.
                    if (startToken != null)
                        writer.write(startToken);
                    for (String eachLineToAdd : linesToAdd) {
                        writer.newLine();
                        writer.write(eachLineToAdd);
                    }
                    if (endToken != null) {
                        writer.newLine();
                        writer.write(endToken);
                    }
                    writer.newLine();
                }
            } finally {
                writer.close();
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (FileNotFoundException e) {
            // Covers a missing source or a destination folder that does not exist; the file is
            // left as it was, or not created.
            log.log(Level.INFO, "Destination configuration was not found during addSection. FileMaker Server must not be installed.");
        }
    }

    /**
     * States of testWebApp's probe sequence; finished ends the outer loop.
     */
    private enum ConnectMode {webServer, ssl, directHttp, finished}

    /**
     * Probes the app over direct HTTP to Tomcat, then through the web server, then over HTTPS only
     * if the web server probe failed. From the results it sets status, warningMessage,
     * accessiblePort and the public URL. Status starts as error and becomes running as soon as any
     * probe connects.
     */
    private void testWebApp(AppInfo application) throws InterruptedException, RemoteException {
        setStatus("Initializing web applications...");
        boolean directModeWorks = false;
        boolean webServerWorks = false;
        boolean sslWorks = false;

        // The first probe always goes straight to Tomcat's HTTP port.
        ConnectMode mode = ConnectMode.directHttp;
        application.status = AppInfo.Status.error;
        try {
            URL directURL = new URL("http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + application.name); //unambiguous
            URL webServerURL = new URL("http://127.0.0.1/" + application.name);// identifies the application as you would access it in web mode
            URL sslURL = new URL("https://127.0.0.1/" + application.name);
            do {
                // Picks the probe URL for the current mode; webServer uses the plain port 80 URL.
                URL testUrl = mode == ConnectMode.directHttp ? directURL : mode == ConnectMode.ssl ? sslURL : webServerURL;
                int waitTime;
                // Each mode gets a time budget that serves as both the connect and read timeout
                // and as the retry deadline.
                if (mode == ConnectMode.ssl) {
                    //the ssl test gets a shorter wait
                    waitTime = 2100;
                } else {
                    waitTime = 5100;
                }
                // Failed attempts retry about once a second until this deadline; at least one
                // attempt is always made.
                long tryUntil = System.currentTimeMillis() + waitTime;
                boolean didConnect = false;
                do {
                    log.info("Testing mode: " + mode);
                    try {
                        URLConnection connection = testUrl.openConnection();
                        connection.setConnectTimeout(waitTime);
                        connection.setReadTimeout(waitTime);
                        connection.setUseCaches(false);
                        if (connection instanceof HttpsURLConnection) {
                            //the local test connects to 127.0.0.1, so self-signed certificates and
                            //mismatched host names are accepted here
                            HttpClientUtils.trustSelfSignedCertificates((HttpsURLConnection) connection);
                            HttpClientUtils.trustMismatchedHostname((HttpsURLConnection) connection);
                        }
                        // Any response that opens without an IOException counts as working; the
                        // body is not read.
                        connection.getInputStream().close();
                        if (mode == ConnectMode.directHttp) {
                            directModeWorks = true;
                        } else if (mode == ConnectMode.webServer) {
                            webServerWorks = true;
                        } else {
                            sslWorks = true;
                        }
                        didConnect = true;
                        application.status = AppInfo.Status.running;
                    } catch (IOException e) {
                        log.log(Level.INFO, application.name + " is not running yet; trying to connect to URL " + testUrl + " generated an error: " + e.toString());
                        // The sleep can throw InterruptedException, which leaves the method and
                        // stops testing for the caller.
                        Thread.sleep(1000);
                    }
                } while (!didConnect && System.currentTimeMillis() <= tryUntil);

                // directHttp always moves on to webServer; a failed webServer probe moves on to
                // ssl; any other state finishes.
                if (mode == ConnectMode.directHttp) {
                    mode = ConnectMode.webServer;
                } else if (mode == ConnectMode.webServer && !webServerWorks) {
                    mode = ConnectMode.ssl;
                } else {
                    mode = ConnectMode.finished;
                }
            } while (mode != ConnectMode.finished);


            log.info("Finished testing directURL " + directURL + " and webServerURL " + webServerURL + ". Direct connect: " + directModeWorks + "; web server connect: " + webServerWorks);
            log.info("May or may not have run the SSL test; sslWorks: " + sslWorks);
            // Priority: web server, then SSL on 443, then the direct Tomcat port, and -1 when
            // nothing answered.
            if (webServerWorks) {
                application.warningMessage = null;
                application.accessiblePort = null;
            } else if (sslWorks) {
                application.warningMessage = "This server is only accessible via SSL. Be sure to use an https address when accessing it.";
                application.accessiblePort = 443;
            } else if (directModeWorks) {
                application.warningMessage = "Installation worked, but the Web Server forwarding is not working. You will need to access " + application.name + " at the direct connect URL: " + directURL;
                application.accessiblePort = directURL.getPort();
            } else {
                application.warningMessage = "Installation worked, but the web application is not responding. Contact plugins@vendor.example for installation assistance.";
                application.accessiblePort = -1;
            }

            //set the public URL based on the port number
            String hostAddress = getLocalhostName();
            String hostPortion;
            if (application.accessiblePort == null) {
                hostPortion = "http://" + hostAddress + "/";
            } else if (application.accessiblePort == 443) {
                hostPortion = "https://" + hostAddress + "/";
            } else {
                hostPortion = "http://" + hostAddress + ":" + application.accessiblePort + "/";
            }

            application.url = new URL(hostPortion + application.name);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns this computer's canonical host name when a DNS lookup of it succeeds, and
     * "localhost" on any failure.
     */
    private static String getLocalhostName() {
        String result;
        try {
            // The canonical name is checked against DNS directly, so a name known only to the
            // local hosts file falls back to "localhost".
            result = InetAddress.getLocalHost().getCanonicalHostName();
            //this call will throw an exception if the name is not resolvable
            new DNSNameService().lookupAllHostAddr(result);
        } catch (Throwable t) {
            log.log(Level.INFO, "DNS resolution failed, defaulting to localhost'", t);
            result = "localhost";
        }
        return result;
    }
}

package com.nortetix.servlet.installer;

import com.nortetix.Platform;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.UserCanceledException;
import com.nortetix.infrastructure.FileMakerConfigurationException;
import com.nortetix.infrastructure.FileMakerInstallerUtils;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.servlet.admin.AppInfo;
import com.nortetix.servlet.admin.ApplicationException;
import com.nortetix.servlet.admin.DaemonInfo;
import com.nortetix.servlet.admin.DaemonUtils;
import com.nortetix.servlet.admin.RemoteDaemon;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.UnmarshalException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.Nullable;

/** Implements the installer logic for applications that are installed into a servlet
 * container.  The installer cleans up copies in the FileMaker Web Publishing Engine
 * and installs the application through the 360Works Tomcat daemon, installing the
 * daemon itself if needed.
 */
public abstract class WebAppInstaller extends AbstractInstaller {
	private static final Logger log = Logger.getLogger(WebAppInstaller.class.getName());
	private static final boolean isMac = Platform.current == Platform.mac;
	/**
	 * On the Mac the web server is treated as Apache, so JK mount entries are not written.
	 */
	private static final boolean isApache = isMac;
	/**
	 * Compared as a decimal, so 1.3 meets this minimum and 1.28 does not.
	 */
	private static final BigDecimal daemonVersion = new BigDecimal("1.282");		// must be at least this version
	public static final FileMakerInstallerUtils fmUtils = new FileMakerInstallerUtils();

	/** If set to true, the daemon and admin files are read from relative paths in a
	 * development checkout rather than from the installer jar file.
	 */
	public static boolean debugMode = false;

	/** The directory where the 360Works daemon and admin files are installed.
	 * On the mac, this is /Library/360Works, and on Windows it is provided by DaemonUtils.
	 */
	private final File daemonInstallDir;
	private final File originalWarFile;
	private final String originalAppName;
	private final JTextArea statusText;
	private final String versionInfo;
	private String appName;
	private volatile String lastStatus;
	private File userAppManager;	// file that the user can click to manage applications at their host
	private URL webAppUrl;			// the primary URL for the application after installation; set by install()
	private DeploymentInfo currentDeploymentInfo;
	private DeploymentInfo installerDeploymentInfo;
	private AppInfo installedApp;

	/** Constructs an installer capable of configuring and installing a Web Publishing
	 * Engine Java application (i.e. a servlet).
	 * @param originalWarFile the file to install. Must not be null.
	 * @throws IOException if there is a problem reading the deployment.properties
	 * file from the file.
	 */
	public WebAppInstaller(File originalWarFile) throws IOException {
		// This is checked before the jar: URL below so the user gets a readable message instead of
		// a URL error.
		if (!originalWarFile.exists())
			throw new FileNotFoundException("Could not locate the " + originalWarFile.getAbsolutePath() + " file. Installation cannot continue, please try re-downloading.\nBe sure not to move any of the directory contents before running the installer.");
		URL url = originalWarFile.toURI().toURL();
		// Reads deployment.properties from inside the WAR without extracting it.
		url = new URL("jar:" + url.toExternalForm() + "!/WEB-INF/classes/deployment.properties");
		InputStream in = url.openStream();
		DeploymentInfo deploymentInfo = new DeploymentInfo(in);
		versionInfo = deploymentInfo.getSummary();
		installerDeploymentInfo = deploymentInfo;
		// originalAppName never changes. It is kept for Web Publishing Engine cleanup and the
		// rename prompt.
		appName = originalAppName = deploymentInfo.getShortName();
		this.originalWarFile = originalWarFile;
		statusText = new JTextArea("Starting installation...");
		statusText.setEditable(false);
		statusText.setLineWrap(true);
		statusText.setWrapStyleWord(true);
		if (isMac)
			daemonInstallDir = new File("/Library/360Works");
		else daemonInstallDir = DaemonUtils.getWindows360dir();
	}

	/** Returns the directory where the 360Works daemon and admin files are installed.
	 */
	public File get360WorksDir() {
		return daemonInstallDir;
	}

	/** Gets a file that users can click on to manage the application. Useful for
	 * displaying a dialog with a button that is clicked to open the file.
	 * @return a File or null if there isn't one (usually because the user app manager
	 * is not installed in a way it can be easily opened within the current platform.
	 */
	public File getUserAppManager() {
		return userAppManager;
	}

	/** Gets the primary URL for the application after installation.
	 * @return the primary URL for the application after installation, or null
	 * if the application is not installed yet.
	 */
	public URL getWebAppUrl() {
		return webAppUrl;
	}

	/** Gets the name of the application that the user is using.  Initially this
	 * is the short name from the deployment info, but it can be changed by a call to
	 * overrideApplicationName()
	 */
	public String getAppName() {
		return appName;
	}

	// documented in parent class
	@Override public void overrideApplicationName(JFrame rootFrame) throws UserCanceledException {
		String newAppName = JOptionPane.showInputDialog(rootFrame,
				"<html>You can change the default name from " + originalAppName + " to some other name.<br>"
						+ " This is useful when running multiple instances on the same server."
						+ " Enter the application name:</html>",
				appName);
		// null means the user cancelled the input dialog.
		if (newAppName == null) throw new UserCanceledException();
		log.info("Changing application instance name to " + newAppName);
		appName = newAppName;
	}

	// documented in parent class
	@Override public String getProductTitle() {
		return appName;
	}

	@Override public String getVersionInfo() throws IOException {
		return versionInfo;
	}

	// documented in parent class
	@Override public void checkConfiguration() throws IOException, InstallerAbortException {
		// admin rights are currently always assumed
		boolean runningAsAdmin = true;

		String logPath;
		if (isMac) logPath = "/tmp/360installer_log.txt";
		else logPath = "C:\\Windows\\TEMP\\360installer_log.txt";
		// The log file is truncated on each run (append is false). Attaching it to the root logger
		// captures output from every logger, not just this class.
		FileHandler logHandler = new FileHandler(logPath, false);
		logHandler.setFormatter(new SimpleFormatter());
		LogManager.getLogManager().getLogger("").addHandler(logHandler);
		log.info("Writing to log file at " + logPath);

		if (!runningAsAdmin) {
			if (debugMode) JOptionPane.showMessageDialog(null,
					"You will not be able to complete installation because we're in debug mode as a non-admin user");
			else {
				int choice = JOptionPane.showOptionDialog(null,
						"You must run this application using the Mac or Windows installer application, not by double-clicking on the installer.jar file. Would you like to continue anyways?",
						"MirrorSync Installer", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
						new String[] {"Continue", "Cancel"}, "Continue");
				if (choice == 1) throw new InstallerAbortException("Halting MirrorSync installer.");
			}
		}
		// A missing directory passes this check; only an existing, unwritable one aborts.
		if (daemonInstallDir.exists() && !daemonInstallDir.canWrite() && !debugMode) {
			throw new InstallerAbortException("The 360Works directory at " + daemonInstallDir
					+ " is not writeable. This must be fixed before the installer can run.");
		}
	}

	/** Returns whether this copy of the product is already installed on this computer.
	 */
	@Override public boolean isInstalled() throws IOException {
		try {
			try {
				// first, see if the servlet is present in the FM Web Publishing Engine folder
				File webAppsDir = fmUtils.getWebApps();
				// The Web Publishing Engine check uses originalAppName, while the daemon lookup
				// below uses appName, which may have been renamed.
				File oldJarFile = new File(webAppsDir, originalAppName + ".war");
				File oldServletDir = new File(webAppsDir, originalAppName);
				if (oldJarFile.exists() || oldServletDir.exists()) return true;
			} catch (FileMakerConfigurationException e) {
				log.log(Level.WARNING, "Could not detect whether old " + originalAppName + " is installed in the Web Publishing Engine", e);
			}
			// With a null minimum, the daemon is never installed. If it is not running, this
			// throws InstallerAbortException, which counts as "not installed".
			RemoteDaemon daemon = loadTomcatDaemon(null);
			AppInfo appInfo = daemon.getApplications(false).get(appName);
			// Also refreshes currentDeploymentInfo, which install() uses for the overwrite prompt.
			currentDeploymentInfo = null;
			if (appInfo != null) currentDeploymentInfo = appInfo.deploymentInfo;
			return appInfo != null;
		} catch (UnmarshalException e) {	// Daemon is running an old version, or something else is happening
			// if the daemon is running, we can't try to re-run it (because that will most likely also fail)
			// so we return true indicating that the daemon is running.
			log.log(Level.WARNING, "UnmarshalException when communicating with the Daemon. Returning true to indicate that the app is installed.", e);
			// If the daemon's reply cannot be unmarshalled, the app is reported as installed
			// rather than guessed absent.
			return true;
		} catch (ServerException e) {
				if (e.getCause() instanceof UnmarshalException) {
					log.log(Level.WARNING, "Daemon is running, but it might be an old version or we can't communicate with it for some reason. Returning true to indicate that the app is installed.", e);
					return true;
				}
				throw e;
		} catch (ApplicationException e) {
			return false;
		} catch (InterruptedException e) {
			log.log(Level.WARNING, "Interrupted while loading daemon", e);
			return false;
		} catch (InstallerAbortException e) {
			return false;
		}
	}

	/** Runs the installer and does final integration into the local host. You are
	 * allowed to throw IOExceptions and the framework will handle them and display
	 * them as necessary. If you know the problem is caused by an installation problem,
	 * though, it is a better user experience to throw this exception or display the
	 * message you need to.
	 */
	@Override public final void runInstaller(@Nullable JFrame rootFrame, @Nullable ActionEvent event) throws IOException, UserCanceledException, InstallerAbortException, InterruptedException {
		if (event != null && (event.getModifiers() & ActionEvent.ALT_MASK) > 0) {
			overrideApplicationName(rootFrame);
			throw new UserCanceledException();
		}
		preInstallUI();
		// The dialog is modal, so setVisible(true) below blocks until the worker disposes it.
		// After that, future.get() waits only for the worker to finish returning.
		final JDialog progressDialog = new JDialog(rootFrame, "Installation progress", true);
		progressDialog.setAlwaysOnTop(true);
		Cursor startingCursor = progressDialog.getCursor();
		try {
			progressDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			progressDialog.setSize(400, 300);
			progressDialog.setLocationRelativeTo(rootFrame);
			progressDialog.getContentPane().add(new JScrollPane(statusText), BorderLayout.CENTER);
			JButton cancelButton = new JButton("Cancel");
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
			buttonPanel.add(cancelButton);
			progressDialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Callable<?> callable = new Callable() {
				public Object call() throws IOException, InstallerAbortException, InterruptedException, UserCanceledException {
					try {
						install(progressDialog);
						return null;
					} finally {
						// Dispose runs on the event thread whether install() succeeds or throws.
						// Without it, the modal setVisible(true) call would never return.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								progressDialog.dispose();
							}
						});
					}
				}
			};
			final Future<?> future = executor.submit(callable);
			// The worker thread ends once the install has run.
			executor.shutdown();
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Cancelling interrupts the worker thread, but the dialog stays open until
					// install() returns or throws, because only the worker's finally block
					// disposes it. The Thread.sleep calls in loadTomcatDaemon end at once on
					// interrupt; a blocking RMI or process call may not.
					future.cancel(true);
				}
			});
			progressDialog.setVisible(true);
			try {
				future.get();
			} catch (ExecutionException e) {
				// The cause is unwrapped so callers see the original checked type. Any other
				// checked cause is wrapped in a RuntimeException.
				Throwable t = e.getCause();
				if (t instanceof IOException) throw (IOException)t;
				if (t instanceof InstallerAbortException) throw (InstallerAbortException)t;
				if (t instanceof UserCanceledException) throw (UserCanceledException)t;
				if (t instanceof InterruptedException) throw (InterruptedException)t;
				if (t instanceof RuntimeException) throw (RuntimeException)t;
				if (t instanceof Error) throw (Error)t;
				throw new RuntimeException(t);
			} catch (CancellationException e) {
				throw new UserCanceledException();
			}
		} finally {
			progressDialog.setCursor(startingCursor);
		}
	}

	/** Checks that a web server is running on this computer before installation,
	 * and asks the user whether to proceed if it is not.
	 */
	protected void preInstallUI() throws IOException, UserCanceledException, InstallerAbortException {
		try {
			try {
				// Any IOException here counts as no HTTP server, including an error status on "/",
				// which HttpURLConnection raises as an exception. HTTPS is then tried.
				new URL("http://127.0.0.1").openStream().close();
			} catch (IOException e) {
				// fall back to HTTPS; the local server may use a self-signed certificate
				HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1").openConnection();
				HttpClientUtils.trustSelfSignedCertificates(connection);
				HttpClientUtils.trustMismatchedHostname(connection);
				connection.getInputStream().close();
			}
		} catch (IOException e) {
			String message = "<html>There is no Web Server running on this computer. Verify that a Web Server is installed and running by testing the URL http://127.0.0.1. <br>"
					+ appName + " will not be able to work correctly until this is fixed. Would you like to proceed with installation anyway?</html>";
			int choice = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), message, "Web Server is not running", JOptionPane.OK_CANCEL_OPTION);
			// Only Cancel stops. Closing the dialog returns -1, and installation continues.
			if (choice == JOptionPane.CANCEL_OPTION) throw new UserCanceledException();
		}
	}

	// documented in interface
	@Override public void installFinished() {
		try {
			// open the application in the browser
			new LaunchBrowser().launch(getWebAppUrl());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Could not auto-start the browser. You should manually go to this URL to access " + appName + ": " + getWebAppUrl());
			log.log(Level.WARNING, "Could not launch " + appName + " page at " + webAppUrl, e);
		}
	}

	protected void install(final JDialog parent) throws IOException, InstallerAbortException, InterruptedException, UserCanceledException {
		// first, see if the user wants to overwrite the current version
		try {
			// currentDeploymentInfo is set only by isInstalled(). If that was not called, or found
			// no application under appName, the version prompt is skipped.
			if (currentDeploymentInfo != null && installerDeploymentInfo != null) {
				String currentVersion = currentDeploymentInfo.getVersion();
				String installerVersion = installerDeploymentInfo.getVersion();
				if (currentVersion != null && installerVersion != null) {
					// Versions are compared as decimals, not as text. For example, installer
					// "1.282" against server "1.3" gives -1, so the server copy counts as newer.
					// "1.20" against "1.2" gives 0 because compareTo ignores scale, so the builds
					// decide.
					int comparison = new BigDecimal(installerVersion).compareTo(new BigDecimal(currentVersion));
					if (comparison == 0) { // equal
						// if the builds are "known", then compare the builds (which might be different). Otherwise,
						// we make a determination that the two versions are identical
						String currentBuild = currentDeploymentInfo.getBuild();
						String installerBuild = installerDeploymentInfo.getBuild();
						// Builds are compared only when neither is "Unknown". A non-numeric build
						// throws NumberFormatException, which skips every prompt below and goes
						// straight to installing.
						if (!"Unknown".equals(currentBuild) && !"Unknown".equals(installerBuild))
							comparison = Integer.valueOf(installerBuild).compareTo(Integer.valueOf(currentBuild));
					}
					if (comparison <= 0) {
						if (comparison < 0) {
							String message = "Version " + currentVersion + " is already installed. This installer is for version " + installerVersion
									+ ". Do you wish to install over the newer version on the server?";
							// Only "No" (1) cancels. Closing the dialog returns -1, and
							// installation proceeds.
							if (JOptionPane.showConfirmDialog(parent, message, "Version on server is newer", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == 1)
								throw new UserCanceledException();
						} else {
							String message = "Version " + installerVersion + " is the same version as the server. Do you wish to proceed with installation anyway?";
							if (JOptionPane.showConfirmDialog(parent, message, "Same version as server", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == 1)
								throw new UserCanceledException();
						}
					}
				}
			}
		} catch (NumberFormatException e) {
			log.log(Level.WARNING, "Error parsing version numbers; proceed without prompting the user", e);
		}
		// Old Web Publishing Engine copies are removed before the daemon is loaded, so this
		// cleanup happens even if the daemon install later aborts.
		uninstallFromWebPublishingEngine();
		// load the daemon
		try {
			RemoteDaemon daemon = loadTomcatDaemon(daemonVersion);
			// Copies the daemon's status into the dialog every 100 ms. The finally block below
			// interrupts it on every exit, including the return after a successful install.
			StatusUpdateThread statusUpdateThread = new StatusUpdateThread(daemon);
			statusUpdateThread.start();
			try {
				while (true) {
					String CR = System.getProperty("line.separator"); // platform line separator
					log.info("Line separator: " + CR);
					// The WAR is copied to a temporary directory under its original file name. Any
					// earlier copy there is deleted first; the delete result is not checked.
					File warFileCopy = new File(IOUtils.findWriteableTempDirectory(), originalWarFile.getName());
					warFileCopy.delete();
					IOUtils.copyFile(originalWarFile, warFileCopy);
					log.info("originalWarFile: " + originalWarFile + "; warFileCopy: " + warFileCopy);
					// The length is passed as an int, so it is exact only for files smaller than
					// 2^31 bytes.
					installedApp = daemon.installWar(appName, warFileCopy.toURL(), (int)warFileCopy.length());
					// webAppUrl is set even when web server forwarding failed, so
					// installFinished() still has a URL to open.
					webAppUrl = installedApp.url;
					if (installedApp.forwardingException == null) {
						if (installedApp.warningMessage != null)
							JOptionPane.showMessageDialog(parent, installedApp.warningMessage);
						return;
					}
					String message = "<html>" + appName + " was successfully installed, but web server forwarding cannot be enabled because of this error: "
							+ installedApp.forwardingException.getMessage()
							+ "<br>Do you want install again (be sure to fix the problem first), or ignore the problem and access " + appName + " on port " + installedApp.accessiblePort + "?</html>";
					String[] options = {"Install again", "Ignore"};
					int choice = JOptionPane.showOptionDialog(statusText, message, "Web server installation problem",
							JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
					// Only "Install again" (0) loops and copies and installs the WAR again.
					// "Ignore" or closing the dialog (-1) leaves the loop and keeps the install
					// without forwarding.
					if (choice != 0) break;
				}
			} finally {
				statusUpdateThread.interrupt();
			}
		} catch (ApplicationException e) {
			throw new InstallerAbortException("Unable to install: " + e.getMessage(), e);
		}
	}

	/** Returns the application that was installed. Only valid after install() completes
	 * successfully (i.e. without any exceptions).
	 */
	protected AppInfo getInstalledApp() {
		return installedApp;
	}

	protected void updateStatus(@Nullable final String status) {
		// Repeated statuses are dropped because the status thread polls the same text every 100
		// ms. lastStatus is volatile because the worker and status threads both call this method.
		if (status != null && !status.equals(lastStatus)) {
			log.info(status);
			// The text area is only touched on the event thread.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					String previousText = statusText.getText();
					if (previousText == null) previousText = "";
					statusText.setText(previousText + "\n" + status);
				}
			});
			lastStatus = status;
		}
	}

	/** Runs the uninstaller. */
	@Override public void runUninstaller() throws IOException, InstallerAbortException, InterruptedException {
		log.info("Running uninstaller");
		updateStatus("Starting uninstall process...");
		uninstallFromWebPublishingEngine();
		try {
			// uninstall the application
			RemoteDaemon daemon = loadTomcatDaemon(null);
			StatusUpdateThread statusUpdateThread = new StatusUpdateThread(daemon);
			boolean shouldUninstall;
			statusUpdateThread.start();
			try {
				shouldUninstall = daemon.undeployApplication(appName);
			} finally {
				statusUpdateThread.interrupt();
			}
			// The daemon and admin files are removed only when the daemon reports that it should
			// be.
			if (shouldUninstall) removeDaemonAndAdminApplication(daemon, true);
		} catch (RemoteException e) {
			throw new InstallerAbortException("Unable to communicate with 360Works daemon, could not uninstall the application. Contact support@vendor.example for support.", e);
		} catch (InstallerAbortException e) {
			throw new InstallerAbortException("Unable to communicate with 360Works daemon, could not uninstall the application. Contact support@vendor.example for support.", e);
		}
	}

	private class StatusUpdateThread extends Thread {
		RemoteDaemon daemon;
		public StatusUpdateThread(RemoteDaemon daemon) {
			super("Status update thread");
			this.daemon = daemon;
		}
		@Override public void run() {
			try {
				while (true) {
					// currentStatus may be null; updateStatus ignores it. The loop ends on
					// interrupt during the sleep, or on the first RemoteException.
					updateStatus(daemon.getInfo().currentStatus);
					Thread.sleep(100);
				}
			} catch (RemoteException e) {
				log.log(Level.WARNING, "Unable to update status from daemon", e);
			} catch (InterruptedException e) {
				// thread ending
			}
		}
	}

	/** Removes copies of the application that were installed in the FileMaker
	 * Web Publishing Engine.
	 */
	private void uninstallFromWebPublishingEngine() {
		// Older versions may have been installed into the Web Publishing Engine's webapps directory;
		// remove those copies and their JK mount entries.
		Set<String> oldNames = new HashSet<String>(2);
		// The set removes the duplicate when appName was never changed, so each name is cleaned
		// once.
		oldNames.add(originalAppName);
		oldNames.add(appName);
		for (String oldName : oldNames) {
			try {
				// delete the servlet directory and WAR file
				File webAppsDir = fmUtils.getWebApps();
				File oldJarFile = new File(webAppsDir, oldName + ".war");
				File oldServletDir = new File(webAppsDir, oldName);
				if (oldJarFile.exists() || oldServletDir.exists()) updateStatus("Uninstalling from Web Publishing Engine");
				if (oldJarFile.exists() && !oldJarFile.delete()) log.warning("Could not delete old application at " + oldJarFile);
				if (oldServletDir.exists() && !IOUtils.deleteRecursive(oldServletDir)) log.warning("Could not delete old servlet directory at " + oldServletDir);
			} catch (FileMakerConfigurationException e) {
				log.warning("Could not delete old copy of " + oldName + " from the FileMaker Web Publishing Engine: " + e.toString());
			}
			try {
				// remove old jk mounts entry
				if (!isApache) fmUtils.writeJKMounts(Collections.singletonList(oldName), false);
			} catch (Exception e) {
				log.warning("Could not remove " + oldName + " from FileMaker Web Publishing Engine list of URLs: " + e.toString());
			}
		}
	}

	/** Attempts to load the 360Works Tomcat Daemon, installing a new one if none is
	 * running or the running one is too old. When a minimum version is given, the
	 * admin app is also copied to the installation directory.
	 * @param minVersion the minimum version to accept, or null if *any* daemon will do.
	 * @return the remote API to the daemon, which can be communicated with using Java RMI.
	 * @throws InstallerAbortException if a problem occurs which prevents an installation
	 * from succeeding. This typically happens when we could not install the daemon properly
	 * to the host computer.
	 * @throws InterruptedException if the thread is interrupted while sleeping
	 *
	 */
	private RemoteDaemon loadTomcatDaemon(@Nullable BigDecimal minVersion) throws InterruptedException, InstallerAbortException {
		File dir360WorksInternal = new File(daemonInstallDir, "Internal");
		try {
			IOUtils.ensureDirectoryIsReady(dir360WorksInternal);
		} catch (FileNotFoundException e) {
			throw new InstallerAbortException("The 360Works/Internal directory could not be created at " + dir360WorksInternal, e);
		}
		// Only the install path passes a minimum, so the admin jar is never copied during
		// isInstalled() or uninstall.
		if (minVersion != null) {
			updateStatus("Installing latest 360Works Admin application");
			try {
				// Copy the 360Works Admin jar file to the installation directory
				userAppManager = copyResourceNamed("/360Works Admin.jar", daemonInstallDir);
			} catch (IOException e) {
				log.log(Level.WARNING, "Could not copy 360Works Tomcat Admin jar to destination folder; will proceed without it", e);
			}
			if (isMac) {
				try {
					// On the Mac, userAppManager ends up pointing at the /Applications copy when
					// that copy succeeds.
					userAppManager = copyResourceNamed("/360Works Admin.jar", new File("/Applications")); // copy to /Applications folder
				} catch (IOException e) {
					log.log(Level.WARNING, "Could not copy 360Works Tomcat Admin jar to destination folder; will proceed without it", e);
				}
			}
		}
		RemoteDaemon daemon = null;
		try {
			// Any failure here leaves daemon null: no registry, nothing bound, or an incompatible
			// stub. Null leads to a fresh install below.
			Registry registry = LocateRegistry.getRegistry("127.0.0.1", RemoteDaemon.RMI_PORT);
			daemon = (RemoteDaemon) registry.lookup(RemoteDaemon.RMI_NAME);
			log.info("Found existing daemon with version " + daemon.getInfo().version);
		} catch (Exception e) {
			log.log(Level.INFO, "Could not load daemon using RMI: " + e.toString());
		}
		try {
			// With no minimum, any running daemon without a startup error is accepted. Nothing is
			// ever installed on this path.
			if (minVersion == null) {			// if no minimum version is specified, then *any* daemon will do
				if (daemon != null && daemon.getInfo().startupError == null) {
					return daemon;
				}
				throw new InstallerAbortException("Daemon is not running");
			}
			if (daemon != null) {
				DaemonInfo info = daemon.getInfo();
				if (info.startupError != null) {
					log.info("Daemon has a startup error (" + info.startupError
							+ "); will install a new version");
				} else if (minVersion.compareTo(info.version) <= 0) {
					log.info("Daemon version " + info.version + " meets minimum requirement " + minVersion + "; returning");
					return daemon;
				} else {
					log.info("Daemon version " + info.version + " does NOT meet minimum requirement "
							+ minVersion + "; will install a new version");
				}
			}
		} catch (RemoteException e) {
			log.log(Level.WARNING, "Tomcat daemon is running, but we could not communicate with it. We will stop it and install a new one.", e);
		}
		// daemon is null, outdated, failed at startup, or could not be communicated with
		removeDaemonAndAdminApplication(daemon, false);		// remove the old Daemon, stop Tomcat if we can
		updateStatus("Installing 360Works Tomcat daemon");
		log.info("Copying NortetixTomcatDaemon.jar");
		// The directory is created before the service starts, because procrun's --LogPath points
		// at it. mkdir returning false for an existing directory is fine.
		new File(dir360WorksInternal, "Logs").mkdir();
		try {
			copyResourceNamed("/NortetixTomcatDaemon.jar", dir360WorksInternal);
		} catch (IOException e) {
			throw new InstallerAbortException("A necessary file (NortetixTomcatDaemon.jar) could not be copied to "
					+ dir360WorksInternal + ": " + e.getMessage(), e);
		}
		if (isMac) {
			String launchctlLabel = "com.nortetix.TomcatDaemon";
			log.info("Copying " + launchctlLabel + ".plist");
			File destination = new File("/Library/LaunchDaemons", launchctlLabel + ".plist");
			String resource = "/com/nortetix/servlet/installer/TomcatDaemon.txt";
			File tomcatDaemonPlist;
			try {
				// The destination is a file path, not a directory, so the .txt resource is written
				// under the .plist name.
				tomcatDaemonPlist = copyResourceNamed(resource, destination);
			} catch (IOException e) {
				throw new InstallerAbortException("A necessary file (" + resource + ") could not be copied to " + destination
						+ ": " + e.getMessage(), e);
			}
			log.info("Starting " + tomcatDaemonPlist.getAbsolutePath() + " with launchctl as user " + System.getProperty("user.name"));
			byte[] bytes;
			try {
				// load registers the plist with launchd, then start runs it by label. A failed
				// command aborts the install.
				bytes = ProcessUtils.doShellCommand(new String[] {"/bin/launchctl", "load", tomcatDaemonPlist.getAbsolutePath()}, null, null);
				log.info("Launchctl load process execution result: " + new String(bytes, "utf-8"));
				bytes = ProcessUtils.doShellCommand(new String[] {"/bin/launchctl", "start", launchctlLabel}, null, null);
				log.info("Launchctl start process execution result: " + new String(bytes, "utf-8"));
			} catch (ProcessExecutionException e) {
				throw new InstallerAbortException("The NortetixTomcatDaemon could not be loaded with launchctl", e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			// on windows, use Apache procrun to invoke the NortetixTomcatDaemon.exe file
			File nortetixTomcatDaemonExe = new File(dir360WorksInternal, "NortetixTomcatDaemon.exe");
			File daemonLogsDir = new File(dir360WorksInternal, "Logs");
			// These arrays use the exe path computed here. The copy below returns the same path,
			// so they stay valid.
			String[] stopCommands = new String[] {nortetixTomcatDaemonExe.getAbsolutePath(), "//SS//360Works"};
			String[] deleteCommands = new String[] {nortetixTomcatDaemonExe.getAbsolutePath(), "//DS//360Works"};
			String[] installCommands = new String[] {
					nortetixTomcatDaemonExe.getAbsolutePath(),
					"//IS//360Works",
					"--Startup=auto",
					"--Description=360Works web applications",
					"--Install=" + nortetixTomcatDaemonExe.getAbsolutePath(),
					"--Jvm=auto",
					"--Classpath=" + dir360WorksInternal.getAbsolutePath() + "\\NortetixTomcatDaemon.jar",
					"--StartMode=jvm",
					"--StartClass=com.nortetix.servlet.admin.Daemon",
					"--StartMethod=startService",
					"--StartParams=start",
					"--StopMode=jvm",
					"--StopClass=com.nortetix.servlet.admin.Daemon",
					"--StopMethod=stopService",
					"--StopParams=stop",
					"--LogPath=" + daemonLogsDir.getAbsolutePath(),
					"--StdOutput=auto",
					"--StdError=auto"
			};
			String[] startCommands = new String[] {nortetixTomcatDaemonExe.getAbsolutePath(), "//ES//360Works"};
			try {
				// The old service is stopped and deleted before the exe is copied, so no running
				// service is using the file being overwritten. Failures are ignored because the
				// service may not exist yet.
				ProcessUtils.doShellCommand(stopCommands, null, dir360WorksInternal);			// stop service. doesn't matter
			} catch (Exception e) {
				// stopping the daemon is not important if it isn't installed already
			}
			try {
				ProcessUtils.doShellCommand(deleteCommands, null, dir360WorksInternal);			// delete service. doesn't matter
			} catch (Exception e) {
				// deleting the daemon is not important if it isn't installed already
			}
			log.info("Copying NortetixTomcatDaemon.exe");
			try {
				nortetixTomcatDaemonExe = copyResourceNamed("/NortetixTomcatDaemon.exe", dir360WorksInternal);
			} catch (IOException e) {
				throw new InstallerAbortException("A necessary file could not be copied: " + e.getMessage(), e);
			}
			log.info("Installing " + nortetixTomcatDaemonExe.getAbsolutePath() + " as a Windows service");
			try {
				// Install must run before start, since //ES// starts the service that //IS//
				// registers.
				ProcessUtils.doShellCommand(installCommands, null, dir360WorksInternal);
				ProcessUtils.doShellCommand(startCommands, null, dir360WorksInternal);
			} catch (ProcessExecutionException e) {
				throw new InstallerAbortException("The NortetixTomcatDaemon could not be loaded with procrun", e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		// Has effect only on the Mac. It runs after all files are copied so they are all owned by
		// root.
		chown(daemonInstallDir, "root", true);
		// Wait for loading
		long tryUntil = System.currentTimeMillis() + 20000;	// try for at most 20 seconds
		while (true) {
			try {
				Registry registry = LocateRegistry.getRegistry("127.0.0.1", RemoteDaemon.RMI_PORT);
				RemoteDaemon remote = (RemoteDaemon) registry.lookup(RemoteDaemon.RMI_NAME);
				log.info("Daemon was installed and is running and accessible via RMI; version is "
						+ remote.getInfo().version);
				return remote;
			} catch (Exception rmiException) {
				log.info("RMI is not responding yet; will wait one second and try again");
				Thread.sleep(1000);
				if (rmiException == null || System.currentTimeMillis() >= tryUntil) {
					log.log(Level.SEVERE, "RMI lookup exception", rmiException);
					throw new InstallerAbortException("The NortetixTomcatDaemon.jar file could not be started. Contact Example Vendor for support at support@vendor.example");
				}
			}
		}
	}

	/** Stops any existing daemon and removes the Tomcat daemon, and optionally removes
	 * the files related to the admin application, such as the user app manager
	 * and the daemon executable.
	 * @param existingDaemon a running daemon, or null if there isn't one.
	 * @param removeAdminApplication true to remove the 360Works Admin app
	 */
	private void removeDaemonAndAdminApplication(@Nullable RemoteDaemon existingDaemon, boolean removeAdminApplication) throws InterruptedException, InstallerAbortException {
		try {
			// Throwable is caught so no shutdown failure, including the connection dropping
			// mid-call, stops the removal below.
			if (existingDaemon != null) existingDaemon.shutdown();
		} catch (Throwable e) {
			log.log(Level.WARNING, "Could not stop existing daemon before deleting; will proceed anyway");
		}
		File dir360WorksInternal = new File(daemonInstallDir, "Internal");
		if (isMac) {
			File tomcatDaemonPlist = new File("/Library/LaunchDaemons/com.nortetix.TomcatDaemon.plist");
			try {
				byte[] b;
				try {
					// Stop and unload failures are logged as "already stopped". Deleting the plist
					// keeps launchd from loading the daemon again at boot.
					b = ProcessUtils.doShellCommand(new String[] {"/bin/launchctl", "stop", "com.nortetix.TomcatDaemon"}, null, null);
					log.info("Stopped launchctl; result: " + new String(b, "utf-8"));
				} catch (ProcessExecutionException e) {
					log.info("Did not stop com.nortetix.TomcatDaemon; it is probably already stopped: " + e.getMessage());
				}
				try {
					b = ProcessUtils.doShellCommand(new String[] {"/bin/launchctl", "unload", tomcatDaemonPlist.getAbsolutePath()}, null, null);
					log.info("Unloaded launchctl; result: " + new String(b, "utf-8"));
				} catch (ProcessExecutionException e) {
					log.info("Did not unload " + tomcatDaemonPlist.getAbsolutePath() + "; it is probably already stopped: " + e.getMessage());
				}
				if (!tomcatDaemonPlist.delete()) log.info("Launchctl plist at " + tomcatDaemonPlist + " could not be deleted.");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			// remove the Windows service
			File daemonExe = new File(dir360WorksInternal, "NortetixTomcatDaemon.exe");
			// The service is removed only through its own exe, so nothing happens when the exe is
			// absent.
			if (daemonExe.exists()) {
				try {
					ProcessUtils.doShellCommand(new String[] {daemonExe.getAbsolutePath(), "//DS//360Works"}, null, dir360WorksInternal);
				} catch (Exception e) {
					log.log(Level.INFO, "The 360Works Windows service could not be removed by the installer: " + e.getMessage(), e);
				}
			}
		}
		// These files are removed only on full uninstall. Delete results are ignored.
		if (removeAdminApplication) {
			// both windows and mac
			new File(dir360WorksInternal, "NortetixTomcatDaemon.jar").delete();
			new File(dir360WorksInternal, "NortetixTomcatDaemon.exe").delete();
			new File(daemonInstallDir, "360Works Admin.jar").delete();
			if (isMac) {
				new File("/Applications/360Works Admin.jar").delete();
			}
		}
	}

	private File copyResourceNamed(String resource, File destination) throws IOException {
		InputStream input;
		// In debug mode these three resources come from relative development paths. Everything
		// else comes from the classpath.
		if (debugMode && "/360Works Admin.jar".equals(resource)) {
			input = new FileInputStream("../../NortetixTomcatAdmin_jar/360Works Admin.jar");
		} else if (debugMode && "/NortetixTomcatDaemon.jar".equals(resource)) {
			input = new FileInputStream("../../NortetixTomcatDaemon_jar/NortetixTomcatDaemon.jar");
		} else if (debugMode && "/NortetixTomcatDaemon.exe".equals(resource)) {
			input = new FileInputStream("../../../../../NortetixLib/NortetixTomcatDaemon/NortetixTomcatDaemon.exe");
		} else {
			input = getClass().getResourceAsStream(resource);
		}
		if (input == null) throw new FileNotFoundException("Could not locate resource " + resource);
		// When the destination is a directory, the file is named after the last part of the
		// resource. For example, "/NortetixTomcatDaemon.jar" into Internal becomes
		// Internal/NortetixTomcatDaemon.jar. Any existing file is overwritten.
		if (destination.isDirectory()) {
			String filename = new File(resource).getName();
			destination = new File(destination, filename);
		}
		FileOutputStream output;
		try {
			output = new FileOutputStream(destination);
		} catch (IOException e) {
			input.close();
			throw e;
		}
		try {
			IOUtils.writeInputToOutput(input, output, 8192);
		} finally {
			input.close();
			output.close();
		}
		return destination;
	}

	/** Changes the ownership of the given file (and all of its children if recursive
	 * is specified) if we are on a Mac.
	 */
	private void chown(File whichFile, String newOwner, boolean recursive) {
		if (isMac) {
			try {
				String[] args;
				if (recursive) args = new String[] {"chown", "-R", newOwner, whichFile.getAbsolutePath()};
				else args = new String[] {"chown", newOwner, whichFile.getAbsolutePath()};
				ProcessUtils.doShellCommand(args, null, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}

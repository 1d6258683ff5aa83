/*
 * Installs a web application into the local web server and removes it again; a subclass supplies
 * the servlet name. The constructor loads three HTML messages from resources next to the concrete
 * class and records the servlet name as the first mount point; addMountPoint can add more.
 * runInstaller runs three steps in order: platform and server checks that may ask the user, then
 * copying and configuration on a worker thread behind a modal progress dialog, then an empty last
 * step. The worker hands its outcome to the calling thread through the finished, restartFailed and
 * workerException fields. runUninstaller deletes the deployed files and calls writeJKMounts again
 * for the same mount points.
 */
package com.nortetix.infrastructure;

import com.nortetix.Platform;
import com.nortetix.exception.UserCanceledException;
import com.nortetix.io.IOUtils;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public abstract class DefaultInstaller extends AbstractInstaller {

    private static final Logger log = Logger.getLogger(DefaultInstaller.class.getName());

    /**
     * Static, so every installer instance shares this one helper for server paths, the mount file
     * and restarting the server.
     */
    private static final FileMakerInstallerUtils utils = new FileMakerInstallerUtils();
    private final String installInstructions;
    private final String successMessage;
    private final String uninstallMessage;
    /**
     * Holds at least the servlet name once constructed, since entries are only ever added;
     * install, uninstall and isInstalled all use it.
     */
    private final List<String> mountPoints = new LinkedList<String>();

    /**
     * Resolved against the working directory, so a servlet named app reads app.war from there; the
     * copy in webapps keeps the same file name.
     */
    private final File installationWarFile;
    /**
     * These three fields are written by the worker thread and read by the calling thread after the
     * progress dialog closes.
     */
    private boolean restartFailed;
    private boolean finished;
    private Exception workerException;

    /**
     * getServletName is called here, before any subclass constructor body runs, so it must not
     * depend on subclass fields. The messages are read eagerly: if a resource is missing,
     * getResource returns null and construction fails with a NullPointerException.
     */
    public DefaultInstaller() throws IOException {

        installInstructions = IOUtils.urlConnectionAsString(installUrl().openConnection());
        successMessage = IOUtils.urlConnectionAsString(successUrl().openConnection());
        uninstallMessage = IOUtils.urlConnectionAsString(uninstallUrl().openConnection());

        mountPoints.add(getServletName());
        log.info("Mount points: " + mountPoints);
        installationWarFile = new File(getServletName() + ".war");

    }

    private URL installUrl() {
        return installationUrl();
    }


    private URL uninstallUrl() {
        // Resolved through getClass(), so each message is looked up next to the concrete subclass,
        // not next to this class.
        return getClass().getResource("UninstallMessage.html");
    }


    private URL successUrl() {
        return getClass().getResource("SuccessMessage.html");
    }


    private URL installationUrl() {
        return getClass().getResource("InstallInstructions.html");
    }


    protected void addMountPoint(String mountPoint) {
        this.mountPoints.add(mountPoint);
    }

    protected abstract String getServletName();

    @Override
    public void checkConfiguration() throws Exception {
        utils.getJKFile(); // throws exception if can't find Web Server's mountfile
    }

    @Override
    public boolean isInstalled() throws FileMakerConfigurationException, IOException {
        return new File(utils.getWebApps(), getServletName()).exists() || utils.checkExistingMounts(mountPoints).isEmpty();
    }


    @Override
    public String getInstallInstructions() {
        return installInstructions;
    }


    @Override
    public String getSuccessMessage() {
        return successMessage;
    }

    @Override
    public String getUninstallMessage() {
        return uninstallMessage;
    }

    public File getInstallationWarFile() {
        return installationWarFile;
    }

    @Override
    final public void runInstaller() throws FileMakerConfigurationException, IOException, UserCanceledException {
        preInstallUI();
        installNoUI();
        postInstallUI();
    }

    protected void preInstallUI() throws FileMakerConfigurationException, IOException, UserCanceledException {
        // A writable /System on a Mac or /Windows on Windows is taken to mean the installer has
        // the rights it needs; every other platform is refused.
        if (Platform.current == Platform.mac) {
            if (!new File("/System").canWrite()) {
                throw new FileMakerConfigurationException("You must run this application using the Mac installer application, not by double-clicking on the installer.jar file");
            }
        } else if (Platform.current == Platform.windows) {
            if (!new File("/Windows").canWrite()) {
                throw new FileMakerConfigurationException("You must run this application using the Windows installer application, not by double-clicking on the installer.jar file");
            }
        } else {
            throw new FileMakerConfigurationException("The installer does not support this platform: " + Platform.current);
        }


        try {
            // Any IOException while opening the local root page counts as no server. OK continues,
            // Cancel throws UserCanceledException, and closing the dialog returns CLOSED_OPTION,
            // which also continues.
            new URL("http://127.0.0.1").openStream().close();
        } catch (IOException e) {
            String message = "<html>There is no Web Server running on this computer. " +
                    "Verify that a Web Server is installed and running by testing the URL http://127.0.0.1. " +
                    "<br>MirrorSync will not be able to work correctly until this is fixed. " +
                    "Would you like to proceed with installation anyway?</html>";
            int choice = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), message,
                    "Web Server is not running", JOptionPane.OK_CANCEL_OPTION);
            if (choice == JOptionPane.CANCEL_OPTION) {
                throw new UserCanceledException();
            }
        }
    }


    protected void installNoUI() throws FileMakerConfigurationException, IOException {
        Frame rootFrame = JOptionPane.getRootFrame();


        // The dialog is modal, so setVisible(true) below blocks until the worker hides it or the
        // user presses Cancel or closes it.
        final JDialog progressDialog = dialogForMessage(rootFrame, "This may take a moment, you'll see a message here when the install is complete.", "Installing " + getProductTitle());

        Runnable installTask = new Runnable() {
            public void run() {
                try {

                    // logging.properties is copied into the server's conf folder only when it is
                    // not already there, so an existing file is left untouched.
                    File confDir = new File(utils.getTomcatDir(), "conf");
                    File loggingPropertiesFile = new File(confDir, "logging.properties");
                    if (!loggingPropertiesFile.exists()) {
                        // The source is looked up relative to the working directory.
                        File srcFile = new File("logging.properties");
                        if (!srcFile.exists()) {
                            throw new IOException("Could not copy logging.properties file because it is missing from the installer data directory.");
                        }
                        log.info("Logging setup: Copying " + srcFile.getAbsolutePath() + " to " + loggingPropertiesFile.getAbsolutePath());

                        IOUtils.copyFile(srcFile, loggingPropertiesFile);
                    } else {
                        log.info("Logging properties file already exists at " + loggingPropertiesFile);
                    }
                    log.info("Writing " + getProductTitle() + " info to Tomcat config file at " + utils.getJKFile());
                    // The mounts are written first; then the expanded servlet directory from an
                    // earlier install is deleted before the new war is copied in, and the server
                    // is restarted last.
                    utils.writeJKMounts(mountPoints, true);

                    deleteServletDir();
                    log.log(Level.INFO, "Copying " + getProductTitle() + " to WebApps");
                    utils.copyDirectory(installationWarFile, new File(utils.getWebApps(), installationWarFile.getName()));

                    // A failed restart only sets restartFailed, so the install still counts as a
                    // success and the caller tells the user to restart by hand.
                    try {
                        utils.restartWebServer();
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Could not restart web server", e);
                        restartFailed = true;
                    }

                } catch (Exception e) {
                    // Every other failure is stored for the calling thread to rethrow.
                    workerException = e;
                } finally {
                    // finished is set before the hide is queued on the event thread, so when the
                    // modal call returns because of that hide, finished is already true.
                    finished = true;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            progressDialog.setVisible(false);
                        }
                    });
                }
            }
        };
        Thread workerThread = new Thread(installTask);
        workerThread.start();
        progressDialog.setVisible(true);
        // Not finished means the user closed the dialog while the worker was still running; the
        // worker is interrupted, but this thread does not wait for it to stop.
        if (!finished) {
            workerThread.interrupt();
            throw new RuntimeException("Installation was cancelled. Your " + getProductTitle() + " installation may be in a corrupt state, " +
                    "either complete the install or uninstall " + getProductTitle() + ".");
        } else {
            if (workerException != null) {
                // The two declared checked types are rethrown as they are; anything else is
                // wrapped in a RuntimeException.
                if (workerException instanceof FileMakerConfigurationException) {
                    throw (FileMakerConfigurationException) workerException;
                } else if (workerException instanceof IOException) {
                    throw (IOException) workerException;
                } else {
                    throw new RuntimeException(workerException);
                }
            } else if (restartFailed) {
                JOptionPane.showMessageDialog(rootFrame, getProductTitle() + " was installed successfully, but the web server could not be restarted. You will need to restart it yourself, or restart the computer.");
            }
        }
    }


    private void postInstallUI() {
        // no Op
    }

    @Override
    public void runUninstaller() throws FileMakerConfigurationException, IOException {
        // Nothing happens unless isInstalled is true. Otherwise the deployed war is removed first,
        // then the expanded directory, then writeJKMounts is called with false where install
        // passes true.
        if (isInstalled()) {

            log.log(Level.INFO, "Removing " + getProductTitle() + "...");
            File warFile = new File(utils.getWebApps(), installationWarFile.getName());
            if (warFile.exists()) {
                if (!IOUtils.deleteRecursive(warFile)) {
                    throw new IOException("Can't delete the previous version at " + warFile.getAbsolutePath() + ", please make sure you are logged in with an administrative account.");
                }
            }
            deleteServletDir();
            utils.writeJKMounts(mountPoints, false);
            log.log(Level.INFO, "Done removing " + getProductTitle() + ".");
        }
    }


    /**
     * Used both before copying a new war and when uninstalling; a directory that cannot be deleted
     * raises IOException, and a missing one is skipped.
     */
    private void deleteServletDir() throws FileMakerConfigurationException, IOException {
        if (isInstalled()) {
            File webDir = new File(utils.getWebApps(), getServletName());
            if (webDir.exists()) {
                if (!IOUtils.deleteRecursive(webDir)) {
                    throw new IOException("Can't delete " + webDir.getAbsolutePath() + ". Try stopping the Web Publishing Engine during installation.");
                }
            }
        }
    }


    @SuppressWarnings(value = "unused")
    private static JDialog dialogForMessage(Component parentComponent, String dialogMessage, String dialogTitle) {

        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);


        Object[] message =
                {
                        new JLabel(dialogMessage),
                        progressBar,
                };

        Object[] options = {"Cancel"};

        return new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_OPTION, null, options).createDialog(parentComponent, dialogTitle);
    }
}

/*
 * Installs the web app through a GUI-driven WebAppInstaller, supplying the installer's texts and
 * opening a browser at the installed app once installation ends. main builds the installer from a
 * war file in the working directory and runs its GUI on the event dispatch thread. After install,
 * installFinished finds a reachable host address, builds the app URL from the installed app's port
 * and name, and falls back to a dialog showing getWebAppUrl() if any step fails.
 */
package com.nortetix.fmrpc;

import com.nortetix.servlet.admin.AppInfo;
import com.nortetix.servlet.installer.InstallerGUI;
import com.nortetix.servlet.installer.LaunchBrowser;
import com.nortetix.servlet.installer.WebAppInstaller;
import com.nortetix.shared.ExceptionUtils;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Installer extends WebAppInstaller {

    private final static Logger log = Logger.getLogger(Installer.class.getName());

    public Installer(final File originalWarFile) throws IOException {
        super(originalWarFile);
    }

    @Override
    public String getInstallInstructions() {
        return "<html><h3>Install FMRPC</h3>" +
                "<p>FMRPC is a utility which is installed on your FileMaker Server. It allows you to securely execute scripts on the server from any computer or device running FileMaker Pro or FileMaker Go.</p></html>";
    }

    @Override
    public String getSuccessMessage() {
        return "FMRPC has been installed successfully";
    }

    @Override
    public String getUninstallMessage() {
        return "FMRPC has been removed successfully";
    }

    @Override
    public void installFinished() {
        // appName is captured before the try so the catch block can name the app in its message.
        final AppInfo application = getInstalledApp();
        final String appName = application.name;

        try {
            // Need the real IP address of the server, not the loopback address
            String hostAddress = InetAddress.getLocalHost().getHostAddress();

            if ("127.0.0.1".equals(hostAddress)) {
                log.info("Loopback address detected, trying to find real IP address");

                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

                interfaceLoop:
                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = networkInterfaces.nextElement();

                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress address = interfaceAddress.getAddress();
                        if (address instanceof Inet4Address && !"127.0.0.1".equals(address.getHostAddress())) {
                            hostAddress = address.getHostAddress();
                            log.info("Found real IP address: " + hostAddress);
                            break interfaceLoop;
                        }
                    }
                }

            }


            String hostPortion;
            // accessiblePort decides scheme and port: null gives plain http with no port, 443
            // gives https with no port, and any other value, such as 8080, gives http with ":8080"
            // after the host. The app name follows the trailing slash.
            if (application.accessiblePort == null) {
                hostPortion = "http://" + hostAddress + "/";
            } else {
                if (application.accessiblePort == 443) {
                    hostPortion = "https://" + hostAddress + "/";
                } else {
                    hostPortion = "http://" + hostAddress + ":" + application.accessiblePort + "/";
                }
            }

            final URL webAppUrl = new URL(hostPortion + application.name);
            log.info("webAppURL: " + webAppUrl);
            new LaunchBrowser().launch(webAppUrl);

        } catch (final Exception e) {
            // Any failure in lookup, URL building or browser launch is shown to the user in a
            // dialog and logged rather than propagated.
            JOptionPane.showMessageDialog(null,
                    "Could not auto-start the browser. You should manually go to this URL to access " + appName + ": " +
                            getWebAppUrl());
            log.log(Level.WARNING, "Could not launch " + appName + " page", e);
        }
    }

    public static void main(final String[] args) throws Exception {
        // invokeAndWait runs the Swing code on the event dispatch thread and keeps main from
        // returning until the runnable has returned.
        EventQueue.invokeAndWait(new Runnable() {

            @Override
            public void run() {
                try {
                    new InstallerGUI(new Installer(new File("FMRPC.war"))).run(args);
                } catch (final Exception e) {
                    ExceptionUtils.reportAndLogException(Level.SEVERE, null, "Could not run installer: " + e.toString(), e);
                    // Exit status -2 signals that the installer could not be started.
                    System.exit(-2);
                }
            }
        });
    }
}

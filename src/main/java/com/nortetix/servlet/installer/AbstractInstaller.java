/*
 * Contract that InstallerGUI drives: it reads install state, texts and version to build its pages,
 * runs install or uninstall, and calls installFinished after a successful install.
 */
package com.nortetix.servlet.installer;

import com.nortetix.exception.UserCanceledException;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JFrame;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractInstaller {
    /**
     * Removal is offered exactly when something is installed, unless a subclass overrides this.
     */
    public boolean canRemove() throws IOException {
        return isInstalled();
    }

    public abstract void overrideApplicationName(@Nullable JFrame frame) throws UserCanceledException;

    public abstract boolean isInstalled() throws IOException;

    public abstract void runInstaller(@Nullable JFrame frame, @Nullable ActionEvent e)
            throws IOException, UserCanceledException,
                   InstallerAbortException, InterruptedException;

    public abstract void runUninstaller() throws IOException,
                                                 InstallerAbortException,
                                                 InterruptedException;

    public abstract String getInstallInstructions();

    public abstract String getSuccessMessage();

    public abstract String getUninstallMessage();

    public abstract String getVersionInfo() throws IOException;

    /**
     * InstallerGUI.run calls this hook first, so any exception thrown here stops the installer
     * before it starts.
     */
    public void checkConfiguration() throws Exception {
    }

    public abstract String getProductTitle();

    public void installFinished() {
    }
}

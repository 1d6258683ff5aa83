/*
 * Subclasses supply the product texts, the presence check and the install and uninstall steps. The
 * defaults do no configuration check, return no version info and allow removal exactly when
 * isInstalled reports true. The install and uninstall steps may throw configuration or I/O errors,
 * and only the install step can also be canceled by the user.
 */
package com.nortetix.infrastructure;

import com.nortetix.exception.UserCanceledException;

import java.io.IOException;

/** What InstallerGUI drives: an installer that checks, installs and removes one product. */
public abstract class AbstractInstaller {

    public void checkConfiguration() throws Exception {
    }

    public abstract boolean isInstalled() throws FileMakerConfigurationException, IOException;

    public boolean canRemove() throws FileMakerConfigurationException, IOException {
        return isInstalled();
    }

    public abstract String getInstallInstructions();

    public abstract String getSuccessMessage();

    public abstract String getUninstallMessage();

    public String getVersionInfo() {
        return null;
    }

    public abstract String getProductTitle();

    public abstract void runInstaller() throws FileMakerConfigurationException, IOException, UserCanceledException;

    public abstract void runUninstaller() throws FileMakerConfigurationException, IOException;
}

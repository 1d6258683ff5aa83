/*
 * Checked exception with a message that can also wrap the cause behind it.
 */
package com.nortetix.servlet.installer;

public class InstallerAbortException extends Exception {
    public InstallerAbortException(String message) {
        super(message);
    }

    public InstallerAbortException(String message, Throwable cause) {
        super(message, cause);
    }
}

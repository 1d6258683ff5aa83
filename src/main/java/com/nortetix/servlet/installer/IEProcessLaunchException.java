/*
 * Checked exception that carries only a message and no cause.
 */
package com.nortetix.servlet.installer;

public class IEProcessLaunchException extends Exception {
    public IEProcessLaunchException(String message) {
        super(message);
    }
}

/*
 * Checked exception with a message that can also wrap the cause behind it.
 */
package com.nortetix.servlet.admin;

public class ApplicationException extends Exception {
    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}

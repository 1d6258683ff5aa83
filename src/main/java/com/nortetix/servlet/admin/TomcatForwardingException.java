/*
 * Checked exception that carries only a message and no cause.
 */
package com.nortetix.servlet.admin;

public class TomcatForwardingException extends Exception {
    public TomcatForwardingException(String message) {
        super(message);
    }
}

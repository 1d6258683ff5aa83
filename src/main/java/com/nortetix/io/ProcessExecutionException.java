/*
 * Checked exception that carries only a message and no cause.
 */
package com.nortetix.io;

public class ProcessExecutionException extends Exception {
    public ProcessExecutionException(String message) {
        super(message);
    }
}

/*
 * Checked exception that carries only a message and no cause.
 */
package com.nortetix.infrastructure;

public class FileMakerConfigurationException extends Exception {
    public FileMakerConfigurationException(String message) {
        super(message);
    }
}

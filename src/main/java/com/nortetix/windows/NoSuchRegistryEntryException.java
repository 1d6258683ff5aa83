/*
 * Checked exception for a registry key or value that could not be read.
 */
package com.nortetix.windows;

public class NoSuchRegistryEntryException extends Exception {
    public NoSuchRegistryEntryException(String message) {
        super(message);
    }
}

/*
 * Checked exception whose message is always the fixed cancel text.
 */
package com.nortetix.exception;

public class UserCanceledException extends Exception {
    public UserCanceledException() {
        super("Canceled by the user");
    }
}

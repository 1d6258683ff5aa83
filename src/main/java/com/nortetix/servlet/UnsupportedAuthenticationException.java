/*
 * Checked exception with a message only; credentialsForRequest throws it for any Authorization
 * header that is not basic.
 */
package com.nortetix.servlet;

public class UnsupportedAuthenticationException extends Exception {
    public UnsupportedAuthenticationException(String message) {
        super(message);
    }
}

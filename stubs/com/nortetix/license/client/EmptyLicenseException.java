// Stand-in for the licence library's EmptyLicenseException (com.nortetix.license.client)
package com.nortetix.license.client;

public final class EmptyLicenseException extends InvalidLicenseException {
    public EmptyLicenseException(String message) {
        super(message, (String) null);
    }
}

// Stand-in for the licence library's ExpiredLicenseException (com.nortetix.license.client)
package com.nortetix.license.client;

public final class ExpiredLicenseException extends InvalidLicenseException {
    public ExpiredLicenseException(String message, License license) {
        super(message, license);
    }
}

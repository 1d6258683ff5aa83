// Stand-in for the licence library's LicenseExceededException (com.nortetix.license.client)
package com.nortetix.license.client;

public final class LicenseExceededException extends InvalidLicenseException {
    public LicenseExceededException(String message, License license) {
        super(message, license);
    }
}

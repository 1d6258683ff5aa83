// Stand-in for the licence library's InvalidLicenseException (com.nortetix.license.client)
package com.nortetix.license.client;

public class InvalidLicenseException extends Exception {
    private boolean possibleToRetry;

    public InvalidLicenseException(String message, String licenseKey) {
        super(licenseKey == null ? message : message + " (key " + licenseKey + ")");
    }

    public InvalidLicenseException(String message, License license) {
        super(message);
    }

    public void setPossibleToRetry(boolean possibleToRetry) {
        this.possibleToRetry = possibleToRetry;
    }
}

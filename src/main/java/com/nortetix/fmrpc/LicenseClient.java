/*
 * Keeps one in-memory license registration and loads it from subclass-provided storage at
 * construction. updateRegistration validates a new key and company name on a throwaway
 * registration, persists them through storeLicenseInfo only if validation passes, then copies them
 * into the live registration. Subclasses supply the storage by implementing the two abstract
 * methods.
 */
package com.nortetix.fmrpc;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.license.client.EmptyLicenseException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public abstract class LicenseClient {

    private static final Logger log = Logger.getLogger(LicenseClient.class.getName());

    /**
     * Initialized before the constructor body runs, so it exists when the constructor calls
     * updateRegistration.
     */
    private final Registration registration = new Registration(DeploymentInfo.getApplicationInstance());

    public LicenseClient() {
        // retrieveLicenseInfo is called from this constructor, before any subclass constructor
        // body runs; implementations must return at least two entries, key then company name, and
        // can use only state that is ready by then.
        final String[] storedLicense = retrieveLicenseInfo();
        try {
            updateRegistration(storedLicense[0], storedLicense[1]);
        } catch (final EmptyLicenseException e) {
            log.info("License information has not been set yet");
        } catch (final InvalidLicenseException e) {
            log.log(Level.WARNING, "Stored license information is invalid", e);
        }
    }

    /**
     * @return the registration
     */
    public Registration getRegistration() {
        return registration;
    }

    /**
     * @param licenseKey the licensekey to set
     * @param companyName the companyName to set
     * 
     * @return Valid/invalid licence info
     */
    public String updateRegistration(
            final String licenseKey,
            final String companyName) throws InvalidLicenseException {
        // A null or empty key or company name is not an error: nothing is checked or stored, and
        // the current license info is returned unchanged.
        if ((licenseKey == null) || (licenseKey.length() == 0) || (companyName == null) || (companyName.length() == 0)) {
            return registration.getLicenseInfo();
        }

        // Try to set the license key and throw away this temporary registration (in case the
        // new license key fails)
        final Registration tempReg = new Registration(DeploymentInfo.getApplicationInstance());
        tempReg.setCompanyName(companyName);
        tempReg.setLicenseKey(licenseKey);
        // If checkLicense throws, the method exits before storing, so neither storage nor the live
        // registration sees a rejected key.
        tempReg.checkLicense();

        // Storage is written before the live registration changes, so if storeLicenseInfo throws,
        // the in-memory registration keeps its old values.
        storeLicenseInfo(licenseKey, companyName);

        registration.setCompanyName(companyName);
        registration.setLicenseKey(licenseKey);

        return registration.getLicenseInfo();
    }

    protected abstract void storeLicenseInfo(@Nullable final String licenseKey, @Nullable final String companyName);

    protected abstract String[] retrieveLicenseInfo();
}

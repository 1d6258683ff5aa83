package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;

import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class OfflineModel {

    private static final Logger log = Logger.getLogger(OfflineModel.class.getName());

    private final LicenseParams params;
    private final String prefsNode;
    private String cachedLicenseKey;
    private long cachedOn;

    public OfflineModel(LicenseParams params, String prefsNode) {
        this.params = params;
        this.prefsNode = prefsNode;
    }

    /**
     * Makes sure the real server license check was performed successfully
     * and the cached license hasn't expired.
     *
     * @throws InvalidLicenseException if the cached license shows that it is expired/invalid.
     */
    public void checkRegistration() throws InvalidLicenseException {
        String cachedLicenseKey = getCachedLicenseKey();
        if (cachedLicenseKey == null) {
            throw new InvalidLicenseException(
                    "You must have a network connection when you use this software for the first time.",
                    (String) null);
        }
        params.registration.setLicenseKey(cachedLicenseKey);
        params.registration.checkLicense();

        //Now check the max days that you are allowed to be offline
        checkOfflineMaxDays();

        log.info("Local license check succeeded");
    }


    private void checkOfflineMaxDays() throws InvalidLicenseException {
        long cachedOn = getCachedOn();

        if (params.maxDaysOffline == 0) {
            throw new InvalidLicenseException("Please connect to the internet to use this software", params.registration.getLicense());
        }

        if (System.currentTimeMillis() > cachedOn + ((long) params.maxDaysOffline * 24L * 60L * 60L * 1000L)) {
            throw new InvalidLicenseException("You have been offline for more than " + params.maxDaysOffline + " days, please connect to the internet to register with Examplesoft license server.", params.registration.getLicense());
        }
    }

    private String getCachedLicenseKey() {
        if (cachedLicenseKey == null) {
            cachedLicenseKey = getPrefs().get(prefKeyForLicense(), null);
        }
        return cachedLicenseKey;
    }

    private long getCachedOn() {
        if (cachedOn == 0) {
            cachedOn = Long.parseLong(getPrefs().get(prefKeyForCacheTimestamp(), "0"));
        }
        return cachedOn;
    }

    /**
     * Stores a server validated license key in local preferences.
     *
     * @param licenseKey the valid license key.
     * @throws BackingStoreException if there a problem accessing user preferences.
     */
    public void cacheLicense(String licenseKey) throws BackingStoreException {
        if (licenseKey == null || licenseKey.length() == 0) {
            return;
        }
        cachedLicenseKey = licenseKey;
        cachedOn = System.currentTimeMillis();

        Preferences prefs = getPrefs();
        prefs.put(prefKeyForLicense(), licenseKey);
        prefs.put(prefKeyForCacheTimestamp(), String.valueOf(cachedOn));

        // Flush changes so that they will certainly be read from disk later.
        prefs.flush();
    }

    private String prefKeyForLicense() {
        return "com.nortetix.license." + params.registration.getStoreNumber() + ".license";
    }

    private String prefKeyForCacheTimestamp() {
        return "com.nortetix.license." + params.registration.getStoreNumber() + ".cachedOn";
    }

    private Preferences getPrefs() {
        return Preferences.userRoot().node(prefsNode);
    }

}

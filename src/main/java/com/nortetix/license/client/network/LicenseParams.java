/*
 * Bundles a registration with the options a license check reads: LicensePluginModel uses
 * keepConnectionOpen to start the heartbeat thread, OnlineModel sends extraInfo, fmEnvironment and
 * updateFromDatabaseOnEveryRequest with each request, and OfflineModel uses maxDaysOffline.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.Registration;

public class LicenseParams {

    public LicenseParams(Registration registration,
                         String extraInfo, boolean keepConnectionOpen,
                         String fmEnvironment, int maxDaysOffline,
                         boolean updateFromDatabaseOnEveryRequest) {
        this.registration = registration;
        this.extraInfo = extraInfo;
        this.keepConnectionOpen = keepConnectionOpen;
        this.fmEnvironment = fmEnvironment;
        this.maxDaysOffline = maxDaysOffline;
        this.updateFromDatabaseOnEveryRequest = updateFromDatabaseOnEveryRequest;
    }

    /**
     * A null extraInfo or fmEnvironment is sent as an empty element in the request body.
     */
    final String extraInfo;
    final boolean keepConnectionOpen;
    final String fmEnvironment;
    /**
     * Zero makes every offline check fail; otherwise a cached key stays usable this many days
     * after caching, so 7 allows 604,800,000 ms.
     */
    final int maxDaysOffline;
    final boolean updateFromDatabaseOnEveryRequest;
    final Registration registration;

    public String toString() {
        return "LicenseParams{" +
                "extraInfo='" + extraInfo + '\'' +
                ", keepConnectionOpen=" + keepConnectionOpen +
                ", fmEnvironment='" + fmEnvironment + '\'' +
                ", maxDaysOffline=" + maxDaysOffline +
                ", updateFromDatabaseOnEveryRequest=" + updateFromDatabaseOnEveryRequest +
                ", registration=" + registration +
                '}';
    }
}

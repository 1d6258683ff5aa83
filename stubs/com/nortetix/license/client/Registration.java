// Stand-in for the licence library's Registration (com.nortetix.license.client): demo for 2 hours, every key refused
package com.nortetix.license.client;

import com.nortetix.deployment.DeploymentInfo;

import java.util.Date;

public final class Registration {
    static final long DEMO_MILLIS = 2L * 60 * 60 * 1000;

    private final DeploymentInfo deploymentInfo;
    private long createdAt = System.currentTimeMillis();
    private String licenseKey;
    private String companyName;
    private boolean portfolioAllowed;
    private boolean fbaPortfolioAllowed;
    private InvalidLicenseException licenseError;

    public Registration(DeploymentInfo deploymentInfo) {
        this.deploymentInfo = deploymentInfo;
    }

    public void checkLicense() throws InvalidLicenseException {
        if (licenseError != null) {
            throw licenseError;
        }
        if (!isDemo()) {
            throw new InvalidLicenseException("This license key is not valid", licenseKey);
        }
        if (System.currentTimeMillis() - createdAt > DEMO_MILLIS) {
            throw new ExpiredLicenseException("The 2 hour demo period has expired", getLicense());
        }
    }

    public boolean isDemo() {
        return licenseKey == null || licenseKey.length() == 0;
    }

    public License getLicense() {
        return License.DEMO;
    }

    public String getLicenseInfo() {
        return isDemo() ? "Demo mode (2 hours)" : "Unlicensed: key " + licenseKey + " for " + companyName + " is not valid";
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setPortfolioAllowed(boolean portfolioAllowed) {
        this.portfolioAllowed = portfolioAllowed;
    }

    public void setFbaPortfolioAllowed(boolean fbaPortfolioAllowed) {
        this.fbaPortfolioAllowed = fbaPortfolioAllowed;
    }

    public Short getStoreNumber() {
        return 0;
    }

    public int getMajorVersion() {
        return Integer.parseInt(getVersionName().split("\\.")[0]);
    }

    public Date getMajorReleaseDate() {
        return null;
    }

    public String getVersionName() {
        return deploymentInfo.getVersion();
    }

    public void storeLicenseError(InvalidLicenseException licenseError) {
        this.licenseError = licenseError;
    }
}

/*
 * A plain holder of seven string fields, each with a getter and a setter; nothing is checked or
 * derived, so the value set is the value read back, null included.
 */
package com.me.edr.core.license.model;

/**
 * Answer of the ARW licence details API. All values are text; each stays null unless the
 * customer's licence state fills it (purchased count, status, expiry, activation, or the grace
 * days left).
 */
public class EDRARWLicenseDetails {
    String licensePurchased;
    String licenseStatus;
    String licenseExpiryDate;
    String activatedBy;
    String activatedOn;
    /**
     * Kept as text rather than a number, so a caller comparing the days left must parse it and
     * handle null itself.
     */
    String gracePendingDays;
    /**
     * Not among the values the class comment lists; like the others it is a string, so any numeric
     * use of the count needs parsing by the reader.
     */
    String managedComponentsCount;

    public String getLicensePurchased() {
        return licensePurchased;
    }

    public void setLicensePurchased(String licensePurchased) {
        this.licensePurchased = licensePurchased;
    }

    public String getLicenseStatus() {
        return licenseStatus;
    }

    public void setLicenseStatus(String licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }

    public String getActivatedBy() {
        return activatedBy;
    }

    public void setActivatedBy(String activatedBy) {
        this.activatedBy = activatedBy;
    }

    public String getActivatedOn() {
        return activatedOn;
    }

    public void setActivatedOn(String activatedOn) {
        this.activatedOn = activatedOn;
    }

    public String getGracePendingDays() {
        return gracePendingDays;
    }

    public void setGracePendingDays(String gracePendingDays) {
        this.gracePendingDays = gracePendingDays;
    }

    public String getManagedComponentsCount() {
        return managedComponentsCount;
    }

    public void setManagedComponentsCount(String managedComponentsCount) {
        this.managedComponentsCount = managedComponentsCount;
    }
}

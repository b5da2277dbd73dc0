package com.me.edr.core.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.edr.core.util.EDRLogger;

import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Reads EDR licence details from the shared LicenseProvider. getInstance creates one shared
 * instance on first use.
 */
public class EDRLicenseDetailsProvider {

    private static EDRLicenseDetailsProvider licenseDetailsProvider = null;

    protected static final String EDR_LICENSE = "EDRProtection";
    private static final String NUMBER_OF_COMPUTERS = "NumberOfComputers";
    private static final String EDR_LICENSE_EDITION = "Edition";
    private static final String FREE_LICENSE_EDITION_CONSTANT = "F";
    private static final String UNLIMITED_LICENSE_EDITION_CONSTANT = "T";

    public static EDRLicenseDetailsProvider getInstance() {
        if (licenseDetailsProvider == null) {
            licenseDetailsProvider = new EDRLicenseDetailsProvider();
        }
        return licenseDetailsProvider;
    }

    /**
     * method to get the properties of EDRProtection
     *
     * @return Properties - EDRProtection
     */
    private Properties getEDRProtectionProperties() {
        return LicenseProvider.getInstance().getModuleProperties(EDR_LICENSE);
    }

    /**
     * to know whether EDR license available
     *
     * @return true if available
     */
    public boolean isEdrLicenseAvailable() {
        // The Edition value is cast straight to Boolean, so a missing entry makes the unboxing
        // throw NullPointerException.
        return (Boolean) getEDRProtectionProperties().get(EDR_LICENSE_EDITION);
    }

    /**
     * To get number of computers available in EDR license
     *
     * @return Integer - volume License
     */
    public Integer getEDRProtectionComputers() {
        return (Integer) getEDRProtectionProperties().get(NUMBER_OF_COMPUTERS);
    }

    /**
     * To get number of computers available in EDR license
     *
     * @return Integer - volume License
     */
    public Integer getEDRProtectionComputers(Properties moduleProperties) {
        return (Integer) moduleProperties.get(NUMBER_OF_COMPUTERS);
    }

    /**
     * To get count of computer for which EDR is allowed
     *
     * @return Int count
     */
    public int getEDRManageableComputersLimit() {
        // A free edition always yields 0, even when an EDR module is present. Without an EDR
        // licence the limit also stays 0.
        int computersManaged = 0;
        if (isFreeEdition()) {
            computersManaged = 0;
        } else if (isEdrLicenseAvailable()) {
            computersManaged = getEDRProtectionComputers();
        }
        return computersManaged;
    }

    /**
     * To check free edition license exists
     *
     * @return true if exists
     */
    private boolean isFreeEdition() {
        return LicenseProvider.getInstance().getLicenseType().equals(FREE_LICENSE_EDITION_CONSTANT);
    }


    /**
     * to know whether it is registered license
     *
     * @return true if registered license
     */
    public boolean isRegisteredLicense() {
        return LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("R");
    }

    /**
     * @return license expiry date in milliseconds
     */
    public Long getExpiryDate() {
        // Any lookup or parse failure is logged and reported as 0 rather than thrown, so callers
        // cannot tell 0 apart from a failed read.
        try {
            String expiryStr = LicenseProvider.getInstance().getProductExpiryDate();
            return new SimpleDateFormat("YYYY MM DD").parse(expiryStr).getTime();
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while getting license Expiry date", e);
            return 0L;
        }
    }

    /**
     * check unlimited license exists
     *
     * @return true if exists
     */
    private boolean isUnlimited() {
        return LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase(UNLIMITED_LICENSE_EDITION_CONSTANT);
    }

    /**
     * True for free, EDR-licensed or unlimited licence types. The checks short-circuit in that
     * order, so the Edition lookup runs only for non-free licences.
     */
    public boolean isEDRAddonAvailable() {
        return this.isFreeEdition() || this.isEdrLicenseAvailable() || this.isUnlimited();
    }

    /**
     * Counts ManagedEDRComponent rows that match the status criteria. A database error is logged
     * and the count falls back to 0.
     */
    public int getEDRProtectedComputers() {
        int edrProtectedComputersCount = 0;
        try {
            edrProtectedComputersCount = DBUtil.getRecordCount("ManagedEDRComponent", "COMPONENT_ID", getEDRManagedComputerCriteria());
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRSOPHandler");
        }
        return edrProtectedComputersCount;
    }

    private Criteria getEDRManagedComputerCriteria() {
        return new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), 1, 0);
    }
}

// Stand-in for the host's licence: the unpaid free edition with no module properties; only a test's own call may set another.
package com.me.devicemanagement.framework.server.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LicenseProvider {

    private static final LicenseProvider INSTANCE = new LicenseProvider();
    private static final List<LicenseListener> LISTENERS = new ArrayList<>();

    private String licenseType = "F";
    private String productExpiryDate = null;
    private String computersManaged = "0";
    private Map<String, Properties> moduleProperties = new HashMap<>();

    public static LicenseProvider getInstance() {
        return INSTANCE;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getProductExpiryDate() {
        return productExpiryDate;
    }

    public String getNoOfComutersManaged() {
        return computersManaged;
    }

    public Properties getModuleProperties(String module) {
        return moduleProperties.get(module);
    }

    public static void addLicenseListener(LicenseListener listener) {
        LISTENERS.add(listener);
    }

    /** Changes the licence and tells the listeners; for tests only. */
    public void setLicense(String type, String expiryDate, String computers, Map<String, Properties> modules) {
        licenseType = type;
        productExpiryDate = expiryDate;
        computersManaged = computers;
        moduleProperties = modules;
        for (LicenseListener listener : LISTENERS) {
            listener.licenseChanged(new LicenseEvent());
        }
    }
}

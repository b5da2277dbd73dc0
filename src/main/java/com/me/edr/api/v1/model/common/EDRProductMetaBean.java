/*
 * Holds product metadata: an integer add-on status, a license type and a map from module names to
 * enabled flags.
 */
package com.me.edr.api.v1.model.common;

import java.util.HashMap;
import java.util.Map;

public class EDRProductMetaBean {
    int addonStatus;
    /**
     * Starts as an empty HashMap, so it is non-null until setModules stores a null; the getter
     * returns this same map, so caller edits change the bean.
     */
    private Map<String, Boolean> modules = new HashMap<>();
    private String licenseType;

    public Map<String, Boolean> getModules() {
        return modules;
    }

    public void setModules(Map<String, Boolean> modules) {
        this.modules = modules;
    }

    public int getAddonStatus() {
        return addonStatus;
    }

    public void setAddonStatus(int addonStatus) {
        this.addonStatus = addonStatus;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }
}

/*
 * Holds three primitive settings, so a JSON key missing on input leaves false or 0 rather than
 * null, and the class annotation makes Jackson skip unknown keys. The detection and prevention
 * values are ints stored without any range check.
 */
package com.me.edr.api.v1.model.preferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Ransomware engine settings: on/off status, detection level and prevention mode.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RansomwarePolicyBean {
    boolean status;
    int arwDetection;
    int arwPrevention;

    /**
     * A boolean getter named get rather than is still maps to the JSON key "status".
     */
    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getArwDetection() {
        return arwDetection;
    }

    public void setArwDetection(int arwDetection) {
        this.arwDetection = arwDetection;
    }

    public int getArwPrevention() {
        return arwPrevention;
    }

    public void setArwPrevention(int arwPrevention) {
        this.arwPrevention = arwPrevention;
    }
}

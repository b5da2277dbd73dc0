/*
 * Holds three primitive settings, so a JSON key missing on input leaves false or 0 rather than
 * null, and the class annotation makes Jackson skip unknown keys. The two levels are ints stored
 * without any range check.
 */
package com.me.edr.api.v1.model.preferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Machine learning engine settings: on/off status, detection level and prevention mode.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MLEnginePolicyBean {
    boolean status;
    int mlDetection;
    int mlPrevention;

    /**
     * A boolean getter named get rather than is still maps to the JSON key "status".
     */
    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getMlDetection() {
        return mlDetection;
    }

    public void setMlDetection(int mlDetection) {
        this.mlDetection = mlDetection;
    }

    public int getMlPrevention() {
        return mlPrevention;
    }

    public void setMlPrevention(int mlPrevention) {
        this.mlPrevention = mlPrevention;
    }
}

package com.me.edr.api.v1.model.preferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Behaviour engine settings; only its on/off status is kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehaviourEnginePolicyBean {
    /**
     * A body without "status" leaves the primitive false, so the engine reads as off.
     */
    boolean status;

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}

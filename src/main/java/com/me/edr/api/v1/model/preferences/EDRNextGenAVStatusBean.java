package com.me.edr.api.v1.model.preferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body and answer of the next-gen AV switch: JSON keys "nextGenAVEnable" and "reason" (the
 * reason is only kept when disabling).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EDRNextGenAVStatusBean {
    /**
     * A body without "nextGenAVEnable" leaves the primitive false, which reads as disabled.
     */
    boolean nextGenAVEnable;
    String reason;

    public boolean isNextGenAVEnable() {
        return nextGenAVEnable;
    }

    public void setNextGenAVEnable(boolean nextGenAVEnable) {
        this.nextGenAVEnable = nextGenAVEnable;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}

package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One allowed folder of an exclusion, the same shape as EDRExclusionCommandLineBean: JSON keys
 * "value" and "iscustomToken".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class EDRExclusionAllowedPathBean {
    String value;
    boolean iscustomToken;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isIscustomToken() {
        return iscustomToken;
    }

    public void setIscustomToken(boolean iscustomToken) {
        this.iscustomToken = iscustomToken;
    }

}

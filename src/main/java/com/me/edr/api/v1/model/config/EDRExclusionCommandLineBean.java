/*
 * Holds one command-line entry of an exclusion, bound by Jackson with unknown keys ignored and a
 * null value omitted. iscustomToken is primitive, so it defaults to false and is always written.
 */
package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class EDRExclusionCommandLineBean {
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

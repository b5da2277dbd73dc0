package com.me.edr.api.v1.model.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body and answer of the eval tracker API: a counter name and, in the answer, its new count as
 * text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EDREvalTrackerBean {
    String param_name;
    /**
     * Text, though it holds a count. A request may leave it null, and unknown keys in the body are
     * dropped.
     */
    String param_value;

    public String getParam_name() {
        return param_name;
    }

    public void setParam_name(String param_name) {
        this.param_name = param_name;
    }

    public String getParam_value() {
        return param_value;
    }

    public void setParam_value(String param_value) {
        this.param_value = param_value;
    }
}

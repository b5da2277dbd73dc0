package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of the selective-enable configuration requests: the config's data, and its id from the path.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EDRSelectiveEnableConfigBean {
    Long configID;
    /**
     * Typed as Object, so Jackson binds whatever JSON arrives: a map for an object, a list for an
     * array, or a plain string or number.
     */
    Object data;

    public Long getConfigID() {
        return configID;
    }

    public void setConfigID(Long configID) {
        this.configID = configID;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

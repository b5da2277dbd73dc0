package com.me.edr.api.v1.model.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Body of the single and bulk device isolation requests: isolate or release, and for bulk the
 * components.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EDRDeviceIsolationBean {
    /**
     * A Boolean, not a boolean, so a body without "isolate" leaves it null, and an if on it then
     * throws NullPointerException.
     */
    Boolean isolate;
    List<Long> componentIds;

    public Boolean getIsolate() {
        return isolate;
    }

    public void setIsolate(Boolean isolate) {
        this.isolate = isolate;
    }

    public List<Long> getComponentIds() {
        return componentIds;
    }

    public void setComponentIds(List<Long> componentIds) {
        this.componentIds = componentIds;
    }
}

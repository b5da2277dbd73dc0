/*
 * Pairs a component id with its detection count.
 */
package com.me.edr.api.v1.model.component;

/**
 * One of the most affected components with its detection count.
 */
public class EDRRiskyComponentsBean {
    Long componentID;
    Integer detectionsCount;

    public Long getComponentID() {
        return componentID;
    }

    public void setComponentID(Long componentID) {
        this.componentID = componentID;
    }

    /**
     * Boxed Integer, so an unset count returns null and unboxing it throws NullPointerException.
     */
    public Integer getDetectionsCount() {
        return detectionsCount;
    }

    public void setDetectionsCount(Integer detectionsCount) {
        this.detectionsCount = detectionsCount;
    }
}

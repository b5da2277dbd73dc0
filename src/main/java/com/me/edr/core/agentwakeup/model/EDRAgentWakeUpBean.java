package com.me.edr.core.agentwakeup.model;

/**
 * One agent to wake up: its component and the resource that component runs on.
 */
public class EDRAgentWakeUpBean {
    /**
     * Boxed, so either id may be null; addCommand fills in only the component id.
     */
    Long component_id;
    Long resource_id;

    public Long getComponent_id() {
        return component_id;
    }

    public void setComponent_id(Long component_id) {
        this.component_id = component_id;
    }

    public Long getResource_id() {
        return resource_id;
    }

    public void setResource_id(Long resource_id) {
        this.resource_id = resource_id;
    }
}

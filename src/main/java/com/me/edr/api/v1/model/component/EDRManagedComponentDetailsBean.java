/*
 * Collects one component's details as boxed values and text, set piecemeal through setters; every
 * field is null until its setter runs, and only some fields have getters.
 */
package com.me.edr.api.v1.model.component;

/**
 * One managed EDR component with its computer, health and address details, as used by the alert
 * mail and push notifications. The *_str fields hold the matching times formatted as text.
 */
public class EDRManagedComponentDetailsBean {
    /**
     * Package-private fields: code outside this package can read only those with getters, so
     * component_id, ud_id, status_update_time, remarks, customer_id, resource_id, agent_version,
     * agent_status, the three *_str fields and ip_address can be written but not read back there.
     */
    Long component_id;
    String component_version;
    String ud_id;
    /**
     * Boxed Integer: an unset status reads null, and unboxing that into an int throws
     * NullPointerException.
     */
    Integer component_status;
    /**
     * The Long times and their *_str text forms are separate fields; setting one never updates the
     * other, so the caller must set both to keep them matching.
     */
    Long activated_time;
    Long status_update_time;
    String remarks;
    Long customer_id;
    Long last_contact_time;
    Long resource_id;
    String agent_version;
    String component_name;
    Integer agent_status;
    String activated_time_str;
    String status_update_time_str;
    String last_contact_time_str;
    String domain_name;
    String ip_address;

    public void setComponent_id(Long component_id) {
        this.component_id = component_id;
    }

    public String getComponent_version() {
        return component_version;
    }

    public void setComponent_version(String component_version) {
        this.component_version = component_version;
    }

    public void setUd_id(String ud_id) {
        this.ud_id = ud_id;
    }

    public Integer getComponent_status() {
        return component_status;
    }

    public void setComponent_status(Integer component_status) {
        this.component_status = component_status;
    }

    /**
     * Returns null when unset, and the raw Long, not the text held in activated_time_str.
     */
    public Long getActivated_time() {
        return activated_time;
    }

    public void setActivated_time(Long activated_time) {
        this.activated_time = activated_time;
    }

    public void setStatus_update_time(Long status_update_time) {
        this.status_update_time = status_update_time;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setCustomer_id(Long customer_id) {
        this.customer_id = customer_id;
    }

    /**
     * Raw Long, null until set; last_contact_time_str is not derived from it.
     */
    public Long getLast_contact_time() {
        return last_contact_time;
    }

    public void setLast_contact_time(Long last_contact_time) {
        this.last_contact_time = last_contact_time;
    }

    public void setResource_id(Long resource_id) {
        this.resource_id = resource_id;
    }

    public void setAgent_version(String agent_version) {
        this.agent_version = agent_version;
    }

    public String getComponent_name() {
        return component_name;
    }

    public void setComponent_name(String component_name) {
        this.component_name = component_name;
    }

    public void setAgent_status(Integer agent_status) {
        this.agent_status = agent_status;
    }

    public void setActivated_time_str(String activated_time_str) {
        this.activated_time_str = activated_time_str;
    }

    public void setStatus_update_time_str(String status_update_time_str) {
        this.status_update_time_str = status_update_time_str;
    }

    public void setLast_contact_time_str(String last_contact_time_str) {
        this.last_contact_time_str = last_contact_time_str;
    }

    public String getDomain_name() {
        return domain_name;
    }

    public void setDomain_name(String domain_name) {
        this.domain_name = domain_name;
    }

    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }
}

/*
 * Holds one device's details as plain strings: name, domain, IP address, nearest recovery,
 * component and resource ids, a shown time and two status values, read and written through paired
 * accessors with no conversion or checks.
 */
package com.me.edr.api.v1.model;

public class DeviceDetailsBean {
    /**
     * Package-private, so classes in the same package can bypass the accessors; every field starts
     * as null until set.
     */
    String deviceName,
        domainName,
        ipAddress,
        nearestRecovery,
        componentId,
        resourceId,
        shownTime,
        statusVal,
        componentStatus;

    public String getComponentStatus() {
        return componentStatus;
    }

    public void setComponentStatus(String componentStatus) {
        this.componentStatus = componentStatus;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * The time is kept as already formatted text; nothing here parses or checks it.
     */
    public String getShownTime() {
        return shownTime;
    }

    public void setShownTime(String shownTime) {
        this.shownTime = shownTime;
    }

    public String getStatusVal() {
        return statusVal;
    }

    public void setStatusVal(String statusVal) {
        this.statusVal = statusVal;
    }

    /**
     * The component id is a String here but a Long in AlertPaginationBean, so moving ids between
     * the two needs a conversion.
     */
    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getNearestRecovery() {
        return nearestRecovery;
    }

    public void setNearestRecovery(String nearestRecovery) {
        this.nearestRecovery = nearestRecovery;
    }


}

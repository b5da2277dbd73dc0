/*
 * Carries one alert row as text for the response; the setters store values unchanged and the
 * getters return them, with no checks, parsing or defaults.
 */
package com.me.edr.api.v1.model;

/**
 * One alert of an incident as listed by the incident alert details API. Every field is a String,
 * ids and times included, and any field may be null until set.
 */
public class AlertDetailsBean {
    /**
     * Package-private, not private, so classes in this package may read or write these fields
     * directly, bypassing the accessors.
     */
    String alertId,
        alertName,
        alertType,
        actionTaken,
        reportedTime,
        deviceName,
        mainProcessEventId,
        processTreeAvailable;

    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public String getActionTaken() {
        return actionTaken;
    }

    public void setActionTaken(String actionTaken) {
        this.actionTaken = actionTaken;
    }

    public String getReportedTime() {
        return reportedTime;
    }

    public void setReportedTime(String reportedTime) {
        this.reportedTime = reportedTime;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Kept as text and never converted to a number here, so any string, an empty one included,
     * passes through.
     */
    public String getMainProcessEventId() {
        return mainProcessEventId;
    }

    public void setMainProcessEventId(String mainProcessEventId) {
        this.mainProcessEventId = mainProcessEventId;
    }

    /**
     * A string rather than a boolean, returned as stored; whatever text the setter received, null
     * included, comes back unchanged.
     */
    public String getProcessTreeAvailable() {
        return processTreeAvailable;
    }

    public void setProcessTreeAvailable(String processTreeAvailable) {
        this.processTreeAvailable = processTreeAvailable;
    }
}

package com.me.edr.api.v1.model.detection;

import java.util.List;

/**
 * A page of a device's alerts within an incident, with the latest restore point among them as
 * text.
 */
public class EDRDeviceAlertListBeanArray {
    List<EDRDeviceAlertListBean> deviceAlertsList;
    /**
     * Held as formatted text, like the alert times, so the latest restore point cannot be picked
     * from it by numeric comparison; it is null until set.
     */
    String lastRecoveryAvailable;

    public List<EDRDeviceAlertListBean> getDeviceAlertsList() {
        return deviceAlertsList;
    }

    public void setDeviceAlertsList(List<EDRDeviceAlertListBean> deviceAlertsList) {
        this.deviceAlertsList = deviceAlertsList;
    }

    public String getLastRecoveryAvailable() {
        return lastRecoveryAvailable;
    }

    public void setLastRecoveryAvailable(String lastRecoveryAvailable) {
        this.lastRecoveryAvailable = lastRecoveryAvailable;
    }
}

package com.me.edr.api.v1.model.component;

import java.util.List;

/**
 * Answer of the risky components API: at most five components, most detections first.
 */
public class EDRRiskyComponentsListBean {
    /**
     * Nothing here enforces the limit or the order; whoever sets the list must trim and sort it.
     */
    List<EDRRiskyComponentsBean> riskyComponentsList;

    public List<EDRRiskyComponentsBean> getRiskyComponentsList() {
        return riskyComponentsList;
    }

    public void setRiskyComponentsList(List<EDRRiskyComponentsBean> riskyComponentsList) {
        this.riskyComponentsList = riskyComponentsList;
    }
}

/*
 * Holds per-customer engine status numbers, the exclusion counts and two remark strings, set and
 * read through plain accessors with no checks.
 */
package com.me.edr.api.v1.model.detection;

/**
 * Engine status of a customer for usage tracking: enabled status and prevention mode per engine,
 * exclusion counts per detection source and the disable remarks.
 */
public class EDRDetectionPolicyBean {
    /**
     * Plain ints default to 0, so a status never set cannot be told apart from a status set to 0.
     */
    int arwDetectionStatus;
    int arwPreventionStatus;
    int mlDetectionStatus;
    int mlPreventionStatus;
    /**
     * Behaviour has only a detection status; no prevention field exists for it, unlike the
     * ransomware and ML pairs.
     */
    int behaviorDetectionStatus;
    /**
     * Null until set; getExclusionBean returns null then, so callers reading the counts must check
     * it first.
     */
    EDRDetectionSourceExclusionBean exclusionBean;
    /**
     * Two separate remark strings; setting one leaves the other untouched, and both stay null
     * until set.
     */
    String ngavDisableRemarks;
    String remarks;

    public int getArwDetectionStatus() {
        return arwDetectionStatus;
    }

    public void setArwDetectionStatus(int arwDetectionStatus) {
        this.arwDetectionStatus = arwDetectionStatus;
    }

    public int getArwPreventionStatus() {
        return arwPreventionStatus;
    }

    public void setArwPreventionStatus(int arwPreventionStatus) {
        this.arwPreventionStatus = arwPreventionStatus;
    }

    public int getMlDetectionStatus() {
        return mlDetectionStatus;
    }

    public void setMlDetectionStatus(int mlDetectionStatus) {
        this.mlDetectionStatus = mlDetectionStatus;
    }

    public int getMlPreventionStatus() {
        return mlPreventionStatus;
    }

    public void setMlPreventionStatus(int mlPreventionStatus) {
        this.mlPreventionStatus = mlPreventionStatus;
    }

    public int getBehaviorDetectionStatus() {
        return behaviorDetectionStatus;
    }

    public void setBehaviorDetectionStatus(int behaviorDetectionStatus) {
        this.behaviorDetectionStatus = behaviorDetectionStatus;
    }

    public EDRDetectionSourceExclusionBean getExclusionBean() {
        return exclusionBean;
    }

    public void setExclusionBean(EDRDetectionSourceExclusionBean exclusionBean) {
        this.exclusionBean = exclusionBean;
    }

    public String getNgavDisableRemarks() {
        return ngavDisableRemarks;
    }

    public void setNgavDisableRemarks(String ngavDisableRemarks) {
        this.ngavDisableRemarks = ngavDisableRemarks;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}

/*
 * Holds five dashboard counts as boxed Integers, each with its own getter and setter. Nothing here
 * computes or checks one count from the others; for example, a total of 10 with 7 resolved does
 * not set unresolved to 3, so each count has to be set on its own.
 */
package com.me.edr.api.v1.model.detection;

/**
 * Dashboard threat counts: active and completed attacks, and total, resolved and unresolved
 * threats.
 */
public class EDRThreatsSummaryBean {
    /**
     * Each count stays null until set, so JSON shows null rather than 0 for a count that was never
     * filled.
     */
    Integer active_threats;
    Integer completed_threats;
    Integer total_threats;
    Integer resolved_threats;
    Integer un_resolved_threats;

    public Integer getActive_threats() {
        return active_threats;
    }

    public void setActive_threats(Integer active_threats) {
        this.active_threats = active_threats;
    }

    public Integer getCompleted_threats() {
        return completed_threats;
    }

    public void setCompleted_threats(Integer completed_threats) {
        this.completed_threats = completed_threats;
    }

    public Integer getTotal_threats() {
        return total_threats;
    }

    public void setTotal_threats(Integer total_threats) {
        this.total_threats = total_threats;
    }

    public Integer getResolved_threats() {
        return resolved_threats;
    }

    public void setResolved_threats(Integer resolved_threats) {
        this.resolved_threats = resolved_threats;
    }

    public Integer getUn_resolved_threats() {
        return un_resolved_threats;
    }

    public void setUn_resolved_threats(Integer un_resolved_threats) {
        this.un_resolved_threats = un_resolved_threats;
    }
}

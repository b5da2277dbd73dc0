package com.me.edr.api.v1.model.detection;

/**
 * Detection counts per ticket status (1 new, 2 false positive, 3 true positive) and their total.
 * Counts are ints, so a status with no detections reads 0.
 */
public class EDRDetectionStatusBean {
    int new_detection;
    int false_positive_detection;
    int true_positive_detection;
    /**
     * Stored, not computed, so the setters do not keep it in step with the three counts. For
     * example, 4 new, 1 false positive and 2 true positive make a total of 7.
     */
    int total_detection;

    public int getNew_detection() {
        return new_detection;
    }

    public void setNew_detection(int new_detection) {
        this.new_detection = new_detection;
    }

    public int getFalse_positive_detection() {
        return false_positive_detection;
    }

    public void setFalse_positive_detection(int false_positive_detection) {
        this.false_positive_detection = false_positive_detection;
    }

    public int getTrue_positive_detection() {
        return true_positive_detection;
    }

    public void setTrue_positive_detection(int true_positive_detection) {
        this.true_positive_detection = true_positive_detection;
    }

    public int getTotal_detection() {
        return total_detection;
    }

    public void setTotal_detection(int total_detection) {
        this.total_detection = total_detection;
    }
}

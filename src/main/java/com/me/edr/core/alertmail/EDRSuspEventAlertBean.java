package com.me.edr.core.alertmail;

/**
 * One new suspicious event alert as carried to the alert mail and the mobile push notification.
 * Times are epoch milliseconds; susp_reason is a JSON array as text.
 */
public class EDRSuspEventAlertBean {
    /**
     * Codes 1 to 3 name an engine in getDetectionSource; the default 0 and any other code give an
     * empty name.
     */
    int detectionSource;
    String imagePath;
    String processName;
    String commandLine;
    String sha256;
    int agent_action;
    int attack_status;
    long detection_time;
    long reported_time;
    /**
     * Text of a JSON array; parse it before reading single reasons.
     */
    String susp_reason;
    int priority_rating;
    /**
     * Boxed, so it is null until set, and unboxing it then throws.
     */
    Boolean newAlert;

    /**
     * The detection source as the mail shows it, with the engine names the push notification uses
     * (1 ransomware, 2 behaviour, 3 DeepAV/ML). Any other value gives "", never null, since the
     * mail properties reject null.
     */
    public String getDetectionSource() {
        switch (detectionSource) {
            case 1:
                return "Ransomware Detection Engine";
            case 2:
                return "Behavior Detection Engine";
            case 3:
                return "DeepAV Engine";
            default:
                return "";
        }
    }

    /**
     * The raw code, for callers that need the number rather than the mail text.
     */
    public int getDetectionSourceValue() {
        return detectionSource;
    }

    public void setDetectionSource(int detectionSource) {
        this.detectionSource = detectionSource;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(String commandLine) {
        this.commandLine = commandLine;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public int getAgent_action() {
        return agent_action;
    }

    public void setAgent_action(int agent_action) {
        this.agent_action = agent_action;
    }

    public int getAttack_status() {
        return attack_status;
    }

    public void setAttack_status(int attack_status) {
        this.attack_status = attack_status;
    }

    public long getDetection_time() {
        return detection_time;
    }

    public void setDetection_time(long detection_time) {
        this.detection_time = detection_time;
    }

    public long getReported_time() {
        return reported_time;
    }

    public void setReported_time(long reported_time) {
        this.reported_time = reported_time;
    }

    public String getSusp_reason() {
        return susp_reason;
    }

    public void setSusp_reason(String susp_reason) {
        this.susp_reason = susp_reason;
    }

    public int getPriority_rating() {
        return priority_rating;
    }

    public void setPriority_rating(int priority_rating) {
        this.priority_rating = priority_rating;
    }

    public Boolean getNewAlert() {
        return newAlert;
    }

    public void setNewAlert(Boolean newAlert) {
        this.newAlert = newAlert;
    }
}

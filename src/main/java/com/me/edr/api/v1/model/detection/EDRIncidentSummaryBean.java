/*
 * Carries one incident's summary as plain fields, each with a getter and a setter that store or
 * return the value unchanged, so whoever fills it decides every value and nothing here checks,
 * converts or derives one field from another. The fields are package-private, so code in the same
 * package can also write them directly, past the setters. The two statuses are boxed Integers that
 * stay null until set, while the two counts are primitive ints that start at 0, so an unset count
 * cannot be told from a real zero.
 */
package com.me.edr.api.v1.model.detection;

/**
 * Summary of one incident: its name, status, times and first infected device, the signature and
 * file details of its process, and its counts. Times are already formatted as text.
 */
public class EDRIncidentSummaryBean {
    String incidentName;
    String lastDetectionTime;
    /**
     * A null status means it was never set; a caller that unboxes it into an int gets a
     * NullPointerException.
     */
    Integer incidentStatus;
    Integer incidentTicketStatus;
    String incidentRemarks;
    String firstInfectedTime;
    String firstInfectedDevice;
    /**
     * Kept as text rather than a boolean, so it holds whatever string the filler sets; nothing
     * here parses or validates it.
     */
    String processSigned;
    String signAlgorithm;
    String signerName;
    /**
     * Stored exactly as given, with no check on length, case or hex characters.
     */
    String processSHA256;
    String company;
    String product;
    String description;
    String fileType;
    String productVersion;
    String fileOriginalName;
    String internalName;
    String copyRights;
    /**
     * Both counts are ints with no lower bound; a negative value passed to a setter is kept as is.
     */
    int infectedComponentsCount;
    int alertsCount;
    /**
     * Detection source and severity are free text here, whereas the incident status is an Integer
     * code.
     */
    String detectionSource;
    String severity;

    public String getIncidentName() {
        return incidentName;
    }

    public void setIncidentName(String incidentName) {
        this.incidentName = incidentName;
    }

    public String getLastDetectionTime() {
        return lastDetectionTime;
    }

    public void setLastDetectionTime(String lastDetectionTime) {
        this.lastDetectionTime = lastDetectionTime;
    }

    /**
     * Returns null when setIncidentStatus was never called.
     */
    public Integer getIncidentStatus() {
        return incidentStatus;
    }

    public void setIncidentStatus(Integer incidentStatus) {
        this.incidentStatus = incidentStatus;
    }

    public Integer getIncidentTicketStatus() {
        return incidentTicketStatus;
    }

    public void setIncidentTicketStatus(Integer incidentTicketStatus) {
        this.incidentTicketStatus = incidentTicketStatus;
    }

    public String getIncidentRemarks() {
        return incidentRemarks;
    }

    public void setIncidentRemarks(String incidentRemarks) {
        this.incidentRemarks = incidentRemarks;
    }

    public String getFirstInfectedTime() {
        return firstInfectedTime;
    }

    public void setFirstInfectedTime(String firstInfectedTime) {
        this.firstInfectedTime = firstInfectedTime;
    }

    public String getFirstInfectedDevice() {
        return firstInfectedDevice;
    }

    public void setFirstInfectedDevice(String firstInfectedDevice) {
        this.firstInfectedDevice = firstInfectedDevice;
    }

    public String getProcessSigned() {
        return processSigned;
    }

    public void setProcessSigned(String processSigned) {
        this.processSigned = processSigned;
    }

    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    public void setSignAlgorithm(String signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public String getProcessSHA256() {
        return processSHA256;
    }

    public void setProcessSHA256(String processSHA256) {
        this.processSHA256 = processSHA256;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getFileOriginalName() {
        return fileOriginalName;
    }

    public void setFileOriginalName(String fileOriginalName) {
        this.fileOriginalName = fileOriginalName;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getCopyRights() {
        return copyRights;
    }

    public void setCopyRights(String copyRights) {
        this.copyRights = copyRights;
    }

    /**
     * Returns 0 both before any set and after an explicit set of 0.
     */
    public int getInfectedComponentsCount() {
        return infectedComponentsCount;
    }

    public void setInfectedComponentsCount(int infectedComponentsCount) {
        this.infectedComponentsCount = infectedComponentsCount;
    }

    public int getAlertsCount() {
        return alertsCount;
    }

    public void setAlertsCount(int alertsCount) {
        this.alertsCount = alertsCount;
    }

    public String getDetectionSource() {
        return detectionSource;
    }

    public void setDetectionSource(String detectionSource) {
        this.detectionSource = detectionSource;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }
}

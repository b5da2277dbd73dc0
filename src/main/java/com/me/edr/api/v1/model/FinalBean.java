package com.me.edr.api.v1.model;

/**
 * Answer of the suspicious event process view: the process name with its execution and file
 * details. All parts stay null when the process event is not found.
 */
public class FinalBean {
    /**
     * Each part is set on its own, so a filled processName does not imply the detail beans are
     * set; check each one for null.
     */
    String processName;
    ExecutionDetailBean executionDetails;
    FileDetailBean fileDetails;

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public ExecutionDetailBean getExecutionDetails() {
        return executionDetails;
    }

    public void setExecutionDetails(ExecutionDetailBean executionDetails) {
        this.executionDetails = executionDetails;
    }

    public FileDetailBean getFileDetails() {
        return fileDetails;
    }

    public void setFileDetails(FileDetailBean fileDetails) {
        this.fileDetails = fileDetails;
    }
}

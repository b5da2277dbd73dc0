/*
 * Holds the execution details of one process as text, stored and returned unchanged by its
 * accessors.
 */
package com.me.edr.api.v1.model;

/**
 * Execution part of a suspicious event's process view; times are already formatted as text.
 */
public class ExecutionDetailBean {
    /**
     * The process id is kept as a String, not a number, so it is never parsed; createdTime and
     * endTime hold whatever formatted text the caller set, and are null until then.
     */
    String processId,
        orgFileName,
        commandLine,
        createdTime,
        endTime;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getOrgFileName() {
        return orgFileName;
    }

    public void setOrgFileName(String orgFileName) {
        this.orgFileName = orgFileName;
    }

    public String getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(String commandLine) {
        this.commandLine = commandLine;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}

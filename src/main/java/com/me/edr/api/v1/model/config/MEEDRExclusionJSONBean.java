/*
 * Holds one exclusion entry for JSON output: four text fields and three Object arrays, each stored
 * and returned by reference.
 */
package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One exclusion as written to edr-exclusion.json for the agent. Null fields are left out, so
 * path, alert and commandLine appear only when set.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class MEEDRExclusionJSONBean {
    String type;
    String value;
    String internalName;
    String detectionSource;
    /**
     * Arrays are kept as given, not copied, so changes to the caller's array show in the output;
     * element types are not fixed, and Jackson writes each element according to its own type.
     */
    Object[] path;
    Object[] alert;
    Object[] commandLine;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getDetectionSource() {
        return detectionSource;
    }

    public void setDetectionSource(String detectionSource) {
        this.detectionSource = detectionSource;
    }

    public Object[] getPath() {
        return path;
    }

    /**
     * Setting an empty array still writes "path": [], because NON_NULL only drops null values.
     */
    public void setPath(Object[] path) {
        this.path = path;
    }

    public Object[] getAlert() {
        return alert;
    }

    public void setAlert(Object[] alert) {
        this.alert = alert;
    }

    public Object[] getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(Object[] commandLine) {
        this.commandLine = commandLine;
    }
}

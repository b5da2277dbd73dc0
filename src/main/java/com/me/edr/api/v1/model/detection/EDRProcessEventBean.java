/*
 * Bundles one process event row, its image details, a parent process map and three event lists
 * into a single answer object. Because of the class-level NON_NULL rule, any of the six fields
 * left null is dropped from the JSON, so a client sees only the sections the filler set.
 */
package com.me.edr.api.v1.model.detection;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * Answer of the process detail API of a suspicious event, filled by EDRProcessEventBeanHandler.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class EDRProcessEventBean {
    /**
     * Jackson takes the JSON keys from the getter names, so getProcess_event gives the key
     * "process_event" and the underscores survive.
     */
    EDRProcessEventDetailsBean process_event;
    EDRProcessInfoBean process_info;
    /**
     * The map and lists are raw types: Jackson writes whatever objects they hold, so their keys
     * and shapes come from the filler, not from this class.
     */
    Map parent_process;
    List behaviours;
    List registry_events;
    List file_events;

    public EDRProcessEventDetailsBean getProcess_event() {
        return process_event;
    }

    public void setProcess_event(EDRProcessEventDetailsBean process_event) {
        this.process_event = process_event;
    }

    public EDRProcessInfoBean getProcess_info() {
        return process_info;
    }

    public void setProcess_info(EDRProcessInfoBean process_info) {
        this.process_info = process_info;
    }

    public Map getParent_process() {
        return parent_process;
    }

    public void setParent_process(Map parent_process) {
        this.parent_process = parent_process;
    }

    public List getBehaviours() {
        return behaviours;
    }

    public void setBehaviours(List behaviours) {
        this.behaviours = behaviours;
    }

    public List getRegistry_events() {
        return registry_events;
    }

    public void setRegistry_events(List registry_events) {
        this.registry_events = registry_events;
    }

    public List getFile_events() {
        return file_events;
    }

    public void setFile_events(List file_events) {
        this.file_events = file_events;
    }
}

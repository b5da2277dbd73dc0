/*
 * Holds one process event as plain fields, written through setters and read back through getters,
 * with no checks or conversions in between. Every field is a boxed Long or a String, so any of
 * them can be null. This class has no @JsonInclude of its own, so with Jackson's default settings
 * its null fields are written as JSON null.
 */
package com.me.edr.api.v1.model.detection;

/**
 * One EDRProcessEvent row; created_time_str is CREATED_TIME formatted as text.
 */
public class EDRProcessEventDetailsBean {
    Long process_event_id;
    Long component_id;
    String image_path;
    String command_line;
    String process_uu_id;
    Long process_id;
    /**
     * Just a stored number; nothing here looks it up or checks that it matches the
     * process_event_id of another event.
     */
    Long parent_process_event_id;
    /**
     * The times are kept as numbers, and only created_time has a text twin; setting one of the two
     * does not update the other.
     */
    Long created_time;
    String created_time_str;
    /**
     * end_time and event_time stay null until their setters are called.
     */
    Long end_time;
    Long event_time;

    public void setProcess_event_id(Long process_event_id) {
        this.process_event_id = process_event_id;
    }

    public void setComponent_id(Long component_id) {
        this.component_id = component_id;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public void setCommand_line(String command_line) {
        this.command_line = command_line;
    }

    public void setProcess_uu_id(String process_uu_id) {
        this.process_uu_id = process_uu_id;
    }

    public void setProcess_id(Long process_id) {
        this.process_id = process_id;
    }

    public void setParent_process_event_id(Long parent_process_event_id) {
        this.parent_process_event_id = parent_process_event_id;
    }

    public void setCreated_time(Long created_time) {
        this.created_time = created_time;
    }

    public void setCreated_time_str(String created_time_str) {
        this.created_time_str = created_time_str;
    }

    public void setEnd_time(Long end_time) {
        this.end_time = end_time;
    }

    public void setEvent_time(Long event_time) {
        this.event_time = event_time;
    }
    /**
     * The getters come after all the setters and return the stored values unchanged; Jackson's
     * JSON key for each one is the field name, for example "created_time_str".
     */
    public Long getProcess_event_id() {
        return process_event_id;
    }

    public Long getComponent_id() {
        return component_id;
    }

    public String getImage_path() {
        return image_path;
    }

    public String getCommand_line() {
        return command_line;
    }

    public String getProcess_uu_id() {
        return process_uu_id;
    }

    public Long getProcess_id() {
        return process_id;
    }

    public Long getParent_process_event_id() {
        return parent_process_event_id;
    }

    public Long getCreated_time() {
        return created_time;
    }

    public String getCreated_time_str() {
        return created_time_str;
    }

    public Long getEnd_time() {
        return end_time;
    }

    public Long getEvent_time() {
        return event_time;
    }
}

package com.me.edr.api.v1.model.common;

/**
 * One user holding an EDR role; all fields are text, the id included.
 */
public class EDRUserDetailsBean {
    /**
     * The id is text, so sorting or comparing by it is by string order: "10" comes before "9".
     */
    String user_id;
    String user_name;
    String user_status;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_status() {
        return user_status;
    }

    public void setUser_status(String user_status) {
        this.user_status = user_status;
    }
}

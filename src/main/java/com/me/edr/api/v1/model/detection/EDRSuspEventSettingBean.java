/*
 * Holds a customer's notification and retention settings as plain fields with getters and setters
 * and no validation. Three flags are boxed Booleans that can be null, while mail_server_configured
 * is a primitive boolean that is false until set.
 */
package com.me.edr.api.v1.model.detection;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A customer's suspicious event notification and retention settings. The admin mail status goes
 * out under "admin_mail_status", the key the settings update reads, so a client can send back
 * what it got.
 */
public class EDRSuspEventSettingBean {
    /**
     * No range check; zero, a negative value or null is stored as given.
     */
    Integer days_span;
    /**
     * The getter returns the stored array itself, not a copy, so a caller that writes into it
     * changes this bean.
     */
    String[] email_address;
    @JsonProperty("admin_mail_status")
    Boolean admin_mailstatus;
    Boolean end_user_notify;
    /**
     * A primitive boolean, so an absent JSON key leaves false; the isMail_server_configured getter
     * gives the JSON key "mail_server_configured".
     */
    boolean mail_server_configured;
    /**
     * The list is stored and returned by reference, and it can be null when the field is never
     * set.
     */
    List<Long> push_notify_users;
    Boolean mobile_user_notify;

    public Integer getDays_span() {
        return days_span;
    }

    public void setDays_span(Integer days_span) {
        this.days_span = days_span;
    }

    public String[] getEmail_address() {
        return email_address;
    }

    public void setEmail_address(String[] email_address) {
        this.email_address = email_address;
    }

    public Boolean getAdmin_mailstatus() {
        return admin_mailstatus;
    }

    public void setAdmin_mailstatus(Boolean admin_mailstatus) {
        this.admin_mailstatus = admin_mailstatus;
    }

    public Boolean getEnd_user_notify() {
        return end_user_notify;
    }

    public void setEnd_user_notify(Boolean end_user_notify) {
        this.end_user_notify = end_user_notify;
    }

    public boolean isMail_server_configured() {
        return mail_server_configured;
    }

    public void setMail_server_configured(boolean mail_server_configured) {
        this.mail_server_configured = mail_server_configured;
    }

    public List<Long> getPush_notify_users() {
        return push_notify_users;
    }

    public void setPush_notify_users(List<Long> push_notify_users) {
        this.push_notify_users = push_notify_users;
    }

    public Boolean getMobile_user_notify() {
        return mobile_user_notify;
    }

    public void setMobile_user_notify(Boolean mobile_user_notify) {
        this.mobile_user_notify = mobile_user_notify;
    }
}

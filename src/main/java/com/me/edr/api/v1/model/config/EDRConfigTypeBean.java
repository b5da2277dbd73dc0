/*
 * Holds one configuration type's settings together with a customer id, filled through setters and
 * read back through getters.
 */
package com.me.edr.api.v1.model.config;

/**
 * One EDRConfigTypeMeta row plus the customer whose configuration of that type is being changed.
 */
public class EDRConfigTypeBean {
    Long configTypeID;
    String configName;
    String configDesc;
    String configFolderName;
    String configFileName;
    /**
     * Boxed Boolean with three states; getSingleton returns null when unset, and testing that in a
     * condition unboxes it and throws NullPointerException.
     */
    Boolean singleton;
    Long customerID;

    public void setConfigTypeID(Long configTypeID) {
        this.configTypeID = configTypeID;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    /**
     * configDesc has a setter but no getter, so outside this package it can be written but not
     * read.
     */
    public void setConfigDesc(String configDesc) {
        this.configDesc = configDesc;
    }

    public void setConfigFolderName(String configFolderName) {
        this.configFolderName = configFolderName;
    }

    public void setConfigFileName(String configFileName) {
        this.configFileName = configFileName;
    }

    public void setSingleton(Boolean singleton) {
        this.singleton = singleton;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }
    public Long getConfigTypeID() {
        return configTypeID;
    }

    public String getConfigName() {
        return configName;
    }

    public String getConfigFolderName() {
        return configFolderName;
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public Boolean getSingleton() {
        return singleton;
    }

    public Long getCustomerID() {
        return customerID;
    }
}

package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of the exclusion add and modify requests: the exclusion itself comes under "data". The
 * customer, user, config name, id, description and file name are filled in by the controller.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EDRExclusionConfigBean {
    Long customerID;
    Long userID;
    Long configID;
    String configName;
    String configDesc;
    String collectionFileName;
    /**
     * Every field has a setter, so keys such as customerID or userID in the body are bound as
     * well. The controller's values count only if it sets them after reading the body.
     */
    EDRExclusionBean data;

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    /**
     * configID, configName and configDesc have setters only and cannot be read back through this
     * bean.
     */
    public void setConfigID(Long configID) {
        this.configID = configID;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public void setConfigDesc(String configDesc) {
        this.configDesc = configDesc;
    }

    public String getCollectionFileName() {
        return collectionFileName;
    }

    public void setCollectionFileName(String collectionFileName) {
        this.collectionFileName = collectionFileName;
    }

    public EDRExclusionBean getData() {
        return data;
    }

    public void setData(EDRExclusionBean data) {
        this.data = data;
    }
}

package com.me.edr.api.v1.model.config;

/**
 * A customer's collection configuration, here only naming the file each configuration is written
 * to.
 */
public class EDRConfigurationBean {
    Long customerID;
    String collectionFileName;

    /**
     * The customer can be set but not read back through this bean; only the file name has a
     * getter.
     */
    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public String getCollectionFileName() {
        return collectionFileName;
    }

    public void setCollectionFileName(String collectionFileName) {
        this.collectionFileName = collectionFileName;
    }
}

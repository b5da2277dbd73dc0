/*
 * Holds the file details of one process as plain strings, passed through the accessors unchanged.
 */
package com.me.edr.api.v1.model;

/**
 * File part of a suspicious event's process view.
 */
public class FileDetailBean {
    /**
     * sha256 is stored as given: no length or hex check is made, so any text or null reaches the
     * response as is, and likewise for the image path.
     */
    String orgFileName,
        imagePath,
        sha256,
        publisher,
        product;

    public String getOrgFileName() {
        return orgFileName;
    }

    public void setOrgFileName(String orgFileName) {
        this.orgFileName = orgFileName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }
}

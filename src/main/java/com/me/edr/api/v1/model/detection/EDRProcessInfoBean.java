/*
 * Holds the details of one process image as plain fields, written one at a time through setters
 * and read back through getters, with no checks or derivations between them. Nothing computes the
 * hashes, the file type or the signature fields from each other or from digest_algorithm, so the
 * filler must supply each value. The three Integer fields are codes that this class does not
 * interpret, and since every field is boxed or a String, any of them can be null.
 */
package com.me.edr.api.v1.model.detection;

/**
 * One EDRProcessInfo row: the image's version information, hashes and signature.
 */
public class EDRProcessInfoBean {
    /**
     * A boxed Long, so it is null until setProcess_id is called.
     */
    Long process_id;
    String product;
    String publisher;
    String company;
    String description;
    String internal_name;
    String copy_rights;
    String org_file_name;
    String product_version;
    String mime_type;
    String file_version;
    String permission;
    /**
     * Stored text only; nothing here checks that it matches any of the hash fields below.
     */
    String digest_algorithm;
    /**
     * Each hash is an independent string with no check on length or format; setting one leaves the
     * others as they were.
     */
    String md5_hash;
    String sha1;
    String sha256;
    String sha512;
    /**
     * Not tied to is_signed: a thumbprint or sign algorithm can be set while is_signed is false or
     * null.
     */
    String thumb_print;
    /**
     * A boxed Boolean, so null (never set) stays distinct from false.
     */
    Boolean is_signed;
    String sign_algorithm;
    /**
     * The file type and its extension are kept separately; neither is derived from the other or
     * from mime_type.
     */
    String file_type_ext;
    String file_type;
    /**
     * Numeric codes stored as given; their meanings are not defined in this class.
     */
    Integer binary_type;
    Integer machine_type;
    Integer status;

    public void setProcess_id(Long process_id) {
        this.process_id = process_id;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInternal_name(String internal_name) {
        this.internal_name = internal_name;
    }

    public void setCopy_rights(String copy_rights) {
        this.copy_rights = copy_rights;
    }

    public void setOrg_file_name(String org_file_name) {
        this.org_file_name = org_file_name;
    }

    public void setProduct_version(String product_version) {
        this.product_version = product_version;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public void setFile_version(String file_version) {
        this.file_version = file_version;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setDigest_algorithm(String digest_algorithm) {
        this.digest_algorithm = digest_algorithm;
    }

    public void setMd5_hash(String md5_hash) {
        this.md5_hash = md5_hash;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setSha512(String sha512) {
        this.sha512 = sha512;
    }

    public void setThumb_print(String thumb_print) {
        this.thumb_print = thumb_print;
    }

    public void setIs_signed(Boolean is_signed) {
        this.is_signed = is_signed;
    }

    public void setSign_algorithm(String sign_algorithm) {
        this.sign_algorithm = sign_algorithm;
    }

    public void setFile_type_ext(String file_type_ext) {
        this.file_type_ext = file_type_ext;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public void setBinary_type(Integer binary_type) {
        this.binary_type = binary_type;
    }

    public void setMachine_type(Integer machine_type) {
        this.machine_type = machine_type;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
    public Long getProcess_id() {
        return process_id;
    }

    public String getProduct() {
        return product;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getCompany() {
        return company;
    }

    public String getDescription() {
        return description;
    }

    public String getInternal_name() {
        return internal_name;
    }

    public String getCopy_rights() {
        return copy_rights;
    }

    public String getOrg_file_name() {
        return org_file_name;
    }

    public String getProduct_version() {
        return product_version;
    }

    public String getMime_type() {
        return mime_type;
    }

    public String getFile_version() {
        return file_version;
    }

    public String getPermission() {
        return permission;
    }

    public String getDigest_algorithm() {
        return digest_algorithm;
    }

    public String getMd5_hash() {
        return md5_hash;
    }

    public String getSha1() {
        return sha1;
    }

    public String getSha256() {
        return sha256;
    }

    public String getSha512() {
        return sha512;
    }

    public String getThumb_print() {
        return thumb_print;
    }

    /**
     * The getter name makes Jackson's JSON key "is_signed", and it returns null when setIs_signed
     * was never called.
     */
    public Boolean getIs_signed() {
        return is_signed;
    }

    public String getSign_algorithm() {
        return sign_algorithm;
    }

    public String getFile_type_ext() {
        return file_type_ext;
    }

    public String getFile_type() {
        return file_type;
    }

    public Integer getBinary_type() {
        return binary_type;
    }

    public Integer getMachine_type() {
        return machine_type;
    }

    /**
     * Returns the raw Integer code, which may be null.
     */
    public Integer getStatus() {
        return status;
    }
}

/*
 * Tracks download-failure, load-success and load-failure counts in two groups, latest and old,
 * plus a latest version number. equals and hashCode use all seven fields, toJson writes each under
 * its own name, and three NotNull getters give the old counts as ints with 0 in place of null.
 */
package com.me.edr.api.v1.model.component;

import java.util.Objects;

import org.json.JSONObject;

public class EDRDynamicFileDataBean {
    /**
     * All fields are boxed and package-private, so each starts as null; the latest group has no
     * NotNull getters, so callers reading it must handle null themselves.
     */
    Integer latestDownloadFailed;
    Integer latestLoadSuccess;
    Integer latestLoadFailed;
    Integer oldDownloadFailed;
    Integer oldLoadSuccess;
    Integer oldLoadFailed;
    Long latestVersion;

    /**
     * Requires the exact same class, then compares every field, latestVersion included, with
     * null-tolerant Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EDRDynamicFileDataBean that = (EDRDynamicFileDataBean) o;
        return Objects.equals(latestDownloadFailed, that.latestDownloadFailed) && Objects.equals(latestLoadSuccess, that.latestLoadSuccess) && Objects.equals(latestLoadFailed, that.latestLoadFailed) && Objects.equals(oldDownloadFailed, that.oldDownloadFailed) && Objects.equals(oldLoadSuccess, that.oldLoadSuccess) && Objects.equals(oldLoadFailed, that.oldLoadFailed) && Objects.equals(latestVersion, that.latestVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields equals compares, keeping equal beans in the same hash
        // bucket.
        return Objects.hash(latestDownloadFailed, latestLoadSuccess, latestLoadFailed, oldDownloadFailed, oldLoadSuccess, oldLoadFailed, latestVersion);
    }

    /**
     * Keys equal the field names; org.json's put drops a key whose value is null, so unset counts
     * are left out rather than written as null.
     */
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("latestVersion", latestVersion);
        jsonObject.put("latestDownloadFailed", latestDownloadFailed);
        jsonObject.put("latestLoadSuccess", latestLoadSuccess);
        jsonObject.put("latestLoadFailed", latestLoadFailed);

        jsonObject.put("oldDownloadFailed", oldDownloadFailed);
        jsonObject.put("oldLoadSuccess", oldLoadSuccess);
        jsonObject.put("oldLoadFailed", oldLoadFailed);
        return jsonObject;
    }

    public Integer getLatestDownloadFailed() {
        return latestDownloadFailed;
    }

    public void setLatestDownloadFailed(Integer latestDownloadFailed) {
        this.latestDownloadFailed = latestDownloadFailed;
    }

    public Integer getLatestLoadSuccess() {
        return latestLoadSuccess;
    }

    public void setLatestLoadSuccess(Integer latestLoadSuccess) {
        this.latestLoadSuccess = latestLoadSuccess;
    }

    public Integer getLatestLoadFailed() {
        return latestLoadFailed;
    }

    public void setLatestLoadFailed(Integer latestLoadFailed) {
        this.latestLoadFailed = latestLoadFailed;
    }

    public Integer getOldDownloadFailed() {
        return oldDownloadFailed;
    }

    /**
     * Unboxes with a default: null gives 0 and a stored 5 gives 5, so sums over many beans need no
     * null checks.
     */
    public int getOldDownloadFailedNotNull() {
        return oldDownloadFailed == null ? 0 : oldDownloadFailed;
    }

    public void setOldDownloadFailed(Integer oldDownloadFailed) {
        this.oldDownloadFailed = oldDownloadFailed;
    }

    public Integer getOldLoadSuccess() {
        return oldLoadSuccess;
    }

    /**
     * Same null-to-0 rule as the download-failure variant, applied to the old load-success count.
     */
    public int getOldLoadSuccessNotNull() {
        return oldLoadSuccess == null ? 0 : oldLoadSuccess;
    }

    public void setOldLoadSuccess(Integer oldLoadSuccess) {
        this.oldLoadSuccess = oldLoadSuccess;
    }

    public Integer getOldLoadFailed() {
        return oldLoadFailed;
    }

    /**
     * Same null-to-0 rule for the old load-failure count; the raw getter above still returns null
     * when unset.
     */
    public int getOldLoadFailedNotNull() {
        return oldLoadFailed == null ? 0 : oldLoadFailed;
    }

    public void setOldLoadFailed(Integer oldLoadFailed) {
        this.oldLoadFailed = oldLoadFailed;
    }

    public Long getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(Long latestVersion) {
        this.latestVersion = latestVersion;
    }
}

/*
 * Records, for four agents tagged 44, 45, 48 and 50, the longest cleanup time and the cleanup
 * count, and renders them as JSON with named keys. Equality and hashing cover all eight fields, so
 * beans with identical readings are equal and collapse to one entry in hash-based sets or maps.
 */
package com.me.edr.api.v1.model.component;

import java.util.Objects;

import org.json.JSONObject;

public class EDRComponentCleanupBean {
    // Edr cleanup agent info - Time
    public Long maxCleanupTime44;
    public Long maxCleanupTime45;
    public Long maxCleanupTime48;
    public Long maxCleanupTime50;
    // Edr cleanup agent info - Count
    public Integer cleanupCount44;
    public Integer cleanupCount45;
    public Integer cleanupCount48;
    public Integer cleanupCount50;

    /**
     * Accepts only objects of exactly this class, not subclasses, and compares each field with
     * Objects.equals, so a null field matches only a null field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EDRComponentCleanupBean that = (EDRComponentCleanupBean) o;
        return Objects.equals(maxCleanupTime44, that.maxCleanupTime44) && Objects.equals(maxCleanupTime45, that.maxCleanupTime45) && Objects.equals(maxCleanupTime48, that.maxCleanupTime48) && Objects.equals(maxCleanupTime50, that.maxCleanupTime50) && Objects.equals(cleanupCount44, that.cleanupCount44) && Objects.equals(cleanupCount45, that.cleanupCount45) && Objects.equals(cleanupCount48, that.cleanupCount48) && Objects.equals(cleanupCount50, that.cleanupCount50);
    }

    /**
     * Hashes the same eight fields that equals compares; a field added to one list must go into
     * the other, or equal beans could hash differently.
     */
    @Override
    public int hashCode() {
        return Objects.hash(maxCleanupTime44, maxCleanupTime45, maxCleanupTime48, maxCleanupTime50, cleanupCount44, cleanupCount45, cleanupCount48, cleanupCount50);
    }

    /**
     * Renames by suffix: 44 becomes MEEDRService, 45 BehaviourEngine, 48 FASTQSTORAGE and 50
     * ALERTManage; org.json's put removes a key whose value is null, so unset fields are absent
     * from the result.
     */
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        // For example, maxCleanupTime44 = 1200 and cleanupCount44 = 3 with all else null give
        // {"MEEDRService_max_cleanup_time":1200,"MEEDRService_cleanup_count":3}.
        jsonObject.put("MEEDRService_max_cleanup_time", maxCleanupTime44);
        jsonObject.put("BehaviourEngine_max_cleanup_time", maxCleanupTime45);
        jsonObject.put("FASTQSTORAGE_max_cleanup_time", maxCleanupTime48);
        jsonObject.put("ALERTManage_max_cleanup_time", maxCleanupTime50);
        jsonObject.put("MEEDRService_cleanup_count", cleanupCount44);
        jsonObject.put("BehaviourEngine_cleanup_count", cleanupCount45);
        jsonObject.put("FASTQSTORAGE_cleanup_count", cleanupCount48);
        jsonObject.put("ALERTManage_cleanup_count", cleanupCount50);
        return jsonObject;
    }

    public Long getMaxCleanupTime44() {
        return maxCleanupTime44;
    }

    public void setMaxCleanupTime44(Long maxCleanupTime44) {
        this.maxCleanupTime44 = maxCleanupTime44;
    }

    public Long getMaxCleanupTime45() {
        return maxCleanupTime45;
    }

    public void setMaxCleanupTime45(Long maxCleanupTime45) {
        this.maxCleanupTime45 = maxCleanupTime45;
    }

    public Long getMaxCleanupTime48() {
        return maxCleanupTime48;
    }

    public void setMaxCleanupTime48(Long maxCleanupTime48) {
        this.maxCleanupTime48 = maxCleanupTime48;
    }

    public Long getMaxCleanupTime50() {
        return maxCleanupTime50;
    }

    public void setMaxCleanupTime50(Long maxCleanupTime50) {
        this.maxCleanupTime50 = maxCleanupTime50;
    }

    public Integer getCleanupCount44() {
        return cleanupCount44;
    }

    public void setCleanupCount44(Integer cleanupCount44) {
        this.cleanupCount44 = cleanupCount44;
    }

    public Integer getCleanupCount45() {
        return cleanupCount45;
    }

    public void setCleanupCount45(Integer cleanupCount45) {
        this.cleanupCount45 = cleanupCount45;
    }

    public Integer getCleanupCount48() {
        return cleanupCount48;
    }

    public void setCleanupCount48(Integer cleanupCount48) {
        this.cleanupCount48 = cleanupCount48;
    }

    public Integer getCleanupCount50() {
        return cleanupCount50;
    }

    public void setCleanupCount50(Integer cleanupCount50) {
        this.cleanupCount50 = cleanupCount50;
    }
}

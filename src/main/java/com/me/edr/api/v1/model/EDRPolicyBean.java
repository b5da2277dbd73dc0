package com.me.edr.api.v1.model;

import org.json.JSONObject;

/**
 * The customer's EDRDetectionPolicy row: ransomware detection level, prevention mode and end-user
 * popup flag.
 */
public class EDRPolicyBean {
    Integer arw_detection;
    Integer arw_prevention;
    Integer arw_ui_popup;
    /**
     * Not part of toJSONObject, so the customer id never reaches the written file.
     */
    Long customerId;

    /**
     * The policy as written to edr-policy.json. org.json drops null values on put, so an unset
     * value leaves its key out.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("arw_detection", arw_detection);
        jsonObject.put("arw_prevention", arw_prevention);
        jsonObject.put("arw_ui_popup", arw_ui_popup);
        return jsonObject;
    }

    public Integer getArw_detection() {
        return arw_detection;
    }

    public void setArw_detection(Integer arw_detection) {
        this.arw_detection = arw_detection;
    }

    public Integer getArw_prevention() {
        return arw_prevention;
    }

    public void setArw_prevention(Integer arw_prevention) {
        this.arw_prevention = arw_prevention;
    }

    /**
     * arw_ui_popup has a setter only, so it leaves the bean only through toJSONObject; a
     * getter-based serializer such as Jackson with default settings leaves it out.
     */
    public void setArw_ui_popup(Integer arw_ui_popup) {
        this.arw_ui_popup = arw_ui_popup;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }
}

package com.me.edr.api.v1.model.preferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

/**
 * The customer's three-engine policy. The same JSON is the REST body and answer and the content
 * of edr-policy.json, where the cloud AV keys are merged into the "mlEngine" section. Null values
 * are left out, so ngav_ui_popup appears only once it is set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class EDRPreferencesBean {
    /**
     * customerId and userId are ordinary keys: a body that carries them sets them, since
     * ignoreUnknown only drops keys that have no field.
     */
    Long customerId;
    Long userId;
    /**
     * These annotations also rename the matching getters and setters, so Java names such as
     * "ransomwarePolicyBean" never appear as keys.
     */
    @JsonProperty("ransomware")
    RansomwarePolicyBean ransomwarePolicyBean;
    @JsonProperty("mlEngine")
    MLEnginePolicyBean mlEnginePolicyBean;
    @JsonProperty("behaviourEngine")
    BehaviourEnginePolicyBean behaviourEnginePolicy;
    Integer ngav_ui_popup;

    /**
     * The bean's Jackson JSON as an org.json object.
     */
    public JSONObject toJSONObject() throws JsonProcessingException {
        // A new ObjectMapper is made on each call and this class's annotations apply, so unset
        // fields are absent from the result, not JSONObject.NULL, and has() is false for them.
        return new JSONObject(new ObjectMapper().writeValueAsString(this));
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public RansomwarePolicyBean getRansomwarePolicyBean() {
        return ransomwarePolicyBean;
    }

    public void setRansomwarePolicyBean(RansomwarePolicyBean ransomwarePolicyBean) {
        this.ransomwarePolicyBean = ransomwarePolicyBean;
    }

    public MLEnginePolicyBean getMlEnginePolicyBean() {
        return mlEnginePolicyBean;
    }

    public void setMlEnginePolicyBean(MLEnginePolicyBean mlEnginePolicyBean) {
        this.mlEnginePolicyBean = mlEnginePolicyBean;
    }

    public BehaviourEnginePolicyBean getBehaviourEnginePolicy() {
        return behaviourEnginePolicy;
    }

    public void setBehaviourEnginePolicy(BehaviourEnginePolicyBean behaviourEnginePolicy) {
        this.behaviourEnginePolicy = behaviourEnginePolicy;
    }

    public Integer getNgav_ui_popup() {
        return ngav_ui_popup;
    }

    public void setNgav_ui_popup(Integer ngav_ui_popup) {
        this.ngav_ui_popup = ngav_ui_popup;
    }
}

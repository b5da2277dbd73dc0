/*
 * Wraps one incoming agent message as public fields for EDRMessageHandler and the per-type
 * handlers. Only MessageType is required, since getString throws when it is absent; the other
 * fields read from the JSON fall back to defaults.
 */
package com.me.edr.core.message;

import org.json.JSONObject;

public class EDRMessage {

    public String messageType;
    public JSONObject messageBody;
    public String UDID;
    public Long componentId;
    public int alertVersion;
    public Long customerId;
    /**
     * Stays true unless Status equals "failed" ignoring case; a missing or any other status counts
     * as success.
     */
    public boolean isSuccess = true;
    /**
     * Not set by the constructor, so it is null until assigned.
     */
    public String eventUUID;
    public String processUUID;

    public EDRMessage(JSONObject messageJSON, Long customerId) {
        this.messageType = messageJSON.getString(EDRMessageConstants.MESSAGE_TYPE);
        // A message without a "Message" object gets an empty body, so its optional fields read
        // as absent.
        this.messageBody = messageJSON.optJSONObject(EDRMessageConstants.MESSAGE, new JSONObject());
        this.UDID = messageJSON.optString(EDRMessageConstants.UDID);
        // optLong gives 0, not null, when ComponentId is absent.
        this.componentId = messageJSON.optLong(EDRMessageConstants.COMPONENT_ID);
        this.alertVersion = messageJSON.optInt(EDRMessageConstants.ALERT_VERSION);
        this.customerId = customerId;
        String status = messageJSON.optString(EDRMessageConstants.STATUS);
        if (status != null && status.equalsIgnoreCase(EDRMessageConstants.FAILED_STATUS)) {
            isSuccess = false;
        }
        // Read from the body, so it is the empty string when the body has no SuspProcessUUID.
        this.processUUID = messageBody.optString("SuspProcessUUID");
    }

    @Override
    public String toString() {
        return "Agent Suspicious Alert Message{"
                + "messageType='" + messageType + '\''
                + ", messageBody=" + messageBody
                + ", UDID='" + UDID + '\''
                + ", componentId=" + componentId
                + ", customerId=" + customerId
                + ", isSuccess=" + isSuccess
                + ", eventUUID='" + eventUUID + '\''
                + ", processUUID='" + processUUID + '\''
                + '}';
    }
}

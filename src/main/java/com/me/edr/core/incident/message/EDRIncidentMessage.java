/*
 * Turns one queued ticket JSON into its message type, body and success flag. The customer comes
 * from the caller, not from the JSON.
 */
package com.me.edr.core.incident.message;

import com.me.edr.core.message.EDRMessageConstants;

import org.json.JSONObject;

/**
 * Parsed form of one queued incident ticket, as EDRIncidentUtil.invokeIncidentTicketProcess builds
 * it: {Message{incidentId, loginId, ticketStatus, suspTicketType, action?}, MessageType, Status}.
 */
public class EDRIncidentMessage {

    public String messageType;
    public JSONObject messageBody;
    public Long customerId;
    public boolean isSuccess = true;

    public EDRIncidentMessage(JSONObject messageJSON, Long customerId) {
        this.messageType = messageJSON.optString(EDRMessageConstants.MESSAGE_TYPE);
        // getJSONObject throws when Message is missing or not an object, so a malformed ticket
        // fails here, while a missing MessageType only becomes an empty string.
        this.messageBody = messageJSON.getJSONObject(EDRMessageConstants.MESSAGE);
        this.customerId = customerId;
        // Only a status equal to FAILED_STATUS, ignoring case, marks failure; a missing or any
        // other status counts as success.
        this.isSuccess = !EDRMessageConstants.FAILED_STATUS.equalsIgnoreCase(messageJSON.optString(EDRMessageConstants.STATUS));
    }

    @Override
    public String toString() {
        return "Incident Ticket Message{messageType='" + messageType + "', messageBody=" + messageBody
                + ", customerId=" + customerId + ", isSuccess=" + isSuccess + '}';
    }
}

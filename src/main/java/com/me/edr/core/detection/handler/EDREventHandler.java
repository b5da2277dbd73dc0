package com.me.edr.core.detection.handler;

import com.google.protobuf.ByteString;
import com.me.edr.core.detection.proto.EDREvents;
import com.me.edr.core.message.EDRMessage;

import java.util.Base64;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles alerts of every version other than 2. The older message carries its events as JSON,
 * {telemetryId: {EventType, EventTime, EventData{ProcessUUID, IsCreate | FilePath, NewFilePath,
 * Operation}}}, with file ids resolved through FileIdToString, and its ransomware modes in
 * SuspReason instead of AlertData. The body is brought to the version 2 form and stored by
 * EDRAdvancedEventHandler, so both versions write the same rows.
 */
public class EDREventHandler {

    private final EDRAdvancedEventHandler advancedEventHandler;
    private final JSONObject alertJson;

    public EDREventHandler(EDRMessage message, Long componentId, HashMap<String, Long> processIdMap) {
        this.alertJson = message.messageBody;
        this.advancedEventHandler = new EDRAdvancedEventHandler(message, componentId, processIdMap);
    }

    public void populateEvent() {
        JSONObject events = alertJson.getJSONObject(EDRSuspiciousAlertConstants.EVENTS);
        // A missing FileIdToString gives an empty map, so every file id below falls through and is
        // stored as its own text.
        JSONObject fileIdToString = alertJson.optJSONObject(EDRSuspiciousAlertConstants.FILE_TO_STRING, new JSONObject());
        JSONObject protoEvents = new JSONObject();
        for (String telemetryId : events.keySet()) {
            Object event = events.get(telemetryId);
            // Values that are not JSON objects are copied into the new EVENTS unchanged.
            if (event instanceof JSONObject) {
                event = toProtoEvent((JSONObject) event, fileIdToString);
            }
            // toProtoEvent gives null for any type but process or file, and that telemetry id is
            // left out of the rewritten EVENTS.
            if (event != null) {
                protoEvents.put(telemetryId, event);
            }
        }
        alertJson.put(EDRSuspiciousAlertConstants.EVENTS, protoEvents);
        // The older agents reported only ransomware alerts, and each alert was a first report.
        if (!alertJson.has(EDRSuspiciousAlertConstants.ALERT_DATA)) {
            JSONObject ransomwareAlertData = new JSONObject().put(EDRSuspiciousAlertConstants.SUSP_MODE,
                    alertJson.optJSONArray(EDRSuspiciousAlertConstants.SUSP_REASON, new JSONArray()));
            alertJson.put(EDRSuspiciousAlertConstants.ALERT_DATA, new JSONObject()
                    .put(EDRSuspiciousAlertConstants.DETECTION_SOURCE, EDRSuspiciousAlertConstants.RANSOMWARE_ALERT)
                    .put(EDRSuspiciousAlertConstants.RANSOMWARE_ALERT_DATA, ransomwareAlertData));
        }
        // A body without a data level is stored at the basic level.
        if (!alertJson.has(EDRSuspiciousAlertConstants.DATA_LEVEL)) {
            alertJson.put(EDRSuspiciousAlertConstants.DATA_LEVEL, EDRSuspiciousAlertConstants.BASIC_LEVEL_STR);
        }
        // Runs last, because EVENTS, ALERT_DATA and DATA_LEVEL are set above on the body of the
        // message this handler was built with.
        advancedEventHandler.populateEvent();
    }

    /**
     * Encodes one JSON event as the base64 EDREvents.Event of version 2. Only process (0) and file
     * (5) events exist in the older format; any other type is dropped.
     */
    private String toProtoEvent(JSONObject event, JSONObject fileIdToString) {
        int eventType = event.getInt(EDRSuspiciousAlertConstants.EVENT_TYPE);
        JSONObject eventData = event.getJSONObject(EDRSuspiciousAlertConstants.EVENT_DATA);
        String processKey = eventData.optString(EDRSuspiciousAlertConstants.PROCESS_UUID);
        EDREvents.Event.Builder protoEvent = EDREvents.Event.newBuilder()
                .setEventTypeValue(eventType)
                .setEventTime(event.getLong(EDRSuspiciousAlertConstants.EVENT_TIME));
        if (eventType == EDRSuspiciousAlertConstants.PROCESS_EVENT) {
            // A process event without IsCreate counts as a creation.
            protoEvent.setProcessRecord(EDREvents.ProcessRecord.newBuilder().setProcessuuid(processKey)
                    .setIsCreate(eventData.optBoolean(EDRSuspiciousAlertConstants.IS_CREATE, true)));
        } else if (eventType == EDRSuspiciousAlertConstants.FILE_EVENT) {
            String fileId = eventData.optString(EDRSuspiciousAlertConstants.FILE_PATH);
            String newFileId = eventData.optString(EDRSuspiciousAlertConstants.NEW_FILE_PATH);
            // An id missing from FileIdToString is kept as it is, an absent FilePath or
            // NewFilePath becomes an empty path, and an absent Operation becomes 0.
            protoEvent.setFileRecord(EDREvents.FileRecord.newBuilder().setProcessuuid(processKey)
                    .setFilePath(ByteString.copyFromUtf8(fileIdToString.optString(fileId, fileId)))
                    .setNewFilePath(ByteString.copyFromUtf8(fileIdToString.optString(newFileId, newFileId)))
                    .setOperationValue(eventData.optInt(EDRSuspiciousAlertConstants.OPERATION)));
        } else {
            return null;
        }
        return Base64.getEncoder().encodeToString(protoEvent.build().toByteArray());
    }
}

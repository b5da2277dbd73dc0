/*
 * Routes each agent message to a handler chosen by its MessageType and wraps the result in a
 * response JSON. processEDRMessage builds an EDRMessage, takes a fresh handler from
 * getMessageHandler, calls its success or failure method according to the message's Status and,
 * for failed messages, also logs a failure event. An EDRMessageException from lookup or handling
 * becomes a failed response carrying the exception's error body, and generateFailureResponse may
 * add its own event log entry.
 */
package com.me.edr.core.message;

import com.adventnet.i18n.I18N;
import com.me.edr.core.agenttoken.processor.EDRAgentTokenResetProcessor;
import com.me.edr.core.detection.processor.EDRRestoreReportMessageProcessor;
import com.me.edr.core.detection.processor.EDRSuspeciousEventMessageProcessor;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.health.EDRComponentHealthHandler;
import com.me.edr.core.health.EDRHealthTrackingMessageProcessor;
import com.me.edr.core.registration.handler.EDRComponentDeactivationHandler;
import com.me.edr.core.registration.handler.EDRComponentInfoLogger;
import com.me.edr.core.registration.handler.EDRComponentRegisterationHandler;
import com.me.edr.core.registration.handler.EDRComponentResourceChangeHandler;
import com.me.edr.core.registration.handler.EDRComponentUpdateHandler;
import com.me.edr.core.registration.handler.EDRErrorCodeHandler;

import org.json.JSONObject;

public class EDRMessageHandler {

    /**
     * The message is built outside the try, so a malformed message (no MessageType) throws to the
     * caller instead of producing a failure response.
     */
    public JSONObject processEDRMessage(JSONObject messageJSON, Long customerId) {
        EDRMessage message = new EDRMessage(messageJSON, customerId);
        try {
            // A new handler object is created for every message; an unknown type throws here,
            // inside the try, so it gets a failed response.
            EDRMessageInterface messageHandler = getMessageHandler(message.messageType);
            JSONObject responseBody;
            // A failed agent message whose handler returns without an exception still gets a
            // response whose Status is success; the failure shows only in the event log.
            if (message.isSuccess) {
                responseBody = messageHandler.processSuccessMessage(message);
            } else {
                responseBody = messageHandler.processFailureMessage(message);
                // Remark arguments have the form "activation@@@<computer name>@@@<localized error
                // text>", the error text coming from Message.ErrorCode; types other than the three
                // below leave them null. A JSONException from reading ErrorCode is not an
                // EDRMessageException, so it reaches the caller.
                String remarksArgs=null;
                // These two literals equal COMPONENT_ACTIVATION and COMPONENT_UPDATE.
                if(message.messageType.equals("ComponentActivation")) {
                    remarksArgs=EDRMessageConstants.ACTIVATION+"@@@"+EDREventLogsUtil.getInstance().getComputerName(message.componentId)+"@@@"+I18N.getMsg(EDRErrorCodeHandler.getInstance().getErrCodeVal(messageJSON.getJSONObject(EDRMessageConstants.MESSAGE).getInt(EDRMessageConstants.ERROR_CODE)), new Object[0]);
                }else if(message.messageType.equals("ComponentUpdate")){
                    remarksArgs=EDRMessageConstants.UPDATION+"@@@"+EDREventLogsUtil.getInstance().getComputerName(message.componentId)+"@@@"+I18N.getMsg(EDRErrorCodeHandler.getInstance().getErrCodeVal(messageJSON.getJSONObject(EDRMessageConstants.MESSAGE).getInt(EDRMessageConstants.ERROR_CODE)), new Object[0]);
                }else if(message.messageType.equals(EDRMessageConstants.COMPONENT_DEACTIVATE)){
                    remarksArgs=EDRMessageConstants.DEACTIVATION+"@@@"+EDREventLogsUtil.getInstance().getComputerName(message.componentId)+"@@@"+I18N.getMsg(EDRErrorCodeHandler.getInstance().getErrCodeVal(messageJSON.getJSONObject(EDRMessageConstants.MESSAGE).getInt(EDRMessageConstants.ERROR_CODE)), new Object[0]);
                }
                // The event is logged for every failed message once its handler returns, whatever
                // its type.
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(message.customerId, message.componentId
                        , null, 2, 446, "dc.edr.component.failure.remarks_new", remarksArgs));
            }
            return generateSuccessResponse(message, responseBody);
        } catch (EDRMessageException e) {
            return generateFailureResponse(message, e);
        }
    }

    /**
     * messageType is non-null here because EDRMessage reads it with getString; a type without a
     * case throws EDRMessageException, which processEDRMessage turns into a failed response.
     */
    private EDRMessageInterface getMessageHandler(String messageType) throws EDRMessageException {
        EDRMessageInterface messageHandler;
        switch (messageType) {
            case EDRMessageConstants.COMPONENT_ACTIVATION:
                messageHandler = new EDRComponentRegisterationHandler();
                break;
            case EDRMessageConstants.COMPONENT_DEACTIVATE:
                messageHandler = new EDRComponentDeactivationHandler();
                break;
            case EDRMessageConstants.COMPONENT_UPDATE:
                messageHandler = new EDRComponentUpdateHandler();
                break;
            case EDRMessageConstants.COMPONENT_RESOURCE_CHANGE:
                messageHandler = new EDRComponentResourceChangeHandler();
                break;
            case EDRMessageConstants.COMPONENT_HEALTH:
                messageHandler = new EDRComponentHealthHandler();
                break;
            case EDRMessageConstants.SUSPICIOUS_EVENT_ALERT:
                messageHandler = new EDRSuspeciousEventMessageProcessor();
                break;

            case EDRMessageConstants.SUSPICIOUS_RECOVERY_REPORT:
                messageHandler = new EDRRestoreReportMessageProcessor();
                break;
            case EDRMessageConstants.HEALTH_TRACKING:
                messageHandler = new EDRHealthTrackingMessageProcessor();
                break;
            case EDRMessageConstants.REFRESH_MAINTENANCE_TOKEN:
                messageHandler = new EDRAgentTokenResetProcessor();
                break;
            case EDRMessageConstants.COMPONENT_INFO_LOGGGER:
                messageHandler = new EDRComponentInfoLogger();
                break;

            default:
                throw new EDRMessageException("Not supported message type");
        }
        return messageHandler;
    }

    /**
     * MessageResponse is left out entirely when the handler returns null.
     */
    private JSONObject generateSuccessResponse(EDRMessage message, JSONObject responseBody) {
        JSONObject responseJSON = new JSONObject();
        responseJSON.put(EDRMessageConstants.MESSAGE_TYPE, message.messageType);
        responseJSON.put(EDRMessageConstants.STATUS, EDRMessageConstants.SUCCESS_STATUS);
        if (responseBody != null) {
            responseJSON.put(EDRMessageConstants.MESSAGE_RESPONSE, responseBody);
        }
        return responseJSON;
    }

    /**
     * The remark key is looked up by message type. Activation failures always log an event,
     * passing null instead of the component id; other types log one only when the lookup does not
     * return the "eventlogs invalid" marker.
     */
    private JSONObject generateFailureResponse(EDRMessage message, EDRMessageException exception) {
        JSONObject responseJSON = new JSONObject();
        responseJSON.put(EDRMessageConstants.MESSAGE_TYPE, message.messageType);
        responseJSON.put(EDRMessageConstants.STATUS, EDRMessageConstants.FAILED_STATUS);
        JSONObject responseBody = exception.getErrorBody();
        responseJSON.put(EDRMessageConstants.MESSAGE_RESPONSE, responseBody);
        String remarks = EventLogHandler.getInstance().getFailureMessageRemarks(message.messageType);
        if(message.messageType.equals(EDRMessageConstants.COMPONENT_ACTIVATION)){
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(message.customerId, null, null, 2, 446, remarks, EDREventLogsUtil.getInstance().getComputerName(message.componentId)));
        } else if(!remarks.equals("eventlogs invalid")){
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(message.customerId, message.componentId
                , null, 2, 446, remarks, EDREventLogsUtil.getInstance().getComputerName(message.componentId)));
        }
        return responseJSON;
    }

}

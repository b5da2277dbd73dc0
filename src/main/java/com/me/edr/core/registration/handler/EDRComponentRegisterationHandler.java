/*
 * Handles the result messages for component registration. On success it stores the component from
 * the message body, logs it, and records an activation event whose remarks join the computer name
 * and the component version. It then returns a JSON holding the new ComponentId. On failure it
 * logs the body, stores it with the COMPONENT_REGISTRATION_FAILED status, and writes a tracking
 * line with the reported ErrorCode.
 */
package com.me.edr.core.registration.handler;

import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Level;

import org.json.JSONObject;

public class EDRComponentRegisterationHandler implements EDRMessageInterface{

    @Override
    public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException {
        JSONObject messageJSON = message.messageBody;
        // This must run first, because the ID it returns keys the computer-name lookup, the event
        // entry and the response.
        Long componentId = EDRComponentRegistrationUtil.getInstance().addComponent(messageJSON, message.customerId);
        EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "Registration Request Message Success : {0}", messageJSON);
        // opt yields null when resource_id is absent, so the log shows null instead of failing.
        EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "Component Id : {0} , resource id: {1}", new Object[]{componentId, messageJSON.opt("resource_id")});
        JSONObject responseJSON = new JSONObject();
        // The remarks arguments are two values split by "@@@", for example "name@@@version".
        // getString throws a JSONException if component_version is missing, and that happens after
        // the component has already been added.
        String remarksArgs = EDREventLogsUtil.getInstance().getComputerName(componentId) + "@@@" + messageJSON.getString("component_version");
        EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(message.customerId, componentId, null, 2, 441, "dc.edr.component.activation.success.remarks_new", remarksArgs));
        responseJSON.put("ComponentId", componentId);
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Registration Success", new Object[0]);
        return responseJSON;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException {
        EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "*********** Component Activation failed***************");
        EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "Component Activation message : {0}", message.messageBody.opt("resource_id"));
        EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "Registration Request Message Failure : {0}", message.messageBody);
        EDRComponentRegistrationUtil.getInstance().addOrUpdateComponentRegistrationFailure(message.messageBody, message.customerId, EDRComponentRegistrationConstant.COMPONENT_REGISTRATION_FAILED, message.componentId);
        // getInt throws a JSONException when ErrorCode is absent or not numeric, and this happens
        // only after the failure has already been stored.
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Registration Failure , Error Code : {0}", new Object[]{message.messageBody.getInt("ErrorCode")});
        return null;
    }
    
}

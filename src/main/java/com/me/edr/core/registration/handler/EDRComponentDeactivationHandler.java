/*
 * Handles the result messages for component deactivation. On success it deactivates the component
 * for the message's customer, adds an event-log entry carrying the computer name looked up by
 * component ID, and writes a tracking line. On failure it stores the message body as a
 * registration failure with the COMPONENT_DEACTIVATION_FAILED status. Both paths return null, so
 * no response body is produced.
 */
package com.me.edr.core.registration.handler;

import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import org.json.JSONObject;

public class EDRComponentDeactivationHandler implements EDRMessageInterface{

    @Override
    public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException {
        EDRComponentManageHandler.getInstance().deActivateComponent(message.componentId, message.customerId);
        // The computer name is fetched after deactivation, using the same componentId. The remarks
        // key names the success text for this event.
        EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(message.customerId, message.componentId, null, 2, 442, "dc.edr.component.deactivation.success.remarks_new", EDREventLogsUtil.getInstance().getComputerName(message.componentId)));
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Deactivate Success", new Object[0]);
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException {
        // The failure body, customer and component are stored together so the deactivation failure
        // is kept against that component.
        EDRComponentRegistrationUtil.getInstance().addOrUpdateComponentRegistrationFailure(message.messageBody, message.customerId, EDRComponentRegistrationConstant.COMPONENT_DEACTIVATION_FAILED, message.componentId);
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Deactivate Failure", new Object[0]);
        return null;
    }
    
    
}

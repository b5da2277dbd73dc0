package com.me.edr.core.registration.handler;

import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Handles a change of the resource a component runs on: success moves the component to the new
 * resource_id, unless another component already has it; a failure report is only logged.
 */
public class EDRComponentResourceChangeHandler implements EDRMessageInterface {

    @Override
    public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException {
        // optLong gives 0 both when resource_id is missing and when it cannot be read as a number,
        // so 0 is treated as absent and rejected before any update.
        long resourceId = message.messageBody.optLong("resource_id");
        if (resourceId == 0L) {
            throw new EDRMessageException("No resource_id in the resource change message");
        }
        EDRComponentRegistrationUtil.getInstance().updateComponentsResourceId(message.componentId, resourceId);
        EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "Component {0} moved to resource {1}", new Object[]{message.componentId, resourceId});
        // Success sends no body back, just as failure does.
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException {
        EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "Component resource change failed : {0}", message.messageBody);
        return null;
    }
}

/*
 * Processes an agent's report on a component update. Success requires a component_version, stores
 * it, drops the stored error code and writes a tracking line. Failure passes the whole body to the
 * registration failure record with the update-failed status. Both paths return null, so no reply
 * body is built.
 */
package com.me.edr.core.registration.handler;

import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Handles component update results. Success stores the new component_version and marks the
 * component active without error, and failure records an update-failed status.
 */
public class EDRComponentUpdateHandler implements EDRMessageInterface {

    @Override
    public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException {
        // The null default tells an absent key apart from an empty one; an empty string still
        // passes the check below and is stored as the version.
        String componentVersion = message.messageBody.optString("component_version", null);
        if (componentVersion == null) {
            throw new EDRMessageException("No component_version in the update message");
        }
        // The version is written before the error code is removed, so if this write throws, the
        // earlier failure stays recorded.
        EDRComponentRegistrationUtil.getInstance().updateComponentVersion(message.componentId, componentVersion);
        // An earlier update failure's error code no longer applies once the update succeeded.
        EDRComponentRegistrationUtil.getInstance().deleteErrorCode(message.componentId);
        EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "Component {0} updated to version {1}", new Object[]{message.componentId, componentVersion});
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Update Success", new Object[0]);
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException {
        // The agent's body goes in unchanged together with the customer and component id, so the
        // failure details kept are whatever the agent sent.
        EDRComponentRegistrationUtil.getInstance().addOrUpdateComponentRegistrationFailure(message.messageBody, message.customerId, EDRComponentRegistrationConstant.COMPONENT_UPDATE_FAILED, message.componentId);
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Update Failure", new Object[0]);
        return null;
    }
}

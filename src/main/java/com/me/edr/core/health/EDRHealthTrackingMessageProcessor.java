/*
 * Hands each health tracking success message to EDRHealthTrackingHandler's addOrUpdateHealthReport
 * and returns null. Any Exception from that call is logged as SEVERE and not rethrown, so a bad
 * report does not reach the caller as an error. Failure messages are ignored.
 */
package com.me.edr.core.health;

import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

import org.json.JSONObject;

public class EDRHealthTrackingMessageProcessor implements EDRMessageInterface {
    @Override
    public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException {
        try {
            EDRHealthTrackingHandler.getInstance().addOrUpdateHealthReport(message);
        } catch (Exception exp) {
            EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, "Exception occurred in EDRHealthTrackingMessageProcessor", exp);
        }
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException {
        return null;
    }
}

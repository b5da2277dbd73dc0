package com.me.edr.core.detection.processor;

import com.me.edr.core.detection.handler.EDRFileRestoreHandler;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;

import org.json.JSONObject;

/**
 * Handles FileRecovery: the agent's restore report is stored on its suspicious event. A failed
 * report carries the restore error status, so it is stored the same way.
 */
public class EDRRestoreReportMessageProcessor implements EDRMessageInterface {

    @Override
    public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException {
        // The report is stored and null is returned, since no answer body is built for either
        // outcome.
        new EDRFileRestoreHandler(message).populateRestoreReport();
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException {
        new EDRFileRestoreHandler(message).populateRestoreReport();
        return null;
    }
}

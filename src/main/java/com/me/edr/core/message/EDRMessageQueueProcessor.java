package com.me.edr.core.message;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Queue consumer for the agent messages that EDRQueueProcessor queues from the servlets
 * (edr-detection, edr-health-tracking). The payload is the agent's JSON with the CustomerId the
 * queue added; the reply is only logged, since the agent got its answer when the post was queued.
 */
public class EDRMessageQueueProcessor extends DCQueueDataProcessor {

    public void processData(final DCQueueData dcQueueData) {
        try {
            // queueData must be JSON text. A cast or parse failure lands in the catch below.
            final JSONObject queueDataJSON = new JSONObject((String) dcQueueData.queueData);
            // getLong throws when CustomerId is missing or not numeric, and that is only logged
            // too.
            JSONObject response = new EDRMessageHandler().processEDRMessage(queueDataJSON, queueDataJSON.getLong(EDRMessageConstants.CUSTOMER_ID));
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "Processed queued agent message: {0}", response);
        } catch (final Exception exp) {
            // Every failure ends here and is not rethrown.
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while consuming queued agent message ", exp);
        }
    }
}

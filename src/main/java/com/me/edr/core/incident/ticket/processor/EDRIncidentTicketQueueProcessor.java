/*
 * Consumes edr-incident-ticket items. Each string payload is parsed into an EDRIncidentMessage
 * with the customer taken from the queue's extension data, then sent to the success or failure
 * method of a new EDRIncidentTicketProcessor according to its status, and the result is logged.
 */
package com.me.edr.core.incident.ticket.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.edr.core.incident.message.EDRIncidentMessage;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Queue consumer for edr-incident-ticket. The customer is not in the payload; EDRQueueProcessor
 * puts it only in the queue's extension data, under CUSTOMER_ID.
 */
public class EDRIncidentTicketQueueProcessor extends DCQueueDataProcessor {

    public void processData(final DCQueueData dcQueueData) {
        try {
            // Expects a Long under CUSTOMER_ID; a missing entry gives a null customer, which the
            // message stores as is.
            Long customerId = (Long) dcQueueData.queueExtnTableData.get("CUSTOMER_ID");
            EDRIncidentMessage message = new EDRIncidentMessage(new JSONObject((String) dcQueueData.queueData), customerId);
            EDRIncidentTicketProcessor processor = new EDRIncidentTicketProcessor();
            // The status parsed by EDRIncidentMessage decides which processor method runs.
            JSONObject result = message.isSuccess ? processor.processSuccessMessage(message) : processor.processFailureMessage(message);
            EDRLogger.INCIDENT_LOGGER.log(Level.INFO, "Processed incident ticket: {0}", result);
        } catch (final Exception exp) {
            EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception while consuming edr-incident-ticket Queue ", exp);
        }
    }
}

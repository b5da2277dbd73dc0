/*
 * Consumes queued event-data items by parsing each String payload as JSON and passing it to
 * EDREventDataHandler.processEventData, the same path used when queueing is disabled.
 */
package com.me.edr.core.eventData.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.edr.core.eventData.handler.EDREventDataHandler;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

import org.json.JSONObject;

public class EDREventDataProcessor extends DCQueueDataProcessor {

	public void processData(final DCQueueData dcQueueData) {
		try {
			// If the cast or the JSON parse fails, the exception is logged and the item is
			// dropped, not rethrown.
			final JSONObject queueDataJSON = new JSONObject((String) dcQueueData.queueData);
			new EDREventDataHandler().processEventData(queueDataJSON);
		}
		catch (final Exception exp) {
			EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while consuming edr-event-data Queue ", exp);
		}
	}
}

/*
 * Accepts an event-data request and either puts it on a queue or logs its data at once, depending
 * on the product property "edrEventDataQueue.enable", which defaults to "true".
 * processEventDataMessage is the entry point and returns a status JSON. processEventData does the
 * logging: it reads Message.data, version and ComponentId, and hands the array and version to the
 * util API.
 */
package com.me.edr.core.eventData.handler;

import com.me.edr.core.queue.EDRQueueProcessor;
import com.me.edr.core.servlet.EDRServletRequest;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDREventDataHandler {
	public JSONObject processEventDataMessage(final EDRServletRequest servletRequest) {
		final JSONObject jsonObject = new JSONObject();
		try {
			final String queueEnable = EDRApiFactoryProvider.getEDRUtilAPI().getProductResourceProperty("edrEventDataQueue.enable", "true");
			// Boolean.parseBoolean treats any value other than "true" (case ignored) as false, so
			// a misspelt property value switches to inline processing.
			if (Boolean.parseBoolean(queueEnable)) {
				EDRQueueProcessor.addToQueue(servletRequest, "EventData");
			}
			else {
				this.processEventData(servletRequest.requestData);
			}
			// Success means the request was queued or logged; a queued request has not been
			// processed yet.
			jsonObject.put("status", "success");
		}
		catch (final Exception exp) {
			// Any failure, including a missing "Message" or "data" key thrown by
			// getJSONObject/getJSONArray, is caught here and reported as failure.
			final String expLogString = "EventData: " + servletRequest.requestData.toString() + "is not logged due to Exception: ";
			EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, expLogString, exp);
			jsonObject.put("status", "failure");
		}
		return jsonObject;
	}
	
	public void processEventData(final JSONObject eventDataJSON) {
		final JSONObject eventDataMessage = eventDataJSON.getJSONObject("Message");
		final JSONArray eventDataArray = eventDataMessage.getJSONArray("data");
		// optFloat gives NaN when "version" is absent; ComponentId falls back to 0.
		final Float version = eventDataMessage.optFloat("version");
		final Long componentId = eventDataMessage.optLong("ComponentId", 0L);
		EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDREventDataHandler : eventDataArray Size : {0}  : ComponentID :{1}", new Object[] { eventDataArray.length(), componentId });
		EDRLogger.DETECTION_LOGGER.log(Level.INFO, "EventDataSet functionArray logging started");
		EDRApiFactoryProvider.getEDRUtilAPI().addEventDataToLog(eventDataArray, version);
		EDRLogger.DETECTION_LOGGER.log(Level.INFO, "EventDataSet functionArray logging successful");
	}
}

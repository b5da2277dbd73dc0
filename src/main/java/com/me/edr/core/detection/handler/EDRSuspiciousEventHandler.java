/*
 * Turns one suspicious-event message into stored records. It logs the raw body, stores the process
 * image details to get a map of process ids, and then passes that map with the message to either
 * the advanced or the older event handler. Process info has to be stored first, since both event
 * handlers take the resulting id map.
 */
package com.me.edr.core.detection.handler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.util.EDRLogger;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRSuspiciousEventHandler {
	EDRMessage message;
	public EDRSuspiciousEventHandler(EDRMessage message) {
			this.message = message;

	}
	

	/**
	 * Leaves message null, so populateSuspeciousEvent fails on this instance unless the message
	 * field is set first.
	 */
	public EDRSuspiciousEventHandler() {

	}
	

	public void populateSuspeciousEvent() throws InvalidProtocolBufferException {
		EDRLogger.ALERT_ARCHIVE_LOGGER.log(Level.INFO,message.messageBody.toString());
		JSONObject processImageJson =  message.messageBody.getJSONObject(EDRSuspiciousAlertConstants.PROCESS_IMAGE_DETAILS);
		EDRProcessInfoHandler processHandler = new EDRProcessInfoHandler(processImageJson, message.customerId);
		HashMap<String, Long> processIdMap = processHandler.addOrUpdateEDRProcessInfo();
		// Alert version 2 selects the advanced handler, and any other value, such as 1 or 0, goes
		// to EDREventHandler.
		if(message.alertVersion==2) {
			EDRAdvancedEventHandler advancedEventHandler = new EDRAdvancedEventHandler(message, message.componentId,processIdMap);
			advancedEventHandler.populateEvent();
		}else {
			EDREventHandler eventHandler = new EDREventHandler(message, message.componentId,processIdMap);
			eventHandler.populateEvent();
		}
		
		
	}
}

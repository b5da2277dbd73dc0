/*
 * Handles a successful suspicious-event message by populating its events and then clearing the
 * component's error code and marking the component managed.
 */
package com.me.edr.core.detection.processor;

import com.me.edr.core.detection.handler.EDRSuspiciousEventHandler;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.core.registration.handler.EDRComponentRegistrationConstant;
import com.me.edr.core.registration.handler.EDRComponentRegistrationUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

import org.json.JSONObject;

public class EDRSuspeciousEventMessageProcessor implements EDRMessageInterface {

	@Override
	public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException {
		EDRSuspiciousEventHandler edrSuspiciousEventHandler = new EDRSuspiciousEventHandler(message);
		try {
			edrSuspiciousEventHandler.populateSuspeciousEvent();
			// These updates run only if population threw nothing. Any exception skips both updates
			// and is logged and swallowed, so nothing from this block reaches the caller.
			EDRComponentRegistrationUtil.getInstance().deleteErrorCode(message.componentId);
			EDRComponentRegistrationUtil.getInstance().updateComponentStatus(message.componentId,
					EDRComponentRegistrationConstant.COMPONENT_MANAGED, 0L);
		} catch (Exception e) {
			EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, " Exception in suspicious event message processor", e);
		}
		
		
		
		// Returns null on every path, whether or not processing worked.
		return null;
	}

	@Override
	public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException {
		
		// Failure messages are ignored: nothing is stored and null is returned.
		return null;
	}
	
	
}

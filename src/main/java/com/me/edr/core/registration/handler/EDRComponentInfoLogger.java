/*
 * Writes every component message, success or failure alike, to the component info log using its
 * toString form, and returns null so no response is built.
 */
package com.me.edr.core.registration.handler;

import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

import org.json.JSONObject;

public class EDRComponentInfoLogger implements EDRMessageInterface{

    @Override
    public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException {
        EDRLogger.COMPONENT_INFO_LOGGER.log(Level.INFO, message.toString());
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException {
        EDRLogger.COMPONENT_INFO_LOGGER.log(Level.INFO, message.toString());
        return null;
    }
    
    
}

package com.me.edr.core.message;

import org.json.JSONObject;

/**
 * Contract of a processor for one agent message type; EDRMessageHandler calls the success or
 * failure method by the message's Status.
 */
public interface EDRMessageInterface {

    /**
     * Both methods may return null; the registration handlers always do.
     */
    JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException;

    JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException;
}

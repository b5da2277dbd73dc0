package com.me.edr.core.message;

import org.json.JSONObject;

/**
 * A failed agent message; its text goes back to the agent in the failure reply.
 */
public class EDRMessageException extends Exception {

    public EDRMessageException(String message) {
        super(message);
    }

    /**
     * Builds a new object on each call with only the message under ERROR_MSG; a null message
     * leaves the key out.
     */
    public JSONObject getErrorBody() {
        JSONObject errorBody = new JSONObject();
        errorBody.put(EDRMessageConstants.ERROR_MSG, getMessage());
        return errorBody;
    }
}

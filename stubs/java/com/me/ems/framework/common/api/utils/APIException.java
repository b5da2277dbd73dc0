// Stand-in for the host's REST error: its code and message reach the client, with the HTTP status of its error code.
package com.me.ems.framework.common.api.utils;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.json.JSONObject;

public class APIException extends WebApplicationException {

    private final String errorCode;

    public APIException(String errorCode, String message, String... args) {
        super(message, Response.status(APIErrorCodes.statusOf(errorCode))
                .entity(new JSONObject().put("error_code", errorCode).put("error_description", message).toString())
                .type(MediaType.APPLICATION_JSON).build());
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}

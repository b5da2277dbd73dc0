package com.me.edr.api.util;

import com.me.ems.framework.common.api.utils.APIException;

/**
 * An EDR REST error; its code and message reach the client in the error answer.
 */
public class EDRAPIException extends APIException {

    /**
     * With no message given, the code doubles as the message.
     */
    public EDRAPIException(String errorCode) {
        super(errorCode, errorCode);
    }

    public EDRAPIException(String errorCode, String message, String... args) {
        super(errorCode, message, args);
    }

    /**
     * Copies code and message only; the given exception is not kept as a cause.
     */
    public EDRAPIException(EDRAPIException cause) {
        super(cause.getErrorCode(), cause.getMessage());
    }
}

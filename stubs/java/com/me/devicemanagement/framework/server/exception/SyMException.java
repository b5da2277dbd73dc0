// Stand-in for the host's checked exception.
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {
    public SyMException(int errorCode, String message, Throwable cause) {
        super(message, cause);
    }
}

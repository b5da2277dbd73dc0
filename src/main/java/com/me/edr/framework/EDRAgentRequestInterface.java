package com.me.edr.framework;

/**
 * Wakes agents through the notification channel.
 */
public interface EDRAgentRequestInterface {

    boolean isNSEnabled();

    /**
     * Returns a boxed Boolean, so callers should check for null before unboxing.
     */
    Boolean executeApplicationNIO(Long resourceId, String applicationType, Object data) throws Exception;
}

package com.me.edr.core.addon.handler;

import java.util.Map;

/**
 * The EDR add-on status of a customer: 0 disabled, 1 enabled for all computers, 2 selective.
 */
public interface EDRAddonInterface {

    Integer getEDRAddonStatusAsInt(Long customerId);

    boolean getEDRAddonStatus(Long customerId);

    Map<String, Object> getAddonStatus(Long customerId);

    /**
     * Both take the target code itself (0, 1 or 2), not a flag, and the code alone decides the
     * change.
     */
    void enableAddon(Long customerId, int status) throws Exception;

    void disableAddon(Long customerId, int status) throws Exception;
}

package com.me.edr.core.license;

/**
 * Promotion state of the EDR add-on.
 */
public interface EDRPromoInterface {

    /**
     * True when a disable should also remove what all customers share.
     */
    boolean isPermanentDisable();

    Object getPromoState();

    boolean isAddonEnabledAtleastOnce();
}

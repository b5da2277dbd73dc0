/*
 * Receives custom group callbacks and passes deletions and modifications, with the current
 * customer id, to the shared EDRCGListenerImpl instance; additions are not acted on.
 */
package com.me.edr.core.listeners;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

public class EDRCGListener implements CustomGroupListener {

    /**
     * Has no body, so creating a group changes nothing on the EDR side.
     */
    public void customGroupAdded(CustomGroupEvent customGroupEvent) {
    }

    @Override
    public void customGroupDeleted(CustomGroupEvent customGroupEvent) {
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "DCCustomGroupDeleted");
        // The customer id comes from CustomerInfoUtil for the current context rather than from the
        // event's own customerID field.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        EDRCGListenerImpl.getInstance().deleteEDRCustomGroup(customGroupEvent, customerID);
    }

    @Override
    public void customGroupModified(CustomGroupEvent customGroupEvent) {
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "DCCustomGroupModified");
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        EDRCGListenerImpl.getInstance().updateEDRCustomGroup(customGroupEvent, customerID);
    }
}

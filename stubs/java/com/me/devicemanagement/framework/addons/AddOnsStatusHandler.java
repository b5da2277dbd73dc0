// Stand-in for the host's add-on framework: runs an add-on's handler hooks around a change of its status for a customer.
package com.me.devicemanagement.framework.addons;

import org.json.JSONObject;

public class AddOnsStatusHandler {

    /**
     * The pre handling may refuse the change (false: nothing changed). Otherwise statusChange
     * stores the new status and, when the handler takes the update, the post handling runs; a
     * failed post handling is reverted through the handler.
     */
    public static boolean updateAddonStatus(AddOnsApplicationHandler handler, Long customerId, int status, Runnable statusChange) {
        JSONObject details = new JSONObject().put("customer_id", customerId);
        if (!handler.addOnPreHandlingForCustomer(status, details)) {
            return false;
        }
        statusChange.run();
        if (handler.addOnStatusUpdated(status, details) && !handler.addOnPostHandlingForCustomer(status, details)) {
            handler.addOnPostHandlingRevert(status, details);
            handler.addOnPreHandlingRevert(status, details);
        }
        return true;
    }
}

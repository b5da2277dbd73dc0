package com.me.edr.core.addon.handler;

import com.me.devicemanagement.framework.addons.AddOnsStatusHandler;
import com.me.edr.core.addon.service.EDRAddonService;

import java.util.HashMap;
import java.util.Map;

/**
 * The on-premises EDR add-on status, kept per customer in EDRAddonStatus: 0 disabled (also when
 * the customer has no row), 1 enabled for all computers, 2 enabled for selected ones.
 */
public class EDRAddonImpl implements EDRAddonInterface {

    @Override
    public Integer getEDRAddonStatusAsInt(Long customerId) {
        Integer addonStatus = EDRCoreAddonHandler.getInstance().getEDRAddonStatusLocal(customerId);
        return addonStatus == null ? 0 : addonStatus;
    }

    @Override
    public boolean getEDRAddonStatus(Long customerId) {
        // Both 1 (all computers) and 2 (selected ones) count as enabled.
        return getEDRAddonStatusAsInt(customerId) != 0;
    }

    /**
     * The keys "enable" and "reason" are those of the PUT addon body; "addonStatus" is the status
     * as text: disabled, enabled or enabledSpecific.
     */
    @Override
    public Map<String, Object> getAddonStatus(Long customerId) {
        int addonStatus = getEDRAddonStatusAsInt(customerId);
        Map<String, Object> statusMap = new HashMap<>();
        // "enable" holds the status code, not a boolean, e.g. 2 when enabled for selected
        // computers.
        statusMap.put("enable", addonStatus);
        statusMap.put("addonStatus", EDRCoreAddonHandler.getInstance().getAddonStatusAsString(addonStatus));
        try {
            statusMap.put("reason", EDRAddonService.getInstance().getEDRAddonDisableReason(customerId));
        } catch (Exception exp) {
            // The interface method declares no checked exception, so a failed reason lookup is
            // rethrown unchecked and no partial map is returned.
            throw new IllegalStateException("Unable to read the EDR add-on status", exp);
        }
        return statusMap;
    }

    @Override
    public void enableAddon(Long customerId, int status) throws Exception {
        // enableAddon and disableAddon do the same thing; only status decides, so disableAddon
        // with 1 enables.
        updateAddonStatus(customerId, status);
    }

    @Override
    public void disableAddon(Long customerId, int status) throws Exception {
        updateAddonStatus(customerId, status);
    }

    /**
     * The host's add-on framework runs the EDRAddonHandler hooks around storing the status: a
     * refused pre-handling check leaves the status as it was; post handling runs the enable or
     * disable tasks.
     */
    private void updateAddonStatus(Long customerId, int status) throws Exception {
        if (!AddOnsStatusHandler.updateAddonStatus(new EDRAddonHandler(), customerId, status,
                () -> EDRCoreAddonHandler.getInstance().addOrUpdateEDRAddonStatus(customerId, status))) {
            throw new Exception("The EDR add-on status change was refused by its pre-handling check");
        }
        // addOrUpdateEDRAddonStatus logs its errors without throwing, so the stored value is checked.
        if (getEDRAddonStatusAsInt(customerId) != status) {
            throw new Exception("The EDR add-on status " + status + " was not stored for customer " + customerId);
        }
    }
}

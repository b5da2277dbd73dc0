package com.me.edr.core.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.edr.core.addon.handler.EDRCoreAddonHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Level;

/**
 * The on-premises promotion state of the EDR add-on, read from what the add-on stores: the
 * customers' EDRAddonStatus rows and the enable entries of EDREventLogs.
 */
public class EDRPromoImpl implements EDRPromoInterface {

    /**
     * These event log remarks show an earlier enable even after every customer has disabled the
     * add-on.
     */
    private static final String[] ENABLE_REMARKS = {"dc.edr.anti-ransomware.enable.remarks", "dc.edr.malware-protection.selectiveEnable.remarks"};

    /**
     * The roles and the application are shared by all customers, so a disable removes them only
     * when no customer keeps the add-on enabled.
     */
    @Override
    public boolean isPermanentDisable() {
        // An unreadable count gives -1, so a read error never leads to a permanent disable.
        return countEnabledCustomers() == 0;
    }

    /**
     * The current customer's add-on state (disabled, enabled, enabledSpecific), or notEnabled when
     * the add-on has never been enabled.
     */
    @Override
    public Object getPromoState() {
        if (!isAddonEnabledAtleastOnce()) {
            return "notEnabled";
        }
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        return EDRCoreAddonHandler.getInstance().getAddonStatusAsString(EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerId));
    }

    @Override
    public boolean isAddonEnabledAtleastOnce() {
        try {
            // The log entries cover customers that enabled the add-on and have since disabled it.
            return countEnabledCustomers() > 0
                    || DBUtil.getRecordCount("EDREventLogs", "EVENT_REMARKS", new Criteria(new Column("EDREventLogs", "EVENT_REMARKS"), ENABLE_REMARKS, QueryConstants.IN)) > 0;
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while reading the EDR add-on enable history", ex);
            // A read failure counts as never enabled, so getPromoState answers notEnabled.
            return false;
        }
    }

    /**
     * Customers whose add-on is enabled for all (1) or selected (2) computers; -1 when unreadable,
     * which counts as not permanent.
     */
    private int countEnabledCustomers() {
        try {
            return DBUtil.getRecordCount("EDRAddonStatus", "CUSTOMER_ID", new Criteria(new Column("EDRAddonStatus", "ADDON_STATUS"), new int[]{1, 2}, QueryConstants.IN));
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while counting the customers with the EDR add-on enabled", ex);
            return -1;
        }
    }
}

/*
 * Reacts to license change events. It first lets the ARW license utility enable or disable ARW,
 * then checks whether EDR tasks are allowed and the customer holds an ARW license. When both hold,
 * it records who applied the add-on and when, and turns off the ARW grace period. It then sets ARW
 * status on, marks the EDR application active, and loads the EDR roles. Last, it logs one event
 * that tells full coverage apart from partial coverage. Otherwise it logs a no-license event. Any
 * exception is logged and not passed on to the caller.
 */
package com.me.edr.core.license.arw;

import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.edr.core.addon.handler.EDRCoreAddonHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.preferences.EDRPreferenceHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.core.util.EDRParamHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.Date;
import java.util.Objects;
import java.util.logging.Level;

public class EDRARWLicenseHandler implements LicenseListener {

    /**
     * Used only to name the class in the entry log line.
     */
    private static String className = EDRARWLicenseHandler.class.getSimpleName();

    @Override
    public void licenseChanged(LicenseEvent licenseEvent) {
        try {
            String methodName = "licenseChanged";
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "Entered in Class : {0} Method : {1}", new Object[]{className, methodName});
            // Runs before the license checks, so it happens on every event, whichever branch
            // follows.
            EDRARWLicenseUtil.getInstance().enableOrDisableArw();
            // Customer and user IDs are read up front because the events in both branches need
            // them.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long dcUserID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            if (EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed() && EDRARWLicenseUtil.getInstance().isArwLicensedCustomer()) {
                String addonUpdatedBy = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                // When there is no login name, the enabled-by and applied-on params keep their old
                // values, but the grace-period, status and role steps below still run.
                if (addonUpdatedBy != null) {
                    EDRParamHandler.getInstance().addOrUpdateEDRParams("ARW_ADDON_ENABLED_BY", addonUpdatedBy);
                    // Stores the current time as epoch milliseconds, turned into a string by
                    // concatenation with "".
                    EDRParamHandler.getInstance().addOrUpdateEDRParams("LICENSED_APPLIED_ON", "" + new Date().getTime());
                }
                EDRARWLicenseUtil.getInstance().disableARWGracePeriod();
                EDRPreferenceHandler.getInstance().modifyArwStatus(Boolean.TRUE);
                DMApplicationHandler.updateDMApplicationStatus("EDR", Boolean.TRUE);
                RoleHandlerImpl.getInstance().populateRolesinAAAAuthorizedTable(EDRCoreAddonHandler.getInstance().getEDRRoles());
                // If either count is null, no success event is logged at all, though the steps
                // above have already run.
                if (EDRARWLicenseUtil.getInstance().getDCManagedCount() != null && EDRARWLicenseUtil.getInstance().getArwLicenseResourceCount() != null) {
                    // Objects.equals compares by value. For example, 50 managed and 50 licensed
                    // gives event 80100 (full license), while 60 managed and 50 licensed gives
                    // 80101 (limited license).
                    if (Objects.equals(EDRARWLicenseUtil.getInstance().getDCManagedCount(), EDRARWLicenseUtil.getInstance().getArwLicenseResourceCount())) {
                        EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, dcUserID, 8, 80100, "dc.edr.arw.license.success.remarks", null));
                    } else {
                        EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, dcUserID, 8, 80101, "dc.edr.arw.limited.license.success.remarks", null));
                    }
                }
            } else {
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, dcUserID, 8, 80102, "dc.edr.arw.no.license.remarks", null));
            }
        } catch (Exception exception) {
            // A failure at any step skips the steps after it, so earlier updates such as the
            // params or ARW status may already be saved.
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception In EDRARWLicenseHandler", exception);
        }
    }
}

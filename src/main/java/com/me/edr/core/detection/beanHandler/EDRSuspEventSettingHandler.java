/*
 * Stores and reads each customer's suspicious-event alert settings: one EDRSuspEventSetting row
 * per customer holding a cleanup days span, a comma-joined admin email list and admin and end-user
 * mail flags. populateDefaultSuspEventSetting creates that row once. updateSettings removes
 * duplicate addresses and delegates mobile settings, then updateSuspEventSetting writes the row
 * and refreshes two cache entries keyed by setting name plus customer id. getcustomerMailId and
 * getAdminMailStatus read those cache entries first and fall back to the table. getCleanUpDetails
 * returns the days span for every customer row.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.detection.EDRSuspEventSettingBean;
import com.me.edr.core.detection.handler.EDRSuspiciousAlertConstants;
import com.me.edr.core.preferences.EDRPreferenceHandler;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class EDRSuspEventSettingHandler {

    /**
     * Lazily created shared instance handed out by getInstance.
     */
    private static EDRSuspEventSettingHandler handler;

    public static EDRSuspEventSettingHandler getInstance() {
        if (handler == null) {
            handler = new EDRSuspEventSettingHandler();
        }
        return handler;
    }

    /**
     * Inserts a default row only when the customer has none, so repeat calls leave an existing row
     * and its edits untouched; failures are logged, not thrown.
     */
    public void populateDefaultSuspEventSetting(Long customerId) {
        try {
            Criteria suspEventSettingCriteria = new Criteria(new Column("EDRSuspEventSetting", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting", suspEventSettingCriteria);

            if (DO.isEmpty()) {
                Row suspEventSettingRow = new Row("EDRSuspEventSetting");
                suspEventSettingRow.set("CUSTOMER_ID", customerId);
                suspEventSettingRow.set("DAYS_SPAN", EDRSuspiciousAlertConstants.DEFAULT_DAYS_SPAN);
                suspEventSettingRow.set("EMAIL_ADDRESS", "");
                suspEventSettingRow.set("ADMIN_MAIL_STATUS", false);
                suspEventSettingRow.set("USER_MAIL_STATUS", false);

                DO.addRow(suspEventSettingRow);
                SyMUtil.getPersistence().add(DO);

            }

        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while populating default suspicious event settings", exp);
        }
    }

    /**
     * Expects "email_address" to hold an ArrayList and "admin_mail_status" and "end_user_notify"
     * to hold Booleans; a null flag fails when unboxed to boolean. Mobile settings are written
     * first, so they stay saved even if the mail update then throws.
     */
    public void updateSettings(Map notificationSettingsMap, Long customerID) throws EDRAPIException {

        ArrayList emailArray = (ArrayList) notificationSettingsMap.get("email_address");

        EDRAlertMobileAppNotificationHandler.getInstance().deleteAndUpdateMobNotificationSettings(notificationSettingsMap, customerID);
        // LinkedHashSet drops repeated addresses but keeps first-seen order, e.g. [a, b, a]
        // becomes [a, b] and is stored as "a,b".
        LinkedHashSet<String> hashEmailSet = new LinkedHashSet<>(emailArray);
        emailArray = new ArrayList<>(hashEmailSet);

        String emailAddress = String.join(",", emailArray);
        updateSuspEventSetting((Boolean) notificationSettingsMap.get("admin_mail_status"), (Boolean) notificationSettingsMap.get("end_user_notify"), emailAddress, customerID);
    }

    /**
     * The row is changed only when it already exists; with no row, the policy pop-up and both
     * caches are still updated.
     */
    public void updateSuspEventSetting(boolean adminMailStatus, boolean endUserStatus, String emailAddress, Long customerId) throws EDRAPIException {

        try {

            Criteria suspEventSettingCriteria = new Criteria(new Column("EDRSuspEventSetting", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting", suspEventSettingCriteria);

            if (!DO.isEmpty()) {

                Row suspEventSettingRow = DO.getRow("EDRSuspEventSetting");
                suspEventSettingRow.set("ADMIN_MAIL_STATUS", adminMailStatus);

                // The mail-server check throws before anything is written, so neither the row nor
                // the caches change when admin mail is enabled without a configured server.
                if (adminMailStatus) {
                    if (!ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
                        throw new EDRAPIException("EDRSETTING002", "Mail Server Not Configured", new String[]{});
                    }
                    suspEventSettingRow.set("EMAIL_ADDRESS", emailAddress);
                }

                // Turning admin mail off clears the stored address list rather than keeping it for
                // later.
                if (!adminMailStatus) {
                    suspEventSettingRow.set("EMAIL_ADDRESS", "");
                }

                suspEventSettingRow.set("USER_MAIL_STATUS", endUserStatus);
                DO.updateRow(suspEventSettingRow);
                DO = SyMUtil.getPersistence().update(DO);
            }

            // Runs whether or not a settings row was found.
            EDRPreferenceHandler.getInstance().updateEDRPolicyUIPopUp(endUserStatus, customerId);

        } catch (EDRAPIException edrAPIEx) {
            // Rethrown as is so the caller gets the mail-server error code instead of the generic
            // EDRCOMMON001 from the next catch.
            throw edrAPIEx;

        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, " Exception in updating Suspicious Event Setting ", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception in updating Suspicious Event Setting", new String[0]);
        }
        //refresh the cached EDR alert mail settings with what was stored
        addOrUpdateAdminMailStatusFromCache(adminMailStatus, customerId);
        // Caches an empty string when admin mail is off, matching the value just written to the
        // row.
        addOrUpdateCustomerEmailInCache(adminMailStatus ? emailAddress : "", customerId);

    }

    /**
     * On any exception the bean is returned holding only the fields set before the failure, so
     * callers never get null.
     */
    public EDRSuspEventSettingBean getEDRSuspEventSetting(Long customerId, Long loginId) {

        EDRSuspEventSettingBean suspEventSettingBean = new EDRSuspEventSettingBean();
        String[] emailArray = {};

        try {

            Criteria suspEventSettingCriteria = new Criteria(new Column("EDRSuspEventSetting", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting", suspEventSettingCriteria);

            Row suspEventSettingRow = DO.getRow("EDRSuspEventSetting");

            suspEventSettingBean.setDays_span((Integer) suspEventSettingRow.get("DAYS_SPAN"));

            String emailID = (String) suspEventSettingRow.get("EMAIL_ADDRESS");

            // Guarding the empty case gives an empty array; splitting "" would give a one-element
            // array holding "".
            if (emailID.length() != 0) {
                emailArray = emailID.split(",");
            }
            suspEventSettingBean.setEmail_address(emailArray);
            suspEventSettingBean.setAdmin_mailstatus((Boolean) suspEventSettingRow.get("ADMIN_MAIL_STATUS"));
            suspEventSettingBean.setEnd_user_notify((Boolean) suspEventSettingRow.get("USER_MAIL_STATUS"));
            suspEventSettingBean.setMail_server_configured(ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured());
            List mobileUsersList = EDRAlertMobileAppNotificationHandler.getInstance().getMobNotificationApplicableUsersList(customerId);
            suspEventSettingBean.setPush_notify_users(mobileUsersList);

            // mobile_user_notify is true exactly when at least one applicable mobile user was
            // found.
            if (mobileUsersList.size() > 0) {
                suspEventSettingBean.setMobile_user_notify(Boolean.TRUE);
            } else {
                suspEventSettingBean.setMobile_user_notify(Boolean.FALSE);
            }

        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, " Exception in getting Suspicious Event Setting ", exp);
        }

        return suspEventSettingBean;

    }

    /**
     * Overwrites only DAYS_SPAN for the customer; errors are logged and not passed to the caller.
     */
    public void updateSuspEventCleanUpSetting(Integer cleanUpSpan, Long customerId) {

        try {

            Criteria suspEventSettingCriteria = new Criteria(new Column("EDRSuspEventSetting", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting", suspEventSettingCriteria);
            Row suspEventSettingRow = DO.getRow("EDRSuspEventSetting");

            suspEventSettingRow.set("DAYS_SPAN", cleanUpSpan);
            DO.updateRow(suspEventSettingRow);

            SyMUtil.getPersistence().update(DO);

        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, " Exception in updating Suspicious Event Setting ", exp);
        }
    }

    /**
     * Reads every settings row (null criteria) and maps customer id to days span; if two rows
     * share a customer id, the later one wins.
     */
    public HashMap getCleanUpDetails() throws DataAccessException {
        HashMap<Long, Integer> cleanUpDaysSpanMap = new HashMap<>();
        DataObject dataObj = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting", (Criteria) null);
        Iterator itr = dataObj.getRows("EDRSuspEventSetting");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            long customerId = row.getLong("CUSTOMER_ID");
            int daysSpan = row.getInt("DAYS_SPAN");
            cleanUpDaysSpanMap.put(customerId, daysSpan);
        }
        return cleanUpDaysSpanMap;
    }

    public String getcustomerMailId(long customerId) {

        String emailAddressFromCache = getCustomerEmailFromCache(customerId);
        // An empty cached string counts as a miss, so a customer whose cached address is "" is
        // looked up in the table on each call.
        return (emailAddressFromCache == null || emailAddressFromCache.equalsIgnoreCase("")) ? getCustomerEmailFromDB(customerId) : emailAddressFromCache;

    }

    private void addOrUpdateCustomerEmailInCache(String emailAddress, Long customerId) {
        // Key is the prefix plus the id, e.g. customer 5 gives
        // "EDRSuspEventSettingEMAIL_ADDRESS5"; getCustomerEmailFromCache must build the same key.
        ApiFactoryProvider.getCacheAccessAPI().putCache("EDRSuspEventSettingEMAIL_ADDRESS" + customerId, emailAddress, 2);
        EDRLogger.DETECTION_LOGGER.log(Level.FINE, "Updated EDR Alert Mail - Customer Email in Cache");
    }

    private String getCustomerEmailFromCache(Long customerId) {

        return (String) ApiFactoryProvider.getCacheAccessAPI().getCache("EDRSuspEventSettingEMAIL_ADDRESS" + customerId);
    }

    /**
     * Returns "" when the lookup throws, otherwise the stored comma-joined list.
     */
    private String getCustomerEmailFromDB(Long customerId) {

        String customerMailId = "";
        try {

            Criteria suspEventSettingCriteria = new Criteria(new Column("EDRSuspEventSetting", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting", suspEventSettingCriteria);
            Row suspEventSettingRow = DO.getRow("EDRSuspEventSetting");
            customerMailId = (String) suspEventSettingRow.get("EMAIL_ADDRESS");

        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occured at EDRSuspEventAlertMail", exp);

            addOrUpdateCustomerEmailInCache(customerMailId, customerId);

        }

        return customerMailId;
    }

    /**
     * Only a null cache entry is a miss; a cached false is returned without touching the table.
     */
    public boolean getAdminMailStatus(long customerId) {

        Boolean adminMailStatus = getAdminMailStatusFromCache(customerId);
        return (adminMailStatus == null) ? getAdminMailStatusFromDB(customerId) : adminMailStatus;

    }

    private Boolean getAdminMailStatusFromCache(Long customerId) {
        return (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache("EDRSuspEventSettingADMIN_MAIL_STATUS" + customerId);
    }

    private void addOrUpdateAdminMailStatusFromCache(boolean adminMailStatus, Long customerId) {

        ApiFactoryProvider.getCacheAccessAPI().putCache("EDRSuspEventSettingADMIN_MAIL_STATUS" + customerId, adminMailStatus, 2);
        EDRLogger.DETECTION_LOGGER.log(Level.FINE, "Updated EDR Alert Mail - Customer Email Setting in Cache");

    }

    /**
     * Falls back to false when the read fails, and that value is cached like a real one.
     */
    private boolean getAdminMailStatusFromDB(Long customerId) {

        boolean adminMailStatus = false;
        try {
            Criteria suspEventSettingCriteria = getSusEventSettingCriteria(customerId);
            DataObject DO = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting", suspEventSettingCriteria);
            Row suspEventSettingRow = DO.getRow("EDRSuspEventSetting");

            adminMailStatus = (Boolean) suspEventSettingRow.get("ADMIN_MAIL_STATUS");

        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred at EDRSuspEventAlertMail while retrieving mail status", exp);
        }

        addOrUpdateAdminMailStatusFromCache(adminMailStatus, customerId);//cache the mail status read from the DB
        return adminMailStatus;

    }

    /**
     * Same customer filter that the other methods build inline.
     */
    public Criteria getSusEventSettingCriteria(Long customerId) {
        return new Criteria(new Column("EDRSuspEventSetting", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
    }
}

/*
 * Pushes a mobile-app alert for a suspicious event and keeps the per-customer list of users who
 * receive it. sendNotification resolves the component's customer and details and sets the title
 * and message by detection source. It then builds a summary map, wraps it in a WARNING payload
 * tagged with the EDR module id, and pushes to the users returned by
 * getMobNotificationApplicableUsersList. The table EDRSuspEventMobNotificationSetting holds one
 * row per customer and user. deleteAndUpdateMobNotificationSettings rewrites those rows, and
 * updateSusEventMobNotificationCleanUpSetting stamps DAYS_SPAN onto them. sendNotification and the
 * settings methods log exceptions instead of throwing them.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomNotificationPayload;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomPayload;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.component.EDRManagedComponentDetailsBean;
import com.me.edr.core.alertmail.EDRSuspEventAlertBean;
import com.me.edr.core.alertmail.EDRSuspEventAlertMail;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class EDRAlertMobileAppNotificationHandler
{
    /**
     * Created lazily on the first getInstance call and then shared by every caller.
     */
    public static EDRAlertMobileAppNotificationHandler handler = null;
    /**
     * Sent as the n-type value of every custom payload built in buildCustomPayLoad.
     */
    public static final String N_TYPE = "prod";
    
    public static EDRAlertMobileAppNotificationHandler getInstance()
    {
        if (handler == null)
        {
            handler = new EDRAlertMobileAppNotificationHandler();
        }
        return handler;
    }
    
    // Detection source values: 1 = ransomware, 2 = behavior, 3 = DeepAV (ML) engine
    private void setNotificationTitleAndMessage(EDRManagedComponentDetailsBean componentBean, EDRSuspEventAlertBean edrSuspEventAlertBean, CustomNotificationPayload.Builder notificationBuilder){
        try{
            int detectionSource = edrSuspEventAlertBean.getDetectionSourceValue();
            String componentName = componentBean.getComponent_name();
            // A source other than 1, 2 or 3 sets no title or message, and sendNotification still
            // builds and sends the notification.
            if(detectionSource == 1){
                notificationBuilder.withTitle(I18N.getMsg("dc.edr.arw.notification.TITLE"));
                notificationBuilder.withMessage(I18N.getMsg("dc.edr.arw.notification.MESSAGE", componentName));
            }else if(detectionSource == 2){
                notificationBuilder.withTitle(I18N.getMsg("dc.edr.behavior.notification.TITLE"));
                notificationBuilder.withMessage(I18N.getMsg("dc.edr.behavior.notification.MESSAGE", componentName));
            }else if(detectionSource == 3){
                notificationBuilder.withTitle(I18N.getMsg("dc.edr.ml.notification.TITLE"));
                notificationBuilder.withMessage(I18N.getMsg("dc.edr.ml.notification.MESSAGE", componentName));
            }
        }catch(Exception ex){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while setNotificationTitleAndMessage", ex);
        }
    }
    
    public void sendNotification(Long componentId, EDRSuspEventAlertBean edrSuspEventAlertBean)
    {
        try
        {
            EDRSuspEventAlertMail alertMailHandler = EDRSuspEventAlertMail.getInstance();
            // The customer is derived from the component itself and scopes the component-details
            // lookup on the next line.
            Long customerId = alertMailHandler.getcustomerId(componentId);
            
            EDRManagedComponentDetailsBean componentBean = EDRComponentDetailsHandler.getInstance().getComponentDetails(componentId, customerId, null);
            
            CustomNotificationPayload.Builder notificationBuilder = new CustomNotificationPayload.Builder();
            
            // The title and message are set on the builder first, then the summary map is produced
            // from the same two beans and attached as the payload.
            setNotificationTitleAndMessage(componentBean, edrSuspEventAlertBean, notificationBuilder);

            Map message = getNotificationAlertDetails(componentBean, edrSuspEventAlertBean);
            
            CustomPayload customPayload = buildCustomPayLoad(message);
            
            notificationBuilder.withPayload(customPayload);
            Long customerID = EDRSuspEventAlertMail.getInstance().getcustomerId(componentId);
            
            // Only users who have a setting row for this customer and also pass the user-details
            // criteria are included.
            List<Long> usersList = getMobNotificationApplicableUsersList(customerID);
            
            PushNotificationUtil.getInstance().sendPushNotificationWithCustomPayload(usersList, notificationBuilder.build());
        }
        catch (Exception ex)
        {
            // A failure at any step aborts the whole send and nothing is retried.
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while send alert mobile Notification", ex);
        }
    }
    
    private CustomPayload buildCustomPayLoad(Map message)
    {
        CustomPayload.NotificationType notificationType = CustomPayload.NotificationType.WARNING;
        CustomPayload.Builder payloadBuilder = new CustomPayload.Builder(notificationType);
        // The module id is looked up from the database each time a payload is built.
        payloadBuilder.withModuleId(getEDRModuleID().intValue());
        payloadBuilder.withNType(N_TYPE);
        payloadBuilder.withSummary(message);
        return payloadBuilder.build();
    }
    
    private Long getEDRModuleID()
    {
        Long moduleID = null;
        try
        {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("DCModule"));
            sQuery.addSelectColumn(new Column("DCModule", "*"));
            // The lookup matches on the fixed module name; getRow takes a matching row, and when
            // nothing matches the method returns null.
            sQuery.setCriteria(new Criteria(new Column("DCModule","MODULE_NAME"), "dc.edr.EDR",QueryConstants.EQUAL));
            DataObject DO = SyMUtil.getPersistence().get(sQuery);
            if (!DO.isEmpty())
            {
                moduleID = (Long)DO.getRow("DCModule").get("MODULE_ID");
            }
        }catch (Exception ex)
        {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while gettingEDRModuleID", ex);
        }
        return moduleID;
    }

    private Map getNotificationAlertDetails(EDRManagedComponentDetailsBean componentBean, EDRSuspEventAlertBean edrSuspEventAlertBean)
    {
        // Keys are localized label text rather than fixed identifiers, while the detection-source
        // values below are fixed English strings.
        Map incidentMap = new HashMap();
        try{
            int detectionSource = edrSuspEventAlertBean.getDetectionSourceValue();
            
            incidentMap.put(I18N.getMsg("dc.edr.notification.DEVICE_NAME"),componentBean.getComponent_name());
            incidentMap.put(I18N.getMsg("dc.edr.notification.DOMAIN_NAME"),componentBean.getDomain_name());
            // getTime converts the bean's detection time, and toString turns the result into the
            // displayed text.
            incidentMap.put(I18N.getMsg("dc.edr.notification.DETECTION_TIME"),EDRSuspEventAlertMail.getInstance().getTime(edrSuspEventAlertBean.getDetection_time()).toString());
            
            // An unknown source adds no detection-source entry. If an exception occurs, the map is
            // still returned with the entries added before it.
            if(detectionSource == 1){
                incidentMap.put(I18N.getMsg("dc.edr.notification.DETECTION_SOURCE"), "Ransomware Detection Engine");
            }else if(detectionSource == 2){
                incidentMap.put(I18N.getMsg("dc.edr.notification.DETECTION_SOURCE"), "Behavior Detection Engine");
            }else if(detectionSource == 3){
                incidentMap.put(I18N.getMsg("dc.edr.notification.DETECTION_SOURCE"), "DeepAV Engine");
            }
            incidentMap.put(I18N.getMsg("dc.edr.notification.IMAGE_PATH"), edrSuspEventAlertBean.getImagePath());
        }catch(Exception ex){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while getNotificationAlertDetails", ex);
        }

        return incidentMap;
    }
    
    /**
     * Replaces all of a customer's settings: every existing row is deleted and persisted first,
     * then one row per listed user is added. The map must hold an ArrayList under
     * "push_notify_users" and a boolean under "mobile_user_notify".
     */
    public void deleteAndUpdateMobNotificationSettings(Map notificationSettingsMap, Long customerID){
        try{
            Criteria susEventNotificationCriteria = new Criteria(new Column("EDRSuspEventMobNotificationSetting", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("EDRSuspEventMobNotificationSetting", susEventNotificationCriteria);
            if (!DO.isEmpty())
            {
                Iterator notificationSettingsIt = DO.getRows("EDRSuspEventMobNotificationSetting", susEventNotificationCriteria);
                while (notificationSettingsIt.hasNext())
                {
                    Row usersRow = (Row) notificationSettingsIt.next();
                    DO.deleteRow(usersRow);
                }
                
                // The deletions are committed here, before the map is read. If the map is missing
                // the flag, the unboxing exception is caught only after the old rows are already
                // gone.
                SyMUtil.getPersistence().update(DO);
            }
            
            ArrayList usersArray = (ArrayList) notificationSettingsMap.get("push_notify_users");
            boolean userNotifyStatus = (boolean) notificationSettingsMap.get("mobile_user_notify");
            // If the flag is false or the list is empty, the customer is left with no rows, and
            // the applicable-users list becomes empty.
            if ( (userNotifyStatus == Boolean.TRUE) && (usersArray.size() > 0) )
            {
                Row notificationSettingRow;

                // Each list entry becomes its own row, including duplicates, with CUSTOMER_ID
                // fixed to this customer.
                for (int i = 0; i < usersArray.size(); i++)
                {
                    notificationSettingRow = new Row("EDRSuspEventMobNotificationSetting");
                    notificationSettingRow.set("CUSTOMER_ID", customerID);
                    notificationSettingRow.set("USER_ID", usersArray.get(i));
                    DO.addRow(notificationSettingRow);
                }

                // The new rows are added to the same DataObject whose deletions were persisted
                // above, and are written here.
                SyMUtil.getPersistence().add(DO);
            }
        }catch(Exception ex){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while deleteAndUpdate the mobNotification settings", ex);
        }
        
    }

    /**
     * Builds on the shared user-details query. The inner join on USER_ID keeps only users that
     * have a setting row, and the criteria combine this customer with the user-details filter.
     */
    public List getMobNotificationApplicableUsersList(Long customerID){
        List usersList = new ArrayList();
        try{
            SelectQuery sQuery = EDRUserDetailsBeanHandler.getInstance().getEDRUserDetailsSelectQuery();
            sQuery.addSelectColumn(new Column("EDRSuspEventMobNotificationSetting", "*"));
            sQuery.addJoin(new Join("AaaUser", "EDRSuspEventMobNotificationSetting", new String[]{"USER_ID"}, new String[]{"USER_ID"},Join.INNER_JOIN));
            Criteria customerIdCri = new Criteria(new Column("EDRSuspEventMobNotificationSetting", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            sQuery.setCriteria(customerIdCri.and(EDRUserDetailsBeanHandler.getInstance().getUserDetailsCriteria()));
            DataObject DO = SyMUtil.getPersistence().get(sQuery);
            // The result is an empty list when no rows match or the query fails, so callers cannot
            // tell these two cases apart.
            if(!DO.isEmpty()){
                Long userID;
                Iterator notificationSettingsIt = DO.getRows("EDRSuspEventMobNotificationSetting");
                while (notificationSettingsIt.hasNext()){
                    Row usersRow = (Row)notificationSettingsIt.next();
                    userID = (Long)usersRow.get("USER_ID");
                    usersList.add(userID);
                }
            }
        }catch(Exception ex){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while getting mobNotification users list", ex);
        }
        
        return usersList;
    }
    
    /**
     * Every setting row of the customer gets the same DAYS_SPAN value. When the customer has no
     * rows, the update persists no changes.
     */
    public  void updateSusEventMobNotificationCleanUpSetting(Integer cleanUpSpan, Long customerId) {
        try {
            Criteria customerIdCriteria = new Criteria(new Column("EDRSuspEventMobNotificationSetting", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("EDRSuspEventMobNotificationSetting", customerIdCriteria);
            Iterator userDetailsIt = DO.getRows("EDRSuspEventMobNotificationSetting");
            while (userDetailsIt.hasNext()) {	
                Row userDetailsRow = (Row) userDetailsIt.next();
                userDetailsRow.set("DAYS_SPAN", cleanUpSpan);
                DO.updateRow(userDetailsRow);
            }
            SyMUtil.getPersistence().update(DO);
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception in updating SusEvent mob-notification daysSpan ",exp);
        }
    }
    
}

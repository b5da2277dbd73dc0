/*
 * Carries out the EDR add-on's enable and disable work. It gates status changes on a product
 * check, registers or removes the module's roles and application status, seeds default
 * suspicious-event settings and policy for a customer, and marks the module as a security module
 * in DCUserModuleExtn. It also reads and writes one row per customer in EDRAddonStatus. The lazily
 * created single instance keeps no state of its own, since all state lives in the tables it
 * queries and writes. Enable runs in this order: default files, roles, default policy, then the
 * module-extension insert. Disable updates roles and then deletes the module-extension row.
 */
package com.me.edr.core.addon.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detection.beanHandler.EDRSuspEventSettingHandler;
import com.me.edr.core.preferences.EDRPreferenceHandler;
import com.me.edr.core.service.EDRServiceUtil;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class EDRCoreAddonHandler
{

    public static final String PRODUCT_CODE_CHECK_PASSED="Passed";
    public static final String PRODUCT_CODE_CHECK_FAILED="Failed";

    private static EDRCoreAddonHandler coreAddonHandler = null;
    
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static EDRCoreAddonHandler getInstance(){
        if(coreAddonHandler == null){
            coreAddonHandler = new EDRCoreAddonHandler();
        }
        return coreAddonHandler;
    }
    public String getAddonApplicationName()
    {
        return "EDR";
    }

    public String[] getEDRRoles()
    {
        return new String[]{"EDR_Read","EDR_Write","EDR_Admin"};
    }
    
    
    /**
     * Returns true only when the product-code check passes. The outcome is logged as "Passed" or
     * "Failed" in both cases.
     */
    public boolean addonPreHandlingChecks() {
        boolean isProductCodeCheckPassed=getProductCodeCheck();
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "Product Code Check to modify addon status has {0}", new Object[]{isProductCodeCheckPassed?PRODUCT_CODE_CHECK_PASSED:PRODUCT_CODE_CHECK_FAILED});
        if (!isProductCodeCheckPassed) {
            return false;
        }
        return true;
    }

    
    public void invokePostEnableTasks(Long customerId) {
        // All steps share one try block, so an exception in any step skips every later step. For
        // example, a DataAccessException from handleRoles means no default policy is written and
        // no module-extension row is added. The exception is logged and not rethrown.
        try {
            //call generate default files.
            EDRServiceUtil.getInstance().generateDefaultFiles();

            // Status 1 marks the application enabled and fills the authorized-role table with the
            // three EDR roles.
            handleRoles(1);

            generateDefaultPolicyFiles(customerId);

            // The name "EDR" matches getAddonApplicationName, so the query below selects this
            // module's own DMApplication entry.
            setSecurityUserModulesinDCUserModuleExtn(new String[]{"EDR"});
        }
        catch(Exception exp){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception occurred while invokingPostEnableTasks",exp);
        }
    }

    public void invokePostDisableTasks(Long customerId) {
        // If handleRoles throws, the DCUserModuleExtn row is not removed because both steps share
        // one try block.
        try {
            handleRoles(0);
            removeEDRFromDCModuleExtn();
        }
        catch(Exception exp){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception occurred while invokingPostDisableTasks",exp);
        }
    }


    private boolean getProductCodeCheck() {
        // Passes only when CustomerInfoUtil.isDC() reports true. Otherwise addonPreHandlingChecks
        // returns false.
        return CustomerInfoUtil.isDC();
    }

    private void generateDefaultPolicyFiles(Long customerId) {
        // Suspicious-event settings are seeded before the default policy. The policy receives a
        // map with all three detection types switched on.
        EDRSuspEventSettingHandler.getInstance().populateDefaultSuspEventSetting(customerId);
        EDRPreferenceHandler.getInstance().populateDefaultPolicy(customerId, getEnabledStatusMap());
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "[EDRCoreAddonHandler] Completed Generation of Default Meta Files");
    }

    private Map getEnabledStatusMap() {
        // Builds a new map on every call with ARW, ML and BEHAVIOUR all set to true.
        Map<String, Boolean> enabledStatus = new HashMap<>();
        enabledStatus.put("ARW", Boolean.TRUE);
        enabledStatus.put("ML", Boolean.TRUE);
        enabledStatus.put("BEHAVIOUR", Boolean.TRUE);
        return enabledStatus;
    }
    
    public void handleRoles(int status) throws DataAccessException {
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "[EDRCoreAddonHandler] Modifying EDR Addon Roles");
        String moduleApplicationName=getAddonApplicationName();
        String[] moduleSpecificRoles=getEDRRoles();
        if(moduleSpecificRoles!=null){
            // When status is 0, the application is marked disabled and the roles are deleted only
            // if the promo API reports a permanent disable. Otherwise the roles stay in place and
            // only a log line is written.
            if (status == 0) {
                //addon disabled
                if (EDRApiFactoryProvider.getEDRPromoAPI().isPermanentDisable()) {
                    DMApplicationHandler.updateDMApplicationStatus(moduleApplicationName, Boolean.FALSE);
                    RoleHandlerImpl.getInstance().deleteRolesFromAAAAuthorizedTable(moduleSpecificRoles);
                    EDRLogger.COMMON_LOGGER.log(Level.INFO, "[EDRCoreAddonHandler] Roles Removed");
                } else {
                //addon hided
                    EDRLogger.COMMON_LOGGER.log(Level.INFO, "[EDRCoreAddonHandler] Roles Hided");
                }

            } else if (status == 1 || status == 2) {
                DMApplicationHandler.updateDMApplicationStatus(moduleApplicationName, Boolean.TRUE);
                RoleHandlerImpl.getInstance().populateRolesinAAAAuthorizedTable(moduleSpecificRoles);
                EDRLogger.COMMON_LOGGER.log(Level.INFO, "[EDRCoreAddonHandler] Roles Added");
            }
        }
    }
    
    public String getAddonStatusAsString(int addonStatusInt){
        // Maps 1 to "enabled" and 2 to "enabledSpecific". Every other value, including 0 and
        // negatives, yields "disabled".
        String addonStatusStr="disabled";
        if(addonStatusInt==1){
            addonStatusStr="enabled";
        }
        else if(addonStatusInt==2){
            addonStatusStr="enabledSpecific";
        }
        return addonStatusStr;
    }
    
    private void setSecurityUserModulesinDCUserModuleExtn(String[] securityApplications){
        String methodName="setSecurityUserModulesinDCUserModuleExtn";
        String className="EDRCloudAddonImpl";
        //This method will take in the list of products which are eligible for security dashboard
        // and will set their corresponding module IDs in DCUserModuleExtn
        // which is used to depict which are security modules
        try{
            DataObject dataObject = new WritableDataObject();
            // A null or empty array skips the query, so nothing is written.
            if(securityApplications!=null && securityApplications.length>0)
            {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DMApplication"));
                selectQuery.addJoin(new Join("DMApplication", "DMApplnToDCUserModRel", new String[]{"DMAPPLICATION_ID"}, new String[]{"DMAPPLICATION_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("DMApplnToDCUserModRel", "DCUserModule", new String[]{"DC_MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN));
                // The left join followed by the null test on DCUserModuleExtn.MODULE_ID keeps only
                // modules that have no extension row yet. This lets enable run again without
                // inserting a duplicate row for a module.
                selectQuery.addJoin(new Join("DCUserModule", "DCUserModuleExtn", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
                Criteria securityModuleCriteria = new Criteria(Column.getColumn("DMApplication", "DMAPPLICATION_NAME"),securityApplications, QueryConstants.IN);
                Criteria nullCheckCriteria = new Criteria(Column.getColumn("DCUserModuleExtn", "MODULE_ID"), null, QueryConstants.EQUAL);
                selectQuery.addSelectColumn(Column.getColumn("DCUserModule", "MODULE_ID"));
                selectQuery.setCriteria(securityModuleCriteria.and(nullCheckCriteria));
                DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
                while (dataSet.next()) {
                    Row dcuserModuleExtnRow=new Row("DCUserModuleExtn");
                    dcuserModuleExtnRow.set("MODULE_ID", dataSet.getValue("MODULE_ID"));
                    dataObject.addRow(dcuserModuleExtnRow);
                }
                // Only persists when the query found at least one new module.
                if(dataObject!=null && !dataObject.isEmpty())
                {
                    SyMUtil.getPersistence().add(dataObject);
                }
            }            
        }
        catch(Exception exp){
            // Failures here are logged and swallowed, so the caller cannot tell that no row was
            // added.
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception occurred", exp);
        }
    }




    private void removeEDRFromDCModuleExtn() throws DataAccessException {
        // Looks up the "EDR Mgmt" module ID and removes every DCUserModuleExtn row carrying that
        // ID, which undoes setSecurityUserModulesinDCUserModuleExtn.
        Long moduleId= getEDRDCUserModuleID();
        deleteModuleIDFromDCModuleExtn(moduleId);
    }
    private Long getEDRDCUserModuleID() throws DataAccessException {
        Criteria dcModuleNameCriteria = new Criteria(new Column("DCUserModule", "MODULE_NAME"), "EDR Mgmt", QueryConstants.EQUAL, false);
        DataObject dataObj = SyMUtil.getPersistenceLite().get("DCUserModule", dcModuleNameCriteria);
        // Takes MODULE_ID from the first matching DCUserModule row.
        return dataObj.getFirstRow("DCUserModule").getLong("MODULE_ID");
    }
    private void deleteModuleIDFromDCModuleExtn(Long moduleId) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("DCUserModuleExtn");
        deleteQuery.setCriteria(new Criteria(new Column("DCUserModuleExtn", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
        SyMUtil.getPersistenceLite().delete(deleteQuery);
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "EDR Module removed from DCUserModuleExtn");
    }


    public Integer getEDRAddonStatusLocal(Long customerID) {
        // Returns null when the customer has no row or when any exception occurs. A null
        // customerID fails while being unboxed for the long parameter, is caught, and also yields
        // null.
        Integer addonStatus=null;
        try {
            //check your own addon status table and return the result
            SelectQuery sq = getEDRAddonStatusSQ(customerID);
            DataObject dO = SyMUtil.getPersistence().get(sq);
            if (!dO.isEmpty()) {
                addonStatus = (Integer) dO.getRow("EDRAddonStatus").get("ADDON_STATUS");
            }
        }
        catch(Exception ex){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while getEDRAddonStatus", ex);
        }
        return addonStatus;
    }
    public SelectQuery getEDRAddonStatusSQ(long customerID) {
        // Selects every column of EDRAddonStatus for a single customer.
        SelectQuery sq = new SelectQueryImpl(new Table("EDRAddonStatus"));
        sq.addSelectColumn(new Column("EDRAddonStatus", "*"));
        sq.setCriteria(new Criteria(new Column("EDRAddonStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        return sq;
    }
    public void addOrUpdateEDRAddonStatus(long customerID, int status) {
        try {
            DataObject dO = SyMUtil.getPersistence().get(getEDRAddonStatusSQ(customerID));
            // Inserts a new row when none exists for the customer, and otherwise overwrites
            // ADDON_STATUS on the existing row.
            if (dO.isEmpty()) {
                Row addonStatusRow = new Row("EDRAddonStatus");
                addonStatusRow.set("CUSTOMER_ID", customerID);
                addonStatusRow.set("ADDON_STATUS", status);
                // A positive status, such as 1 or 2, clears INFO_VALUE. Status 0 or below leaves
                // an existing INFO_VALUE unchanged.
                if (status > 0) {
                    addonStatusRow.set("INFO_VALUE", null);
                }
                dO.addRow(addonStatusRow);
            } else {
                Row addonStatusRow = dO.getRow("EDRAddonStatus");
                addonStatusRow.set("ADDON_STATUS", status);
                if (status > 0) {
                    addonStatusRow.set("INFO_VALUE", null);
                }
                dO.updateRow(addonStatusRow);
            }
            // This single update call persists either the added row or the modified row. Errors
            // are logged and not rethrown.
            SyMUtil.getPersistence().update(dO);
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while addOrUpdateEDRAddonStatus(Own table)", ex);
        }

    }

}

/*
 * Manages the EDR add-on for one customer: it reads its status, switches it among enabled (1),
 * selective (2) and disabled (0) as the log messages name them, stores a disable reason and builds
 * filter options for picking resources. updateEDRAddon is the main path. It reads the current
 * status, writes the requested one through the add-on API, then adjusts managed resources and
 * components according to the transition, logs an event and regenerates metadata. Helpers turn
 * request ID strings into Long sets or group names, and turn label lists into numbered beans. One
 * instance is created on the first getInstance call and reused after that.
 */
package com.me.edr.core.addon.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.EDRAddonBean;
import com.me.edr.api.v1.model.EDRLazyLoadObjectArray;
import com.me.edr.api.v1.model.EDRResFilterBean;
import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.core.addon.EDRSEMetaDataGenerator;
import com.me.edr.core.addon.handler.EDRSelectiveEnableHandler;
import com.me.edr.core.addon.utils.EDRSelectiveEnableUtil;
import com.me.edr.core.detection.beanHandler.EDRSummaryHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.util.EDRConstant;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class EDRAddonService
{
    /**
     * Holds the shared instance. It stays null until getInstance first runs.
     */
    private static EDRAddonService addonService = null;
    /**
     * Fully qualified class name that getApplicationHandlerInstance loads by reflection.
     */
    private static final String EDR_ADDON_HANDLER_CLASS = "com.me.edr.core.addon.EDRAddonHandler";

    public static EDRAddonService getInstance()
    {
        if (addonService == null)
        {
            addonService = new EDRAddonService();
        }
        return addonService;
    }

    /**
     * Delegates to the add-on API. Any exception, checked or runtime, is logged without its cause
     * and rethrown as EDRAPIException with code EDRCOMMON001. The empty map made first is
     * therefore either replaced or never returned.
     */
    public Map getEDRAddonStatusMap(Long customerId) throws EDRAPIException
    {
        Map<String,Object> resultMap = new HashMap<>();
        try
        {
            resultMap = EDRApiFactoryProvider.getEDRAddonAPI().getAddonStatus(customerId);
        }
        catch(Exception exp)
        {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAddonService");
            throw new EDRAPIException("EDRCOMMON001", "Exception occurred in EDRAddonService", new String[0]);
        }
        return resultMap;
    }

    /**
     * Writes status 1 through the add-on API. A failure propagates before the success message is
     * built, so the fixed message is returned only after enableAddon returns.
     */
    public String enableEDRAddon(Long customerId) throws Exception
    {
        EDRLogger.COMMON_LOGGER.log(Level.INFO,"[ADDON] EDR Addon Enable has been invoked");
        EDRApiFactoryProvider.getEDRAddonAPI().enableAddon(customerId, 1);
        String message = "EDR Addon Enabled Successfully.";
        EDRLogger.COMMON_LOGGER.log(Level.INFO,"[ADDON] EDR Addon Enabled Successfully");
        return message;
    }

    /**
     * Same shape as enableEDRAddon but writes status 0, and any exception from disableAddon
     * propagates to the caller.
     */
    public String disableEDRAddon(Long customerId) throws Exception
    {
        EDRLogger.COMMON_LOGGER.log(Level.INFO,"[ADDON] EDR Addon Disable has been invoked");
        EDRApiFactoryProvider.getEDRAddonAPI().disableAddon(customerId, 0);
        String message = "EDR Addon Disabled Successfully.";
        EDRLogger.COMMON_LOGGER.log(Level.INFO,"[ADDON] EDR Addon Disabled Successfully");
        return message;
    }
    /**
     * Returns null when the class cannot be loaded, cast or instantiated. The error is only
     * logged, so any caller must check for null.
     */
    private AddOnsApplicationHandler getApplicationHandlerInstance() {
        AddOnsApplicationHandler addOnsApplicationHandler = null;
        try {
            addOnsApplicationHandler = (AddOnsApplicationHandler)Class.forName(EDR_ADDON_HANDLER_CLASS).newInstance();
        }
        catch (final Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while getting instance for AddOnsApplicationHandler", ex);
        }
        return addOnsApplicationHandler;
    }

    public void updateEDRAddon(EDRAddonBean addonInfo, Long customerID, Long userID) throws Exception
    {
        new EDRSelectiveEnableHandler();
        EDRComponentManageHandler componentManageHandler = EDRComponentManageHandler.getInstance();
        int requestedAddonStatus = addonInfo.getEnable();
        // Read before any write, so that the branches below compare the old state with the
        // requested one.
        int currentAddonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID);
        if(requestedAddonStatus == 1)
        {
            EDRLogger.COMMON_LOGGER.log(Level.INFO,"[ADDON] EDR Addon Enable has been invoked");
            EDRApiFactoryProvider.getEDRAddonAPI().enableAddon(customerID, 1);
            EDRLogger.COMMON_LOGGER.log(Level.INFO,"[ADDON] EDR Addon Enabled Successfully");
            // Moving from selective or disabled to full enable clears the selective resource list,
            // drops components that are not yet registered, and undoes every suspension.
            if(currentAddonStatus == 2 || currentAddonStatus == 0)
            {
                EDRSelectiveEnableHandler.getInstance().clearEDRManagedResources(customerID);
                componentManageHandler.deleteUnRegisteredYetToEnableComponents(null, customerID);
                componentManageHandler.undoAllSuspendedComponents(customerID);
            }
            // Every enable request writes this event, whatever the previous status was.
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null,
                    userID, 6, 475,
                    "dc.edr.anti-ransomware.enable.remarks", null));
        }
        else if (requestedAddonStatus == 2)
        {
            // Computer and group IDs are merged and checked before the status is changed. An empty
            // selection throws while the stored status is still untouched.
            Set<Long> resourceIds=combineComputerAndCGResourceList(addonInfo);
            if(resourceIds.isEmpty())
            {
                throw new EDRAPIException("EDRCOMMON001", "No Resources selected to Manage", new String[0]);
            }
            EDRLogger.COMMON_LOGGER.log(Level.INFO,"[ADDON] EDR Addon Selective Enable has been invoked");
            EDRApiFactoryProvider.getEDRAddonAPI().enableAddon(customerID, 2);
            EDRLogger.COMMON_LOGGER.log(Level.INFO,"[ADDON] EDR Addon Selective Enable completed Successfully");
            // Leaving full enable clears the previous managed resources and then suspends
            // components of computers outside the new selection. Coming from disabled needs only
            // the suspension, and when the status is already 2 neither branch runs.
            if(currentAddonStatus == 1)
            {
                // If Current addon status is enabled.Clear all EDR Resources
                EDRSelectiveEnableHandler.getInstance().clearEDRManagedResources(customerID);
                componentManageHandler.suspendComponentsNotPresentInArray(EDRSelectiveEnableHandler.getInstance().getUniqueComputersSet(addonInfo), customerID);
            }
            else if(currentAddonStatus == 0)
            {
                componentManageHandler.suspendComponentsNotPresentInArray(EDRSelectiveEnableHandler.getInstance().getUniqueComputersSet(addonInfo), customerID);
            }
            // The event is logged only on entering selective mode from another state, with the
            // names of the chosen groups as remarks. Changing the selection while already
            // selective logs nothing here.
            if(currentAddonStatus == 0 || currentAddonStatus == 1) {
                String remarksArgs = getCgNameList(addonInfo.getCgList());
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null,
                        userID, 6, 475,
                        "dc.edr.malware-protection.selectiveEnable.remarks", remarksArgs));
            }
            // Runs for every selective request and gets the previous status, so it can tell a
            // fresh selection apart from an update.
            EDRSelectiveEnableHandler.getInstance().handleEDRResources(resourceIds,customerID, userID,currentAddonStatus);
        }
        else if (requestedAddonStatus == 0)
        {
            EDRLogger.COMMON_LOGGER.log(Level.INFO,"[ADDON] EDR Addon Disable has been invoked");
            EDRApiFactoryProvider.getEDRAddonAPI().disableAddon(customerID, 0);
            EDRLogger.COMMON_LOGGER.log(Level.INFO,"[ADDON] EDR Addon Disabled Successfully");
            // After the status is written as disabled, the managed resources, pending components,
            // active components and deactivated components are cleared, suspended or deleted in
            // that order.
            EDRSelectiveEnableHandler.getInstance().clearEDRManagedResources(customerID);
            componentManageHandler.deleteYetToEnableComponents(customerID);
            componentManageHandler.suspendComponents(null, customerID);
            componentManageHandler.deleteDeActivatedComponents(null, customerID);
            // A null reason makes trim throw inside updateEDRDisableReason, where the exception is
            // caught and logged, so the disable still completes.
            updateEDRDisableReason(addonInfo.getReason(), customerID);
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null,
                    userID, 6, 475,
                    "dc.edr.anti-ransomware.disable.remarks", null));
        }
        //Generate Selective Enable Meta Data
        EDRSEMetaDataGenerator.getInstance().generateSEResourcesMeta(customerID, requestedAddonStatus);
        // Also runs when the requested status is none of 0, 1 or 2, in which case no branch above
        // changed anything.
        EDRSEMetaDataGenerator.getInstance().generateEDRGlobalMeta(customerID);
    }
    /**
     * The trimmed, backslash-doubled copy only decides whether to write. The row receives reason
     * exactly as passed. Only an existing EDRAddonStatus row is updated; with no row for the
     * customer nothing is written. Every exception is logged and swallowed.
     */
    public void  updateEDRDisableReason(String reason , Long customerID)
    {
        try
        {
            String escapedReason = reason.trim().replace("\\", "\\\\");
            if (!escapedReason.equals("") && escapedReason != null)
            {
                Criteria criteria = new Criteria(new Column("EDRAddonStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                DataObject DO = SyMUtil.getPersistence().get("EDRAddonStatus", criteria);
                if (!DO.isEmpty()) {
                    Row addonInfoRow = DO.getRow("EDRAddonStatus");
                    addonInfoRow.set("INFO_VALUE", reason);
                    DO.updateRow(addonInfoRow);
                    SyMUtil.getPersistence().update(DO);
                }
            }
        }
        catch(Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while addEDRDisableReason", e);
        }
    }

    /**
     * Returns a raw Set of Long. Duplicate IDs across or within the two lists collapse into one
     * entry, and a non-numeric ID throws NumberFormatException to updateEDRAddon.
     */
    private Set combineComputerAndCGResourceList(EDRAddonBean addonInfo)
    {
        Set<Long> resourceIds = new HashSet<>();
        if (!addonInfo.getComputersList().isEmpty())
        {
            for (String resourceId : addonInfo.getComputersList())
            {
                resourceIds.add(Long.parseLong(resourceId));
            }
        }
        if (!addonInfo.getCgList().isEmpty())
        {
            for (String resourceId : addonInfo.getCgList())
            {
                resourceIds.add(Long.parseLong(resourceId));
            }
        }
        return resourceIds;
    }


    public EDRResFilterBean getAddonFiltersInfo(Long customerID) throws Exception
    {
        EDRResFilterBean bean = new EDRResFilterBean();
        // Domain, remote office and OS name options all come from label lists, which
        // getEDRLazyLoadObjectArray numbers by position.
        bean.setDomains(getEDRLazyLoadObjectArray(SoMADUtil.getInstance().getManagedDomainNames(null)));
        bean.setRemoteOffice(getEDRLazyLoadObjectArray(EDRSummaryHandler.getInstance().getBranchOfficeList(customerID)));
        // The OS names are the distinct OS_NAME values of Computer rows that match the applicable
        // OS version criteria.
        bean.setOsName(getEDRLazyLoadObjectArray(DBUtil.getDistinctColumnValue("Computer","OS_NAME",EDRSelectiveEnableUtil.getInstance().getApplicableOSVersionCriteria())));

        //Filtering the ResourceType
        String[] groupCategoryLabel = new String[]{"Static","Static Unique"};
        // Parallel to groupCategoryLabel, so the same index pairs a label with its constant. Both
        // arrays must keep equal length.
        int[] groupCategoryValues = new int[]{EDRConstant.STATIC_CG,EDRConstant.STATIC_UNIQUE_CG};
        List cgCategoryList = new ArrayList<>();
        for(int index=0;index<groupCategoryValues.length;index++) {
            EDRLazyLoadObjectArray lazyLoadBean = new EDRLazyLoadObjectArray();
            lazyLoadBean.setLabel(groupCategoryLabel[index]);
            lazyLoadBean.setValue(groupCategoryValues[index]);
            cgCategoryList.add(lazyLoadBean);
        }
        bean.setGroupCategory(cgCategoryList);
        return bean;
    }

    /**
     * Values are positions starting at 1, not database IDs: ["a", "b"] gives a=1 and b=2. An empty
     * list gives an empty result.
     */
    private List<EDRLazyLoadObjectArray> getEDRLazyLoadObjectArray(List<String> list)
    {
        List<EDRLazyLoadObjectArray> beanList= new ArrayList<>();
        int valueCount=1;
        for(String label : list)
        {
            EDRLazyLoadObjectArray bean= new EDRLazyLoadObjectArray();
            bean.setValue(valueCount++);
            bean.setLabel(label);
            beanList.add(bean);
        }
        return beanList;
    }

    /**
     * Returns INFO_VALUE from the customer's EDRAddonStatus row, or null when there is no row.
     * Only the first row is read.
     */
    public String getEDRAddonDisableReason(Long customerID) throws DataAccessException
    {
        String reason=null;
        SelectQuery selectQuery = new SelectQueryImpl(new Table("EDRAddonStatus"));
        Criteria criteria = new Criteria(new Column("EDRAddonStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("EDRAddonStatus", "*"));
        DataObject dO = SyMUtil.getPersistence().get(selectQuery);
        if(!dO.isEmpty()) {
            reason = (String) dO.getRow("EDRAddonStatus").get("INFO_VALUE");
        }
        return reason;
    }

    /**
     * Names are joined with commas and no spaces, in the order the query returns them. For
     * example, groups named Sales and HR give "Sales,HR", and no matching rows give an empty
     * string.
     */
    public String getCgNameList(List<String> cgIds) throws Exception
    {
        List<String> cgNameList= new ArrayList<>();
        SelectQuery sq = getCgNameSQ(cgIds);
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
        while (ds.next())
        {
            String name = (String) ds.getValue("NAME");
            cgNameList.add(name);
        }
        return String.join(",",cgNameList);
    }

    /**
     * Builds a query that selects only Resource.NAME for rows whose RESOURCE_ID is in cgIds.
     */
    private SelectQuery getCgNameSQ(List<String> cgIds)
    {
        SelectQuery sq = new SelectQueryImpl(new Table("Resource"));
        Column resourceName = new Column("Resource", "NAME");
        // The IDs are passed as the strings taken from the request.
        Criteria resourceIdsCri = new Criteria(new Column("Resource", "RESOURCE_ID"), cgIds.toArray(), QueryConstants.IN);

        sq.addSelectColumn(resourceName);
        sq.setCriteria(resourceIdsCri);
        return  sq;
    }

}

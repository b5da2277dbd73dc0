/*
 * Keeps the set of resources (computers and custom groups) chosen for selective enabling in step
 * with a requested set, and serves the counts and paged listings that the selection screens read.
 * handleEDRResources compares the requested IDs with the stored ones, then removes or suspends
 * what dropped out, adds what is new, and writes an event log entry, in that order. New resources
 * go into EDRManagedResources, their group members into EDRCGMembers, and each covered computer
 * into a shared managed-computers data object that is written once at the end. The other methods
 * read or clear these tables for one customer.
 */
package com.me.edr.core.addon.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.EDRAddonBean;
import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.core.addon.service.EDRAddonService;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class EDRSelectiveEnableHandler {

	/**
	 * Created lazily by getInstance on first use and reused after that.
	 */
	private static EDRSelectiveEnableHandler selectiveEnableHandler = null;
	/**
	 * Number of EDRManagedResources rows gathered in memory before addResources writes them out in
	 * one add call.
	 */
	private static final int BATCH_SIZE=1000;
	
	public static EDRSelectiveEnableHandler getInstance(){
		if(selectiveEnableHandler==null){
			selectiveEnableHandler=new EDRSelectiveEnableHandler();
		}
		return selectiveEnableHandler;
	}
	
	/**
	 * Builds the addon summary map: the Windows machine count, the unique group count and a
	 * managed count whose source depends on the addon status.
	 */
	public Map getAddonInfo(Long customerID) throws Exception{
		Map addonInfo = new HashMap();
		int addonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID);
		int dcWindowsMachinesCount = EDRSummaryHandler.getInstance().getDCManagedComputersCount(Boolean.TRUE);
		Integer managedComponentsCount = null;
		// Status 1 counts every managed Windows machine, status 2 counts only EDR-enabled
		// computers, and any other status leaves the managed count null in the map.
		if(addonStatus == 1)
		{
			managedComponentsCount = dcWindowsMachinesCount;
		}
		else if(addonStatus == 2)
		{
			managedComponentsCount = EDRComponentManageHandler.getInstance().getEDREnabledComputersCountInSE(customerID);
		}
		addonInfo.put("dcWindowsComponentsCount", dcWindowsMachinesCount);
		addonInfo.put("totalDcCGCount", EDRSummaryHandler.getInstance().getSTAndSTUniqueCGCount(customerID));
		addonInfo.put("managedComponentsCount",managedComponentsCount);
		return addonInfo;
	}
	
	/**
	 * Works on the difference between the requested and the stored sets, so resources in both are
	 * left untouched. For example, requested {1,2,3} and stored {2,4} gives 1 and 3 to add and 4
	 * to remove.
	 */
	public void handleEDRResources(Set<Long> resourceIds, Long customerID,long userID, int currentAddonStatus) throws Exception{
		List newRes= new ArrayList();
		newRes.addAll(resourceIds);
		List oldRes=EDRSelectiveEnableUtil.getInstance().getAlreadyManagedResources();
		List needToAdd = getShortListedRes(newRes,oldRes);
		List needToRemove = getShortListedRes(oldRes,newRes);
		// Removal runs before addition and is handed the list to add, so computers that are still
		// covered by a newly added resource are not deleted or suspended.
		removeOrSuspendResource(needToRemove, needToAdd, customerID);
		addResources(needToAdd,customerID);
		addToEventLogs(needToAdd,needToRemove,customerID,userID, currentAddonStatus);
	}

	/**
	 * Returns the elements of list1 that are absent from list2 without changing either argument;
	 * removeAll drops every occurrence, so [1,2,2,3] minus [2] gives [1,3]. Matching uses equals,
	 * so both lists must hold the same element type.
	 */
	private List getShortListedRes(List list1, List list2) {
		List shortListed=new ArrayList(list1);
		List excluded=new ArrayList(list2);
		shortListed.removeAll(excluded);
		return shortListed;
	}

	/**
	 * Any failure is logged and swallowed, so batches already written stay in place and the
	 * managed-computers update at the end is skipped.
	 */
	public void addResources(List<Long> resourceIds, Long customerID) {
		try{
			DataObject dO=new WritableDataObject();
			DataObject resourceDO= EDRSelectiveEnableUtil.getInstance().getResourceDetails(resourceIds);
			DataObject edrManagedComputersDO = EDRComponentManageHandler.getInstance().getEdrManagedComputersDO(customerID);
			if(!resourceDO.isEmpty()){
				int rowIndex=0;
				// The loop does nothing when none of the given IDs were found in the resource
				// details.
				for (Long resID : resourceIds) {
					Integer osPlatform = null;
					 Row comRow = resourceDO.getRow("Computer",new Criteria(new Column("Computer", "RESOURCE_ID"),resID, QueryConstants.EQUAL));
					 if(comRow != null)
					 {
						 osPlatform = (Integer)comRow.get("OS_PLATFORM");
					 }
					 // A null platform means there is no Computer row for the ID, as for a group,
					 // so that resource is still added; computers on any platform other than
					 // Windows are skipped.
					 if(osPlatform == null || osPlatform == EDRConstant.WINDOWS_OS_PLATFORM){	
						 // Counts only EDRManagedResources rows; member rows added for a group
						 // share the same batch but do not advance this counter.
						 rowIndex++;
						 int resType=(int) resourceDO.getRow("Resource",new Criteria(new Column("Resource", "RESOURCE_ID"),resID, QueryConstants.EQUAL)).get("RESOURCE_TYPE");
						 Row edrResourceRow = new Row("EDRManagedResources");
						 edrResourceRow.set("RESOURCE_ID", resID);
						 edrResourceRow.set("RESOURCE_TYPE", resType);
						 edrResourceRow.set("ADDED_TIME", SyMUtil.getCurrentTime());
						 edrResourceRow.set("CUSTOMER_ID", customerID);
						 dO.addRow(edrResourceRow);
						 if(resType==EDRConstant.COMPUTER_RES){
							 EDRComponentManageHandler.getInstance().addComponent(edrManagedComputersDO, resID, customerID);
						 }
						 // The group row's EDR_RES_ID value is passed on so the member rows placed
						 // in the same data object point at this group row.
						 if(String.valueOf(resType).equals(EDRConstant.CG_RES_STR)){
							addCGMembers(edrResourceRow.get("EDR_RES_ID"), resID, dO, edrManagedComputersDO, customerID);
						 }
						 // With 2500 eligible resources, batches are written at the 1000th and
						 // 2000th rows and the last 500 are written after the loop.
						 if( rowIndex==BATCH_SIZE){
							 SyMUtil.getPersistence().add(dO);
							 dO=new WritableDataObject();
							 rowIndex=0;
						 }  // Adding resources in batch
					 }
				}
				if(rowIndex>0){
					 SyMUtil.getPersistence().add(dO);
				}  // Adding remaining resources
				// Holds every computer added directly or through a group, so it is written once
				// after all resource rows.
				SyMUtil.getPersistence().update(edrManagedComputersDO);
			}
		}catch(Exception ex){
			EDRLogger.COMMON_LOGGER.log(Level.INFO,"Exception while add resources", ex);
		}
		
	}

	/**
	 * Adds one EDRCGMembers row per current member of the group and also registers each member as
	 * a managed computer; member IDs are cast to Long.
	 */
	private void addCGMembers(Object groupResID, Long cgID, DataObject dO, DataObject edrManagedComputersDO,
			Long customerID) throws DataAccessException {
		List members=EDRSelectiveEnableUtil.getInstance().getCGMembers(cgID);
		for (Object memberResID : members) {
			Row edrResMemberRow = new Row("EDRCGMembers");
			edrResMemberRow.set("EDR_RES_ID", groupResID);
			edrResMemberRow.set("MEMBER_RESOURCE_ID", memberResID);
			dO.addRow(edrResMemberRow);
			EDRComponentManageHandler.getInstance().addComponent(edrManagedComputersDO, ((Long)memberResID), customerID);
		}
	}

	/**
	 * True when the ID is recorded either as a selected group or as a selected computer.
	 */
	public boolean isResStillManaged(long computerResID) {
		boolean isCGRes=EDRSelectiveEnableUtil.getInstance().isCGRes(computerResID);
		boolean isComputerRes=EDRSelectiveEnableUtil.getInstance().isComputerRes(computerResID);
		if(isCGRes || isComputerRes){
			return true;
		}
		return false;
	}

	public void deleteCGMemberFromSpecificCG(Long edrResID, List removedResources) {
		DeleteQuery deleteQuery = new DeleteQueryImpl("EDRCGMembers");
        Criteria cgIDCri = new Criteria(new Column("EDRCGMembers", "EDR_RES_ID"), edrResID, QueryConstants.EQUAL);
        // Both conditions must hold, so only the listed members of this one group are deleted.
        cgIDCri = cgIDCri.and(new Criteria(new Column("EDRCGMembers", "MEMBER_RESOURCE_ID"), removedResources.toArray(), QueryConstants.IN));
        deleteQuery.setCriteria(cgIDCri);
        try {
        	SyMUtil.getPersistence().delete(deleteQuery);
        }catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception occurred while delete Members from EDRCGMembers Table",ex);
        }
	}

	/**
	 * Removes the given members from every group at once, unlike the per-group variant above;
	 * failures are only logged.
	 */
	public void deleteCGMemberFromAllCG(List removedResources) {
		DeleteQuery deleteQuery = new DeleteQueryImpl("EDRCGMembers");
        Criteria cgIDCri = new Criteria(new Column("EDRCGMembers", "MEMBER_RESOURCE_ID"), removedResources.toArray(), QueryConstants.IN);
        deleteQuery.setCriteria(cgIDCri);
        try {
        	SyMUtil.getPersistence().delete(deleteQuery);
        }catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception occurred while delete Members from EDRCGMembers Table",ex);
        }
	}

	/**
	 * Resource details for both lists are read before the managed rows are removed, so the
	 * computers behind removed groups can still be resolved.
	 */
	private void removeOrSuspendResource(List<Long> removableResList,
			List<Long> additionResList, Long customerID) {
		DataObject removableResourceDO= EDRSelectiveEnableUtil.getInstance().getResourceDetails(removableResList);
		DataObject additionResourceDO= EDRSelectiveEnableUtil.getInstance().getResourceDetails(additionResList);
		try{
			EDRComponentManageHandler.getInstance().removeEDRManagedResource(removableResList,customerID);
			Set removableComputers = EDRSelectiveEnableUtil.getInstance().getComputersFromResources(removableResourceDO);
            Set additionComputers = EDRSelectiveEnableUtil.getInstance().getComputersFromResources(additionResourceDO);
            // Only computers not covered by any resource being added are passed on. For example,
            // removing a group with members {10,11} while adding computer 11 sends only 10.
            Set finalRemovableComputers=new HashSet(removableComputers);
            finalRemovableComputers.removeAll(additionComputers);
            ArrayList removableResourceList = new ArrayList(finalRemovableComputers);
			EDRComponentManageHandler.getInstance().checkAndDeleteOrSuspendComponents(removableResourceList,customerID);
		}catch(Exception ex){
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception while removeResFromEDR", ex);
		}
	}
	/**
	 * Returns the distinct computer IDs covered by a request: the listed computers plus the
	 * current members of each listed group. Computers ["5","6"] and a group with members {6,7}
	 * give {5,6,7}, in no set order. A non-numeric ID throws NumberFormatException.
	 */
	public Long[] getUniqueComputersSet(EDRAddonBean addonInfo) throws DataAccessException {
	Set<Long> resourceIds = new HashSet<Long>();
		if (!addonInfo.getComputersList().isEmpty()) {
			for (String resourceId : addonInfo.getComputersList()) {
					resourceIds.add(Long.parseLong(resourceId));
					}
			}
		if (!addonInfo.getCgList().isEmpty()) {
			for (String resourceId : addonInfo.getCgList()) {
					resourceIds.addAll(EDRSelectiveEnableUtil.getInstance().getCGMembers(Long.parseLong(resourceId)));
				}
			}
	return resourceIds.toArray(new Long[0]);
	}
	
	/**
	 * Deletes only this customer's EDRManagedResources rows and logs how many were removed;
	 * failures are logged, not thrown.
	 */
	public void clearEDRManagedResources(Long customerID) {
        try {
        	DeleteQuery resDQ = new DeleteQueryImpl("EDRManagedResources");
            resDQ.setCriteria(new Criteria(new Column("EDRManagedResources", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            int deletedRows=SyMUtil.getPersistence().delete(resDQ);
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"[EDRSelectiveEnableHandler] Cleared EDRManagedResources Count : {0}",deletedRows);
        }
        catch (Exception ex) {
        	EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception while clearSelectiveEnableTables", ex);
        }
    }

	/**
	 * Reads paging, sorting and filter options from the map and uses defaults when a key is
	 * missing: rangeIndex -1, limit 0, sort order empty, the search string and list filters null.
	 * Values pass through String.valueOf, so "20" and 20 both parse. On any exception the returned
	 * map has no edrComputerInfo key.
	 */
	public Map getEDRComputersInfo(Map<String, Object> resourceDetailMap, Long customerID) {
		Map<String, Object> edrAddonResourceDetails = new LinkedHashMap<String, Object>();
		try {
			int rangeIndex = (resourceDetailMap != null && resourceDetailMap.containsKey("rangeIndex")) ? Integer.parseInt(String.valueOf(resourceDetailMap.get("rangeIndex"))) : -1;
			int limit = (resourceDetailMap != null && resourceDetailMap.containsKey("limit")) ? Integer.parseInt(String.valueOf(resourceDetailMap.get("limit"))) : 0;
			String sortOrder = (resourceDetailMap != null && resourceDetailMap.containsKey("sortOrder")) ? String.valueOf(resourceDetailMap.get("sortOrder")) : "";
			String searchStr = (resourceDetailMap != null && resourceDetailMap.containsKey("searchStr")) ? String.valueOf(resourceDetailMap.get("searchStr")) : null;
            List<String> remoteOffice = (resourceDetailMap != null && resourceDetailMap.containsKey("remoteOffice")) ? (List<String>) resourceDetailMap.get("remoteOffice") : null;
            List<String> domainFilter = (resourceDetailMap != null && resourceDetailMap.containsKey("domain")) ? (List<String>) resourceDetailMap.get("domain") : null;
            List<String> osName = (resourceDetailMap != null && resourceDetailMap.containsKey("osName")) ? (List<String>) resourceDetailMap.get("osName") : null;
            List<String> platform = (resourceDetailMap != null && resourceDetailMap.containsKey("platform")) ? (List<String>) resourceDetailMap.get("platform") : null;
            Boolean isManaged = (Boolean) resourceDetailMap.get("isManaged");
			List<Map<String, Object>> edrComputerInfo = EDRSelectiveEnableUtil.getInstance().fetchEDRComputersInfo(customerID,searchStr,remoteOffice,osName,domainFilter,platform,rangeIndex, limit,sortOrder,isManaged);
			edrAddonResourceDetails.put("edrComputerInfo", edrComputerInfo);
		} catch (Exception e) {
			    EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception while get getEDRComputersInfo", e);
		}
		return edrAddonResourceDetails;
	}

    /**
     * Same pattern as getEDRComputersInfo, with group category and group type filters; on failure
     * the returned map has no edrCGInfo key.
     */
    public Map getEDRCGInfo(Map<String, Object> cgDetailMap, Long customerID) {
        Map<String, Object> addonCGDetails = new LinkedHashMap<String, Object>();
        try {
            int rangeIndex = (cgDetailMap != null && cgDetailMap.containsKey("rangeIndex")) ? Integer.parseInt(String.valueOf(cgDetailMap.get("rangeIndex"))) : -1;
            int limit = (cgDetailMap != null && cgDetailMap.containsKey("limit")) ? Integer.parseInt(String.valueOf(cgDetailMap.get("limit"))) : 0;
            String sortOrder = (cgDetailMap != null && cgDetailMap.containsKey("sortOrder")) ? String.valueOf(cgDetailMap.get("sortOrder")) : "";
            String searchStr = cgDetailMap.containsKey("searchStr") ? String.valueOf(cgDetailMap.get("searchStr")) : null;
            List<String> groupCategory = (cgDetailMap != null && cgDetailMap.containsKey("groupCategory")) ? (List<String>) cgDetailMap.get("groupCategory") : null;
            List<String> groupType = (cgDetailMap != null && cgDetailMap.containsKey("groupType")) ? (List<String>) cgDetailMap.get("groupType") : null;
            Boolean isManaged = (Boolean) cgDetailMap.get("isManaged");
            List<Map<String,Object>> edrCGInfo  = EDRSelectiveEnableUtil.getInstance().fetchCGsInfo(searchStr, rangeIndex, limit, sortOrder, groupCategory, groupType, customerID, isManaged);
            addonCGDetails.put("edrCGInfo", edrCGInfo);
        }catch(Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception occurred while fetching Addon CG Resource Info.  Exception :: ", exp);
        }
        return addonCGDetails;
    }
    
    /**
     * Writes at most one event, and only when the status is 2. When both lists have entries, the
     * remarks put the added names first and the removed names second, joined by "@@@"; empty lists
     * give no event.
     */
    private void addToEventLogs(List needToAdd, List needToRemove, long customerID, long userID, int currentAddonStatus) throws Exception {
    	if(currentAddonStatus == 2)
    	{
    		//Add CG's to eventlogs
    		String remarksArgs=null;
        	if(!needToAdd.isEmpty() && !needToRemove.isEmpty())
        	{
        		remarksArgs = EDRAddonService.getInstance().getCgNameList(needToAdd)+"@@@"+EDRAddonService.getInstance().getCgNameList(needToRemove);
        		EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID,null,userID,6, 475,"dc.edr.malware-protection.selectiveEnableResourceAddedAndDeleted.remarks", remarksArgs));
        	}
        	else if(!needToAdd.isEmpty())
        	{
        		remarksArgs = EDRAddonService.getInstance().getCgNameList(needToAdd);
        		EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID,null,userID,6, 475,"dc.edr.malware-protection.selectiveEnableResourceAdded.remarks", remarksArgs));
        	}
        	else if(!needToRemove.isEmpty())
        	{
        		remarksArgs = EDRAddonService.getInstance().getCgNameList(needToRemove);
        		EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID,null,userID,6, 475,"dc.edr.malware-protection.selectiveEnableResourceDeleted.remarks", remarksArgs));
        	}	
    	}
    }
    
	/**
	 * Looks for a ManagedEDRComponent row for this customer and resource that is not suspended.
	 * The method returns false when such a row exists and true when none is found.
	 */
	public Boolean isTheComponentUnderEDRScope(Long resourceID, Long customerID) throws DataAccessException{	
		EDRComponentManageHandler handler = EDRComponentManageHandler.getInstance();
		SelectQuery sq = new SelectQueryImpl(new Table("ManagedEDRComponent"));			
		sq.addSelectColumn(new Column("ManagedEDRComponent","COMPONENT_ID"));
		sq.addSelectColumn(new Column("ManagedEDRComponent","RESOURCE_ID"));
		sq.addSelectColumn(new Column("ManagedEDRComponent","IS_SUSPENDED"));
		sq.addSelectColumn(new Column("ManagedEDRComponent","CUSTOMER_ID"));
		sq.setCriteria(handler.getCustomerIDCri(customerID).and(
	    handler.getIsSuspendFALSECriteria().and(
	    handler.getResourceIDCri(resourceID))));
		DataObject DO = SyMUtil.getPersistence().get(sq);	
			if(!DO.isEmpty()){
				return false;
			}
		return true;
	}

}

/*
 * Reads suspicious-event data for display and starts data collection for an event. The public
 * readers build a select query rooted at EDRSuspiciousEvent or EDRProcessEvent, joined to its
 * component, resource, isolation or process tables. Most pass it through EDRRBCAUtil and then add
 * the event-id and customer criteria. Each then fetches one DataObject and picks rows out of it by
 * key. Failures are logged, and the bean or map filled so far is returned instead of an exception.
 * autoPopulateStoryView marks an event's available data as in progress, then queues an advanced
 * data command for it.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.edr.api.v1.model.DeviceDetailsBean;
import com.me.edr.api.v1.model.ExecutionDetailBean;
import com.me.edr.api.v1.model.FileDetailBean;
import com.me.edr.api.v1.model.FinalBean;
import com.me.edr.core.command.EDRCommandHandler;
import com.me.edr.core.detection.handler.EDRSuspiciousAlertConstants;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Holds no per-request state, so one shared instance serves every caller.
 */
public class EDRSupEventDetailsHandler {
private static EDRSupEventDetailsHandler handler;
	private static final int AUTO_STORY_REQ_COUNT = 5;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static EDRSupEventDetailsHandler getInstance(){
		if(handler == null){
			handler = new EDRSupEventDetailsHandler();
		}
		
		return handler;
	}
	
	/**
	 * Returns an empty bean when no event matches the id, customer and query filter, and a partly
	 * filled bean if an exception interrupts the row reads.
	 */
	public DeviceDetailsBean deviceDetails(long customerId, long supEventId, Long loginId) throws DataAccessException{
		DeviceDetailsBean deviceDetailsBean = new DeviceDetailsBean();
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
			sq.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
			sq.addSelectColumn(new Column("ManagedEDRComponent", "*"));
			sq.addSelectColumn(new Column("Resource", "*"));
			sq.addSelectColumn(new Column("ResourceMACIP", "*"));
			sq.addSelectColumn(new Column("EDRDeviceIsolation", "*"));
			sq.addJoin(EDRSummaryHandler.getInstance().getEventToComponentJoin());
			sq.addJoin(new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			sq.addJoin(new Join("Resource", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("ManagedEDRComponent", "EDRDeviceIsolation", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
			
			// The query returned here replaces sq, so the criteria added below go onto the
			// returned query, not the original one.
			sq=EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(sq, loginId);
			
			Criteria suspIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), supEventId, QueryConstants.EQUAL);
			suspIdCriteria = suspIdCriteria.and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerId));
			
			sq=EDRDBUtil.getInstance().addAndCriteriaToSQ(sq, suspIdCriteria);
			DataObject DO = SyMUtil.getPersistence().get(sq);
			
			if(!DO.isEmpty()){
				// Looks the event row up again by SUP_EVENT_ID. Its COMPONENT_ID then leads to the
				// component row, and that row's RESOURCE_ID leads to the resource and address
				// rows.
				Row mainSuspEventRow = DO.getRow("EDRSuspiciousEvent", new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), supEventId, QueryConstants.EQUAL));
				
				Long componentId = mainSuspEventRow.getLong("COMPONENT_ID");
				
				Row managedEdrComponentRow = DO.getRow("ManagedEDRComponent", new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
				
				Long resourceId = managedEdrComponentRow.getLong("RESOURCE_ID");
				
				Row resourceRow = DO.getRow("Resource", new Criteria(new Column("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
				Row resourceMacIpRow = DO.getRow("ResourceMACIP", new Criteria(new Column("ResourceMACIP", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
				// Takes the first EDRDeviceIsolation row in the result with no criteria. Because
				// of the left join, a null here means the component has no isolation record.
				Row isolationRow = DO.getRow("EDRDeviceIsolation");
				
				deviceDetailsBean.setStatusVal(Integer.toString(resourceRow.getBoolean("IS_INACTIVE")?2:1));//active=1, inactive=2
				
				// With no isolation row the status is set to 6, which getActualComponentStatus
				// maps to 1 for a component status of 1 and to 8 for any other component status.
				int isolationStatus;
				if(isolationRow == null){
					isolationStatus = 6;//not isolated.
				}else{
					isolationStatus = isolationRow.getInt("ISOLATION_STATUS");
				}
				int componentStatus = managedEdrComponentRow.getInt("COMPONENT_STATUS");
				deviceDetailsBean.setComponentId(componentId.toString());
				
				String actualComponentStatus =getActualComponentStatus(componentStatus, isolationStatus);
				deviceDetailsBean.setComponentStatus(actualComponentStatus);
				
				deviceDetailsBean.setResourceId(resourceId.toString());
				deviceDetailsBean.setShownTime(resourceRow.getLong("DB_UPDATED_TIME").toString());
				// RESTORE_POINT is a stored long that Utils.getTime turns into the display form.
				deviceDetailsBean.setNearestRecovery(Utils.getTime(mainSuspEventRow.getLong("RESTORE_POINT")));
				deviceDetailsBean.setDeviceName(resourceRow.getString("NAME"));
				deviceDetailsBean.setDomainName(resourceRow.getString("DOMAIN_NETBIOS_NAME"));
				// ResourceMACIP comes from a left join, so its row or address may be missing; either
				// becomes an empty string.
				String ipAddr = (resourceMacIpRow != null && resourceMacIpRow.getString("IP_ADDRESS_ALL") != null)?resourceMacIpRow.getString("IP_ADDRESS_ALL"):"";
				deviceDetailsBean.setIpAddress(ipAddr);
			}
			
		}catch(Exception exp){
			EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred while trying to get device details bean", exp);
		}
		return deviceDetailsBean;
	}
	/**
	 * Combines component status and isolation status into one display status, returned as a
	 * string. For component status 1, isolation statuses 1 to 5 map to 2 to 6, and any other or
	 * null isolation maps to 1. For example, component 1 with isolation 3 gives "4". For any other
	 * component status, isolation 3, 4 or 5 gives 7, and anything else, including null, gives 8.
	 * For example, component 0 with isolation 4 gives "7".
	 */
	public String getActualComponentStatus(Integer componentStatus, Integer isolationStatus){
		Integer status = null;
		if(componentStatus != null){
			if(componentStatus==1 ){
				if(isolationStatus != null){
					if(isolationStatus==1){
						status = 2;
					}else if(isolationStatus==2){
						status = 3;
					}else if(isolationStatus==3){
						status = 4;
					}else if(isolationStatus==4){
						status = 5;
					}else if(isolationStatus==5){
						status = 6;
					}else{
						status = 1;//not isolated
					}	
				}else{//not isolated
					status = 1;
				}
			}else{//component not active
				if(isolationStatus != null){
					if(isolationStatus==3 || isolationStatus==4 || isolationStatus==5){
						status = 7;
					}else{
						status = 8;
					}
				}else{//not isolated
					status = 8;
				}	
				
			}
		}
	
		return status.toString();
		
	}
	
	/**
	 * Builds a filter on COMPONENT_STATUS for a requested display status. A value of 0 matches
	 * null or 50, 1 matches exactly 1, and 8 matches rows that are neither 1 nor 50. Any other
	 * value returns null, so callers must handle a missing criteria.
	 */
	public Criteria getComponentStatusCriteria(int actualStatus) {
		Criteria componentIDCri = null;
		if(actualStatus == 0) {
			Criteria cri1 = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"),null, QueryConstants.EQUAL);
			Criteria cri2 = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), 50, QueryConstants.EQUAL);
			componentIDCri = cri1.or(cri2);
		}
		else if(actualStatus == 1) {
			componentIDCri = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"),1, QueryConstants.EQUAL);
		}
		else if(actualStatus == 8) {
			Criteria cri1 = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"),1, QueryConstants.NOT_EQUAL);
			Criteria cri2 = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"),50, QueryConstants.NOT_EQUAL);
			componentIDCri = cri1.and(cri2);
		}	
		return componentIDCri;
	}
	
	/**
	 * Fills the execution and file details for one process event linked to the suspicious event
	 * through ProcessEventToSusEvent. A processEventId not linked to this suspicious event, or one
	 * removed by the customer criteria or the query filter, is not in the result.
	 */
	public FinalBean getSupEventDetails(long customerId, long supEventId, long processEventId, Long loginId) throws DataAccessException{
		FinalBean edrSuspEventDetails = new FinalBean();
		
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
			
			sq.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
			sq.addSelectColumn(new Column("ManagedEDRComponent", "*"));
			sq.addSelectColumn(new Column("EDRProcessEvent", "*"));
			sq.addSelectColumn(new Column("EDRProcessInfo", "*"));
			sq.addSelectColumn(new Column("ProcessEventToSusEvent", "*"));
			sq.addJoin(EDRSummaryHandler.getInstance().getEventToComponentJoin());
			sq.addJoin(new Join("EDRSuspiciousEvent", "ProcessEventToSusEvent", new String[]{"SUP_EVENT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.INNER_JOIN));
			sq.addJoin(new Join("ProcessEventToSusEvent", "EDRProcessEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, Join.INNER_JOIN));
			sq.addJoin(new Join("EDRProcessEvent", "EDRProcessInfo", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, Join.LEFT_JOIN));
			
			sq=EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(sq, loginId);
			
			Criteria suspIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), supEventId, QueryConstants.EQUAL);
			suspIdCriteria = suspIdCriteria.and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerId));
			sq=EDRDBUtil.getInstance().addAndCriteriaToSQ(sq, suspIdCriteria);
			
			DataObject DO = SyMUtil.getPersistence().get(sq);
			
			ExecutionDetailBean executionDetailBean = new ExecutionDetailBean();
			// Picks the requested process event out of the rows the join returned, since one
			// suspicious event can link several process events.
			Row edrProcessEventRow = DO.getRow("EDRProcessEvent", new Criteria(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"), processEventId, QueryConstants.EQUAL));
			Long process_Id = edrProcessEventRow.getLong("PROCESS_ID");
			Long agent_process_Id = edrProcessEventRow.getLong("AGENT_LOCAL_PROCESS_ID");
			// Reports the agent's local process id rather than PROCESS_ID. A null value becomes
			// the string "null" through String.valueOf.
			executionDetailBean.setProcessId(String.valueOf(agent_process_Id));
			// EDRProcessInfo is joined with a left join, so this row is present only when the
			// process has an info entry; without one the file name and image details stay null.
			Row edrProcessInfoRow = DO.getRow("EDRProcessInfo", new Criteria(new Column("EDRProcessInfo", "PROCESS_ID"), process_Id, QueryConstants.EQUAL));
			String orgFilename = (edrProcessInfoRow != null)?edrProcessInfoRow.getString("ORG_FILE_NAME"):null;
			executionDetailBean.setOrgFileName(orgFilename);
			String commandLine = edrProcessEventRow.getString("COMMAND_LINE");
			executionDetailBean.setCommandLine(commandLine);
				
			// The process name shown for the event is the original file name, so it is null
			// whenever there is no EDRProcessInfo row.
			edrSuspEventDetails.setProcessName(orgFilename);
			Long createdTime = edrProcessEventRow.getLong("CREATED_TIME");
			executionDetailBean.setCreatedTime(Utils.getTime(createdTime));
			Long endTime = edrProcessEventRow.getLong("END_TIME");
			executionDetailBean.setEndTime(Utils.getTime(endTime));
			edrSuspEventDetails.setExecutionDetails(executionDetailBean);
			
			FileDetailBean fileDetailBean = new FileDetailBean();
			fileDetailBean.setOrgFileName(orgFilename);
			fileDetailBean.setImagePath(edrProcessEventRow.getString("IMAGE_PATH"));
			// SHA256, publisher and product exist only on the info row, so they stay unset without
			// it, while the image path always comes from the event row.
			if(edrProcessInfoRow != null){
				fileDetailBean.setSha256(edrProcessInfoRow.getString("SHA256"));
				fileDetailBean.setPublisher(edrProcessInfoRow.getString("PUBLISHER"));
				fileDetailBean.setProduct(edrProcessInfoRow.getString("PRODUCT"));
			}
			edrSuspEventDetails.setFileDetails(fileDetailBean);
			
			return edrSuspEventDetails;
			
		}catch(Exception e){
			EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while getting supEvent details(handler)", e);
		}
		
		return edrSuspEventDetails;
	}
	
	
	/**
	 * Returns a raw map with keys process_id, internal_name, image_path and command_line. It stays
	 * empty when no event has this id, and only the last two keys are set when the event has no
	 * info row. Unlike the readers above, it adds no customer criteria and no EDRRBCAUtil step.
	 */
	public Map getParentProcessInfoDetails(long processEventId) throws QueryConstructionException, DataAccessException{
		Map parentProcessDetailsMap = new HashMap();
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("EDRProcessEvent"));
			
			sq.addSelectColumn(new Column("EDRProcessEvent", "*"));
			sq.addSelectColumn(new Column("EDRProcessInfo", "*"));
			sq.addJoin(new Join("EDRProcessEvent", "EDRProcessInfo", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, Join.LEFT_JOIN));
			
			Criteria processEventIdCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"), processEventId, QueryConstants.EQUAL);
			sq.setCriteria(processEventIdCriteria);
			
			DataObject DO = SyMUtil.getPersistence().get(sq);
			
			if(!DO.isEmpty()){
				// The info row comes from a left join, so it may be missing, and the event row is
				// read again through EDRBeanSetting, so image path and command line come from that
				// lookup rather than from this query.
				Row eventInFoRow = DO.getRow("EDRProcessInfo");
				if(eventInFoRow != null){
					parentProcessDetailsMap.put("process_id", eventInFoRow.get("PROCESS_ID"));
					parentProcessDetailsMap.put("internal_name", eventInFoRow.get("INTERNAL_NAME"));
				}
				// Only a non-empty result reaches this lookup. A failure in it is logged, and the
				// map is returned with whatever keys were already put.
				Row processEventRow = EDRBeanSetting.getInstance().gettingProcessRowAlone(processEventId);
				parentProcessDetailsMap.put("image_path", processEventRow.get("IMAGE_PATH"));
				parentProcessDetailsMap.put("command_line", processEventRow.get("COMMAND_LINE"));
				}
			return parentProcessDetailsMap;
		}
		catch(Exception e){
			EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while gettingParentProcessInfoDetails", e);
		}
		return parentProcessDetailsMap;
		
	}
	
	/**
	 * Follows PARENT_PROCESS_EVENT_ID links upward from the given event id and returns the first
	 * row that has no parent. For example, event 30 with parent 20, whose parent 10 has a null
	 * parent, returns the row for 10. It returns null for a null id or an empty table.
	 */
	private Row findLastProcessNodeRow(Long parentProcessID) throws DataAccessException{
		SelectQuery sq = new SelectQueryImpl(new Table("EDRProcessEvent"));
		sq.addSelectColumn(new Column("EDRProcessEvent", "*"));
		// The query has no criteria, so every process event row is loaded once and each step of
		// the walk is looked up in memory.
		DataObject DO = SyMUtil.getPersistence().get(sq);
		Row processEventRow = null;
		if(!DO.isEmpty()){
			while(parentProcessID != null){
				Criteria parentProcessEventCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"), parentProcessID, QueryConstants.EQUAL);
				processEventRow = DO.getRow("EDRProcessEvent", parentProcessEventCriteria);
				if(processEventRow.get("PARENT_PROCESS_EVENT_ID") == null){
					parentProcessID = null;
				}else{
					parentProcessID = (Long) processEventRow.get("PARENT_PROCESS_EVENT_ID");
				}
			}
		}
		return processEventRow;
	}
	
	/**
	 * Marks the data of the given suspicious event as being collected and adds an
	 * advanced data collection command for it.
	 * @param suspiciousEventRow
	 */
	public void autoPopulateStoryView(Row suspiciousEventRow){
		// The JSON keys suspEventID, SuspEventUUID and componentId are the ones handed to
		// addAdvancedDataCommand, together with the row's CUSTOMER_ID.
		try{
			JSONObject suspiciousEvent = new JSONObject();
			suspiciousEvent.put("suspEventID", suspiciousEventRow.get("SUP_EVENT_ID"));
			suspiciousEvent.put("SuspEventUUID", suspiciousEventRow.get("EVENT_UUID"));
			suspiciousEvent.put("componentId", suspiciousEventRow.get("COMPONENT_ID"));
			// The event is marked in progress before the command is queued.
			// updateDataAvailabilityToInProgress catches its own exceptions, so the command is
			// still added even if the update fails.
			updateDataAvailabilityToInProgress(suspiciousEventRow.getLong("SUP_EVENT_ID"));
			EDRCommandHandler.getInstance().addAdvancedDataCommand(suspiciousEvent, suspiciousEventRow.getLong("CUSTOMER_ID"));
			
		}catch(Exception exp){
			EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in EDRSupEventDetailHandler",exp);
		}
	}
	
	/**
	 * Updates AVAILABLE_DATA only on the row whose SUP_EVENT_ID matches. Errors are logged, not
	 * thrown, so callers cannot tell whether the update took effect.
	 */
	public void updateDataAvailabilityToInProgress(Long suspiciousEventId) {
		try{
			UpdateQuery updateQuery = new UpdateQueryImpl("EDRSuspiciousEvent");
			Criteria suspCrtiteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), suspiciousEventId, QueryConstants.EQUAL);
			updateQuery.setCriteria(suspCrtiteria);
			// 2 = data collection in progress
			updateQuery.setUpdateColumn("AVAILABLE_DATA", EDRSuspiciousAlertConstants.INPROGRESS_LEVEL);
			// Runs through getPersistenceLite, while the reads in this class use getPersistence.
			SyMUtil.getPersistenceLite().update(updateQuery);
			
		}catch(Exception exp){
			EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in EDREvent Handler", exp);
		}
	}
	
}

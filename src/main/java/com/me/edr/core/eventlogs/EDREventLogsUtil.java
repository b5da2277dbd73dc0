/*
 * Records EDR event-log entries in the EDREventLogs table and forwards each one to DCEventLogUtil,
 * adding the user's first name and the machine's name and resource id. addEvent is the entry
 * point: it builds a row from an EventLogBin and persists it. When a component id is present it
 * then looks up the machine through a ManagedEDRComponent-to-Resource join, and it chooses which
 * user name to report. The computer-name query and lookups are public so that other callers can
 * use them. One shared instance is created on first use by getInstance.
 */
package com.me.edr.core.eventlogs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.HashMap;
import java.util.logging.Level;

public class EDREventLogsUtil {
    
    protected static EDREventLogsUtil edreventlog = null;
    
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static EDREventLogsUtil getInstance(){
            if(edreventlog==null){
                    edreventlog= new EDREventLogsUtil();
            }

            return edreventlog;
    }                    
    
    
    /**
     * Builds an unsaved EDREventLogs row stamped with the current time; remarks and remarksArgs
     * are stored as given.
     */
    private Row getEDREventLogRow(int eventType, String remarks, String remarksArgs, Long componentId , Long customerId, Long userId){
    	Long currentTime = SyMUtil.getCurrentTime();	
    	Row edrEventLogRow = new Row("EDREventLogs");
    	edrEventLogRow.set("EVENT_TIMESTAMP", currentTime);
    	edrEventLogRow.set("EVENT_TYPE", new Integer(eventType));
    	edrEventLogRow.set("CUSTOMER_ID", customerId);
    	edrEventLogRow.set("COMPONENT_ID", componentId);
    	edrEventLogRow.set("USER_ID", userId);
    	edrEventLogRow.set("EVENT_REMARKS", remarks);
		edrEventLogRow.set("EVENT_REMARKS_ARGS", remarksArgs);
    	return edrEventLogRow;
    }
    
    public void addEvent(EventLogBin eventLogBin) {
    	// Entries are recorded only when the setup is not MSP; on MSP, addEvent does nothing.
    	if(!CustomerInfoUtil.getInstance().isMSP()){
    		try{
	    		// All steps share one try block, so a failure is logged and not passed to the
	    		// caller; the EDREventLogs row may already be saved when a later lookup fails.
	    		DataObject dataObject = new WritableDataObject();
	    		Row edrEventLogRow = getEDREventLogRow(eventLogBin.eventType, eventLogBin.remarks, eventLogBin.remarksArgs, eventLogBin.componentId, eventLogBin.customerId , eventLogBin.userId);
	    		dataObject.addRow(edrEventLogRow);
				Persistence persistence = SyMUtil.getPersistence();
				persistence.add(dataObject);
				HashMap resMap = null;
				// A null or zero component id means there is no machine to resolve, so resMap
				// stays null.
				if(eventLogBin.componentId!=null && eventLogBin.componentId.longValue() != 0){
					resMap = getComputerNameAndResourceId(eventLogBin.componentId);
				}
				// With a user id, that user's first name is reported. With no user id, type 1
				// events are reported with no user, and any other type under
				// EventLogConstants.DEFAULT_USER_ID.
				if(eventLogBin.userId != null) {
					DCEventLogUtil.getInstance().addEvent(eventLogBin.eventId, getUsername(eventLogBin.userId), resMap, eventLogBin.remarks, eventLogBin.remarksArgs, true);
				}else if(eventLogBin.eventType == 1) {
					DCEventLogUtil.getInstance().addEvent(eventLogBin.eventId , null , resMap , eventLogBin.remarks , eventLogBin.remarksArgs , true);
				}else {
					DCEventLogUtil.getInstance().addEvent(eventLogBin.eventId, getUsername(EventLogConstants.DEFAULT_USER_ID), resMap, eventLogBin.remarks, eventLogBin.remarksArgs, true);
				}
    		} catch(Exception e){
    			EDRLogger.EVENT_LOG_LOGGER.log(Level.SEVERE, "Exception while adding event log entry : ", e);
    		}
		}    		
    }
    
    private String getUsername(Long userId) throws DataAccessException{
    	DataObject dataObject = SyMUtil.getPersistence().get(getUsernameSelectQuery(userId));	
    	// Takes the AaaUser row selected by the id query and returns its FIRST_NAME as the user
    	// name.
    	Row aaaUserRow = dataObject.getRow("AaaUser");
		return aaaUserRow.getString("FIRST_NAME");
    }
    
    private SelectQuery getUsernameSelectQuery(Long userId){
    	SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
			Column userID = new Column("AaaUser", "USER_ID");
			Column userName = new Column("AaaUser", "FIRST_NAME");
			Criteria criteria =  new Criteria(new Column("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
			sq.setCriteria(criteria);
			sq.addSelectColumn(userID);
			sq.addSelectColumn(userName);
		return sq;
    }
    
    /**
     * Returns a map with the keys "resourceID" and "computerName", the form passed to
     * DCEventLogUtil.addEvent; unlike getComputerName, lookup errors propagate to the caller.
     */
    public HashMap getComputerNameAndResourceId(Long componentId) throws DataAccessException{
    	String computerName = "";
    	Long resourceId = null;
    	DataObject dataObject = SyMUtil.getPersistence().get(getComputerNameSelectQuery(componentId));	
    	Row resourceRow = dataObject.getRow("Resource");
		computerName = resourceRow.getString("NAME");
		resourceId = resourceRow.getLong("RESOURCE_ID");
    	HashMap resMap = new HashMap<>();
		resMap.put("resourceID" , resourceId);
		resMap.put("computerName" , computerName);
		return resMap;
    }
    
    /**
     * Returns null when the lookup throws; the exception is logged only at INFO level.
     */
    public String getComputerName(Long componentId) {
    	String computerName = null;
        try{
    	DataObject dataObject = SyMUtil.getPersistence().get(getComputerNameSelectQuery(componentId));	 
    	Row resourceRow = dataObject.getRow("Resource");
		computerName = resourceRow.getString("NAME");
        } catch (Exception e) {
            EDRLogger.EVENT_LOG_LOGGER.log(Level.INFO, "Exception in EDREventLogsUtil in getting computer name - ", e);
        }
		return computerName;
    }
    
    /**
     * Selects the component id, resource id and name for one component; because the join is inner,
     * a component without a matching Resource row yields no row.
     */
    public SelectQuery getComputerNameSelectQuery(Long componentId){
    	SelectQuery sq = new SelectQueryImpl(new Table("ManagedEDRComponent"));
		sq.addJoin(getManagedEdrComponentToResourceJoin());
		Column componentID = new Column("ManagedEDRComponent", "COMPONENT_ID");
		Column resourceID = new Column("Resource", "RESOURCE_ID");
		Column computerName = new Column("Resource", "NAME");
		Criteria criteria =  new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		sq.addSelectColumn(componentID);	
		sq.addSelectColumn(resourceID);
		sq.addSelectColumn(computerName);
	return sq;
    }
    
    private Join getManagedEdrComponentToResourceJoin() {
    	// The row lookup depends on ManagedEDRComponent.RESOURCE_ID matching Resource.RESOURCE_ID.
    	return new Join("ManagedEDRComponent", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
	}
 
}

/*
 * Removes expired EDR incidents and process events for each customer, after logging and archiving
 * the incidents that are about to go. deleteOldAlertsAndProcessEvent reads each customer's
 * retention in days and turns it into a millisecond cut-off. It then runs four steps with that
 * cut-off: event-log entries per alert, a JSON archive file, deletion of incidents, and deletion
 * of process events tied to old suspicious events. The archive select and the incident delete
 * share getIncidentCleanUpCriteria, so for a given cut-off and clean-up type both act on the same
 * incidents. The class is used through one lazily created instance and keeps no other state.
 */
package com.me.edr.core.detection.handler;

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
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detection.beanHandler.EDRSuspEventSettingHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.util.EDRLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRSuspEventCleanHandler {

	private static EDRSuspEventCleanHandler handler;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static EDRSuspEventCleanHandler getInstance(){
        if(handler==null) {
            handler = new EDRSuspEventCleanHandler();
        }
        return handler;
    }

    /**
     * For each customer, the order of steps matters. The event log and the archive have to read
     * the incidents before removeOldIncidents deletes them. All steps use the same cut-off. The
     * first exception stops the loop, so customers later in the map are not processed on that run.
     */
    public void deleteOldAlertsAndProcessEvent() {
        int deletedProcessEventRowsCount = 0;
        int deletedIncidentRowsCount = 0;
        try {
            HashMap<Long, Integer> cleanUpDaysSpanMap = EDRSuspEventSettingHandler.getInstance().getCleanUpDetails();
            for (Map.Entry<Long, Integer> entry : cleanUpDaysSpanMap.entrySet() ) {
                long customerId = entry.getKey();
                int daysSpan = entry.getValue();
                // Each customer gets its own cut-off from its own day span.
                long cleanUpTime = getCleanUpTime(daysSpan);
                addToEventLogs(customerId, cleanUpTime);
                addOldIncidentsToDumpFile(customerId, cleanUpTime, EDRSuspiciousAlertConstants.PARTIAL_INCIDENT_CLEANUP);
                deletedIncidentRowsCount += removeOldIncidents(customerId, cleanUpTime, EDRSuspiciousAlertConstants.PARTIAL_INCIDENT_CLEANUP);
                deletedProcessEventRowsCount += removeOldProcessEvent(customerId, cleanUpTime);
            }
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "Deleted ProcessEvent Rows Count : {0}", deletedProcessEventRowsCount);
        } catch (DataAccessException dataAccessExp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred during accessing Cleanup Data", dataAccessExp);
        } catch(Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRSusEventCleanHandler", exp);
        } finally {
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "Old Alert Removal Completed");
        }
        
    }
 
    /**
     * A day is 86,400,000 ms, so a span of 30 gives a cut-off 2,592,000,000 ms before now, and a
     * span of 0 gives the current time itself.
     */
    private Long getCleanUpTime(int daysSpan){
       return SyMUtil.getCurrentTime()-(86400000L*daysSpan);
    }

    /**
     * Writes nothing when no incident matches, because getOldIncidentsJSONArray then returns null.
     * Otherwise the array is wrapped as {"incidents": [...]} and written to a new file on each
     * call. Exceptions reach the caller.
     */
    public void  addOldIncidentsToDumpFile(long customerId,Long cleanUpTime, int cleanUpType) throws Exception{
        JSONArray OldIncidentsArray = getOldIncidentsJSONArray(customerId, cleanUpTime, cleanUpType);
        if(OldIncidentsArray != null){
        		JSONObject incidentsObj = new JSONObject();
        		incidentsObj.put("incidents", OldIncidentsArray);
	        	String baseDir =System.getProperty("server.home");
	        	// In SAS mode the file goes to the parent directory of server.home; otherwise it
	        	// goes to the logs folder under server.home.
	        	if(CustomerInfoUtil.getInstance().isSAS()){
	        		baseDir = new File(baseDir).getParent();
                } else {
                    baseDir = baseDir + File.separator + "logs";
                }
                long ms = SyMUtil.getCurrentTime();
                Date curDate = new Date(ms);
                SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy");
                // The name carries the day in dd-MM-yyyy form and then the current time in
                // milliseconds, read again here.
                String fileName = "edr-incidents-archive-" + formatDate.format(curDate) +"-"+ SyMUtil.getCurrentTime();
                String dirFilePath = baseDir + File.separator + fileName;
                ApiFactoryProvider.getFileAccessAPI().writeFile(dirFilePath, incidentsObj.toString().getBytes());
            }
    }
    
    /**
     * Runs one joined select, then rebuilds each incident from the rows held in the DataObject,
     * finding related rows in memory by key rather than with further queries. Returns null, not an
     * empty array, when nothing matches.
     */
    private JSONArray getOldIncidentsJSONArray(long customerId, Long cleanUpTime, int cleanUpType) throws DataAccessException{
        SelectQuery sq = getOldIncidentsSelectQuery(customerId, cleanUpTime, cleanUpType);
        DataObject DO = SyMUtil.getPersistence().get(sq);
        JSONArray jsonArray = null;
        ArrayList componentIdlist = null;
        ArrayList resourceNameList = null;
        JSONObject incidentDetailsObj = null;
        if(!DO.isEmpty()) {
            jsonArray = new JSONArray();
            Iterator incidentRows = DO.getRows("MEEDRIncident");
            while (incidentRows.hasNext()){
                // Fresh lists for each incident, so ids and names do not carry over from the
                // previous incident.
                componentIdlist = new ArrayList();
                resourceNameList = new ArrayList();
                incidentDetailsObj = new JSONObject();
                Row incidentRow = (Row) incidentRows.next();
                incidentDetailsObj.put("incident_id", incidentRow.get("INCIDENT_ID"));
                incidentDetailsObj.put("incident_name", incidentRow.get("NAME"));
                incidentDetailsObj.put("incident_remarks", incidentRow.get("REMARKS"));
                incidentDetailsObj.put("incident_type", incidentRow.get("TYPE"));
                incidentDetailsObj.put("alert_count", incidentRow.get("STORY_VIEW_COUNT"));
                incidentDetailsObj.put("customer_id", incidentRow.get("CUSTOMER_ID"));
                incidentDetailsObj.put("alert_raised_time", incidentRow.get("ALERT_RAISED_TIME"));
                incidentDetailsObj.put("first_occurrence_time", incidentRow.get("FIRST_OCCURRENCE_TIME"));
                incidentDetailsObj.put("last_occurrence_time", incidentRow.get("LAST_OCCURRENCE_TIME"));
                incidentDetailsObj.put("incident_status", incidentRow.get("INCIDENT_STATUS"));
                incidentDetailsObj.put("ticket_status", incidentRow.get("TICKET_STATUS"));
                Long processId = incidentRow.getLong("PROCESS_ID");
                // Every join in the query is a LEFT join. An incident with no process row, or an
                // alert with no event or component row (its device removed), gets a null row back;
                // the incident is archived without the details that row would give.
                Row processRow = DO.getRow("EDRProcessInfo", new Criteria(new Column("EDRProcessInfo", "PROCESS_ID"), processId, QueryConstants.EQUAL));
                if(processRow != null){
                    incidentDetailsObj.put("sha256", processRow.getString("SHA256"));
                }
                long incidentId = incidentRow.getLong("INCIDENT_ID");
                Iterator incidentAlertRows = DO.getRows("EDRIncidentAlertMapping", new Criteria(new Column("EDRIncidentAlertMapping", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL));
                while (incidentAlertRows.hasNext()){
                    Row incidentAlertRow = (Row) incidentAlertRows.next();
                    long alert_id = incidentAlertRow.getLong("ALERT_ID");
                    Row suspEventRow = DO.getRow("EDRSuspiciousEvent", new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), alert_id, QueryConstants.EQUAL));
                    // An alert with no suspicious-event row adds nothing to either list.
                    if(suspEventRow == null){
                        continue;
                    }
                    long managedEdrComponentId = suspEventRow.getLong("COMPONENT_ID");
                    Row managedEdrComponentRow = DO.getRow("ManagedEDRComponent", new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), managedEdrComponentId, QueryConstants.EQUAL));
                    // A component with no ManagedEDRComponent row still has its id recorded, but
                    // no resource name is added for it.
                    if(managedEdrComponentRow == null){
                        componentIdlist.add(managedEdrComponentId);
                        continue;
                    }
                    long resourceId = managedEdrComponentRow.getLong("RESOURCE_ID");
                    Row resourceRow = DO.getRow("Resource", new Criteria(new Column("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                    // Falls back to the resource id as text when the Resource row is missing, so
                    // id 42 is listed as "42".
                    String resourceName = String.valueOf(resourceId);
                    if(resourceRow != null){
                        resourceName = resourceRow.getString("NAME");
                    }
                    componentIdlist.add(managedEdrComponentId);
                    resourceNameList.add(resourceName);
                }
                // distinct keeps the first-seen order and drops repeats, so two alerts on the same
                // device list that device once.
                incidentDetailsObj.put("resource_name_list", resourceNameList.stream().distinct().collect(Collectors.toList()));
                incidentDetailsObj.put("component_id_list", componentIdlist.stream().distinct().collect(Collectors.toList()));
                jsonArray.put(incidentDetailsObj);
            }
        }
        return jsonArray;
    }
 
    /**
     * Selects every incident column plus the keys and names needed to reach the SHA-256, the
     * mapped alerts, their components and their device names. The LEFT join to
     * EDRIncidentAlertMapping is also what lets the unmapped-incident filter match incidents that
     * have no alert.
     */
    private SelectQuery getOldIncidentsSelectQuery(long customerId, Long cleanUpTime,int cleanUpType){
    	SelectQuery sq = new SelectQueryImpl(new Table("MEEDRIncident"));
    	 sq.addSelectColumn(new Column("MEEDRIncident","*"));
    	 sq.addSelectColumn(new Column("EDRIncidentAlertMapping","ALERT_UNIQUE_VALUE_ID"));
    	 sq.addSelectColumn(new Column("EDRIncidentAlertMapping","INCIDENT_ID"));
    	 sq.addSelectColumn(new Column("EDRIncidentAlertMapping","ALERT_ID"));
    	 sq.addSelectColumn(new Column("EDRSuspiciousEvent","SUP_EVENT_ID"));
		 sq.addSelectColumn(new Column("EDRSuspiciousEvent","COMPONENT_ID"));
    	 sq.addSelectColumn(new Column("ManagedEDRComponent","COMPONENT_ID"));
    	 sq.addSelectColumn(new Column("ManagedEDRComponent","RESOURCE_ID"));
    	 sq.addSelectColumn(new Column("Resource","RESOURCE_ID"));
    	 sq.addSelectColumn(new Column("Resource","NAME"));
    	 sq.addSelectColumn(new Column("EDRProcessInfo","SHA256"));
    	 sq.addSelectColumn(new Column("EDRProcessInfo","PROCESS_ID"));
    	 sq.addJoin(new Join("MEEDRIncident","EDRIncidentAlertMapping",new String[] {"INCIDENT_ID"},new String[] {"INCIDENT_ID"},Join.LEFT_JOIN));
    	 sq.addJoin(new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent",new String[] {"ALERT_ID"},new String[] {"SUP_EVENT_ID"},Join.LEFT_JOIN));
    	 sq.addJoin(new Join("EDRSuspiciousEvent","ManagedEDRComponent",new String[] {"COMPONENT_ID"},new String[] {"COMPONENT_ID"},Join.LEFT_JOIN));
    	 sq.addJoin(new Join("ManagedEDRComponent","Resource",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.LEFT_JOIN));
    	 sq.addJoin(new Join("MEEDRIncident","EDRProcessInfo",new String[] {"PROCESS_ID"},new String[] {"PROCESS_ID"},Join.LEFT_JOIN));
    	 sq.setCriteria(getIncidentCleanUpCriteria(customerId, cleanUpTime, cleanUpType));
         return sq;
    }
    
    /**
     * ALL matches every incident of the customer. PARTIAL with a cut-off matches the customer's
     * incidents that last occurred before it or have no alert mapping. PARTIAL with a null cut-off
     * matches only the unmapped ones. Any other type returns null. The result reads
     * EDRIncidentAlertMapping, so every query using it must join that table.
     */
    private Criteria getIncidentCleanUpCriteria(long customerId,Long cleanUpTime, int cleanUpType){
    	Criteria criteria=null;
    	if(cleanUpType==EDRSuspiciousAlertConstants.ALL_INCIDENT_CLEANUP) {
            criteria=getIncidentCustomerCriteria(customerId);
        }else if(cleanUpType==EDRSuspiciousAlertConstants.PARTIAL_INCIDENT_CLEANUP){
        	if(cleanUpTime!=null) {
        		criteria=getIncidentCustomerCriteria(customerId).and(getIncidentCleanUpCriteria(cleanUpTime.longValue()).or(getUnmappedIncidentCriteria()));
	        }else {
	            criteria=getIncidentCustomerCriteria(customerId).and(getUnmappedIncidentCriteria());
	        }
    	}
        return criteria;
    }
    
    /**
     * Deletes from MEEDRIncident the incidents that the archive step selects for the same
     * arguments. The LEFT join is needed because the criteria reads EDRIncidentAlertMapping: an
     * incident with no mapping gets a null INCIDENT_ID there and matches the unmapped filter.
     * Returns the count the persistence layer reports.
     */
    public int removeOldIncidents(long customerId, Long cleanUpTime,int cleanUpType) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("MEEDRIncident");
        deleteQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[]{"INCIDENT_ID"}, new String[] {"INCIDENT_ID"}, Join.LEFT_JOIN));
        deleteQuery.setCriteria(getIncidentCleanUpCriteria(customerId,cleanUpTime,cleanUpType));
        return SyMUtil.getPersistenceLite().delete(deleteQuery);
    }

    /**
     * Deletes EDRProcessEvent rows linked through ProcessEventToSusEvent to this customer's
     * suspicious events detected before the cut-off. Both joins are inner, so this query leaves
     * process events without such a link alone.
     */
    private  int removeOldProcessEvent(long customerId, long cleanUpTime) throws DataAccessException{
        DeleteQuery deleteQuery= new DeleteQueryImpl("EDRProcessEvent");
        deleteQuery.addJoin(getProcessEventToProcessEventToSusEventJoin());
        deleteQuery.addJoin(getProcessEventToSusEventToSusEventJoin());
        deleteQuery.setCriteria(getSusEventCustomerCriteria(customerId).and(getSusEventCleanUpCriteria(cleanUpTime)));
        return DataAccess.delete(deleteQuery);
    }

    /**
     * Logs, per alert, the customer's incidents that removeOldIncidents deletes for being older than
     * the cut-off. A failure is logged at INFO without the exception and does not stop the clean-up.
     */
    private void addToEventLogs(long customerId, long cleanUpTime) {
        SelectQuery selectQuery = getCleanUpIncidentsSelectQuery(customerId, cleanUpTime);
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            while (ds.next()){
                // One event is added per joined row, that is per alert of an old incident, with
                // the incident name as the remark argument. An incident with three alerts gives
                // three events.
                Long componentId = Long.parseLong(ds.getValue("COMPONENT_ID").toString());
                String remarksArgs = ds.getValue("NAME").toString();
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerId,componentId,null, 1, 483,"dc.edr.incident.cleanup.remarks",remarksArgs));
            }
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "Exception in adding the cleanup events to eventLogs");
        }
    }

    /**
     * The inner joins from suspicious event to mapping to incident return only incidents that have
     * at least one alert with a suspicious-event row. Unmapped incidents, which the PARTIAL delete
     * also removes, therefore produce no event entries. Only the last-occurrence test applies
     * here, not the unmapped branch.
     */
    private SelectQuery getCleanUpIncidentsSelectQuery(long customerId, long cleanUpTime){

        SelectQuery query = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
        query.addJoin(getSuspEventToAlertJoin());
        query.addJoin(getAlertToIncidentJoin());
        query.setCriteria(getIncidentCustomerCriteria(customerId).and(getIncidentCleanUpCriteria(cleanUpTime)));
        query.addSelectColumn(new Column("EDRSuspiciousEvent","COMPONENT_ID"));
        query.addSelectColumn(new Column("EDRSuspiciousEvent","SUP_EVENT_ID"));
        query.addSelectColumn(new Column("EDRIncidentAlertMapping","ALERT_UNIQUE_VALUE_ID"));
        query.addSelectColumn(new Column("EDRIncidentAlertMapping","INCIDENT_ID"));
        query.addSelectColumn(new Column("MEEDRIncident","INCIDENT_ID"));
        query.addSelectColumn(new Column("MEEDRIncident","NAME"));

        return query;
    }


    private Criteria getIncidentCustomerCriteria(long customerId){
        return new Criteria(new Column("MEEDRIncident","CUSTOMER_ID"),customerId, QueryConstants.EQUAL);
    }

    /**
     * The comparison is strict: with a cut-off of 1,000, an incident last seen at 999 matches,
     * while one at exactly 1,000 is kept.
     */
    private Criteria getIncidentCleanUpCriteria(long cleanUpTime) {
        // Incidents whose last occurrence is before the clean-up time
        return  new Criteria(new Column("MEEDRIncident", "LAST_OCCURRENCE_TIME"),cleanUpTime,QueryConstants.LESS_THAN );
    }
    /**
     * Matches when the LEFT-joined mapping row is absent, that is, when the incident has no alert
     * mapped to it.
     */
    private Criteria getUnmappedIncidentCriteria(){
        return new Criteria(new Column("EDRIncidentAlertMapping","INCIDENT_ID"),null, QueryConstants.EQUAL);
    }
    private Criteria getSusEventCustomerCriteria(long customerId) {
        return new Criteria(new Column("EDRSuspiciousEvent", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
    }

    /**
     * Also strict: an event detected exactly at the cut-off is kept.
     */
    private Criteria getSusEventCleanUpCriteria(long cleanUpTime){
       return new Criteria(new Column("EDRSuspiciousEvent", "DETECTION_TIME"), cleanUpTime, QueryConstants.LESS_THAN);
    }

    private Join getProcessEventToSusEventToSusEventJoin() {
        return new Join("ProcessEventToSusEvent", "EDRSuspiciousEvent",new String[]{"SUP_EVENT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.INNER_JOIN);
    }

    private Join getProcessEventToProcessEventToSusEventJoin() {
        return  new Join("EDRProcessEvent","ProcessEventToSusEvent",new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"},Join.INNER_JOIN);
    }

    /**
     * Pairs SUP_EVENT_ID with ALERT_ID, the same key pairing the archive query uses.
     */
    private Join getSuspEventToAlertJoin(){
        return new Join("EDRSuspiciousEvent", "EDRIncidentAlertMapping", new String[]{"SUP_EVENT_ID"}, new String[]{"ALERT_ID"}, Join.INNER_JOIN);
    }

    private Join getAlertToIncidentJoin(){
       return new Join("EDRIncidentAlertMapping", "MEEDRIncident", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.INNER_JOIN);
    }

}

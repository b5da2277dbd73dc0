/*
 * Stores the health reports that agents send for each component and summarises them for reporting.
 * addOrUpdateHealthReport reads one message and takes one of three paths. It records an error code
 * and status; it writes a flat row through updateHealthReport; or it stages per-component rows for
 * engine, queue, telemetry, next-gen AV, cleanup and dynamic-file health in one DataObject and
 * saves it with the component's last contact time. A persisted EDRParam flag named
 * HEALTHTRACKING_CODE records whether a nested "Health" report has ever arrived, and the path
 * depends on it. The read side runs grouped aggregate queries over components contacted in the
 * last 24 hours and turns them into JSON, Properties or per-customer beans.
 */
package com.me.edr.core.health;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.component.EDRComponentCleanupBean;
import com.me.edr.api.v1.model.component.EDRDynamicFileDataBean;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.registration.handler.EDRComponentRegistrationConstant;
import com.me.edr.core.registration.handler.EDRComponentRegistrationUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-request state: the only field is the shared instance, so every method works on its
 * arguments and on database tables. The write path stages rows in a caller-supplied DataObject.
 * The read path builds a query, runs it and folds the rows into the result.
 */
public class EDRHealthTrackingHandler {
    
    /**
     * Created lazily by getInstance on its first call and returned unchanged on later calls.
     */
    private static EDRHealthTrackingHandler handler = null;
    
    /**
     * This method returns the instance of the EDRHealthTrackingHandler class.
     *
     * @return handler EDRHealthTrackingHandler
     */
    public static EDRHealthTrackingHandler getInstance() {
        if (handler == null) {
            handler = new EDRHealthTrackingHandler();
        }
        return handler;
    }
    
    /**
     * This method is used to add or update health report received by the server
     * from the agent.
     * 
     * @param message EDRMessage
     */
    public void addOrUpdateHealthReport(EDRMessage message) {
        
        // These four reads happen before the try block. A missing or non-numeric ReportingTime or
        // ErrorCode, or a missing ProtectionStatus, makes getLong or getBoolean throw a
        // JSONException to the caller instead of reaching the logging catch below.
        long componentId = message.componentId;
        Long reportingTime = message.messageBody.getLong("ReportingTime");
        long errorCode = message.messageBody.getLong("ErrorCode");
        // org.json's getBoolean also accepts the strings "true" and "false", ignoring case. The
        // boxed value is unboxed at each use below.
        Boolean protectionStatus = message.messageBody.getBoolean("ProtectionStatus");
        
        // From here on every failure, including those rethrown by the helper methods, lands in the
        // single catch at the end. That catch logs the failure and returns normally.
        try{
            // Error reports are handled here in full and return early. The param flag, the
            // detailed health tables and LAST_CONTACT_TIME are not touched for them, so a
            // component that only sends errors keeps its older contact time.
            if(errorCode != EDRHealthTrackingConstants.NO_ERROR) {
                // API to add or update errorCode. 
                EDRComponentRegistrationUtil.getInstance().addOrUpdateErrorCode(componentId, (int)errorCode, null);
                
                // The status depends on whether the agent still reports protection. With an error
                // code and protection on, the component stays MANAGED. With protection off, it
                // becomes INACTIVE. The error code is passed along in both cases.
                if(protectionStatus) {
                    EDRComponentRegistrationUtil.getInstance().updateComponentStatus(componentId, EDRComponentRegistrationConstant.COMPONENT_MANAGED, errorCode);
                } else{
                    EDRComponentRegistrationUtil.getInstance().updateComponentStatus(componentId, EDRComponentRegistrationConstant.COMPONENT_INACTIVE, errorCode);
                }
                
                // Only the driver-stalled code reads the nested Health.Driver object. If it is
                // missing, getJSONObject throws, and the catch below logs the failure after the
                // error code and status are already saved.
                if (errorCode == EDRHealthTrackingConstants.DRIVER_STALLED_ERROR) {
                    JSONObject driverObject = message.messageBody.getJSONObject("Health").getJSONObject("Driver");
                    updateDriverStalledState(componentId, driverObject);
                }
                // Ends error handling so that code past this point sees only reports whose
                // ErrorCode equals NO_ERROR.
                return;
            }
            
            // Detect Agent Old Data Code: Obsolete Block. 
            Boolean oldCode=!message.messageBody.has("Health") ; 
                        
            // Records whether EDRParam already had the flag row. The persistence step further down
            // uses it to choose update for an existing row and add for a new one.
            Boolean paramRowExist = false ; 
            Row paramRow ; 
            
            // Loads the HEALTHTRACKING_CODE flag. A PARAM_VALUE of 0 means only flat reports have
            // been seen; 1 means a nested report has been stored. This method moves the flag from
            // absent to 0 or 1, and from 0 to 1, but never from 1 back to 0.
            DataObject paramDO = getHealthTrackingParamInfo();
            
            // getRow returns the first EDRParam row in the result, so only one flag row is
            // consulted even if several share the name.
            if (paramDO.getRow("EDRParam")!=null) { // If already exists.
                
                paramRowExist = true ; 
                paramRow = paramDO.getRow("EDRParam") ; 
                // The value is read through toString and parseLong, so it works whether the stored
                // column comes back as an Integer, a Long or a String.
                if (Long.parseLong(paramRow.get("PARAM_VALUE").toString()) == 0) {
                    // if Old-Code was used. 
                    if (oldCode) {
                        // While the flag is 0, a flat report goes to updateHealthReport and
                        // returns. Component status and error codes are left alone, and the flag
                        // is not rewritten.
                        updateHealthReport(message);
                        return ;
                    }
                    
                    // The first nested report after flat ones moves the flag to 1. After that,
                    // flat reports no longer take the updateHealthReport branch; they continue
                    // down the nested path below.
                    paramRow.set("PARAM_VALUE", 1);
                }
            } else { // If does not exist. 
                
                // First report ever seen: a fresh flag row is built, and the format of this report
                // decides its starting value.
                paramRow = new Row("EDRParam"); 
                paramRow.set("PARAM_NAME", "HEALTHTRACKING_CODE");
                
                // A first report in the flat format stores flag 0, writes the flat health row, and
                // then persists the new flag row before returning.
                if (oldCode) {
                    paramRow.set("PARAM_VALUE", 0); 
                    // Takes care of old code. 
                    updateHealthReport(message); 
                    // The flag row is added only after updateHealthReport returns.
                    // updateHealthReport logs its own failures and does not throw, so the flag is
                    // written even when the flat row could not be saved.
                    paramDO.addRow(paramRow);
                    SyMUtil.getPersistence().add(paramDO);
                    
                    return; 
                } else {
                    paramRow.set("PARAM_VALUE", 1); 
                }
            }
            
            // Runs even when the existing flag was already 1 and nothing changed, so each nested
            // report issues one update call on EDRParam.
            if (paramRowExist) {
                paramDO.updateRow(paramRow);
                SyMUtil.getPersistence().update(paramDO); 
            } else {
                paramDO.addRow(paramRow);
                SyMUtil.getPersistence().add(paramDO); 
            }
            
            
            
            // Earlier returns leave errorCode at NO_ERROR here, so the branch is chosen by
            // ProtectionStatus alone. A protected agent gets its detailed rows stored; an
            // unprotected one is marked inactive.
            if( errorCode == EDRHealthTrackingConstants.NO_ERROR && protectionStatus ) {
                    // If no error, clear the error code table and update the component status. 
                    // Cheking if the componentId row already exists or not.
                    SelectQuery sq = new SelectQueryImpl(new Table("EDRComponentHealthTrackingInfo"));
                    // Selecting every column of each joined table makes each child row come back
                    // as its own Row inside the DataObject. The handlers can then find a row by
                    // table name, optionally narrowed by a criteria on a type column.
                    sq.addSelectColumn(new Column("EDRComponentHealthTrackingInfo", "*"));
                    sq.addSelectColumn(new Column("EDRComponentEngineHealth", "*"));
                    sq.addSelectColumn(new Column("EDRComponentQueueHealth", "*"));
                    sq.addSelectColumn(new Column("EDRComponentTelemetry", "*"));
                    sq.addSelectColumn(new Column("EDRNextGenAVMetrics", "*"));
                    sq.addSelectColumn(new Column("EDRComponentCleanUpHealth","*"));
                    sq.addSelectColumn(new Column("EDRDynamicFilesAgentStatus","*"));
                    // Every child table is left-joined on COMPONENT_ID, and the same
                    // query is used whether or not those child rows exist yet. The handlers below
                    // look up their rows in this DataObject and add or update them there.
                    // Everything is then written in one add or update call.
                    sq.addJoin(new Join("EDRComponentHealthTrackingInfo", "EDRComponentEngineHealth", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
                    sq.addJoin(new Join("EDRComponentHealthTrackingInfo", "EDRComponentQueueHealth", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
                    sq.addJoin(new Join("EDRComponentHealthTrackingInfo", "EDRComponentTelemetry", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
                    sq.addJoin(new Join("EDRComponentHealthTrackingInfo", "EDRNextGenAVMetrics", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
                    sq.addJoin(new Join("EDRComponentHealthTrackingInfo", "EDRComponentCleanUpHealth", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
                    sq.addJoin(new Join("EDRComponentHealthTrackingInfo", "EDRDynamicFilesAgentStatus", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
                    // The filter is on the info table, which is the base of the joins. A component
                    // whose child rows exist without an info row therefore gets an empty
                    // DataObject, and each handler then treats its rows as new.
                    sq.setCriteria(new Criteria(new Column("EDRComponentHealthTrackingInfo", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
                    
                    DataObject dataObject = SyMUtil.getPersistence().get(sq); // If componentId exists then data object is not empty otherwise empty.
                    
                    
                    // The Health object is read with getJSONObject, which throws if the body lacks
                    // it. In that case the failure is logged after the param flag above has
                    // already been written. Each section inside Health is optional and is skipped
                    // when absent.
                    JSONObject performanceObject = message.messageBody.getJSONObject("Health").optJSONObject("Performance");
                    JSONObject queueObject = message.messageBody.getJSONObject("Health").optJSONObject("Queue");
                    JSONObject telemetryObject = message.messageBody.getJSONObject("Health").optJSONObject("Telemetry");
                    JSONObject ngAvObject = message.messageBody.getJSONObject("Health").optJSONObject("NextGenAV");
                    JSONObject cleanUpObject = message.messageBody.getJSONObject("Health").optJSONObject("Cleanup");
                    JSONObject dynamicFilesObject = message.messageBody.getJSONObject("Health").optJSONObject("DynamicFiles");
                    
                                       
                    // The handlers only add rows to or update rows in dataObject; none of them
                    // writes to the database. If one rethrows, the later handlers, the persistence
                    // call and the status change are all skipped for this report.
                    if(performanceObject != null) {
                        addOrUpdateComponentEngineHealth(performanceObject,dataObject,componentId);
                    }
                    
                    if(queueObject != null) {
                        addOrUpdateComponentHealthQueue(queueObject,dataObject,componentId);
                    }
                    
                    // The telemetry handler may merge a separately loaded telemetry row into
                    // dataObject. It therefore has to run before the add or update below, so that
                    // the merged row is saved with the rest.
                    if(telemetryObject != null) {
                        addOrUpdateComponentTelemetry(telemetryObject,dataObject,componentId,errorCode);
                    }
                    
                    if(ngAvObject!=null) {
                        addOrUpdateNextGenMetrics(ngAvObject,dataObject,componentId);
                    }
                    
                    if(cleanUpObject != null) {
                        addOrUpdateComponentCleanUp(cleanUpObject, dataObject, componentId);
                    }
                    
                    if(dynamicFilesObject != null) {
                        addOrUpdateComponentDynamicFiles(dynamicFilesObject, dataObject, componentId);
                    }
                    // Checking if componentID exist in EDRComponentHealthTrackingInfo Table or not. If not exist need to add it to that table and if exist need to update it
        
                    Row healthTrackingInfoRow = dataObject.getRow("EDRComponentHealthTrackingInfo");
                    // There is no info row in the joined result, so the component has never stored
                    // one through this path. A direct lookup by id decides whether the contact
                    // time is updated on its own or a new info row is created.
                    if (healthTrackingInfoRow == null) {
                        // Uses a separate DataObject that holds only the info row. Its update
                        // writes just the new LAST_CONTACT_TIME, and the child rows staged in
                        // dataObject are saved by the add that follows.
                        DataObject healthTrackingDO = checkIfHealthTrackingInfoExist(componentId);
                        if (!healthTrackingDO.isEmpty()) { // data is available
                            healthTrackingInfoRow = healthTrackingDO.getRow("EDRComponentHealthTrackingInfo");
                            healthTrackingInfoRow.set("LAST_CONTACT_TIME", reportingTime);
                            healthTrackingDO.updateRow(healthTrackingInfoRow);
                            SyMUtil.getPersistence().update(healthTrackingDO);
                        } else {
                            // A new info row needs only COMPONENT_ID and LAST_CONTACT_TIME. The
                            // other info columns are left to their table defaults.
                            healthTrackingInfoRow = new Row("EDRComponentHealthTrackingInfo");
                            healthTrackingInfoRow.set("COMPONENT_ID", componentId);
                            healthTrackingInfoRow.set("LAST_CONTACT_TIME", reportingTime);
                            // The new info row joins the child rows already staged in dataObject,
                            // so the add below writes them together.
                            dataObject.addRow(healthTrackingInfoRow);
                        }
                        // add is called on dataObject in both sub-branches so that the child rows
                        // staged by the handlers are persisted. The info row itself was already
                        // updated separately above when it existed.
                        SyMUtil.getPersistence().add(dataObject);
                    } else {
                        // LAST_CONTACT_TIME takes the agent's ReportingTime, not the server clock.
                        // Every 24-hour summary query in this class filters on this column. A
                        // report stamped ahead of the server's current time, or more than a day
                        // behind it, is left out of those summaries.
                        healthTrackingInfoRow.set("LAST_CONTACT_TIME", reportingTime);
                        dataObject.updateRow(healthTrackingInfoRow);
                        SyMUtil.getPersistence().update(dataObject);
                    }
                    
                    // API to delete errorCode.
                    EDRComponentRegistrationUtil.getInstance().deleteErrorCode(componentId);
                    
                    // Reached only after the rows above were written without an exception. The
                    // stored error code is cleared first, and then the component is set to
                    // MANAGED.
                    EDRComponentRegistrationUtil.getInstance().updateComponentStatus(componentId, EDRComponentRegistrationConstant.COMPONENT_MANAGED, errorCode);
                    
                }
                else {
                    // If error present/ agent not protected. Update the error code table and the component status.
                    // API to add or update errorCode.
                    EDRComponentRegistrationUtil.getInstance().addOrUpdateErrorCode(componentId, (int)errorCode, null);
                    
                    // Reached for an error-free report whose ProtectionStatus is false. The error
                    // code is recorded and the component is marked INACTIVE without storing any of
                    // the detailed health sections.
                    EDRComponentRegistrationUtil.getInstance().updateComponentStatus(componentId, EDRComponentRegistrationConstant.COMPONENT_INACTIVE, errorCode);
                    if (errorCode == EDRHealthTrackingConstants.DRIVER_STALLED_ERROR) {
                        JSONObject driverObject = message.messageBody.getJSONObject("Health").getJSONObject("Driver");
                        updateDriverStalledState(componentId, driverObject);
                    }
                }
            
            // Logged only when the nested path finishes. Error reports and flat-format reports
            // return earlier without this message.
            EDRLogger.HEALTH_LOGGER.log(Level.INFO, "Success Updating Agent Data to Server-ComponentId:{0}", componentId);
        }
        catch (Exception exp) {
            // Every exception stops here, including those from the helper methods. It is logged
            // with the component id and not rethrown, so the caller cannot tell that the report
            // failed.
            EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, String.format("Error Updating Agent Data to Server-ComponentId:%s",componentId), exp);
        }
    }

    /**
     * Expects Cleanup.SubCleanups to be an object whose keys are decimal cleanup ids. Each key
     * yields one EDRComponentCleanUpHealth row per component and id, for example "7":
     * {"Count":3,"RecentCleanupTime":900} yields CLEAN_UP_ID 7, CLEAN_UP_COUNT 3, CLEAN_UP_TIME
     * 900. Without SubCleanups nothing is staged.
     */
    public void addOrUpdateComponentCleanUp(JSONObject cleanUpObject, DataObject dataObject, Long componentId) throws Exception {
        try{
            JSONObject subCleanUpObject = cleanUpObject.optJSONObject("SubCleanups");
            Row cleanUpRow;
            if(subCleanUpObject!=null){
                for(String cleanUpStr : subCleanUpObject.keySet()){
                    // A key that is not a decimal integer throws NumberFormatException. The catch
                    // below wraps it, so no part of this report is persisted.
                    Integer cleanUpId = Integer.parseInt(cleanUpStr);
                    // Check if a row for this cleanUpId exists in the data object
                    Column cleanUpIdColumn = new Column("EDRComponentCleanUpHealth", "CLEAN_UP_ID");
                    Criteria cleanUpIdCriteria = new Criteria(cleanUpIdColumn, cleanUpId, QueryConstants.EQUAL);
                    // Matching on CLEAN_UP_ID alone finds the right row because dataObject was
                    // loaded for a single component.
                    cleanUpRow = dataObject.getRow("EDRComponentCleanUpHealth", cleanUpIdCriteria);
                    if(cleanUpRow == null){
                        cleanUpRow = new Row("EDRComponentCleanUpHealth");                    
                        cleanUpRow.set("COMPONENT_ID", componentId);                    
                        cleanUpRow.set("CLEAN_UP_ID", cleanUpId);                    
                        // optInt and optLong return 0 when Count or RecentCleanupTime is missing
                        // or not numeric, so an incomplete entry stores zeros rather than failing.
                        cleanUpRow.set("CLEAN_UP_COUNT", subCleanUpObject.getJSONObject(cleanUpStr).optInt("Count"));                    
                        cleanUpRow.set("CLEAN_UP_TIME", subCleanUpObject.getJSONObject(cleanUpStr).optLong("RecentCleanupTime"));
                        dataObject.addRow(cleanUpRow);
                    } else {
                        cleanUpRow.set("CLEAN_UP_COUNT", subCleanUpObject.getJSONObject(cleanUpStr).optInt("Count"));                    
                        cleanUpRow.set("CLEAN_UP_TIME", subCleanUpObject.getJSONObject(cleanUpStr).optLong("RecentCleanupTime"));
                        dataObject.updateRow(cleanUpRow);
                    }
                }
            }
        } catch(Exception e) {
            EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, "Error while Updating EDRComponentCleanUpHealth Table in EDRHealthTrackingHandler", e);
            // The failure is logged here and wrapped as a plain Exception with the original as its
            // cause. It is logged again by addOrUpdateHealthReport's catch.
            throw new Exception(e);
        }
    }    
    
    /**
     * Keeps one EDRDynamicFilesAgentStatus row per component, for the behaviour-rules file type
     * only. The top-level Version and DownloadStatus fields of the DynamicFiles object are copied
     * into it.
     */
    public void addOrUpdateComponentDynamicFiles(JSONObject dynamicFilesObject, DataObject dataObject, Long componentId) throws Exception {
        try{
            // Check if a behaviour rules file row exists in the data object
            Column fileType = new Column("EDRDynamicFilesAgentStatus","FILE_TYPE");
            // The lookup matches only on FILE_TYPE because dataObject holds rows of a single
            // component.
            Criteria fileTypeCriteria = new Criteria(fileType, EDRHealthTrackingConstants.BEHAVIOUR_RULES_FILE, QueryConstants.EQUAL);
            Row dynamicFilesRow = dataObject.getRow("EDRDynamicFilesAgentStatus", fileTypeCriteria);
            if (dynamicFilesRow == null) {
                dynamicFilesRow = new Row("EDRDynamicFilesAgentStatus");
                dynamicFilesRow.set("COMPONENT_ID", componentId);
                dynamicFilesRow.set("FILE_TYPE", EDRHealthTrackingConstants.BEHAVIOUR_RULES_FILE);
                // optLong and optInt store 0 when Version or DownloadStatus is absent. A download
                // status of 0 is then counted as a failed download by setDynamicFileStatusCount.
                dynamicFilesRow.set("FILE_VERSION", dynamicFilesObject.optLong("Version"));
                dynamicFilesRow.set("DOWNLOAD_STATUS", dynamicFilesObject.optInt("DownloadStatus"));
                dataObject.addRow(dynamicFilesRow);
            } else {
                dynamicFilesRow.set("FILE_VERSION", dynamicFilesObject.optLong("Version"));
                dynamicFilesRow.set("DOWNLOAD_STATUS", dynamicFilesObject.optInt("DownloadStatus"));
                dataObject.updateRow(dynamicFilesRow);
            }

        } catch(Exception e) {
            EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, "Error while Updating EDRDYNAMICFILESAGENTSTATUS Table in EDRHealthTrackingHandler", e);
            throw new Exception(e);
        }
    }
    
    /**
     * Unlike the handlers above, this method writes straight to the database through
     * getPersistenceLite. It loads the component's telemetry row by id and stores the numeric
     * DriverCrashAddress. A missing address makes getLong throw to the caller.
     */
    public void updateDriverStalledState(Long componentId, JSONObject driverObject) throws Exception {
        SelectQuery sq = updateDriverStalledStateSQ(componentId);
        DataObject DO = SyMUtil.getPersistenceLite().get(sq);
        Row componentTelemetryRow;
        // With no telemetry row yet, the new row holds only COMPONENT_ID and the crash address.
        // The cleanup and space columns stay unset until a healthy telemetry report fills them.
        if (DO.isEmpty()) {
            componentTelemetryRow = new Row("EDRComponentTelemetry");
            componentTelemetryRow.set("COMPONENT_ID", componentId);
            componentTelemetryRow.set("DRIVER_CRASH_ADDRESS", driverObject.getLong("DriverCrashAddress"));
            DO.addRow(componentTelemetryRow);
            SyMUtil.getPersistenceLite().add(DO);
        }
        else {
            componentTelemetryRow = DO.getRow("EDRComponentTelemetry");
            componentTelemetryRow.set("DRIVER_CRASH_ADDRESS", driverObject.getLong("DriverCrashAddress"));
            DO.updateRow(componentTelemetryRow);
            SyMUtil.getPersistenceLite().update(DO);
        }
    }
    
    /**
     * Selects the telemetry row of one component by COMPONENT_ID with no join. It is also used by
     * addOrUpdateComponentTelemetry to pick up rows that the info-based join could not reach.
     */
    public SelectQuery updateDriverStalledStateSQ(Long componentId) {
        SelectQuery sq = new SelectQueryImpl(new Table("EDRComponentTelemetry"));
        Column edrComponentTelemetry = new Column("EDRComponentTelemetry", "*");
        sq.addSelectColumn(edrComponentTelemetry);
        sq.setCriteria(new Criteria(new Column("EDRComponentTelemetry", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
        return sq;
    }
    
    /**
     * Stages one EDRComponentTelemetry row per component. AvgCleanUptimeTaken and
     * MaxCleanUptimeTaken are required and read with getLong. DbUsedSpace is read as text and
     * parsed, and rocksDbSize is optional.
     */
    public void addOrUpdateComponentTelemetry(JSONObject telemetryObject, DataObject dataObject, Long componentId, long errorCode) throws Exception {
        try {
            // Found by table name alone because dataObject belongs to one component.
            Row componentTelemetryRow = dataObject.getRow("EDRComponentTelemetry");
            // The report's rows are loaded through the info row, so a telemetry row stored by
            // updateDriverStalledState for a component without one is read by component id.
            if (componentTelemetryRow == null) {
                dataObject.merge(SyMUtil.getPersistence().get(updateDriverStalledStateSQ(componentId)));
                componentTelemetryRow = dataObject.getRow("EDRComponentTelemetry");
            }

            // Still null after the direct lookup, so the component has no telemetry row anywhere
            // and one is created.
            if (componentTelemetryRow == null) {
                componentTelemetryRow = new Row("EDRComponentTelemetry");
                componentTelemetryRow.set("COMPONENT_ID", componentId);
                componentTelemetryRow.set("AVG_CLEANUP_TIME", telemetryObject.getLong("AvgCleanUptimeTaken"));
                componentTelemetryRow.set("MAX_CLEANUP_TIME", telemetryObject.getLong("MaxCleanUptimeTaken"));
                // optString returns an empty string when DbUsedSpace is missing.
                // Double.parseDouble then throws, and the whole report is logged as failed. A JSON
                // number works too, since optString renders it as text.
                componentTelemetryRow.set("DB_SPACE", Double.parseDouble(telemetryObject.optString("DbUsedSpace")));
                // ROCK_DB_SPACE is written only when rocksDbSize is present. On an existing row a
                // report without it keeps the previous value.
                if(!telemetryObject.optString("rocksDbSize").isEmpty())
                {
                    componentTelemetryRow.set("ROCK_DB_SPACE",Double.parseDouble(telemetryObject.optString("rocksDbSize")));
                }
                // optInt stores 0 when the Health field is absent.
                componentTelemetryRow.set("TELEMETRY_HEALTH_STATUS", telemetryObject.optInt("Health"));
                // Every healthy telemetry report clears the crash address set by
                // updateDriverStalledState. Because getComponentDriverHealthSQ skips null
                // addresses, the component then no longer counts toward the stalled-driver totals.
                componentTelemetryRow.set("DRIVER_CRASH_ADDRESS", null);
                dataObject.addRow(componentTelemetryRow);

            } 
            else {

                componentTelemetryRow.set("AVG_CLEANUP_TIME", telemetryObject.getLong("AvgCleanUptimeTaken"));
                componentTelemetryRow.set("MAX_CLEANUP_TIME", telemetryObject.getLong("MaxCleanUptimeTaken"));
                componentTelemetryRow.set("DB_SPACE", Double.parseDouble(telemetryObject.optString("DbUsedSpace")));
                if(!telemetryObject.optString("rocksDbSize").isEmpty())
                {
                    componentTelemetryRow.set("ROCK_DB_SPACE",Double.parseDouble(telemetryObject.optString("rocksDbSize")));
                }
                componentTelemetryRow.set("TELEMETRY_HEALTH_STATUS", telemetryObject.optInt("Health"));
                componentTelemetryRow.set("DRIVER_CRASH_ADDRESS", null);
                dataObject.updateRow(componentTelemetryRow);
            }
        }
        catch (Exception e) {
                EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, "Error while Updating EDRComponentQueue Table in EDRHealthTrackingHandler", e);
                throw new Exception(e);
        }
    }
    
    /**
     * Each key of the Queue object names one queue. It is mapped through QUEUE_MAPPING to a
     * QUEUE_TYPE, and there is one EDRComponentQueueHealth row per component and type.
     */
    public void addOrUpdateComponentHealthQueue(JSONObject queueObject, DataObject dataObject, Long componentId) throws Exception {
        try {
            JSONArray queueObjectKeys = queueObject.names();
            for(int i=0;i<queueObjectKeys.length();i++){
                String key = queueObjectKeys.getString(i);
                JSONObject currObject = queueObject.getJSONObject(key);
                // HashMap.get returns null for a key the mapping does not contain.
                Object queueType = EDRHealthTrackingConstants.QUEUE_MAPPING.get(key);
                Criteria queueTypeCriteria = new Criteria(new Column("EDRComponentQueueHealth", "QUEUE_TYPE"), queueType, QueryConstants.EQUAL);
                Row componentQueueHealthRow = dataObject.getRow("EDRComponentQueueHealth", queueTypeCriteria);
                if (componentQueueHealthRow == null) {
                    componentQueueHealthRow = new Row("EDRComponentQueueHealth");
                    componentQueueHealthRow.set("COMPONENT_ID", componentId);
                    // FilesInDir, AvgLag and MaxLag go through optString and parseDouble, so each
                    // may arrive as a number or a numeric string. Any missing one throws
                    // NumberFormatException, and nothing from the report is saved.
                    componentQueueHealthRow.set("FILE_DIRECTORY_COUNT", Double.parseDouble(currObject.optString("FilesInDir")));
                    componentQueueHealthRow.set("AVG_LAG", Double.parseDouble(currObject.optString("AvgLag")));
                    componentQueueHealthRow.set("MAX_LAG", Double.parseDouble(currObject.optString("MaxLag")));
                    // Health is required as a long; VERSION is stored as text, empty when absent.
                    componentQueueHealthRow.set("QUEUE_HEALTH_STATUS", currObject.getLong("Health"));
                    componentQueueHealthRow.set("VERSION", currObject.optString("Version"));
                    componentQueueHealthRow.set("QUEUE_TYPE", queueType);
                    dataObject.addRow(componentQueueHealthRow);
                } 
                else {
                    componentQueueHealthRow.set("FILE_DIRECTORY_COUNT", Double.parseDouble(currObject.optString("FilesInDir")));
                    componentQueueHealthRow.set("AVG_LAG", Double.parseDouble(currObject.optString("AvgLag")));
                    componentQueueHealthRow.set("MAX_LAG", Double.parseDouble(currObject.optString("MaxLag")));
                    componentQueueHealthRow.set("QUEUE_HEALTH_STATUS", currObject.getLong("Health"));
                    componentQueueHealthRow.set("VERSION", currObject.optString("Version"));
                    dataObject.updateRow(componentQueueHealthRow);
                }
            }
        }
        catch (Exception e) {
                EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, "Error while Updating EDRComponentQueue Table in EDRHealthTrackingHandler", e);
                throw new Exception(e);
        }
    }
    
    /**
     * Each key of the Performance object names one engine. It is mapped through ENGINE_MAPPING to
     * an ENGINE_TYPE, and there is one EDRComponentEngineHealth row per component and type. The
     * numeric fields are parsed from text exactly as in the queue handler.
     */
    public void addOrUpdateComponentEngineHealth(JSONObject performanceObject, DataObject dataObject, Long componentId) throws Exception{

        try {
            JSONArray performanceObjectKeys = performanceObject.names();
            for(int i=0;i<performanceObjectKeys.length();i++){
                String key = performanceObjectKeys.getString(i);
                JSONObject currObject = performanceObject.getJSONObject(key);
                // The mapped type is both the lookup criteria and the stored ENGINE_TYPE. The
                // summary queries later turn it back into a name through getHashMapKeyFromValue.
                Object engineType = EDRHealthTrackingConstants.ENGINE_MAPPING.get(key);
                Criteria engineTypeCriteria = new Criteria(new Column("EDRComponentEngineHealth", "ENGINE_TYPE"), engineType, QueryConstants.EQUAL);
                Row engineHealthRow = dataObject.getRow("EDRComponentEngineHealth", engineTypeCriteria);
                if (engineHealthRow == null) {
                    engineHealthRow = new Row("EDRComponentEngineHealth");
                    engineHealthRow.set("COMPONENT_ID", componentId);
                    // AvgCPU, MaxCPU, AvgRAM and MaxRAM must all be present; an empty optString
                    // result makes parseDouble throw and aborts the whole report.
                    engineHealthRow.set("AVG_CPU_USAGE", Double.parseDouble(currObject.optString("AvgCPU")));
                    engineHealthRow.set("MAX_CPU_USAGE", Double.parseDouble(currObject.optString("MaxCPU")));
                    engineHealthRow.set("AVG_RAM_USAGE", Double.parseDouble(currObject.optString("AvgRAM")));
                    engineHealthRow.set("MAX_RAM_USAGE", Double.parseDouble(currObject.optString("MaxRAM")));
                    engineHealthRow.set("ENGINE_HEALTH_STATUS", currObject.getLong("Health"));
                    // DumpCount is stored as a double like the usage figures, even though the
                    // agent sends a count.
                    engineHealthRow.set("DUMP_COUNT", Double.parseDouble(currObject.optString("DumpCount")));
                    engineHealthRow.set("VERSION", currObject.optString("Version"));
                    engineHealthRow.set("ENGINE_TYPE", engineType);
                    dataObject.addRow(engineHealthRow);
                } else {
                    engineHealthRow.set("AVG_CPU_USAGE", Double.parseDouble(currObject.optString("AvgCPU")));
                    engineHealthRow.set("MAX_CPU_USAGE", Double.parseDouble(currObject.optString("MaxCPU")));
                    engineHealthRow.set("AVG_RAM_USAGE", Double.parseDouble(currObject.optString("AvgRAM")));
                    engineHealthRow.set("MAX_RAM_USAGE", Double.parseDouble(currObject.optString("MaxRAM")));
                    engineHealthRow.set("ENGINE_HEALTH_STATUS", currObject.getLong("Health"));
                    engineHealthRow.set("DUMP_COUNT", Double.parseDouble(currObject.optString("DumpCount")));
                    engineHealthRow.set("VERSION", currObject.optString("Version"));
                    dataObject.updateRow(engineHealthRow);
                }
            }
        } catch (Exception e) {
            EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, "Error in addOrUpdateComponentEngineHealth method", e);
            throw new Exception(e);
        }
        
    }
    
    /**
     * Keeps a single EDRNextGenAVMetrics row per component. The same populate method fills both
     * new and existing rows.
     */
    public void addOrUpdateNextGenMetrics(JSONObject ngAvObject, DataObject dataObject, Long componentId) throws Exception{

        try {
            // Found by table name alone because dataObject holds one component's rows.
            Row nextGenAvRow = dataObject.getRow("EDRNextGenAVMetrics");
            if (nextGenAvRow == null) {
                nextGenAvRow = new Row("EDRNextGenAVMetrics");
                nextGenAvRow = populateNextGenAvMetricsRow(nextGenAvRow, ngAvObject, componentId);
                dataObject.addRow(nextGenAvRow);
            } 
            else {
                nextGenAvRow = populateNextGenAvMetricsRow(nextGenAvRow, ngAvObject, componentId);
                dataObject.updateRow(nextGenAvRow);
            }
            
        } catch (Exception e) {
            EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, "Error in addOrUpdateNextGenMetrics method", e);
            throw new Exception(e);
        }
        
    }
    
    
    /**
     * Every field is required: a missing key makes getInt or getLong throw, which
     * addOrUpdateNextGenMetrics wraps and rethrows. The row passed in is changed in place and
     * returned.
     */
    private Row populateNextGenAvMetricsRow(Row nextGenAvRow, JSONObject ngAvObject, Long componentId) {
        
        nextGenAvRow.set("COMPONENT_ID", componentId);
        nextGenAvRow.set("MC_STATUS", ngAvObject.getInt("MCStatus"));
        nextGenAvRow.set("VERSION_MODEL", ngAvObject.getLong("VersionModel"));
        nextGenAvRow.set("EXE_SCANNED_ML_COUNT", ngAvObject.getLong("ExeScannedMLCount"));
        nextGenAvRow.set("MALWARE_NB_COUNT", ngAvObject.getLong("MalwareNBCount"));
        nextGenAvRow.set("CLP_RULE_VERSION", ngAvObject.getLong("clp_rule_version"));
        nextGenAvRow.set("TOTAL_BEHAVIOURS_INSERTED", ngAvObject.getLong("TotalNoOfBehavioursInserted"));
        nextGenAvRow.set("TOTAL_BEHAVIOURS_INSERTED_CURRENT_DAY", ngAvObject.getLong("NoOfBehavioursInsertedInLast24hrs"));
        // MODIFIED_TIME uses the server clock, unlike the agent-supplied LAST_CONTACT_TIME of the
        // other tables. getNextGenMetricsSQ uses it to pick out the rows modified in the last day.
        nextGenAvRow.set("MODIFIED_TIME", SyMUtil.getCurrentTime());
        
        return nextGenAvRow;
    }
    
    // Used for EDRIncidentTracker 
    public JSONObject getHealthTrackingJSON(Properties edrIncidentTrackerProperties) {
        // Collects four summaries into one JSON object: each engine type, each queue type,
        // telemetry, and driver health, plus the next-gen AV metrics. Each engine, queue,
        // telemetry and driver entry is also put into the caller's Properties under the same key
        // as a JSONObject. On an exception the JSON built so far is returned.
        JSONObject healthJSON = new JSONObject();
        try
        {
            SelectQuery sq = getComponentEngineHealthTrackingSQ();
            
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
            
            // A group type of 0 means no group has started. The loop relies on the query sorting
            // by type, so that a type never reappears after its rows end.
            Long groupType = 0L;
            JSONObject engineJSON = null;
            String healthPerformanceTypeName = null;
            Double maxRam = 0.0, maxCpu = 0.0;
            ArrayList avgCpu = new ArrayList();
            ArrayList avgRam = new ArrayList();
            ArrayList avgDump = new ArrayList();
            ArrayList componentCount = new ArrayList();
            while(ds.next()){
                
                Long currEngineType = Long.parseLong(ds.getValue("ENGINE_TYPE").toString());
                Double currAvgRam = Double.parseDouble(ds.getValue("AVG_RAM").toString());
                Double currAvgCpu = Double.parseDouble(ds.getValue("AVG_CPU").toString());
                Long currComponentCount = Long.parseLong(ds.getValue("COMPONENT_COUNT").toString());
                Double currAvgDumpCount = Double.parseDouble(ds.getValue("AVG_DUMP_COUNT").toString());
                Double currMaxRam = Double.parseDouble(ds.getValue("MAX_RAM").toString());
                Double currMaxCpu = Double.parseDouble(ds.getValue("MAX_CPU").toString());
                Long engineHealthStatus = Long.parseLong(ds.getValue("ENGINE_HEALTH_STATUS").toString());

                
                // The engine query sorts by ENGINE_TYPE, so all status rows of one type arrive
                // together. A change of type means the previous type's group is complete and can
                // be written out. A group type of 0 means no group has started yet.
                if(groupType != currEngineType) {
                    if(groupType != 0) {
                        healthPerformanceTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.ENGINE_MAPPING, groupType);
                        // The query returns one row per (type, status) with that subgroup's
                        // average and count. calculateAverage weights each subgroup's average by
                        // its count to get the average for the whole type.
                        engineJSON.put("avg_ram_usage", calculateAverage(avgRam,componentCount));
                        engineJSON.put("avg_cpu_usage", calculateAverage(avgCpu,componentCount));
                        engineJSON.put("max_cpu_usage", maxCpu);
                        engineJSON.put("max_ram_usage", maxRam);
                        engineJSON.put("avg_dump_count", calculateAverage(avgDump, componentCount));
                        healthJSON.put(healthPerformanceTypeName, engineJSON);
                        edrIncidentTrackerProperties.put(healthPerformanceTypeName, engineJSON);
                    }
                    groupType = currEngineType;
                    engineJSON = new JSONObject();
                    engineJSON.put("good_count", 0);
                    engineJSON.put("bad_count", 0);
                    engineJSON.put("v_bad_count", 0);
                    maxRam = 0.0; 
                    maxCpu = 0.0;
                    avgCpu = new ArrayList();
                    avgRam = new ArrayList();
                    avgDump = new ArrayList();
                    componentCount = new ArrayList();
                }

                // Each status row fills one counter, and rows of any status other than GOOD or BAD
                // go to v_bad_count. UNKNOWN status rows never arrive because the query excludes
                // them.
                if(engineHealthStatus == EDRHealthTrackingConstants.GOOD_ENGINE_SCORE){
                    engineJSON.put("good_count",ds.getValue("COMPONENT_COUNT"));
                }
                else if(engineHealthStatus == EDRHealthTrackingConstants.BAD_ENGINE_SCORE){
                    engineJSON.put("bad_count",ds.getValue("COMPONENT_COUNT"));
                }
                else{
                    engineJSON.put("v_bad_count",ds.getValue("COMPONENT_COUNT"));
                }
                // The four lists stay index-aligned: entry i of each average list belongs with
                // componentCount entry i. calculateAverage depends on this.
                componentCount.add(currComponentCount);
                avgCpu.add(currAvgCpu);
                avgRam.add(currAvgRam);
                avgDump.add(currAvgDumpCount);
                // The type's maximum is the largest subgroup maximum, for example 40.0 and 75.5
                // give 75.5. It starts again at 0.0 for each new type.
                maxRam = Math.max(maxRam, currMaxRam);
                maxCpu =  Math.max(maxCpu,currMaxCpu); 
                
            }
            // For last group
            if(groupType != 0) {
                healthPerformanceTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.ENGINE_MAPPING, groupType);
                engineJSON.put("avg_ram_usage", calculateAverage(avgRam,componentCount));
                engineJSON.put("avg_cpu_usage", calculateAverage(avgCpu,componentCount));
                engineJSON.put("max_cpu_usage", maxCpu);
                engineJSON.put("max_ram_usage", maxRam);
                engineJSON.put("avg_dump_count", calculateAverage(avgDump, componentCount));
                healthJSON.put(healthPerformanceTypeName, engineJSON);
                edrIncidentTrackerProperties.put(healthPerformanceTypeName, engineJSON);
            }

            // Queue Health
            sq = getComponentQueueHealthTrackingSQ();
            // Queue summaries use the same sorted, two-level grouping as engines, with lag and
            // directory count in place of CPU, RAM and dumps.
            ds = DMDataSetWrapper.executeQuery(sq);
            
            JSONObject queueHealthJSON = null;
            String queueTypeName = null;
            groupType = 0L;
            Double maxLag = 0.0;
            ArrayList avgLag = new ArrayList();
            ArrayList avgFileDirectoryCount = new ArrayList();
            componentCount = new ArrayList();
            while(ds.next()){
                Long currQueueType = Long.parseLong(ds.getValue("QUEUE_TYPE").toString());
                Double currAvgLag = Double.parseDouble(ds.getValue("AVG_LAG").toString());
                Double currMaxLag = Double.parseDouble(ds.getValue("MAX_LAG").toString());
                Double currAvgFileDirectoryCount = Double.parseDouble(ds.getValue("AVG_FILE_DIR_COUNT").toString());
                Long currComponentCount = Long.parseLong(ds.getValue("COMPONENT_COUNT").toString());
                Long queueHealthStatus = Long.parseLong(ds.getValue("QUEUE_HEALTH_STATUS").toString());
                
                // A change of QUEUE_TYPE closes the previous queue group and starts a new one,
                // reset in the same way as an engine group.
                if(groupType != currQueueType) {
                    if(groupType != 0) {
                        queueTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.QUEUE_MAPPING, groupType);
                        queueHealthJSON.put("avg_lag", calculateAverage(avgLag,componentCount));
                        queueHealthJSON.put("max_lag", maxLag);
                        queueHealthJSON.put("avg_dir_count", calculateAverage(avgFileDirectoryCount, componentCount));
                        
                        healthJSON.put(queueTypeName, queueHealthJSON);
                        edrIncidentTrackerProperties.put(queueTypeName, queueHealthJSON);
                    }
                    groupType = currQueueType;
                    queueHealthJSON = new JSONObject();
                    queueHealthJSON.put("good_count", 0);
                    queueHealthJSON.put("bad_count", 0);
                    queueHealthJSON.put("v_bad_count", 0);  
                    componentCount = new ArrayList();
                    maxLag = 0.0;
                    avgLag = new ArrayList();
                    avgFileDirectoryCount = new ArrayList();
                }

                // Counts are bucketed by queue status the same way as for engines, with every
                // status other than GOOD or BAD counted as v_bad_count.
                if(queueHealthStatus == EDRHealthTrackingConstants.GOOD_QUEUE_SCORE){
                    queueHealthJSON.put("good_count",ds.getValue("COMPONENT_COUNT"));
                }
                else if(queueHealthStatus == EDRHealthTrackingConstants.BAD_QUEUE_SCORE){
                    queueHealthJSON.put("bad_count",ds.getValue("COMPONENT_COUNT"));
                }
                else{
                    queueHealthJSON.put("v_bad_count",ds.getValue("COMPONENT_COUNT"));
                }
				componentCount.add(currComponentCount);
                avgLag.add(currAvgLag);
                avgFileDirectoryCount.add(currAvgFileDirectoryCount);
                maxLag = Math.max(maxLag, currMaxLag);
                
            }
            // For last group
            if(groupType != 0) {
                queueTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.QUEUE_MAPPING, groupType);
                queueHealthJSON.put("avg_lag", calculateAverage(avgLag,componentCount));
                queueHealthJSON.put("max_lag", maxLag);
                queueHealthJSON.put("avg_dir_count", calculateAverage(avgFileDirectoryCount, componentCount));
                healthJSON.put(queueTypeName, queueHealthJSON);
                edrIncidentTrackerProperties.put(queueTypeName, queueHealthJSON);
            }

            // CleanUp Telemetry
            sq = getComponentTelemetryHealthTrackingSQ();
            // Always added to the result, even when the query fails to fill it.
            JSONObject telemetryHealthJSON = new JSONObject();
            
            ds = DMDataSetWrapper.executeQuery(sq);
            // An aggregate with no GROUP BY returns one row even when nothing matches, with SQL
            // nulls. org.json's put removes a key when given a null value, so an empty day leaves
            // the telemetry object with no keys.
            if(ds.next()){
                telemetryHealthJSON.put("avg_cleanup_time", ds.getValue("AVG_CLEANUP_TIME"));
                telemetryHealthJSON.put("max_cleanup_time", ds.getValue("MAX_CLEANUP_TIME"));
                telemetryHealthJSON.put("avg_db_size", ds.getValue("AVG_DB_SIZE"));
            }

            // Stalled Driver State
            sq = getComponentDriverHealthSQ();
            // Rows come back one per distinct crash address, sorted by how many components
            // reported it, highest first.
            ds = DMDataSetWrapper.executeQuery(sq);
            
            // The total adds up every address's count, not only the first three.
            Long totalStalledState = 0L;
            int count = 0 ;
            // Take only top 3 addresses.
            String driverAddressConcatString = "";
          
            while(ds.next()) {
                // Because of the descending sort, the first three rows are the three most frequent
                // addresses. For counts a:5, b:2, c:1, d:1 the total becomes 9 and the list
                // becomes "a,b,c".
                if (count < 3) {
					Object driverCrashAddrObj = ds.getValue("DRIVER_CRASH_ADDRESS");
					// A null address value would add an empty entry between commas instead of the
					// text "null".
					String driverCrashAddrStr = Objects.nonNull(driverCrashAddrObj) ? (String) driverCrashAddrObj : "" ;
                    driverAddressConcatString += driverCrashAddrStr + ",";
                    
                }
                count++;
                totalStalledState += Long.parseLong(ds.getValue("DRIVER_STALLED_STATE_COUNT").toString());
            }

            // Removes the comma the loop leaves after the last address; with no rows the string
            // stays empty.
            if(driverAddressConcatString != "" && driverAddressConcatString.charAt(driverAddressConcatString.length()-1)==','){
                    driverAddressConcatString = driverAddressConcatString.substring(0,driverAddressConcatString.length()-1);
            }


            JSONObject driverHealthJSON = new JSONObject();
            driverHealthJSON.put("stalled_device_count",totalStalledState);
            driverHealthJSON.put("top3_stalled_adrs",driverAddressConcatString);
            // TelemetryHealth and DriverHealth go into both outputs as JSONObjects; the next-gen
            // entry in the Properties is written as a string by getNextGenAVMetricJSON.
            healthJSON.put("TelemetryHealth", telemetryHealthJSON);
            edrIncidentTrackerProperties.put("TelemetryHealth", telemetryHealthJSON);
            healthJSON.put("DriverHealth",driverHealthJSON);
            edrIncidentTrackerProperties.put("DriverHealth",driverHealthJSON);
            // getNextGenAVMetricJSON catches its own failures and returns an empty object, so this
            // key is always set once execution gets here.
            healthJSON.put("nextGenAVMetrics",getNextGenAVMetricJSON(edrIncidentTrackerProperties));            
            
        }
        catch(Exception exp)
        {
            // Any exception before this point leaves the later sections out of both outputs. The
            // engine and queue entries already added stay.
            EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, "Exception occurred in EDRHealthTrackingHandler", exp);
        }
        return healthJSON;
    }
    
    // Used for EDRIncidentTracker 
    private void getNextGenAVMetric(Properties edrIncidentTrackerProperties) {
        try {
            SelectQuery selectQuery = getNextGenMetricsSQ();
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            JSONObject nextGenMetricsJson = new JSONObject();
            while (ds.next()) {
                nextGenMetricsJson.put("Version", ds.getValue("VERSION")); 
                nextGenMetricsJson.put("clp_rule_version", ds.getValue("CLP_RULE_VERSION"));
                nextGenMetricsJson.put("mc_enabled_count", ds.getValue("MC_ENABLED"));
                nextGenMetricsJson.put("mc_disabled_count", ds.getValue("MC_DISABLED"));
                nextGenMetricsJson.put("mc_total_count", ds.getValue("MC_TOTAL"));
                nextGenMetricsJson.put("avg_exe_scanned_count", ds.getValue("AVG_EXE_SCANNED"));
                nextGenMetricsJson.put("max_exe_scanned_count", ds.getValue("MAX_EXE_SCANNED"));
                nextGenMetricsJson.put("total_exe_scanned_count", ds.getValue("TOTAL_EXE_SCANNED"));
                nextGenMetricsJson.put("avg_malware_nb_count", ds.getValue("AVG_MALWARE_NB_COUNT"));
                nextGenMetricsJson.put("max_malware_nb_count", ds.getValue("MAX_MALWARE_NB_COUNT"));
                nextGenMetricsJson.put("total_malware_nb_count", ds.getValue("TOTAL_MALWARE_NB_COUNT"));
                nextGenMetricsJson.put("avg_behaviour_count", ds.getValue("AVG_BEHAVIOUR_COUNT"));
                nextGenMetricsJson.put("max_behaviour_count", ds.getValue("MAX_BEHAVIOUR_COUNT"));
                nextGenMetricsJson.put("total_behaviour_count", ds.getValue("TOTAL_BEHAVIOUR_COUNT"));
                nextGenMetricsJson.put("total_behaviour_count_in_current_day", ds.getValue("TOTAL_BEHAVIOUR_COUNT_IN_CURRENT_DAY"));
                nextGenMetricsJson.put("avg_behaviour_count_in_current_day", ds.getValue("AVG_BEHAVIOUR_COUNT_IN_CURRENT_DAY"));
                nextGenMetricsJson.put("max_behaviour_count_in_current_day", ds.getValue("MAX_BEHAVIOUR_COUNT_IN_CURRENT_DAY"));
            }

            edrIncidentTrackerProperties.put("nextGenAVMetrics",nextGenMetricsJson.toString());

        } catch (Exception exception) {
            EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, "Exception while closing connection in getNextGenAVMetric", exception);
        }
    }
    
    /**
     * Runs the same engine, queue, telemetry and driver aggregation as getHealthTrackingJSON, but
     * writes the results only into the Properties passed in. No next-gen metrics are written.
     */
    public Properties populateHealthTrackingData(Properties edrIncidentTrackerProperties) {
        // Results reach the caller through edrIncidentTrackerProperties; this object is returned
        // as created, with nothing added to it.
        Properties healthProperties = new Properties();
        try
        {
            SelectQuery sq = getComponentEngineHealthTrackingSQ();
            
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
            
            Long groupType = 0L;
            JSONObject engineJSON = null;
            String healthPerformanceTypeName = null;
            Double maxRam = 0.0, maxCpu = 0.0;
            ArrayList avgCpu = new ArrayList();
            ArrayList avgRam = new ArrayList();
            ArrayList avgDump = new ArrayList();
            ArrayList componentCount = new ArrayList();
            while(ds.next()){
                
                Long currEngineType = Long.parseLong(ds.getValue("ENGINE_TYPE").toString());
                Double currAvgRam = Double.parseDouble(ds.getValue("AVG_RAM").toString());
                Double currAvgCpu = Double.parseDouble(ds.getValue("AVG_CPU").toString());
                Long currComponentCount = Long.parseLong(ds.getValue("COMPONENT_COUNT").toString());
                Double currAvgDumpCount = Double.parseDouble(ds.getValue("AVG_DUMP_COUNT").toString());
                Double currMaxRam = Double.parseDouble(ds.getValue("MAX_RAM").toString());
                Double currMaxCpu = Double.parseDouble(ds.getValue("MAX_CPU").toString());
                Long engineHealthStatus = Long.parseLong(ds.getValue("ENGINE_HEALTH_STATUS").toString());

                
                if(groupType != currEngineType) {
                    if(groupType != 0) {
                        healthPerformanceTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.ENGINE_MAPPING, groupType);
                        engineJSON.put("avg_ram_usage", calculateAverage(avgRam,componentCount));
                        engineJSON.put("avg_cpu_usage", calculateAverage(avgCpu,componentCount));
                        engineJSON.put("max_cpu_usage", maxCpu);
                        engineJSON.put("max_ram_usage", maxRam);
                        engineJSON.put("avg_dump_count", calculateAverage(avgDump, componentCount));
                        // Engine and queue entries are stored as JSONObjects, while the telemetry
                        // and driver entries further down are stored as their string forms.
                        edrIncidentTrackerProperties.put(healthPerformanceTypeName, engineJSON);
                        
                    }
                    groupType = currEngineType;
                    engineJSON = new JSONObject();
                    engineJSON.put("good_count", 0);
                    engineJSON.put("bad_count", 0);
                    engineJSON.put("v_bad_count", 0);
                    maxRam = 0.0; 
                    maxCpu = 0.0;
                    avgCpu = new ArrayList();
                    avgRam = new ArrayList();
                    avgDump = new ArrayList();
                    componentCount = new ArrayList();
                }

                if(engineHealthStatus == EDRHealthTrackingConstants.GOOD_ENGINE_SCORE){
                    engineJSON.put("good_count",ds.getValue("COMPONENT_COUNT"));
                }
                else if(engineHealthStatus == EDRHealthTrackingConstants.BAD_ENGINE_SCORE){
                    engineJSON.put("bad_count",ds.getValue("COMPONENT_COUNT"));
                }
                else{
                    engineJSON.put("v_bad_count",ds.getValue("COMPONENT_COUNT"));
                }
                componentCount.add(currComponentCount);
                avgCpu.add(currAvgCpu);
                avgRam.add(currAvgRam);
                avgDump.add(currAvgDumpCount);
                maxRam = Math.max(maxRam, currMaxRam);
                maxCpu =  Math.max(maxCpu,currMaxCpu); 
                
            }
            // For last group
            if(groupType != 0) {
                healthPerformanceTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.ENGINE_MAPPING, groupType);
                engineJSON.put("avg_ram_usage", calculateAverage(avgRam,componentCount));
                engineJSON.put("avg_cpu_usage", calculateAverage(avgCpu,componentCount));
                engineJSON.put("max_cpu_usage", maxCpu);
                engineJSON.put("max_ram_usage", maxRam);
                engineJSON.put("avg_dump_count", calculateAverage(avgDump, componentCount));
                
                edrIncidentTrackerProperties.put(healthPerformanceTypeName, engineJSON);
            }

            // Queue Health
            sq = getComponentQueueHealthTrackingSQ();
            ds = DMDataSetWrapper.executeQuery(sq);
            
            JSONObject queueHealthJSON = null;
            String queueTypeName = null;
            groupType = 0L;
            Double maxLag = 0.0;
            ArrayList avgLag = new ArrayList();
            ArrayList avgFileDirectoryCount = new ArrayList();
            componentCount = new ArrayList();
            while(ds.next()){
                Long currQueueType = Long.parseLong(ds.getValue("QUEUE_TYPE").toString());
                Double currAvgLag = Double.parseDouble(ds.getValue("AVG_LAG").toString());
                Double currMaxLag = Double.parseDouble(ds.getValue("MAX_LAG").toString());
                Double currAvgFileDirectoryCount = Double.parseDouble(ds.getValue("AVG_FILE_DIR_COUNT").toString());
                Long currComponentCount = Long.parseLong(ds.getValue("COMPONENT_COUNT").toString());
                Long queueHealthStatus = Long.parseLong(ds.getValue("QUEUE_HEALTH_STATUS").toString());
                
                if(groupType != currQueueType) {
                    if(groupType != 0) {
                        queueTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.QUEUE_MAPPING, groupType);
                        queueHealthJSON.put("avg_lag", calculateAverage(avgLag,componentCount));
                        queueHealthJSON.put("max_lag", maxLag);
                        queueHealthJSON.put("avg_dir_count", calculateAverage(avgFileDirectoryCount, componentCount));
                        
                        edrIncidentTrackerProperties.put(queueTypeName, queueHealthJSON);
                    }
                    groupType = currQueueType;
                    queueHealthJSON = new JSONObject();
                    queueHealthJSON.put("good_count", 0);
                    queueHealthJSON.put("bad_count", 0);
                    queueHealthJSON.put("v_bad_count", 0);  
                    componentCount = new ArrayList();
                    maxLag = 0.0;
                    avgLag = new ArrayList();
                    avgFileDirectoryCount = new ArrayList();
                }

                if(queueHealthStatus == EDRHealthTrackingConstants.GOOD_QUEUE_SCORE){
                    queueHealthJSON.put("good_count",ds.getValue("COMPONENT_COUNT"));
                }
                else if(queueHealthStatus == EDRHealthTrackingConstants.BAD_QUEUE_SCORE){
                    queueHealthJSON.put("bad_count",ds.getValue("COMPONENT_COUNT"));
                }
                else{
                    queueHealthJSON.put("v_bad_count",ds.getValue("COMPONENT_COUNT"));
                }
				componentCount.add(currComponentCount);
                avgLag.add(currAvgLag);
                avgFileDirectoryCount.add(currAvgFileDirectoryCount);
                maxLag = Math.max(maxLag, currMaxLag);
                
            }
            // For last group
            if(groupType != 0) {
                queueTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.QUEUE_MAPPING, groupType);
                queueHealthJSON.put("avg_lag", calculateAverage(avgLag,componentCount));
                queueHealthJSON.put("max_lag", maxLag);
                queueHealthJSON.put("avg_dir_count", calculateAverage(avgFileDirectoryCount, componentCount));
                edrIncidentTrackerProperties.put(queueTypeName, queueHealthJSON);
            }

            // CleanUp Telemetry
            sq = getComponentTelemetryHealthTrackingSQ();
            JSONObject telemetryHealthJSON = new JSONObject();
            
            ds = DMDataSetWrapper.executeQuery(sq);
            if(ds.next()){
                telemetryHealthJSON.put("avg_cleanup_time", ds.getValue("AVG_CLEANUP_TIME"));
                telemetryHealthJSON.put("max_cleanup_time", ds.getValue("MAX_CLEANUP_TIME"));
                telemetryHealthJSON.put("avg_db_size", ds.getValue("AVG_DB_SIZE"));
            }

            // Stalled Driver State
            sq = getComponentDriverHealthSQ();
            ds = DMDataSetWrapper.executeQuery(sq);
            
            Long totalStalledState = 0L;
            int count = 0 ;
            // Take only top 3 addresses.
            String driverAddressConcatString = "";
          
            while(ds.next()) {
                if (count < 3) {
                    driverAddressConcatString += (String) ds.getValue("DRIVER_CRASH_ADDRESS") + ",";
                    
                }
                count++;
                totalStalledState += Long.parseLong(ds.getValue("DRIVER_STALLED_STATE_COUNT").toString());
            }

            if(driverAddressConcatString != "" && driverAddressConcatString.charAt(driverAddressConcatString.length()-1)==','){
                    driverAddressConcatString = driverAddressConcatString.substring(0,driverAddressConcatString.length()-1);
            }


            JSONObject driverHealthJSON = new JSONObject();
            driverHealthJSON.put("stalled_device_count",totalStalledState);
            driverHealthJSON.put("top3_stalled_adrs",driverAddressConcatString);
            // Stored with toString, so readers of these two keys get JSON text rather than a
            // JSONObject.
            edrIncidentTrackerProperties.put("TelemetryHealth", telemetryHealthJSON.toString());
            edrIncidentTrackerProperties.put("DriverHealth",driverHealthJSON.toString());
            
        }
        catch(Exception exp)
        {
            EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, "Exception occurred in EDRHealthTrackingHandler", exp);
        }
        // Exceptions are logged above and the method still returns, so a failure shows only as
        // keys missing from the argument.
        return healthProperties;
    }
    
    /**
     * Copies the single aggregate row of the next-gen query into a JSON object. The same data goes
     * into the caller's Properties as text under nextGenAVMetrics.
     */
    private JSONObject getNextGenAVMetricJSON(Properties edrIncidentTrackerProperties) {
        JSONObject ngavMetricJSON = new JSONObject();
        try {
            SelectQuery selectQuery = getNextGenMetricsSQ();
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            JSONObject nextGenMetricsJson = new JSONObject();
            // The query has aggregates and no GROUP BY, so it yields at most one row. The loop
            // therefore fills each key at most once.
            while (ds.next()) {
                nextGenMetricsJson.put("Version", ds.getValue("VERSION")); 
                nextGenMetricsJson.put("clp_rule_version", ds.getValue("CLP_RULE_VERSION"));
                nextGenMetricsJson.put("mc_enabled_count", ds.getValue("MC_ENABLED"));
                nextGenMetricsJson.put("mc_disabled_count", ds.getValue("MC_DISABLED"));
                nextGenMetricsJson.put("mc_total_count", ds.getValue("MC_TOTAL"));
                nextGenMetricsJson.put("avg_exe_scanned_count", ds.getValue("AVG_EXE_SCANNED"));
                nextGenMetricsJson.put("max_exe_scanned_count", ds.getValue("MAX_EXE_SCANNED"));
                nextGenMetricsJson.put("total_exe_scanned_count", ds.getValue("TOTAL_EXE_SCANNED"));
                nextGenMetricsJson.put("avg_malware_nb_count", ds.getValue("AVG_MALWARE_NB_COUNT"));
                nextGenMetricsJson.put("max_malware_nb_count", ds.getValue("MAX_MALWARE_NB_COUNT"));
                nextGenMetricsJson.put("total_malware_nb_count", ds.getValue("TOTAL_MALWARE_NB_COUNT"));
                nextGenMetricsJson.put("avg_behaviour_count", ds.getValue("AVG_BEHAVIOUR_COUNT"));
                nextGenMetricsJson.put("max_behaviour_count", ds.getValue("MAX_BEHAVIOUR_COUNT"));
                nextGenMetricsJson.put("total_behaviour_count", ds.getValue("TOTAL_BEHAVIOUR_COUNT"));
                nextGenMetricsJson.put("total_behaviour_count_in_current_day", ds.getValue("TOTAL_BEHAVIOUR_COUNT_IN_CURRENT_DAY"));
                nextGenMetricsJson.put("avg_behaviour_count_in_current_day", ds.getValue("AVG_BEHAVIOUR_COUNT_IN_CURRENT_DAY"));
                nextGenMetricsJson.put("max_behaviour_count_in_current_day", ds.getValue("MAX_BEHAVIOUR_COUNT_IN_CURRENT_DAY"));
            }

            // Assigned only after every column was read, so a failure part-way returns the empty
            // object made at the start instead of a partial one.
            ngavMetricJSON = nextGenMetricsJson;
            edrIncidentTrackerProperties.put("nextGenAVMetrics",nextGenMetricsJson.toString());

        } catch (Exception exception) {
            EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, "Exception while closing connection in getNextGenAVMetric", exception);
        }
        return ngavMetricJSON;
    }
    
    /**
     * Counts telemetry rows per distinct non-null DRIVER_CRASH_ADDRESS, most frequent first. The
     * count is over the address column itself, so it equals the number of components sharing that
     * address.
     */
    private SelectQuery getComponentDriverHealthSQ() {
        
        SelectQuery sq = new SelectQueryImpl(Table.getTable("EDRComponentTelemetry"));
        Column driverCrashAddress = new Column("EDRComponentTelemetry", "DRIVER_CRASH_ADDRESS");
        Column stalledStateCount = driverCrashAddress.count();
        stalledStateCount.setColumnAlias("DRIVER_STALLED_STATE_COUNT");
        sq.addSelectColumn(stalledStateCount);
        sq.addSelectColumn(driverCrashAddress);
        
        List groupByListColumns = new ArrayList();
        groupByListColumns.add(driverCrashAddress);
        GroupByClause groupByDriverCrashAddress = new GroupByClause(groupByListColumns);
        sq.setGroupByClause(groupByDriverCrashAddress);
        // The descending sort is what lets the callers treat their first three rows as the top
        // three addresses.
        sq.addSortColumn(new SortColumn(stalledStateCount, false));
        sq.setCriteria(new Criteria(new Column("EDRComponentTelemetry", "DRIVER_CRASH_ADDRESS"), null, QueryConstants.NOT_EQUAL));
        
        return sq;
    }
    
    /**
     * Produces one summary row over the telemetry of components whose info row shows contact
     * within the last 24 hours. Both bounds are strict: now minus one day < LAST_CONTACT_TIME <
     * now.
     */
    private SelectQuery getComponentTelemetryHealthTrackingSQ(){
        long currentTime = SyMUtil.getCurrentTime();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("EDRComponentTelemetry"));
       
        Column avgCleanUpTimeTaken = new Column("EDRComponentTelemetry", "AVG_CLEANUP_TIME").average();
        Column maxCleanUpTimeTaken = new Column("EDRComponentTelemetry", "MAX_CLEANUP_TIME").maximum();
        Column avgDbUsedSize = new Column("EDRComponentTelemetry", "DB_SPACE").average();
        
        avgCleanUpTimeTaken.setColumnAlias("AVG_CLEANUP_TIME");
        maxCleanUpTimeTaken.setColumnAlias("MAX_CLEANUP_TIME");
        avgDbUsedSize.setColumnAlias("AVG_DB_SIZE");

        sq.addSelectColumn(avgCleanUpTimeTaken);
        sq.addSelectColumn(maxCleanUpTimeTaken);
        sq.addSelectColumn(avgDbUsedSize);

        // The inner join drops telemetry rows that have no info row, so a component that only ever
        // reported a stalled driver is left out of these averages.
        sq.addJoin(new Join("EDRComponentTelemetry", "EDRComponentHealthTrackingInfo", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));

        Criteria currentTimeCriteria = new Criteria(new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"),currentTime , QueryConstants.LESS_THAN);
        Criteria previousTimeCriteria = new Criteria(new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), getPreviousDay(currentTime) , QueryConstants.GREATER_THAN);
        
        sq.setCriteria(currentTimeCriteria.and(previousTimeCriteria));
        return sq;
    }
    
    /**
     * Returns one row per (QUEUE_TYPE, QUEUE_HEALTH_STATUS) for components contacted in the last
     * 24 hours, with average lag, maximum lag, average directory count and the number of
     * components.
     */
    private SelectQuery getComponentQueueHealthTrackingSQ() {
        
        long currentTime = SyMUtil.getCurrentTime();
        
        SelectQuery sq = new SelectQueryImpl(Table.getTable("EDRComponentQueueHealth"));
        Column queueTypeColumn = new Column("EDRComponentQueueHealth", "QUEUE_TYPE");
        Column componentId = new Column("EDRComponentHealthTrackingInfo", "COMPONENT_ID");
        Column queueHealthStatus = new Column("EDRComponentQueueHealth", "QUEUE_HEALTH_STATUS");
        
        List groupByListColumns = new ArrayList();
        groupByListColumns.add(queueTypeColumn);
        groupByListColumns.add(queueHealthStatus);
        
        Column avgFileDirectoryCount = new Column("EDRComponentQueueHealth","FILE_DIRECTORY_COUNT").average();
        Column avgLag = new Column("EDRComponentQueueHealth", "AVG_LAG").average();
        Column maxLag = new Column("EDRComponentQueueHealth", "MAX_LAG").maximum();
        // COUNT on the status column counts the rows in each group, and each component has at most
        // one row per queue type. The result is used as the component count.
        Column queueHealthStatusCount = queueHealthStatus.count();
        GroupByClause groupByType = new GroupByClause(groupByListColumns);
        
        avgLag.setColumnAlias("AVG_LAG");
        maxLag.setColumnAlias("MAX_LAG");
        avgFileDirectoryCount.setColumnAlias("AVG_FILE_DIR_COUNT");
        queueHealthStatusCount.setColumnAlias("COMPONENT_COUNT");
        
        sq.addSelectColumn(queueTypeColumn);
        sq.addSelectColumn(avgFileDirectoryCount);
        sq.addSelectColumn(avgLag);
        sq.addSelectColumn(maxLag);
        sq.addSelectColumn(queueHealthStatus);
        sq.addSelectColumn(queueHealthStatusCount);
        // Sorting by type is required: the summary loops close a group whenever the type changes,
        // so an unsorted result would split a type into several entries.
        sq.addSortColumn(new SortColumn(queueTypeColumn, true));
        sq.setGroupByClause(groupByType);
        
        sq.addJoin(new Join("EDRComponentQueueHealth", "EDRComponentHealthTrackingInfo", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));

        Criteria currentTimeCriteria = new Criteria(new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"),currentTime , QueryConstants.LESS_THAN);
        Criteria previousTimeCriteria = new Criteria(new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), getPreviousDay(currentTime) , QueryConstants.GREATER_THAN);
        // Queues with UNKNOWN status are excluded, so they affect neither the counts nor the
        // averages.
        Criteria unknownQueueHealthStatusCriteria = new Criteria(new Column("EDRComponentQueueHealth", "QUEUE_HEALTH_STATUS"), EDRHealthTrackingConstants.UNKNOWN_QUEUE_SCORE , QueryConstants.NOT_EQUAL);
        
        sq.setCriteria(currentTimeCriteria.and(previousTimeCriteria).and(unknownQueueHealthStatusCriteria));
        
        return sq;
    }
    
    
    /**
     * Returns one row per (ENGINE_TYPE, ENGINE_HEALTH_STATUS) for components contacted in the last
     * 24 hours. The rows carry average and maximum CPU and RAM, average dump count and the
     * component count, sorted by type for the grouping loops.
     */
    private SelectQuery getComponentEngineHealthTrackingSQ() {
        
        long currentTime = SyMUtil.getCurrentTime();
        
        SelectQuery sq = new SelectQueryImpl(Table.getTable("EDRComponentEngineHealth"));
        Column componentId = new Column("EDRComponentHealthTrackingInfo", "COMPONENT_ID");
        Column typeColumn = new Column("EDRComponentEngineHealth", "ENGINE_TYPE");
        Column engineHealthStatus = new Column("EDRComponentEngineHealth", "ENGINE_HEALTH_STATUS");
            
        List groupByListColumns = new ArrayList();
        groupByListColumns.add(typeColumn);
        groupByListColumns.add(engineHealthStatus);
        
        Column avgCPU = new Column("EDRComponentEngineHealth","AVG_CPU_USAGE").average();
        Column maxCPU = new Column("EDRComponentEngineHealth","MAX_CPU_USAGE").maximum();
        Column avgRAM = new Column("EDRComponentEngineHealth", "AVG_RAM_USAGE").average();
        Column maxRAM = new Column("EDRComponentEngineHealth", "MAX_RAM_USAGE").maximum();
        Column avgDumpCount = new Column("EDRComponentEngineHealth", "DUMP_COUNT").average();
        Column engineHealthStatusCount = engineHealthStatus.count();
        GroupByClause groupByType = new GroupByClause(groupByListColumns);
        
        avgCPU.setColumnAlias("AVG_CPU");
        maxCPU.setColumnAlias("MAX_CPU");
        avgRAM.setColumnAlias("AVG_RAM");
        maxRAM.setColumnAlias("MAX_RAM");
        avgDumpCount.setColumnAlias("AVG_DUMP_COUNT");
        engineHealthStatusCount.setColumnAlias("COMPONENT_COUNT");
        
        sq.addSelectColumn(typeColumn);
        sq.addSelectColumn(engineHealthStatus);
        sq.addSelectColumn(avgRAM);
        sq.addSelectColumn(avgCPU);
        sq.addSelectColumn(maxCPU);
        sq.addSelectColumn(maxRAM);
        sq.addSelectColumn(avgDumpCount);
        sq.addSelectColumn(engineHealthStatusCount);
        sq.addSortColumn(new SortColumn(typeColumn, true));
        sq.setGroupByClause(groupByType);
        
        sq.addJoin(new Join("EDRComponentEngineHealth", "EDRComponentHealthTrackingInfo", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
        
        Criteria currentTimeCriteria = new Criteria(new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"),currentTime , QueryConstants.LESS_THAN);
        Criteria previousTimeCriteria = new Criteria(new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), getPreviousDay(currentTime) , QueryConstants.GREATER_THAN);
        // Excludes engine rows with a null AVG_CPU_USAGE as well as UNKNOWN status rows.
        Criteria notNullCriteria = new Criteria(new Column("EDRComponentEngineHealth", "AVG_CPU_USAGE"), null , QueryConstants.NOT_EQUAL);
        Criteria unknownEngineHealthStatusCriteria = new Criteria(new Column("EDRComponentEngineHealth", "ENGINE_HEALTH_STATUS"), EDRHealthTrackingConstants.UNKNOWN_ENGINE_SCORE , QueryConstants.NOT_EQUAL);
        
        sq.setCriteria(currentTimeCriteria.and(previousTimeCriteria).and(notNullCriteria).and(unknownEngineHealthStatusCriteria));
        
        return sq;
    }
    
    /**
     * Aggregates the whole EDRNextGenAVMetrics table in one row, with no WHERE clause. Version, MC
     * status, scan, malware and total-behaviour figures cover every stored component regardless of
     * age. Only the *_IN_CURRENT_DAY figures are limited to rows modified in the last 24 hours.
     */
    private SelectQuery getNextGenMetricsSQ() {
        long currentTime = SyMUtil.getCurrentTime();
        SelectQuery nextGenMetricsSQ = new SelectQueryImpl(Table.getTable("EDRNextGenAVMetrics"));
    
        // Model version
        Column maxVersion = new Column("EDRNextGenAVMetrics", "VERSION_MODEL").maximum(); 
        
        //CLP LOADED RULE VERSION 
        Column maxCLPRuleVersion = new Column("EDRNextGenAVMetrics", "CLP_RULE_VERSION").maximum();
        
        // MC status
        Column mcTotalCount = new Column("EDRNextGenAVMetrics", "MC_STATUS").count();
        // MC_ENABLED sums 1 for each row with MC_STATUS 1, and MC_DISABLED sums 1 for each row
        // with 0. MC_TOTAL counts all non-null statuses, so for statuses 1, 1, 0, 2 the result is
        // enabled 2, disabled 1, total 4.
        CaseExpression mcEnableCe = new CaseExpression("MC_ENABLED");
        mcEnableCe.addWhen(new Criteria(Column.getColumn("EDRNextGenAVMetrics", "MC_STATUS"), 1, QueryConstants.EQUAL), 1);
        mcEnableCe.elseVal(0);
        Column mcEnabled = mcEnableCe.summation();
        CaseExpression mcDisableCe = new CaseExpression("MC_DISABLED");
        mcDisableCe.addWhen(new Criteria(Column.getColumn("EDRNextGenAVMetrics", "MC_STATUS"), 0, QueryConstants.EQUAL), 1);
        mcDisableCe.elseVal(0);
        Column mcDisabled = mcDisableCe.summation();
        
        // Exe Scanned Metrics
        Column avgExeScannedMLCount = new Column("EDRNextGenAVMetrics", "EXE_SCANNED_ML_COUNT").average();
        Column maxExeScannedMLCount = new Column("EDRNextGenAVMetrics", "EXE_SCANNED_ML_COUNT").maximum();
        // Despite the variable name, this is a SUM of the per-component counts, aliased
        // TOTAL_EXE_SCANNED.
        Column countExeScannedMLCount = new Column("EDRNextGenAVMetrics", "EXE_SCANNED_ML_COUNT").summation();
        
        // Malware Metrics
        Column avgMalwareNBCount = new Column("EDRNextGenAVMetrics", "MALWARE_NB_COUNT").average();
        Column maxMalwareNBCount = new Column("EDRNextGenAVMetrics", "MALWARE_NB_COUNT").maximum();
        Column totalMalwareNBCount = new Column("EDRNextGenAVMetrics", "MALWARE_NB_COUNT").summation();

        // Behaviour Metrics
        Column avgBehaviourCount = new Column("EDRNextGenAVMetrics","TOTAL_BEHAVIOURS_INSERTED").average();
        Column maxBehaviourCount = new Column("EDRNextGenAVMetrics","TOTAL_BEHAVIOURS_INSERTED").maximum();
        Column totalBehaviourCount = new Column("EDRNextGenAVMetrics","TOTAL_BEHAVIOURS_INSERTED").summation();
        
        // These criteria are not applied to the query. They only feed the CASE below, which
        // chooses which rows contribute to the current-day figures.
        Criteria currentTimeCriteria = new Criteria(new Column("EDRNextGenAVMetrics", "MODIFIED_TIME"),currentTime , QueryConstants.LESS_THAN);
        Criteria previousTimeCriteria = new Criteria(new Column("EDRNextGenAVMetrics", "MODIFIED_TIME"), getPreviousDay(currentTime) , QueryConstants.GREATER_THAN);
        Criteria behaviourCountInCurrentDayCri = currentTimeCriteria.and(previousTimeCriteria);
        
        // Without an else value, the CASE yields null for rows modified outside the window, and
        // SUM, AVG and MAX skip nulls. Rows of 10 (modified today) and 50 (older) therefore give
        // total 10, average 10, max 10.
        CaseExpression behaviourCountInCurrentDayCe = new CaseExpression("BEHAVIOUR_IN_CURRENT_DAY");
        behaviourCountInCurrentDayCe.addWhen(behaviourCountInCurrentDayCri,new Column("EDRNextGenAVMetrics", "TOTAL_BEHAVIOURS_INSERTED_CURRENT_DAY"));
        Column totalBehaviourCountInCurrentDay = behaviourCountInCurrentDayCe.summation();
        Column avgBehaviourCountInCurrentDay = behaviourCountInCurrentDayCe.average();
        Column maxBehaviourCountInCurrentDay = behaviourCountInCurrentDayCe.maximum();
        
        maxVersion.setColumnAlias("VERSION");
        maxCLPRuleVersion.setColumnAlias("CLP_RULE_VERSION");
        mcEnabled.setColumnAlias("MC_ENABLED");
        mcDisabled.setColumnAlias("MC_DISABLED");
        mcTotalCount.setColumnAlias("MC_TOTAL");
        avgExeScannedMLCount.setColumnAlias("AVG_EXE_SCANNED");
        maxExeScannedMLCount.setColumnAlias("MAX_EXE_SCANNED");
        countExeScannedMLCount.setColumnAlias("TOTAL_EXE_SCANNED");
        avgMalwareNBCount.setColumnAlias("AVG_MALWARE_NB_COUNT");
        maxMalwareNBCount.setColumnAlias("MAX_MALWARE_NB_COUNT");
        totalMalwareNBCount.setColumnAlias("TOTAL_MALWARE_NB_COUNT");
        avgBehaviourCount.setColumnAlias("AVG_BEHAVIOUR_COUNT");
        maxBehaviourCount.setColumnAlias("MAX_BEHAVIOUR_COUNT");
        totalBehaviourCount.setColumnAlias("TOTAL_BEHAVIOUR_COUNT");
        totalBehaviourCountInCurrentDay.setColumnAlias("TOTAL_BEHAVIOUR_COUNT_IN_CURRENT_DAY");
        avgBehaviourCountInCurrentDay.setColumnAlias("AVG_BEHAVIOUR_COUNT_IN_CURRENT_DAY");
        maxBehaviourCountInCurrentDay.setColumnAlias("MAX_BEHAVIOUR_COUNT_IN_CURRENT_DAY");
        
        nextGenMetricsSQ.addSelectColumn(maxVersion);
        nextGenMetricsSQ.addSelectColumn(maxCLPRuleVersion);
        nextGenMetricsSQ.addSelectColumn(mcEnabled);
        nextGenMetricsSQ.addSelectColumn(mcDisabled);
        nextGenMetricsSQ.addSelectColumn(mcTotalCount);
        nextGenMetricsSQ.addSelectColumn(avgExeScannedMLCount);
        nextGenMetricsSQ.addSelectColumn(maxExeScannedMLCount);
        nextGenMetricsSQ.addSelectColumn(countExeScannedMLCount);
        nextGenMetricsSQ.addSelectColumn(avgMalwareNBCount);
        nextGenMetricsSQ.addSelectColumn(maxMalwareNBCount);
        nextGenMetricsSQ.addSelectColumn(totalMalwareNBCount);
        nextGenMetricsSQ.addSelectColumn(avgBehaviourCount);
        nextGenMetricsSQ.addSelectColumn(maxBehaviourCount);
        nextGenMetricsSQ.addSelectColumn(totalBehaviourCount);
        nextGenMetricsSQ.addSelectColumn(totalBehaviourCountInCurrentDay);
        nextGenMetricsSQ.addSelectColumn(avgBehaviourCountInCurrentDay);
        nextGenMetricsSQ.addSelectColumn(maxBehaviourCountInCurrentDay);
        
        return nextGenMetricsSQ;
    }
    
    /**
     * Reads the info row of one component by id, returning an empty DataObject if there is none.
     * Any failure is rethrown as a new Exception that carries only a message, without the original
     * exception.
     */
    private DataObject checkIfHealthTrackingInfoExist(Long componentId) throws Exception{
        try{
            SelectQuery sq = new SelectQueryImpl(new Table("EDRComponentHealthTrackingInfo"));
            sq.addSelectColumn(new Column("EDRComponentHealthTrackingInfo", "*"));

            sq.setCriteria(new Criteria(new Column("EDRComponentHealthTrackingInfo", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));

            return SyMUtil.getPersistence().get(sq);
        } 
        catch (Exception e) {
                throw new Exception("Error finding Data in EDRComponentHealthTrackingInfo");
            }
    }
    
    /**
     * Start of the 24-hour window that every summary query compares against.
     */
    private long getPreviousDay(long currentTime){
        // 24*60*60*1000 is 86,400,000, which fits in an int, so the multiplication does not
        // overflow before widening to long.
        long milliSecondsInDay = 24*60*60*1000;
        return (currentTime - milliSecondsInDay);
    }
    
    /**
     * Weighted mean of subgroup averages: the sum of average × count divided by the sum of counts.
     * For averages 10 and 30 with counts 3 and 1 it gives (30 + 30) / 4 = 15.0. Empty lists or
     * all-zero counts give 0.0 / 0, which is NaN, not an exception.
     */
    private Double calculateAverage(ArrayList averages,ArrayList counts){
        Double result = 0.0;
        Long total = 0L;
        for(int i = 0; i<averages.size();i++){
            Double currAverage = Double.parseDouble(averages.get(i).toString());
            Long currCount = Long.parseLong(counts.get(i).toString());
            total += currCount;
            result += (currAverage * currCount);
        }
        return result/total;
    }

    /**
     * Method to get the EDRParam table data when PARAM_NAME is HEALTHTRACKING_CODE.
     *
     * @return DataObject
     */
    public DataObject getHealthTrackingParamInfo() throws Exception{
        // Returns every EDRParam row with this name; addOrUpdateHealthReport reads the first.
        Criteria healthTrackingParamCriteria = new Criteria(new Column("EDRParam", "PARAM_NAME"), "HEALTHTRACKING_CODE", QueryConstants.EQUAL);
        return SyMUtil.getPersistence().get("EDRParam", healthTrackingParamCriteria);
    }

    /**
     * This method is used to add or update health report received by the server
     * from the agent. 
     * 
     * @param message EDRMessage 
     */
    public void updateHealthReport(EDRMessage message){
        try {
            // Handles the flat report format, where the figures sit at the top level of the
            // message body. It keeps one EDRComponentHealth row per component and writes it
            // immediately.
            long componentId = message.componentId;
            Criteria componentIdCriteria = new Criteria(new Column("EDRComponentHealth", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("EDRComponentHealth", componentIdCriteria);
            if (DO.isEmpty()) {
                Row row = new Row("EDRComponentHealth");
                row.set("COMPONENT_ID", componentId);
                // Each usage figure is parsed from optString, so a missing avgCPU, maxCPU, avgRAM,
                // maxRAM or LocalDBSize throws NumberFormatException. That failure is logged
                // below, and no row is added or changed.
                row.set("AVG_CPU_USAGE", Double.parseDouble(message.messageBody.optString("avgCPU")));
                row.set("MAX_CPU_USAGE", Double.parseDouble(message.messageBody.optString("maxCPU")));
                row.set("AVG_RAM_USAGE", Double.parseDouble(message.messageBody.optString("avgRAM")));
                row.set("MAX_RAM_USAGE", Double.parseDouble(message.messageBody.optString("maxRAM")));
                row.set("DB_SIZE_USAGE", Double.parseDouble(message.messageBody.optString("LocalDBSize")));
                // optLong stores 0 when ReportingTime is absent, which falls outside
                // getHealthTrackingSQ's 24-hour window.
                row.set("LAST_CONTACT_TIME", message.messageBody.optLong("ReportingTime"));
                row.set("BSOD_COUNT", message.messageBody.optInt("bsodCount"));
                row.set("AGENT_CRASH_COUNT", message.messageBody.optInt("agentCrashCount"));
    
                DO.addRow(row);
                SyMUtil.getPersistence().add(DO);
            } else {
                Row row = DO.getRow("EDRComponentHealth"); 
                row.set("AVG_CPU_USAGE", Double.parseDouble(message.messageBody.optString("avgCPU")));
                row.set("MAX_CPU_USAGE", Double.parseDouble(message.messageBody.optString("maxCPU")));
                row.set("AVG_RAM_USAGE", Double.parseDouble(message.messageBody.optString("avgRAM")));
                row.set("MAX_RAM_USAGE", Double.parseDouble(message.messageBody.optString("maxRAM")));
                row.set("DB_SIZE_USAGE", Double.parseDouble(message.messageBody.optString("LocalDBSize")));
                row.set("LAST_CONTACT_TIME", message.messageBody.optLong("ReportingTime"));
                row.set("BSOD_COUNT", message.messageBody.optInt("bsodCount"));
                row.set("AGENT_CRASH_COUNT", message.messageBody.optInt("agentCrashCount"));
    
                DO.updateRow(row);
                SyMUtil.getPersistence().update(DO);
            }
            
        } catch (Exception exp) {
            EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, "Exception occurred in EDRHealthTrackingHandler", exp);
        }
    }

    /**
     * Reads the single aggregate row of the flat EDRComponentHealth table into a Properties
     * object. The keys cover average and maximum CPU and RAM, average database size, and total
     * BSOD and agent-crash counts.
     */
    public Properties getHealthTrackingDataTemp(){
        Properties healthProperties = new Properties();
        try
        {
            SelectQuery sq = getHealthTrackingSQ();
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
            // The query has no GROUP BY, so at most one row comes back.
            while(ds.next()){

                // Properties rejects null values. If no component reported in the window, the
                // aggregates are null and the first put throws; the catch logs it, and the empty
                // object is returned.
                healthProperties.put("average_ram_usage",(Double)ds.getValue("AVG_RAM"));
                healthProperties.put("average_cpu_usage",(Double)ds.getValue("AVG_CPU"));
                healthProperties.put("maximum_cpu_usage",(Double)ds.getValue("MAX_CPU"));
                healthProperties.put("maximum_ram_usage",(Double)ds.getValue("MAX_RAM"));
                healthProperties.put("database_size",(Double)ds.getValue("DB_SIZE"));
                healthProperties.put("bsod_count",(Integer)ds.getValue("BSOD_COUNT"));
                healthProperties.put("agent_crash_count",(Integer)ds.getValue("CRASH_COUNT"));
                
            }
        }
        catch(Exception exp)
        {
            EDRLogger.HEALTH_LOGGER.log(Level.SEVERE, "Exception occurred in EDRHealthTrackingHandler", exp);
        }
        return healthProperties;
    }

    /**
     * Aggregates the flat health rows whose LAST_CONTACT_TIME is strictly within the last 24 hours
     * and whose AVG_CPU_USAGE is not null. CPU, RAM and database size are averaged or maximised,
     * and crash counts are summed.
     */
    private SelectQuery getHealthTrackingSQ() {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("EDRComponentHealth"));
        Column avgCPU = new Column("EDRComponentHealth", "AVG_CPU_USAGE").average();
        Column maxCPU = new Column("EDRComponentHealth", "MAX_CPU_USAGE").maximum();
        Column avgRAM = new Column("EDRComponentHealth", "AVG_RAM_USAGE").average();
        Column maxRAM = new Column("EDRComponentHealth", "MAX_RAM_USAGE").maximum();
        Column dbSize = new Column("EDRComponentHealth", "DB_SIZE_USAGE").average();
        Column bsodCount = new Column("EDRComponentHealth", "BSOD_COUNT").summation();
        Column agentCrashCount = new Column("EDRComponentHealth", "AGENT_CRASH_COUNT").summation();

        avgCPU.setColumnAlias("AVG_CPU");
        maxCPU.setColumnAlias("MAX_CPU");
        avgRAM.setColumnAlias("AVG_RAM");
        maxRAM.setColumnAlias("MAX_RAM");
        dbSize.setColumnAlias("DB_SIZE");
        bsodCount.setColumnAlias("BSOD_COUNT");
        agentCrashCount.setColumnAlias("CRASH_COUNT");
                
        sq.addSelectColumn(avgRAM);
        sq.addSelectColumn(avgCPU);
        sq.addSelectColumn(maxCPU);
        sq.addSelectColumn(maxRAM);
        sq.addSelectColumn(dbSize);
        sq.addSelectColumn(bsodCount);
        sq.addSelectColumn(agentCrashCount);
                
        long currentTime = SyMUtil.getCurrentTime();
        Criteria currentTimeCriteria = new Criteria(new Column("EDRComponentHealth", "LAST_CONTACT_TIME"),currentTime , QueryConstants.LESS_THAN);
        Criteria previousTimeCriteria = new Criteria(new Column("EDRComponentHealth", "LAST_CONTACT_TIME"), getPreviousDay(currentTime) , QueryConstants.GREATER_THAN);
        Criteria notNullCriteria = new Criteria(new Column("EDRComponentHealth", "AVG_CPU_USAGE"), null , QueryConstants.NOT_EQUAL);
        Criteria timeCriteria = currentTimeCriteria.and(previousTimeCriteria);
        sq.setCriteria(notNullCriteria.and(timeCriteria));
        
        return sq;
    }
    
    /**
     * Reverse lookup from a stored type number to its mapping key by linear scan. It returns null
     * when no entry matches. If several keys share the value, the first one found in HashMap
     * iteration order wins.
     */
    private String getHashMapKeyFromValue(HashMap map, Long value){

        for (Object e : map.keySet()) {
            // Uses the map value's own equals, so a match needs a value equal to the Long. For
            // example, an Integer 3 is not equal to Long 3.
            if (map.get(e).equals(value)) {
                return e.toString();
            }
        }
        return null;
    }
    
    /**
     * Fills a cleanup bean for one customer from the last day's per-id totals. If the query
     * returns no rows, the bean is returned with none of its fields set.
     */
    public EDRComponentCleanupBean getEDRComponentCleanupData(Long customerID) throws Exception {
        
        EDRComponentCleanupBean bean = new EDRComponentCleanupBean();
        DMDataSetWrapper dataset = getComponentCleanupDataFromDB(customerID);
        
        while (dataset.next()) {
            cleanupValueSetter(bean, dataset);
        }
        return bean;
    }
    
    /**
     * Sums CLEAN_UP_COUNT and takes the largest CLEAN_UP_TIME per CLEAN_UP_ID, across the
     * customer's components contacted in the last 24 hours. For example, two components reporting
     * id 7 with counts 3 and 4 and times 900 and 1200 yield Count 7 and RecentCleanupTime 1200.
     */
    private DMDataSetWrapper getComponentCleanupDataFromDB(Long customerID) throws Exception {
        
        long currentTime = SyMUtil.getCurrentTime();
        
        SelectQuery selectQuery = new SelectQueryImpl(new Table("EDRComponentHealthTrackingInfo"));
        // Both inner joins start from the info table, so only components that have an info row,
        // cleanup rows and a ManagedEDRComponent row are counted.
        selectQuery.addJoin(new Join("EDRComponentHealthTrackingInfo", "EDRComponentCleanUpHealth", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EDRComponentHealthTrackingInfo", "ManagedEDRComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
        Criteria customerIDCriteria = new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        selectQuery.setCriteria(customerIDCriteria);
        
        Column cleanupId = new Column("EDRComponentCleanUpHealth", "CLEAN_UP_ID");
        Column cleanupCount = new Column("EDRComponentCleanUpHealth", "CLEAN_UP_COUNT").summation();
        cleanupCount.setColumnAlias("Count");
        Column cleanupTime = new Column("EDRComponentCleanUpHealth", "CLEAN_UP_TIME").maximum();
        cleanupTime.setColumnAlias("RecentCleanupTime");
        selectQuery.addSelectColumn(cleanupId);
        selectQuery.addSelectColumn(cleanupCount);
        selectQuery.addSelectColumn(cleanupTime);
        
        Criteria currentTimeCriteria = new Criteria(new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), currentTime, QueryConstants.LESS_THAN);
        Criteria previousTimeCriteria = new Criteria(new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), getPreviousDay(currentTime), QueryConstants.GREATER_THAN);
        // This replaces the criteria set above. The customer filter is kept by and-ing it into
        // the new one.
        selectQuery.setCriteria(customerIDCriteria.and(currentTimeCriteria).and(previousTimeCriteria));
        
        ArrayList<Column> groupByListColumns = new ArrayList<>();
        groupByListColumns.add(cleanupId);
        // Grouping only by CLEAN_UP_ID merges all of the customer's components into one row per
        // id.
        selectQuery.setGroupByClause(new GroupByClause(groupByListColumns));

        return DMDataSetWrapper.executeQuery(selectQuery);
    }

    /**
     * Copies one result row into the bean pair of fields that matches its CLEAN_UP_ID.
     */
    private void cleanupValueSetter(EDRComponentCleanupBean bean, DMDataSetWrapper dataset) {

        int cleanupId = (int) dataset.getValue("CLEAN_UP_ID");
        // Only the four ids checked here are copied; rows with any other CLEAN_UP_ID are read and
        // dropped.
        if (cleanupId == 44) {
            bean.setCleanupCount44((int) dataset.getValue("Count"));
            bean.setMaxCleanupTime44((long) dataset.getValue("RecentCleanupTime"));
        } else if (cleanupId == 45) {
            bean.setCleanupCount45((int) dataset.getValue("Count"));
            bean.setMaxCleanupTime45((long) dataset.getValue("RecentCleanupTime"));
        } else if (cleanupId == 48) {
            bean.setCleanupCount48((int) dataset.getValue("Count"));
            bean.setMaxCleanupTime48((long) dataset.getValue("RecentCleanupTime"));
        } else if (cleanupId == 50) {
            bean.setCleanupCount50((int) dataset.getValue("Count"));
            bean.setMaxCleanupTime50((long) dataset.getValue("RecentCleanupTime"));
        }
    }
    
    /**
     * Splits the customer's component counts by download status into latest-version and
     * older-version buckets. Rows come sorted by FILE_VERSION, highest first, so the first row
     * sets the latest version.
     */
    public EDRDynamicFileDataBean getEDRDynamicFileData(Long customerID) throws Exception {
        EDRDynamicFileDataBean bean = new EDRDynamicFileDataBean();
        DMDataSetWrapper dataset = getEDRDynamicFileDataFromDB(customerID);
        Long latestVersion = 0L;
        
        // For rows (v5, status 1, 10), (v5, status 0, 2), (v4, status 1, 3), versions 5 and 5 are
        // ≥ the running latest and so count as latest. Version 4 is counted as old, giving latest
        // success 10, latest download failed 2 and old load success 3.
        while (dataset.next()) {
            Long currentVersion = (Long)dataset.getValue("FILE_VERSION");
            // The comparison runs before latestVersion is raised, so the first row, and every
            // later row of the same top version, counts as latest.
            setDynamicFileStatusCount(dataset, bean, (currentVersion>=latestVersion));
            if(currentVersion>=latestVersion){
                latestVersion = currentVersion;
            }
            // Set on every row but holds the same value throughout. If there are no rows it is
            // never called.
            bean.setLatestVersion(latestVersion);
        }
        return bean;
    }
    
    /**
     * Counts the customer's components for each (FILE_TYPE, FILE_VERSION, DOWNLOAD_STATUS),
     * limited to components whose info row shows contact in the last 24 hours.
     */
    private DMDataSetWrapper getEDRDynamicFileDataFromDB(Long customerID) throws Exception {
        long currentTime = SyMUtil.getCurrentTime();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("EDRComponentHealthTrackingInfo"));
        selectQuery.addJoin(new Join("EDRComponentHealthTrackingInfo", "EDRDynamicFilesAgentStatus", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EDRComponentHealthTrackingInfo", "ManagedEDRComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
        
        Criteria customerIDCriteria = new Criteria(new Column("ManagedEDRComponent","CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        selectQuery.setCriteria(customerIDCriteria);
        
        Column fileType = new Column("EDRDynamicFilesAgentStatus","FILE_TYPE");
        Column fileVersion = new Column("EDRDynamicFilesAgentStatus","FILE_VERSION");
        Column downloadStatus = new Column("EDRDynamicFilesAgentStatus","DOWNLOAD_STATUS");
        // COUNT on COMPONENT_ID gives the number of components in each group, read back as
        // ComponentCount.
        Column componentCount = new Column("EDRDynamicFilesAgentStatus", "COMPONENT_ID").count();
        componentCount.setColumnAlias("ComponentCount");
        
        selectQuery.addSelectColumn(fileType);
        selectQuery.addSelectColumn(fileVersion);
        selectQuery.addSelectColumn(downloadStatus);
        selectQuery.addSelectColumn(componentCount);
        
        Criteria currentTimeCriteria = new Criteria(new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), currentTime, QueryConstants.LESS_THAN);
        Criteria previousTimeCriteria = new Criteria(new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), getPreviousDay(currentTime), QueryConstants.GREATER_THAN);
        // This replaces the criteria set above while keeping the customer filter in the
        // combination.
        selectQuery.setCriteria(customerIDCriteria.and(currentTimeCriteria).and(previousTimeCriteria));
        
        ArrayList<Column> groupByListColumns = new ArrayList<>();
        groupByListColumns.add(fileType);
        groupByListColumns.add(fileVersion);
        groupByListColumns.add(downloadStatus);
        selectQuery.setGroupByClause(new GroupByClause(groupByListColumns));
        
        // The descending version order is what getEDRDynamicFileData relies on to see the latest
        // version first.
        selectQuery.addSortColumn(new SortColumn("EDRDynamicFilesAgentStatus","FILE_VERSION",false));
        
        return DMDataSetWrapper.executeQuery(selectQuery);
    }
    
    /**
     * Latest-version counts replace the bean's value for that status. Older-version counts are
     * added to the value already held, so all older versions add up. A download status outside 0
     * to 2 is ignored.
     */
    private void setDynamicFileStatusCount(DMDataSetWrapper dataSet, EDRDynamicFileDataBean bean, Boolean isLatest) {
        
        int downloadStatus = (int) dataSet.getValue("DOWNLOAD_STATUS");
        int componentCount = (int) dataSet.getValue("ComponentCount");
        
        // 0: download failed, 1: load success, 2: load failed
        if(isLatest){
            // Each status appears once per version in the grouped result, so a plain set is enough
            // for the latest version.
            if (downloadStatus == 0) {
                bean.setLatestDownloadFailed(componentCount);
            } else if (downloadStatus == 1) {
                bean.setLatestLoadSuccess(componentCount);
            } else if (downloadStatus == 2) {
                bean.setLatestLoadFailed(componentCount);
            }
        } else {
            if (downloadStatus == 0) {
                // Adds onto the running total through the NotNull getter, so for example counts 3
                // from version 4 and 2 from version 3 give an old download-failed total of 5.
                bean.setOldDownloadFailed(componentCount + bean.getOldDownloadFailedNotNull());
            } else if (downloadStatus == 1) {
                bean.setOldLoadSuccess(componentCount + bean.getOldLoadSuccessNotNull());
            } else if (downloadStatus == 2) {
                bean.setOldLoadFailed(componentCount + bean.getOldLoadFailedNotNull());
            }
        }
    }
    
    
}

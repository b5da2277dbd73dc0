/*
 * Collects EDR detection aggregates from the database, posts them as JSON records to an external
 * service and tracks whether each run succeeded. getDataToPost and
 * getDataToPostForSuppressedAlerts each wrap a grouped derived table in a second grouped query and
 * return only groups whose earliest report time is after the stored last run. Their row sets carry
 * the column aliases sendMalwareDetails reads, though the suppressed query has no
 * behaviourRuleVersion. sendMalwareDetails turns each row into a record, merges environment data,
 * posts in batches and then calls updateLastRun, which moves the stored last run and failure-day
 * count that both query methods read next time. sendMalwareStatus posts one record for a single
 * incident and leaves both stored parameters untouched.
 */
package com.me.edr.core.detectioncollector.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detection.handler.EDRSuspiciousAlertConstants;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRDetectionCollectorUtil {

    /**
     * sendMalwareDetails writes its alertType argument into every record unchanged, so the
     * receiver sees whichever integer the caller passes, such as these two values.
     */
    public static final Integer ALERT_TYPE_COMMON = 1;
    public static final Integer ALERT_TYPE_SUPPRESSED = 2;
    /**
     * Created on the first getInstance call; the class has no instance fields, so every instance
     * behaves the same.
     */
    private static EDRDetectionCollectorUtil handler = null;

    /**
     * Returns the instance made on the first call and that same object on every later call.
     */
    public static EDRDetectionCollectorUtil getInstance() {
        if (EDRDetectionCollectorUtil.handler == null) {
            EDRDetectionCollectorUtil.handler = new EDRDetectionCollectorUtil();
        }
        return EDRDetectionCollectorUtil.handler;
    }

    /**
     * Posts every row of ds in batches of 50 and then records the run outcome. The run counts as
     * posted only when every batch was posted. If ds has no rows nothing is posted, postStatus
     * stays false and the run counts as a failure day in updateLastRun.
     */
    public boolean sendMalwareDetails(String meTrackIDStr, DMDataSetWrapper ds, int alertType) throws Exception {
        // Replaced rather than cleared after each post, so a list already handed to the external
        // service is not changed afterward.
        List<JSONObject> formData = new ArrayList<JSONObject>();
        boolean postStatus = false;
        // Parsed before any row is read, so a non-numeric ID throws here, nothing is posted and
        // updateLastRun is not reached.
        Long meTrackID = Long.parseLong(meTrackIDStr);
        // batch is the number the next post carries, starting at 1; successBatch counts successful
        // posts in an unbroken run from the first, so successBatch == batch - 1 holds exactly
        // while no post has failed.
        int batch=1;
        int successBatch =0;
        // Fetched once per run and merged into every record.
        JSONObject envSpecificJSON = EDRApiFactoryProvider.getEDRDetectionCollectorAPI().getEnvSpecificData();
        while (ds.next()) {
            String sha256 = (String) ds.getValue("SHA256");
            Integer detectionType = (Integer) ds.getValue("detectionType");
            JSONObject jsonData = new JSONObject();
            jsonData.put("SHA256", sha256);
            jsonData.put("componentCount", ds.getValue("componentCount"));
            jsonData.put("incidentStatus", ds.getValue("incidentStatus"));
            jsonData.put("detectionType", detectionType);
            jsonData.put("METrackingId", meTrackID);
            jsonData.put("alertCount", ds.getValue("alertCount"));
            // Only behaviour alerts get behaviourId and behaviourRuleVersion; for other detection
            // types these keys are left out of the record.
            if (detectionType.intValue() == EDRSuspiciousAlertConstants.BEHAVIOUR_ALERT) {
                jsonData.put("behaviourId", ds.getValue("behaviourId"));
                jsonData.put("behaviourRuleVersion", ds.getValue("behaviourRuleVersion"));
            }
            jsonData.put("alertType", alertType);
            // Added only when the row has a value, so records without a suspicion reason lack the
            // key entirely.
            String suspReason = (String) ds.getValue("suspReason");
            if (suspReason != null) {
                jsonData.put("suspReason", suspReason);
            }
            // Environment keys are copied last, so one sharing a name with a record field replaces
            // that field.
            jsonData = addEnvSpecificData(jsonData, envSpecificJSON);
            formData.add(jsonData);
            // A new list is started after each post, so each list passed to the external service
            // holds at most 50 records. postStatus stays true only while every batch so far was
            // posted.
            if (formData.size() % 50 == 0) { // post in batches of 50 records
                // The single & evaluates both sides, so a batch is still posted after an earlier
                // failure, but postStatus is then false. Example: 120 rows give batches 1 and 2 of
                // 50 each here and batch 3 of 20 after the loop; if batch 2 fails, successBatch
                // stays 1, batch 3 is still sent and postStatus ends false.
                postStatus = (successBatch == batch - 1) & EDRApiFactoryProvider.getEDRDetectionCollectorAPI().postDataToExternalService(
                        formData, batch++, "MalwareDetection");
                formData = new ArrayList<>();
                if (postStatus) {
                    successBatch++;
                }
            }
        }
        // Posts the remainder of fewer than 50 records. With exactly 50 or 100 rows the list is
        // empty here, so postStatus keeps the result of the last in-loop post.
        if (formData.size() > 0) {
            postStatus = (successBatch == batch - 1) & EDRApiFactoryProvider.getEDRDetectionCollectorAPI().postDataToExternalService(
                    formData, batch++, "MalwareDetection");
            if (postStatus) {
                successBatch++;
            }
        }
        // batch has moved one past the last post, so batch - 1 is the number of batches sent;
        // successBatch equals it when every post succeeded.
        updateLastRun(postStatus, successBatch, batch - 1);
        return postStatus;
    }

    /**
     * Changes the passed record and returns that same object. If copying throws partway, keys
     * copied before the failure stay, the error is logged and the record is still used by the
     * caller.
     */
    private JSONObject addEnvSpecificData(JSONObject coreDetectionCollectorJSON, JSONObject envSpecificJSON) {
        try {
            for (String key : envSpecificJSON.keySet()) {
                coreDetectionCollectorJSON.put(key, envSpecificJSON.get(key));
            }
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while getting Environment Specific Data", exp);
        }
        return coreDetectionCollectorJSON;
    }

    /**
     * Keeps two stored parameters: the last-run timestamp both query methods use as their lower
     * time bound, and a count of consecutive failed runs.
     */
    public void updateLastRun(Boolean postStatus, int successBatch, int totalBatch) {
        try {
            String failureDaysStr = SyMUtil.getSyMParameter("EDRMalwareTrackingSchedulerFailureDays");
            // A missing failure count is treated as 0.
            int failureDays = failureDaysStr != null ? Integer.parseInt(failureDaysStr) : 0;
            // A successful run resets the count and moves the last run to now, so the next query
            // picks only groups first reported after this moment.
            if (postStatus) {
                failureDays = 0;
                SyMUtil.updateSyMParameter("EDRDetectionCollectorLastRun", String.valueOf(SyMUtil.getCurrentTimeInMillis()));
                EDRLogger.COMMON_LOGGER.log(Level.INFO, "MalwareTracking scheduler has successfully post {0} out of {1} batches",
                        new Object[]{successBatch, totalBatch});
            } else if (++failureDays == EDRDetectionCollectorConstants.MAX_FAILURE_WINDOW) {
                // Holding the count at MAX_FAILURE_WINDOW - 1 makes every further failure meet the
                // equality again, so each later failed run pushes the last run forward by ONE_DAY.
                // Example: a stored count of MAX_FAILURE_WINDOW - 2 becomes MAX_FAILURE_WINDOW - 1
                // with no time change; the next failure reaches MAX_FAILURE_WINDOW, is set back to
                // MAX_FAILURE_WINDOW - 1 and the last run grows by ONE_DAY.
                failureDays -= 1;
                String lastRunStr = SyMUtil.getSyMParameter("EDRDetectionCollectorLastRun");
                // Without a stored last run the current time is the base, so the new value lies
                // ONE_DAY past now.
                long lastRun = lastRunStr != null ? Long.parseLong(lastRunStr) : SyMUtil.getCurrentTimeInMillis();
                lastRun += EDRDetectionCollectorConstants.ONE_DAY;
                SyMUtil.updateSyMParameter("EDRDetectionCollectorLastRun", String.valueOf(lastRun));
            }
            // Written on every path that did not throw, including success, where it becomes 0.
            SyMUtil.updateSyMParameter("EDRMalwareTrackingSchedulerFailureDays", String.valueOf(failureDays));
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception Occurred while updating the last run of {0}:{1}.",
                    new Object[]{"EDRMalwareTracking", ex});
        }
    }

    /**
     * Builds and posts one record for a single incident, reading SHA256 and REASON from its alert
     * and process rows and incidentStatus from the argument's ticketStatus key. componentCount is
     * fixed at 0 and no alertType or alertCount is set. It posts as batch 1 under the same
     * MalwareDetection label and does not call updateLastRun, so stored run state is untouched.
     */
    public boolean sendMalwareStatus(JSONObject incidentDetails) {
        boolean postStatus = false;
        try {
            List<JSONObject> formData = new ArrayList<JSONObject>();
            String meTrackIDStr = EDRApiFactoryProvider.getEDRDetectionCollectorAPI().getMETrackID();
            Long meTrackID = Long.parseLong(meTrackIDStr);
            JSONObject envSpecificJSON = EDRApiFactoryProvider.getEDRDetectionCollectorAPI().getEnvSpecificData();
            // Requires an incidentId key; a missing key or a non-numeric tracking ID throws into
            // the catch block, so false is returned.
            DataObject dataObject = getIncidentDetails(incidentDetails.getLong("incidentId"));
            String sha256 = dataObject.getRow("EDRProcessInfo").getString("SHA256");
            int reason = dataObject.getRow("EDRIncidentAlertMapping").getInt("REASON");

            JSONObject jsonData = new JSONObject();
            jsonData.put("SHA256", sha256);
            jsonData.put("componentCount", 0);
            jsonData.put("incidentStatus", incidentDetails.getInt("ticketStatus"));
            jsonData.put("detectionType", reason);
            jsonData.put("METrackingId", meTrackID);
            jsonData = addEnvSpecificData(jsonData, envSpecificJSON);
            formData.add(jsonData);
            postStatus = EDRApiFactoryProvider.getEDRDetectionCollectorAPI().postDataToExternalService(
                    formData, 1, "MalwareDetection");
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception Occurred in sending user marked Malware Status of incident:{0} due to exception: {1}.",
                    new Object[]{incidentDetails.toString(), ex});
        }
        return postStatus;
    }

    /**
     * Follows the incident's alert mapping to its suspicious event (ALERT_ID to SUP_EVENT_ID),
     * then to the process event and process info by PROCESS_EVENT_ID and PROCESS_ID. All joins are
     * inner, so an alert missing any link in this chain contributes no rows.
     */
    private DataObject getIncidentDetails(Long incidentId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("EDRIncidentAlertMapping"));
        selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "ALERT_UNIQUE_VALUE_ID"));
        selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"));
        selectQuery.addSelectColumn(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"));
        selectQuery.addSelectColumn(new Column("EDRProcessInfo", "PROCESS_ID"));
        selectQuery.addSelectColumn(new Column("EDRProcessInfo", "SHA256"));
        selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "REASON"));

        selectQuery.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent",
                new String[]{"ALERT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EDRSuspiciousEvent", "EDRProcessEvent",
                new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EDRProcessEvent", "EDRProcessInfo",
                new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("EDRIncidentAlertMapping", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Re-aggregates the derived table by the same five keys it was grouped by, summing
     * componentCount and alertCount and taking the highest status; each aggregate gets an alias
     * and integer type so the row set exposes it under the name sendMalwareDetails reads.
     */
    public DMDataSetWrapper getDataToPost() throws Exception {
        DerivedTable derivedDevicesTable = getDerivedTableData();

        Column sha256 = new Column("incidentAnalytics", "SHA256", "SHA256");
        Column detectionType = new Column("incidentAnalytics", "detectionType", "detectionType");
        Column componentCount = new Column("incidentAnalytics", "componentCount", "componentCount").summation();
        componentCount.setColumnAlias("componentCount");
        componentCount.setDataType("INTEGER");
        componentCount.setType(Types.INTEGER);
        Column incidentStatus = new Column("incidentAnalytics", "incidentStatus").maximum();
        incidentStatus.setColumnAlias("incidentStatus");
        incidentStatus.setDataType("INTEGER");
        incidentStatus.setType(Types.INTEGER);
        Column suspReason = new Column("incidentAnalytics", "suspReason");
        Column behaviourId = new Column("incidentAnalytics", "behaviourId");
        Column ruleVersion = new Column("incidentAnalytics", "behaviourRuleVersion");
        Column alertCount = new Column("incidentAnalytics", "alertCount").summation();
        behaviourId.setColumnAlias("behaviourId");
        behaviourId.setDataType("INTEGER");
        behaviourId.setType(Types.INTEGER);
        ruleVersion.setColumnAlias("behaviourRuleVersion");
        ruleVersion.setDataType("INTEGER");
        ruleVersion.setType(Types.INTEGER);
        alertCount.setColumnAlias("alertCount");
        alertCount.setDataType("INTEGER");
        alertCount.setType(Types.INTEGER);

        SelectQuery selectQuery = new SelectQueryImpl(derivedDevicesTable);
        selectQuery.addSelectColumn(sha256);
        selectQuery.addSelectColumn(detectionType);
        selectQuery.addSelectColumn(incidentStatus);
        selectQuery.addSelectColumn(componentCount);
        selectQuery.addSelectColumn(suspReason);
        selectQuery.addSelectColumn(behaviourId);
        selectQuery.addSelectColumn(ruleVersion);
        selectQuery.addSelectColumn(alertCount);

        String lastRunStr = SyMUtil.getSyMParameter("EDRDetectionCollectorLastRun");
        // Without a stored last run the bound is 0, so every group with a later earliest report
        // time is returned.
        long lastRun = Long.parseLong(lastRunStr != null ? lastRunStr : "0");

        // The bound applies to each group's earliest REPORTED_TIME, so a group that had an alert
        // at or before the last run is left out even if newer alerts joined it. Example: alerts at
        // 100 and 300 with last run 200 give minTIme 100, and the group is not returned.
        selectQuery.setCriteria(new Criteria(new Column("incidentAnalytics", "minTIme"), lastRun, QueryConstants.GREATER_THAN));

        List grpByList = new ArrayList();

        grpByList.add(new GroupByColumn(sha256, false));
        grpByList.add(new GroupByColumn(detectionType, false));
        grpByList.add(new GroupByColumn(suspReason, false));
        grpByList.add(new GroupByColumn(behaviourId, false));
        grpByList.add(new GroupByColumn(ruleVersion, false));
        GroupByClause grpBy = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBy);
        return DMDataSetWrapper.executeQuery(selectQuery);
    }

    /**
     * Computes, per SHA256, detection reason, suspicion reason and behaviour rule id and version,
     * the number of distinct components, the highest ticket status, the earliest report time and
     * the alert count, exposed as the derived table incidentAnalytics.
     */
    public DerivedTable getDerivedTableData() {

        Column sha256 = new Column("EDRProcessInfo", "SHA256", "SHA256");
        // Distinct count, so several alerts from one component count once.
        Column componentId = new Column("EDRSuspiciousEvent", "COMPONENT_ID", "componentId").distinct().count();
        componentId.setColumnAlias("componentCount");
        componentId.setDataType("INTEGER");
        componentId.setType(Types.INTEGER);
        Column detectionType = new Column("EDRIncidentAlertMapping", "REASON", "detectionType");
        Column incidentStatus = new Column("EDRSuspiciousEvent", "TICKET_STATUS").maximum();
        incidentStatus.setColumnAlias("incidentStatus");
        Column firstOccurrenceTime = new Column("EDRSuspiciousEvent", "REPORTED_TIME").minimum();
        firstOccurrenceTime.setColumnAlias("minTIme");
        Column suspReason = new Column("EDRSuspiciousEvent", "SUSP_REASON", "suspReason");
        Column behaviourId = new Column("EDRBehaviourAlert", "ALERT_RULE_ID");
        Column ruleVersion = new Column("EDRBehaviourAlert", "RULE_VERSION");
        behaviourId.setColumnAlias("behaviourId");
        ruleVersion.setColumnAlias("behaviourRuleVersion");
        // Counts rows of the group with a non-null SHA256, so a group whose SHA256 is null gets 0.
        Column alertCount = sha256.count();
        alertCount.setColumnAlias("alertCount");

        SelectQuery selectQuery = new SelectQueryImpl(new Table("MEEDRIncident"));
        selectQuery.addSelectColumn(sha256);
        selectQuery.addSelectColumn(componentId);
        selectQuery.addSelectColumn(detectionType);
        selectQuery.addSelectColumn(incidentStatus);
        selectQuery.addSelectColumn(firstOccurrenceTime);
        selectQuery.addSelectColumn(suspReason);
        selectQuery.addSelectColumn(behaviourId);
        selectQuery.addSelectColumn(ruleVersion);
        selectQuery.addSelectColumn(alertCount);

        selectQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[]{"ALERT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.INNER_JOIN));
        // Process info is reached through the incident's PROCESS_ID, not the event's, so every
        // alert of one incident shares that incident's SHA256.
        selectQuery.addJoin(new Join("MEEDRIncident", "EDRProcessInfo", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, Join.INNER_JOIN));
        // Unlike the joins above, this join is a left join, the same type used for the behaviour
        // alert join of suppressed alerts.
        selectQuery.addJoin(new Join("EDRSuspiciousEvent", "EDRBehaviourAlert", new String[]{"SUP_EVENT_ID"}, new String[]{"SUSP_EVENT_ID"}, Join.LEFT_JOIN));

        List grpByList = new ArrayList();

        // behaviourId and ruleVersion are null for alerts with no behaviour row, so all such
        // alerts with the same hash, reason and suspicion reason fall into one group.
        grpByList.add(new GroupByColumn(sha256, false));
        grpByList.add(new GroupByColumn(detectionType, false));
        grpByList.add(new GroupByColumn(suspReason, false));
        grpByList.add(new GroupByColumn(behaviourId, false));
        grpByList.add(new GroupByColumn(ruleVersion, false));
        GroupByClause grpBy = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBy);
        return new DerivedTable("incidentAnalytics", selectQuery);
    }

    /**
     * Unlike getDataToPost, the derived table here has one row per component, so componentCount is
     * a distinct count over those rows and behaviourId is reduced to its maximum; no
     * behaviourRuleVersion column is returned.
     */
    public DMDataSetWrapper getDataToPostForSuppressedAlerts() throws Exception {
        DerivedTable derivedDevicesTable = getDerivedTableDataForSuppressedAlerts();

        Column sha256 = new Column("incidentAnalytics", "SHA256", "SHA256");
        Column detectionType = new Column("incidentAnalytics", "detectionType", "detectionType");
        Column componentCount = new Column("incidentAnalytics", "componentId", "componentCount").distinct().count();
        componentCount.setColumnAlias("componentCount");
        componentCount.setDataType("INTEGER");
        componentCount.setType(Types.INTEGER);
        Column incidentStatus = new Column("incidentAnalytics", "incidentStatus").maximum();
        incidentStatus.setColumnAlias("incidentStatus");
        incidentStatus.setDataType("INTEGER");
        incidentStatus.setType(Types.INTEGER);
        Column suspReason = new Column("incidentAnalytics", "suspReason");
        Column behaviourId = new Column("incidentAnalytics", "behaviourId").maximum();
        Column alertCount = new Column("incidentAnalytics", "alertCount").summation();
        behaviourId.setColumnAlias("behaviourId");
        behaviourId.setDataType("INTEGER");
        behaviourId.setType(Types.INTEGER);
        alertCount.setColumnAlias("alertCount");
        alertCount.setDataType("INTEGER");
        alertCount.setType(Types.INTEGER);

        SelectQuery selectQuery = new SelectQueryImpl(derivedDevicesTable);
        selectQuery.addSelectColumn(sha256);
        selectQuery.addSelectColumn(detectionType);
        selectQuery.addSelectColumn(incidentStatus);
        selectQuery.addSelectColumn(componentCount);
        selectQuery.addSelectColumn(suspReason);
        selectQuery.addSelectColumn(behaviourId);

        selectQuery.addSelectColumn(alertCount);

        String lastRunStr = SyMUtil.getSyMParameter("EDRDetectionCollectorLastRun");
        long lastRun = Long.parseLong(lastRunStr != null ? lastRunStr : "0");

        // Filtering acts on each component row before the outer grouping, so only components whose
        // earliest alert is after the last run are counted. Example: components with earliest
        // times 100 and 300 and last run 200 leave one row, giving componentCount 1.
        selectQuery.setCriteria(new Criteria(new Column("incidentAnalytics", "minTIme"), lastRun, QueryConstants.GREATER_THAN));

        List grpByList = new ArrayList();

        grpByList.add(new GroupByColumn(sha256, false));
        grpByList.add(new GroupByColumn(detectionType, false));
        grpByList.add(new GroupByColumn(suspReason, false));

        GroupByClause grpBy = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBy);
        return DMDataSetWrapper.executeQuery(selectQuery);
    }

    /**
     * Aggregates the suppressed-alert tables; behaviourId is the largest rule id in each group,
     * and rows the left join leaves without a behaviour alert are ignored by the maximum.
     */
    public DerivedTable getDerivedTableDataForSuppressedAlerts() {

        Column sha256 = new Column("EDRSAlertProcessInfo", "SHA256", "SHA256");
        // Kept as a plain grouped column rather than counted, so the outer query can count
        // distinct components after the time filter.
        Column componentId = new Column("EDRSAlertSuspiciousEvent", "COMPONENT_ID", "componentId");
        Column detectionType = new Column("EDRIncidentSuppressedAlertMapping", "REASON", "detectionType");
        Column incidentStatus = new Column("EDRSAlertSuspiciousEvent", "TICKET_STATUS").maximum();
        incidentStatus.setColumnAlias("incidentStatus");
        Column firstOccurrenceTime = new Column("EDRSAlertSuspiciousEvent", "REPORTED_TIME").minimum();
        firstOccurrenceTime.setColumnAlias("minTIme");
        Column suspReason = new Column("EDRSAlertSuspiciousEvent", "SUSP_REASON", "suspReason");
        Column behaviourId = new Column("EDRSAlertBehaviourAlert", "ALERT_RULE_ID").maximum();
        behaviourId.setColumnAlias("behaviourId");

        Column alertCount = sha256.count();
        alertCount.setColumnAlias("alertCount");

        SelectQuery selectQuery = new SelectQueryImpl(new Table("MEEDRSAlertIncident"));
        selectQuery.addSelectColumn(sha256);
        selectQuery.addSelectColumn(componentId);
        selectQuery.addSelectColumn(detectionType);
        selectQuery.addSelectColumn(incidentStatus);
        selectQuery.addSelectColumn(firstOccurrenceTime);
        selectQuery.addSelectColumn(suspReason);
        selectQuery.addSelectColumn(behaviourId);
        selectQuery.addSelectColumn(alertCount);

        selectQuery.addJoin(new Join("MEEDRSAlertIncident", "EDRIncidentSuppressedAlertMapping", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EDRIncidentSuppressedAlertMapping", "EDRSAlertSuspiciousEvent", new String[]{"ALERT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("MEEDRSAlertIncident", "EDRSAlertProcessInfo", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EDRSAlertSuspiciousEvent", "EDRSAlertBehaviourAlert", new String[]{"SUP_EVENT_ID"}, new String[]{"SUSP_EVENT_ID"}, Join.LEFT_JOIN));

        List grpByList = new ArrayList();

        // Grouping by componentId first is what gives the outer query one row per component.
        grpByList.add(new GroupByColumn(componentId, false));
        grpByList.add(new GroupByColumn(sha256, false));
        grpByList.add(new GroupByColumn(detectionType, false));
        grpByList.add(new GroupByColumn(suspReason, false));

        GroupByClause grpBy = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBy);
        return new DerivedTable("incidentAnalytics", selectQuery);
    }

}

/*
 * Builds and runs aggregate queries over EDR components, suspicious events, incidents and managed
 * computers to produce summary figures: detection counts by status, recent detections per SHA-256,
 * component health and failure counts, domain lists and error-code tallies. Most public methods
 * pair a query builder with a reader. The builder assembles joins, a customer criterion on
 * ManagedEDRComponent.CUSTOMER_ID and, in several places, role-based narrowing from EDRRBCAUtil.
 * The reader walks a DMDataSetWrapper and maps aliased count columns into a bean, JSON object,
 * list or int. Many readers catch exceptions, log them on EDRLogger.COMMON_LOGGER and return
 * whatever was gathered, defaulting to zero, null or an empty container; the only shared state is
 * the lazily created singleton.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.detection.EDRDetectionStatusBean;
import com.me.edr.core.addon.utils.EDRSelectiveEnableUtil;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.registration.handler.EDRComponentRegistrationConstant;
import com.me.edr.core.service.EDRServiceUtil;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRSummaryHandler {
    /**
     * Singleton instance, created on the first getInstance call and returned on every later one.
     */
    private static EDRSummaryHandler handler;

    public static EDRSummaryHandler getInstance() {
        if (handler == null) {
            handler = new EDRSummaryHandler();
        }
        return handler;
    }

    /**
     * Counts detections for the customer with no extra filter; the bean gets its per-status fields
     * and total from getEdrDetectionsCount, or keeps its defaults if the query fails.
     */
    public EDRDetectionStatusBean getEdrDetectionsDetails(long customerId) {
        return getEdrDetectionsCount(null, customerId);
    }

    /**
     * Incidents for the given PROCESS_ID are inner-joined to their alert mappings, so an incident
     * with no mapping adds nothing and each mapping row adds one to PROCESS_ID_COUNT. Grouping on
     * PROCESS_ID under an equality filter yields at most one row. The left join to
     * EDRSuspiciousEvent leaves this count as it is, but it lets getRecoverySuccessRate add a
     * filter on the event's TICKET_STATUS.
     */
    private SelectQuery getParticularDetectionCountSQ(Long processID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
        Column processIDColumn = new Column("MEEDRIncident", "PROCESS_ID");
        Column processIDCountColumn = processIDColumn.count();
        processIDCountColumn.setColumnAlias("PROCESS_ID_COUNT");
        query.addSelectColumn(processIDColumn);
        query.addSelectColumn(processIDCountColumn);
        query.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[]{"ALERT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.LEFT_JOIN));
        Criteria processIDCriteria = new Criteria(new Column("MEEDRIncident", "PROCESS_ID"), processID, QueryConstants.EQUAL);
        query.setCriteria(processIDCriteria);
        List grpByList = new ArrayList();
        grpByList.add(processIDColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        return query;
    }

    /**
     * The same query object runs twice. The first run counts all detections of the process. Its
     * criteria are then extended with an AND on event TICKET_STATUS 3, the status
     * getEdrDetectionsCount records as true positive, and the second run gives the narrower count.
     * Keep this order: narrowing before the first run would make both counts equal.
     */
    private String getRecoverySuccessRate(Long processID) {
        SelectQuery query = getParticularDetectionCountSQ(processID);
        Integer detectionsCount = getDetectionsCount(query);
        query.setCriteria(query.getCriteria().and(new Criteria(new Column("EDRSuspiciousEvent", "TICKET_STATUS"), 3, QueryConstants.EQUAL)));
        Integer tpCount = getDetectionsCount(query);
        Double successRate = 0.0;
        // The rate is tpCount divided by detectionsCount, times 100, followed by "%". Example: 6
        // of 8 gives 6 / 8 * 100 = 75.0, returned as "75.0%". With no detections or a null count
        // the initial 0.0 stays and "0.0%" is returned.
        if (detectionsCount != null && detectionsCount != 0 & tpCount != null) {
            successRate = (double) tpCount / detectionsCount * 100;
        }
        return successRate + "%";
    }

    /**
     * Returns the PROCESS_ID_COUNT of the last row read, which for the grouped single-process
     * query is its only row. Returns null when there are no rows or the query throws, so callers
     * must handle null.
     */
    private Integer getDetectionsCount(SelectQuery query) {
        Integer detectionsCount = null;
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
            while (ds.next()) {
                Long processID = (Long) ds.getValue(1);
                Integer count = (Integer) ds.getValue("PROCESS_ID_COUNT");
                detectionsCount = count;
            }
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while getting edrDetectionsCount", e);
        }
        return detectionsCount;
    }

    /**
     * Fills the bean from rows grouped by event TICKET_STATUS: 1 goes to new, 2 to false positive
     * and 3 to true positive. Any other status is ignored and is therefore left out of the total.
     */
    private EDRDetectionStatusBean getEdrDetectionsCount(Criteria criteria, long customerId) {
        EDRDetectionStatusBean summaryBean = new EDRDetectionStatusBean();
        SelectQuery selectQuery = getEdrDetectionsCountSQ(criteria, customerId);
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            while (ds.next()) {
                Integer status = (Integer) ds.getValue(1);
                Integer count = (Integer) ds.getValue("EVENT_STATUS_COUNT");
                // Components with no events pass through the left join with a null TICKET_STATUS
                // and form their own group; this check drops that group so it is not counted as
                // any detection.
                if (status != null) {
                    switch (status) {
                        case 1:
                            summaryBean.setNew_detection(count);
                            break;
                        case 2:
                            summaryBean.setFalse_positive_detection(count);
                            break;
                        case 3:
                            summaryBean.setTrue_positive_detection(count);
                            break;
                        default:
                            break;
                    }
                }
            }
            // The total is only the sum of the three mapped statuses, computed after every row is
            // read. Example: 4 new, 2 false positive and 3 true positive give 9.
            summaryBean.setTotal_detection(summaryBean.getNew_detection() + summaryBean.getFalse_positive_detection() + summaryBean.getTrue_positive_detection());
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while getting edrDetectionsCount", e);
        }
        return summaryBean;
    }

    /**
     * Starts from ManagedEDRComponent and left-joins each component's suspicious events, so the
     * counts are event rows per TICKET_STATUS across the customer's components. The caller's
     * criteria, when given, is ANDed onto the customer criterion before it is set on the query.
     */
    private SelectQuery getEdrDetectionsCountSQ(final Criteria criteria, final long customerId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedEDRComponent"));
        Column eventStatus = new Column("EDRSuspiciousEvent", "TICKET_STATUS");
        Column eventStatusCount = eventStatus.count();
        eventStatusCount.setColumnAlias("EVENT_STATUS_COUNT");
        query.addSelectColumn(eventStatus);
        query.addSelectColumn(eventStatusCount);
        query.addJoin(getComponentToEventJoin());
        // The login lookup, the Resource join and the role-based narrowing share one try block. If
        // any step throws, the error is logged and the query continues with only the customer and
        // caller criteria, so the count is then not limited to the login's scope.
        try {
            final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            query.addJoin(new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            // getRBCAQueryUsingCG returns the query to use from here on, so its result is
            // reassigned to query.
            query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginID);
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRSummaryHandler", exp);
        }
        Criteria customerIdCriteria = getCustomerCriteria(customerId);
        if (criteria != null) {
            customerIdCriteria = customerIdCriteria.and(criteria);
        }
        query.setCriteria(customerIdCriteria);
        List grpByList = new ArrayList();
        grpByList.add(eventStatus);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        return query;
    }


    /**
     * Produces one JSON entry per row of getShaDetailsSQ, keyed sha256, status, componentsCount,
     * detection_mode and recovery_status. Each row runs one extra query for its component count,
     * and each true-positive row runs two more for the recovery rate. So 400 rows can mean up to
     * 1200 further queries. An exception ends the loop, and the entries built so far are returned.
     */
    public JSONArray addDetectionMetaDetails(long customerId) throws QueryConstructionException {
        JSONArray detectionMetaList = new JSONArray();
        SelectQuery selectQuery = getShaDetailsSQ(customerId);
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            while (ds.next()) {
                String sha = (String) ds.getValue(1);
                Integer status = (Integer) ds.getValue(2);
                Long processID = (Long) ds.getValue(3);
                String detectionMode = (String) ds.getValue(4);
                Integer recoveryStatus = (Integer) ds.getValue(5);
                // The component count uses its own 24-hour window on EDRProcessEvent and is 0 when
                // nothing matches or the query fails.
                int componentsCount = getAffectedComponentList(processID);
                JSONObject detectionMetaMap = new JSONObject();
                detectionMetaMap.put("sha256", sha);
                detectionMetaMap.put("status", status);
                detectionMetaMap.put("componentsCount", componentsCount);
                detectionMetaMap.put("detection_mode", detectionMode);
                detectionMetaMap.put("recovery_status", recoveryStatus);
                // Only rows whose incident TICKET_STATUS is 3 get truePositiveSuccessRate; other
                // entries omit the key rather than carrying a zero.
                if (status == 3) {
                    detectionMetaMap.put("truePositiveSuccessRate", getRecoverySuccessRate(processID));
                }
                detectionMetaList.put(detectionMetaMap);
            }
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while getting DetectionMetaData", e);
        }
        return detectionMetaList;
    }



    /**
     * Lists recent type-1 incidents of one customer with the process SHA-256, incident status,
     * process ID, SUSP_REASON and RESTORE_STATUS. The incident-to-mapping-to-event joins are left
     * joins, but the time and customer filters sit on EDRSuspiciousEvent columns, so incidents
     * without a matching event drop out. Grouping on every selected column merges identical rows,
     * such as those repeated by several alerts of one incident with equal values.
     */
    public SelectQuery getShaDetailsSQ(final Long customerID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
        Column shaColumn = new Column("EDRProcessInfo", "SHA256");
        Column incidentStatusCol = new Column("MEEDRIncident", "TICKET_STATUS");
        Column processIDCol = new Column("MEEDRIncident", "PROCESS_ID");
        Column detectionMode = new Column("EDRSuspiciousEvent", "SUSP_REASON");
        Column recoveryStatus = new Column("EDRSuspiciousEvent", "RESTORE_STATUS");
        query.addSelectColumn(shaColumn);
        query.addSelectColumn(incidentStatusCol);
        query.addSelectColumn(processIDCol);
        query.addSelectColumn(detectionMode);
        query.addSelectColumn(recoveryStatus);
        query.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[]{"ALERT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("MEEDRIncident", "EDRProcessInfo", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, Join.LEFT_JOIN));
        final long currentTime = SyMUtil.getCurrentTime();
        // Both ends of the window are exclusive: LAST_UPDATED_TIME must be above now minus 24
        // hours and below now. With now at 172,800,000 ms, accepted values run from 86,400,001 to
        // 172,799,999.
        final Criteria currentTimeCriteria = new Criteria(new Column("EDRSuspiciousEvent", "LAST_UPDATED_TIME"), currentTime, QueryConstants.LESS_THAN);
        final Criteria previousTimeCriteria = new Criteria(new Column("EDRSuspiciousEvent", "LAST_UPDATED_TIME"), this.getPreviousDay(currentTime), QueryConstants.GREATER_THAN);
        final Criteria customerIDCri = new Criteria(new Column("EDRSuspiciousEvent", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        final Criteria incidentTypeCri = new Criteria(new Column("MEEDRIncident", "TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
        query.setCriteria(currentTimeCriteria.and(previousTimeCriteria).and(customerIDCri).and(incidentTypeCri));
        List grpByList = new ArrayList();
        grpByList.add(shaColumn);
        grpByList.add(incidentStatusCol);
        grpByList.add(processIDCol);
        grpByList.add(detectionMode);
        grpByList.add(recoveryStatus);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        // Rows are sorted on PROCESS_ID with the ascending flag false, and Range(0, 400) bounds
        // how many rows come back. When more rows match, only part of the sorted list is returned.
        query.addSortColumn(new SortColumn("MEEDRIncident", "PROCESS_ID", false));
        query.setRange(new Range(0, 400));
        return query;
    }

    /**
     * Subtracts a fixed 86,400,000 ms (24 × 60 × 60 × 1000), not a calendar day. Example:
     * 1,000,000,000 gives 913,600,000.
     */
    private long getPreviousDay(long currentTime) {
        long milliSecondsInDay = 86400000L;
        return currentTime - milliSecondsInDay;
    }


    /**
     * Counts distinct COMPONENT_ID values among process events of the given process whose
     * suspicious events were updated in the last 24 hours. The join to EDRProcessEvent is a left
     * join, but the equality filter on EDRProcessEvent.PROCESS_ID drops events without a process
     * event. Grouping on PROCESS_ID under that filter yields at most one row.
     */
    public SelectQuery getAffectedComponentListSQ(final Long processID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EDRSuspiciousEvent"));
        Column componentsCountColumn = new Column("EDRProcessEvent", "COMPONENT_ID").distinct().count();
        Column processIDColumn = new Column("EDRProcessEvent", "PROCESS_ID");
        componentsCountColumn.setColumnAlias("COMPONENTS_COUNT_COLUMN");
        query.addSelectColumn(componentsCountColumn);
        query.addSelectColumn(processIDColumn);
        query.addJoin(new Join("EDRSuspiciousEvent", "EDRProcessEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, Join.LEFT_JOIN));
        final long currentTime = SyMUtil.getCurrentTime();
        final Criteria currentTimeCriteria = new Criteria(new Column("EDRSuspiciousEvent", "LAST_UPDATED_TIME"), currentTime, QueryConstants.LESS_THAN);
        final Criteria previousTimeCriteria = new Criteria(new Column("EDRSuspiciousEvent", "LAST_UPDATED_TIME"), this.getPreviousDay(currentTime), QueryConstants.GREATER_THAN);
        final Criteria processIDCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_ID"), processID, QueryConstants.EQUAL);
        query.setCriteria(currentTimeCriteria.and(previousTimeCriteria).and(processIDCriteria));
        List grpByList = new ArrayList();
        grpByList.add(processIDColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        return query;
    }

    /**
     * Returns 0 when there is no row or the query fails, so a zero here does not separate an empty
     * result from an error.
     */
    public int getAffectedComponentList(final Long processID) {
        int componentCount = 0;
        SelectQuery selectQuery = getAffectedComponentListSQ(processID);
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            while (ds.next()) {
                componentCount = (Integer) ds.getValue("COMPONENTS_COUNT_COLUMN");
            }
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while getting getAffectedComponentList", e);
        }
        return componentCount;
    }

    /**
     * Counts the customer's components whose COMPONENT_STATUS equals the registration-failed
     * constant. Unlike the query readers above, this method lets errors from DBUtil propagate to
     * the caller.
     */
    public int getEDRRegistrationFailedComponents(final Long customerId) throws Exception {
        return DBUtil.getRecordCount("ManagedEDRComponent", "COMPONENT_ID", getCustomerCriteria(customerId).and(this.getEDRRegistrationFailCriteria()));
    }

    public Criteria getEDRRegistrationFailCriteria() {
        return new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), EDRComponentRegistrationConstant.COMPONENT_REGISTRATION_FAILED, QueryConstants.EQUAL);
    }

    /**
     * Same counting pattern as the registration count, using the update-failed status constant.
     */
    public int getEDRUpdateFailedComponents(final Long customerId) throws Exception {
        return DBUtil.getRecordCount("ManagedEDRComponent", "COMPONENT_ID", getCustomerCriteria(customerId).and(this.getEDRUpdateFailCriteria()));
    }

    public Criteria getEDRUpdateFailCriteria() {
        return new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), EDRComponentRegistrationConstant.COMPONENT_UPDATE_FAILED, QueryConstants.EQUAL);
    }

    /**
     * Same pattern again, using the COMPONENT_DEACTIVATION_FAILED constant for the uninstall
     * figure.
     */
    public int getEDRUninstallFailedComponents(final Long customerId) throws Exception {
        return DBUtil.getRecordCount("ManagedEDRComponent", "COMPONENT_ID", getCustomerCriteria(customerId).and(this.getEDRUninstallFailCriteria()));
    }

    public Criteria getEDRUninstallFailCriteria() {
        return new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), EDRComponentRegistrationConstant.COMPONENT_DEACTIVATION_FAILED, QueryConstants.EQUAL);
    }

    /**
     * Driver crashes are matched by the exact REMARKS text EDR_DRIVER_CRASH rather than by a
     * status value, so a component counts only while that remark is stored on it.
     */
    public int getEDRDriverCrashCount(final Long customerId) throws Exception {
        return DBUtil.getRecordCount("ManagedEDRComponent", "COMPONENT_ID", getCustomerCriteria(customerId).and(this.getEDRDriverCrashCriteria()));
    }

    private Criteria getEDRDriverCrashCriteria() {
        return new Criteria(new Column("ManagedEDRComponent", "REMARKS"), "EDR_DRIVER_CRASH", QueryConstants.EQUAL);
    }

    /**
     * Passes no extra criteria or join, so this counts all of the customer's components, still
     * narrowed by role when that step succeeds.
     */
    public int getTotalComponentsCount(long customerId) {
        return getComponentsCount(null, null, customerId);
    }

    /**
     * Collects the component health figures into one JSON object, each from its own query. The
     * counters that declare exceptions let them escape, so one failure there fails the whole
     * object. getTotalComponentsCount and getUnHealthyComponentsCount instead log and yield 0.
     * windows_component_version_in_server comes from the same lookup that
     * getNotUpDatedComponentsCount compares against.
     */
    public JSONObject meTrackComponentDetails(long customerID) throws Exception {
        JSONObject componentJson = new JSONObject();
        componentJson.put("total_number_of_components", getInstance().getTotalComponentsCount(customerID));
        componentJson.put("not_updated_components", getInstance().getNotUpDatedComponentsCount(customerID));
        componentJson.put("un_healthy_components", getInstance().getUnHealthyComponentsCount(customerID));
        componentJson.put("edr_crash_components", getInstance().getEDRDriverCrashCount(customerID));
        componentJson.put("registration_failed_components", getInstance().getEDRRegistrationFailedComponents(customerID));
        componentJson.put("uninstall_failed_components", getInstance().getEDRUninstallFailedComponents(customerID));
        componentJson.put("update_failed_components", getInstance().getEDRUpdateFailedComponents(customerID));
        componentJson.put("windows_component_version_in_server", EDRServiceUtil.getInstance().getWindowsComponentVersionFromDB());
        return componentJson;
    }


    /**
     * A managed component is unhealthy when its last contact is more than seven days old.
     * DAY_IN_MS is 86,400,000, so the cutoff is now minus 604,800,000 ms, and that product still
     * fits in an int before it widens to long. Components with no health row come through the left
     * join with a null LAST_CONTACT_TIME, which a SQL less-than comparison does not match, so they
     * are not counted.
     */
    public int getUnHealthyComponentsCount(final long customerId) {
        final Date date = new Date();
        long DAY_IN_MS = 1000 * 60 * 60 * 24;
        final Date sevenDaysBeforeDate = new Date(date.getTime() - (7 * DAY_IN_MS));
        final long sevenDaysBeforeDateAndTime = sevenDaysBeforeDate.getTime();
        final Join componentHealthJoin = new Join("ManagedEDRComponent", "EDRComponentHealthTrackingInfo", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN);
        final Criteria managedComponentCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), EDRComponentRegistrationConstant.COMPONENT_MANAGED, QueryConstants.EQUAL);
        final Criteria managedComputerCriteria = new Criteria(new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), sevenDaysBeforeDateAndTime, QueryConstants.LESS_THAN);
        final Criteria mainCriteria = managedComponentCriteria.and(managedComputerCriteria);
        return getComponentsCount(mainCriteria, componentHealthJoin, customerId);
    }

    /**
     * Counts managed components whose COMPONENT_VERSION differs from the Windows component version
     * stored on the server. The server version is fetched once per call, while the criteria are
     * built.
     */
    public int getNotUpDatedComponentsCount(long customerId) throws DataAccessException {
        final Criteria managedComponentCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), EDRComponentRegistrationConstant.COMPONENT_MANAGED, QueryConstants.EQUAL);
        final Criteria managedComputerCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_VERSION"), EDRServiceUtil.getInstance().getWindowsComponentVersionFromDB(), QueryConstants.NOT_EQUAL, false);
        final Criteria mainCriteria = managedComponentCriteria.and(managedComputerCriteria);
        return getComponentsCount(mainCriteria, null, customerId);
    }

    /**
     * Reads COMPONENT_ID_COLUMN from the ungrouped count query, whose result is a single row, and
     * keeps 0 if the value is null or the query fails.
     */
    private int getComponentsCount(Criteria criteria, Join join, long customerId) {
        int DEFAULT_COUNT = 0;
        SelectQuery selectQuery = getComponentsCountSQ(criteria, join, customerId);
        int componentsCount = 0;
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            while (ds.next()) {
                Object value = ds.getValue("COMPONENT_ID_COLUMN");
                if (value != null) {
                    componentsCount = (Integer) value;
                }
            }
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while getting managed edr components count", e);
        }
        return componentsCount;
    }

    /**
     * Builds a COUNT(COMPONENT_ID) query over the customer's components. Role-based narrowing is
     * applied first, then the optional join is added. The customer and caller criteria are merged
     * last through addAndCriteriaToSQ, whose returned query is the one used.
     */
    private SelectQuery getComponentsCountSQ(Criteria criteria, Join join, long customerId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedEDRComponent"));
        Column selColumn = new Column("ManagedEDRComponent", "COMPONENT_ID");
        selColumn = selColumn.count();
        selColumn.setColumnAlias("COMPONENT_ID_COLUMN");
        query.addSelectColumn(selColumn);
        try {
            final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginID);
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRSummaryHandler", exp);
        }
        if (join != null) {
            query.addJoin(join);
        }
        Criteria customerIdCriteria = getCustomerCriteria(customerId);
        if (criteria != null) {
            customerIdCriteria = customerIdCriteria.and(criteria);
        }
        query = EDRDBUtil.getInstance().addAndCriteriaToSQ(query, customerIdCriteria);
        return query;
    }

    /**
     * Takes managed_component from the status breakdown. optInt yields 0 when the key is absent,
     * which happens when no component has the managed status. Any exception from building that
     * breakdown is logged here and also gives 0.
     */
    public int getManagedComponentsCount(long customerId, Long loginId) {
        int managedEDRComponentsCount = 0;
        try {
            JSONObject managedUnmanagedComponentsJSON = this.getManagedAndUnManagedComponentsCount(customerId, loginId);
            managedEDRComponentsCount = managedUnmanagedComponentsJSON.optInt("managed_component");
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRSummaryHandler", exp);
        }
        return managedEDRComponentsCount;
    }

    /**
     * Maps grouped COMPONENT_STATUS counts to managed_component and un_managed_component. A status
     * with no components produces no key, and other statuses are ignored. The query is built
     * before the try block, so an exception from the role-based step reaches the caller.
     */
    public JSONObject getManagedAndUnManagedComponentsCount(final long customerId, final Long loginId) {
        JSONObject componentJSON = new JSONObject();
        SelectQuery selectQuery = this.getManagedAndUnManagedComponentsCountSQ(customerId, loginId);
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            while (ds.next()) {
                Integer status = (Integer) ds.getValue(1);
                Integer count = (Integer) ds.getValue("COMPONENT_STATUS_COUNT");
                if (status != null) {
                    if (status == EDRComponentRegistrationConstant.COMPONENT_MANAGED) {
                        componentJSON.put("managed_component", count);
                    } else if (status == EDRComponentRegistrationConstant.COMPONENT_UNMANAGED) {
                        componentJSON.put("un_managed_component", count);
                    }
                }
            }
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception in getting managed and unManaged components count", e);
        }
        return componentJSON;
    }

    /**
     * The role-based call here is outside any try block. Unlike getComponentsCountSQ, it uses the
     * loginId passed in instead of looking up the current login.
     */
    public SelectQuery getManagedAndUnManagedComponentsCountSQ(long customerId, final Long loginId) {
        SelectQuery query = new SelectQueryImpl(new Table("ManagedEDRComponent"));
        Column componentStatus = new Column("ManagedEDRComponent", "COMPONENT_STATUS");
        Column componentStatusCount = componentStatus.count();
        componentStatusCount.setColumnAlias("COMPONENT_STATUS_COUNT");
        query.addSelectColumn(componentStatus);
        query.addSelectColumn(componentStatusCount);
        query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginId);
        query = EDRDBUtil.getInstance().addAndCriteriaToSQ(query, getCustomerCriteria(customerId));
        List grpByList = new ArrayList();
        grpByList.add(componentStatus);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        return query;
    }

    /**
     * Reads un_healthy_components from the infected-component handler's result. A missing value, a
     * non-Integer value or any other failure is logged and gives 0.
     */
    public int getInfectedComponentsCount(long customerId, Long loginId) {
        try {
            return (Integer) EDRInfectedComponentHandler.getInstance().getInfectedComponentCount(customerId, loginId).get("un_healthy_components");
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while getting the infected component count", e);
            return 0;
        }
    }


    /**
     * Selects every column of EDRServerInfo with no criteria and reads WINDOWS_AGENT_VERSION from
     * the row that DataObject.getRow returns for that table.
     */
    public String latestAgentVersionFinder() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("EDRServerInfo"));
        sq.addSelectColumn(new Column("EDRServerInfo", "*"));
        DataObject DO = SyMUtil.getPersistence().get(sq);
        Row edrServerInfoRow = DO.getRow("EDRServerInfo");
        return (String) edrServerInfoRow.get("WINDOWS_AGENT_VERSION");

    }

    /**
     * Counts the customer's resources that have a CustomGroup with GROUP_TYPE 1 and GROUP_CATEGORY
     * 1 or 5; the inner join excludes resources without a custom group.
     */
    public int getSTAndSTUniqueCGCount(final Long customerID) throws Exception {
        SelectQuery sQ = new SelectQueryImpl(new Table("Resource"));
        sQ.addSelectColumn(new Column("Resource", "RESOURCE_ID").count());
        sQ.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria customerIDCri = new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        Criteria groupTypeCri = new Criteria(new Column("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
        Criteria groupCategoryCri = new Criteria(new Column("CustomGroup", "GROUP_CATEGORY"), new int[]{1, 5}, QueryConstants.IN);
        sQ.setCriteria(customerIDCri.and(groupTypeCri).and(groupCategoryCri));
        return DBUtil.getRecordCount(sQ);
    }

    /**
     * Collects each distinct DOMAIN_NETBIOS_NAME of resources that are managed computers, with no
     * customer filter, into a list stored under domainlist. If the query fails, the map is
     * returned without that key.
     */
    public Map getAvailableDomainsNames() {
        SelectQuery query = new SelectQueryImpl(new Table("Resource"));
        Column domainName = new Column("Resource", "DOMAIN_NETBIOS_NAME");
        query.addSelectColumn(domainName);
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        List grpByList = new ArrayList();
        grpByList.add(domainName);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        Map domainsMap = new HashMap();
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
            ArrayList domains = new ArrayList();
            while (ds.next()) {
                String domain = (String) ds.getValue(1);
                domains.add(domain);
            }
            domainsMap.put("domainlist", domains);
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while EDR Domains list", e);
        }
        return domainsMap;
    }

    /**
     * Filters on the component table's customer column, so queries rooted elsewhere must join
     * ManagedEDRComponent for it to apply; getEventCustomerCriteria filters on the event table
     * instead.
     */
    public Criteria getCustomerCriteria(long customerId) {
        return new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
    }

    public Criteria getEventCustomerCriteria(long customerId) {
        return new Criteria(new Column("EDRSuspiciousEvent", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
    }

    /**
     * Left join from components to their events, which keeps components with no events;
     * getEventToComponentJoin is the reverse, for queries rooted at EDRSuspiciousEvent.
     */
    public Join getComponentToEventJoin() {
        return new Join("ManagedEDRComponent", "EDRSuspiciousEvent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN);
    }

    public Join getEventToComponentJoin() {
        return new Join("EDRSuspiciousEvent", "ManagedEDRComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN);
    }

    public Criteria getAliveAttackCriteria() {
        return new Criteria(new Column("EDRSuspiciousEvent", "ATTACK_STATUS"), 1, QueryConstants.EQUAL);
    }

    public Criteria getComponentIDCriteria(final Long componentID) {
        return new Criteria(new Column("EDRSuspiciousEvent", "COMPONENT_ID"), componentID, QueryConstants.EQUAL);
    }


    /**
     * Groups ManagedEDRComponentToErrCode rows by error code and extended data and counts
     * component IDs in each group, with no customer or role filter.
     */
    private SelectQuery getErrorCodeSummarySQ() {
        SelectQuery query = new SelectQueryImpl(new Table("ManagedEDRComponentToErrCode"));
        Column errorCodeRow = new Column("ManagedEDRComponentToErrCode", "ERROR_CODE");
        Column extDataRow = new Column("ManagedEDRComponentToErrCode", "ERROR_EXTENDED_DATA");
        Column componentsCount = new Column("ManagedEDRComponentToErrCode", "COMPONENT_ID").count();
        componentsCount.setColumnAlias("COMPONENTS_COUNT");
        query.addSelectColumn(errorCodeRow);
        query.addSelectColumn(extDataRow);
        query.addSelectColumn(componentsCount);
        List grpByList = new ArrayList();
        grpByList.add(errorCodeRow);
        grpByList.add(extDataRow);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        return query;
    }

    /**
     * Keys each group as the error code, a hyphen and the extended data. Example: code 12 with
     * data abc gives "12-abc" mapped to its count. A null part becomes the text null through
     * string concatenation.
     */
    public JSONObject getErrorCodeSummary() {
        JSONObject errorCodeSummary = new JSONObject();
        SelectQuery selectQuery = this.getErrorCodeSummarySQ();
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            while (ds.next()) {
                Integer errorCode = (Integer) ds.getValue(1);
                String extData = (String) ds.getValue(2);
                Integer componentsCount = (Integer) ds.getValue("COMPONENTS_COUNT");
                errorCodeSummary.put(errorCode + "-" + extData, componentsCount);
            }
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while get errorCode summary details", e);
        }
        return errorCodeSummary;
    }


    /**
     * Counts managed computers with OS_PLATFORM 1 that also meet the selective-enable and
     * applicable OS version criteria, narrowed to the current login's role scope. The flag is
     * passed straight to getDCManagedComputersCri.
     */
    public int getDCManagedComputersCount(boolean isUninstalledMachinesNeeded) throws Exception {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        SelectQuery sq = new SelectQueryImpl(new Table("ManagedComputer"));
        sq.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "rowCount").count());
        sq.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("Computer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(new Column("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL);
        criteria = EDRSelectiveEnableUtil.getInstance().getDCManagedComputersCri(criteria, isUninstalledMachinesNeeded);
        criteria = criteria.and(EDRSelectiveEnableUtil.getInstance().getApplicableOSVersionCriteria());
        sq.setCriteria(criteria);
        sq = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(sq, loginId);
        return DBUtil.getRecordCount(sq);
    }

    /**
     * Builds a distinct list of domain names of the customer's managed computers, narrowed by
     * setDomainCriteria. The ManagedComputer and Computer joins must already be on the query
     * before setDomainCriteria runs, because its criteria and optional join refer to those tables.
     * Query errors here propagate to the caller.
     */
    public List getDomainsList(final Long customerID, final Long loginId) throws Exception {
        final List domainsList = new ArrayList();
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        Column netBiosName = new Column("Resource", "DOMAIN_NETBIOS_NAME");
        Column domainName = netBiosName.distinct();
        domainName.setColumnAlias("DOMAIN_NAME");
        query.addSelectColumn(domainName);
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        query = this.setDomainCriteria(query, loginId);
        // Users without the All_Managed_Computer role see only domains of computers mapped to
        // their login in UserResourceMapping; the inner join drops every other computer.
        boolean isAdmin = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
        if (!isAdmin) {
            query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            query.setCriteria(query.getCriteria().and(userCriteria));
        }
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
        while (ds.next()) {
            final String domain = (String) ds.getValue("DOMAIN_NAME");
            domainsList.add(domain);
        }
        return domainsList;
    }

    /**
     * Requires OS_PLATFORM 1, MANAGED_STATUS 61 and the applicable OS version criteria. When the
     * add-on status is 2, it also left-joins ManagedEDRComponent and adds a COMPONENT_ID NOT_EQUAL
     * null criterion. It ignores the values addAndCriteriaToSQ returns and hands back the same
     * query object it was given.
     */
    public SelectQuery setDomainCriteria(final SelectQuery selectQuery, final Long loginId) {
        int addonStatus = this.getAddonStatus();
        EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, new Criteria(new Column("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL));
        if (addonStatus == 2) {
            selectQuery.addJoin(new Join("ManagedComputer", "ManagedEDRComponent", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), null, QueryConstants.NOT_EQUAL));
        }
        EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
        EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, EDRSelectiveEnableUtil.getInstance().getApplicableOSVersionCriteria());
        return selectQuery;
    }


    /**
     * Reads the add-on status for the customer ID held by CustomerInfoUtil, not one passed in. On
     * failure it logs and returns 0, so setDomainCriteria then skips the component join.
     */
    private int getAddonStatus() {
        int adddonStatus = 0;
        try {
            adddonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(CustomerInfoUtil.getInstance().getCustomerId());
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occured while fetching addon status for EDRComponentViewController", exp);
        }
        return adddonStatus;
    }


    /**
     * Counts the customer's resources that have a ManagedEDRComponent row, through an inner join
     * and with no role-based narrowing.
     */
    public int getEDRManagedComponentsCount(Long customerID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Resource"));
        sq.addSelectColumn(new Column("Resource", "RESOURCE_ID", "rowCount").count());
        sq.addJoin(new Join("Resource", "ManagedEDRComponent", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        return DBUtil.getRecordCount(sq);
    }

    /**
     * Returns every BRANCH_OFFICE_NAME in BranchOfficeDetails with no filter applied, or an empty
     * list when the table has no rows.
     */
    public List getBranchOfficeList(Long customerID) throws DataAccessException {
        List<String> boList = new ArrayList<>();
        SelectQuery sQ = new SelectQueryImpl(new Table("BranchOfficeDetails"));
        sQ.addSelectColumn(new Column("BranchOfficeDetails", "*"));
        DataObject doj = SyMUtil.getPersistence().get(sQ);
        if (!doj.isEmpty()) {
            boList = DBUtil.getColumnValuesAsList(doj.getRows("BranchOfficeDetails"), "BRANCH_OFFICE_NAME");
        }
        return boList;
    }

    /**
     * Counts the customer's resources present in EDRSEComputers, narrowed by getEDRRBCAUsingCG
     * rather than the getRBCAQueryUsingCG used by the other counters in this class.
     */
    public int getEDREnabledComputersCount(long customerID) throws Exception {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        SelectQuery sq = new SelectQueryImpl(new Table("Resource"));
        sq.addSelectColumn(new Column("Resource", "RESOURCE_ID").count());
        sq.addJoin(new Join("Resource", "EDRSEComputers", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        sq = EDRRBCAUtil.getInstance().getEDRRBCAUsingCG(sq, loginId);
        return DBUtil.getRecordCount(sq);
    }
}

/*
 * Builds and runs the database queries behind a malware protection dashboard, turning their
 * results into counts, graph entries and per-row string maps. Each public reader pairs with a
 * query builder: the builder assembles a SelectQuery, the reader runs it through DMDataSetWrapper
 * and folds the rows into its result. Several count queries use a derived table whose CASE
 * expressions give each row 0 or 1 flags, which an outer query then sums into a single row. The
 * map-filling readers take the caller's HashMap, put fixed keys into it and return that same map.
 * Some queries are limited by customer id and passed through EDRRBCAUtil with the login id before
 * grouping, sorting and row limits are added.
 */
package com.me.edr.core.MPDashboard;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.util.GraphUtil;
import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.core.addon.handler.EDRSelectiveEnableHandler;
import com.me.edr.core.detection.beanHandler.EDRInfectedComponentHandler;
import com.me.edr.core.detection.beanHandler.EDRSummaryHandler;
import com.me.edr.core.detection.handler.EDRSuspiciousAlertConstants;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The lazily created singleton is the only field, and every method builds new query objects on
 * each call, so one shared instance can serve all callers.
 */
public class MPDashboardUtil {
	
	/**
	 * Filled on the first getInstance call. The public constructor still allows callers to create
	 * separate instances outside this field.
	 */
	private static MPDashboardUtil mpDashboardUtil = null;

	public MPDashboardUtil() {

	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MPDashboardUtil getInstance() {
		if (mpDashboardUtil == null) {
			mpDashboardUtil = new MPDashboardUtil();
		}
		return mpDashboardUtil;
	}

	/**
	 * The summing query has no GROUP BY, so it returns a single row holding three totals. SQL SUM
	 * over zero incidents gives null, and the null checks then leave each count at 0. The keys
	 * ransomware_detection_engine, behavior_detection_engine and deepAV_detection_engine are
	 * always written, so callers can read them without a presence check.
	 */
	public HashMap<String, Long> getIncidentsCountBasedOnDetectionSource(HashMap<String, Long> graphValues) throws Exception{
		SelectQuery sq = getIncidentsCountSQ();
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
		Long ransomwareCount = 0L;
		Long behaviourCount = 0L;
		Long deepAvCount = 0L;
		// If more than one row ever came back, each column would be overwritten rather than added,
		// so only the last row's values would count.
		while (ds.next()) {
			if (ds.getValue("RANSOMWARE_COUNT") != null) {
				ransomwareCount = Long.valueOf(ds.getValue("RANSOMWARE_COUNT").toString());
			}
			if (ds.getValue("BEHAVIOUR_COUNT") != null) {
				behaviourCount = Long.valueOf(ds.getValue("BEHAVIOUR_COUNT").toString());
			}
			if (ds.getValue("DEEPAV_COUNT") != null) {
				deepAvCount = Long.valueOf(ds.getValue("DEEPAV_COUNT").toString());
			}
		}
		graphValues.put("ransomware_detection_engine", ransomwareCount);
		graphValues.put("behavior_detection_engine", behaviourCount);
		graphValues.put("deepAV_detection_engine", deepAvCount);
		return graphValues;
	}
	
	/**
	 * Returns one GraphEntry for each distinct VERSION found among engine-health rows whose
	 * ENGINE_TYPE is 2. Name and label both carry the version string, and the value is that
	 * version's component count. Every entry gets color index 0, so all bars share one color. No
	 * sort column is set, so entry order is whatever the database returns.
	 */
	public LinkedList<GraphEntry> getComponentsCountBasedOnVersion() throws Exception{
		SelectQuery sq = getComponentsCountBasedOnVersionSQ();
		LinkedList<GraphEntry> graphEntries = new LinkedList<GraphEntry>();
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
		while (ds.next()) {
			GraphEntry gEntry = new GraphEntry();
			gEntry.setName(ds.getValue("VERSION").toString());
			gEntry.setLabel(ds.getValue("VERSION").toString());
			gEntry.setValue(Long.valueOf(ds.getValue("components_count").toString()));
			gEntry.setColor(GraphUtil.getInstance().getColorFromColorMap(0));
			graphEntries.add(gEntry);
		}
		return graphEntries;
	}
	
	/**
	 * The count is the size of the result set, which holds one row per distinct component id with
	 * suspicious events visible to this login and customer. Any exception is logged and 0 is
	 * returned, so a 0 can mean either no affected devices or a failed query.
	 */
	public int getAffectedDevicesCount(Long custId, Long loginId) {
		int affectedDevicesCount = 0;
		try {
			SelectQuery sq = getInfectedComponentSelectQuery(custId, loginId);
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
			affectedDevicesCount = ds.getSize();
		} catch (Exception e) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while setting the affected devices count for malware protections dashboard");
		}
		return affectedDevicesCount;
	}
	
	/**
	 * Counts distinct user resource ids reached through the computers that have suspicious events.
	 * Computers with no user mapping drop out because the joins are inner joins. As with the
	 * device count, a failure is logged and reported as 0.
	 */
	public int getAffectedUsersCount(Long custId, Long loginId) {
		int affectedUsersCount = 0;
		try {
			SelectQuery sq = getInfectedUsersSelectQuery(custId, loginId);
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
			affectedUsersCount = ds.getSize();
		} catch (Exception e) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while setting the affected users count for malware protections dashboard");
		}
		return affectedUsersCount;
	}
	
	/**
	 * Incidents are grouped by TICKET_STATUS, and each group's count goes into one of three
	 * buckets. OPEN adds to need-attention and FALSE_POSITIVE adds to blocked. Every other status,
	 * including values added later, adds to killed. Example: groups (OPEN,4), (FALSE_POSITIVE,1),
	 * (X,2) and (Y,3) give need attention 4, blocked 1 and killed 5.
	 */
	public HashMap<String, Long> getCountBasedOnThreatStatus(HashMap<String, Long> graphValues) throws Exception{
		SelectQuery sq = getCountBasedOnThreatStatusSQ();
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
		Long threatsNeedAttention = 0L;
		Long threatsBlocked = 0L;
		Long threatsKilled = 0L;
		while (ds.next()) {
			// Casting the Object to int unboxes through Integer, so the column must come back as
			// an Integer; any other numeric type throws ClassCastException.
			int ticketStatus = (int) ds.getValue("TICKET_STATUS");
			Long ticketStatusCount = Long.valueOf(ds.getValue("TICKET_STATUS_COUNT").toString());
			if (ticketStatus == MPDashboardConstants.OPEN) {
				threatsNeedAttention = threatsNeedAttention + ticketStatusCount;
			} else if (ticketStatus == MPDashboardConstants.FALSE_POSITIVE) {
				threatsBlocked = threatsBlocked + ticketStatusCount;
			} else {
				threatsKilled = threatsKilled + ticketStatusCount;
			}
		}
		graphValues.put("threats_killed", threatsKilled);
		graphValues.put("threats_blocked", threatsBlocked);
		graphValues.put("threats_need_attention", threatsNeedAttention);
		return graphValues;
	}
	
	/**
	 * Active, quarantined and inactive counts come straight from the summed status query, and null
	 * sums stay 0. The yet-to-enable count depends on the customer's add-on status. When that
	 * status is 2 and the sum is present, the query's sum is used. When it is 1, the count is the
	 * DC-managed Windows computer count minus the EDR-enabled count, for example 120 - 90 = 30.
	 * For any other status the count stays 0. The add-on status is looked up again inside the loop
	 * for each row.
	 */
	public HashMap<String, Long> getComponentCountBasedOnStatus(HashMap<String, Long> graphValues, long customerId) throws Exception {
		SelectQuery sq = getComponentCountBasedOnStatusSQ();
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
		Long yetToEnableCount = 0L;
		Long activeCount = 0L;
		Long quarantineCount = 0L;
		Long inactiveCount = 0L;
		while (ds.next()) {
			if(ds.getValue("YET_TO_ENABLE_COUNT") != null && EDRApiFactoryProvider.getEDRAddonAPI().
					getEDRAddonStatusAsInt(customerId).intValue() == 2) {
				yetToEnableCount = Long.valueOf(ds.getValue("YET_TO_ENABLE_COUNT").toString());
			}else if(EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerId).intValue() ==
					1){
				// The true argument is passed through unchanged to getDCManagedComputersCount. The
				// subtraction is done in int and then widened to long.
				int dcWindowsMachinesCount = EDRSummaryHandler.getInstance().getDCManagedComputersCount(true);
				int managedComponentsCount =EDRComponentManageHandler.getInstance().getEDREnabledComputersCountInSE(customerId);
				yetToEnableCount = (long) (dcWindowsMachinesCount - managedComponentsCount);
			}
			if (ds.getValue("ACTIVE_COUNT") != null) {
				activeCount = Long.valueOf(ds.getValue("ACTIVE_COUNT").toString());
			}
			if (ds.getValue("QUARANTINE_COUNT") != null) {
				quarantineCount = Long.valueOf(ds.getValue("QUARANTINE_COUNT").toString());
			}
			if (ds.getValue("INACTIVE_COUNT") != null) {
				inactiveCount = Long.valueOf(ds.getValue("INACTIVE_COUNT").toString());
			}
		}
		graphValues.put("component_yet_to_enable", yetToEnableCount);
		graphValues.put("component_active", activeCount);
		graphValues.put("component_quarantined", quarantineCount);
		graphValues.put("component_inactive", inactiveCount);
		return graphValues;
	}
	
	/**
	 * Health rows are limited to ENGINE_TYPE 2 and grouped by ENGINE_HEALTH_STATUS. Status 1 adds
	 * to ideal_performance, and every other status adds to unexpected_performance. Example: groups
	 * (1,50), (0,3) and (2,2) give ideal 50 and unexpected 5.
	 */
	public HashMap<String, Long> getComponentsCountBasedOnHealth(HashMap<String, Long> graphValues) throws Exception {
		SelectQuery sq = getComponentsCountBasedOnHealthSQ();
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
		Long goodHealth = 0L;
		Long badHealth = 0L;
		while (ds.next()) {
			// Like the ticket status, this cast needs the value to arrive as a non-null Integer.
			int engineHealthStatus = (int) ds.getValue("ENGINE_HEALTH_STATUS");
			Long engineHealthStatusCount = Long.valueOf(ds.getValue("ENGINE_HEALTH_STATUS_COUNT").toString());
			if (engineHealthStatus == 1) {
				goodHealth = goodHealth + engineHealthStatusCount;
			}   else {
				badHealth = badHealth + engineHealthStatusCount;
			}
		}
		graphValues.put("ideal_performance", goodHealth);
		graphValues.put("unexpected_performance", badHealth);
		return graphValues;
	}
	
	/**
	 * Makes no query of its own; it reads two totals from the add-on info map for this customer.
	 * Both keys must be present, because toString is called on each value before parsing. Example:
	 * 200 Windows components and 150 managed give protected 150 and unprotected 50.
	 */
	public HashMap<String, Long> getDevicesCount(HashMap<String, Long> graphValues, long customerId) throws Exception {
		Map addOnMap = EDRSelectiveEnableHandler.getInstance().getAddonInfo(customerId);
		long dcWindowsMachinesCount = Long.parseLong(addOnMap.get("dcWindowsComponentsCount").toString());
		long managedComponentsCount = Long.parseLong(addOnMap.get("managedComponentsCount").toString());
		graphValues.put("protected_devices", managedComponentsCount);
		graphValues.put("unprotected_devices", dcWindowsMachinesCount - managedComponentsCount);
		return graphValues;
	}
	
	/**
	 * Each row becomes a Hashtable holding the incident name, its severity as text, and the last
	 * occurrence time formatted by Utils.getEventTime. Hashtable rejects null values, so each row
	 * needs a non-null NAME and a non-null formatted time. Rows arrive newest first, with at most
	 * numOfIncidents of them.
	 */
	public List<Hashtable> getRecentlyDetectedIncidentsList(Long customerId, Long loginId, int numOfIncidents) throws Exception {
		SelectQuery sq = getRecentlyDetectedIncidentsSQ(customerId, loginId, numOfIncidents);
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
		List<Hashtable> recentDetectionsList = new ArrayList<Hashtable>();
		while (ds.next()) {
			Hashtable<String, String> recentDetectionsHash = new Hashtable<String, String>();
			String  incidentName = (String) ds.getValue("NAME");
			// The severity is the MIN over the incident's alerts, aliased INCIDENT_SEVERITY in the
			// query builder.
			int severity = (int) ds.getValue("INCIDENT_SEVERITY");
			Long dateAndTimeInMs = (Long) ds.getValue("LAST_OCCURRENCE_TIME");
			String lastOccurredTime = Utils.getEventTime(dateAndTimeInMs);
			recentDetectionsHash.put("incidentName", incidentName);
			recentDetectionsHash.put("incidentSeverity", String.valueOf(severity));
			recentDetectionsHash.put("occurredTime", lastOccurredTime);
			recentDetectionsList.add(recentDetectionsHash);
		}
		return recentDetectionsList;
	}
	
	/**
	 * Incidents are joined to their alerts through EDRIncidentAlertMapping, then to
	 * EDRSuspiciousEvent, ManagedEDRComponent and Resource, so the RBCA step can filter by the
	 * devices involved. The query is grouped per incident so the MIN over severity collapses the
	 * alerts into a single value. getSeverityBasedSQ treats 1 as critical and 4 as low, so the
	 * minimum picks the most severe level. For example, an incident whose alerts have severities 3
	 * and 1 reports 1.
	 */
	public SelectQuery getRecentlyDetectedIncidentsSQ(Long customerId, Long loginId, int numOfIncidents) {
		SelectQuery sq = new SelectQueryImpl(new Table("MEEDRIncident"));
		Column incidentIdCol = new Column("MEEDRIncident", "INCIDENT_ID");
		Column incidentNameCol = new Column("MEEDRIncident", "NAME");
		Column lastOccurrenceCol = new Column("MEEDRIncident", "LAST_OCCURRENCE_TIME");
		Column severityCol = new Column("EDRSuspiciousEvent", "SEVERITY").minimum();
		severityCol.setColumnAlias("INCIDENT_SEVERITY");
		sq.addSelectColumn(incidentNameCol);
		sq.addSelectColumn(incidentIdCol);
		sq.addSelectColumn(lastOccurrenceCol);
		sq.addSelectColumn(severityCol);
		sq.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[] {"INCIDENT_ID"}, new String[] {"INCIDENT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[] {"ALERT_ID"}, new String[] {"SUP_EVENT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("EDRSuspiciousEvent", "ManagedEDRComponent", new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("ManagedEDRComponent", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
		Criteria custIdCriteria = new Criteria(new Column("MEEDRIncident", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		sq.setCriteria(custIdCriteria);
		// The RBCA step receives the query with the customer criteria already in place. Grouping,
		// sorting and the range are added afterwards, on the query object it returns.
		sq = EDRRBCAUtil.getInstance().getEDRRBCAUsingCG(sq, loginId);
		// The group-by lists every non-aggregated select column (id, name and time), which SQL
		// requires next to the MIN aggregate.
		List grpByList = new ArrayList();
		grpByList.add(incidentIdCol);
		grpByList.add(incidentNameCol);
		grpByList.add(lastOccurrenceCol);
		GroupByClause groupByClause = new GroupByClause(grpByList);
		sq.setGroupByClause(groupByClause);
		// With false the sort is descending, so the newest incidents come first, and the range
		// keeps the first numOfIncidents of them. Range(0, n) starts at the first row and takes n
		// rows.
		SortColumn sortCol = new SortColumn(lastOccurrenceCol, false);
		sq.addSortColumn(sortCol);
		Range range = new Range(0, numOfIncidents);
		sq.setRange(range);
		return sq;
	}
	
	/**
	 * Turns the newest EDR event log rows into maps holding the remark text, the formatted time
	 * and the acting user. A missing LOGON_USER_NAME is replaced with "-" because Hashtable cannot
	 * store a null value. The remark text and the formatted time are not substituted, so both must
	 * be non-null.
	 */
	public List<Hashtable> getRecentActivitiesList(int numOfActivities) throws Exception {
		SelectQuery sq = getRecentActivitiesSQ(numOfActivities);
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
		List<Hashtable> recentActivitiesList = new ArrayList<Hashtable>();
		while (ds.next()) {
			Hashtable<String, String> recentActivitiesHash = new Hashtable<String, String>();
			String  eventOccurred = (String) ds.getValue("EVENT_REMARKS_EN");
			String actionDoneBy = (String) ds.getValue("LOGON_USER_NAME");
			Long dateAndTimeInMs = (Long) ds.getValue("EVENT_TIMESTAMP");
			if (actionDoneBy == null) {
				actionDoneBy = "-";
			}
			String eventOccurredTime = Utils.getEventTime(dateAndTimeInMs);
			recentActivitiesHash.put("eventOccurred", eventOccurred);
			recentActivitiesHash.put("eventOccurredTime", eventOccurredTime);
			recentActivitiesHash.put("actionDoneBy", actionDoneBy);
			recentActivitiesList.add(recentActivitiesHash);
		}
		return recentActivitiesList;
	}
	
	/**
	 * The inner join to EventCode keeps only events whose code has EVENT_MODULE "EDR". The rows
	 * are sorted newest first and cut to numOfActivities. No customer or login criteria are added
	 * here.
	 */
	public SelectQuery getRecentActivitiesSQ(int numOfActivities) {
		SelectQuery sq = new SelectQueryImpl(new Table("EventLog"));
		Column eventTimeCol = new Column("EventLog", "EVENT_TIMESTAMP");
		sq.addSelectColumn(new Column("EventLog", "LOGON_USER_NAME"));
		sq.addSelectColumn(new Column("EventLog", "EVENT_REMARKS_EN"));
		sq.addSelectColumn(eventTimeCol);
		sq.addJoin(new Join("EventLog", "EventCode", new String[] {"EVENT_ID"}, new String[] {"EVENT_ID"}, Join.INNER_JOIN));
		Criteria eventCodeCriteria = new Criteria(new Column("EventCode", "EVENT_MODULE"), "EDR", QueryConstants.EQUAL);
		sq.setCriteria(eventCodeCriteria);
		SortColumn sortCol = new SortColumn(eventTimeCol, false);
		sq.addSortColumn(sortCol);
		Range range = new Range(0, numOfActivities);
		sq.setRange(range);
		return sq;
	}
	
	/**
	 * Each device row gives its name, its alert count and four per-severity counts. The counts go
	 * through String.valueOf, so a null aggregate becomes the text "null" instead of throwing. The
	 * resource name is put directly, so it must not be null.
	 */
	public List<Hashtable> getTopInfectedDevicesDetailsList(Long customerId, Long loginId, int numOfDevices) throws Exception {
		SelectQuery sq = getTopInfectedDevicesDetailsSQ(customerId, loginId, numOfDevices);
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
		List<Hashtable> topInfectedDevicesList = new ArrayList<Hashtable>();
		while (ds.next()) {
			Hashtable<String, String> infectedDeviceDetailsHash = new Hashtable<String, String>();
			String  resourceName = (String) ds.getValue("RESOURCE_NAME");
			String  noOfAlerts = String.valueOf(ds.getValue("NO_OF_ALERTS"));
			String  criticalCount = String.valueOf(ds.getValue("CRITICAL_COUNT"));
			String  highCount = String.valueOf(ds.getValue("HIGH_COUNT"));
			String  mediumCount = String.valueOf(ds.getValue("MEDIUM_COUNT"));
			String  lowCount = String.valueOf(ds.getValue("LOW_COUNT"));
			infectedDeviceDetailsHash.put("resourceName", resourceName);
			infectedDeviceDetailsHash.put("noOfAlerts", noOfAlerts);
			infectedDeviceDetailsHash.put("criticalCount", criticalCount);
			infectedDeviceDetailsHash.put("highCount", highCount);
			infectedDeviceDetailsHash.put("mediumCount", mediumCount);
			infectedDeviceDetailsHash.put("lowCount", lowCount);
			topInfectedDevicesList.add(infectedDeviceDetailsHash);
		}
		return topInfectedDevicesList;
	}
	
	/**
	 * Uses two levels of query. The inner query from getSeverityBasedSQ yields one row per
	 * suspicious event for the customer, with four 0/1 severity flags. It is filtered by RBCA
	 * before becoming the derived table CustomSeverityBasedTable. The outer query groups those
	 * rows by component and resource name, counts them as alerts and sums each flag.
	 */
	public SelectQuery getTopInfectedDevicesDetailsSQ(Long customerId,Long loginId,int numOfDevices) {
		SelectQuery derivedSQ = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(getSeverityBasedSQ(customerId), loginId);
		DerivedTable severityBasedDerivedTable = new DerivedTable("CustomSeverityBasedTable", derivedSQ);
		SelectQuery sq = new SelectQueryImpl(severityBasedDerivedTable);
		// The three-argument constructor gives the column the alias NAME, and the next line
		// replaces it with RESOURCE_NAME, the key the list reader uses. The same object is also
		// used in the group-by.
		Column resourceNameCol = new Column("CustomSeverityBasedTable", "NAME", "NAME");
		resourceNameCol.setColumnAlias("RESOURCE_NAME");
		Column componentIdCol = new Column("CustomSeverityBasedTable", "COMPONENT_ID", "COMPONENT_ID");
		Column componentIdColCount = new Column("CustomSeverityBasedTable", "COMPONENT_ID", "COMPONENT_ID").count();
		componentIdColCount.setColumnAlias("NO_OF_ALERTS");
		Column criticalCountSum = new Column("CustomSeverityBasedTable", "CRITICAL_COUNT").summation();
		criticalCountSum.setColumnAlias("CRITICAL_COUNT");
		Column highCountSum = new Column("CustomSeverityBasedTable", "HIGH_COUNT").summation();
		highCountSum.setColumnAlias("HIGH_COUNT");
		Column mediumCountSum = new Column("CustomSeverityBasedTable", "MEDIUM_COUNT").summation();
		mediumCountSum.setColumnAlias("MEDIUM_COUNT");
		Column lowCountSum = new Column("CustomSeverityBasedTable", "LOW_COUNT").summation();
		lowCountSum.setColumnAlias("LOW_COUNT");
		sq.addSelectColumn(resourceNameCol);
		sq.addSelectColumn(componentIdColCount);
		sq.addSelectColumn(criticalCountSum);
		sq.addSelectColumn(highCountSum);
		sq.addSelectColumn(mediumCountSum);
		sq.addSelectColumn(lowCountSum);
		List grpByList = new ArrayList();
		grpByList.add(componentIdCol);
		grpByList.add(resourceNameCol);
		GroupByClause groupByClause = new GroupByClause(grpByList);
		sq.setGroupByClause(groupByClause);
		// Devices are sorted by total alerts descending, and ties fall through to the critical,
		// high, medium and low sums in that order. Example: two devices with 5 alerts each, one
		// with 2 criticals and one with 1, put the first ahead. The range then keeps the first
		// numOfDevices rows.
		SortColumn alertsSortCol = new SortColumn(componentIdColCount, false);
		sq.addSortColumn(alertsSortCol);
		SortColumn severityCriticalSortCol = new SortColumn(criticalCountSum, false);
		sq.addSortColumn(severityCriticalSortCol);
		SortColumn severityHighSortCol = new SortColumn(highCountSum, false);
		sq.addSortColumn(severityHighSortCol);
		SortColumn severityMediumSortCol = new SortColumn(mediumCountSum, false);
		sq.addSortColumn(severityMediumSortCol);
		SortColumn severityLowSortCol = new SortColumn(lowCountSum, false);
		sq.addSortColumn(severityLowSortCol);
		Range range = new Range(0, numOfDevices);
		sq.setRange(range);
		return sq;
	}
	
	/**
	 * Produces one row per suspicious event of the customer, with flags for severities 1, 2, 3 and
	 * 4. For those four values exactly one flag is 1, and any other severity value leaves all four
	 * at 0. The inner joins drop events whose component has no ManagedEDRComponent or Resource
	 * row.
	 */
	private SelectQuery getSeverityBasedSQ(Long customerId) {
		SelectQuery sq = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
		Column componentIdCol = new Column("EDRSuspiciousEvent", "COMPONENT_ID");
		Column resourceNameCol = new Column("Resource", "NAME");
		CaseExpression severityCriticalCe = new CaseExpression("CRITICAL_COUNT");
		severityCriticalCe.addWhen(new Criteria(new Column("EDRSuspiciousEvent", "SEVERITY"), Integer.valueOf(1), QueryConstants.EQUAL), 1);
		severityCriticalCe.elseVal(0);
		CaseExpression severityHighCe = new CaseExpression("HIGH_COUNT");
		severityHighCe.addWhen(new Criteria(new Column("EDRSuspiciousEvent", "SEVERITY"), Integer.valueOf(2), QueryConstants.EQUAL), 1);
		severityHighCe.elseVal(0);
		CaseExpression severityMediumCe = new CaseExpression("MEDIUM_COUNT");
		severityMediumCe.addWhen(new Criteria(new Column("EDRSuspiciousEvent", "SEVERITY"), Integer.valueOf(3), QueryConstants.EQUAL), 1);
		severityMediumCe.elseVal(0);
		CaseExpression severityLowCe = new CaseExpression("LOW_COUNT");
		severityLowCe.addWhen(new Criteria(new Column("EDRSuspiciousEvent", "SEVERITY"), Integer.valueOf(4), QueryConstants.EQUAL), 1);
		severityLowCe.elseVal(0);
		sq.addSelectColumn(severityCriticalCe);
		sq.addSelectColumn(severityHighCe);
		sq.addSelectColumn(severityMediumCe);
		sq.addSelectColumn(severityLowCe);
		sq.addJoin(new Join("EDRSuspiciousEvent", "ManagedEDRComponent", new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("ManagedEDRComponent", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(componentIdCol);
		sq.addSelectColumn(resourceNameCol);
		Criteria custIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		sq.setCriteria(custIdCriteria);
		return sq;
	}
	
	/**
	 * Each row gives the user name and that user's summed alert count as text. As with devices,
	 * String.valueOf turns a null sum into "null", while the user name must be non-null for the
	 * Hashtable.
	 */
	public List<Hashtable> getTopInfectedUsersDetailsList(Long customerId, Long loginId, int numOfUsers) throws Exception {
		SelectQuery sq = getTopInfectedUsersDetailsSQ(customerId, loginId, numOfUsers);
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
		List<Hashtable> topInfectedUsersList = new ArrayList<Hashtable>();
		while (ds.next()) {
			Hashtable<String, String> infectedUserDetailsHash = new Hashtable<String, String>();
			String  userName = (String) ds.getValue("USER_NAME");
			String  totalNoOfAlerts = String.valueOf(ds.getValue("TOTAL_NO_OF_ALERTS"));
			infectedUserDetailsHash.put("userName", userName);
			infectedUserDetailsHash.put("totalNoOfAlerts", totalNoOfAlerts);
			topInfectedUsersList.add(infectedUserDetailsHash);
		}
		return topInfectedUsersList;
	}
	
	/**
	 * The inner query counts alerts per computer for the customer. The outer query then joins each
	 * computer's RESOURCE_ID to UserComputerMappingRel.COMPUTER_RESOURCE_ID, and from there to
	 * Resource to get the user name. Grouping is by user, and the computers' alert counts are
	 * summed. A computer mapped to two users adds its alerts to both. For example, a computer with
	 * 6 alerts shared by users X and Y gives each 6, and X reaches 8 if X also uses a computer
	 * with 2 alerts.
	 */
	public SelectQuery getTopInfectedUsersDetailsSQ(Long customerId,Long loginId,int numOfUsers) {
		SelectQuery derivedSQ = getInfectedUsersDerivedSQ(customerId);
		DerivedTable alertsCountDerivedTable = new DerivedTable("CustomAlertsCountTable", derivedSQ);
		SelectQuery sq = new SelectQueryImpl(alertsCountDerivedTable);
		Column userResourceIdCol = new Column("UserComputerMappingRel", "USER_RESOURCE_ID");
		userResourceIdCol.setColumnAlias("USER_ID");
		Column resourceNameCol = new Column("Resource", "NAME");
		resourceNameCol.setColumnAlias("USER_NAME");
		Column noOfAlertsSum = new Column("CustomAlertsCountTable", "NO_OF_ALERTS").summation();
		noOfAlertsSum.setColumnAlias("TOTAL_NO_OF_ALERTS");
		sq.addSelectColumn(userResourceIdCol);
		sq.addSelectColumn(resourceNameCol);
		sq.addSelectColumn(noOfAlertsSum);
		sq.addJoin(new Join(alertsCountDerivedTable, new Table("UserComputerMappingRel"), new String[] {"RESOURCE_ID"}, new String[] {"COMPUTER_RESOURCE_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join(new Table("UserComputerMappingRel"), new Table("Resource"), new String[] {"USER_RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
		// Here RBCA filters the outer, joined query, whereas getTopInfectedDevicesDetailsSQ
		// applies it to the inner event query.
		sq = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(sq, loginId);
		List grpByList = new ArrayList();
		grpByList.add(userResourceIdCol);
		grpByList.add(resourceNameCol);
		GroupByClause groupByClause = new GroupByClause(grpByList);
		sq.setGroupByClause(groupByClause);
		// Users are sorted by total alerts descending and cut to numOfUsers. No tie-breaker sort
		// is set.
		SortColumn totalNoOfAlertsSortCol = new SortColumn(noOfAlertsSum, false);
		sq.addSortColumn(totalNoOfAlertsSortCol);
		Range range = new Range(0, numOfUsers);
		sq.setRange(range);
		return sq;
	}
	
	/**
	 * Groups the customer's suspicious events by component id and its RESOURCE_ID. Each group's
	 * COUNT is the number of events on that component, exposed as NO_OF_ALERTS for the outer SUM.
	 */
	private SelectQuery getInfectedUsersDerivedSQ(Long customerId) {
		SelectQuery sq = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
		Column resourceIdCol = new Column("ManagedEDRComponent", "RESOURCE_ID");
		Column componentIdCol = new Column("EDRSuspiciousEvent", "COMPONENT_ID");
		Column componentIdColCount = componentIdCol.count();
		componentIdColCount.setColumnAlias("NO_OF_ALERTS");
		sq.addSelectColumn(resourceIdCol);
		sq.addSelectColumn(componentIdColCount);
		sq.addJoin(new Join("EDRSuspiciousEvent", "ManagedEDRComponent", new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.INNER_JOIN));
		Criteria custIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		sq.setCriteria(custIdCriteria);
		List groupByList = new ArrayList();
		groupByList.add(componentIdCol);
		groupByList.add(resourceIdCol);
		GroupByClause groupByClause = new GroupByClause(groupByList);
		sq.setGroupByClause(groupByClause);
		return sq;
	}
	
	/**
	 * Sums the three per-incident flags from the derived table CustomIncidentsCountTable into one
	 * row. The aliases match the column names that getIncidentsCountBasedOnDetectionSource reads.
	 */
	public SelectQuery getIncidentsCountSQ() {
		SelectQuery derivedSq = getIncidentsCountDerivedSQ();
		DerivedTable incidentsCountDerivedTable = new DerivedTable("CustomIncidentsCountTable", derivedSq);
		SelectQuery sq = new SelectQueryImpl(incidentsCountDerivedTable);
		Column ransomwareSourceSum = new Column("CustomIncidentsCountTable", "RANSOMWARE_COUNT").summation();
		ransomwareSourceSum.setColumnAlias("RANSOMWARE_COUNT");
		Column behaviourSourceSum = new Column("CustomIncidentsCountTable", "BEHAVIOUR_COUNT").summation();
		behaviourSourceSum.setColumnAlias("BEHAVIOUR_COUNT");
		Column deepAvSourceSum = new Column("CustomIncidentsCountTable", "DEEPAV_COUNT").summation();
		deepAvSourceSum.setColumnAlias("DEEPAV_COUNT");
		sq.addSelectColumn(ransomwareSourceSum);
		sq.addSelectColumn(behaviourSourceSum);
		sq.addSelectColumn(deepAvSourceSum);
		return sq;
	}

	/**
	 * Produces one row per incident with three 0/1 columns. An incident whose detection source
	 * matches none of the three constants adds 0 to every engine total.
	 */
	public SelectQuery getIncidentsCountDerivedSQ() {
		SelectQuery sq = new SelectQueryImpl(new Table("MEEDRIncident"));
		CaseExpression ransomwareSourceCe = new CaseExpression("RANSOMWARE_COUNT");
		// CONTAINS is applied against the detection-source column, so one incident can set more
		// than one of these flags and be counted under several engines.
		ransomwareSourceCe.addWhen(new Criteria(new Column("MEEDRIncident", "MULTIPLE_DETECTION_SOURCE"),EDRSuspiciousAlertConstants.RANSOMWARE_ALERT, QueryConstants.CONTAINS), 1);
		ransomwareSourceCe.elseVal(0);
		CaseExpression behaviourSourceCe = new CaseExpression("BEHAVIOUR_COUNT");
		behaviourSourceCe.addWhen(new Criteria(new Column("MEEDRIncident", "MULTIPLE_DETECTION_SOURCE"),EDRSuspiciousAlertConstants.BEHAVIOUR_ALERT, QueryConstants.CONTAINS), 1);
		behaviourSourceCe.elseVal(0);
		CaseExpression deepAvSourceCe = new CaseExpression("DEEPAV_COUNT");
		deepAvSourceCe.addWhen(new Criteria(new Column("MEEDRIncident", "MULTIPLE_DETECTION_SOURCE"),EDRSuspiciousAlertConstants.ML_ALERT, QueryConstants.CONTAINS), 1);
		deepAvSourceCe.elseVal(0);
		sq.addSelectColumn(ransomwareSourceCe);
		sq.addSelectColumn(behaviourSourceCe);
		sq.addSelectColumn(deepAvSourceCe);
		return sq;
	}
	
	/**
	 * Counts COMPONENT_ID per VERSION over engine-health rows with ENGINE_TYPE 2. COUNT skips null
	 * ids, so a row without a component adds nothing to its version.
	 */
	public SelectQuery getComponentsCountBasedOnVersionSQ() {
		SelectQuery sq = new SelectQueryImpl(new Table("EDRComponentEngineHealth"));
		Column componentIdCol = new Column("EDRComponentEngineHealth","COMPONENT_ID").count();
		componentIdCol.setColumnAlias("components_count");
		Column engineVersionCol = new Column("EDRComponentEngineHealth", "VERSION");
		Criteria engineTypeCri = new Criteria(new Column("EDRComponentEngineHealth", "ENGINE_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
		sq.addSelectColumn(componentIdCol);
		sq.addSelectColumn(engineVersionCol);
		sq.setCriteria(engineTypeCri);
		List grpByList = new ArrayList();
		grpByList.add(engineVersionCol);
		GroupByClause groupByClause = new GroupByClause(grpByList);
		sq.setGroupByClause(groupByClause);
		return sq;
	}
	
	/**
	 * Sums the four component flags into one row whose aliases are read by
	 * getComponentCountBasedOnStatus. YET_TO_ENABLE_COUNT is only used there when the add-on
	 * status is 2.
	 */
	public SelectQuery getComponentCountBasedOnStatusSQ() {
		SelectQuery derivedSQ = getComponentCountDerivedSQ();
		DerivedTable componentsCountDerivedTable = new DerivedTable("CustomComponentsCountTable", derivedSQ);
		SelectQuery sq = new SelectQueryImpl(componentsCountDerivedTable);
		Column yetToEnableSum = new Column("CustomComponentsCountTable", "YET_TO_ENABLE").summation();
		yetToEnableSum.setColumnAlias("YET_TO_ENABLE_COUNT");
		Column activeSum = new Column("CustomComponentsCountTable", "ACTIVE").summation();
		activeSum.setColumnAlias("ACTIVE_COUNT");
		Column quarantineSum = new Column("CustomComponentsCountTable", "QUARANTINE").summation();
		quarantineSum.setColumnAlias("QUARANTINE_COUNT");
		Column inactiveSum = new Column("CustomComponentsCountTable", "INACTIVE").summation();
		inactiveSum.setColumnAlias("INACTIVE_COUNT");
		sq.addSelectColumn(yetToEnableSum);
		sq.addSelectColumn(activeSum);
		sq.addSelectColumn(quarantineSum);
		sq.addSelectColumn(inactiveSum);
		return sq;
	}


	/**
	 * Produces one row per component and isolation record, each carrying four 0/1 flags. Because
	 * the join is a left join, a component with several EDRDeviceIsolation rows appears, and is
	 * counted, once per row. Yet-to-enable checks only the component status. The other three flags
	 * also require IS_SUSPENDED to be false, so a suspended component counts in none of them.
	 */
	public SelectQuery getComponentCountDerivedSQ() {
		SelectQuery sq = new SelectQueryImpl(new Table("ManagedEDRComponent"));
		Column componentStatusCol = new Column("ManagedEDRComponent","COMPONENT_STATUS");
		Column isolationStatusCol = new Column("EDRDeviceIsolation","ISOLATION_STATUS");
		Column isSuspendedCol = new Column("ManagedEDRComponent","IS_SUSPENDED");
		Criteria componentStatusCri = new Criteria(componentStatusCol, MPDashboardConstants.COMPONENT_ACTIVE, QueryConstants.EQUAL);
		// Reused in the active, quarantine and inactive conditions, so suspended components are
		// left out of all three.
		Criteria isSuspendedCri = new Criteria(isSuspendedCol, false, QueryConstants.EQUAL);
		CaseExpression yetToEnableCe = new CaseExpression("YET_TO_ENABLE");
		Criteria yetToEnableCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), MPDashboardConstants.COMPONENT_YET_TO_ENABLE, QueryConstants.EQUAL);
		yetToEnableCe.addWhen(yetToEnableCriteria, 1);
		yetToEnableCe.elseVal(0);
		CaseExpression activeCe = new CaseExpression("ACTIVE");
		Criteria deviceIsolationStatusNullCri = new Criteria(isolationStatusCol, null, QueryConstants.EQUAL);
		Criteria deviceIsolationInProgressStatusCri = new Criteria(isolationStatusCol, MPDashboardConstants.ISOLATION_INPROGRESS, QueryConstants.EQUAL);
		Criteria deviceIsolationFailedStatusCri = new Criteria(isolationStatusCol, MPDashboardConstants.ISOLATION_FAILED, QueryConstants.EQUAL);
		Criteria deviceIsolationActiveStatusListCri = new Criteria(isolationStatusCol, new Integer[]{MPDashboardConstants.ISOLATION_SUCCESS,MPDashboardConstants.DE_ISOLATION_IN_PROGRESS,MPDashboardConstants.DE_ISOLATION_FAILED}, QueryConstants.NOT_IN);
		// A component counts as active only when its status is active, it is not suspended, and
		// its isolation status is null (no row from the left join), in progress, failed, or none of
		// 3, 4 or 5, the quarantine states below.
		Criteria activeCriteria = ((componentStatusCri.and(deviceIsolationStatusNullCri.or(deviceIsolationInProgressStatusCri)
				.or(deviceIsolationFailedStatusCri).or(deviceIsolationActiveStatusListCri))).and(isSuspendedCri));
		activeCe.addWhen(activeCriteria,1);
		activeCe.elseVal(0);
		CaseExpression quarantineCe = new CaseExpression("QUARANTINE");
		// The quarantine condition needs the active component status, not suspended, and an
		// isolation status of success, de-isolation in progress or de-isolation failed.
		Criteria deviceIsolationSuccessStatusCri = new Criteria(isolationStatusCol, MPDashboardConstants.ISOLATION_SUCCESS, QueryConstants.EQUAL);
		Criteria deviceDeIsolationInProgressStatusCri = new Criteria(isolationStatusCol, MPDashboardConstants.DE_ISOLATION_IN_PROGRESS, QueryConstants.EQUAL);
		Criteria deviceDeIsolationFailedStatusCri = new Criteria(isolationStatusCol, MPDashboardConstants.DE_ISOLATION_FAILED, QueryConstants.EQUAL);
		Criteria quarantineCriteria = ((componentStatusCri.and(deviceIsolationSuccessStatusCri.or(deviceDeIsolationInProgressStatusCri).or(deviceDeIsolationFailedStatusCri)))
				.and(isSuspendedCri));
		
		quarantineCe.addWhen(quarantineCriteria, 1);
		quarantineCe.elseVal(0);
		CaseExpression inactiveCe = new CaseExpression("INACTIVE");
		// Inactive covers every component status other than yet-to-enable and active, for
		// components that are not suspended. Isolation status is not checked here.
		Criteria componentStatusYetToEnableNotCri = new Criteria(componentStatusCol, MPDashboardConstants.COMPONENT_YET_TO_ENABLE, QueryConstants.NOT_EQUAL);
		Criteria componentStatusNotActiveCri = new Criteria(componentStatusCol, MPDashboardConstants.COMPONENT_ACTIVE, QueryConstants.NOT_EQUAL);
		Criteria inactiveCriteria = ((componentStatusYetToEnableNotCri.and(componentStatusNotActiveCri)).and(isSuspendedCri));
		inactiveCe.addWhen(inactiveCriteria, 1);
		inactiveCe.elseVal(0);
		// The left join keeps components that have no isolation record. Their ISOLATION_STATUS is
		// null, which the active condition accepts.
		sq.addJoin(new Join("ManagedEDRComponent","EDRDeviceIsolation", new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(yetToEnableCe);
		sq.addSelectColumn(quarantineCe);
		sq.addSelectColumn(inactiveCe);
		sq.addSelectColumn(activeCe);
		return sq;
	}    
	
	/**
	 * Groups ENGINE_TYPE 2 health rows by status and counts the status column itself. A group of
	 * null statuses therefore has a count of 0.
	 */
	public SelectQuery getComponentsCountBasedOnHealthSQ() {
		SelectQuery sq = new SelectQueryImpl(new Table("EDRComponentEngineHealth"));
		Column engineHealthStatusCol = new Column("EDRComponentEngineHealth","ENGINE_HEALTH_STATUS");
		Column engineHealthStatusColCount = new Column("EDRComponentEngineHealth","ENGINE_HEALTH_STATUS").count();
		engineHealthStatusColCount.setColumnAlias("ENGINE_HEALTH_STATUS_COUNT");
		sq.addSelectColumn(engineHealthStatusCol);
		sq.addSelectColumn(engineHealthStatusColCount);
		Criteria meedrEngineTypeCri = new Criteria(new Column("EDRComponentEngineHealth", "ENGINE_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
		sq.setCriteria(meedrEngineTypeCri);
		List groupByList = new ArrayList();
		groupByList.add(engineHealthStatusCol);
		GroupByClause groupByClause = new GroupByClause(groupByList);
		sq.setGroupByClause(groupByClause);
		return sq;
	}
	
	/**
	 * Selects distinct component ids that have suspicious events, using the shared join from
	 * EDRInfectedComponentHandler. The customer criteria is added through
	 * EDRDBUtil.addAndCriteriaToSQ after the RBCA step, instead of calling setCriteria on the
	 * query.
	 */
	private SelectQuery getInfectedComponentSelectQuery(Long customerID,Long loginId) {
        SelectQuery query = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
        query.addSelectColumn(Column.getColumn("EDRSuspiciousEvent", "COMPONENT_ID").distinct());
        query.addJoin(EDRInfectedComponentHandler.getInstance().getSuspiciousEventJoin());
        query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginId);  
        Criteria criteria = EDRSummaryHandler.getInstance().getCustomerCriteria(customerID);
        query = EDRDBUtil.getInstance().addAndCriteriaToSQ(query, criteria);
        return query;
    }

    /**
     * The join order follows the path from event to component, to Resource, to the user mapping.
     * The inner joins drop computers that have no mapped user. Distinct user resource ids make
     * each user count once however many events or computers they have. RBCA and the customer
     * criteria are applied in the same order as in the device query.
     */
    private SelectQuery getInfectedUsersSelectQuery(Long customerID,Long loginId) {
        SelectQuery query = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
        query.addJoin(EDRInfectedComponentHandler.getInstance().getSuspiciousEventJoin());
        query.addJoin(managedEDRComponentToResourceJoin());
        query.addJoin(ResourceToUserComputerMappingRelJoin());
        query.addSelectColumn(Column.getColumn("UserComputerMappingRel", "USER_RESOURCE_ID").distinct());
        query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginId);
        Criteria criteria = EDRSummaryHandler.getInstance().getCustomerCriteria(customerID);
        query = EDRDBUtil.getInstance().addAndCriteriaToSQ(query, criteria);
        return query;
    }
	
	/**
	 * Groups all incidents by TICKET_STATUS and counts each group. getCountBasedOnThreatStatus
	 * then sorts those counts into its three buckets.
	 */
	private SelectQuery getCountBasedOnThreatStatusSQ() {
		SelectQuery sq = new SelectQueryImpl(new Table("MEEDRIncident"));
		Column ticketStatusCol = new Column("MEEDRIncident","TICKET_STATUS");
		Column ticketStatusColCount = new Column("MEEDRIncident","TICKET_STATUS").count();
		ticketStatusColCount.setColumnAlias("TICKET_STATUS_COUNT");
		sq.addSelectColumn(ticketStatusCol);
		sq.addSelectColumn(ticketStatusColCount);
		List groupByList = new ArrayList();
		groupByList.add(ticketStatusCol);
		GroupByClause groupByClause = new GroupByClause(groupByList);
		sq.setGroupByClause(groupByClause);
		return sq;
	}
	
	/**
	 * Builds a new inner join from ManagedEDRComponent to Resource on RESOURCE_ID on every call.
	 */
	private Join managedEDRComponentToResourceJoin() {
        return new Join("ManagedEDRComponent", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
    }

    /**
     * Builds a new inner join that matches the Resource id against
     * UserComputerMappingRel.COMPUTER_RESOURCE_ID, so the Resource rows here are computers, not
     * users.
     */
    private Join ResourceToUserComputerMappingRelJoin() {
        return new Join("Resource", "UserComputerMappingRel", new String[] {"RESOURCE_ID"}, new String[] {"COMPUTER_RESOURCE_ID"}, Join.INNER_JOIN);
    }
	
}

/*
 * Answers incident questions by building SelectQuery and DeleteQuery objects over MEEDRIncident,
 * EDRIncidentAlertMapping, EDRSuspiciousEvent, ManagedEDRComponent and the related process,
 * behaviour and resource tables, then reading the rows into counts, maps, lists and beans. Most
 * queries follow the same chain: incident, then alert mapping, then suspicious event, then
 * component. They are narrowed by a role-based query helper for the login and by a
 * suspended-component filter. Ticket updates go through setIncidentTicket, which persists
 * incident, mitigation and true-positive rows in one DataObject and then queues a message
 * describing the ticket. Many public methods catch and log exceptions and return a default such as
 * zero, an empty collection or a partly filled bean; the only mutable field is the shared
 * singleton reference.
 */
package com.me.edr.core.incident.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.edr.api.v1.model.AlertDetailsBean;
import com.me.edr.api.v1.model.AlertPaginationBean;
import com.me.edr.api.v1.model.detection.EDRDeviceAlertListBean;
import com.me.edr.api.v1.model.detection.EDRDeviceAlertListBeanArray;
import com.me.edr.api.v1.model.detection.EDRIncidentSummaryBean;
import com.me.edr.core.MPDashboard.MPDashboardUtil;
import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.core.detection.beanHandler.EDRSummaryHandler;
import com.me.edr.core.detection.handler.EDRSuspiciousAlertConstants;
import com.me.edr.core.eventlogs.EventLogConstants;
import com.me.edr.core.incident.EDRFileOperationConstant;
import com.me.edr.core.incident.EDRRegistryNotifyClassConstant;
import com.me.edr.core.queue.EDRQueueProcessor;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EDRIncidentUtil {

	/**
	 * Singleton reference created lazily by getInstance; the class has no other mutable fields, so
	 * every caller shares this one instance.
	 */
	private static EDRIncidentUtil edrIncidentUtilInstance = null;
	/**
	 * Matched against EDRIOA.BEHAVIOUR_TYPE in getBehaviourAlertRuleIdDetails, so only rules whose
	 * type equals this value are returned as the alert entry of a process event.
	 */
	private static final int ALERTABLE_TYPE = 2;
	/**
	 * Limits for alert pagination in getAlertDetailsSelectQuery. A requested limit above the
	 * maximum is replaced by the default rather than capped at the maximum, so 600 becomes 50
	 * while 500 stays 500.
	 */
	private static final int ALERT_PAGINATE_MAX_LIMIT = 500;
	private static final int ALERT_PAGINATE_DEFAULT_LIMIT = 50;

	/**
	 * Creates the shared instance on the first call and returns the same object afterwards;
	 * methods inside the class also reach each other through it, as checkAndUpdateHomePageAlert
	 * does.
	 */
	public static EDRIncidentUtil getInstance() {
		if (edrIncidentUtilInstance == null) {
			edrIncidentUtilInstance = new EDRIncidentUtil();
		}
		return edrIncidentUtilInstance;
	}

	private Criteria incidentIdCriteria(Long incidentId) {
		return new Criteria(new Column("MEEDRIncident", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
	}

	/**
	 * Collects every alert id mapped to the incident and deletes the matching EDRSuspiciousEvent
	 * rows; the only delete this method issues is against that table. The returned map holds one
	 * key, incidentDeleteStatus. Its value is "success" only when at least one mapping row was
	 * found and the delete call returned without throwing. An incident with no mapped alerts, or
	 * any exception, yields "failure", and the exception is only logged.
	 */
	public Map deleteIncident(Long incidentId) {
		Map deletionResult = new HashMap();
		// A value of 1 means not deleted. It is cleared to 0 only after the delete query has run,
		// so an exception from the lookup or the delete leaves it at 1 and the result at
		// "failure".
		int isIncidentDeleted = 1;
		try {
			Criteria incidentIdCriteria = new Criteria(new Column("EDRIncidentAlertMapping", "INCIDENT_ID"),incidentId,QueryConstants.EQUAL);
			SelectQuery incidentQuery = new SelectQueryImpl(new Table("EDRIncidentAlertMapping"));
			incidentQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "*"));
			incidentQuery.setCriteria(incidentIdCriteria);
			int deletedRowsCount = 0;
			DataObject dataObject = SyMUtil.getPersistence().get(incidentQuery);
			ArrayList alertIds = new ArrayList();
			if (!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("EDRIncidentAlertMapping");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					alertIds.add(row.getLong("ALERT_ID"));
				}

				// The IN list holds every mapped alert id and is built only inside the non-empty
				// branch, so it never reaches the query empty. deletedRowsCount, logged below,
				// stays 0 when nothing was mapped.
				Criteria alertsIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"),alertIds.toArray(), QueryConstants.IN);
				DeleteQuery alertsDeleteQuery = new DeleteQueryImpl("EDRSuspiciousEvent");
				alertsDeleteQuery.setCriteria(alertsIdCriteria);
				deletedRowsCount = SyMUtil.getPersistenceLite().delete(alertsDeleteQuery);

				isIncidentDeleted = 0;
			}
			EDRLogger.INCIDENT_LOGGER.log(Level.INFO, "[EDRIncidentUtil] Completed Deletion of Incident Id {0} : Rows Count : {1}", new Object[] { incidentId, deletedRowsCount });
		} catch (Exception exp) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception occurred in EDRIncidentUtil", exp);
		}
		if (isIncidentDeleted == 0) {
			deletionResult.put("incidentDeleteStatus", "success");
		} else {
			deletionResult.put("incidentDeleteStatus", "failure");
		}
		return deletionResult;
	}

	/**
	 * Deletes the customer's MEEDRIncident rows by combining the customer filter with an
	 * INCIDENT_ID not-equal-null criterion, through the lite persistence delete. Unlike most
	 * methods here, any failure is thrown to the caller instead of being logged.
	 */
	public void cleanUpIncidents(Long customerId) throws Exception {
		DeleteQuery dQuery = new DeleteQueryImpl("MEEDRIncident");
		Criteria customerCriteria = getIncidentCustomerIdCriteria(customerId);
		Criteria incidentCriteria = new Criteria(Column.getColumn("MEEDRIncident", "INCIDENT_ID"), null, QueryConstants.NOT_EQUAL);
		dQuery.setCriteria(incidentCriteria.and(customerCriteria));
		EDRDBUtil.getPersistenceLite().delete(dQuery);
	}

	private Criteria getIncidentCustomerIdCriteria(Long customerId) {
		return new Criteria(Column.getColumn("MEEDRIncident", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
	}

	/**
	 * Computes the unresolved incident count for the customer; the result is
	 * currently not used.
	 * 
	 * @param customerId
	 */
	public void checkAndUpdateHomePageAlert(Long customerId) {
		getInstance().getUnresolvedIncidentCount(customerId,null);
	}

	/**
	 * Gathers seven counts into one map under fixed keys: totalIncidentsCount, newIncidentsCount,
	 * unresolvedIncidentsCount, infectedComponentsCount, managed_component, totalAffectedDevices
	 * and totalAffectedUsers. Each value comes from a separate query. totalIncidentsCount is the
	 * only one computed without the login id, so it is not narrowed by the role-based filter the
	 * others receive. The three counts computed in this class fall back to 0 when their query
	 * fails.
	 */
	public Map getAvailableIncidentCount(Long customerId, Long loginId) {
		Map incidentAvailableMap = new HashMap();
		incidentAvailableMap.put("totalIncidentsCount",getIncidentAvailability(customerId));
		incidentAvailableMap.put("newIncidentsCount",getNewIncidentCount(customerId, loginId));
		incidentAvailableMap.put("unresolvedIncidentsCount",getUnresolvedIncidentCount(customerId,loginId));
		incidentAvailableMap.put("infectedComponentsCount",EDRSummaryHandler.getInstance().getInfectedComponentsCount(customerId,loginId));
		incidentAvailableMap.put("managed_component",EDRSummaryHandler.getInstance().getManagedComponentsCount(customerId,loginId));
		incidentAvailableMap.put("totalAffectedDevices", MPDashboardUtil.getInstance().getAffectedDevicesCount(customerId, loginId));
		incidentAvailableMap.put("totalAffectedUsers", MPDashboardUtil.getInstance().getAffectedUsersCount(customerId, loginId));
		return incidentAvailableMap;
	}

	/**
	 * Get the Available incidents count for Home page alert based on customer
	 * data.
	 * 
	 * @param customerId
	 */
	public int getIncidentAvailability(Long customerId) {
		int incidentsCount = 0;

		try {
			// Counts distinct incidents of the customer that have at least one mapped alert whose
			// suspicious event has a component row. All three joins are inner, so an incident with
			// no mapped alert or no component row is not counted, and components whose
			// IS_SUSPENDED is TRUE are filtered out. Returns 0 when the query throws.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
			selectQuery.addSelectColumn(new Column("MEEDRIncident", "INCIDENT_ID").distinct().count());
			selectQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[] { "INCIDENT_ID" },new String[] { "INCIDENT_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[] { "ALERT_ID" },new String[] { "SUP_EVENT_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("EDRSuspiciousEvent", "ManagedEDRComponent", new String[] { "COMPONENT_ID", },new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
			selectQuery.setCriteria(getIncidentCustomerIdCriteria(customerId));
			Criteria componentSuspendCri = new Criteria(new Column("ManagedEDRComponent", "IS_SUSPENDED"),Boolean.TRUE, QueryConstants.NOT_EQUAL);
			EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery,componentSuspendCri);
			incidentsCount = DBUtil.getRecordCount(selectQuery);
		} catch (Exception exp) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE,"Exception occurered in EDRIncidentUtil", exp);
		}
		return incidentsCount;
	}

	/**
	 * Subtracts one day in milliseconds. 24*60*60*1000 = 86,400,000 fits in an int before
	 * widening, so a time of 1,000,000,000 becomes 913,600,000.
	 */
	private long getPreviousDay(long currentTime) {
		long milliSecondsInDay = 24 * 60 * 60 * 1000;
		return currentTime - milliSecondsInDay;
	}

	/**
	 * Counts distinct incidents of the customer whose ALERT_RAISED_TIME lies strictly between one
	 * day ago and now, so an incident raised exactly at either bound is left out. The query is
	 * passed through the role-based helper for the login first, then the time, customer and
	 * suspended criteria are ANDed in, and the count is read from the INCIDENT_COUNT alias.
	 * Returns 0 on failure.
	 */
	public int getNewIncidentCount(Long customerId, Long loginId) {
		int count = 0;
		try {
			Long currentTime = SyMUtil.getCurrentTime();
			Criteria currentTimeCriteria = new Criteria(new Column("MEEDRIncident", "ALERT_RAISED_TIME"), currentTime,QueryConstants.LESS_THAN);
			Criteria previousTimeCriteria = new Criteria(new Column("MEEDRIncident", "ALERT_RAISED_TIME"), getPreviousDay(currentTime),QueryConstants.GREATER_THAN);
			Criteria incidentTimeCriteria = currentTimeCriteria.and(previousTimeCriteria);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
			Column incidentCol = new Column("MEEDRIncident", "INCIDENT_ID");
			Column incidentCountCol = incidentCol.distinct().count();
			incidentCountCol.setColumnAlias("INCIDENT_COUNT");
			selectQuery.addSelectColumn(incidentCountCol);
			selectQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[] { "INCIDENT_ID" },new String[] { "INCIDENT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[] { "ALERT_ID" },new String[] { "SUP_EVENT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("EDRSuspiciousEvent", "ManagedEDRComponent", new String[] { "COMPONENT_ID", },new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN));
			selectQuery = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(selectQuery, loginId);
			Criteria componentSuspendCri = new Criteria(new Column("ManagedEDRComponent", "IS_SUSPENDED"),Boolean.TRUE, QueryConstants.NOT_EQUAL);
			Criteria criteria = incidentTimeCriteria.and(getIncidentCustomerIdCriteria(customerId)).and(componentSuspendCri);
			selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, criteria);
			count = getIncidentAlertCount(selectQuery,incidentCountCol.getColumnAlias());
		} catch (Exception exp) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception occurred in EDRIncidentUtil", exp);
		}
		return count;
	}

	public Criteria getIncidentTicketCriteria() {
		// Ticket status other than 2 and other than 3
		Criteria falseTicketCriteria = new Criteria(new Column("MEEDRIncident", "TICKET_STATUS"),EventLogConstants.INCIDENT_TICKET_FALSE_POSITIVE,QueryConstants.NOT_EQUAL);
		Criteria trueTicketCriteria = new Criteria(new Column("MEEDRIncident","TICKET_STATUS"),Integer.valueOf(3),QueryConstants.NOT_EQUAL);
		return falseTicketCriteria.and(trueTicketCriteria);
	}

	/**
	 * Counts distinct incidents of the customer whose INCIDENT_STATUS is anything but 3 and that
	 * have a mapped alert, since the first join is inner. The result is narrowed by the role-based
	 * helper for the login and excludes suspended components. The value is returned from inside
	 * the try; the trailing return only runs after an exception and yields 0.
	 * checkAndUpdateHomePageAlert passes a null login id here.
	 */
	public int getUnresolvedIncidentCount(Long customerId, Long loginId) {
		int unresolvedIncidentCount = 0;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
			Column incidentId = new Column("MEEDRIncident", "INCIDENT_ID");
			Column incidentCountCol = incidentId.distinct().count();
			incidentCountCol.setColumnAlias("UNRESOLVED_INCIDENT_COUNT");
			selectQuery.addSelectColumn(incidentCountCol);
			Criteria unresolvedCriteria = new Criteria(new Column("MEEDRIncident","INCIDENT_STATUS"),Integer.valueOf(3),QueryConstants.NOT_EQUAL);
			selectQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[] { "INCIDENT_ID" },new String[] { "INCIDENT_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[] { "ALERT_ID" },new String[] { "SUP_EVENT_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("EDRSuspiciousEvent", "ManagedEDRComponent", new String[] { "COMPONENT_ID", },new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN));
			selectQuery = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(selectQuery, loginId);
			Criteria componentSuspendCri = new Criteria(new Column("ManagedEDRComponent", "IS_SUSPENDED"),Boolean.TRUE, QueryConstants.NOT_EQUAL);
			Criteria criteria = unresolvedCriteria.and(getIncidentCustomerIdCriteria(customerId).and(componentSuspendCri));
			selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, criteria);
			return getIncidentAlertCount(selectQuery,incidentCountCol.getColumnAlias());
		} catch (Exception exp) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil", exp);
		}
		return unresolvedIncidentCount;
	}

	/**
	 * Counts incidents of the customer with INCIDENT_STATUS equal to 3 and at least one mapped
	 * alert. It takes no login and applies neither role-based narrowing nor the
	 * suspended-component filter, so the resolved and unresolved counts are taken over different
	 * row sets.
	 */
	public int resolvedIncidentCount(Long customerId) {
		int resolvedCount = 0;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
			Criteria resolvedCriteria = new Criteria(new Column("MEEDRIncident","INCIDENT_STATUS"), Integer.valueOf(3),QueryConstants.EQUAL);
			selectQuery.addSelectColumn(new Column("MEEDRIncident","INCIDENT_ID").distinct().count());
			selectQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[] { "INCIDENT_ID" },new String[] { "INCIDENT_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[] { "ALERT_ID" },new String[] { "SUP_EVENT_ID" }, Join.LEFT_JOIN));
			selectQuery.setCriteria(resolvedCriteria.and(getIncidentCustomerIdCriteria(customerId)));

			resolvedCount = DBUtil.getRecordCount(selectQuery);
		} catch (Exception exp) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil", exp);
		}
		return resolvedCount;
	}

	/**
	 * Loads the incident row together with its EDRIncidentMitigation row through a left join. It
	 * selects the process id, detection source and first occurrence time that
	 * addTruePositiveProcess copies later. When no mitigation exists, the DataObject holds no
	 * EDRIncidentMitigation row, and addOrUpdateIncidentAction uses that to choose insert over
	 * update.
	 */
	private DataObject getIncidentDetails(long incidentId) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("MEEDRIncident"));
		selectQuery.addSelectColumn(new Column("MEEDRIncident", "INCIDENT_ID"));
		selectQuery.addSelectColumn(new Column("MEEDRIncident", "PROCESS_ID"));
		selectQuery.addSelectColumn(new Column("MEEDRIncident", "MULTIPLE_DETECTION_SOURCE"));
		selectQuery.addSelectColumn(new Column("MEEDRIncident", "FIRST_OCCURRENCE_TIME"));
		selectQuery.addSelectColumn(new Column("EDRIncidentMitigation", "INCIDENT_ID"));
		Criteria incidentCriteria = new Criteria(new Column("MEEDRIncident","INCIDENT_ID"), Long.valueOf(incidentId),QueryConstants.EQUAL);
		selectQuery.setCriteria(incidentCriteria);
		selectQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentMitigation", new String[] { "INCIDENT_ID" },new String[] { "INCIDENT_ID" }, Join.LEFT_JOIN));
		return SyMUtil.getPersistence().get(selectQuery);
	}

	/**
	 * Parses ticketStatus and incidentStatus from string values in the map; a missing key or
	 * non-numeric text throws before anything is written and is only logged. Both statuses go onto
	 * the incident row. When ticketStatus is 3 and the map has "action", mitigation and
	 * true-positive rows are staged in the same DataObject. One update call persists everything,
	 * and the ticket message is queued only afterwards, so getIncidentAction reads the flags just
	 * written. The update and the message also run when no incident row was found.
	 */
	public void setIncidentTicket(Long customerId, Long userId, Long incidentId, Map<String, Object> incidentTicketMap) {
		try {
			int ticketStatus = Integer.parseInt((String)incidentTicketMap.get("ticketStatus"));
			int incidentStatus = Integer.parseInt((String)incidentTicketMap.get("incidentStatus"));
			DataObject dataObject = getIncidentDetails(incidentId.longValue());
			if (!dataObject.isEmpty()) {
				Row incidentRow = dataObject.getRow("MEEDRIncident");
				// Update the MEEDRIncident - Incident ticket Status
				incidentRow.set("TICKET_STATUS", Integer.valueOf(ticketStatus));
				incidentRow.set("INCIDENT_STATUS", Integer.valueOf(incidentStatus));
				dataObject.updateRow(incidentRow);
				if (ticketStatus == 3 && incidentTicketMap.containsKey("action"))
				{
					// Incident action
					addOrUpdateIncidentAction(dataObject, incidentId, incidentTicketMap);
					// Add true positive process also
					addTruePositiveProcess(dataObject, userId);
				}
			}
			// update row
			SyMUtil.getPersistence().update(dataObject);
			generateTicketProcess(customerId, incidentId, Integer.valueOf(ticketStatus));
		} catch (Exception exp) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception occurred in EDRIncidentUtil", exp);
		}
	}

	/**
	 * Converts the map to a JSONObject and takes its "action" member, which must be a map or JSON
	 * object holding kill, cleanUp, restore and quarantine. A missing or non-boolean flag makes
	 * getBoolean throw, and the caller logs it before anything is persisted. Each flag is stored
	 * as 1 or 0. If getIncidentDetails found no mitigation row, a new one keyed by the incident id
	 * is added; otherwise the existing row is updated in place.
	 */
	private void addOrUpdateIncidentAction(DataObject dataObject, Long incidentId, Map<String, Object> incidentTicketMap)throws Exception {
		JSONObject actions = new JSONObject(incidentTicketMap).getJSONObject("action");
		Row incidentActionRow = dataObject.getRow("EDRIncidentMitigation");
		if (incidentActionRow == null) {
			incidentActionRow = new Row("EDRIncidentMitigation");
			incidentActionRow.set("INCIDENT_ID", incidentId);
			incidentActionRow.set("KILL", Integer.valueOf(getIntegerValue(actions.getBoolean("kill"))));
			incidentActionRow.set("CLEAN_UP", Integer.valueOf(getIntegerValue(actions.getBoolean("cleanUp"))));
			incidentActionRow.set("RESTORE", Integer.valueOf(getIntegerValue(actions.getBoolean("restore"))));
			incidentActionRow.set("QUARANTINE", Integer.valueOf(getIntegerValue(actions.getBoolean("quarantine"))));
			dataObject.addRow(incidentActionRow);
		} else {
			incidentActionRow.set("KILL", Integer.valueOf(getIntegerValue(actions.getBoolean("kill"))));
			incidentActionRow.set("CLEAN_UP", Integer.valueOf(getIntegerValue(actions.getBoolean("cleanUp"))));
			incidentActionRow.set("RESTORE", Integer.valueOf(getIntegerValue(actions.getBoolean("restore"))));
			incidentActionRow.set("QUARANTINE", Integer.valueOf(getIntegerValue(actions.getBoolean("quarantine"))));
			dataObject.updateRow(incidentActionRow);
		}
	}

	/**
	 * Adds one EDRTruePositiveProcess row to the DataObject. It copies PROCESS_ID,
	 * MULTIPLE_DETECTION_SOURCE and FIRST_OCCURRENCE_TIME from the incident row already loaded,
	 * plus the acting user and the current time. Each true-positive ticket call adds a new row, so
	 * repeated calls add repeated rows.
	 */
	private void addTruePositiveProcess(DataObject dataObject, Long userId)throws DataAccessException {
		Row incidentRow = dataObject.getRow("MEEDRIncident");
		Row truePositiveRow = new Row("EDRTruePositiveProcess");
		truePositiveRow.set("PROCESS_ID",incidentRow.getLong("PROCESS_ID"));
		truePositiveRow.set("USER_ID", userId);
		truePositiveRow.set("MULTIPLE_DETECTION_SOURCE",incidentRow.getString("MULTIPLE_DETECTION_SOURCE"));
		truePositiveRow.set("FIRST_OCCURRENCE_TIME",incidentRow.getLong("FIRST_OCCURRENCE_TIME"));
		truePositiveRow.set("ADDED_TIME", SyMUtil.getCurrentTime());
		dataObject.addRow(truePositiveRow);
	}

	/**
	 * Maps true to 1 and false to 0; every call passes a getBoolean result, so the argument is
	 * never null.
	 */
	private int getIntegerValue(Boolean bool) {
		if (bool)
			return 1;
		return 0;
	}

	/**
	 * Returns the SUP_EVENT_ID values of the incident's alerts whose EDRSuspiciousEvent
	 * TICKET_STATUS equals 1, using inner joins through the mapping table. The two int arguments
	 * become the query Range, so they page the result. An empty or failing query returns an empty
	 * list.
	 */
	public List getAlertsListForIncident(Long incidentId, int ticketStatus, int startIndex, int endIndex) {
		List alertsList = new ArrayList();
		try {
			Table incidentTable = new Table("MEEDRIncident");
			SelectQuery selectQuery = new SelectQueryImpl(incidentTable);
			selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "ALERT_ID"));
			selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "REASON"));

			Column suspColumn = new Column("EDRSuspiciousEvent", "SUP_EVENT_ID");
			Column suspTicketStatusColumn = new Column("EDRSuspiciousEvent","TICKET_STATUS");
			suspTicketStatusColumn.setColumnAlias("EDRSuspiciousEvent_TICKET_STATUS");
			selectQuery.addSelectColumn(new Column("MEEDRIncident", "*"));
			selectQuery.addSelectColumn(suspColumn);
			selectQuery.addSelectColumn(suspTicketStatusColumn);
			selectQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[] { "INCIDENT_ID" },new String[] { "INCIDENT_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[] { "ALERT_ID" },new String[] { "SUP_EVENT_ID" }, Join.INNER_JOIN));
			Criteria incidentCriteria = new Criteria(new Column("MEEDRIncident", "INCIDENT_ID"),incidentId, QueryConstants.EQUAL);
			Criteria ticketCriteria = new Criteria(new Column("EDRSuspiciousEvent", "TICKET_STATUS"), Integer.valueOf(1),QueryConstants.EQUAL);
			selectQuery.setCriteria(incidentCriteria.and(ticketCriteria));
			selectQuery.setRange(new Range(startIndex, endIndex));
			selectQuery.addSortColumn(new SortColumn("MEEDRIncident", "INCIDENT_ID", false));

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			Iterator itr = dataObject.getRows("EDRSuspiciousEvent");
			alertsList = DBUtil.getColumnValuesAsList(itr, "SUP_EVENT_ID");
		} catch (Exception exp) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception occurred in EDRIncidentUtil", exp);
		}
		return alertsList;
	}

	/**
	 * Wraps the message in an envelope with MessageType "IncidentTickets" and Status "success". It
	 * nests that under requestData beside the customer id and hands it to the queue processor
	 * under the same "IncidentTickets" name. Queuing errors are logged, not thrown.
	 */
	public void invokeIncidentTicketProcess(Long customerId, JSONObject messageJSON) {
		try {
			JSONObject alertsJSON = new JSONObject();
			alertsJSON.put("Message", messageJSON);
			alertsJSON.put("MessageType", "IncidentTickets");
			alertsJSON.put("Status", "success");
			JSONObject requestJSON = new JSONObject();
			requestJSON.put("customerId", customerId);
			requestJSON.put("requestData", alertsJSON);
			EDRQueueProcessor.addToQueue(requestJSON, "IncidentTickets");
		} catch (Exception exp) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception occurred in EDRIncidentUtil", exp);
		}
	}

	/**
	 * Builds the ticket message from the incident id and the login id of the current auth context.
	 * A ticketStatus equal to the false-positive constant is sent with ticketStatus and
	 * suspTicketType 2. Every other value, for example 1, is sent as 3 together with the
	 * mitigation flags from getIncidentAction. When no mitigation row exists, that lookup returns
	 * null, and org.json's put with a null value leaves the action key absent.
	 */
	public void generateTicketProcess(Long customerId, Long incidentId,Integer ticketStatus) {
		try {
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			JSONObject messageJSON = new JSONObject();
			messageJSON.put("incidentId", incidentId);
			messageJSON.put("loginId", loginID);
			// True positive - to add response for the alerts.
			if (ticketStatus.intValue() == EventLogConstants.INCIDENT_TICKET_FALSE_POSITIVE) {
				messageJSON.put("ticketStatus", 2);
				messageJSON.put("suspTicketType", 2);
			} else {
				messageJSON.put("ticketStatus", 3);
				messageJSON.put("suspTicketType", 3);
				messageJSON.put("action", getIncidentAction(incidentId));
			}
			invokeIncidentTicketProcess(customerId, messageJSON);
		} catch (Exception exp) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception occurred in EDRIncidentUtil", exp);
		}
	}

	/**
	 * Reads the incident's EDRIncidentMitigation row back as a JSON object with kill, cleanUp,
	 * restore and quarantine as the stored 0 or 1 integers. Returns null when the incident has no
	 * such row.
	 */
	private JSONObject getIncidentAction(Long incidentId) throws Exception {
		JSONObject action = null;
		Criteria incidentCriteria = new Criteria(new Column("EDRIncidentMitigation", "INCIDENT_ID"),incidentId, QueryConstants.EQUAL);
		DataObject incidentAction = SyMUtil.getPersistence().get("EDRIncidentMitigation", incidentCriteria);
		if (!incidentAction.isEmpty()) {
			action = new JSONObject();
			Row incidentActionRow = incidentAction.getRow("EDRIncidentMitigation");
			action.put("kill", incidentActionRow.getInt("KILL"));
			action.put("cleanUp", incidentActionRow.getInt("CLEAN_UP"));
			action.put("restore", incidentActionRow.getInt("RESTORE"));
			action.put("quarantine", incidentActionRow.getInt("QUARANTINE"));
		}
		return action;
	}

	/**
	 * Wraps the mapped alert ids under the single key incident_alerts_list; the list is empty when
	 * the incident has none or the lookup fails.
	 */
	public Map getIncidentAlertsList(Long incidentId) {
		Map alertsMap = new HashMap();
		alertsMap.put("incident_alerts_list", getAlertsList(incidentId));
		return alertsMap;
	}

	/**
	 * Reads the incident's EDRIncidentAlertMapping rows and returns their ALERT_ID values. The
	 * iterator is taken before the emptiness check but is only consumed when rows exist; failures
	 * are logged and give an empty list.
	 */
	private List getAlertsList(Long incidentId) {
		List alertsList = new ArrayList();
		try {
			Criteria incidentCriteria = new Criteria(new Column("EDRIncidentAlertMapping", "INCIDENT_ID"),incidentId, QueryConstants.EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get("EDRIncidentAlertMapping", incidentCriteria);
			Iterator incidentIterator = dataObject.getRows("EDRIncidentAlertMapping");
			if (!dataObject.isEmpty()) {
				alertsList = DBUtil.getColumnValuesAsList(incidentIterator, "ALERT_ID");
			}
		} catch (Exception exp) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception occurred in EDRIncidentUtil", exp);
		}
		return alertsList;
	}

	/**
	 * Returns the last path segment. After backslashes become slashes, the regex class also splits
	 * on "|", so "C:\Tools\app.exe" gives "app.exe" and "a|b.exe" gives "b.exe". split drops
	 * trailing empty parts, so "dir/sub/" yields "sub". A path made only of separators leaves an
	 * empty array and the index lookup throws; a null path throws too.
	 */
	public String transformIncidentName(String incidentPath) {
		// Normalise "\" to "/" before splitting off the file name.
		incidentPath = incidentPath.replace("\\", "/");
		String[] dirPath = incidentPath.split("[\\\\|/]");
		return dirPath[dirPath.length - 1];
	}

	/**
	 * Get all alerts of a component within an incident
	 * 
	 * @param incidentId
	 * @param componentId
	 * @param pageIndex
	 * @param limitCount
	 * @return
	 */
	public EDRDeviceAlertListBeanArray getComponentAlerts(Long incidentId, Long componentId, Integer pageIndex,Integer limitCount, Long login) {
		EDRDeviceAlertListBeanArray alertListBeanArray = new EDRDeviceAlertListBeanArray();
		List<EDRDeviceAlertListBean> deviceAlertArray = new ArrayList<EDRDeviceAlertListBean>();
		// Runs the paged query for one component of one incident and turns each EDRSuspiciousEvent
		// row into a bean. The bean carries the alert id, the image file name from the joined
		// EDRProcessEvent row, and the formatted detection and reported times. Alongside, it
		// tracks the newest non-null RESTORE_POINT across the page, so values null, 500 and 300
		// give 500. On failure the exception is logged and the array is returned before either
		// setter is called.
		SelectQuery selectQuery = getComponentIncidentSQ(incidentId, componentId,pageIndex, limitCount, login);
		Long lastRecoveryTime = null;
		Long currLastRecoveryTime = null;
		try {
			DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObj.getRows("EDRSuspiciousEvent");
			while (iterator.hasNext()) {
				Row suspRow = iterator.next();
				EDRDeviceAlertListBean alertListBean = new EDRDeviceAlertListBean();
				// The process event joined to this alert; if it is missing, the lookup throws.
				Row processEventRow = dataObj.getRow("EDRProcessEvent", new Criteria(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"), suspRow.get("PROCESS_EVENT_ID"), QueryConstants.EQUAL));
				String imagePath = processEventRow.getString("IMAGE_PATH");
				String alertName = transformIncidentName(imagePath);
				alertListBean.setAlert_id((Long)suspRow.get("SUP_EVENT_ID"));
				alertListBean.setAlert_name(alertName);
				alertListBean.setAlert_raised_time(Utils.getTime((Long)suspRow.get("DETECTION_TIME")));
				alertListBean.setProcess_started_time(Utils.getTime((Long)suspRow.get("REPORTED_TIME")));
				currLastRecoveryTime = (Long) suspRow.get("RESTORE_POINT");
				// This keeps the latest restore point across the alerts; an alert without one is skipped.
				if (currLastRecoveryTime != null && (lastRecoveryTime == null || lastRecoveryTime < currLastRecoveryTime)) {
					lastRecoveryTime = currLastRecoveryTime;
				}
				deviceAlertArray.add(alertListBean);
			}
			alertListBeanArray.setDeviceAlertsList(deviceAlertArray);
			alertListBeanArray.setLastRecoveryAvailable(Utils.getTime(lastRecoveryTime));
		} catch (Exception exp) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil", exp);
		}
		return alertListBeanArray;
	}

	/**
	 * Builds the query behind getComponentAlerts. It inner-joins the incident's mapping rows to
	 * their suspicious events, then left-joins the process event and, from it, the component by
	 * COMPONENT_ID. The role-based helper runs before the incident and component criteria are
	 * ANDed in. The component filter is on EDRSuspiciousEvent.COMPONENT_ID, so it still applies
	 * when the process event or component row is missing. The Range takes pageIndex first and
	 * limitCount second.
	 */
	private SelectQuery getComponentIncidentSQ(Long incidentId, Long componentId, Integer pageIndex, Integer limitCount, Long login) {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("EDRIncidentAlertMapping"));
		selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping",	"ALERT_UNIQUE_VALUE_ID"));
		selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"));
		selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "DETECTION_TIME"));
		selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "RESTORE_POINT"));
		selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "REPORTED_TIME"));
		selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "PROCESS_EVENT_ID"));
		selectQuery.addSelectColumn(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"));
		selectQuery.addSelectColumn(new Column("EDRProcessEvent", "IMAGE_PATH"));
		selectQuery.addSelectColumn(new Column("ManagedEDRComponent", "COMPONENT_ID"));
		selectQuery.addSelectColumn(new Column("ManagedEDRComponent", "RESOURCE_ID"));
		Criteria incidentCriteria = new Criteria(new Column(
				"EDRIncidentAlertMapping", "INCIDENT_ID"), incidentId,QueryConstants.EQUAL);
		Criteria componentCriteria = new Criteria(new Column("EDRSuspiciousEvent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
		Criteria criteria = incidentCriteria.and(componentCriteria);
		Join incidentSuspJoin = new Join("EDRIncidentAlertMapping",	"EDRSuspiciousEvent", new String[] { "ALERT_ID" },new String[] { "SUP_EVENT_ID" }, Join.INNER_JOIN);
		Join edrSuspicious = new Join("EDRSuspiciousEvent","EDRProcessEvent", new String[] { "PROCESS_EVENT_ID" },new String[] { "PROCESS_EVENT_ID" }, Join.LEFT_JOIN);
		Join managedComputer = new Join("EDRProcessEvent","ManagedEDRComponent", new String[] { "COMPONENT_ID" },new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN);
		selectQuery.addSortColumn(new SortColumn("EDRIncidentAlertMapping","INCIDENT_ID", false));
		selectQuery.setRange(new Range(pageIndex, limitCount));
		selectQuery.addJoin(incidentSuspJoin);
		selectQuery.addJoin(edrSuspicious);
		selectQuery.addJoin(managedComputer);
		selectQuery = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(selectQuery, login);
		selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, criteria);
		return selectQuery;
	}

	/**
	 * Returns alertCount and infectedDeviceCount for one incident. The device count uses the query
	 * of getIncidentInfectedDevicesCountSQ with no range and no device filter, narrowed to this
	 * incident, and reads its INFECTED_DEVICES_COUNT alias. Because that query groups by incident
	 * and IS_SUSPENDED, the value comes from the last group row read. The alert count has its own
	 * error handling and falls back to 0.
	 */
	public Map getIncidentSummaryCount(Long incidentId, Long loginId) {
		Map incidentSummaryCountMap = new HashMap();
		try {
			SelectQuery infectedDevicesSQ = getIncidentInfectedDevicesCountSQ(loginId, null,null);
			Criteria criteria = incidentCriteria(incidentId);
			infectedDevicesSQ = EDRDBUtil.getInstance().addAndCriteriaToSQ(infectedDevicesSQ,criteria);
			Integer infectedDevicesCount = getIncidentAlertCount(infectedDevicesSQ,"INFECTED_DEVICES_COUNT");
			incidentSummaryCountMap.put("alertCount",getIncidentAlertsCount(incidentId, loginId));
			incidentSummaryCountMap.put("infectedDeviceCount",infectedDevicesCount);
		} catch (Exception exp) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil", exp);
		}
		return incidentSummaryCountMap;
	}

	/**
	 * Computes the same device count as getIncidentSummaryCount but returns a plain int for
	 * getIncidentDetails. It has no catch of its own, though getIncidentAlertCount already logs
	 * query failures and returns its default.
	 */
	private int getInfectedDevicesCountInt(Long incidentId, Long loginId) {
		SelectQuery infectedDevicesSQ = getIncidentInfectedDevicesCountSQ(loginId, null,null);
		Criteria criteria = incidentCriteria(incidentId);
		infectedDevicesSQ = EDRDBUtil.getInstance().addAndCriteriaToSQ(infectedDevicesSQ, criteria);
		return getIncidentAlertCount(infectedDevicesSQ, "INFECTED_DEVICES_COUNT");
	}
	
	/**
	 * Wraps getAlertsCount so that a failure while building or running its query is logged and
	 * reported as 0.
	 */
	private int getIncidentAlertsCount(Long incidentId, Long loginId) {
		int alertsCount = 0;
		try {
			alertsCount = getAlertsCount(incidentId, loginId);
		} catch (Exception e) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception occurred in EDRIncidentUtil", e);
		}
		return alertsCount;
	}
	
	/**
	 * Builds a list of maps describing the behaviours recorded for a process event. When the flag
	 * is Boolean.TRUE, the alert-rule entry from getBehaviourAlertRuleIdDetails goes first if it
	 * is not empty. Each EDRProcessBehaviour row then contributes its IOA rule name, type and
	 * description and its MITRE technique when present. File or registry behaviours also get their
	 * operation and path from one further query per behaviour. Query errors are thrown to the
	 * caller.
	 */
	public   ArrayList getBehaviourDetails(Long processEventId,Boolean isMainProcessEventId) throws DataAccessException,
			QueryConstructionException {

		ArrayList array = new ArrayList();
		
		if(isMainProcessEventId == Boolean.TRUE) //check is it from alertable event.
		{
		Map map = getBehaviourAlertRuleIdDetails(processEventId);
		 if(!map.isEmpty())
		{
		array.add(map);
		}
		}
		SelectQuery sq = new SelectQueryImpl(new Table("EDRProcessBehaviour"));
		sq.addSelectColumn(new Column("EDRProcessBehaviour", "*"));
		sq.addSelectColumn(new Column("EDRIOA", "*"));
		sq.addSelectColumn(new Column("IOAMitre", "*"));
		sq.addJoin(new Join("EDRProcessBehaviour", "EDRIOA", new String[] {"PROCESS_BEHAVIOUR_ID" },
						new String[] { "BEHAVIOUR_ID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("EDRIOA", "IOAMitre", new String[] {"MITRE_ID" },
				new String[] { "MITRE_ID" }, Join.LEFT_JOIN));
		Criteria processEventCriteria = new Criteria(new Column("EDRProcessBehaviour", "PROCESS_EVENT_ID"),
						processEventId, QueryConstants.EQUAL);
		sq.setCriteria(processEventCriteria);
		DataObject DO = SyMUtil.getPersistence().get(sq);
		if (!DO.isEmpty()) {
			// iterate the row operation to get the system operation alertable
			// behaviour
			Iterator iterator = DO.getRows("EDRProcessBehaviour");
			while (iterator.hasNext()) {
				Map map = new HashMap();
				Row processBehaviourRow = (Row) iterator.next();
				Long processBehaviourId = processBehaviourRow.getLong("PROCESS_BEHAVIOUR_ID");
				Long eventType = processBehaviourRow.getLong("EVENT_TYPE");
				// Finds this behaviour's IOA rule among the rows already loaded by the left join.
				// A null row means no rule matched, and only the event details below can then fill
				// the map.
				Row edrBehaviour = DO.getRow("EDRIOA",
								new Criteria(new Column("EDRIOA", "BEHAVIOUR_ID"),
												processBehaviourId, QueryConstants.EQUAL));
				if (edrBehaviour != null) {
					Long mitreId = edrBehaviour.getLong("MITRE_ID");
					if(mitreId!=null)
					{
						Row behaviourMitre = DO.getRow("IOAMitre",new Criteria(new Column("IOAMitre", "MITRE_ID"), mitreId, QueryConstants.EQUAL));
						String techniqueId = behaviourMitre.getString("TECHNIQUE_ID");
						String techniqueName = behaviourMitre.getString("TECHNIQUE_NAME");
						// Keeps the second dot-separated part of each technique value, so "A.B"
						// and "A.B.C" both give "B". A value with no dot makes the index throw and
						// ends the whole call.
						map.put("mitreId",techniqueId.split("\\.")[1]);
						map.put("mitreName",techniqueName.split("\\.")[1]);
					}
							String behaviourName = edrBehaviour.getString("BEHAVIOR_NAME");
							String behaviourDescription = edrBehaviour.getString("DESCRIPTION");
							int behaviourType = edrBehaviour.getInt("BEHAVIOUR_TYPE");
							// BEHAVIOUR_TYPE 1 is labelled "normal" with a "Behavior : " prefix;
							// any other value is labelled "alertAble" with an "Alert : " prefix.
							if (behaviourType == 1) {
								map.put("type", "normal");
								map.put("name", "Behavior : "+ behaviourName);
							} else {
								map.put("type", "alertAble");
								map.put("name", "Alert : " + behaviourName);
							}
							map.put("description", behaviourDescription);
				}
				// File and registry behaviours each issue one more query that joins the behaviour
				// to its event row by EVENT_ID, filtered by both the behaviour id and the process
				// event id. Other event types add nothing here. The int operation code goes
				// through String.valueOf and Long.parseLong only to reach a long for the constant
				// lookup, so 4 is passed as 4L.
				if (eventType == EDRSuspiciousAlertConstants.FILE_EVENT) {
					SelectQuery fileEvent = new SelectQueryImpl(
							Table.getTable("EDRProcessBehaviour"));
					fileEvent.addSelectColumn(new Column("EDRFileEvent", "*"));
					fileEvent.addSelectColumn(new Column("EDRProcessBehaviour",
							"*"));
					fileEvent.addJoin(new Join("EDRProcessBehaviour",
							"EDRFileEvent", new String[] { "EVENT_ID" },
							new String[] { "FILE_EVENT_ID" }, Join.LEFT_JOIN));
					Criteria processBehaviourIdCriteria = new Criteria(
							new Column("EDRProcessBehaviour",
									"PROCESS_BEHAVIOUR_ID"), processBehaviourId,
							QueryConstants.EQUAL);
					Criteria processEventIdCriteria = new Criteria(new Column(
							"EDRProcessBehaviour", "PROCESS_EVENT_ID"),
							processEventId, QueryConstants.EQUAL);
					fileEvent.setCriteria(processBehaviourIdCriteria
							.and(processEventIdCriteria));
					DataObject eventDO = SyMUtil.getPersistence().get(
							fileEvent);
					if (!eventDO.isEmpty()) {
						Row fileEventRow = eventDO
								.getRow("EDRFileEvent");
						int behaviourOperation = fileEventRow
								.getInt("FILE_OPERATION");
						String behaviourFilePath = fileEventRow
								.getString("FILE_PATH");
						map.put("behaviourEventType", "File Event");
						map.put(
								"behaviourOperation",
								EDRFileOperationConstant.getFileOperation(Long
										.parseLong(String
												.valueOf(behaviourOperation))));
						map.put("behaviourFilePath", behaviourFilePath);
					}
				} else if (eventType == EDRSuspiciousAlertConstants.REGISTRY_EVENT) {
					SelectQuery registryEvent = new SelectQueryImpl(
							Table.getTable("EDRProcessBehaviour"));
					registryEvent.addSelectColumn(new Column("EDRRegistryEvent",
							"*"));
					registryEvent.addSelectColumn(new Column(
							"EDRProcessBehaviour", "*"));
					registryEvent.addJoin(new Join("EDRProcessBehaviour",
							"EDRRegistryEvent", new String[] { "EVENT_ID" },
							new String[] { "REGISTRY_EVENT_ID" },
							Join.LEFT_JOIN));
					Criteria processBehaviourIdCriteria = new Criteria(
							new Column("EDRProcessBehaviour",
									"PROCESS_BEHAVIOUR_ID"), processBehaviourId,
							QueryConstants.EQUAL);
					Criteria processEventIdCriteria = new Criteria(new Column(
							"EDRProcessBehaviour", "PROCESS_EVENT_ID"),
							processEventId, QueryConstants.EQUAL);
					registryEvent.setCriteria(processBehaviourIdCriteria
							.and(processEventIdCriteria));
					DataObject eventDO = SyMUtil.getPersistence().get(
							registryEvent);
					if (!eventDO.isEmpty()) {
						Row registryEventRow = eventDO
								.getRow("EDRRegistryEvent");
						int behaviourOperation = registryEventRow
								.getInt("NOTIFY_CLASS");
						String behaviourFilePath = registryEventRow
								.getString("COMPLETE_PATH");
						// Registry events store NOTIFY_CLASS text and COMPLETE_PATH under the same
						// behaviourOperation and behaviourFilePath keys that file events use, so
						// readers handle both event kinds through one set of keys.
						map.put("behaviourEventType", "Registry Event");
						map.put(
								"behaviourOperation",
								EDRRegistryNotifyClassConstant
										.getNotifyClass(Long
												.parseLong(String
														.valueOf(behaviourOperation))));
						map.put("behaviourFilePath", behaviourFilePath);
					}
				}
				// Behaviours with no IOA rule and no file or registry details leave the map empty
				// and are not added.
				if(!map.isEmpty())
					array.add(map);
			}

		}
		return array;
	}


	/**
	 * Follows the chain from the process event to its suspicious events, their behaviour alerts,
	 * the IOA rule matched by ALERT_RULE_ID to AGENT_BEHAVIOUR_ID, and the MITRE row. Only rules
	 * whose BEHAVIOUR_TYPE equals ALERTABLE_TYPE are kept. Only the first EDRIOA row is used,
	 * giving a map with the "alertAble" type, an "Alert : " name, the description and the MITRE
	 * parts. No match gives an empty map, which getBehaviourDetails leaves out.
	 */
	public Map getBehaviourAlertRuleIdDetails(Long processEventId)
			throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("ProcessEventToSusEvent"));
		sq.addSelectColumn(new Column("ProcessEventToSusEvent", "*"));
		sq.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
		sq.addSelectColumn(new Column("EDRBehaviourAlert", "*"));
		sq.addSelectColumn(new Column("EDRIOA", "*"));
		sq.addSelectColumn(new Column("IOAMitre", "*"));
		sq.addJoin(new Join("ProcessEventToSusEvent","EDRSuspiciousEvent", new String[] { "SUP_EVENT_ID" },
						new String[] { "SUP_EVENT_ID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("EDRSuspiciousEvent","EDRBehaviourAlert", new String[] { "SUP_EVENT_ID" },
						new String[] { "SUSP_EVENT_ID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("EDRBehaviourAlert","EDRIOA", new String[] { "ALERT_RULE_ID" },
						new String[] { "AGENT_BEHAVIOUR_ID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("EDRIOA","IOAMitre", new String[] { "MITRE_ID" },
				new String[] { "MITRE_ID" }, Join.LEFT_JOIN));
		Criteria processEventCriteria = new Criteria(new Column("ProcessEventToSusEvent", "PROCESS_EVENT_ID"),
						processEventId, QueryConstants.EQUAL);
		Criteria behaviourType = new Criteria(new Column("EDRIOA", "BEHAVIOUR_TYPE"), ALERTABLE_TYPE,
				QueryConstants.EQUAL);
		sq.setCriteria(processEventCriteria.and(behaviourType));
		DataObject DO = SyMUtil.getPersistence().get(sq);
		Map map = new HashMap();
		if (!DO.isEmpty()) {
			Row edrBehaviour = DO.getRow("EDRIOA");
			if (edrBehaviour != null) {
				Long mitreId = edrBehaviour.getLong("MITRE_ID");
				if(mitreId!=null)
				{
					Row behaviourMitre = DO.getRow("IOAMitre",new Criteria(new Column("IOAMitre", "MITRE_ID"), mitreId, QueryConstants.EQUAL));
					String techniqueId = behaviourMitre.getString("TECHNIQUE_ID");
					String techniqueName = behaviourMitre.getString("TECHNIQUE_NAME");
					map.put("mitreId",techniqueId.split("\\.")[1]);
					map.put("mitreName",techniqueName.split("\\.")[1]);
				}
				String behaviourName = edrBehaviour.getString("BEHAVIOR_NAME");
				String behaviourDescription = edrBehaviour.getString("DESCRIPTION");
				map.put("type", "alertAble");
				map.put("name", "Alert : " + behaviourName);
				map.put("description", behaviourDescription);
			}
		}
		return map;
	}
	
	private Criteria incidentCriteria(Long incidentId) {
		return new Criteria(new Column("MEEDRIncident", "INCIDENT_ID"),incidentId, QueryConstants.EQUAL);
	}

	/**
	 * Runs the query and returns the Integer found under the given alias. With no rows it returns
	 * 0. With several rows, as a grouped query gives, each row overwrites the previous one, so
	 * only the final row's value is returned. A failing query or a value of another type is logged
	 * and leaves whatever value was read so far.
	 */
	private Integer getIncidentAlertCount(SelectQuery selectQuery,String alais) {
		Integer alertCount = 0;
		try {
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
			while (ds.next()) {
				alertCount = (Integer) ds.getValue(alais);
			}
		} catch (Exception e) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, " Exception while getting getIncidentAlerts", e);
		}
		return alertCount;
	}

	/**
	 * Uses the same loop as getIncidentAlertCount but fixed to the INCIDENT_ALERT_COUNT alias
	 * defined by getAlertsCountsSQ.
	 */
	private Integer getIncidentDevicesCount(SelectQuery selectQuery) {
		Integer alertCount = 0;
		try {
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
			while (ds.next()) {
				alertCount = (Integer) ds.getValue("INCIDENT_ALERT_COUNT");
			}
		} catch (Exception e) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, " Exception while getting getIncidentDevicesCount", e);
		}
		return alertCount;
	}
	
	
	/**
	 * Wraps the per-component aggregate query of one incident as the derived table
	 * CustomComponentTable, so an outer query can join it by that name and read its aliased
	 * columns.
	 */
	public DerivedTable getInfectedDevicesCount(Long incidentId) {
		SelectQuery selectQuery = getComponentAlertsCountsSQ(incidentId);
		return new DerivedTable("CustomComponentTable", selectQuery);
	}

	/**
	 * Aggregates the incident's alerts per component. ALERT_COUNT counts mapping rows;
	 * ALERT_RAISED_TIME and PROCESS_STARTED_TIME take the earliest detection and process event
	 * times; RECOVERY_STATUS and NEAREST_RECOVERY take the highest restore status and latest
	 * restore point. Grouping is by COMPONENT_ID and IS_SUSPENDED, giving one row per distinct
	 * pair. The inner join to EDRProcessEvent drops alerts without a process event. The component
	 * join is left, so alerts without a component row are still grouped.
	 */
	private SelectQuery getComponentAlertsCountsSQ(Long incidentId) {
		Table incidentTable = new Table("MEEDRIncident");
		SelectQuery selectQuery = new SelectQueryImpl(incidentTable);
		// Columns
		Column incidentIdCol = new Column("MEEDRIncident", "INCIDENT_ID");
		Column alertIdColCount = new Column("EDRIncidentAlertMapping", "ALERT_ID").count();
		Column componentCol = new Column("EDRSuspiciousEvent", "COMPONENT_ID");
		Column suspEventCol = new Column("EDRSuspiciousEvent", "*");
		Column alertTimeCol = new Column("EDRSuspiciousEvent", "DETECTION_TIME").minimum();
		Column processStartedTimeCol = new Column("EDRProcessEvent", "EVENT_TIME").minimum();
		Column recoveryStatusColumn = new Column("EDRSuspiciousEvent", "RESTORE_STATUS").maximum();
		Column nearestRecoveryColumn = new Column("EDRSuspiciousEvent", "RESTORE_POINT").maximum();
		Column suspendedStatusColumn = new Column("ManagedEDRComponent", "IS_SUSPENDED");
		alertIdColCount.setColumnAlias("ALERT_COUNT");
		alertTimeCol.setColumnAlias("ALERT_RAISED_TIME");
		processStartedTimeCol.setColumnAlias("PROCESS_STARTED_TIME");
		recoveryStatusColumn.setColumnAlias("RECOVERY_STATUS");
		nearestRecoveryColumn.setColumnAlias("NEAREST_RECOVERY");
		selectQuery.addSelectColumn(alertIdColCount);
		selectQuery.addSelectColumn(componentCol);
		selectQuery.addSelectColumn(alertTimeCol);
		selectQuery.addSelectColumn(processStartedTimeCol);
		selectQuery.addSelectColumn(recoveryStatusColumn);
		selectQuery.addSelectColumn(nearestRecoveryColumn);
		Criteria criteria = new Criteria(incidentIdCol, incidentId,QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		EDRComponentManageHandler.getInstance().setIsSuspendedCriteria(selectQuery);
		// Joins
		Join incidentToAlertJoin = new Join("MEEDRIncident","EDRIncidentAlertMapping", new String[] { "INCIDENT_ID" },new String[] { "INCIDENT_ID" }, Join.INNER_JOIN);
		Join alertToSuspJoin = new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent", new String[] { "ALERT_ID" },new String[] { "SUP_EVENT_ID" }, Join.INNER_JOIN);
		Join suspToEventJoin = new Join("EDRSuspiciousEvent","EDRProcessEvent", new String[] { "PROCESS_EVENT_ID" },new String[] { "PROCESS_EVENT_ID" }, Join.INNER_JOIN);
		Join susToComponentJoin = new Join("EDRSuspiciousEvent","ManagedEDRComponent", new String[] { "COMPONENT_ID" },new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN);
		selectQuery.addJoin(incidentToAlertJoin);
		selectQuery.addJoin(alertToSuspJoin);
		selectQuery.addJoin(suspToEventJoin);
		selectQuery.addJoin(susToComponentJoin);
		List grpByList = new ArrayList();
		grpByList.add(componentCol);
		grpByList.add(suspendedStatusColumn);
		GroupByClause groupByClause = new GroupByClause(grpByList);
		selectQuery.setGroupByClause(groupByClause);
		return selectQuery;
	}

	/**
	 * Counts mapping rows per incident under INCIDENT_ALERT_COUNT, grouped by INCIDENT_ID. The
	 * inner join means an incident with no mapped alert produces no row.
	 */
	private SelectQuery getAlertsCountsSQ(Long loginId) {
		Table incidentTable = new Table("MEEDRIncident");
		SelectQuery selectQuery = new SelectQueryImpl(incidentTable);
		// Columns
		Column incidentIdCol = new Column("MEEDRIncident", "INCIDENT_ID");
		Column incidentIdColCount = new Column("EDRIncidentAlertMapping","INCIDENT_ID").count();
		incidentIdColCount.setColumnAlias("INCIDENT_ALERT_COUNT");
		selectQuery.addSelectColumn(incidentIdCol);
		selectQuery.addSelectColumn(incidentIdColCount);
		// Joins
		Join incidentToAlertJoin = new Join("MEEDRIncident","EDRIncidentAlertMapping", new String[] { "INCIDENT_ID" },new String[] { "INCIDENT_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(incidentToAlertJoin);
		List grpByList = new ArrayList();
		grpByList.add(incidentIdCol);
		GroupByClause groupByClause = new GroupByClause(grpByList);
		selectQuery.setGroupByClause(groupByClause);
		return selectQuery;
	}

	/**
	 * Exposes the per-incident alert count as the derived table AlertCountTable.
	 */
	public DerivedTable getAlertsCounts(Long loginId) {
		SelectQuery selectQuery = getAlertsCountsSQ(loginId);
		return new DerivedTable("AlertCountTable",selectQuery);
	}

	/**
	 * Builds a per-incident query counting distinct infected components (INFECTED_DEVICES_COUNT)
	 * and mapped alerts (alias MEEDRIncident.STORY_VIEW_COUNT), plus the lowest SEVERITY value
	 * (INCIDENT_SEVERITY). The Resource join is inner, so components without a Resource row drop
	 * out. Login narrowing uses getEDRRBCAUsingCG, not getRBCAQueryUsingCG. A device filter of
	 * null or "all", in any case, adds nothing; any other value must match Resource.NAME exactly.
	 * Grouping by incident and IS_SUSPENDED can yield two rows per incident. The range is set only
	 * when given.
	 */
	private SelectQuery getIncidentInfectedDevicesCountSQ(Long loginId, Range range, String deviceFilter) {
		Table incidentTable = new Table("MEEDRIncident");
		SelectQuery selectQuery = new SelectQueryImpl(incidentTable);
		// Columns
		Column incidentIdCol = new Column("MEEDRIncident", "INCIDENT_ID");
		Column componentsCol = new Column("EDRSuspiciousEvent", "COMPONENT_ID");
		Column componentsColCount = componentsCol.distinct().count();
		componentsColCount.setColumnAlias("INFECTED_DEVICES_COUNT");
		Column suspendedStatusColumn = new Column("ManagedEDRComponent", "IS_SUSPENDED");
		Column alertsCol = new Column("EDRIncidentAlertMapping","ALERT_ID");
		Column alertsColCount = alertsCol.count();
		alertsColCount.setColumnAlias("MEEDRIncident.STORY_VIEW_COUNT");
		Column severity = new Column("EDRSuspiciousEvent","SEVERITY").minimum();
		severity.setColumnAlias("INCIDENT_SEVERITY");
		selectQuery.addSelectColumn(incidentIdCol);
		selectQuery.addSelectColumn(componentsColCount);
		selectQuery.addSelectColumn(alertsColCount);
		selectQuery.addSelectColumn(severity);
		// Joins
		Join incidentToAlertJoin = new Join("MEEDRIncident","EDRIncidentAlertMapping", new String[] { "INCIDENT_ID" },new String[] { "INCIDENT_ID" }, Join.INNER_JOIN);
		Join alertToSuspJoin = new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent", new String[] { "ALERT_ID" },new String[] { "SUP_EVENT_ID" }, Join.LEFT_JOIN);
		selectQuery.addJoin(incidentToAlertJoin);
		selectQuery.addJoin(alertToSuspJoin);
		selectQuery.addJoin(new Join("EDRSuspiciousEvent","ManagedEDRComponent", new String[] { "COMPONENT_ID" },new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ManagedEDRComponent","Resource", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		selectQuery = EDRRBCAUtil.getInstance().getEDRRBCAUsingCG(selectQuery, loginId);
		EDRComponentManageHandler.getInstance().setIsSuspendedCriteria(selectQuery);
		if ((deviceFilter != null) && (!deviceFilter.equalsIgnoreCase("all"))) {
			setDeviceFilter(selectQuery, deviceFilter);
		}
		List grpByList = new ArrayList();
		grpByList.add(incidentIdCol);
		grpByList.add(suspendedStatusColumn);
		GroupByClause groupByClause = new GroupByClause(grpByList);
		selectQuery.setGroupByClause(groupByClause);
		if (range != null) {
			selectQuery.setRange(range);
		}
		return selectQuery;
	}

	/**
	 * ANDs an exact Resource.NAME match onto the query's existing criteria, or makes it the only
	 * criterion when there is none. The query must already join Resource for the column to
	 * resolve.
	 */
	public void setDeviceFilter(SelectQuery selectQuery, String deviceFilter) {
		Criteria deviceCriteria = new Criteria(new Column("Resource", "NAME"),deviceFilter, QueryConstants.EQUAL);
		Criteria criteria = selectQuery.getCriteria();
		if (criteria != null) {
			criteria = criteria.and(deviceCriteria);
		} else {
			criteria = deviceCriteria;
		}
		selectQuery.setCriteria(criteria);
	}

	/**
	 * Exposes the per-incident infected-device query as the derived table
	 * CustomInfectedDevicesTable, with the optional range and device filter applied.
	 */
	public DerivedTable getIncidentInfectedDevicesCount(Long loginId,Range range, String deviceFilter) {
		SelectQuery selectQuery = getIncidentInfectedDevicesCountSQ(loginId,range, deviceFilter);
		return new DerivedTable("CustomInfectedDevicesTable", selectQuery);
	}

	/**
	 * Turns the signed flag into the localized dc.common.YES or dc.common.NO message.
	 */
	private String isSigned(boolean value) {

		if (value) {
			return I18N.getMsg("dc.common.YES", new Object[0]);
		} else {
			return I18N.getMsg("dc.common.NO", new Object[0]);
		}
	}


	public EDRIncidentSummaryBean getIncidentDetails(Long incidentId,Long loginId) {
		EDRIncidentSummaryBean summaryBean = new EDRIncidentSummaryBean();
		try {
			SelectQuery selectQuery = getIncidentSummarySQ(incidentId, loginId);
			DataObject DO = SyMUtil.getPersistence().get(selectQuery);

			if (!DO.isEmpty()) {
				Row incidentRow = DO.getRow("MEEDRIncident");

				summaryBean.setIncidentName((String) incidentRow.get("NAME"));
				summaryBean.setLastDetectionTime(Utils.getTime((Long)incidentRow.get("LAST_OCCURRENCE_TIME")));
				summaryBean.setIncidentStatus((Integer) incidentRow.get("INCIDENT_STATUS"));
				summaryBean.setIncidentTicketStatus((Integer) incidentRow.get("TICKET_STATUS"));
				summaryBean.setIncidentRemarks((String) incidentRow.get("REMARKS"));

				summaryBean.setFirstInfectedTime(Utils.getTime((Long)incidentRow.get("FIRST_OCCURRENCE_TIME")));

				Row resourceRow = DO.getRow("Resource");
				summaryBean.setFirstInfectedDevice((String)resourceRow.get("NAME"));

				Row processRow = DO.getRow("EDRProcessInfo");

				boolean isSignedTrue = (Boolean)processRow.get("IS_SIGNED");

				summaryBean.setProcessSigned(isSigned(isSignedTrue));
				summaryBean.setSignAlgorithm((String)processRow.get("SIGN_ALGORITHM"));
				summaryBean.setSignerName((String)processRow.get("PUBLISHER"));
				summaryBean.setProcessSHA256((String)processRow.get("SHA256"));
				summaryBean.setCompany(filterSpecialChar((String) processRow.get("COMPANY")));
				summaryBean.setProduct(filterSpecialChar((String) processRow.get("PRODUCT")));
				summaryBean.setDescription(filterSpecialChar((String) processRow.get("DESCRIPTION")));

				summaryBean.setFileType((String)processRow.get("FILE_TYPE_EXT"));
				summaryBean.setProductVersion((String)processRow.get("PRODUCT_VERSION"));
				summaryBean.setFileOriginalName((String)processRow.get("ORG_FILE_NAME"));
				summaryBean.setInternalName((String)processRow.get("INTERNAL_NAME"));
				summaryBean.setCopyRights(filterSpecialChar((String)processRow.get("COPY_RIGHTS")));

				summaryBean.setInfectedComponentsCount(getInfectedDevicesCountInt(incidentId, loginId));
				summaryBean.setAlertsCount(getIncidentAlertsCount(incidentId, loginId));
				summaryBean.setDetectionSource(incidentRow.get("TYPE").toString());

				Row suspRow = DO.getFirstRow("EDRSuspiciousEvent");
				summaryBean.setSeverity(suspRow.getInt("SEVERITY").toString());
			}
		} catch (Exception exp) {
			EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception while getting incident details(handler)", exp);
		}
		return summaryBean;
	}

	public String filterSpecialChar(String inputString)
	{
		// Joins every run of ASCII characters, so only the other characters are dropped:
		// "Ünïcode Ltd" becomes "ncode Ltd". A null input throws, so callers must pass a non-null
		// value.
		Pattern asciiPattern = Pattern.compile("\\p{ASCII}+");
		Matcher matcher = asciiPattern.matcher(inputString);
		String asciiString = "";
		while(matcher.find())
		{
			asciiString += matcher.group();
		}
		return asciiString;
	}
	/**
	 * The process-info, mapping, component and resource joins are inner, so an incident lacking
	 * any of them gives an empty result; only the suspicious-event join is left. Role-based
	 * narrowing is applied before the incident criterion, and the suspended filter is added after
	 * it.
	 */
	private SelectQuery getIncidentSummarySQ(Long incidentId, Long loginId) {
		Table incidentTable = new Table("MEEDRIncident");
		SelectQuery selectQuery = new SelectQueryImpl(incidentTable);
		// Columns
		
		Column incidentColumn = new Column("MEEDRIncident", "*");
		Column processInfoColumn = new Column("EDRProcessInfo", "*");
		Column resourceColumn = new Column("Resource", "*");
		Column suspIdColumn = new Column("EDRSuspiciousEvent", "SUP_EVENT_ID");
        Column severityColumn = new Column("EDRSuspiciousEvent", "SEVERITY");
		selectQuery.addSelectColumn(incidentColumn);
		selectQuery.addSelectColumn(processInfoColumn);
		selectQuery.addSelectColumn(resourceColumn);
		selectQuery.addSelectColumn(suspIdColumn);
        selectQuery.addSelectColumn(severityColumn);
        
		// Joins
		Join incidentProcessJoin = new Join("MEEDRIncident","EDRProcessInfo",	new String[] { "PROCESS_ID" },	new String[] { "PROCESS_ID" },Join.INNER_JOIN);
		Join incidentToAlertJoin = new Join("MEEDRIncident","EDRIncidentAlertMapping", new String[] { "INCIDENT_ID" },	new String[] { "INCIDENT_ID" },Join.INNER_JOIN);
		Join alertToSuspJoin = new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent", new String[] { "ALERT_ID" },	new String[] { "SUP_EVENT_ID" },Join.LEFT_JOIN);
		Join incidentComponentJoin = new Join("EDRSuspiciousEvent","ManagedEDRComponent", new String[] { "COMPONENT_ID" },	new String[] { "COMPONENT_ID" },Join.INNER_JOIN);
		Join componentResourceJoin = new Join("ManagedEDRComponent","Resource", new String[] { "RESOURCE_ID" },	new String[] { "RESOURCE_ID" },Join.INNER_JOIN);
		 
		selectQuery.addJoin(incidentProcessJoin);
		selectQuery.addJoin(incidentToAlertJoin);
		selectQuery.addJoin(alertToSuspJoin);
		selectQuery.addJoin(incidentComponentJoin);
		selectQuery.addJoin(componentResourceJoin);
		selectQuery = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(selectQuery,loginId);
		// Criteria Added
		Criteria incidentCriteria = new Criteria(new Column("MEEDRIncident","INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
		selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery,	incidentCriteria);
		EDRComponentManageHandler.getInstance().setIsSuspendedCriteria(selectQuery);
		selectQuery.addSortColumn(new SortColumn(severityColumn, true));
		return selectQuery;
	}

	/**
	 * Returns the incident's NAME. When no row matches or the query fails, the exception is logged
	 * at INFO level and null is returned.
	 */
	public String getIncidentName(Long incidentId) {

		SelectQuery selectQuery = getIncidentSelectQuery(incidentId);

		String incidentName = null;
		try {
			DataObject DO = SyMUtil.getPersistence().get(selectQuery);
			Row incidentRow = DO.getRow("MEEDRIncident");
			incidentName = (String) incidentRow.get("NAME");

		} catch (Exception e) {
			EDRLogger.INCIDENT_LOGGER.log(Level.INFO, "Exception in fetching the incident details ", e);
		}
		return incidentName;
	}

	/**
	 * Selects only INCIDENT_ID and NAME for one incident and returns the query without running it.
	 */
	public SelectQuery getIncidentSelectQuery(Long incidentId) {
		Table incidentTable = new Table("MEEDRIncident");
		SelectQuery selectQuery = new SelectQueryImpl(incidentTable);
		selectQuery.addSelectColumn(new Column("MEEDRIncident", "INCIDENT_ID"));
		selectQuery.addSelectColumn(new Column("MEEDRIncident", "NAME"));
		selectQuery.setCriteria(incidentIdCriteria(incidentId));
		return selectQuery;
	}

	/**
	 * Any value other than the false-positive constant is reported as "TruePositive".
	 */
	public String getIncidentTicketStatusString(Integer incidentTicketStatus) {
		if (incidentTicketStatus == EventLogConstants.INCIDENT_TICKET_FALSE_POSITIVE) {
			return "FalsePositive";
		}
		return "TruePositive";
	}

	/**
	 * Counts the incident's mapping rows under the alias INFECTED_DEVICES_COUNT. It left-joins the
	 * suspicious event and component so that the suspended filter and role-based narrowing can
	 * apply. Grouping by incident and IS_SUSPENDED can give more than one row, and
	 * getIncidentAlertCount keeps the last. The role-based helper runs after the criteria here,
	 * the reverse of the order in getComponentIncidentSQ.
	 */
	private int getAlertsCount(Long incidentId, Long loginId) {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("EDRIncidentAlertMapping"));
		Column incidentCol = new Column("EDRIncidentAlertMapping", "INCIDENT_ID");
		Column alertsColCount = new Column("EDRIncidentAlertMapping", "INCIDENT_ID").count();
		alertsColCount.setColumnAlias("INFECTED_DEVICES_COUNT");
		Column suspendedStatusColumn = new Column("ManagedEDRComponent","IS_SUSPENDED");
		selectQuery.addSelectColumn(incidentCol);
		selectQuery.addSelectColumn(alertsColCount);
		selectQuery.addJoin(new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent", new String[] { "ALERT_ID" },new String[] { "SUP_EVENT_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("EDRSuspiciousEvent","ManagedEDRComponent", new String[] { "COMPONENT_ID" },new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN));
		Criteria incidentCriteria = new Criteria(new Column("EDRIncidentAlertMapping", "INCIDENT_ID"),incidentId,QueryConstants.EQUAL);
		selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery,incidentCriteria);
		EDRComponentManageHandler.getInstance().setIsSuspendedCriteria(selectQuery);
		selectQuery = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(selectQuery,loginId);
		List grpByList = new ArrayList();
		grpByList.add(incidentCol);
		grpByList.add(suspendedStatusColumn);
		GroupByClause grpBY = new GroupByClause(grpByList);
		selectQuery.setGroupByClause(grpBY);
		return getIncidentAlertCount(selectQuery, alertsColCount.getColumnAlias());
	}


	/**
	 * Runs the alert detail query and converts its rows to beans. When no EDRSuspiciousEvent rows
	 * come back, the conversion is skipped and an empty list is returned; errors propagate.
	 */
	public List getAlertDetailsIncident(Long incidentId, AlertPaginationBean alertPaginationBean, Long loginId) throws Exception
	{
		DataObject dataObject  = SyMUtil.getPersistence().get(getAlertDetailsSelectQuery(incidentId, alertPaginationBean, loginId));
		List alertsList = new ArrayList();
		if(dataObject.size("EDRSuspiciousEvent")>0)
					alertsList = getAlertDetailsIncidentBatchWise(dataObject);
		return alertsList;
	}
	
	/**
	 * To get the Query for fetching all the alerts details of the incident
	 * @param incidentId
	 * @param alertPaginationBean
	 * @return
	 */
	public SelectQuery getAlertDetailsSelectQuery(Long incidentId,AlertPaginationBean alertPaginationBean, Long loginId)
	{
		SelectQuery selectQuery = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
		selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"));
		selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "AGENT_ACTION"));
		selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "REPORTED_TIME"));
		selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "AVAILABLE_DATA"));
		selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "PROCESS_EVENT_ID"));
		selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "COMPONENT_ID"));
		selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "ALERT_UNIQUE_VALUE_ID"));
		selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "ALERT_ID"));
		selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "REASON"));
		selectQuery.addSelectColumn(new Column("ManagedEDRComponent", "COMPONENT_ID", "MC_component_id"));
		selectQuery.addSelectColumn(new Column("ManagedEDRComponent", "RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column("EDRProcessEvent", "PROCESS_EVENT_ID","proEvtID"));
		selectQuery.addSelectColumn(new Column("EDRProcessEvent", "IMAGE_PATH"));
		
		// behaviour table
		selectQuery.addSelectColumn(new Column("EDRBehaviourAlert", "SUSP_EVENT_ID"));
		selectQuery.addSelectColumn(new Column("EDRBehaviourAlert", "ALERT_RULE_ID"));
		//behaviour rule table
		selectQuery.addSelectColumn(new Column("EDRIOA", "BEHAVIOUR_ID"));
		selectQuery.addSelectColumn(new Column("EDRIOA", "AGENT_BEHAVIOUR_ID"));
		selectQuery.addSelectColumn(new Column("EDRIOA", "BEHAVIOR_NAME"));
		
		//Resource table
		selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID","R_id"));
		selectQuery.addSelectColumn(new Column("Resource", "NAME"));
				
		// The mapping, component and resource joins are inner, so only alerts of this incident
		// with a component and resource row come back. The process event, behaviour alert and IOA
		// rule joins are left, so alerts without them still appear with those columns empty.
		Join incidentAlertEdrSuspicious = new Join("EDRSuspiciousEvent",	"EDRIncidentAlertMapping",	new String[] { "SUP_EVENT_ID" },new String[] { "ALERT_ID" },Join.INNER_JOIN);

		Join suspiciousEventManagededr = new Join("EDRSuspiciousEvent",	"ManagedEDRComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" },Join.INNER_JOIN);
		Join managedEdrResource = new Join("ManagedEDRComponent","Resource",new String[] { "RESOURCE_ID" },	new String[] { "RESOURCE_ID" },Join.INNER_JOIN);
		Join susEventProcessEvent = new Join("EDRSuspiciousEvent","EDRProcessEvent",new String[] { "PROCESS_EVENT_ID" }, new String[] { "PROCESS_EVENT_ID" },Join.LEFT_JOIN);

		//behaviour table
		Join alertableBehaviour = new Join("EDRIncidentAlertMapping","EDRBehaviourAlert",new String[] { "ALERT_ID" },	new String[] { "SUSP_EVENT_ID" },Join.LEFT_JOIN);
		//behaviour rule table 
		Join behaviourIOA = new Join("EDRBehaviourAlert","EDRIOA",new String[] { "ALERT_RULE_ID" },	new String[] { "AGENT_BEHAVIOUR_ID" },Join.LEFT_JOIN);

		selectQuery.addJoin(incidentAlertEdrSuspicious);
		selectQuery.addJoin(suspiciousEventManagededr);
		selectQuery.addJoin(managedEdrResource);
		selectQuery.addJoin(susEventProcessEvent);
		selectQuery.addJoin(alertableBehaviour);
		selectQuery.addJoin(behaviourIOA);
		selectQuery = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(selectQuery,	loginId);
		Criteria incidentCriteria = new Criteria(new Column("EDRIncidentAlertMapping","INCIDENT_ID"),incidentId,QueryConstants.EQUAL);
		selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery,	incidentCriteria);
	
		selectQuery.addSortColumn(new SortColumn(new Column("EDRSuspiciousEvent", "REPORTED_TIME"),	false));
		EDRComponentManageHandler.getInstance().setIsSuspendedCriteria(selectQuery);
		//Pagination
		if (alertPaginationBean.getLimit() != null	&& alertPaginationBean.getLimit().intValue() > ALERT_PAGINATE_MAX_LIMIT) {
			alertPaginationBean.setLimit(ALERT_PAGINATE_DEFAULT_LIMIT);
		}
	selectQuery.addSortColumn(new SortColumn(new Column("EDRSuspiciousEvent","REPORTED_TIME"),	true));
		selectQuery.setRange(new Range(alertPaginationBean.getRangeIndex(),	alertPaginationBean.getLimit()));
		// An optional component id narrows the page to alerts with that
		// EDRSuspiciousEvent.COMPONENT_ID by ANDing onto the criteria built above.
		if (alertPaginationBean.getComponentId() != null) {
			Criteria componentCriteria = new Criteria( new Column("EDRSuspiciousEvent","COMPONENT_ID"),alertPaginationBean.getComponentId(), QueryConstants.EQUAL);
			selectQuery.setCriteria(selectQuery.getCriteria().and(componentCriteria));
		}

		return selectQuery;
	}

	
	/**
	 * For each EDRSuspiciousEvent row, fills an AlertDetailsBean by looking up its component,
	 * resource, mapping, behaviour and process rows by key among the rows already loaded, with no
	 * further queries. AVAILABLE_DATA equal to 1 marks the process tree as "FALSE"; any other
	 * value marks it "TRUE". The mapping REASON becomes the alert type and decides where the name
	 * comes from.
	 */
	public List getAlertDetailsIncidentBatchWise(DataObject dataObject) throws DataAccessException{
		List beanList = new ArrayList();
		Iterator itr = dataObject.getRows("EDRSuspiciousEvent");
		while(itr.hasNext())
		{
			Row row = (Row) itr.next();
			AlertDetailsBean bean = new AlertDetailsBean();
			Long supEventId = row.getLong("SUP_EVENT_ID");
			Long processEventId = row.getLong("PROCESS_EVENT_ID");
			Long componentId = row.getLong("COMPONENT_ID");
			int status = row.getInt("AVAILABLE_DATA");

			bean.setActionTaken(row.getInt("AGENT_ACTION").toString());
			bean.setReportedTime(Utils.getTime(row.getLong("REPORTED_TIME")));
			bean.setAlertId(supEventId.toString());
		
			if(status == 1)
			{
				bean.setProcessTreeAvailable("FALSE");
			}
			else
			{
				bean.setProcessTreeAvailable("TRUE");
			}
		// The component, resource and mapping rows are read without null checks, so each alert
		// must have them in the DataObject; the inner joins of getAlertDetailsSelectQuery supply
		// them.
		Long resource_id = dataObject.getRow("ManagedEDRComponent",new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"),componentId, QueryConstants.EQUAL)).getLong("RESOURCE_ID");
			String deviceName=dataObject.getRow("Resource",new Criteria(new Column("Resource", "RESOURCE_ID"),resource_id, QueryConstants.EQUAL)).getString("NAME");

			bean.setDeviceName(deviceName);
			int type=dataObject.getRow("EDRIncidentAlertMapping",new Criteria(new Column("EDRIncidentAlertMapping", "ALERT_ID"),supEventId, QueryConstants.EQUAL)).getInt("REASON");

			bean.setAlertType(String.valueOf(type));
			if(processEventId!=null){
			bean.setMainProcessEventId(processEventId.toString());
			}
			// Behaviour alerts start as "Unknown Behavior" and take the IOA rule name only when
			// both the behaviour alert row and its rule are present. ALERT_RULE_ID is parsed
			// through its string form to match AGENT_BEHAVIOUR_ID.
			if(type==EDRSuspiciousAlertConstants.BEHAVIOUR_ALERT)
			{
				bean.setAlertName("Unknown Behavior");
				Row edrbehaviourRow=dataObject.getRow("EDRBehaviourAlert", new Criteria( new Column("EDRBehaviourAlert", "SUSP_EVENT_ID"),supEventId, QueryConstants.EQUAL));
				if(edrbehaviourRow!=null){
				Long processBehaviourId=Long.parseLong(edrbehaviourRow.get("ALERT_RULE_ID").toString());
				Row edrIOARow=dataObject.getRow("EDRIOA", new Criteria( new Column("EDRIOA", "AGENT_BEHAVIOUR_ID"),processBehaviourId, QueryConstants.EQUAL));
				if(edrIOARow!=null){
				String behaviourName=edrIOARow.getString("BEHAVIOR_NAME");
				bean.setAlertName(behaviourName);
				}
				}
			}
			else{
				// Other alerts are named after the last segment of the process image path, so
				// "D:/bin/tool.exe" gives "tool.exe". This needs the left-joined EDRProcessEvent
				// row to be present.
				Row edrProcessEventRow=dataObject.getRow("EDRProcessEvent", new Criteria( new Column("EDRProcessEvent", "PROCESS_EVENT_ID"),processEventId, QueryConstants.EQUAL));
				String orgFileName= EDRIncidentUtil.getInstance().transformIncidentName(edrProcessEventRow.getString("IMAGE_PATH"));

				bean.setAlertName(orgFileName);
			}
			beanList.add(bean);
		}
		return beanList;
	}

}

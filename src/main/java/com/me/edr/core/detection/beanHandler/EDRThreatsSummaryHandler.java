/*
 * Computes threat counts for one customer as seen by one login. getThreatsSummary runs two grouped
 * count queries over managed EDR components joined to resources, login-based scoping and
 * suspicious events, filtered by customer: one grouped by attack status, the other by ticket
 * status. Each reader walks the result rows, keeps the counts for known status codes and puts them
 * into a JSONObject under "…_threads" keys, which getThreatsSummary then copies into the bean. The
 * key strings written by the readers and read by getThreatsSummary must stay identical.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.edr.api.v1.model.detection.EDRThreatsSummaryBean;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.core.util.EDRLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRThreatsSummaryHandler {

    /**
     * Lazily created shared instance handed out by getInstance.
     */
    private static EDRThreatsSummaryHandler handler;

    public static EDRThreatsSummaryHandler getInstance() {
        if (handler == null) {
            handler = new EDRThreatsSummaryHandler();
        }
        return handler;
    }

    /**
     * If either reader caught an exception, its JSONObject has no keys and org.json's get throws
     * JSONException here instead of returning zero.
     */
    public EDRThreatsSummaryBean getThreatsSummary(long customerId, Long loginId) throws SQLException {
        EDRThreatsSummaryBean threatSummaryBean = new EDRThreatsSummaryBean();
        JSONObject activeUnActiveThreatsJSON = getEdrActiveAndUnActiveThreatsCount(customerId, loginId);
        JSONObject resolveUnResolveThreatsJSON = getEdrThreatsDetails(customerId, loginId);
        threatSummaryBean.setActive_threats((Integer) activeUnActiveThreatsJSON.get("active_threads"));
        threatSummaryBean.setCompleted_threats((Integer) activeUnActiveThreatsJSON.get("completed_threads"));
        threatSummaryBean.setTotal_threats((Integer) resolveUnResolveThreatsJSON.get("total_threads"));
        threatSummaryBean.setResolved_threats((Integer) resolveUnResolveThreatsJSON.get("resolved_threads"));
        threatSummaryBean.setUn_resolved_threats((Integer) resolveUnResolveThreatsJSON.get("un_resolved_threads"));
        return threatSummaryBean;
    }

    /**
     * Builds roughly SELECT ATTACK_STATUS, COUNT(ATTACK_STATUS) … GROUP BY ATTACK_STATUS, giving
     * one row per status. Resource is joined before the query is handed to the scoping call, and
     * the event join and customer filter are added after it.
     */
    private SelectQuery getEdrActiveAndUnActiveThreatsCountSQ(long customerId, Long loginID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedEDRComponent"));

        Column attackStatus = new Column("EDRSuspiciousEvent", "ATTACK_STATUS");
        Column attackStatusCount = attackStatus.count();
        attackStatusCount.setColumnAlias("ATTACK_STATUS_COUNT");

        query.addSelectColumn(attackStatus);
        query.addSelectColumn(attackStatusCount);

        query.addJoin(new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginID);
        query.addJoin(EDRSummaryHandler.getInstance().getComponentToEventJoin());
        query = EDRDBUtil.getInstance().addAndCriteriaToSQ(query, EDRSummaryHandler.getInstance().getCustomerCriteria(customerId));

        List grpByList = new ArrayList();
        grpByList.add(attackStatus);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);

        return query;
    }

    private JSONObject getEdrActiveAndUnActiveThreatsCount(long customerId, Long loginId) throws SQLException {
        int DEFAULT_COUNT = 0;
        JSONObject threatsJSON = new JSONObject();
        SelectQuery selectQuery = getEdrActiveAndUnActiveThreatsCountSQ(customerId, loginId);

        int activeThreads = DEFAULT_COUNT;
        int completedThreads = DEFAULT_COUNT;

        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            while (ds.next()) {

                // Index 1 is the status because it was the first select column; the count is read
                // by its alias.
                Integer status = (Integer) ds.getValue(1);
                Integer count = (Integer) ds.getValue("ATTACK_STATUS_COUNT");

                // Rows with a null status and codes other than 1 and 2 are skipped, so they appear
                // in neither count.
                if (status != null) {

                    // 1 = active, 2 = completed
                    switch (status) {
                        case 1: {
                            // Plain assignment is enough because grouping yields at most one row
                            // per status.
                            activeThreads = count;
                            break;
                        }
                        case 2: {
                            completedThreads = count;
                            break;
                        }
                    }
                }
            }

            // Reached only if the whole loop succeeds; an exception leaves the JSON empty.
            threatsJSON.put("active_threads", activeThreads);
            threatsJSON.put("completed_threads", completedThreads);

        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while getting edr active and unActive ThreatsCount", e);
        }
        return threatsJSON;

    }

    /**
     * Derives totals from ticket status counts, e.g. open 4, in progress 2, closed 5 gives total
     * 11, unresolved 6 and resolved 5. Codes outside 1 to 3 are left out of every figure,
     * including the total.
     */
    private JSONObject getEdrThreatsDetails(long customerId, Long loginId) {
        int DEFAULT_COUNT = 0;
        JSONObject threatsJSON = new JSONObject();

        SelectQuery selectQuery = getEdrThreatsCountSQ(customerId, loginId);

        int openThreats = DEFAULT_COUNT;
        int inProgressThreats = DEFAULT_COUNT;
        int closedThreats = DEFAULT_COUNT;

        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);

            // Unlike the attack-status reader, this method declares no SQLException; every failure
            // is caught and logged below.
            while (ds.next()) {
                Integer status = (Integer) ds.getValue(1);
                Integer count = (Integer) ds.getValue("EVENT_STATUS_COUNT");

                if (status != null) {
                    // 1 = open, 2 = in progress, 3 = closed
                    switch (status) {
                        case 1: {
                            openThreats = count;
                            break;
                        }
                        case 2: {
                            inProgressThreats = count;
                            break;
                        }
                        case 3: {
                            closedThreats = count;
                            break;
                        }
                    }
                }
            }

            // The total is the sum of the three known statuses, not a separate count of all
            // events.
            threatsJSON.put("total_threads", (openThreats + inProgressThreats + closedThreats));
            threatsJSON.put("un_resolved_threads", (openThreats + inProgressThreats));
            threatsJSON.put("resolved_threads", closedThreats);

        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while getting edrThreadsCount", e);
        }
        return threatsJSON;
    }

    /**
     * Same query shape as the attack-status builder but grouped on TICKET_STATUS, with the count
     * aliased EVENT_STATUS_COUNT for the reader.
     */
    private SelectQuery getEdrThreatsCountSQ(long customerId, Long loginId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedEDRComponent"));

        Column eventStatus = new Column("EDRSuspiciousEvent", "TICKET_STATUS");
        Column eventStatusCount = eventStatus.count();
        eventStatusCount.setColumnAlias("EVENT_STATUS_COUNT");

        query.addSelectColumn(eventStatus);
        query.addSelectColumn(eventStatusCount);

        query.addJoin(new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginId);
        query.addJoin(EDRSummaryHandler.getInstance().getComponentToEventJoin());

        query = EDRDBUtil.getInstance().addAndCriteriaToSQ(query, EDRSummaryHandler.getInstance().getCustomerCriteria(customerId));

        List grpByList = new ArrayList();
        grpByList.add(eventStatus);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);

        return query;
    }
}

/*
 * Assembles the detail of one process event of a suspicious event, and provides the scoped query
 * that EDRProcessEventTreeHandler also uses. getSuspEventProcessesSQ joins the event to its
 * component, its linked process events and their image info, applies the login's scope, then the
 * event and customer criteria. getEDRProcessEventDetails narrows that query to one process and
 * fills the bean from the resulting rows and from separate queries for the parent, behaviours,
 * registry events and file events. toMap turns a row into a map keyed by lower-cased column names.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.detection.EDRProcessEventBean;
import com.me.edr.core.incident.EDRFileOperationConstant;
import com.me.edr.core.incident.EDRRegistryNotifyClassConstant;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.util.EDRDBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Detail of one process of a suspicious event, as stored from the agent's alert data: the process
 * event, its image, its parent, its behaviours and registry events, and its file events when asked
 * for (a process may write very many files).
 */
public class EDRProcessEventBeanHandler {
    private static EDRProcessEventBeanHandler handler = null;

    public static EDRProcessEventBeanHandler getInstance() {
        if (handler == null) {
            handler = new EDRProcessEventBeanHandler();
        }
        return handler;
    }

    /**
     * The process event must be linked to the customer's suspicious event and the login must see
     * the event's component; otherwise an empty bean is answered.
     */
    public EDRProcessEventBean getEDRProcessEventDetails(Long customerID, Long eventID, Long processEventID, boolean fileEvent, Long loginID) throws Exception {
        EDRProcessEventBean processEventBean = new EDRProcessEventBean();
        // The process id is added to the shared event query, so a process linked to a different
        // event, another customer's event or a component outside the login's scope yields no row.
        DataObject dO = SyMUtil.getPersistence().get(getSuspEventProcessesSQ(customerID, eventID, loginID,
                new Criteria(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"), processEventID, QueryConstants.EQUAL)));
        Row processRow = dO.getRow("EDRProcessEvent");
        if (processRow == null) {
            // An empty bean, not null, is the answer for any of these misses.
            return processEventBean;
        }
        processEventBean.setProcess_event(EDRBeanSetting.getInstance().setProcessEventDetails(processRow));
        Row infoRow = dO.getRow("EDRProcessInfo");
        // EDRProcessInfo is left-joined, so a process without image info still gives a bean, only
        // without process_info.
        if (infoRow != null) {
            processEventBean.setProcess_info(EDRBeanSetting.getInstance().setProcessInfoDetails(infoRow));
        }
        Long parentID = processRow.getLong("PARENT_PROCESS_EVENT_ID");
        // A root process has a null parent id and so gets no parent_process.
        if (parentID != null) {
            processEventBean.setParent_process(EDRSupEventDetailsHandler.getInstance().getParentProcessInfoDetails(parentID));
        }
        // The suspicious event points at its alerting process, whose behaviour list starts with
        // the alert rule.
        boolean isMainProcess = processEventID.equals(dO.getRow("EDRSuspiciousEvent").getLong("PROCESS_EVENT_ID"));
        processEventBean.setBehaviours(EDRIncidentUtil.getInstance().getBehaviourDetails(processEventID, isMainProcess));
        // Registry events come in EVENT_TIME order, keyed by lower-cased column names, with the
        // stored NOTIFY_CLASS code replaced by the value EDRRegistryNotifyClassConstant maps it
        // to.
        List registryEvents = new ArrayList();
        for (Row row : getEventRows("EDRRegistryEvent", processEventID)) {
            Map event = toMap(row, "REGISTRY_EVENT_ID", "COMPLETE_PATH", "VALUE_NAME", "DATA_TYPE", "IS_BLOCKED", "BLOCK_REASON", "EVENT_TIME");
            event.put("notify_class", EDRRegistryNotifyClassConstant.getNotifyClass(row.getLong("NOTIFY_CLASS")));
            registryEvents.add(event);
        }
        processEventBean.setRegistry_events(registryEvents);
        // File events are only queried when asked for; otherwise file_events is never set on the
        // bean.
        if (fileEvent) {
            List fileEvents = new ArrayList();
            for (Row row : getEventRows("EDRFileEvent", processEventID)) {
                Map event = toMap(row, "FILE_EVENT_ID", "FILE_PATH", "NEW_FILE_PATH", "EVENT_TIME");
                event.put("file_operation", EDRFileOperationConstant.getFileOperation(row.getLong("FILE_OPERATION")));
                fileEvents.add(event);
            }
            processEventBean.setFile_events(fileEvents);
        }
        return processEventBean;
    }

    /**
     * The customer's suspicious event with its component (scoped to the login) and the process
     * events linked to it, each with its image info; extra criteria narrow the processes.
     */
    SelectQuery getSuspEventProcessesSQ(Long customerID, Long eventID, Long loginID, Criteria processCriteria) {
        // Package-private because the tree handler calls it with null process criteria to get
        // every linked process.
        SelectQuery sq = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
        sq.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
        sq.addSelectColumn(new Column("EDRProcessEvent", "*"));
        sq.addSelectColumn(new Column("EDRProcessInfo", "*"));
        sq.addJoin(EDRSummaryHandler.getInstance().getEventToComponentJoin());
        // These inner joins mean an event with no linked process event returns no rows at all, not
        // even the event row.
        sq.addJoin(new Join("EDRSuspiciousEvent", "ProcessEventToSusEvent", new String[]{"SUP_EVENT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ProcessEventToSusEvent", "EDRProcessEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, Join.INNER_JOIN));
        // Left join: process events whose PROCESS_ID has no EDRProcessInfo row are still returned.
        sq.addJoin(new Join("EDRProcessEvent", "EDRProcessInfo", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, Join.LEFT_JOIN));
        // The login's scope is applied to the query before the event and customer criteria are
        // added to it.
        sq = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(sq, loginID);
        Criteria criteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), eventID, QueryConstants.EQUAL)
                .and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerID));
        // A null processCriteria leaves only the event and customer criteria.
        return EDRDBUtil.getInstance().addAndCriteriaToSQ(sq, processCriteria == null ? criteria : criteria.and(processCriteria));
    }

    /**
     * All rows of the given event table for one process, oldest EVENT_TIME first, gathered into a
     * list for the callers' loops.
     */
    private List<Row> getEventRows(String table, Long processEventID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(table));
        sq.addSelectColumn(new Column(table, "*"));
        sq.setCriteria(new Criteria(new Column(table, "PROCESS_EVENT_ID"), processEventID, QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn(new Column(table, "EVENT_TIME"), true));
        List<Row> rows = new ArrayList<>();
        for (Iterator<Row> it = SyMUtil.getPersistence().get(sq).getRows(table); it.hasNext();) {
            rows.add(it.next());
        }
        return rows;
    }

    /**
     * The row's columns under their lower-cased names.
     */
    static Map<String, Object> toMap(Row row, String... columns) {
        // LinkedHashMap keeps the keys in the order the columns are given; toMap(row, "FILE_PATH",
        // "EVENT_TIME") gives {file_path, event_time} with the row's values.
        Map<String, Object> map = new LinkedHashMap<>();
        for (String column : columns) {
            map.put(column.toLowerCase(), row.get(column));
        }
        return map;
    }
}

package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.incident.handler.EDRIncidentUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The process tree (story view) of a suspicious event: the process events linked to the event,
 * each under its parent process, oldest first.
 */
public class EDRProcessEventTreeHandler {

    /**
     * Answers {sup_event_id, main_process_event_id, available_data, process_tree}, where
     * process_tree lists the root processes (no parent, or a parent not linked to the event) and
     * each node its children. An event of another customer, or outside the login's scope, gives
     * an empty map.
     */
    public HashMap getProcessEventTree(Long customerID, Long eventID, Long loginID) throws Exception {
        HashMap tree = new HashMap();
        // No process criteria, so every process event linked to the event is read.
        DataObject dO = SyMUtil.getPersistence().get(EDRProcessEventBeanHandler.getInstance().getSuspEventProcessesSQ(customerID, eventID, loginID, null));
        Row eventRow = dO.getRow("EDRSuspiciousEvent");
        // Also the case for an event with no linked process events, because the query joins them
        // with inner joins.
        if (eventRow == null) {
            return tree;
        }
        Long mainProcessID = eventRow.getLong("PROCESS_EVENT_ID");
        List<Row> processRows = new ArrayList<>();
        for (Iterator<Row> it = dO.getRows("EDRProcessEvent"); it.hasNext();) {
            processRows.add(it.next());
        }
        // Rows without a CREATED_TIME sort first. The sort is stable, so ties keep the query
        // order.
        processRows.sort(Comparator.comparing((Row row) -> row.getLong("CREATED_TIME"), Comparator.nullsFirst(Comparator.naturalOrder())));
        // Insertion order is kept, so the roots and each children list come out oldest first.
        Map<Long, Map<String, Object>> nodes = new LinkedHashMap<>();
        for (Row processRow : processRows) {
            Map<String, Object> node = EDRProcessEventBeanHandler.toMap(processRow, "PROCESS_EVENT_ID", "PARENT_PROCESS_EVENT_ID", "IMAGE_PATH",
                    "COMMAND_LINE", "CREATED_TIME", "END_TIME");
            Long processID = processRow.getLong("PROCESS_ID");
            // Looked up in the data already fetched; several process events may share one
            // PROCESS_ID and so one info row.
            Row infoRow = processID == null ? null : dO.getRow("EDRProcessInfo", new Criteria(new Column("EDRProcessInfo", "PROCESS_ID"), processID, QueryConstants.EQUAL));
            String imagePath = processRow.getString("IMAGE_PATH");
            // The image's original file name when known, else the file name of its path.
            node.put("process_name", infoRow != null && infoRow.getString("ORG_FILE_NAME") != null ? infoRow.getString("ORG_FILE_NAME")
                    : imagePath == null ? null : EDRIncidentUtil.getInstance().transformIncidentName(imagePath));
            // PROCESS_EVENT_ID is the key of the nodes map and must not be null.
            node.put("is_main_process", processRow.getLong("PROCESS_EVENT_ID").equals(mainProcessID));
            node.put("children", new ArrayList());
            nodes.put(processRow.getLong("PROCESS_EVENT_ID"), node);
        }
        List roots = new ArrayList();
        for (Map<String, Object> node : nodes.values()) {
            // The parent is looked up only among this event's processes. For example, A with no
            // parent, B with parent A, and C with a parent that is not linked give roots [A, C],
            // with B under A.
            Map<String, Object> parent = nodes.get(node.get("parent_process_event_id"));
            // A process naming itself as its parent becomes a root, not its own child.
            if (parent != null && parent != node) {
                ((List) parent.get("children")).add(node);
            } else {
                roots.add(node);
            }
        }
        tree.put("sup_event_id", eventID);
        tree.put("main_process_event_id", mainProcessID);
        // The event's AVAILABLE_DATA value, passed through as stored.
        tree.put("available_data", eventRow.getInt("AVAILABLE_DATA"));
        tree.put("process_tree", roots);
        return tree;
    }
}

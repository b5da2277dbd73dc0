/*
 * Records isolation and de-isolation requests for a customer's EDR components and queues one agent
 * command for each request it accepts. The single and bulk entry points both go through
 * isolateComponents. It loads the components and their isolation rows in one scoped query, checks
 * each component against the states it may start from, and saves all status changes in one update.
 * Only after that does it queue commands for the accepted ids. The single entry point raises an
 * exception when nothing was accepted, while the bulk one returns the accepted and refused lists.
 */
package com.me.edr.core.deviceisolation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.component.EDRDeviceIsolationBean;
import com.me.edr.core.MPDashboard.MPDashboardConstants;
import com.me.edr.core.command.EDRCommandHandler;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Isolates devices from the network, or ends their isolation, through their EDR agents. The
 * request is kept in EDRDeviceIsolation.ISOLATION_STATUS as in progress (1 isolation, 4
 * de-isolation) and a command is queued for the agent, whose outcome moves the status on (3
 * isolated, 2 or 5 failed).
 */
public class EDRDeviceIsolationHandler {

    /**
     * Command type queued for the agent; its payload is {"Isolate": true} or {"Isolate": false}.
     */
    private static final String ISOLATION_COMMAND = "DeviceIsolation";
    private static EDRDeviceIsolationHandler handler = null;

    /**
     * Lazily creates the instance on first call; the handler holds no per-request fields, so one
     * instance serves every caller.
     */
    public static EDRDeviceIsolationHandler getInstance() {
        if (handler == null) {
            handler = new EDRDeviceIsolationHandler();
        }
        return handler;
    }

    /**
     * Throws when the component cannot take the request: not the customer's or outside the
     * login's scope, not active, or already in (or on its way to) the requested state.
     */
    public Map deviceIsolation(Long customerID, Long componentID, EDRDeviceIsolationBean isolationBean, Long loginID) throws Exception {
        // Sends the single component through the bulk path as a one-element list, so both requests
        // follow the same rules, and the id ends up in exactly one of success or failed.
        Map result = isolateComponents(customerID, Arrays.asList(componentID), isolationBean.getIsolate(), loginID);
        // An empty success list means the one component was refused, and nothing was saved or
        // queued for it.
        if (((List) result.get("success")).isEmpty()) {
            throw new Exception("Component " + componentID + " cannot be " + (isolationBean.getIsolate() ? "isolated" : "de-isolated"));
        }
        Map answer = new HashMap();
        answer.put("componentId", componentID);
        // Answers the in-progress status just written, not the result, which arrives later from
        // the agent.
        answer.put("isolationStatus", isolationBean.getIsolate() ? MPDashboardConstants.ISOLATION_INPROGRESS : MPDashboardConstants.DE_ISOLATION_IN_PROGRESS);
        return answer;
    }

    /**
     * Answers {"success": [componentId...], "failed": [componentId...]}.
     */
    public Map bulkDeviceIsolation(Long customerID, EDRDeviceIsolationBean isolationBean, Long loginID) throws Exception {
        return isolateComponents(customerID, isolationBean.getComponentIds(), isolationBean.getIsolate(), loginID);
    }

    private Map isolateComponents(Long customerID, List<Long> componentIDs, boolean isolate, Long loginID) throws Exception {
        // The LEFT_JOIN keeps components that have never had an EDRDeviceIsolation row, because a
        // missing row is a valid starting point for isolation.
        SelectQuery sq = new SelectQueryImpl(new Table("ManagedEDRComponent"));
        sq.addSelectColumn(new Column("ManagedEDRComponent", "*"));
        sq.addSelectColumn(new Column("EDRDeviceIsolation", "*"));
        sq.addJoin(new Join("ManagedEDRComponent", "EDRDeviceIsolation", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
        sq = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(sq, loginID);
        // An id that this customer-scoped query does not return has no component row, so it fails
        // the isActive check and is reported as failed.
        sq = EDRDBUtil.getInstance().addAndCriteriaToSQ(sq, new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                .and(new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentIDs.toArray(), QueryConstants.IN)));
        DataObject dO = SyMUtil.getPersistence().get(sq);
        // Isolation starts from no row or a failed isolation; de-isolation from an isolated device
        // or a failed de-isolation.
        List<Integer> allowedFrom = isolate ? Arrays.asList(null, MPDashboardConstants.ISOLATION_FAILED)
                : Arrays.asList(MPDashboardConstants.ISOLATION_SUCCESS, MPDashboardConstants.DE_ISOLATION_FAILED);
        int newStatus = isolate ? MPDashboardConstants.ISOLATION_INPROGRESS : MPDashboardConstants.DE_ISOLATION_IN_PROGRESS;
        List<Long> succeeded = new ArrayList<>();
        List<Long> failed = new ArrayList<>();
        for (Long componentID : componentIDs) {
            Criteria componentCri = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentID, QueryConstants.EQUAL);
            Row componentRow = dO.getRow("ManagedEDRComponent", componentCri);
            Row isolationRow = dO.getRow("EDRDeviceIsolation", new Criteria(new Column("EDRDeviceIsolation", "COMPONENT_ID"), componentID, QueryConstants.EQUAL));
            // A null COMPONENT_STATUS fails the equals check and counts as inactive, while a null
            // IS_SUSPENDED counts as not suspended.
            boolean isActive = componentRow != null && MPDashboardConstants.COMPONENT_ACTIVE.equals(componentRow.getInt("COMPONENT_STATUS"))
                    && !Boolean.TRUE.equals(componentRow.getBoolean("IS_SUSPENDED"));
            // A missing row maps to null, which only the isolate list contains, so a
            // never-isolated device can be isolated but not de-isolated. For example, a row at
            // ISOLATION_SUCCESS with isolate=true is not in {null, ISOLATION_FAILED}, so the id
            // goes to failed.
            if (!isActive || !allowedFrom.contains(isolationRow == null ? null : isolationRow.getInt("ISOLATION_STATUS"))) {
                failed.add(componentID);
                continue;
            }
            // Accepted components without a row get a new one; the others have their existing
            // row's status overwritten.
            if (isolationRow == null) {
                isolationRow = new Row("EDRDeviceIsolation");
                isolationRow.set("COMPONENT_ID", componentID);
                isolationRow.set("ISOLATION_STATUS", newStatus);
                dO.addRow(isolationRow);
            } else {
                isolationRow.set("ISOLATION_STATUS", newStatus);
                dO.updateRow(isolationRow);
            }
            succeeded.add(componentID);
        }
        // Commands are queued only after this update returns, so if the save throws, no command is
        // left queued for a status that was never stored.
        SyMUtil.getPersistence().update(dO);
        for (Long componentID : succeeded) {
            // Each accepted component gets its own command, carrying the same isolate flag.
            EDRCommandHandler.getInstance().addCommand(componentID, customerID, ISOLATION_COMMAND, new JSONObject().put("Isolate", isolate));
        }
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "Device {0} requested for {1}, refused for {2}", new Object[]{isolate ? "isolation" : "de-isolation", succeeded, failed});
        // Raw map of two Long lists, the shape that bulkDeviceIsolation returns to its caller.
        Map result = new HashMap();
        result.put("success", succeeded);
        result.put("failed", failed);
        return result;
    }
}

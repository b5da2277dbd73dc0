package com.me.edr.core.incident.ticket.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.command.EDRCommandHandler;
import com.me.edr.core.detection.handler.EDRSuspiciousAlertConstants;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.core.incident.message.EDRIncidentMessage;
import com.me.edr.core.util.EDRLogger;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies an incident's ticket status to its alerts. A ticket is queued when a user changes the
 * status and again for each new alert of an incident already marked, so every alert of the
 * incident is set each time, and the mitigation only reaches alerts not yet true positive.
 */
public class EDRIncidentTicketHandler {

    private static final String MITIGATION_COMMAND = "IncidentMitigation";
    private static EDRIncidentTicketHandler ticketHandler = null;

    public static EDRIncidentTicketHandler getInstance() {
        if (ticketHandler == null) {
            ticketHandler = new EDRIncidentTicketHandler();
        }
        return ticketHandler;
    }

    /**
     * No action is passed, so a false positive only sets the ticket status and never queues a
     * mitigation.
     */
    public JSONObject processFalsePositiveIncident(EDRIncidentMessage message) {
        return updateIncidentAlerts(message, null);
    }

    /**
     * The action {kill, cleanUp, restore, quarantine: 0/1} is the incident's stored mitigation; it
     * is absent when the user asked for none.
     */
    public JSONObject processTruePositiveTicket(EDRIncidentMessage message) {
        return updateIncidentAlerts(message, message.messageBody.optJSONObject("action"));
    }

    private JSONObject updateIncidentAlerts(EDRIncidentMessage message, JSONObject action) {
        JSONObject result = new JSONObject();
        try {
            Long incidentId = message.messageBody.getLong("incidentId");
            int suspTicketType = message.messageBody.getInt("suspTicketType");
            // 3 is the true positive ticket status (1 new, 2 false positive, 3 true positive).
            boolean isTruePositive = suspTicketType == 3;
            // A null action removes the "action" key from the result.
            result.put("incidentId", incidentId).put("ticketStatus", suspTicketType).put("action", action);
            JSONArray alerts = new JSONArray();
            // An incident with no alerts updates nothing and answers an empty "alerts" list.
            List alertIds = (List) EDRIncidentUtil.getInstance().getIncidentAlertsList(incidentId).get("incident_alerts_list");
            if (!alertIds.isEmpty()) {
                Criteria alertCriteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), alertIds.toArray(), QueryConstants.IN);
                DataObject alertsDO = SyMUtil.getPersistence().get("EDRSuspiciousEvent", alertCriteria);
                Iterator alertRows = alertsDO.getRows("EDRSuspiciousEvent");
                while (alertRows.hasNext()) {
                    Row alertRow = (Row) alertRows.next();
                    // Read before TICKET_STATUS is overwritten, so a re-queued ticket does not
                    // mitigate or restore an alert twice.
                    boolean isNewTruePositive = isTruePositive && !Integer.valueOf(3).equals(alertRow.getInt("TICKET_STATUS"));
                    alertRow.set("TICKET_STATUS", suspTicketType);
                    alertRow.set("LAST_UPDATED_TIME", SyMUtil.getCurrentTime());
                    if (isTruePositive) {
                        alertRow.set("EVENT_STATUS", EDRSuspiciousAlertConstants.EVENT_STATUS_TRUE_POSITIVE);
                    }
                    // A restore can only start from a restore point the agent reported; the agent's
                    // FileRecovery report later sets the outcome.
                    if (isNewTruePositive && action != null && action.optInt("restore") == 1) {
                        Long restorePoint = alertRow.getLong("RESTORE_POINT");
                        // A RESTORE_POINT that is null or not above 0 marks the restore as
                        // inapplicable.
                        alertRow.set("RESTORE_STATUS", restorePoint != null && restorePoint > 0
                                ? EDRSuspiciousAlertConstants.RESTORE_IN_PROGRESS : EDRSuspiciousAlertConstants.RESTORE_INAPPLICABLE);
                    }
                    // The agent of the alert's component takes the mitigation asked for at its next check-in.
                    if (isNewTruePositive && action != null) {
                        // Each command gets its own copy of the action, so one alert's EVENT_UUID
                        // is not put on the object shared by all alerts.
                        EDRCommandHandler.getInstance().addCommand(alertRow.getLong("COMPONENT_ID"), message.customerId, MITIGATION_COMMAND,
                                new JSONObject(action, JSONObject.getNames(action)).put("SuspEventUUID", alertRow.get("EVENT_UUID")));
                    }
                    alertsDO.updateRow(alertRow);
                    alerts.put(alertRow.get("SUP_EVENT_ID"));
                }
                SyMUtil.getPersistence().update(alertsDO);
            }
            result.put("alerts", alerts);
        } catch (Exception exp) {
            EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception occurred in EDRIncidentTicketHandler", exp);
        }
        return result;
    }
}

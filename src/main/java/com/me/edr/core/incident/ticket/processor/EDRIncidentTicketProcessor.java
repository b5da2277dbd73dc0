/*
 * Routes a successful incident-ticket message to the false-positive or the true-positive handler,
 * depending on its ticket status. It then records the incident id and a readable status label in
 * the tracking log and refreshes the customer's home-page alert. The message body goes on to the
 * detection collector only when the consent property parses as true. Failure messages are only
 * logged.
 */
package com.me.edr.core.incident.ticket.processor;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detectioncollector.scheduler.EDRDetectionCollectorUtil;
import com.me.edr.core.eventlogs.EventLogConstants;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.core.incident.message.EDRIncidentMessage;
import com.me.edr.core.incident.ticket.handler.EDRIncidentTicketHandler;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Level;

import org.json.JSONObject;

public class EDRIncidentTicketProcessor {

    public JSONObject processSuccessMessage(EDRIncidentMessage message) {
        JSONObject resultJSON = new JSONObject();
        // getLong and getInt on the org.json body throw JSONException if incidentId or
        // ticketStatus is missing or not numeric, so nothing below runs for such a message.
        Long incidentId = message.messageBody.getLong("incidentId");
        int incidentStatus = message.messageBody.getInt("ticketStatus"); //2-FP, otherwise TP
        String incidentStatusStr = "";
        // Any status other than the false-positive constant, including an unexpected code, takes
        // the true-positive branch.
        if (incidentStatus == EventLogConstants.INCIDENT_TICKET_FALSE_POSITIVE) {  //False-Positive
            incidentStatusStr = "False Positive";
            resultJSON = EDRIncidentTicketHandler.getInstance().processFalsePositiveIncident(message);
        } else {  //True-Positive
            incidentStatusStr = "True Positive";
            resultJSON = EDRIncidentTicketHandler.getInstance().processTruePositiveTicket(message);
        }
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Incident Id , Status : {0} , {1}", new Object[]{incidentId, incidentStatusStr});
        EDRIncidentUtil.getInstance().checkAndUpdateHomePageAlert(message.customerId);
        // Boolean.parseBoolean gives false for null or any text other than "true" (ignoring case),
        // so the status is sent to the collector only on an explicit true.
        boolean dctoDesktopCentralConsent = Boolean.parseBoolean(EDRApiFactoryProvider.getEDRUtilAPI().getProductResourceProperty("EDRDetectionCollectorConsent", SyMUtil.getSyMParameter("EDRDetectionCollectorConsent")));
        if (dctoDesktopCentralConsent) {
            EDRDetectionCollectorUtil.getInstance().sendMalwareStatus(message.messageBody);
        }
        return resultJSON;
    }

    public JSONObject processFailureMessage(EDRIncidentMessage message) throws EDRMessageException {
        EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "--------------INCIDENT-----TICKET-----FAIL-----------------");
        EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "message::" + message);
        // Callers get null rather than a result JSON for failed tickets.
        return null;
    }
}

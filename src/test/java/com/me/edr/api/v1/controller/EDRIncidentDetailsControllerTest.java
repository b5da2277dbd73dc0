/*
 * Tests the incident endpoints on alerts posted as an agent posts them, and reads the database to
 * check their effects. The alert is processed after the post returns, so stored state is checked
 * through `await`, which polls until the expected value shows up. `incident` builds a component
 * with one alert and answers its ids, and `ticket` changes an incident's status as admin. The
 * tests on ticketing also check in as the agent, to collect the commands queued for it.
 */
package com.me.edr.api.v1.controller;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.checkIn;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.message;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.alert;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.postAlert;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.registerComponent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.edr.core.detection.proto.IocEvent.ProcessData;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class EDRIncidentDetailsControllerTest {

    /** Waits up to 10 s for the query to give a first value equal to the expected one; answers the rows. */
    public static List<Map<String, Object>> await(Object expected, String sql, Object... params) throws Exception {
        List<Map<String, Object>> found = rows(sql, params);
        for (int i = 0; i < 100 && (found.isEmpty() || !String.valueOf(expected).equals(String.valueOf(found.get(0).values().iterator().next()))); i++) {
            Thread.sleep(100);
            found = rows(sql, params);
        }
        assertEquals(String.valueOf(expected), String.valueOf(found.isEmpty() ? null : found.get(0).values().iterator().next()), sql);
        return found;
    }

    /** A component of a new host computer with one posted alert; answers {componentId, incidentId}. */
    public static long[] incident(long resourceId, String uuid, String image) throws Exception {
        long component = registerComponent(resourceId);
        postAlert(alert(component, uuid, uuid, image, "BasicLevel"), resourceId);
        // Waits until exactly one mapping exists for the UUID, then takes the incident id from the
        // alias I. The cast assumes the value reads as `Long`.
        long incidentId = (Long) await(1, "SELECT COUNT(*), MAX(m.INCIDENT_ID) I FROM EDRIncidentAlertMapping m JOIN EDRSuspiciousEvent e ON e.SUP_EVENT_ID = m.ALERT_ID"
                + " WHERE e.EVENT_UUID = ?", uuid).get(0).get("I");
        return new long[]{component, incidentId};
    }

    static String ticket(long incidentId, String body) throws Exception {
        return api("PUT", "incident/" + incidentId + "/ticketStatus", body, "admin").body();
    }

    @Test
    void incidentCallsAnswerFromPostedAlerts() throws Exception {
        // The total is read before the alerts are posted, so incidents from other tests do not
        // change the check.
        int total = new JSONObject(api("GET", "incident/summaryDetails", null, "admin").body()).getInt("totalIncidentsCount");
        long[] made = incident(5101, "r6-a", "r6.exe");
        // The same image (SHA-256) run from another path.
        JSONObject copy = alert(made[0], "r6-b", "r6-b", "r6.exe", "BasicLevel");
        // Replaces the process entry "12" with a Base64 `ProcessData` that has the same SHA-256
        // but the image path `C:\Temp\r6-copy.exe`.
        copy.getJSONObject("Message").getJSONObject("Process").put("12", Base64.getEncoder().encodeToString(ProcessData.newBuilder().setParentProcessUUID(11)
                .setSha256("sha-r6.exe").setImagePath("C:\\Temp\\r6-copy.exe").build().toByteArray()));
        postAlert(copy, 5101);
        String alertsSql = "SELECT COUNT(*) FROM EDRIncidentAlertMapping WHERE INCIDENT_ID = ?";
        // Both alerts end up in the first alert's incident, so the total rises by one, not two.
        await(2, alertsSql, made[1]);
        String id = "incident/" + made[1];
        assertEquals(total + 1, new JSONObject(api("GET", "incident/summaryDetails", null, "admin").body()).getInt("totalIncidentsCount"));
        JSONObject detail = new JSONObject(api("GET", id + "/detail", null, "admin").body());
        assertEquals(List.of("r6.exe", 2, "pc-5101", "sha-r6.exe"), List.of(detail.get("incidentName"), detail.get("alertsCount"), detail.get("firstInfectedDevice"), detail.get("processSHA256")));
        // Each alert is named after its own process.
        JSONArray alerts = new JSONObject(api("GET", id + "/alertsList/" + made[0], null, "admin").body()).getJSONArray("deviceAlertsList");
        // Each alert is named after the file name of its own image path: r6.exe and r6-copy.exe.
        assertEquals(List.of("r6.exe", "r6-copy.exe"), List.of(alerts.getJSONObject(0).get("alert_name"), alerts.getJSONObject(1).get("alert_name")));
        assertEquals(Map.of("alertCount", 2, "infectedDeviceCount", 1), new JSONObject(api("GET", id + "/summaryCount", null, "admin").body()).toMap());
        JSONArray firstPage = new JSONArray(api("GET", id + "/alertDetails?limit=1", null, "admin").body());
        // A GET with `limit=1` gives the first alert. A POST with `rangeIndex` 2 gives the other
        // one, so the two pages hold different alerts.
        JSONArray secondPage = new JSONArray(api("POST", id + "/alertDetails", "{\"rangeIndex\":2,\"limit\":5,\"componentId\":" + made[0] + "}", "admin").body());
        assertEquals(List.of(1, 1), List.of(firstPage.length(), secondPage.length()));
        assertTrue(!firstPage.getJSONObject(0).get("alertId").equals(secondPage.getJSONObject(0).get("alertId")));
    }

    @Test
    void alertsListKeepsAnAlertWithoutRestorePoint() throws Exception {
        long[] made = incident(5105, "rp-a", "rp.exe");
        postAlert(alert(made[0], "rp-b", "rp-b", "rp.exe", "BasicLevel"), 5105);
        await(2, "SELECT COUNT(*) FROM EDRIncidentAlertMapping WHERE INCIDENT_ID = ?", made[1]);
        // The restore point is cleared after both alerts are mapped, and the list must still hold
        // both.
        rows("UPDATE EDRSuspiciousEvent SET RESTORE_POINT = NULL WHERE EVENT_UUID = 'rp-b'");
        JSONObject list = new JSONObject(api("GET", "incident/" + made[1] + "/alertsList/" + made[0], null, "admin").body());
        assertEquals(2, list.getJSONArray("deviceAlertsList").length());
    }

    @Test
    void ticketMarksTheAlertsAndHandsTheMitigationToTheAgent() throws Exception {
        long[] made = incident(5102, "a5-a", "a5.exe");
        String status = "SELECT TICKET_STATUS FROM EDRSuspiciousEvent WHERE EVENT_UUID = 'a5-a'";
        // Ticket status 2 marks the alert and writes an event log line saying the incident is a
        // false positive.
        ticket(made[1], "{\"ticketStatus\":\"2\",\"incidentStatus\":\"3\"}");
        await(2, status);
        assertEquals(1, rows("SELECT * FROM EventLog WHERE EVENT_REMARKS_EN = 'Incident a5.exe marked as false positive'").size());
        // This check-in takes the commands queued so far, so the next check-in answers only what
        // the true-positive ticket queues.
        checkIn(message("HealthUpdate", made[0], "{}"));

        ticket(made[1], "{\"ticketStatus\":\"3\",\"incidentStatus\":\"3\",\"action\":{\"kill\":true,\"cleanUp\":false,\"restore\":false,\"quarantine\":true}}");
        await(3, status);
        List<?> mitigations = checkIn(message("HealthUpdate", made[0], "{}")).getJSONArray("Commands").toList().stream()
                .map(command -> (Map<?, ?>) command).filter(command -> "IncidentMitigation".equals(command.get("CommandType"))).map(command -> command.get("CommandData")).toList();
        // The chosen actions reach the agent as 1 or 0, together with the UUID of the alert they
        // apply to.
        assertEquals(List.of(Map.of("kill", 1, "cleanUp", 0, "restore", 0, "quarantine", 1, "SuspEventUUID", "a5-a")), mitigations);
    }

    @Test
    void aNewAlertOfATruePositiveIncidentAloneGetsTheMitigation() throws Exception {
        long[] made = incident(5103, "tp-a", "tp.exe");
        ticket(made[1], "{\"ticketStatus\":\"3\",\"incidentStatus\":\"3\",\"action\":{\"kill\":true,\"cleanUp\":true,\"restore\":false,\"quarantine\":false}}");
        await(3, "SELECT TICKET_STATUS FROM EDRSuspiciousEvent WHERE EVENT_UUID = 'tp-a'");
        // The check-in takes tp-a's mitigation off the queue, so the only command row left
        // afterwards belongs to tp-b.
        checkIn(message("HealthUpdate", made[0], "{}"));

        // A new alert in an incident already ticketed true positive gets status 3 and a mitigation
        // of its own.
        postAlert(alert(made[0], "tp-b", "tp-b", "tp.exe", "BasicLevel"), 5103);
        await(3, "SELECT TICKET_STATUS FROM EDRSuspiciousEvent WHERE EVENT_UUID = 'tp-b'");
        List<Object> mitigated = rows("SELECT COMMAND_DATA FROM EDRComponentCommand WHERE COMPONENT_ID = ? AND COMMAND_TYPE = 'IncidentMitigation'", made[0])
                .stream().map(row -> new JSONObject((String) row.get("COMMAND_DATA")).get("SuspEventUUID")).toList();
        assertEquals(List.of("tp-b"), mitigated);
    }

    @Test
    void malformedTicketChangesNothing() throws Exception {
        long[] made = incident(5104, "bad-a", "bad.exe");
        String error = "{\"error_description\":\"Exception while getting incident details(controller)\",\"error_code\":\"EDRCOMMON001\"}";
        // A numeric `ticketStatus` and an action missing keys both fail with the same error.
        assertEquals(error, ticket(made[1], "{\"ticketStatus\":3,\"incidentStatus\":\"3\"}"));
        assertEquals(error, ticket(made[1], "{\"ticketStatus\":\"3\",\"incidentStatus\":\"3\",\"action\":{\"kill\":true}}"));
        // The incident stays at ticket status 1, and no mitigation row is written.
        assertEquals(List.of(Map.of("TICKET_STATUS", 1)), rows("SELECT TICKET_STATUS FROM MEEDRIncident WHERE INCIDENT_ID = ?", made[1]));
        assertEquals(0, rows("SELECT * FROM EDRIncidentMitigation WHERE INCIDENT_ID = ?", made[1]).size());
    }
}

package com.me.edr.api.v1.controller;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.EDRTestServer.send;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.activate;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.checkIn;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.hostComputer;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.edr.core.detection.proto.EDREvents;
import com.me.edr.core.detection.proto.IocEvent;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class EDRIncidentDetailsControllerTest {

    /** Posts an AlertVersion 2 behaviour alert: explorer.exe starts C:\Temp\<image> (sha), both processes keyed by uuid. */
    public static void postAlert(long componentId, long resourceId, String uuid, String sha, String image) throws Exception {
        long time = System.currentTimeMillis();
        JSONObject processes = new JSONObject().put("1", b64(IocEvent.ProcessData.newBuilder().setSha256("p-" + sha).setImagePath("C:\\Windows\\explorer.exe").build().toByteArray()))
                .put("2", b64(IocEvent.ProcessData.newBuilder().setParentProcessUUID(1).setSha256(sha).setImagePath("C:\\Temp\\" + image).build().toByteArray()));
        JSONObject events = new JSONObject();
        for (String key : new String[]{"1", "2"}) {
            events.put(key, b64(EDREvents.Event.newBuilder().setProcessRecord(EDREvents.ProcessRecord.newBuilder().setProcessuuid(key).setIsCreate(true)).build().toByteArray()));
        }
        JSONObject images = new JSONObject().put(sha, b64(IocEvent.ProcessImageDetails.newBuilder().setSHA256Buffer(sha).setOrgfilename(image).build().toByteArray()))
                .put("p-" + sha, b64(IocEvent.ProcessImageDetails.newBuilder().setSHA256Buffer("p-" + sha).build().toByteArray()));
        JSONObject alert = new JSONObject().put("SuspProcessUUID", uuid + "-c").put("SuspEventUUID", uuid).put("DataLevel", "BasicLevel").put("Status", 1)
                .put("DetectedTime", time).put("ReportingTime", time).put("RecordedTime", time).put("ActionTaken", 2).put("LastRestorePoint", 0)
                .put("ProcessImageDetails", images).put("Process", processes).put("Events", events).put("ProcessBehaviourData", new JSONObject())
                .put("ProcessUUIDtoString", new JSONObject().put("1", uuid + "-p").put("2", uuid + "-c"))
                .put("AlertData", new JSONObject().put("DetectionSource", 2).put("BehaviourAlertData", new JSONObject().put("AlertRuleId", 9001).put("RuleVersion", 1)));
        JSONObject body = new JSONObject().put("MessageType", "SuspiciousEventAlert").put("ComponentId", componentId).put("AlertVersion", 2).put("AgentVersion", "1.0").put("Message", alert);
        send("POST", "/edr/suspiciousEventAlert?CustomerId=1&ResourceID=" + resourceId, body.toString(), null);
    }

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
        hostComputer(resourceId, 1);
        long component = activate(resourceId, "1.0");
        postAlert(component, resourceId, uuid, "sha-" + image, image);
        long incidentId = (Long) await(1, "SELECT COUNT(*), MAX(m.INCIDENT_ID) I FROM EDRIncidentAlertMapping m JOIN EDRSuspiciousEvent e ON e.SUP_EVENT_ID = m.ALERT_ID"
                + " WHERE e.EVENT_UUID = ?", uuid).get(0).get("I");
        return new long[]{component, incidentId};
    }

    static String ticket(long incidentId, String body) throws Exception {
        return api("PUT", "incident/" + incidentId + "/ticketStatus", body, "admin").body();
    }

    @Test
    void incidentCallsAnswerFromPostedAlerts() throws Exception {
        int total = new JSONObject(api("GET", "incident/summaryDetails", null, "admin").body()).getInt("totalIncidentsCount");
        long[] made = incident(5101, "r6-a", "r6.exe");
        postAlert(made[0], 5101, "r6-b", "sha-r6.exe", "r6-copy.exe");
        String alertsSql = "SELECT COUNT(*) FROM EDRIncidentAlertMapping WHERE INCIDENT_ID = ?";
        await(2, alertsSql, made[1]);
        String id = "incident/" + made[1];
        assertEquals(total + 1, new JSONObject(api("GET", "incident/summaryDetails", null, "admin").body()).getInt("totalIncidentsCount"));
        JSONObject detail = new JSONObject(api("GET", id + "/detail", null, "admin").body());
        assertEquals(List.of("r6.exe", 2, "PC-5101", "sha-r6.exe"), List.of(detail.get("incidentName"), detail.get("alertsCount"), detail.get("firstInfectedDevice"), detail.get("processSHA256")));
        // Each alert is named after its own process.
        JSONArray alerts = new JSONObject(api("GET", id + "/alertsList/" + made[0], null, "admin").body()).getJSONArray("deviceAlertsList");
        assertEquals(List.of("r6.exe", "r6-copy.exe"), List.of(alerts.getJSONObject(0).get("alert_name"), alerts.getJSONObject(1).get("alert_name")));
        assertEquals(Map.of("alertCount", 2, "infectedDeviceCount", 1), new JSONObject(api("GET", id + "/summaryCount", null, "admin").body()).toMap());
        JSONArray firstPage = new JSONArray(api("GET", id + "/alertDetails?limit=1", null, "admin").body());
        JSONArray secondPage = new JSONArray(api("POST", id + "/alertDetails", "{\"rangeIndex\":2,\"limit\":5,\"componentId\":" + made[0] + "}", "admin").body());
        assertEquals(List.of(1, 1), List.of(firstPage.length(), secondPage.length()));
        assertTrue(!firstPage.getJSONObject(0).get("alertId").equals(secondPage.getJSONObject(0).get("alertId")));
    }

    @Test
    void ticketMarksTheAlertsAndHandsTheMitigationToTheAgent() throws Exception {
        long[] made = incident(5102, "a5-a", "a5.exe");
        String status = "SELECT TICKET_STATUS FROM EDRSuspiciousEvent WHERE EVENT_UUID = 'a5-a'";
        ticket(made[1], "{\"ticketStatus\":\"2\",\"incidentStatus\":\"3\"}");
        await(2, status);
        assertEquals(1, rows("SELECT * FROM EventLog WHERE EVENT_REMARKS_EN = 'Incident a5.exe marked as false positive'").size());
        checkIn(message("HealthUpdate", made[0], "{}"));

        ticket(made[1], "{\"ticketStatus\":\"3\",\"incidentStatus\":\"3\",\"action\":{\"kill\":true,\"cleanUp\":false,\"restore\":false,\"quarantine\":true}}");
        await(3, status);
        List<?> mitigations = checkIn(message("HealthUpdate", made[0], "{}")).getJSONArray("Commands").toList().stream()
                .map(command -> (Map<?, ?>) command).filter(command -> "IncidentMitigation".equals(command.get("CommandType"))).map(command -> command.get("CommandData")).toList();
        assertEquals(List.of(Map.of("kill", 1, "cleanUp", 0, "restore", 0, "quarantine", 1, "SuspEventUUID", "a5-a")), mitigations);
    }

    @Test
    void aNewAlertOfATruePositiveIncidentAloneGetsTheMitigation() throws Exception {
        long[] made = incident(5103, "tp-a", "tp.exe");
        ticket(made[1], "{\"ticketStatus\":\"3\",\"incidentStatus\":\"3\",\"action\":{\"kill\":true,\"cleanUp\":true,\"restore\":false,\"quarantine\":false}}");
        await(3, "SELECT TICKET_STATUS FROM EDRSuspiciousEvent WHERE EVENT_UUID = 'tp-a'");
        checkIn(message("HealthUpdate", made[0], "{}"));

        postAlert(made[0], 5103, "tp-b", "sha-tp.exe", "tp.exe");
        await(3, "SELECT TICKET_STATUS FROM EDRSuspiciousEvent WHERE EVENT_UUID = 'tp-b'");
        List<Object> mitigated = rows("SELECT COMMAND_DATA FROM EDRComponentCommand WHERE COMPONENT_ID = ? AND COMMAND_TYPE = 'IncidentMitigation'", made[0])
                .stream().map(row -> new JSONObject((String) row.get("COMMAND_DATA")).get("SuspEventUUID")).toList();
        assertEquals(List.of("tp-b"), mitigated);
    }

    @Test
    void malformedTicketChangesNothing() throws Exception {
        long[] made = incident(5104, "bad-a", "bad.exe");
        String error = "{\"error_description\":\"Exception while getting incident details(controller)\",\"error_code\":\"EDRCOMMON001\"}";
        assertEquals(error, ticket(made[1], "{\"ticketStatus\":3,\"incidentStatus\":\"3\"}"));
        assertEquals(error, ticket(made[1], "{\"ticketStatus\":\"3\",\"incidentStatus\":\"3\",\"action\":{\"kill\":true}}"));
        assertEquals(List.of(Map.of("TICKET_STATUS", 1)), rows("SELECT TICKET_STATUS FROM MEEDRIncident WHERE INCIDENT_ID = ?", made[1]));
        assertEquals(0, rows("SELECT * FROM EDRIncidentMitigation WHERE INCIDENT_ID = ?", made[1]).size());
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}

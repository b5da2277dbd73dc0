/*
 * Builds one shared data set for customer 1 once, then checks the rows of the EDR views and the
 * changes in graph values served at /views/<name> and /graphs/<name>. The setup creates three
 * Windows computers, W-PC-9101 to 9103, and activates the first two by check-in. It also adds a
 * login limited to W-PC-9101, three alerts grouped into incidents, two file recovery reports and a
 * health report. Assertions keep only rows whose key starts with "W-PC-" or "w-". Graphs are
 * compared against values read before the data was added, so data from other tests in the same
 * database does not change the expected lists and counts.
 */
package com.me.edr.webclient;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.EDRTestServer.send;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.checkIn;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.message;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.alert;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.awaitRows;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.postAlert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.edr.core.detection.proto.IocEvent.ProcessImageDetails;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Components, restore reports, alerts, health reports and exclusions come as the agents and the API send them. */
class EDRViewsTest {

    /**
     * Graphs whose value maps are merged by graphValues. agent_version_status is left out and
     * checked through its columns instead.
     */
    private static final String[] GRAPHS = {"threats_by_detection_engines", "endpoints_protection_status", "agent_performance_distribution",
            "protection_coverage", "threats_by_status", "incident_resolution"};
    /**
     * The incident and suspicious event of the alert w-a, the first row by EVENT_UUID. They are
     * set once in data() and used by the incident devices and process events views.
     */
    private static Object incident, event;
    /**
     * Graph values read before any of this class's rows are added. They are the baseline for the
     * deltas.
     */
    private static Map<String, Long> graphsBefore;

    @BeforeAll
    static void data() throws Exception {
        // The addon status is set before the baseline is read, so the baseline and the later
        // reading share the same addon status.
        rows("MERGE INTO EDRAddonStatus (CUSTOMER_ID, ADDON_STATUS) KEY (CUSTOMER_ID) VALUES (1, 1)");
        graphsBefore = graphValues();
        // Component ids returned by activation, indexed by r - 9101. Only 9101 and 9102 get one.
        long[] c = new long[2];
        for (int r = 9101; r <= 9103; r++) {
            // Only 9102 is in domain WLAB, which the domain=wlab filter relies on.
            rows("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, ?, 1, 1)", r, "W-PC-" + r, r == 9102 ? "WLAB" : "WCORP");
            rows("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM, OS_VERSION) VALUES (?, 1, '10.0')", r);
            rows("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", r);
            // 9103 is never activated, so it shows "Yet to enable" and is the only match for
            // status=0.
            if (r < 9103) {
                // Activation is sent with no login, and the component id is read from
                // MessageResponse.ComponentId in the reply.
                String reply = send("POST", "/edr/checkin?CustomerId=1", "{\"MessageType\":\"ComponentActivation\",\"Message\":{\"resource_id\":" + r + ",\"component_version\":\"9.9\"}}", null).body();
                c[r - 9101] = new JSONObject(reply).getJSONObject("MessageResponse").getLong("ComponentId");
            }
        }
        // w-reader may read, and sees W-PC-9101 only
        rows("INSERT INTO AaaUser VALUES (9101, 'w-reader'); INSERT INTO AaaLogin VALUES (9101, 9101, 'w-reader'); INSERT INTO AaaAccount VALUES (9101, 9101);"
                + "INSERT INTO AaaAuthorizedRole VALUES (9101, 2); INSERT INTO UserResourceMapping VALUES (9101, 9101)");
        // w-one: alerts of W-PC-9101 (image of product W Tool) and W-PC-9102 (machine learning); w-two: an old one of W-PC-9102
        JSONObject one = alert(c[0], "w-a", "w-a", "w-one", "BasicLevel");
        // Adds a base64-encoded protobuf image record keyed by its SHA, with product "W Tool".
        // processEventsView later reads this product back as the processName in the payload.
        one.getJSONObject("Message").getJSONObject("ProcessImageDetails").put("sha-w-one", Base64.getEncoder().encodeToString(ProcessImageDetails.newBuilder()
                .setSHA256Buffer("sha-w-one").setOrgfilename("w-one").setStatus("Success").setProduct(ByteString.copyFromUtf8("W Tool")).build().toByteArray()));
        postAlert(one, 9101);
        JSONObject ml = alert(c[1], "w-b", "w-b", "w-one", "BasicLevel");
        // Detection source 3 with ML alert data. Because this alert shares the name w-one, that
        // incident lists both Behaviours and Machine learning.
        ml.getJSONObject("Message").put("AlertData", new JSONObject("{\"DetectionSource\":3,\"MLAlertData\":{\"ModelVersion\":7}}"));
        postAlert(ml, 9102);
        JSONObject two = alert(c[1], "w-c", "w-c", "w-two", "BasicLevel");
        // Detected three days earlier (3 * 86400000 ms), which keeps w-two out of
        // last_24_hours_filter.
        two.getJSONObject("Message").put("DetectedTime", System.currentTimeMillis() - 3 * 86400000L);
        postAlert(two, 9102);
        // Waits until the query returns the 3 alerts with their incident mappings. Ordering by
        // EVENT_UUID puts w-a first and w-c last.
        List<Map<String, Object>> made = awaitRows(3, "SELECT e.SUP_EVENT_ID, m.INCIDENT_ID FROM EDRSuspiciousEvent e JOIN EDRIncidentAlertMapping m ON m.ALERT_ID = e.SUP_EVENT_ID"
                + " WHERE e.EVENT_UUID LIKE 'w-%' ORDER BY e.EVENT_UUID");
        incident = made.get(0).get("INCIDENT_ID");
        event = made.get(0).get("SUP_EVENT_ID");
        // The incident of w-c, named w-two, is updated with ticketStatus 2 and incidentStatus 3.
        // After this the views show it as Resolved.
        api("PUT", "incident/" + made.get(2).get("INCIDENT_ID") + "/ticketStatus", "{\"ticketStatus\":\"2\",\"incidentStatus\":\"3\"}", "admin");
        // The two restore reports give FileRestoreStatus 1 for w-a on 9101 and 0 for w-b on 9102.
        // The incident devices view expects Success and Failure for these.
        checkIn(message("FileRecovery", c[0], "{\"SuspEventUUID\":\"w-a\",\"FileRestoreStatus\":1}"));
        checkIn(message("FileRecovery", c[1], "{\"SuspEventUUID\":\"w-b\",\"FileRestoreStatus\":0}"));
        // A health report for 9101 with service version w-9.9. It gives the w-9.9 column its value
        // of 1 in agent_version_status.
        send("POST", "/edr/healthTracking?CustomerId=1&ResourceID=9101", "{\"MessageType\":\"HealthTracking\",\"ComponentId\":" + c[0] + ",\"AgentVersion\":\"9.9\",\"Message\":{\"ReportingTime\":1,"
                + "\"ErrorCode\":0,\"ProtectionStatus\":true,\"Health\":{\"Performance\":{\"MEEDRService\":{\"AvgCPU\":\"1\",\"MaxCPU\":\"1\",\"AvgRAM\":\"1\",\"MaxRAM\":\"1\",\"DumpCount\":\"0\",\"Health\":1,\"Version\":\"w-9.9\"}}}}}", null);
        // Drains the queue, so messages queued by the requests above are handled before any test
        // reads the views.
        DCQueueHandler.drain();
    }

    /**
     * Fails with the response body as the message unless the status is 200, then parses the body.
     */
    private static JSONObject get(String path, String login) throws Exception {
        var response = send("GET", path, null, login);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /**
     * A cell whose transformer gave a payload comes as an object with "value" and "payload", so
     * only its value is kept. Other cells are returned as they are.
     */
    private static Object value(Object cell) {
        return cell instanceof JSONObject ? ((JSONObject) cell).get("value") : cell;
    }

    /** The rendered column of the rows whose key column starts with prefix, in row order. */
    private static List<Object> column(JSONArray rows, String key, String prefix, String column) {
        // A missing key gives null, which String.valueOf turns into "null". An empty prefix
        // therefore keeps every row, which keeps list indices aligned with row indices.
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(value(rows.getJSONObject(i).opt(key))).startsWith(prefix)) {
                values.add(value(rows.getJSONObject(i).opt(column)));
            }
        }
        return values;
    }

    private static List<Object> view(String query, String login, String key, String prefix, String column) throws Exception {
        // Requests the view as the given login and filters its rendered rows with column.
        return column(get("/views/" + query, login).getJSONArray("rows"), key, prefix, column);
    }

    private static List<Object> computers(String query, String login) throws Exception {
        // Always sorts by name and keeps only this class's computers, so the expected lists are in
        // name order.
        return view("EDRComponentView?sortBy=Resource.NAME&" + query, login, "Resource.NAME", "W-PC-", "Resource.NAME");
    }

    private static List<Object> incidents(String query, String column) throws Exception {
        // Reads the incident view as admin, keeping only incidents named w-.
        return view("EDRIncidentView?" + query, "admin", "MEEDRIncident.NAME", "w-", column);
    }

    @Test
    void componentsView() throws Exception {
        // Two computers were activated and 9103 was not.
        assertEquals(List.of("Component activated", "Component activated", "Yet to enable"),
                view("EDRComponentView?sortBy=Resource.NAME", "admin", "Resource.NAME", "W-PC-", "ManagedEDRComponent.REMARKS"));
    }

    @Test
    void componentsViewFiltersByStatusDomainAndLogin() throws Exception {
        assertEquals(List.of("W-PC-9103"), computers("status=0", "admin"));
        assertEquals(List.of("W-PC-9101", "W-PC-9102"), computers("status=1", "admin"));
        assertEquals(List.of("W-PC-9102"), computers("domain=wlab", "admin"));
        // w-reader is mapped only to 9101, so the other two computers are not listed for it.
        assertEquals(List.of("W-PC-9101"), computers("", "w-reader"));
    }

    @Test
    void incidentsView() throws Exception {
        assertEquals(List.of("Unresolved", "Resolved"), incidents("", "MEEDRIncident.INCIDENT_STATUS"));
        // w-one holds the behaviour alert and the machine-learning alert, while w-two holds only a
        // behaviour alert.
        assertEquals(List.of("Behaviours, Machine learning", "Behaviours"), incidents("", "MEEDRIncident.MULTIPLE_DETECTION_SOURCE"));
    }

    @Test
    void incidentsViewFiltersAndSorts() throws Exception {
        assertEquals(List.of("w-one"), incidents("incident_status=1", "MEEDRIncident.NAME"));
        assertEquals(List.of("w-one"), incidents("detection_source=3", "MEEDRIncident.NAME"));
        // w-two was detected three days ago and is filtered out.
        assertEquals(List.of("w-one"), incidents("last_24_hours_filter=true", "MEEDRIncident.NAME"));
        assertEquals(List.of(1), incidents("devices=W-PC-9101", "INFECTED_DEVICES_COUNT"));
        // With no sortOrder the sort is ascending. w-two has 1 device (9102) and w-one has 2 (9101
        // and 9102), so w-two comes first.
        assertEquals(List.of("w-two", "w-one"), incidents("sortBy=INFECTED_DEVICES_COUNT", "MEEDRIncident.NAME"));
        // a reader counts only its computers and is not shown the incident id
        JSONArray reader = get("/views/EDRIncidentView", "w-reader").getJSONArray("rows");
        // The reader sees only w-one, counted with its single visible computer 9101, because
        // w-two's only computer is not mapped to it.
        assertEquals(List.of(1), column(reader, "MEEDRIncident.NAME", "w-", "INFECTED_DEVICES_COUNT"));
        assertFalse(reader.getJSONObject(0).has("MEEDRIncident.INCIDENT_ID"));
    }

    @Test
    void incidentDevicesView() throws Exception {
        // The incident of w-a, which covers the alerts from both computers.
        String path = "/views/EDRIncidentDevicesView?incident_id=" + incident;
        JSONArray rows = get(path, "admin").getJSONArray("rows");
        assertEquals(List.of("Success", "Failure"), List.of(column(rows, "Resource.NAME", "W-PC-9101", "RECOVERY_STATUS").get(0),
                column(rows, "Resource.NAME", "W-PC-9102", "RECOVERY_STATUS").get(0)));
        // Normal rows carry a checkbox column, but export rows do not.
        assertTrue(rows.getJSONObject(0).has("checkbox"));
        JSONObject exported = get(path + "&isExport=true", "admin").getJSONArray("rows").getJSONObject(0);
        assertFalse(exported.has("checkbox"));
    }

    @Test
    void exclusionsView() throws Exception {
        // Two exclusions are added here: type 1 with a 40-character value, and type 3 for a file
        // path with detection source 2.
        api("POST", "exclusionCfg", "{\"data\":{\"exclusion_type\":1,\"exclusion_value\":\"" + "c".repeat(40) + "\",\"detection_source\":3}}", "admin");
        api("POST", "exclusionCfg", "{\"data\":{\"exclusion_type\":3,\"exclusion_value\":\"C:\\\\W\\\\w.exe\",\"detection_source\":2}}", "admin");
        // Row 0 must be the path exclusion posted last, so the view lists the newest first.
        JSONObject newest = get("/views/EDRWhiteListView", "admin").getJSONArray("rows").getJSONObject(0);
        assertEquals(List.of("C:\\W\\w.exe", "Executable path", "Behaviour detection engine"),
                List.of(newest.get("Exclusion.VALUE"), newest.get("Exclusion.EXCLUSION_TYPE"), newest.get("Exclusion.DETECTION_SOURCE")));
        // An empty prefix keeps every row, so this checks that the type=1 filter yields only
        // Signer rows.
        List<Object> types = view("EDRWhiteListView?type=1", "admin", "Exclusion.VALUE", "", "Exclusion.EXCLUSION_TYPE");
        assertEquals(List.of("Signer"), types.stream().distinct().toList());
    }

    @Test
    void processEventsView() throws Exception {
        // the two processes of the alert only
        JSONArray rows = get("/views/EDRProcessEventView?eventId=" + event, "admin").getJSONArray("rows");
        // The order of rows is not fixed, so the paths are compared after sorting.
        List<Object> paths = column(rows, "EDRProcessEvent.IMAGE_PATH", "", "EDRProcessEvent.IMAGE_PATH");
        assertEquals(List.of("C:\\Temp\\w-one", "C:\\Windows\\explorer.exe"), paths.stream().sorted().toList());
        // paths holds every row in order, so its index points at the matching row of rows.
        assertEquals("W Tool", rows.getJSONObject(paths.indexOf("C:\\Temp\\w-one")).getJSONObject("EDRProcessInfo.PRODUCT").getJSONObject("payload").get("processName"));
    }

    /** The values of every graph but the version graph, in one map (their names differ). */
    private static Map<String, Long> graphValues() throws Exception {
        // A TreeMap keeps the names sorted. A name that appeared in two graphs would keep the
        // later value.
        Map<String, Long> values = new TreeMap<>();
        for (String graph : GRAPHS) {
            get("/graphs/" + graph, "admin").getJSONObject("values").toMap().forEach((name, value) -> values.put(name, ((Number) value).longValue()));
        }
        return values;
    }

    @Test
    void graphsCountTheTestsOwnData() throws Exception {
        Map<String, Long> added = new TreeMap<>();
        // Every name read now must also be in the baseline map, since a null from graphsBefore.get
        // would fail when unboxed.
        graphValues().forEach((name, value) -> added.put(name, value - graphsBefore.get(name)));
        // Unchanged values are dropped, so the expected map lists only what this class's data
        // moved.
        added.values().removeIf(value -> value == 0);
        // w-one was found by behaviour and machine learning, and is counted under both engines; w-two is resolved and blocked.
        assertEquals(Map.of("behavior_detection_engine", 2L, "deepAV_detection_engine", 1L, "component_active", 2L, "component_yet_to_enable", 1L,
                "ideal_performance", 1L, "protected_devices", 3L, "threats_blocked", 1L, "threats_need_attention", 1L,
                "Resolved Incidents", 1L, "Unresolved Incidents", 1L), added);
        // The version graph is checked by its title and by the column for w-9.9, whose value 1
        // comes from the single health report.
        JSONObject versions = get("/graphs/agent_version_status", "admin");
        assertEquals("Agent version status", versions.getJSONObject("chartProps").get("title"));
        assertEquals(List.of(1), column(versions.getJSONArray("columns"), "name", "w-9.9", "value"));
    }
}

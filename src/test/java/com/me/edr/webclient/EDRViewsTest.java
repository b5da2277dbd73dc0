package com.me.edr.webclient;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.EDRTestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Components come through the check-in servlet, exclusions through the API; incidents and process events by SQL. */
class EDRViewsTest {

    @BeforeAll
    static void data() throws Exception {
        long now = System.currentTimeMillis(), old = now - 3 * 86400000L;
        rows("MERGE INTO EDRAddonStatus (CUSTOMER_ID, ADDON_STATUS) KEY (CUSTOMER_ID) VALUES (1, 1)");
        long[] c = new long[2];
        for (int r = 9101; r <= 9103; r++) {
            rows("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, ?, 1, 1)", r, "W-PC-" + r, r == 9102 ? "WLAB" : "WCORP");
            rows("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM, OS_VERSION) VALUES (?, 1, '10.0')", r);
            rows("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", r);
            if (r < 9103) {
                String reply = send("POST", "/edr/checkin?CustomerId=1", "{\"MessageType\":\"ComponentActivation\",\"Message\":{\"resource_id\":" + r + ",\"component_version\":\"9.9\"}}", null).body();
                c[r - 9101] = new JSONObject(reply).getJSONObject("MessageResponse").getLong("ComponentId");
            }
        }
        // w-reader may read, and sees W-PC-9101 only
        rows("INSERT INTO AaaUser VALUES (9101, 'w-reader'); INSERT INTO AaaLogin VALUES (9101, 9101, 'w-reader'); INSERT INTO AaaAccount VALUES (9101, 9101);"
                + "INSERT INTO AaaAuthorizedRole VALUES (9101, 2); INSERT INTO UserResourceMapping VALUES (9101, 9101)");
        rows("INSERT INTO EDRProcessInfo (PROCESS_ID, PRODUCT) VALUES (9101, 'W Tool')");
        rows("INSERT INTO EDRProcessEvent (PROCESS_EVENT_ID, COMPONENT_ID, PROCESS_ID, EVENT_TIME) VALUES (9101, ?, 9101, ?), (9102, ?, 9101, ?), (9103, ?, NULL, ?)", c[0], now, c[1], now, c[1], old);
        rows("INSERT INTO EDRSuspiciousEvent (SUP_EVENT_ID, COMPONENT_ID, CUSTOMER_ID, PROCESS_EVENT_ID, TICKET_STATUS, SEVERITY, DETECTION_TIME, RESTORE_STATUS, RESTORE_POINT)"
                + " VALUES (9101, ?, 1, 9101, 1, 2, ?, 4, ?), (9102, ?, 1, 9102, 1, 1, ?, 1, ?), (9103, ?, 1, 9103, 3, 3, ?, -1, NULL)", c[0], now, now, c[1], now, now, c[1], old);
        rows("INSERT INTO ProcessEventToSusEvent VALUES (9101, 9101), (9102, 9102), (9103, 9103)");
        rows("INSERT INTO MEEDRIncident (INCIDENT_ID, CUSTOMER_ID, NAME, LAST_OCCURRENCE_TIME, MULTIPLE_DETECTION_SOURCE, TICKET_STATUS, INCIDENT_STATUS)"
                + " VALUES (9101, 1, 'w-one', ?, '1,3', 1, 1), (9102, 1, 'w-two', ?, '2', 3, 3)", now, old);
        rows("INSERT INTO EDRIncidentAlertMapping (ALERT_UNIQUE_VALUE_ID, INCIDENT_ID, ALERT_ID) VALUES (9101, 9101, 9101), (9102, 9101, 9102), (9103, 9102, 9103)");
        rows("INSERT INTO EDRComponentEngineHealth (COMPONENT_ID, ENGINE_TYPE, ENGINE_HEALTH_STATUS, VERSION) VALUES (?, 2, 1, 'w-9.9')", c[0]);
    }

    private static JSONObject get(String path, String login) throws Exception {
        var response = send("GET", path, null, login);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    private static Object value(Object cell) {
        return cell instanceof JSONObject ? ((JSONObject) cell).get("value") : cell;
    }

    /** The rendered column of the rows whose key column starts with prefix, in row order. */
    private static List<Object> column(JSONArray rows, String key, String prefix, String column) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(value(rows.getJSONObject(i).opt(key))).startsWith(prefix)) {
                values.add(value(rows.getJSONObject(i).opt(column)));
            }
        }
        return values;
    }

    private static List<Object> view(String query, String login, String key, String prefix, String column) throws Exception {
        return column(get("/views/" + query, login).getJSONArray("rows"), key, prefix, column);
    }

    private static List<Object> computers(String query, String login) throws Exception {
        return view("EDRComponentView?sortBy=Resource.NAME&" + query, login, "Resource.NAME", "W-PC-", "Resource.NAME");
    }

    private static List<Object> incidents(String query, String column) throws Exception {
        return view("EDRIncidentView?" + query, "admin", "MEEDRIncident.NAME", "w-", column);
    }

    @Test
    void componentsView() throws Exception {
        assertEquals(List.of("Component activated", "Component activated", "Yet to enable"),
                view("EDRComponentView?sortBy=Resource.NAME", "admin", "Resource.NAME", "W-PC-", "ManagedEDRComponent.REMARKS"));
    }

    @Test
    void componentsViewFiltersByStatusDomainAndLogin() throws Exception {
        assertEquals(List.of("W-PC-9103"), computers("status=0", "admin"));
        assertEquals(List.of("W-PC-9101", "W-PC-9102"), computers("status=1", "admin"));
        assertEquals(List.of("W-PC-9102"), computers("domain=wlab", "admin"));
        assertEquals(List.of("W-PC-9101"), computers("", "w-reader"));
    }

    @Test
    void incidentsView() throws Exception {
        assertEquals(List.of("Unresolved", "Resolved"), incidents("", "MEEDRIncident.INCIDENT_STATUS"));
        assertEquals(List.of("Anti-ransomware, Machine learning", "Behaviours"), incidents("", "MEEDRIncident.MULTIPLE_DETECTION_SOURCE"));
    }

    @Test
    void incidentsViewFiltersAndSorts() throws Exception {
        assertEquals(List.of("w-one"), incidents("incident_status=1", "MEEDRIncident.NAME"));
        assertEquals(List.of("w-two"), incidents("detection_source=2", "MEEDRIncident.NAME"));
        assertEquals(List.of("w-one"), incidents("last_24_hours_filter=true", "MEEDRIncident.NAME"));
        assertEquals(List.of(1), incidents("devices=W-PC-9101", "INFECTED_DEVICES_COUNT"));
        assertEquals(List.of("w-two", "w-one"), incidents("sortBy=INFECTED_DEVICES_COUNT", "MEEDRIncident.NAME"));
        // a reader counts only its computers and is not shown the incident id
        JSONArray reader = get("/views/EDRIncidentView", "w-reader").getJSONArray("rows");
        assertEquals(List.of(1), column(reader, "MEEDRIncident.NAME", "w-", "INFECTED_DEVICES_COUNT"));
        assertFalse(reader.getJSONObject(0).has("MEEDRIncident.INCIDENT_ID"));
    }

    @Test
    void incidentDevicesView() throws Exception {
        String path = "/views/EDRIncidentDevicesView?incident_id=9101";
        JSONArray rows = get(path, "admin").getJSONArray("rows");
        assertEquals(List.of("Success", "In progress"), List.of(column(rows, "Resource.NAME", "W-PC-9101", "RECOVERY_STATUS").get(0),
                column(rows, "Resource.NAME", "W-PC-9102", "RECOVERY_STATUS").get(0)));
        assertTrue(rows.getJSONObject(0).has("MEEDRIncident.INCIDENT_ID"));
        JSONObject exported = get(path + "&isExport=true", "admin").getJSONArray("rows").getJSONObject(0);
        assertFalse(exported.has("MEEDRIncident.INCIDENT_ID") || exported.has("checkbox"));
    }

    @Test
    void exclusionsView() throws Exception {
        api("POST", "exclusionCfg", "{\"data\":{\"exclusion_type\":1,\"exclusion_value\":\"" + "c".repeat(40) + "\",\"detection_source\":3}}", "admin");
        api("POST", "exclusionCfg", "{\"data\":{\"exclusion_type\":3,\"exclusion_value\":\"C:\\\\W\\\\w.exe\",\"detection_source\":2}}", "admin");
        JSONObject newest = get("/views/EDRWhiteListView", "admin").getJSONArray("rows").getJSONObject(0);
        assertEquals(List.of("C:\\W\\w.exe", "Executable path", "Behaviour detection engine"),
                List.of(newest.get("Exclusion.VALUE"), newest.get("Exclusion.EXCLUSION_TYPE"), newest.get("Exclusion.DETECTION_SOURCE")));
        List<Object> types = view("EDRWhiteListView?type=1", "admin", "Exclusion.VALUE", "", "Exclusion.EXCLUSION_TYPE");
        assertEquals(List.of("Signer"), types.stream().distinct().toList());
    }

    @Test
    void processEventsView() throws Exception {
        JSONArray rows = get("/views/EDRProcessEventView?eventId=9102", "admin").getJSONArray("rows");
        assertEquals(List.of(9102), column(rows, "EDRProcessEvent.PROCESS_EVENT_ID", "", "EDRProcessEvent.PROCESS_EVENT_ID"));
        assertEquals("W Tool", rows.getJSONObject(0).getJSONObject("EDRProcessInfo.PRODUCT").getJSONObject("payload").get("processName"));
    }

    @Test
    void everyGraphAnswers() throws Exception {
        for (String graph : new String[]{"threats_by_detection_engines", "endpoints_protection_status", "agent_performance_distribution",
                "protection_coverage", "threats_by_status", "incident_resolution"}) {
            assertFalse(get("/graphs/" + graph, "admin").getJSONArray("columns").isEmpty(), graph);
        }
        JSONObject versions = get("/graphs/agent_version_status", "admin");
        assertEquals("Agent version status", versions.getJSONObject("chartProps").get("title"));
        assertEquals(List.of(1), column(versions.getJSONArray("columns"), "name", "w-9.9", "value"));
    }
}

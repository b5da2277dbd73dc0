/*
 * Builds customer 7's data once in `data()`, then checks each view through the API as admin, tech7
 * or idle7 against those fixed values. Component ids come from the check-in responses and are kept
 * in `ID`. The alert and isolation helpers look devices up there by name. The isolation tests
 * write `EDRDeviceIsolation` rows directly to set up starting states, then read them back through
 * `isolation()`. Three tests work on customer 1 instead, using the shared alert helpers.
 */
package com.me.edr.api.v1.controller;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.EDRTestServer.send;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.alert;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.awaitRows;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.registerComponent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.edr.core.detection.EDRSuspiciousEventAlertTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Summaries, dashboards, process events, alert settings, users and isolation of customer 7, on
 * components registered by check-in and alerts posted as agents post them. Login tech7 (EDR roles,
 * not All_Managed_Computer) sees pc-7102 and pc-7103; idle7 (no EDR role) sees pc-7101.
 */
class EDRDetectionViewsTest {

    /**
     * Maps `pc-<resource id>` to the component id returned by check-in. It is filled once in
     * `data()` and read by `postAlert`, `isolation` and the tests.
     */
    private static final Map<String, Long> ID = new HashMap<>();

    @BeforeAll
    static void data() throws Exception {
        // MERGE ... KEY lets this setup run again on the same in-memory database without
        // duplicate-key failures.
        rows("MERGE INTO CustomerInfo KEY (CUSTOMER_ID) VALUES (7, 'Seven')");
        api("PUT", "addon?customerId=7", "{\"enable\":1}", "admin");
        for (int r = 7101; r <= 7107; r++) {
            rows("MERGE INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) KEY (RESOURCE_ID) VALUES (?, ?, ?, 1, 7)",
                    r, "pc-" + r, r == 7101 ? "SALES" : r == 7103 ? "CORP" : "WORKGROUP");
            rows("MERGE INTO Computer (RESOURCE_ID, OS_PLATFORM, OS_NAME) KEY (RESOURCE_ID) VALUES (?, 1, 'Windows 10')", r);
            rows("MERGE INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) KEY (RESOURCE_ID) VALUES (?, 61)", r);
            rows("MERGE INTO ResourceMACIP (RESOURCE_ID, IP_ADDRESS_ALL) KEY (RESOURCE_ID) VALUES (?, ?)", r, "10.7.0." + (r - 7100));
            // The check-in is posted with no login, as an agent would post it. The component id is
            // read from `MessageResponse.ComponentId`.
            String checkIn = "{\"MessageType\":\"ComponentActivation\",\"Message\":{\"resource_id\":" + r + ",\"component_version\":\"1.0.60.1\",\"hashCount\":10}}";
            ID.put("pc-" + r, new JSONObject(send("POST", "/edr/checkin?CustomerId=7", checkIn, null).body()).getJSONObject("MessageResponse").getLong("ComponentId"));
        }
        // Each entry is {id, login name, computer}. One id is used for the user, login and account
        // rows. tech7 is mapped to 7102 and 7103, and idle7 to 7101.
        for (Object[] login : new Object[][]{{7001, "tech7", 7102}, {7001, "tech7", 7103}, {7002, "idle7", 7101}}) {
            rows("MERGE INTO AaaUser KEY (USER_ID) VALUES (?, ?)", login[0], login[1]);
            rows("MERGE INTO AaaLogin KEY (LOGIN_ID) VALUES (?, ?, ?)", login[0], login[0], login[1]);
            rows("MERGE INTO AaaAccount KEY (ACCOUNT_ID) VALUES (?, ?)", login[0], login[0]);
            rows("MERGE INTO UserResourceMapping KEY (LOGIN_ID, RESOURCE_ID) VALUES (?, ?)", login[0], login[2]);
        }
        // Only tech7 (7001) gets the EDR roles, so idle7 stays out of the EDR user list.
        rows("MERGE INTO AaaAuthorizedRole SELECT 7001, ROLE_ID FROM AaaRole WHERE NAME IN ('EDR_Read', 'EDR_Write')");
        // alice7 is a resource of type 2 linked to pc-7101, so the top-infected-users view credits
        // her with that computer's two alerts.
        rows("MERGE INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) KEY (RESOURCE_ID) VALUES (7201, 'alice7', 2, 7)");
        rows("MERGE INTO UserComputerMappingRel KEY (USER_RESOURCE_ID, COMPUTER_RESOURCE_ID) VALUES (7201, 7101)");
        // Two alerts on 7101 and one on 7102. They are dated 3000, 2000 and 1000 ms ago, so the
        // newest-first order is bad.exe, worm.exe, evil.exe.
        postAlert(7101, "v1", "evil.exe", 1, 3000);
        postAlert(7101, "v2", "worm.exe", 3, 2000);
        postAlert(7102, "v3", "bad.exe", 2, 1000);
        // Waits until all three alerts are mapped to incidents, so that no test reads the views
        // before the alerts have been processed.
        awaitRows(3, "SELECT * FROM EDRIncidentAlertMapping m JOIN EDRSuspiciousEvent e ON e.SUP_EVENT_ID = m.ALERT_ID WHERE e.CUSTOMER_ID = 7");
    }

    /** The shared behaviour alert, of the severity and age given, posted for customer 7 (the shared poster posts for customer 1). */
    static void postAlert(long resourceId, String uuid, String name, int severity, long age) throws Exception {
        // The UUID is passed as both ids. Severity and DetectedTime are then overwritten, with the
        // detection time set to now minus `age`.
        JSONObject alert = alert(ID.get("pc-" + resourceId), uuid, uuid, name, "BasicLevel");
        alert.getJSONObject("Message").put("Severity", severity).put("DetectedTime", System.currentTimeMillis() - age);
        send("POST", "/edr/suspiciousEventAlert?CustomerId=7&ResourceID=" + resourceId, alert.toString(), null);
    }

    /** "sup/process" ids of an alert: its suspicious event and its process event. */
    private static String event(String uuid) throws Exception {
        // Takes the first matching row, so the UUID must already be stored. Callers split on "/"
        // or swap it for "/process/" or "/processInfo/", turning "41/77" into "41/processInfo/77".
        Map<String, Object> row = rows("SELECT SUP_EVENT_ID, PROCESS_EVENT_ID FROM EDRSuspiciousEvent WHERE EVENT_UUID = ? AND CUSTOMER_ID = 7", uuid).get(0);
        return row.get("SUP_EVENT_ID") + "/" + row.get("PROCESS_EVENT_ID");
    }

    private static String call(String method, String path, String body, String login) throws Exception {
        // Adds `customerId=7` with "&" when the path already has a query and "?" otherwise. For
        // example, "recentActivities?limit=2" becomes "recentActivities?limit=2&customerId=7".
        return api(method, path + (path.contains("?") ? "&" : "?") + "customerId=7", body, login).body();
    }

    private static JSONObject get(String path, String login) throws Exception {
        return new JSONObject(call("GET", path, null, login));
    }

    private static List<Object> values(String path, String login, String key) throws Exception {
        // The response must be a JSON array of objects. It answers the value under `key` from each
        // item, keeping the array's order, with null where the key is missing.
        return new JSONArray(call("GET", path, null, login)).toList().stream().map(item -> (Object) ((Map<?, ?>) item).get(key)).toList();
    }

    @Test
    void summariesCountTheCustomersAlertsAndDevices() throws Exception {
        // All three alerts are still open. All seven computers are managed, and the two with
        // alerts (7101 and 7102) are infected. The riskiest component is pc-7101, with 2
        // detections.
        JSONObject threats = get("detections/summary", "admin");
        assertEquals(List.of(3, 3, 0), List.of(threats.get("total_threats"), threats.get("un_resolved_threats"), threats.get("resolved_threats")));
        JSONObject components = get("components/summary", "admin");
        assertEquals(List.of(7, 2), List.of(components.get("managed_components_count"), components.get("infected_components_count")));
        assertEquals("{\"componentID\":" + ID.get("pc-7101") + ",\"detectionsCount\":2}", get("riskyComponents", "admin").getJSONArray("riskyComponentsList").get(0).toString());
        assertEquals(Set.of("CORP", "SALES", "WORKGROUP"), Set.copyOf(get("domains", "admin").getJSONArray("domainlist").toList()));
        assertEquals("[\"pc-7101\",\"pc-7102\"]", get("devicesWithAlerts", "admin").getJSONArray("devicesList").toString());
        // The id of v3's suspicious event gives the details of pc-7102, the computer it was posted
        // for.
        JSONObject device = get("deviceDetails/" + event("v3").split("/")[0], "admin");
        assertEquals(List.of("pc-7102", "WORKGROUP", "10.7.0.2", "1"), List.of(device.get("deviceName"), device.get("domainName"), device.get("ipAddress"), device.get("componentStatus")));
        JSONObject process = get("suspiciousEvent/" + event("v3").replace("/", "/processInfo/"), "admin");
        assertEquals(List.of("bad.exe", "C:\\Temp\\bad.exe --run", "sha-bad.exe"), List.of(process.get("processName"),
                process.getJSONObject("executionDetails").get("commandLine"), process.getJSONObject("fileDetails").get("sha256")));
    }

    /** On customer 1, through the shared alert helpers; the alert of pc-4902 is marked false positive. */
    @Test
    void devicesWithAlertsLeavesOutADeviceWhoseAlertsAreClosed() throws Exception {
        // Posts one alert each for 4901 and 4902 through the customer-1 helpers.
        for (int r : new int[]{4901, 4902}) {
            EDRSuspiciousEventAlertTest.postAlert(alert(registerComponent(r), "c4-" + r, "c4-" + r, "c4-" + r + ".exe", "BasicLevel"), r);
        }
        Object incident = awaitRows(1, "SELECT m.INCIDENT_ID FROM EDRIncidentAlertMapping m JOIN EDRSuspiciousEvent e ON e.SUP_EVENT_ID = m.ALERT_ID WHERE e.EVENT_UUID = 'c4-4902'").get(0).get("INCIDENT_ID");
        // Sets the incident of c4-4902's alert to `ticketStatus` 2, the status the Javadoc calls
        // false positive. It then waits for that status to reach the alert row before reading the
        // device list.
        api("PUT", "incident/" + incident + "/ticketStatus", "{\"ticketStatus\":\"2\",\"incidentStatus\":\"3\"}", "admin");
        awaitRows(1, "SELECT * FROM EDRSuspiciousEvent WHERE EVENT_UUID = 'c4-4902' AND TICKET_STATUS = 2");
        List<Object> devices = new JSONObject(api("GET", "devicesWithAlerts", null, "admin").body()).getJSONArray("devicesList").toList();
        // The list is passed as the assertion message, so a failure shows what came back.
        assertTrue(devices.contains("pc-4901") && !devices.contains("pc-4902"), devices.toString());
    }

    /** On customer 1: the parent process has no image details, so no EDRProcessInfo row. */
    @Test
    void processDetailsOfAProcessWithoutImageDetails() throws Exception {
        JSONObject alert = alert(registerComponent(4903), "c4-4903", "c4-4903", "c4-4903.exe", "BasicLevel");
        // Removes the parent's image details before posting, so the parent process is stored
        // without them.
        alert.getJSONObject("Message").getJSONObject("ProcessImageDetails").remove("sha-explorer");
        EDRSuspiciousEventAlertTest.postAlert(alert, 4903);
        // Finds the parent by its process UUID, `c4-4903-parent`, and returns its event id under
        // the alias PARENT.
        Map<String, Object> ids = awaitRows(1, "SELECT e.SUP_EVENT_ID, e.PROCESS_EVENT_ID, p.PROCESS_EVENT_ID PARENT FROM EDRSuspiciousEvent e"
                + " JOIN EDRProcessEvent p ON p.PROCESS_UUID = 'c4-4903-parent' WHERE e.EVENT_UUID = 'c4-4903'").get(0);
        String event = "suspiciousEvent/" + ids.get("SUP_EVENT_ID");
        // Even without image details, the parent's command line and image path are still answered.
        // The child's `parent_process` still shows the image path too.
        JSONObject parent = new JSONObject(api("GET", event + "/processInfo/" + ids.get("PARENT"), null, "admin").body());
        assertEquals(List.of("C:\\Windows\\explorer.exe --run", "C:\\Windows\\explorer.exe"),
                List.of(parent.getJSONObject("executionDetails").get("commandLine"), parent.getJSONObject("fileDetails").get("imagePath")));
        JSONObject child = new JSONObject(api("GET", event + "/process/" + ids.get("PROCESS_EVENT_ID"), null, "admin").body());
        assertEquals("C:\\Windows\\explorer.exe", child.getJSONObject("parent_process").get("image_path"));
    }

    @Test
    void aScopedLoginSeesOnlyItsComputers() throws Exception {
        // tech7 is scoped to 7102 and 7103. It sees one threat (v3), two managed components with
        // one infected, and only those two computers' domains.
        assertEquals(List.of(1, 1), List.of(get("detections/summary", "tech7").get("total_threats"), get("detections/summary", "tech7").get("active_threats")));
        assertEquals(List.of(2, 1), List.of(get("components/summary", "tech7").get("managed_components_count"), get("components/summary", "tech7").get("infected_components_count")));
        assertEquals(Set.of("CORP", "WORKGROUP"), Set.copyOf(get("domains", "tech7").getJSONArray("domainlist").toList()));
        assertEquals("[\"pc-7102\"]", get("devicesWithAlerts", "tech7").getJSONArray("devicesList").toString());
        assertEquals(List.of("bad.exe"), values("malwareProtection/dashboard/recentDetections", "tech7", "incidentName"));
        assertEquals(List.of("pc-7102"), values("malwareProtection/dashboard/topInfectedDevicesDetails", "tech7", "resourceName"));
        // v1 was posted on pc-7101, which is outside tech7's scope. Its device details come back
        // with a null name, its process info with a null name, and its process detail and tree as
        // empty objects.
        String v1 = event("v1");
        assertTrue(get("deviceDetails/" + v1.split("/")[0], "tech7").isNull("deviceName"));
        assertTrue(get("suspiciousEvent/" + v1.replace("/", "/processInfo/"), "tech7").isNull("processName"));
        assertTrue(get("suspiciousEvent/" + v1.replace("/", "/process/"), "tech7").isEmpty());
        assertTrue(get("suspiciousEvent/" + v1.split("/")[0] + "/process", "tech7").isEmpty());
    }

    @Test
    void processDetailAndTreeOfAnAlert() throws Exception {
        String v1 = event("v1");
        // `fileEvent=true` adds `file_events` to the detail. Without it that key is left out, as
        // the next check shows.
        JSONObject detail = get("suspiciousEvent/" + v1.replace("/", "/process/") + "?fileEvent=true", "admin");
        assertEquals(List.of("C:\\Temp\\evil.exe", "C:\\Windows\\explorer.exe", "HKLM\\Software\\Run", "C:\\Temp\\doc.txt"), List.of(
                detail.getJSONObject("process_event").get("image_path"), detail.getJSONObject("parent_process").get("image_path"),
                detail.getJSONArray("registry_events").getJSONObject(0).get("complete_path"), detail.getJSONArray("file_events").getJSONObject(0).get("file_path")));
        assertFalse(get("suspiciousEvent/" + v1.replace("/", "/process/"), "admin").has("file_events"));
        // A process of another alert is not shown under this one.
        assertTrue(get("suspiciousEvent/" + v1.split("/")[0] + "/process/" + event("v3").split("/")[1], "admin").isEmpty());

        // The tree's root is the parent (explorer.exe), which is not the main process. Its first
        // child is evil.exe, the main process, carrying v1's process event id.
        JSONObject root = get("suspiciousEvent/" + v1.split("/")[0] + "/process", "admin").getJSONArray("process_tree").getJSONObject(0);
        JSONObject child = root.getJSONArray("children").getJSONObject(0);
        assertEquals(List.of("C:\\Windows\\explorer.exe", false, "evil.exe", true, v1.split("/")[1]), List.of(root.get("image_path"), root.get("is_main_process"),
                child.get("process_name"), child.get("is_main_process"), child.get("process_event_id").toString()));
    }

    @Test
    void malwareProtectionDashboard() throws Exception {
        // Newest first. Severities come back as strings in the same order as the names.
        assertEquals(List.of("bad.exe", "worm.exe", "evil.exe"), values("malwareProtection/dashboard/recentDetections", "admin", "incidentName"));
        assertEquals(List.of("2", "3", "1"), values("malwareProtection/dashboard/recentDetections", "admin", "incidentSeverity"));
        // `limit=2` caps the activity list at two entries.
        assertEquals(2, values("malwareProtection/dashboard/recentActivities?limit=2", "admin", "eventOccurred").size());
        JSONObject top = new JSONArray(call("GET", "malwareProtection/dashboard/topInfectedDevicesDetails", null, "admin")).getJSONObject(0);
        // pc-7101 leads with its two alerts, severities 1 and 3, counted one critical and one
        // medium.
        assertEquals(List.of("pc-7101", "2", "1", "0", "1"), List.of(top.get("resourceName"), top.get("noOfAlerts"), top.get("criticalCount"), top.get("highCount"), top.get("mediumCount")));
        assertEquals("[{\"totalNoOfAlerts\":\"2\",\"userName\":\"alice7\"}]", call("GET", "malwareProtection/dashboard/topInfectedUsersDetails", null, "admin"));
    }

    @Test
    void usersAreTheLoginsWithAnEdrRole() throws Exception {
        // admin and tech7 hold EDR roles and idle7 holds none, so only idle7 is left out.
        List<Object> users = values("user", "admin", "user_name");
        assertTrue(users.containsAll(List.of("admin", "tech7")) && !users.contains("idle7"), users.toString());
    }

    @Test
    void alertSettingsRoundTripAndCleanUpSpan() throws Exception {
        // The test starts from 60 days and admin mail off for customer 7.
        assertEquals(List.of(60, false), List.of(get("suspiciousEvent/settings", "admin").get("days_span"), get("suspiciousEvent/settings", "admin").get("admin_mail_status")));
        call("PUT", "suspiciousEvent/settings", "{\"email_address\":[\"soc@example.com\",\"soc@example.com\",\"it@example.com\"],\"admin_mail_status\":true,"
                + "\"end_user_notify\":true,\"push_notify_users\":[],\"mobile_user_notify\":false}", "admin");
        JSONObject settings = get("suspiciousEvent/settings", "admin");
        // Putting back exactly what GET returned is answered with 204 and changes nothing.
        assertEquals(204, api("PUT", "suspiciousEvent/settings?customerId=7", settings.toString(), "admin").statusCode());
        assertEquals(settings.toString(), get("suspiciousEvent/settings", "admin").toString());
        assertEquals(List.of("soc@example.com,it@example.com", true, true),
                List.copyOf(rows("SELECT EMAIL_ADDRESS, ADMIN_MAIL_STATUS, USER_MAIL_STATUS FROM EDRSuspEventSetting WHERE CUSTOMER_ID = 7").get(0).values()));
        // Admin mail off drops the addresses.
        call("PUT", "suspiciousEvent/settings", settings.put("admin_mail_status", false).toString(), "admin");
        assertEquals("[]", get("suspiciousEvent/settings", "admin").getJSONArray("email_address").toString());

        // A span of 29 is refused with `EDRSETTING001`, and the string "90" with `EDRCOMMON001`.
        // Neither changes the span, which stays at 60.
        for (String[] refused : new String[][]{{"29", "EDRSETTING001"}, {"\"90\"", "EDRCOMMON001"}}) {
            assertTrue(call("PUT", "suspiciousEvent/settings/cleanUp", "{\"cleanup_days_span\":" + refused[0] + "}", "admin").contains(refused[1]));
        }
        assertEquals(60, get("suspiciousEvent/settings", "admin").get("days_span"));
        // The span goes to 300 and then to 30. Only one event log line names 30 days.
        call("PUT", "suspiciousEvent/settings/cleanUp", "{\"cleanup_days_span\":300}", "admin");
        call("PUT", "suspiciousEvent/settings/cleanUp", "{\"cleanup_days_span\":30}", "admin");
        assertEquals(30, get("suspiciousEvent/settings", "admin").get("days_span"));
        assertEquals(1, rows("SELECT * FROM EventLog WHERE CUSTOMER_ID = 7 AND EVENT_REMARKS_EN = 'Alert clean-up period changed to 30 days'").size());
    }

    /** One device (its id) or a bulk request (ids joined by ","). */
    private static JSONObject isolate(boolean bulk, String devices, boolean isolate, String login) throws Exception {
        String path = bulk ? "devices/bulkIsolation" : "devices/" + devices + "/isolation";
        return new JSONObject(call("POST", path, "{\"isolate\":" + isolate + ",\"componentIds\":[" + devices + "]}", login));
    }

    /** Sets the isolation status of pc-7103.. (null: none) and answers them afterwards. */
    private static List<Object> isolation(Integer... statuses) throws Exception {
        for (int i = 0; i < statuses.length; i++) {
            if (statuses[i] != null) {
                rows("MERGE INTO EDRDeviceIsolation KEY (COMPONENT_ID) VALUES (?, ?)", ID.get("pc-" + (7103 + i)), statuses[i]);
            }
        }
        return rows("SELECT i.ISOLATION_STATUS FROM ManagedEDRComponent c LEFT JOIN EDRDeviceIsolation i ON i.COMPONENT_ID = c.COMPONENT_ID"
                + " WHERE c.CUSTOMER_ID = 7 AND c.RESOURCE_ID >= 7103 ORDER BY c.RESOURCE_ID").stream().map(row -> row.get("ISOLATION_STATUS")).toList();
    }

    @Test
    void deviceIsolationAndReleaseAreQueuedForTheAgent() throws Exception {
        long id = ID.get("pc-7103");
        // pc-7103 is in tech7's scope. The answer has status 1, and a DeviceIsolation command with
        // `{"Isolate":true}` is queued for the component.
        JSONObject answer = isolate(false, "" + id, true, "tech7");
        assertEquals(List.of(id, 1), List.of(answer.getLong("componentId"), answer.get("isolationStatus")));
        assertEquals("{\"Isolate\":true}", rows("SELECT COMMAND_DATA FROM EDRComponentCommand WHERE COMPONENT_ID = ? AND COMMAND_TYPE = 'DeviceIsolation'", id).get(0).get("COMMAND_DATA"));
        // Puts 7103 at status 3, from which the bulk release by admin succeeds and leaves it at 4.
        isolation(3);
        assertEquals("[" + id + "]", isolate(true, "" + id, false, "admin").getJSONArray("success").toString());
        assertEquals(4, isolation().get(0));
    }

    @Test
    void isolationStartsOnlyFromItsAllowedStates() throws Exception {
        // a to d are pc-7104 to pc-7107. The tests use `subList(1, 5)` so that 7103, which the
        // other isolation test changes, is not compared.
        String a = "" + ID.get("pc-7104"), b = "" + ID.get("pc-7105"), c = "" + ID.get("pc-7106"), d = "" + ID.get("pc-7107");
        // Starting states: 7104 has no row, 7105 is 1, 7106 is 2 and 7107 is 3.
        isolation(null, null, 1, 2, 3);
        JSONObject isolated = isolate(true, String.join(",", a, b, c, d, "999999"), true, "admin");
        // Isolation succeeds from no row (a) and from 2 (c). It fails from 1 (b), from 3 (d) and
        // for the unknown id 999999.
        assertEquals(List.of("[" + a + "," + c + "]", "[" + b + "," + d + ",999999]"), List.of(isolated.get("success").toString(), isolated.get("failed").toString()));
        assertEquals(List.of(1, 1, 1, 3), isolation().subList(1, 5));

        // Now 7104 is 4, 7105 is 5 and 7106 is 3. 7107 stays at 3 but is suspended.
        isolation(null, 4, 5, 3);
        rows("UPDATE ManagedEDRComponent SET IS_SUSPENDED = TRUE WHERE COMPONENT_ID = ?", d);
        JSONObject released = isolate(true, String.join(",", a, b, c, d), false, "admin");
        // Release succeeds from 5 (b) and 3 (c). It fails from 4 (a) and for the suspended d, even
        // though d is at 3.
        assertEquals(List.of("[" + b + "," + c + "]", "[" + a + "," + d + "]"), List.of(released.get("success").toString(), released.get("failed").toString()));
        assertEquals(List.of(4, 4, 4, 3), isolation().subList(1, 5));

        // Outside the login's scope, of another customer, or not isolated: refused.
        isolation(null, null, null, 3);
        // pc-7106 is outside tech7's scope. The same device asked for under customer 1 answers
        // 500, and pc-7104 at status 4 cannot be released. pc-7106 stays at 3 throughout.
        assertTrue(isolate(false, c, false, "tech7").toString().contains("EDRCOMMON001"));
        assertEquals(500, api("POST", "devices/" + c + "/isolation?customerId=1", "{\"isolate\":false}", "admin").statusCode());
        assertTrue(isolate(false, a, false, "admin").toString().contains("EDRCOMMON001"));
        assertEquals(3, isolation().get(3));
    }
}

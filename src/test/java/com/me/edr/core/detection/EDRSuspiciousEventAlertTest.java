/*
 * Drives the running test server end to end with agent alert messages, then checks what lands in
 * the database, the outbox folders and the log files. registerComponent seeds host rows and runs
 * the check-in that yields a ComponentId. alert builds a version-2 alert whose process, event and
 * image entries are Base64 protobuf strings under small numeric keys, and postAlert sends it and
 * drains the queue. Results appear after queue work, so tests poll with awaitRows or awaitOutbox
 * and read rows through the shared ALERT_INCIDENT and PARENT_UUID queries. Each test uses its own
 * resource id and UUID prefix, so its LIKE patterns never match rows written by other tests in the
 * shared database.
 */
package com.me.edr.core.detection;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.EDRTestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detection.proto.EDREvents.Event;
import com.me.edr.core.detection.proto.EDREvents.FileRecord;
import com.me.edr.core.detection.proto.EDREvents.ProcessRecord;
import com.me.edr.core.detection.proto.EDREvents.RegistryRecord;
import com.me.edr.core.detection.proto.IocEvent.ProcessData;
import com.me.edr.core.detection.proto.IocEvent.ProcessImageDetails;
import com.me.edr.core.service.EDRRoutineScheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Agent alerts posted to the started program. The static helpers register a component and post
 * alerts; other tests may reuse them.
 */
public class EDRSuspiciousEventAlertTest {

    /** Host rows of a Windows computer, the add-on enabled for customer 1 and the agent's ComponentActivation; answers the ComponentId. */
    public static long registerComponent(long resourceId) throws Exception {
        // MERGE keyed on RESOURCE_ID makes these writes repeatable, so registering a resource id
        // that already exists updates its rows instead of failing on a duplicate key.
        rows("MERGE INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) KEY (RESOURCE_ID) VALUES (?, ?, 'WORKGROUP', 1, 1)", resourceId, "pc-" + resourceId);
        rows("MERGE INTO Computer (RESOURCE_ID, OS_PLATFORM, OS_NAME) KEY (RESOURCE_ID) VALUES (?, 1, 'Windows 10')", resourceId);
        rows("MERGE INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, AGENT_STATUS, AGENT_VERSION, FULL_NAME) KEY (RESOURCE_ID) VALUES (?, 61, 1, '11.0.0', ?)", resourceId, "pc-" + resourceId);
        rows("MERGE INTO ResourceMACIP KEY (RESOURCE_ID) VALUES (?, '10.0.0.1', '10.0.0.1')", resourceId);
        // The add-on is enabled before the check-in is posted, and every registration repeats this
        // PUT for the admin's customer.
        api("PUT", "addon", "{\"enable\":1}", "admin");
        // The body is built by concatenation, so resourceId goes in as a bare JSON number; the
        // versions and hashCount are the same for every test.
        String checkIn = "{\"MessageType\":\"ComponentActivation\",\"AgentVersion\":\"1.0.60.1\",\"Message\":{\"resource_id\":" + resourceId + ",\"component_version\":\"1.0.60.1\",\"hashCount\":10}}";
        // ComponentId is read from MessageResponse in the reply body; a reply without it makes
        // getJSONObject or getLong throw a JSONException, which fails the calling test at
        // registration.
        return new JSONObject(send("POST", "/edr/checkin?CustomerId=1", checkIn, null).body()).getJSONObject("MessageResponse").getLong("ComponentId");
    }

    /**
     * An AlertVersion 2 behaviour alert (DetectionSource 2, rule 9001) detected now: process key 11
     * (prefix + "-parent") starts the suspicious process key 12 (prefix + "-child", image
     * C:\Temp\<name>, SHA-256 "sha-" + name), which writes a file (telemetry id 3, behaviour 101)
     * and a registry value (telemetry id 4).
     */
    public static JSONObject alert(long componentId, String eventUuid, String prefix, String name, String dataLevel) {
        // One timestamp fills DetectedTime, ReportingTime and RecordedTime, so a caller that needs
        // an old alert overwrites DetectedTime alone afterwards, as postOldAlert and the clean-up
        // test do.
        long now = System.currentTimeMillis();
        // Keys 11 and 12 name the same two processes in ProcessUUIDtoString, Process, the events'
        // Processuuid fields and ProcessBehaviourData. The Process entry for 12 gives 11 as its
        // parent key, and 11 gives 0. ProcessImageDetails is keyed by the same SHA-256 strings the
        // Process entries carry, so for name a1.exe the child's image entry sits under sha-a1.exe.
        JSONObject message = new JSONObject().put("SuspProcessUUID", prefix + "-child").put("SuspEventUUID", eventUuid).put("DataLevel", dataLevel)
                .put("Status", 1).put("Priority", 2).put("Severity", 2).put("DetectedTime", now).put("ReportingTime", now).put("RecordedTime", now)
                .put("ActionTaken", 2).put("LastRestorePoint", 0)
                .put("ProcessImageDetails", new JSONObject().put("sha-" + name, b64(ProcessImageDetails.newBuilder().setSHA256Buffer("sha-" + name).setOrgfilename(name).setStatus("Success").build()))
                        .put("sha-explorer", b64(ProcessImageDetails.newBuilder().setSHA256Buffer("sha-explorer").setSigntype(1).setStatus("Success").build())))
                .put("ProcessUUIDtoString", new JSONObject().put("11", prefix + "-parent").put("12", prefix + "-child"))
                .put("Process", new JSONObject().put("11", process(0, "sha-explorer", "C:\\Windows\\explorer.exe")).put("12", process(11, "sha-" + name, "C:\\Temp\\" + name)))
                .put("Events", new JSONObject().put("1", b64(Event.newBuilder().setProcessRecord(ProcessRecord.newBuilder().setProcessuuid("11")).build()))
                        .put("2", b64(Event.newBuilder().setProcessRecord(ProcessRecord.newBuilder().setProcessuuid("12")).build()))
                        .put("3", b64(Event.newBuilder().setEventTypeValue(5).setFileRecord(FileRecord.newBuilder().setProcessuuid("12")
                                .setFilePath(ByteString.copyFromUtf8("C:\\Temp\\doc.txt")).setOperationValue(1)).build()))
                        .put("4", b64(Event.newBuilder().setEventTypeValue(2).setRegistryRecord(RegistryRecord.newBuilder().setProcessuuid("12")
                                .setCompletePath(ByteString.copyFromUtf8("HKLM\\Software\\Run"))).build())))
                .put("ProcessBehaviourData", new JSONObject("{\"12\":{\"BehaviourList\":[{\"BehaviourId\":\"101\",\"TelemetryEventId\":[\"3\"]}]}}"))
                .put("AlertData", new JSONObject("{\"DetectionSource\":2,\"BehaviourAlertData\":{\"AlertRuleId\":9001,\"RuleVersion\":1}}"));
        // ComponentId, AlertVersion and AgentVersion sit outside Message. Tests rewrite
        // AlertVersion, AlertData or Message entries on the returned object before posting it.
        return new JSONObject().put("MessageType", "SuspiciousEventAlert").put("ComponentId", componentId).put("AlertVersion", 2)
                .put("AgentVersion", "1.0.60.1").put("Message", message);
    }

    /** Posts an alert of the resource's agent to the alert servlet and waits until the queue has processed it. */
    public static void postAlert(JSONObject alert, long resourceId) throws Exception {
        // The reply is ignored; CustomerId is fixed at 1 in the URL, and ResourceID names the
        // posting host.
        send("POST", "/edr/suspiciousEventAlert?CustomerId=1&ResourceID=" + resourceId, alert.toString(), null);
        // Draining right after each send makes several posts in a row reach the queue in order;
        // tests that read results still go through awaitRows.
        DCQueueHandler.drain();
    }

    /** Polls the query (up to 10 s) until it gives at least the number of rows asked. */
    public static List<Map<String, Object>> awaitRows(int count, String sql, Object... params) throws Exception {
        // The first query runs before any sleep, so rows already present come back at once.
        List<Map<String, Object>> result = rows(sql, params);
        // Stops at count rows or after 100 more queries 100 ms apart. On timeout the short list is
        // returned without failing, so callers must assert the size, and get(0) on an empty list
        // throws.
        for (int i = 0; i < 100 && result.size() < count; i++) {
            Thread.sleep(100);
            result = rows(sql, params);
        }
        return result;
    }

    /**
     * Gives one row per stored alert whose EVENT_UUID matches the LIKE pattern, joined through
     * EDRIncidentAlertMapping to its incident and ordered by SUP_EVENT_ID. An alert without an
     * incident mapping is left out, so a row here also proves the mapping exists.
     */
    private static final String ALERT_INCIDENT = "SELECT e.SUP_EVENT_ID, e.PROCESS_EVENT_ID, e.AVAILABLE_DATA, i.* FROM EDRSuspiciousEvent e"
            + " JOIN EDRIncidentAlertMapping m ON m.ALERT_ID = e.SUP_EVENT_ID JOIN MEEDRIncident i ON i.INCIDENT_ID = m.INCIDENT_ID WHERE e.EVENT_UUID LIKE ? ORDER BY 1";
    /**
     * Finds the PROCESS_UUID of the event that the child's PARENT_PROCESS_EVENT_ID points at. A
     * match proves the parent key 11 became a database link.
     */
    private static final String PARENT_UUID = "SELECT p.PROCESS_UUID FROM EDRProcessEvent c JOIN EDRProcessEvent p ON p.PROCESS_EVENT_ID = c.PARENT_PROCESS_EVENT_ID WHERE c.PROCESS_UUID = ?";

    @Test
    void alertsOfOneProcessImageJoinOneIncident() throws Exception {
        long component = registerComponent(401);
        postAlert(alert(component, "a1-ev1", "a1-p1", "a1.exe", "BasicLevel"), 401);
        // Same image name a1.exe as the first alert but another process prefix, so only the image
        // can tie the two together.
        JSONObject ml = alert(component, "a1-ev2", "a1-p2", "a1.exe", "BasicLevel");
        // Replacing AlertData swaps the behaviour detection source 2 for the ML source 3.
        ml.getJSONObject("Message").put("AlertData", new JSONObject("{\"DetectionSource\":3,\"MLAlertData\":{\"ModelVersion\":7}}"));
        postAlert(ml, 401);
        List<Map<String, Object>> alerts = awaitRows(2, ALERT_INCIDENT, "a1-ev%");
        // A shared INCIDENT_ID shows the two alerts were grouped by their common image, not by
        // their different process UUIDs.
        assertEquals(alerts.get(0).get("INCIDENT_ID"), alerts.get(1).get("INCIDENT_ID"));
        // Read from the row with the higher SUP_EVENT_ID. The incident takes the image name, its
        // story view count 2 matches the two alerts, and its detection sources read 2,3.
        assertEquals(List.of("a1.exe", 2, "2,3"), List.of(alerts.get(1).get("NAME"), alerts.get(1).get("STORY_VIEW_COUNT"), alerts.get(1).get("MULTIPLE_DETECTION_SOURCE")));
        assertEquals("a1-p1-parent", rows(PARENT_UUID, "a1-p1-child").get(0).get("PROCESS_UUID"));
        // Two links: the alert's parent and child process events, keys 11 and 12.
        assertEquals(2, rows("SELECT * FROM ProcessEventToSusEvent WHERE SUP_EVENT_ID = ?", alerts.get(0).get("SUP_EVENT_ID")).size());
        // The join yields exactly 1 row only if the process has one file event and one registry
        // event, matching telemetry events 3 and 4 of the child.
        assertEquals(1, rows("SELECT * FROM EDRFileEvent f JOIN EDRRegistryEvent r ON r.PROCESS_EVENT_ID = f.PROCESS_EVENT_ID WHERE f.PROCESS_EVENT_ID = ?",
                alerts.get(0).get("PROCESS_EVENT_ID")).size());
        // Each new alert asks its agent for the story view: AVAILABLE_DATA 2 (in progress) and a command.
        assertEquals(2, alerts.get(0).get("AVAILABLE_DATA"));
        // Two commands containing StoryViewLevel are expected for this component, one for each
        // posted alert.
        assertEquals(2, awaitRows(2, "SELECT * FROM EDRComponentCommand WHERE COMPONENT_ID = ? AND COMMAND_DATA LIKE '%StoryViewLevel%'", component).size());
    }

    @Test
    void storyViewLevelAddsTheProcessesSeenSinceTheBasicLevel() throws Exception {
        long component = registerComponent(402);
        // The basic-level alert stores a2-ev with processes a2-p-parent and a2-p-child.
        postAlert(alert(component, "a2-ev", "a2-p", "a2.exe", "BasicLevel"), 402);
        // A StoryViewLevel alert whose event UUID a2-unknown was never posted at the basic level;
        // the last assertion expects no process rows from it.
        postAlert(alert(component, "a2-unknown", "a2-q", "a2.exe", "StoryViewLevel"), 402);
        // The same event UUID and prefix as the basic alert, so this story view refers to the
        // stored alert.
        JSONObject story = alert(component, "a2-ev", "a2-p", "a2.exe", "StoryViewLevel");
        JSONObject message = story.getJSONObject("Message");
        message.getJSONObject("ProcessUUIDtoString").put("13", "a2-p-grandchild");
        // Key 13 names 12 as its parent key, which makes it a grandchild of key 11.
        message.getJSONObject("Process").put("13", process(12, "sha-cmd", "C:\\Temp\\cmd.exe"));
        // Event 5 is the grandchild's process record; events 1 to 4 stay as alert built them.
        message.getJSONObject("Events").put("5", b64(Event.newBuilder().setProcessRecord(ProcessRecord.newBuilder().setProcessuuid("13")).build()));
        postAlert(story, 402);
        // AVAILABLE_DATA 3 marks an alert whose story view was applied, compared with 2 after the
        // basic level. Waiting on it keeps the next checks from running before the story view is
        // handled.
        Object event = awaitRows(1, "SELECT SUP_EVENT_ID FROM EDRSuspiciousEvent WHERE EVENT_UUID = 'a2-ev' AND AVAILABLE_DATA = 3").get(0).get("SUP_EVENT_ID");
        // Three links now: the parent and child from the basic level plus the grandchild.
        assertEquals(3, rows("SELECT * FROM ProcessEventToSusEvent WHERE SUP_EVENT_ID = ?", event).size());
        assertEquals("a2-p-child", rows(PARENT_UUID, "a2-p-grandchild").get(0).get("PROCESS_UUID"));
        // A story view of an alert the server never had adds nothing.
        assertEquals(0, rows("SELECT * FROM EDRProcessEvent WHERE PROCESS_UUID LIKE 'a2-q%'").size());
    }

    @Test
    void olderAlertVersionIsStoredAsRansomwareAlert() throws Exception {
        long component = registerComponent(403);
        // AlertVersion 1 on the envelope selects the older format, and the edits to Message below
        // prepare it.
        JSONObject old = alert(component, "a3-ev", "a3-p", "a3.exe", "BasicLevel").put("AlertVersion", 1);
        // SuspReason [5] and FileIdToString are older-format fields. f1 is a file key that the
        // events use in place of a path.
        JSONObject message = old.getJSONObject("Message").put("SuspReason", new JSONArray().put(5)).put("FileIdToString", new JSONObject().put("f1", "C:\\Temp\\decoy.txt"));
        // AlertData and ProcessBehaviourData are dropped, so this alert carries no detection
        // source or behaviour list.
        message.remove("AlertData");
        message.remove("ProcessBehaviourData");
        // Here events are plain JSON objects with EventType, EventTime and EventData, not Base64
        // protobuf strings. Event 3 is a file event of process 12 whose FilePath is the key f1,
        // with Operation 2.
        message.put("Events", new JSONObject("{\"1\":{\"EventType\":0,\"EventTime\":1,\"EventData\":{\"ProcessUUID\":\"11\"}},"
                + "\"2\":{\"EventType\":0,\"EventTime\":2,\"EventData\":{\"ProcessUUID\":\"12\"}},"
                + "\"3\":{\"EventType\":5,\"EventTime\":3,\"EventData\":{\"ProcessUUID\":\"12\",\"FilePath\":\"f1\",\"Operation\":2}}}"));
        postAlert(old, 403);
        Map<String, Object> stored = awaitRows(1, ALERT_INCIDENT, "a3-ev").get(0);
        // The incident's TYPE is 1 and its REMARKS hold the text for reason 5, including the
        // trailing comma and space.
        assertEquals(List.of(1, "Decoy file modified, "), List.of(stored.get("TYPE"), stored.get("REMARKS")));
        // SUSP_MODE keeps the reason list in its JSON form, [5].
        assertEquals("[5]", rows("SELECT SUSP_MODE FROM EDRRansomwareAlert WHERE SUSP_EVENT_ID = ?", stored.get("SUP_EVENT_ID")).get(0).get("SUSP_MODE"));
        // The file event is stored under the child's PROCESS_EVENT_ID, with f1 resolved through
        // FileIdToString and operation 2.
        assertEquals(1, rows("SELECT * FROM EDRFileEvent WHERE PROCESS_EVENT_ID = ? AND FILE_PATH = 'C:\\Temp\\decoy.txt' AND FILE_OPERATION = 2",
                stored.get("PROCESS_EVENT_ID")).size());
    }

    @Test
    void alertOfAnUnknownDetectionSourceStoresNothing() throws Exception {
        long component = registerComponent(404);
        JSONObject unknown = alert(component, "a4-bad", "a4-p1", "a4.exe", "BasicLevel");
        // Only DetectionSource changes, to 7; the rest of the alert stays as in a valid one.
        unknown.getJSONObject("Message").getJSONObject("AlertData").put("DetectionSource", 7);
        postAlert(unknown, 404);
        // A valid alert from the same component is posted after the bad one, and waiting for it to
        // be stored gives the bad one time to be handled.
        postAlert(alert(component, "a4-good", "a4-p2", "a4.exe", "BasicLevel"), 404);
        assertEquals(1, awaitRows(1, ALERT_INCIDENT, "a4-good").size());
        // Summing both counts asserts that there is no alert row and no process event with the
        // a4-p1 prefix.
        assertEquals(0, rows("SELECT * FROM EDRSuspiciousEvent WHERE EVENT_UUID = 'a4-bad'").size() + rows("SELECT * FROM EDRProcessEvent WHERE PROCESS_UUID LIKE 'a4-p1%'").size());
    }

    @Test
    void alertMailAndPushGoOutWhenTheSettingsAskForThem() throws Exception {
        long component = registerComponent(405);
        // Registers device phone-1 for user 1, the user listed in push_notify_users.
        rows("MERGE INTO UserToNotificationDeviceRel KEY (USER_ID, DEVICE_ID) VALUES (1, 'phone-1')");
        // %1$s fills both admin_mail_status and mobile_user_notify with one flag, so a single
        // format call turns mail and push off or on together.
        String settings = "{\"email_address\":[\"soc@example.com\"],\"admin_mail_status\":%1$s,\"end_user_notify\":false,\"push_notify_users\":[1],\"mobile_user_notify\":%1$s}";
        api("PUT", "suspiciousEvent/settings", String.format(settings, false), "admin");
        // Posted while both notifications are off; quiet.exe is the text later searched for in the
        // outbox.
        postAlert(alert(component, "b1-ev1", "b1-p1", "quiet.exe", "BasicLevel"), 405);
        // The alert's event log is written after its mail and push were decided.
        assertEquals(1, awaitRows(1, "SELECT * FROM EDREventLogs WHERE EVENT_REMARKS_ARGS LIKE 'quiet.exe@@@%'").size());
        api("PUT", "suspiciousEvent/settings", String.format(settings, true), "admin");
        // Posted while both notifications are on; loud.exe identifies its mail and push files.
        postAlert(alert(component, "b1-ev2", "b1-p2", "loud.exe", "BasicLevel"), 405);
        // Up to 50 looks 100 ms apart, about 5 s.
        JSONObject mail = awaitOutbox("mail", "loud.exe", 50);
        assertEquals("soc@example.com", mail.getString("to"));
        assertEquals("New suspicious activity detected on pc-405", mail.getString("subject"));
        // The body is passed as the failure message, so a mismatch shows the whole text.
        assertTrue(mail.getString("body").contains("Agent action: Killed\nCriticality: High"), mail.getString("body"));
        JSONObject push = awaitOutbox("push", "loud.exe", 50);
        assertEquals(List.of(1), push.getJSONArray("users").toList());
        assertEquals("A suspicious behaviour was detected on pc-405.", push.getString("message"));
        // The quiet alert was handled before the loud one on the same queue.
        assertNull(awaitOutbox("mail", "quiet.exe", 1));
        assertNull(awaitOutbox("push", "quiet.exe", 1));
    }

    @Test
    void behavioursResolveThroughTheCatalogueLoadedAtStart() throws Exception {
        // Checked before any alert: behaviour 9002 already maps through its MITRE id to the
        // Defense Evasion tactic, so the catalogue tables are filled when the server starts.
        assertEquals("Defense Evasion", rows("SELECT t.TACTIC FROM EDRIOA i JOIN IOAMitreToTacticMapping m ON m.MITRE_ID = i.MITRE_ID"
                + " JOIN EDRIOATactic t ON t.TACTIC_ID = m.TACTIC_ID WHERE i.AGENT_BEHAVIOUR_ID = 9002").get(0).get("TACTIC"));
        long component = registerComponent(406);
        postAlert(alert(component, "b3-ev", "b3-p", "b3.exe", "BasicLevel"), 406);
        // Joining EDRProcessBehaviour keeps the wait going until the behaviour row of the alert's
        // process exists, not just the alert row.
        Map<String, Object> stored = awaitRows(1, "SELECT e.SUP_EVENT_ID, e.PROCESS_EVENT_ID FROM EDRSuspiciousEvent e"
                + " JOIN EDRProcessBehaviour b ON b.PROCESS_EVENT_ID = e.PROCESS_EVENT_ID WHERE e.EVENT_UUID = 'b3-ev'").get(0);
        // Fetches the process view for the alert's own process event through the admin API.
        String process = api("GET", "suspiciousEvent/" + stored.get("SUP_EVENT_ID") + "/process/" + stored.get("PROCESS_EVENT_ID"), null, "admin").body();
        // Both named entries must appear, one for the behaviour and one for the alert; the body is
        // shown on failure.
        assertTrue(process.contains("\"name\":\"Behavior : Writes a file in a user folder\"") && process.contains("\"name\":\"Alert : Ransom note dropped\""), process);
    }

    @Test
    void routineSchedulerArchivesAndDeletesAlertsPastTheCleanUpSpan() throws Exception {
        long component = registerComponent(407);
        // stale and late get a DetectedTime 40 days back (40 × 86400000 ms), beyond the 30-day
        // span set below.
        for (String name : new String[]{"stale", "late"}) {
            JSONObject old = alert(component, "b2-" + name, "b2-" + name, name + ".exe", "BasicLevel");
            old.getJSONObject("Message").put("DetectedTime", System.currentTimeMillis() - 40 * 86400000L);
            postAlert(old, 407);
        }
        // fresh.exe is detected now and must survive clean-up.
        postAlert(alert(component, "b2-new", "b2-new", "fresh.exe", "BasicLevel"), 407);
        // The story view of the late alert comes now: its incident is recent, the alert stays old.
        postAlert(alert(component, "b2-late", "b2-late", "late.exe", "StoryViewLevel"), 407);
        // Waiting for AVAILABLE_DATA 3 on b2-late ensures its story view is handled before the
        // counts are taken.
        assertEquals(1, awaitRows(1, "SELECT * FROM EDRSuspiciousEvent WHERE EVENT_UUID = 'b2-late' AND AVAILABLE_DATA = 3").size());
        // Read once before clean-up; the SUP_EVENT_ID and PROCESS_EVENT_ID kept here let alertRows
        // count the same ids after their rows are gone.
        List<Map<String, Object>> alerts = rows(ALERT_INCIDENT, "b2-%");
        // Eight rows per alert, listed in SUP_EVENT_ID order: the alert, its behaviour alert, its
        // incident mapping, two process links, one file event, one registry event and one
        // behaviour row.
        assertEquals(List.of(8L, 8L, 8L), alertRows(alerts));
        // 204 is the no-content reply expected from the settings call.
        assertEquals(204, api("PUT", "suspiciousEvent/settings/cleanUp", "{\"cleanup_days_span\":30}", "admin").statusCode());
        // Runs one pass of the routine task directly on the test thread.
        new EDRRoutineScheduler().executeTask(new Properties());
        String incidents = "SELECT NAME FROM MEEDRIncident WHERE NAME IN ('stale.exe', 'late.exe', 'fresh.exe') ORDER BY 1";
        // After one run stale.exe is gone, while late.exe stays because its story view made the
        // incident recent.
        assertEquals(List.of(Map.of("NAME", "fresh.exe"), Map.of("NAME", "late.exe")), rows(incidents));
        // Only the fresh alert's two process events remain under the b2- prefix.
        assertEquals(List.of(Map.of("PROCESS_UUID", "b2-new-child"), Map.of("PROCESS_UUID", "b2-new-parent")), rows("SELECT PROCESS_UUID FROM EDRProcessEvent WHERE PROCESS_UUID LIKE 'b2-%' ORDER BY 1"));
        // The old alerts went with their process events, and their rows with them.
        assertEquals(List.of(0L, 0L, 8L), alertRows(alerts));
        // Exactly one clean-up log entry names stale.exe.
        assertEquals(1, rows("SELECT * FROM EDREventLogs WHERE EVENT_REMARKS = 'dc.edr.incident.cleanup.remarks' AND EVENT_REMARKS_ARGS = 'stale.exe'").size());
        // Archive files are found by name prefix in the logs folder under the installation
        // directory.
        File[] archives = new File(SyMUtil.getInstallationDir(), "logs").listFiles((dir, name) -> name.startsWith("edr-incidents-archive-"));
        // anyMatch accepts any archive in the folder that holds the stale incident's name.
        assertTrue(List.of(archives).stream().anyMatch(file -> read(file).contains("\"incident_name\":\"stale.exe\"")));
        // The late incident, left without alerts, goes on the next run.
        new EDRRoutineScheduler().executeTask(new Properties());
        // The second run removes late.exe, leaving only fresh.exe.
        assertEquals(List.of(Map.of("NAME", "fresh.exe")), rows(incidents));
    }

    @Test
    void cleanUpLogsOnlyTheIncidentsItRemovesOfItsOwnCustomer() throws Exception {
        // The old alert belongs to customer 1, under which registerComponent places every
        // resource.
        postOldAlert(409, "c6-old", "c6.exe");
        // Customer 1 keeps its alerts 60 days, customer 49 its own 30 days.
        rows("MERGE INTO CustomerInfo KEY (CUSTOMER_ID) VALUES (49, 'customer49')");
        api("PUT", "addon?customerId=49", "{\"enable\":1}", "admin");
        assertEquals(204, api("PUT", "suspiciousEvent/settings/cleanUp?customerId=49", "{\"cleanup_days_span\":30}", "admin").statusCode());
        assertEquals(204, api("PUT", "suspiciousEvent/settings/cleanUp", "{\"cleanup_days_span\":60}", "admin").statusCode());
        // Customer 1's 60-day span keeps its 40-day-old incident, even though customer 49's 30-day
        // span would cover that age.
        new EDRRoutineScheduler().executeTask(new Properties());
        assertEquals(1, rows("SELECT * FROM MEEDRIncident WHERE NAME = 'c6.exe'").size());
        // No clean-up log names c6.exe, so the run logged nothing for the incident it kept.
        assertEquals(0, rows("SELECT * FROM EDREventLogs WHERE EVENT_REMARKS = 'dc.edr.incident.cleanup.remarks' AND EVENT_REMARKS_ARGS = 'c6.exe'").size());
    }

    @Test
    void cleanUpRemovesAnOldIncidentWhoseComponentIsGone() throws Exception {
        long component = postOldAlert(410, "c14-old", "c14.exe");
        // The device left the add-on: its component row goes, its alerts stay.
        rows("DELETE FROM ManagedEDRComponent WHERE COMPONENT_ID = ?", component);
        assertEquals(204, api("PUT", "suspiciousEvent/settings/cleanUp", "{\"cleanup_days_span\":30}", "admin").statusCode());
        // A 30-day span against a 40-day-old alert puts the incident past clean-up even though its
        // component row was deleted.
        new EDRRoutineScheduler().executeTask(new Properties());
        assertEquals(0, rows("SELECT * FROM MEEDRIncident WHERE NAME = 'c14.exe'").size());
    }

    /** Posts a 40-day-old alert from a new component of the resource; gives the component. */
    private static long postOldAlert(long resourceId, String uuid, String name) throws Exception {
        long component = registerComponent(resourceId);
        // uuid serves as both the event UUID and the process prefix.
        JSONObject old = alert(component, uuid, uuid, name, "BasicLevel");
        old.getJSONObject("Message").put("DetectedTime", System.currentTimeMillis() - 40 * 86400000L);
        postAlert(old, resourceId);
        // Asserting the incident mapping here means every caller starts from a stored, mapped
        // alert.
        assertEquals(1, awaitRows(1, ALERT_INCIDENT, uuid).size());
        return component;
    }

    /** Per alert, its rows: the alert, its engine detail, incident mapping and process links, and its process's file, registry and behaviour rows. */
    private static List<Object> alertRows(List<Map<String, Object>> alerts) throws Exception {
        // ?1 is the alert id and ?2 its process event id, each reused across branches. UNION ALL
        // keeps every row, so N is the total over the seven tables, for example 8 for a full
        // behaviour alert.
        String sql = "SELECT COUNT(*) N FROM (SELECT SUP_EVENT_ID FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = ?1 UNION ALL SELECT SUSP_EVENT_ID FROM EDRBehaviourAlert WHERE SUSP_EVENT_ID = ?1"
                + " UNION ALL SELECT ALERT_ID FROM EDRIncidentAlertMapping WHERE ALERT_ID = ?1 UNION ALL SELECT SUP_EVENT_ID FROM ProcessEventToSusEvent WHERE SUP_EVENT_ID = ?1"
                + " UNION ALL SELECT PROCESS_EVENT_ID FROM EDRFileEvent WHERE PROCESS_EVENT_ID = ?2 UNION ALL SELECT PROCESS_EVENT_ID FROM EDRRegistryEvent WHERE PROCESS_EVENT_ID = ?2"
                + " UNION ALL SELECT PROCESS_EVENT_ID FROM EDRProcessBehaviour WHERE PROCESS_EVENT_ID = ?2)";
        List<Object> counts = new ArrayList<>();
        for (Map<String, Object> alert : alerts) {
            // One count per alert, in the order given; ids whose rows were deleted count 0.
            counts.add(rows(sql, alert.get("SUP_EVENT_ID"), alert.get("PROCESS_EVENT_ID")).get(0).get("N"));
        }
        return counts;
    }

    @Test
    void eventDataIsQueuedAndLogged() throws Exception {
        // The api value a4-CreateRemoteThread marks this test's entry in the shared log.
        String body = "{\"AgentVersion\":\"1.0.60.1\",\"Message\":{\"version\":2.5,\"data\":[{\"api\":\"a4-CreateRemoteThread\"}]}}";
        // Posted without a registered component; the reply's status must be success.
        assertEquals("success", new JSONObject(send("POST", "/edr/eventData?CustomerId=1&ResourceID=408", body, null).body()).getString("status"));
        File log = new File(SyMUtil.getInstallationDir(), "logs/edr-event-data.log");
        // The expected line is the message version, a space and the data element as JSON. It is
        // checked up to 100 times 100 ms apart, and read gives empty text while the log file is
        // absent.
        for (int i = 0; i < 100 && !read(log).contains("2.5 {\"api\":\"a4-CreateRemoteThread\"}"); i++) {
            Thread.sleep(100);
        }
        assertTrue(read(log).contains("2.5 {\"api\":\"a4-CreateRemoteThread\"}"));
    }

    private static String process(long parentKey, String sha, String imagePath) {
        // The parent key matches another Process entry's key, or 0 for the root; the command line
        // is the image path plus --run.
        return b64(ProcessData.newBuilder().setParentProcessUUID(parentKey).setSha256(sha).setImagePath(imagePath).setCommandLine(imagePath + " --run").build());
    }

    private static String b64(MessageLite message) {
        // Standard Base64 of the protobuf bytes, the form the alert's string maps hold.
        return Base64.getEncoder().encodeToString(message.toByteArray());
    }

    /** The outbox mail or push that holds the text (looking the given times, 0.1 s apart), or null. */
    private static JSONObject awaitOutbox(String kind, String text, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            // The filter reads every file in outbox/<kind> and keeps those containing text;
            // listFiles returns null while the folder does not exist.
            File[] files = new File(SyMUtil.getInstallationDir(), "outbox/" + kind).listFiles((dir, name) -> read(new File(dir, name)).contains(text));
            if (files != null && files.length > 0) {
                // The first match is parsed; with several matches, the pick follows listFiles
                // order.
                return new JSONObject(read(files[0]));
            }
            Thread.sleep(100);
        }
        // null after all tries, which callers passing 1 try use to assert that no such file
        // exists.
        return null;
    }

    private static String read(File file) {
        try {
            // A missing file reads as empty text, so pollers can start before the file is created.
            return file.exists() ? Files.readString(file.toPath()) : "";
        } catch (Exception e) {
            // Checked exceptions are wrapped so read can be called inside lambdas such as the
            // listFiles filters.
            throw new IllegalStateException(e);
        }
    }
}

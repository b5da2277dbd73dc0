/*
 * Checks the detection collector scheduler through the records it appends to a JSON-lines outbox
 * file, each line holding a records array. Incidents come from
 * EDRIncidentDetailsControllerTest.incident or from direct SQL, and the scheduler runs by calling
 * executeTask directly. The partial-send test swaps the collector kept in a private static field
 * of EDRApiFactoryProvider by reflection and restores it in a finally block. The last-run mark in
 * SyMParameter is compared before and after a run, and the consent parameter is set for one test
 * and removed afterwards.
 */
package com.me.edr.core.detectioncollector;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.api.v1.controller.EDRIncidentDetailsControllerTest.incident;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detectioncollector.scheduler.EDRDetectionCollectorScheduler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EDRDetectionCollectorTest {

    /** The records of the collection stand-in's outbox (waiting up to 5 s for one) with the SHA-256 given. */
    private static List<JSONObject> collected(String sha, boolean wait) throws Exception {
        Path outbox = Paths.get(SyMUtil.getInstallationDir(), "outbox", "collector", "MalwareDetection.jsonl");
        for (int i = 0; ; i++) {
            // Each line is parsed, its records array flattened, and each element, which toList
            // gives as a Map, is wrapped back into a JSONObject and kept when its SHA256 equals
            // sha.
            List<JSONObject> records = !Files.exists(outbox) ? List.of() : Files.readAllLines(outbox).stream()
                    .flatMap(line -> new JSONObject(line).getJSONArray("records").toList().stream()).map(record -> new JSONObject((java.util.Map<?, ?>) record))
                    .filter(record -> sha.equals(record.get("SHA256"))).toList();
            // Without wait a single read is returned. With wait, reading repeats until a record
            // appears or the 51st read at i = 50, about 5 s.
            if (!wait || !records.isEmpty() || i == 50) {
                return records;
            }
            Thread.sleep(100);
        }
    }

    @Test
    void schedulerSendsEachNewDetectionOnce() throws Exception {
        incident(5201, "b4-a", "b4.exe");
        // Two runs in a row; the second must not resend the same detection.
        new EDRDetectionCollectorScheduler().executeTask(new Properties());
        new EDRDetectionCollectorScheduler().executeTask(new Properties());
        // Read without waiting, right after both runs have returned.
        List<JSONObject> sent = collected("sha-b4.exe", false);
        assertEquals(1, sent.size());
        // Expected fields: detection type 2, one alert, one component, behaviour 9001 and incident
        // status 1.
        assertEquals(List.of(2, 1, 1, 9001, 1), List.of(sent.get(0).get("detectionType"), sent.get(0).get("alertCount"), sent.get(0).get("componentCount"),
                sent.get(0).get("behaviourId"), sent.get(0).get("incidentStatus")));
    }

    @Test
    void aRunWithABatchNotPostedIsNotCountedAsSent() throws Exception {
        // A first run sets the baseline, so the value read next is the last-run mark from before
        // the new detections.
        new EDRDetectionCollectorScheduler().executeTask(new Properties());
        String lastRun = "SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = 'EDRDetectionCollectorLastRun'";
        Object before = rows(lastRun).get(0).get("PARAM_VALUE");
        // 51 new detections make two batches; the collection service takes the first only.
        rows("INSERT INTO EDRProcessInfo (SHA256) SELECT 'c7-' || X FROM SYSTEM_RANGE(1, 51)");
        rows("INSERT INTO MEEDRIncident (CUSTOMER_ID, NAME, PROCESS_ID) SELECT 59, SHA256, PROCESS_ID FROM EDRProcessInfo WHERE SHA256 LIKE 'c7-%'");
        // REPORTED_TIME one second ahead places the alerts after the baseline run.
        rows("INSERT INTO EDRSuspiciousEvent (CUSTOMER_ID, EVENT_UUID, REPORTED_TIME, TICKET_STATUS) SELECT 59, SHA256, ?, 1 FROM EDRProcessInfo WHERE SHA256 LIKE 'c7-%'",
                System.currentTimeMillis() + 1000);
        // Maps each incident to its alert by matching EVENT_UUID with the incident NAME, both
        // taken from the same SHA256.
        rows("INSERT INTO EDRIncidentAlertMapping (INCIDENT_ID, ALERT_ID, REASON) SELECT INCIDENT_ID, SUP_EVENT_ID, 1 FROM MEEDRIncident JOIN EDRSuspiciousEvent ON EVENT_UUID = NAME WHERE NAME LIKE 'c7-%'");
        // The field is private and static, so setAccessible is needed and get and set pass null
        // for the instance.
        Field apiField = EDRApiFactoryProvider.class.getDeclaredField("edrDetectionCollectorInterface");
        apiField.setAccessible(true);
        Object collector = apiField.get(null);
        apiField.set(null, new EDRDetectionCollectorImpl() {
            @Override
            public boolean postDataToExternalService(List<JSONObject> records, int batch, String form) throws Exception {
                // Batch 1 goes through the real method; any later batch reports failure without
                // posting.
                return batch == 1 && super.postDataToExternalService(records, batch, form);
            }
        });
        try {
            new EDRDetectionCollectorScheduler().executeTask(new Properties());
        } finally {
            // Restores the collector and deletes the c7- incidents and alerts even when the run
            // throws, so other tests never see them.
            apiField.set(null, collector);
            rows("DELETE FROM MEEDRIncident WHERE NAME LIKE 'c7-%'");
            rows("DELETE FROM EDRSuspiciousEvent WHERE EVENT_UUID LIKE 'c7-%'");
        }
        // The last-run mark must still equal its baseline, since one batch was not posted.
        assertEquals(before, rows(lastRun).get(0).get("PARAM_VALUE"));
    }

    @Test
    void ticketChangeIsSentWithTheAdminsConsent() throws Exception {
        long incidentId = incident(5202, "b4-c", "b4c.exe")[1];
        // MERGE sets the consent to true whether or not the parameter row already exists.
        rows("MERGE INTO SyMParameter (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('EDRDetectionCollectorConsent', 'true')");
        try {
            // ticketStatus 2 and incidentStatus 3 are sent as strings.
            api("PUT", "incident/" + incidentId + "/ticketStatus", "{\"ticketStatus\":\"2\",\"incidentStatus\":\"3\"}", "admin");
            // Waits, up to about 5 s, for a record to be written after the API call.
            List<JSONObject> sent = collected("sha-b4c.exe", true);
            // The record sent carries incidentStatus 2 and componentCount 0.
            assertEquals(List.of(2, 0), List.of(sent.get(0).get("incidentStatus"), sent.get(0).get("componentCount")));
        } finally {
            rows("DELETE FROM SyMParameter WHERE PARAM_NAME = 'EDRDetectionCollectorConsent'");
        }
    }
}

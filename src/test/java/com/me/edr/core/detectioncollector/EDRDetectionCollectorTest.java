package com.me.edr.core.detectioncollector;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.api.v1.controller.EDRIncidentDetailsControllerTest.incident;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detectioncollector.scheduler.EDRDetectionCollectorScheduler;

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
            List<JSONObject> records = !Files.exists(outbox) ? List.of() : Files.readAllLines(outbox).stream()
                    .flatMap(line -> new JSONObject(line).getJSONArray("records").toList().stream()).map(record -> new JSONObject((java.util.Map<?, ?>) record))
                    .filter(record -> sha.equals(record.get("SHA256"))).toList();
            if (!wait || !records.isEmpty() || i == 50) {
                return records;
            }
            Thread.sleep(100);
        }
    }

    @Test
    void schedulerSendsEachNewDetectionOnce() throws Exception {
        incident(5201, "b4-a", "b4.exe");
        new EDRDetectionCollectorScheduler().executeTask(new Properties());
        new EDRDetectionCollectorScheduler().executeTask(new Properties());
        List<JSONObject> sent = collected("sha-b4.exe", false);
        assertEquals(1, sent.size());
        assertEquals(List.of(2, 1, 1, 9001, 1), List.of(sent.get(0).get("detectionType"), sent.get(0).get("alertCount"), sent.get(0).get("componentCount"),
                sent.get(0).get("behaviourId"), sent.get(0).get("incidentStatus")));
    }

    @Test
    void ticketChangeIsSentWithTheAdminsConsent() throws Exception {
        long incidentId = incident(5202, "b4-c", "b4c.exe")[1];
        rows("MERGE INTO SyMParameter (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('EDRDetectionCollectorConsent', 'true')");
        try {
            api("PUT", "incident/" + incidentId + "/ticketStatus", "{\"ticketStatus\":\"2\",\"incidentStatus\":\"3\"}", "admin");
            List<JSONObject> sent = collected("sha-b4c.exe", true);
            assertEquals(List.of(2, 0), List.of(sent.get(0).get("incidentStatus"), sent.get(0).get("componentCount")));
        } finally {
            rows("DELETE FROM SyMParameter WHERE PARAM_NAME = 'EDRDetectionCollectorConsent'");
        }
    }
}

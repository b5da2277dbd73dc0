/*
 * Runs the daily detection collector task directly, after the addon status is set and next-gen AV
 * is turned off with a reason. It then reads the newest line of the collector's
 * EDRUsageTracking.jsonl outbox under server.home. The first record of that line must carry the
 * NGAV remark and status, the addon status and the ARW license state built from the database.
 */
package com.me.edr.core.metrack;

import static com.me.edr.EDRTestServer.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.edr.core.detectioncollector.scheduler.EDRDetectionCollectorScheduler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EDRDCMetrackTest {

    @Test
    void theDailyCollectorPostsTheUsageTrackingBuiltFromTheDatabase() throws Exception {
        api("PUT", "addon", "{\"enable\":1}", "admin");
        api("POST", "nextGenAV", "{\"nextGenAVEnable\":false,\"reason\":\"tracked reason\"}", "admin");
        new EDRDetectionCollectorScheduler().executeTask(new Properties());

        List<String> posts = Files.readAllLines(Paths.get(System.getProperty("server.home"), "outbox/collector/EDRUsageTracking.jsonl"));
        // Only the last line of the file is read, so posts written by earlier runs do not matter.
        JSONObject tracking = new JSONObject(posts.get(posts.size() - 1)).getJSONArray("records").getJSONObject(0);
        JSONObject ngav = tracking.getJSONObject("edr_NGAV_detection_policy_status");
        assertEquals("tracked reason", ngav.getString("ngav_disable_remarks"));
        assertEquals(0, ngav.getInt("ml_detection_status"));
        assertEquals(1, tracking.getJSONObject("edr_addon_details").getInt("edr_addon_status"));
        assertEquals("EDR_LICENSE_004", tracking.getJSONObject("edr_arw_license_summary").getString("edr_arw_license_state"));
        // Turns next-gen AV back on after the checks. This line is not reached when an assertion
        // above fails.
        api("POST", "nextGenAV", "{\"nextGenAVEnable\":true}", "admin");
    }
}

/*
 * Posts agent health reports for newly registered components and checks the health tables they
 * fill, the component's error code and status, and the usage tracking summaries read from
 * EDRDCMetrack. register seeds host rows and the add-on status for customer 1 before the check-in.
 * report wraps the given fields in a HealthTracking message, and await polls the first column of a
 * query until the queued report shows. Later reports from the same component are expected to
 * replace what earlier ones stored, which the tests check by reporting two or three times in a
 * row.
 */
package com.me.edr.core.health;

import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.EDRTestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.edr.core.metrack.EDRDCMetrack;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EDRHealthTrackingTest {

    /** Registers a component for a new host resource through the check-in and returns its id. */
    private static long register(long resourceId) throws Exception {
        // MERGE keyed on RESOURCE_ID keeps repeated registrations of the same id from failing.
        rows("MERGE INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) KEY (RESOURCE_ID) VALUES (?, ?, 1, 1)", resourceId, "PC-" + resourceId);
        rows("MERGE INTO Computer (RESOURCE_ID, OS_PLATFORM) KEY (RESOURCE_ID) VALUES (?, 1)", resourceId);
        rows("MERGE INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) KEY (RESOURCE_ID) VALUES (?, 61)", resourceId);
        // Enables the add-on for customer 1 directly in EDRAddonStatus, ahead of the check-in.
        rows("MERGE INTO EDRAddonStatus (CUSTOMER_ID, ADDON_STATUS) KEY (CUSTOMER_ID) VALUES (1, 1)");
        String body = "{\"MessageType\":\"ComponentActivation\",\"Message\":{\"resource_id\":" + resourceId + ",\"component_version\":\"1.0.60.0\"}}";
        // Returns ComponentId from MessageResponse; a reply without it throws a JSONException.
        return new JSONObject(send("POST", "/edr/checkin?CustomerId=1", body, null).body()).getJSONObject("MessageResponse").getLong("ComponentId");
    }

    /** Posts a health report whose Message holds the given fields besides ReportingTime. */
    private static void report(long componentId, String fields) throws Exception {
        // ReportingTime is one second before now. fields goes in raw after it, so it must be valid
        // JSON members separated by commas.
        String body = "{\"MessageType\":\"HealthTracking\",\"ComponentId\":" + componentId + ",\"AgentVersion\":\"1.0.60.0\",\"Message\":{\"ReportingTime\":"
                + (System.currentTimeMillis() - 1000) + "," + fields + "}}";
        // The reply must be exactly {}; ResourceID stays 1 in the URL whatever component reports.
        assertEquals("{}", send("POST", "/edr/healthTracking?CustomerId=1&ResourceID=1", body, null).body());
    }

    /** Waits a bounded time for the queued report to give the expected value. */
    private static void await(Object expected, String sql, Object... params) throws Exception {
        for (int i = 0; ; i++) {
            List<Map<String, Object>> found = rows(sql, params);
            // Compares text through String.valueOf, using the first column of the first row or
            // null when there are no rows. So await(5.0, ...) matches a value that prints as 5.0,
            // and await(null, ...) matches no row or a null value.
            String value = String.valueOf(found.isEmpty() ? null : found.get(0).values().iterator().next());
            // Stops on a match or at i = 100, after 101 queries about 100 ms apart. The final
            // assertEquals then fails with the query as its message.
            if (value.equals(String.valueOf(expected)) || i == 100) {
                assertEquals(String.valueOf(expected), value, sql);
                return;
            }
            Thread.sleep(100);
        }
    }

    private static String engineAndCleanup(String avgCpu, int cleanups) {
        // Only AvgCPU and the cleanup Count vary; the engine, NextGenAV, cleanup time and
        // DynamicFiles values stay fixed.
        return "\"ErrorCode\":0,\"ProtectionStatus\":true,\"Health\":{\"Performance\":{\"MEEDRMcEngine\":{\"AvgCPU\":\"" + avgCpu
                + "\",\"MaxCPU\":\"60\",\"AvgRAM\":\"300\",\"MaxRAM\":\"450\",\"DumpCount\":\"1\",\"Health\":1,\"Version\":\"1.0.60.0\"}},"
                + "\"NextGenAV\":{\"MCStatus\":1,\"VersionModel\":7,\"ExeScannedMLCount\":40,\"MalwareNBCount\":2,\"clp_rule_version\":3,"
                + "\"TotalNoOfBehavioursInserted\":500,\"NoOfBehavioursInsertedInLast24hrs\":25},"
                + "\"Cleanup\":{\"SubCleanups\":{\"44\":{\"Count\":" + cleanups + ",\"RecentCleanupTime\":1700000000000}}},"
                + "\"DynamicFiles\":{\"Version\":5,\"DownloadStatus\":1}}";
    }

    @Test
    void reportsLandInTheHealthTablesAndTheUsageTrackingSummaries() throws Exception {
        long id = register(6001);
        // First report: cleanup count 3 and average CPU 5 for engine type 3.
        report(id, engineAndCleanup("5", 3));
        await(3, "SELECT CLEAN_UP_COUNT FROM EDRComponentCleanUpHealth WHERE COMPONENT_ID = ? AND CLEAN_UP_ID = 44", id);
        await(5.0, "SELECT AVG_CPU_USAGE FROM EDRComponentEngineHealth WHERE COMPONENT_ID = ? AND ENGINE_TYPE = 3", id);

        // A second report from the same component: the cleanup and engine rows are expected to
        // hold 4 and 7.0, not sums.
        report(id, engineAndCleanup("7", 4));
        await(4, "SELECT CLEAN_UP_COUNT FROM EDRComponentCleanUpHealth WHERE COMPONENT_ID = ? AND CLEAN_UP_ID = 44", id);
        await(7.0, "SELECT AVG_CPU_USAGE FROM EDRComponentEngineHealth WHERE COMPONENT_ID = ? AND ENGINE_TYPE = 3", id);

        JSONObject tracking = new EDRDCMetrack().getEDRTrackerPropertiesAsJSON();
        JSONObject health = tracking.getJSONObject("edr_health_tracking_adv");
        assertEquals(7.0, health.getJSONObject("MEEDRMcEngine").getDouble("avg_cpu_usage"));
        assertEquals(1, health.getJSONObject("nextGenAVMetrics").getInt("mc_enabled_count"));
        // The cleanup summary gives 4, the latest count, not 3 + 4 = 7.
        assertEquals(4, tracking.getJSONObject("edr_cleanup_summary").getInt("MEEDRService_cleanup_count"));
        assertEquals(1, tracking.getJSONObject("edr_dynamic_file_summary").getInt("latestLoadSuccess"));
    }

    @Test
    void errorCodesSetTheStatusAndAHealthyReportClearsThem() throws Exception {
        long id = register(6002);
        // Error code 49 with protection off and a driver crash address.
        report(id, "\"ErrorCode\":49,\"ProtectionStatus\":false,\"Health\":{\"Driver\":{\"DriverCrashAddress\":140735340871680}}");
        await("140735340871680", "SELECT DRIVER_CRASH_ADDRESS FROM EDRComponentTelemetry WHERE COMPONENT_ID = ?", id);
        // Read once the crash address shows the report was handled: error code 49 and component
        // status 4.
        assertEquals(49, rows("SELECT ERROR_CODE FROM ManagedEDRComponentToErrCode WHERE COMPONENT_ID = ?", id).get(0).get("ERROR_CODE"));
        assertEquals(4, rows("SELECT COMPONENT_STATUS FROM ManagedEDRComponent WHERE COMPONENT_ID = ?", id).get(0).get("COMPONENT_STATUS"));
        JSONObject driver = new EDRDCMetrack().getEDRTrackerPropertiesAsJSON().getJSONObject("edr_health_tracking_adv").getJSONObject("DriverHealth");
        // The crash address must appear among the summary's top-three addresses; the driver JSON
        // is shown on failure.
        assertTrue(driver.getString("top3_stalled_adrs").contains("140735340871680"), driver.toString());

        // Code 42 with protection on: status becomes 1 while code 42 is still stored.
        report(id, "\"ErrorCode\":42,\"ProtectionStatus\":true");
        await(1, "SELECT COMPONENT_STATUS FROM ManagedEDRComponent WHERE COMPONENT_ID = ?", id);
        assertEquals(42, rows("SELECT ERROR_CODE FROM ManagedEDRComponentToErrCode WHERE COMPONENT_ID = ?", id).get(0).get("ERROR_CODE"));

        // Code 0 with a telemetry section and no driver entry.
        report(id, "\"ErrorCode\":0,\"ProtectionStatus\":true,\"Health\":{\"Telemetry\":{\"AvgCleanUptimeTaken\":300,\"MaxCleanUptimeTaken\":900,\"DbUsedSpace\":\"64.5\",\"Health\":1}}");
        // Awaiting null accepts the error row being removed or nulled; the crash address is then
        // expected to be null too.
        await(null, "SELECT ERROR_CODE FROM ManagedEDRComponentToErrCode WHERE COMPONENT_ID = ?", id);
        assertNull(rows("SELECT DRIVER_CRASH_ADDRESS FROM EDRComponentTelemetry WHERE COMPONENT_ID = ?", id).get(0).get("DRIVER_CRASH_ADDRESS"));
    }

    @Test
    void aHealthyTelemetryReportAfterADriverErrorCreatesTheMissingInfoRow() throws Exception {
        long id = register(6004);
        // Deleting the info row sets up a component that has none.
        rows("DELETE FROM EDRComponentHealthTrackingInfo WHERE COMPONENT_ID = ?", id);
        report(id, "\"ErrorCode\":49,\"ProtectionStatus\":false,\"Health\":{\"Driver\":{\"DriverCrashAddress\":1234}}");
        await("1234", "SELECT DRIVER_CRASH_ADDRESS FROM EDRComponentTelemetry WHERE COMPONENT_ID = ?", id);
        report(id, "\"ErrorCode\":0,\"ProtectionStatus\":true,\"Health\":{\"Telemetry\":{\"AvgCleanUptimeTaken\":300,\"MaxCleanUptimeTaken\":900,\"DbUsedSpace\":\"64.5\",\"Health\":1}}");
        // DB_SPACE 64.5 shows the telemetry report was stored, after which exactly one info row
        // must exist.
        await(64.5, "SELECT DB_SPACE FROM EDRComponentTelemetry WHERE COMPONENT_ID = ?", id);
        assertEquals(1, rows("SELECT * FROM EDRComponentHealthTrackingInfo WHERE COMPONENT_ID = ?", id).size());
    }

    @Test
    void oldFormatReportsGoToTheBasicSummaryUntilANewFormatOneArrives() throws Exception {
        long id = register(6003);
        // Deleting HEALTHTRACKING_CODE lets the first report set it afresh.
        rows("DELETE FROM EDRParam WHERE PARAM_NAME = 'HEALTHTRACKING_CODE'");
        // Flat fields such as avgCPU at the Message level, with no Health object.
        report(id, "\"ErrorCode\":0,\"ProtectionStatus\":true,\"avgCPU\":\"3\",\"maxCPU\":\"9\",\"avgRAM\":\"100\",\"maxRAM\":\"150\",\"LocalDBSize\":\"20\",\"bsodCount\":1,\"agentCrashCount\":2");
        // The flat report leaves the code at 0.
        await("0", "SELECT PARAM_VALUE FROM EDRParam WHERE PARAM_NAME = 'HEALTHTRACKING_CODE'");
        JSONObject basic = new EDRDCMetrack().getEDRTrackerPropertiesAsJSON().getJSONObject("edr_health_tracking");
        // maximum_cpu_usage 9.0 comes from maxCPU "9", and agent_crash_count 2 from
        // agentCrashCount.
        assertEquals(9.0, basic.getDouble("maximum_cpu_usage"));
        assertEquals(2, basic.getInt("agent_crash_count"));

        // Even an empty Health object moves the code to 1.
        report(id, "\"ErrorCode\":0,\"ProtectionStatus\":true,\"Health\":{}");
        await("1", "SELECT PARAM_VALUE FROM EDRParam WHERE PARAM_NAME = 'HEALTHTRACKING_CODE'");
        // The advanced summary key appears once the code is 1.
        assertTrue(new EDRDCMetrack().getEDRTrackerPropertiesAsJSON().has("edr_health_tracking_adv"));
    }
}

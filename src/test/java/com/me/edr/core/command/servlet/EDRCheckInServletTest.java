/*
 * Posts agent messages to /edr/checkin for customer 1 and checks their effect on
 * ManagedEDRComponent, its related tables and the English event log. The public static helpers are
 * also used by other test classes. hostComputer creates the host rows and sets the add-on status.
 * activate registers a component and returns its id, message builds an envelope, and checkIn posts
 * it and parses the reply. Each test uses its own resource ids, so rows left by one test do not
 * match another's queries.
 */
package com.me.edr.core.command.servlet;

import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.EDRTestServer.send;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.alert;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.awaitRows;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.postAlert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class EDRCheckInServletTest {

    public static JSONObject checkIn(String message) throws Exception {
        // Every reply is parsed as JSON, so a body that is not JSON fails the calling test with a
        // JSONException.
        return new JSONObject(send("POST", "/edr/checkin?CustomerId=1", message, null).body());
    }

    /** Host rows of a managed Windows computer, and the customer's add-on status. */
    public static void hostComputer(long resourceId, int addonStatus) throws Exception {
        // Each statement is a keyed MERGE, so a second call for the same resource updates rather
        // than duplicates. The add-on status row belongs to customer 1 and is shared by every
        // resource.
        rows("MERGE INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) KEY (RESOURCE_ID) VALUES (?, ?, 1, 1)", resourceId, "PC-" + resourceId);
        rows("MERGE INTO Computer (RESOURCE_ID, OS_PLATFORM) KEY (RESOURCE_ID) VALUES (?, 1)", resourceId);
        rows("MERGE INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) KEY (RESOURCE_ID) VALUES (?, 61)", resourceId);
        rows("MERGE INTO EDRAddonStatus (CUSTOMER_ID, ADDON_STATUS) KEY (CUSTOMER_ID) VALUES (1, ?)", addonStatus);
    }

    public static long activate(long resourceId, String version) throws Exception {
        // Activation sends the resource id, the version, an initial vector and a hash count. The
        // new id is read from MessageResponse.ComponentId.
        return checkIn("{\"MessageType\":\"ComponentActivation\",\"Message\":{\"resource_id\":" + resourceId + ",\"component_version\":\""
                + version + "\",\"initialVector\":\"IV\",\"hashCount\":10}}").getJSONObject("MessageResponse").getLong("ComponentId");
    }

    public static String message(String type, long componentId, String body) {
        // The body is inserted unquoted, so it must already be JSON, such as "{}".
        return "{\"MessageType\":\"" + type + "\",\"ComponentId\":" + componentId + ",\"Message\":" + body + "}";
    }

    static Map<String, Object> component(long componentId) throws Exception {
        return rows("SELECT * FROM ManagedEDRComponent WHERE COMPONENT_ID = ?", componentId).get(0);
    }

    static List<Object> eventTexts(long resourceId) throws Exception {
        // Remarks are returned in EVENT_LOG_ID order. Tests check them with contains, so earlier
        // events do not matter.
        return rows("SELECT EVENT_REMARKS_EN FROM EventLog WHERE RESOURCE_ID = ? ORDER BY EVENT_LOG_ID", resourceId).stream().map(r -> r.get("EVENT_REMARKS_EN")).toList();
    }

    @Test
    void eachMessageTypeChangesItsComponent() throws Exception {
        hostComputer(3301, 1);
        hostComputer(3302, 1);
        long id = activate(3301, "1.0");
        // With add-on status 1 the component is not suspended and gets one health tracking row.
        assertEquals(false, component(id).get("IS_SUSPENDED"));
        assertEquals(1, rows("SELECT * FROM EDRComponentHealthTrackingInfo WHERE COMPONENT_ID = ?", id).size());
        assertTrue(eventTexts(3301).contains("EDR agent 1.0 activated on PC-3301"));

        assertEquals("success", checkIn(message("ComponentUpdate", id, "{\"component_version\":\"1.1\"}")).getString("Status"));
        assertEquals("1.1", component(id).get("COMPONENT_VERSION"));
        // From here the component belongs to resource 3302, so later events are logged under 3302.
        checkIn(message("ComponentResourceIdChanged", id, "{\"resource_id\":3302}"));
        assertEquals(3302L, component(id).get("RESOURCE_ID"));
        assertEquals("success", checkIn(message("HealthUpdate", id, "{}")).getString("Status"));
        assertEquals("success", checkIn(message("ComponentInfoLogger", id, "{\"info\":\"x\"}")).getString("Status"));

        // The new initial vector is stored as AGENT_MESSAGE in EDRServerToken, and the reply
        // reports resetSuccess.
        JSONObject reset = checkIn(message("RefreshMaintenanceToken", id, "{\"initialVector\":\"NEW\",\"hashCount\":20}"));
        assertEquals("resetSuccess", reset.getJSONObject("MessageResponse").getString("agentSecretReset"));
        assertEquals("NEW", rows("SELECT AGENT_MESSAGE FROM EDRServerToken WHERE COMPONENT_ID = ?", id).get(0).get("AGENT_MESSAGE"));

        postAlert(alert(id, "UUID-3301", "p-3301", "r3301.exe", "BasicLevel"), 3302);
        awaitRows(1, "SELECT * FROM EDRSuspiciousEvent WHERE EVENT_UUID = 'UUID-3301'");
        // The UUID is sent in lower case yet matches the stored upper-case event.
        // FileRestoreStatus 2 is stored as RESTORE_STATUS 3 and logged as partially restored.
        checkIn(message("FileRecovery", id, "{\"SuspEventUUID\":\"uuid-3301\",\"FileRestoreStatus\":2}"));
        assertEquals(3, rows("SELECT RESTORE_STATUS FROM EDRSuspiciousEvent WHERE EVENT_UUID = 'UUID-3301'").get(0).get("RESTORE_STATUS"));

        checkIn(message("ComponentDeactivate", id, "{}"));
        // This component is not suspended, so deactivation keeps the row and sets status 2;
        // compare the suspended case below, where the row is deleted.
        assertEquals(2, component(id).get("COMPONENT_STATUS"));
        assertTrue(eventTexts(3302).containsAll(List.of("Files of a suspicious event partially restored", "EDR agent deactivated on PC-3302")));
    }

    @Test
    void agentFailuresAndBadMessagesAreReportedAndLogged() throws Exception {
        hostComputer(3303, 1);
        long id = activate(3303, "1.0");
        // A failed status in the envelope is still answered with success. The component status
        // becomes 7, and error code 38 is stored and logged with its text.
        JSONObject failed = checkIn("{\"MessageType\":\"ComponentUpdate\",\"ComponentId\":" + id + ",\"Status\":\"failed\",\"Message\":{\"ErrorCode\":38}}");
        assertEquals("success", failed.getString("Status"));
        assertEquals(7, component(id).get("COMPONENT_STATUS"));
        assertEquals(38, rows("SELECT ERROR_CODE FROM ManagedEDRComponentToErrCode WHERE COMPONENT_ID = ?", id).get(0).get("ERROR_CODE"));
        assertTrue(eventTexts(3303).contains("EDR agent updation failed on PC-3303: The EDR agent package could not be downloaded"));

        // An unknown message type is answered failed, with the ErrorMessage shown.
        JSONObject unknown = checkIn(message("NoSuchType", id, "{}"));
        assertEquals("failed", unknown.getString("Status"));
        assertEquals("Not supported message type", unknown.getJSONObject("MessageResponse").getString("ErrorMessage"));

        // A recovery report for an unknown UUID fails and logs that the report could not be
        // processed.
        JSONObject missing = checkIn(message("FileRecovery", id, "{\"SuspEventUUID\":\"none\",\"FileRestoreStatus\":1}"));
        assertEquals("failed", missing.getString("Status"));
        assertTrue(eventTexts(3303).contains("The file recovery report from PC-3303 could not be processed"));

        // An update for a component id that does not exist fails.
        assertEquals("failed", checkIn(message("ComponentUpdate", 987654, "{\"component_version\":\"2\"}")).getString("Status"));
    }

    @Test
    void messagesWithoutAMessageObjectAreProcessed() throws Exception {
        hostComputer(3307, 1);
        long id = activate(3307, "1.0");
        // Without a Message object, the resource change fails while deactivation succeeds and sets
        // status 2.
        assertEquals("failed", checkIn("{\"MessageType\":\"ComponentResourceIdChanged\",\"ComponentId\":" + id + "}").getString("Status"));
        assertEquals("success", checkIn("{\"MessageType\":\"ComponentDeactivate\",\"ComponentId\":" + id + "}").getString("Status"));
        assertEquals(2, component(id).get("COMPONENT_STATUS"));
    }

    @Test
    void aFailureForAnUnknownComponentIsReportedAndStoresNoComponent() throws Exception {
        // A failure report for an unknown component is answered failed, and no component with
        // resource -1 is created.
        JSONObject failed = checkIn("{\"MessageType\":\"ComponentUpdate\",\"ComponentId\":987655,\"Status\":\"failed\",\"Message\":{\"ErrorCode\":38}}");
        assertEquals("failed", failed.getString("Status"));
        assertTrue(rows("SELECT * FROM ManagedEDRComponent WHERE RESOURCE_ID = -1").isEmpty());
    }

    @Test
    void registrationFollowsAddonStatusAndKeepsOneComponentPerResource() throws Exception {
        hostComputer(3304, 0);
        long suspended = activate(3304, "1.0");
        // Add-on status 0 registers the component as suspended, and deactivating a suspended
        // component deletes its row.
        assertEquals(true, component(suspended).get("IS_SUSPENDED"));
        checkIn(message("ComponentDeactivate", suspended, "{}"));
        assertTrue(rows("SELECT * FROM ManagedEDRComponent WHERE COMPONENT_ID = ?", suspended).isEmpty());

        hostComputer(3305, 1);
        hostComputer(3306, 1);
        long first = activate(3305, "1.0");
        long other = activate(3306, "1.0");
        // An activation failure with error 35 sets status 5. Activating the same resource again
        // returns the same id, sets status 1 and clears the stored error codes.
        checkIn("{\"MessageType\":\"ComponentActivation\",\"ComponentId\":" + first + ",\"Status\":\"failed\",\"Message\":{\"ErrorCode\":35}}");
        assertEquals(5, component(first).get("COMPONENT_STATUS"));
        assertEquals(first, activate(3305, "2.0"));
        assertEquals(1, component(first).get("COMPONENT_STATUS"));
        assertTrue(rows("SELECT * FROM ManagedEDRComponentToErrCode WHERE COMPONENT_ID = ?", first).isEmpty());

        // Moving a component onto a resource that already has one fails and leaves it on 3306.
        assertEquals("failed", checkIn(message("ComponentResourceIdChanged", other, "{\"resource_id\":3305}")).getString("Status"));
        assertEquals(3306L, component(other).get("RESOURCE_ID"));
    }
}

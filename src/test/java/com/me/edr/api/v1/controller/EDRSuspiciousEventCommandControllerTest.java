/*
 * Tests the endpoint that queues a command for the agent behind a stored suspicious event. The
 * tests borrow helpers from EDRSuspiciousEventAlertTest and EDRCheckInServletTest. A test
 * registers a component, posts an alert for it, and calls the endpoint. It then reads either what
 * the agent receives at its next check-in or what the server writes so the agent can be woken.
 */
package com.me.edr.api.v1.controller;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.activate;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.checkIn;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.hostComputer;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.message;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.alert;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.awaitRows;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.postAlert;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.registerComponent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.edr.framework.metadata.EDRMetaDataUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EDRSuspiciousEventCommandControllerTest {

    /** The alert that the agent of the resource posts, once stored; answers its SUP_EVENT_ID. */
    static long event(long componentId, long resourceId, String uuid) throws Exception {
        // The UUID is used as the event id, the process id and the file name stem. awaitRows is
        // asked for the one stored row matching that UUID.
        postAlert(alert(componentId, uuid, uuid, uuid + ".exe", "BasicLevel"), resourceId);
        return (Long) awaitRows(1, "SELECT SUP_EVENT_ID FROM EDRSuspiciousEvent WHERE EVENT_UUID = ?", uuid).get(0).get("SUP_EVENT_ID");
    }

    @Test
    void commandIsHandedToTheAgentAtItsNextCheckIn() throws Exception {
        long id = registerComponent(3311);
        long eventId = event(id, 3311, "UUID-3311");
        // The new alert's own story-view command goes out first.
        assertEquals(1, awaitRows(1, "SELECT * FROM EDRComponentCommand WHERE COMPONENT_ID = ?", id).size());
        // This check-in takes the alert's own command off the queue, so the next check-in can show
        // only the command the endpoint adds.
        checkIn(message("HealthUpdate", id, "{}"));
        // The endpoint answers status 1 and sets the event's AVAILABLE_DATA to 2.
        assertEquals(1, new JSONObject(api("POST", "suspiciousEvent/" + eventId + "/command", "{}", "admin").body()).getInt("status"));
        assertEquals(2, rows("SELECT AVAILABLE_DATA FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = ?", eventId).get(0).get("AVAILABLE_DATA"));

        // The agent receives an AdvancedData command carrying the event UUID. A further check-in
        // has no Commands key, so the command is handed out once.
        JSONObject command = checkIn(message("HealthUpdate", id, "{}")).getJSONArray("Commands").getJSONObject(0);
        assertEquals("AdvancedData", command.getString("CommandType"));
        assertEquals("UUID-3311", command.getJSONObject("CommandData").getString("SuspEventUUID"));
        assertFalse(checkIn(message("HealthUpdate", id, "{}")).has("Commands"));

        // Asking under customerId 2, which does not own the event, gives a body containing
        // EDRCOMMON001.
        assertTrue(api("POST", "suspiciousEvent/" + eventId + "/command?customerId=2", "{}", "admin").body().contains("EDRCOMMON001"));
    }

    @Test
    void agentIsWokenOrGivenItsWakeUpFile() throws Exception {
        long id = registerComponent(3312);
        api("POST", "suspiciousEvent/" + event(id, 3312, "UUID-3312") + "/command", "{}", "admin");
        // For a component that still has its resource, the wake-up request naming resource 3312 is
        // written to outbox/wakeup.log under the server.home system property.
        String home = System.getProperty("server.home");
        assertTrue(Files.readString(Path.of(home, "outbox", "wakeup.log")).contains("\"resourceId\":3312"));

        // A suspended component is deleted when its agent deactivates; its alert stays and no resource is left to wake.
        hostComputer(3313, 0);
        // Add-on status 0 makes this activation register a suspended component.
        long suspended = activate(3313, "1.0");
        long eventId = event(suspended, 3313, "UUID-3313");
        checkIn(message("ComponentDeactivate", suspended, "{}"));
        api("POST", "suspiciousEvent/" + eventId + "/command", "{}", "admin");
        // With no resource left, the server writes components/<componentId>.json under customer
        // 1's edr folder, and it holds the component id.
        Path wakeUpFile = Path.of(EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(1L), "edr", "components", suspended + ".json");
        assertEquals(suspended, new JSONObject(Files.readString(wakeUpFile)).getLong("ComponentId"));
    }
}

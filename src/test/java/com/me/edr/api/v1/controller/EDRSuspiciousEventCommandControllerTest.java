package com.me.edr.api.v1.controller;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.activate;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.checkIn;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.hostComputer;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EDRSuspiciousEventCommandControllerTest {

    static long event(long componentId, long customerId, String uuid) throws Exception {
        rows("INSERT INTO EDRSuspiciousEvent (COMPONENT_ID, CUSTOMER_ID, EVENT_UUID) VALUES (?, ?, ?)", componentId, customerId, uuid);
        return (Long) rows("SELECT SUP_EVENT_ID FROM EDRSuspiciousEvent WHERE EVENT_UUID = ?", uuid).get(0).get("SUP_EVENT_ID");
    }

    @Test
    void commandIsHandedToTheAgentAtItsNextCheckIn() throws Exception {
        hostComputer(3311, 1);
        long id = activate(3311, "1.0");
        long eventId = event(id, 1, "UUID-3311");
        assertEquals(1, new JSONObject(api("POST", "suspiciousEvent/" + eventId + "/command", "{}", "admin").body()).getInt("status"));
        assertEquals(2, rows("SELECT AVAILABLE_DATA FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = ?", eventId).get(0).get("AVAILABLE_DATA"));

        JSONObject command = checkIn(message("HealthUpdate", id, "{}")).getJSONArray("Commands").getJSONObject(0);
        assertEquals("AdvancedData", command.getString("CommandType"));
        assertEquals("UUID-3311", command.getJSONObject("CommandData").getString("SuspEventUUID"));
        assertFalse(checkIn(message("HealthUpdate", id, "{}")).has("Commands"));

        long otherCustomers = event(id, 2, "UUID-3311-C2");
        assertTrue(api("POST", "suspiciousEvent/" + otherCustomers + "/command", "{}", "admin").body().contains("EDRCOMMON001"));
    }

    @Test
    void agentIsWokenOrGivenItsWakeUpFile() throws Exception {
        hostComputer(3312, 1);
        long id = activate(3312, "1.0");
        api("POST", "suspiciousEvent/" + event(id, 1, "UUID-3312") + "/command", "{}", "admin");
        String home = System.getProperty("server.home");
        assertTrue(Files.readString(Path.of(home, "outbox", "wakeup.log")).contains("\"resourceId\":3312"));

        api("POST", "suspiciousEvent/" + event(993312, 1, "UUID-993312") + "/command", "{}", "admin");
        Path wakeUpFile = Path.of(home, "webapps", "DesktopCentral", "client-data", "1", "edr", "components", "993312.json");
        assertEquals(993312, new JSONObject(Files.readString(wakeUpFile)).getLong("ComponentId"));
    }
}

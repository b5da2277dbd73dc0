/*
 * Tests the agent-token endpoints on a newly activated component. It reads `CURRENT_HASH_COUNT`
 * straight from `EDRServerToken` to check which calls move the token chain and which leave it as
 * it was.
 */
package com.me.edr.api.v1.controller;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.activate;
import static com.me.edr.core.command.servlet.EDRCheckInServletTest.hostComputer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EDRAgentTokenControllerTest {

    /**
     * Reads the first row for the component, so it throws if the component has no `EDRServerToken`
     * row.
     */
    private static Object hashCount(long id) throws Exception {
        return rows("SELECT CURRENT_HASH_COUNT FROM EDRServerToken WHERE COMPONENT_ID = ?", id).get(0).get("CURRENT_HASH_COUNT");
    }

    @Test
    void issuesAcknowledgesAndResetsTheTokenChain() throws Exception {
        hostComputer(3321, 1);
        long id = activate(3321, "1.0");
        // The count right after activation is the baseline that every later check compares
        // against.
        Object issued = hashCount(id);
        String first = new JSONObject(api("GET", "agentToken/" + id, null, "admin").body()).getString("agentToken");
        assertEquals(16, first.length());

        // A token that does not match fails with status 500 and error `EDRCOMMON001`, and the hash
        // count must stay where it was.
        HttpResponse<String> wrong = api("PUT", "agentToken/" + id + "/tokenAcknowledge", "{\"agentToken\":\"0000\"}", "admin");
        assertEquals(500, wrong.statusCode());
        assertTrue(wrong.body().contains("EDRCOMMON001"));
        assertEquals(issued, hashCount(id));

        String ack = api("PUT", "agentToken/" + id + "/tokenAcknowledge", "{\"agentToken\":\"" + first + "\"}", "admin").body();
        assertEquals("success", new JSONObject(ack).getString("acknowledgementStatus"));
        // The cast assumes the column reads back as `Integer`. A correct acknowledgement moves the
        // chain on by one, so the count drops by one and the next GET gives a different token.
        assertEquals((Integer) issued - 1, hashCount(id));
        String second = new JSONObject(api("GET", "agentToken/" + id, null, "admin").body()).getString("agentToken");
        assertNotEquals(first, second);

        // Resetting with the token that was already acknowledged still succeeds and does not move
        // the count again. A token the server does not know answers `resetFailure`.
        String reset = api("PUT", "agentToken/" + id + "/resetToken", "{\"agentToken\":\"" + first + "\"}", "admin").body();
        assertEquals("resetSuccess", new JSONObject(reset).getString("tokenResetStatus"));
        assertEquals((Integer) issued - 1, hashCount(id));
        String unknown = api("PUT", "agentToken/" + id + "/resetToken", "{\"agentToken\":\"ABC\"}", "admin").body();
        assertEquals("resetFailure", new JSONObject(unknown).getString("tokenResetStatus"));
    }
}

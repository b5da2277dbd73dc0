package com.me.edr.api.v1.controller;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EDRAgentTokenControllerTest {

    private static Object hashCount() throws Exception {
        return rows("SELECT CURRENT_HASH_COUNT FROM EDRServerToken WHERE COMPONENT_ID = 101").get(0).get("CURRENT_HASH_COUNT");
    }

    @Test
    void issuesAcknowledgesAndResetsTheTokenChain() throws Exception {
        rows("MERGE INTO EDRServerToken (COMPONENT_ID, AGENT_MESSAGE, CURRENT_HASH_COUNT, MAX_HASH_COUNT) KEY (COMPONENT_ID) VALUES (101, 'seed', 5, 10)");
        String first = new JSONObject(api("GET", "agentToken/101", null, "admin").body()).getString("agentToken");
        assertEquals(16, first.length());

        HttpResponse<String> wrong = api("PUT", "agentToken/101/tokenAcknowledge", "{\"agentToken\":\"0000\"}", "admin");
        assertEquals(500, wrong.statusCode());
        assertTrue(wrong.body().contains("EDRCOMMON001"));
        assertEquals(5, hashCount());

        String ack = api("PUT", "agentToken/101/tokenAcknowledge", "{\"agentToken\":\"" + first + "\"}", "admin").body();
        assertEquals("success", new JSONObject(ack).getString("acknowledgementStatus"));
        assertEquals(4, hashCount());
        String second = new JSONObject(api("GET", "agentToken/101", null, "admin").body()).getString("agentToken");
        assertNotEquals(first, second);

        String reset = api("PUT", "agentToken/101/resetToken", "{\"agentToken\":\"" + first + "\"}", "admin").body();
        assertEquals("resetSuccess", new JSONObject(reset).getString("tokenResetStatus"));
        assertEquals(4, hashCount());
        String unknown = api("PUT", "agentToken/101/resetToken", "{\"agentToken\":\"ABC\"}", "admin").body();
        assertEquals("resetFailure", new JSONObject(unknown).getString("tokenResetStatus"));
    }
}

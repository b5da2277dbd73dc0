/*
 * Checks that each POST to `evalTracker` adds one to the `EDRParam` counter named in the body.
 */
package com.me.edr.api.v1.controller;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EDREvalTrackerControllerTest {

    @Test
    void countsTheNamedCounterUpOnEachCall() throws Exception {
        api("POST", "evalTracker", "{\"param_name\":\"policy_view\"}", "admin");
        api("POST", "evalTracker", "{\"param_name\":\"policy_view\"}", "admin");
        // The count is stored as text, and expecting "2" assumes no earlier call counted
        // `policy_view`.
        assertEquals("2", rows("SELECT PARAM_VALUE FROM EDRParam WHERE PARAM_NAME = 'policy_view'").get(0).get("PARAM_VALUE"));
    }
}

/*
 * Checks that the server start loaded the API error codes, with EDRCOMMON001 mapped to HTTP 500,
 * and that the edrMeta API answers 200.
 */
package com.me.edr.core.service;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EDRCoreServiceTest {

    @Test
    void startRunsTheStartupTasksAndServesTheApi() throws Exception {
        assertEquals(500, rows("SELECT HTTP_STATUS FROM APIErrorCode WHERE ERROR_CODE = 'EDRCOMMON001'").get(0).get("HTTP_STATUS"));
        assertEquals(200, api("GET", "edrMeta", null, "admin").statusCode());
    }
}

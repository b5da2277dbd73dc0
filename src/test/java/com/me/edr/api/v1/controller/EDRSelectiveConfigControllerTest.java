/*
 * Covers the selectiveEnable config endpoints for type 70006: create, read, update and soft
 * delete. Each call is addressed by type, by the EdrConfig id read back from the database, and by
 * a customerId query parameter. Writes are checked both through the API and through the JSON files
 * the server places in that customer's client-data folder, located with
 * EDRAddonControllerTest.clientData.
 */
package com.me.edr.api.v1.controller;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.api.v1.controller.EDRAddonControllerTest.clientData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EDRSelectiveConfigControllerTest {

    @Test
    void createsReadsUpdatesAndDeletesAConfig() throws Exception {
        assertEquals(200, api("POST", "selectiveEnable/70006?customerId=88", "{\"data\":{\"resources\":[1,2]}}", "admin").statusCode());
        // The POST response is not used for the id. It is read from EdrConfig, taking the first
        // row for customer 88.
        Object id = rows("SELECT EDR_CONFIG_ID FROM EdrConfig WHERE CUSTOMER_ID = 88").get(0).get("EDR_CONFIG_ID");
        String path = "selectiveEnable/70006/" + id + "?customerId=88";
        assertEquals("[1,2]", new JSONObject(api("GET", path, null, "admin").body()).getJSONObject("data").getJSONArray("resources").toString());

        assertEquals(200, api("PUT", path, "{\"data\":{\"resources\":[3]}}", "admin").statusCode());
        // The update rewrites edr/arw/<id>/edr-arw-selective-enable.json so that it holds only the
        // data object.
        assertEquals("{\"resources\":[3]}", Files.readString(clientData(88, "edr/arw/" + id + "/edr-arw-selective-enable.json")));
        assertEquals("[3]", new JSONObject(api("GET", path, null, "admin").body()).getJSONObject("data").getJSONArray("resources").toString());

        // Deleting sets IS_DELETED and keeps the row. A later GET on the same path answers 500,
        // and the id is recorded in edr/trash.json.
        assertEquals(200, api("DELETE", path, null, "admin").statusCode());
        assertEquals(true, rows("SELECT IS_DELETED FROM EdrConfig WHERE EDR_CONFIG_ID = ?", id).get(0).get("IS_DELETED"));
        assertEquals(500, api("GET", path, null, "admin").statusCode());
        assertTrue(Files.readString(clientData(88, "edr/trash.json")).contains("\"edr_config_id\":" + id));
    }

    @Test
    void keepsOneConfigOfASingletonTypeAndRefusesUnknownTypes() throws Exception {
        api("POST", "selectiveEnable/70006?customerId=89", "{\"data\":{\"v\":1}}", "admin");
        // The second POST for the same type and customer replaces the data of the existing config
        // instead of adding a row, so one row holds v 2.
        api("POST", "selectiveEnable/70006?customerId=89", "{\"data\":{\"v\":2}}", "admin");
        Object id = rows("SELECT EDR_CONFIG_ID FROM EdrConfig WHERE CUSTOMER_ID = 89").get(0).get("EDR_CONFIG_ID");
        assertEquals(1, rows("SELECT * FROM EdrConfig WHERE CUSTOMER_ID = 89").size());
        assertEquals(2, new JSONObject(api("GET", "selectiveEnable/70006/" + id + "?customerId=89", null, "admin").body()).getJSONObject("data").getInt("v"));
        // The same id asked for under customer 88 answers 500, and so does a POST for the type
        // 99999.
        assertEquals(500, api("GET", "selectiveEnable/70006/" + id + "?customerId=88", null, "admin").statusCode());
        assertEquals(500, api("POST", "selectiveEnable/99999?customerId=89", "{\"data\":{}}", "admin").statusCode());
    }
}

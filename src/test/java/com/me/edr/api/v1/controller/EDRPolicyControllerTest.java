/*
 * Runs the policy endpoint end to end. Each test posts a JSON policy as admin, then checks three
 * things: the per-engine tables through rows queries, the GET response, and the agent's
 * edr-policy.json under customer 1's client-data folder. Before every test the add-on and next-gen
 * AV are switched on, so each test starts from both enabled whatever an earlier test left. The
 * tests that switch next-gen AV off depend on this reset.
 */
package com.me.edr.api.v1.controller;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.edr.framework.metadata.EDRMetaDataUtil;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EDRPolicyControllerTest {

    /**
     * The single %s is the mlEngine status. String.format(POLICY, true) asks for the ML engine on,
     * and false keeps it off. Ransomware is always on with detection 1 and prevention 3, and the
     * behaviour engine is always off.
     */
    private static final String POLICY = "{\"ransomware\":{\"status\":true,\"arwDetection\":1,\"arwPrevention\":3},"
            + "\"mlEngine\":{\"status\":%s,\"mlDetection\":1,\"mlPrevention\":2},\"behaviourEngine\":{\"status\":false}}";

    /**
     * get(0) throws IndexOutOfBoundsException when customer 1 has no row in the table. The table
     * name is concatenated into the SQL, so only the fixed names written in this class are passed.
     */
    private static Object status(String table) throws Exception {
        return rows("SELECT ENABLED_STATUS FROM " + table + " WHERE CUSTOMER_ID = 1").get(0).get("ENABLED_STATUS");
    }

    /**
     * The name is bound as a parameter. The value comes back as a string, so tests compare against
     * "false" or "true" rather than booleans.
     */
    private static Object param(String name) throws Exception {
        return rows("SELECT PARAM_VALUE FROM EDRParam WHERE PARAM_NAME = ?", name).get(0).get("PARAM_VALUE");
    }

    @BeforeEach
    void enableAddonAndNextGenAV() throws Exception {
        api("PUT", "addon", "{\"enable\":1}", "admin");
        api("POST", "nextGenAV", "{\"nextGenAVEnable\":true}", "admin");
    }

    @Test
    void postPolicySetsEachEngineAndGetReadsItBack() throws Exception {
        // Each engine is stored in its own table, and the behaviour engine's false status is
        // stored as 0.
        assertEquals(200, api("POST", "policy", String.format(POLICY, true), "admin").statusCode());
        assertEquals(1, rows("SELECT * FROM EDRARWPolicy WHERE CUSTOMER_ID = 1 AND ARW_DETECTION = 1 AND ARW_PREVENTION = 3 AND ENABLED_STATUS = 1").size());
        assertEquals(1, rows("SELECT * FROM EDRMLDetectionPolicy WHERE CUSTOMER_ID = 1 AND ML_DETECTION = 1 AND ML_PREVENTION = 2 AND ENABLED_STATUS = 1").size());
        assertEquals(0, status("EDRBehaviorDetectionPolicy"));

        JSONObject policy = new JSONObject(api("GET", "policy", null, "admin").body());
        assertEquals(3, policy.getJSONObject("ransomware").getInt("arwPrevention"));
        assertEquals(2, policy.getJSONObject("mlEngine").getInt("mlPrevention"));
        assertEquals(false, policy.getJSONObject("behaviourEngine").getBoolean("status"));
        // The same policy is written to edr/edr-policy.json in customer 1's client-data folder,
        // and its ransomware prevention must also read 3.
        String file = Files.readString(Paths.get(EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(1L), "edr", "edr-policy.json"));
        assertEquals(3, new JSONObject(file).getJSONObject("ransomware").getInt("arwPrevention"));
    }

    @Test
    void nextGenAVOffKeepsTheReasonAndOnAgainEnablesBothEngines() throws Exception {
        // Switching next-gen AV off stores the status and the reason in EDRParam and turns off
        // both the ML and behaviour engines.
        api("POST", "nextGenAV", "{\"nextGenAVEnable\":false,\"reason\":\"conflicts with a scanner\"}", "admin");
        assertEquals("false", param("NGAV_STATUS"));
        assertEquals("conflicts with a scanner", param("ngav_disable_remarks"));
        assertEquals(0, status("EDRMLDetectionPolicy"));
        assertEquals(0, status("EDRBehaviorDetectionPolicy"));

        // Switching it on again sets both engines back to 1, even though the request carries no
        // engine settings.
        assertEquals(200, api("POST", "nextGenAV", "{\"nextGenAVEnable\":true}", "admin").statusCode());
        assertEquals("true", param("NGAV_STATUS"));
        assertEquals(1, status("EDRMLDetectionPolicy"));
        assertEquals(1, status("EDRBehaviorDetectionPolicy"));
    }

    @Test
    void whileNextGenAVIsOffItsEnginesStayOffAndAnEmptyReasonKeepsTheLastOne() throws Exception {
        api("POST", "nextGenAV", "{\"nextGenAVEnable\":false,\"reason\":\"first reason\"}", "admin");
        // A second off request with an empty reason leaves the stored remark at "first reason"
        // rather than blanking it.
        api("POST", "nextGenAV", "{\"nextGenAVEnable\":false,\"reason\":\"\"}", "admin");
        assertEquals("first reason", param("ngav_disable_remarks"));

        // While next-gen AV is off, a policy turning ML on is refused with 403 and EDRSETTING003,
        // and the ML row stays 0. The same policy with ML off is accepted.
        HttpResponse<String> refused = api("POST", "policy", String.format(POLICY, true), "admin");
        assertEquals(403, refused.statusCode());
        assertTrue(refused.body().contains("EDRSETTING003"));
        assertEquals(0, status("EDRMLDetectionPolicy"));
        assertEquals(200, api("POST", "policy", String.format(POLICY, false), "admin").statusCode());
    }

    @Test
    void aCustomerWithoutPolicyRowsGetsThemOnItsFirstUpdate() throws Exception {
        // MERGE keyed on CUSTOMER_ID registers customer 89 without duplicating it on reruns. The
        // policy tables have no row for it until this POST, which names the customer in the query
        // string.
        rows("MERGE INTO CustomerInfo KEY (CUSTOMER_ID) VALUES (?, ?)", 89, "customer89");
        assertEquals(200, api("POST", "policy?customerId=89", String.format(POLICY, true), "admin").statusCode());
        assertEquals(1, rows("SELECT * FROM EDRARWPolicy WHERE CUSTOMER_ID = 89 AND ARW_PREVENTION = 3 AND ENABLED_STATUS = 1").size());
        // The behaviour engine row is created as well, with ENABLED_STATUS 0 taken from the
        // template.
        assertEquals(1, rows("SELECT * FROM EDRBehaviorDetectionPolicy WHERE CUSTOMER_ID = 89 AND ENABLED_STATUS = 0").size());
    }

    @Test
    void anEngineLeftOutOfTheRequestStaysAsItWas() throws Exception {
        assertEquals(200, api("POST", "policy", String.format(POLICY, true), "admin").statusCode());
        // The second request carries only mlEngine. Ransomware keeps status 1 and prevention 3 in
        // both the table and the file, so a missing section is left as it was.
        assertEquals(200, api("POST", "policy", "{\"mlEngine\":{\"status\":false,\"mlDetection\":2,\"mlPrevention\":1}}", "admin").statusCode());
        assertEquals(1, rows("SELECT * FROM EDRARWPolicy WHERE CUSTOMER_ID = 1 AND ARW_PREVENTION = 3 AND ENABLED_STATUS = 1").size());
        assertEquals(0, status("EDRMLDetectionPolicy"));
        String file = Files.readString(Paths.get(EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(1L), "edr", "edr-policy.json"));
        assertEquals(3, new JSONObject(file).getJSONObject("ransomware").getInt("arwPrevention"));
    }
}

/*
 * Checks how the licence registered through LicenseProvider drives three things: the edrMeta
 * response, the licenseDetails response, and the stored ransomware (ARW) status. Each test enables
 * the add-on first. Afterwards the licence is set back to type "F" with count "0" and an empty
 * module map, so a licence registered by one test does not reach the next.
 */
package com.me.edr.api.v1.controller;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EDRProductMetaTest {

    /**
     * The %s is the ransomware status. ML and the behaviour engine are off in both variants, so
     * only ARW differs between requests.
     */
    private static final String ARW_ON = "{\"ransomware\":{\"status\":%s,\"arwDetection\":2,\"arwPrevention\":1},"
            + "\"mlEngine\":{\"status\":false,\"mlDetection\":2,\"mlPrevention\":1},\"behaviourEngine\":{\"status\":false}}";

    private static JSONObject get(String path) throws Exception {
        return new JSONObject(api("GET", path, null, "admin").body());
    }

    private static Object arwStatus() throws Exception {
        return rows("SELECT ENABLED_STATUS FROM EDRARWPolicy WHERE CUSTOMER_ID = 1").get(0).get("ENABLED_STATUS");
    }

    /**
     * Counts EDREventLogs rows with the given remarks key. Rows from earlier tests remain, so
     * tests compare a before and after count.
     */
    private static int licenceEvents(String remarks) throws Exception {
        return rows("SELECT * FROM EDREventLogs WHERE EVENT_REMARKS = ?", remarks).size();
    }

    @BeforeEach
    void enableAddon() throws Exception {
        api("PUT", "addon", "{\"enable\":1}", "admin");
    }

    @AfterEach
    void backToTheUnpaidLicence() {
        LicenseProvider.getInstance().setLicense("F", null, "0", new HashMap<>());
    }

    @Test
    void theUnpaidLicenceIsFreeWithArwAndNoPurchase() throws Exception {
        JSONObject meta = get("edrMeta");
        assertEquals("EDR_LICENSE_004", meta.getString("licenseType"));
        assertEquals(1, meta.getInt("addonStatus"));
        assertTrue(meta.getJSONObject("modules").getBoolean("arwStatus"));
        JSONObject details = get("licenseDetails");
        // With this licence both purchase fields are JSON null, so isNull is true for each.
        assertTrue(details.isNull("licensePurchased") && details.isNull("licenseStatus"));
    }

    @Test
    void aProfessionalArwLicenceSwitchesArwOnAndIsReported() throws Exception {
        // ARW is posted off first, so a status of 1 read after setLicense can only come from the
        // licence change.
        api("POST", "policy", String.format(ARW_ON, false), "admin");
        assertEquals(0, arwStatus());
        Properties arw = new Properties();
        arw.setProperty("Edition", "Professional");
        arw.setProperty("security-computer-count", "50");
        int before = licenceEvents("dc.edr.arw.license.success.remarks");
        // The module map holds an "ARW" entry with an edition and a computer count of 50.
        // Registering it switches ARW to 1 and adds exactly one success event.
        LicenseProvider.getInstance().setLicense("R", "2027 06 30", "50", new HashMap<>(Map.of("ARW", arw)));

        assertEquals(1, arwStatus());
        assertEquals(before + 1, licenceEvents("dc.edr.arw.license.success.remarks"));
        assertEquals("EDR_LICENSE_002", get("edrMeta").getString("licenseType"));
        JSONObject details = get("licenseDetails");
        assertEquals("50", details.getString("licensePurchased"));
        assertEquals("ACTIVE", details.getString("licenseStatus"));
        // The expiry passed as year, month and day separated by spaces comes back as an
        // abbreviated month name, the day and the year.
        assertEquals("Jun 30, 2027", details.getString("licenseExpiryDate"));
    }

    @Test
    void aRegisteredLicenceWithoutArwSwitchesArwOffAndRefusesTurningItOn() throws Exception {
        api("POST", "policy", String.format(ARW_ON, true), "admin");
        // A registered licence whose module map has no ARW entry switches the stored ARW status
        // from 1 to 0, and edrMeta reports arwStatus false.
        LicenseProvider.getInstance().setLicense("R", "2027 06 30", "50", new HashMap<>());
        assertEquals(0, arwStatus());
        JSONObject meta = get("edrMeta");
        assertEquals("EDR_LICENSE_000", meta.getString("licenseType"));
        assertEquals(false, meta.getJSONObject("modules").getBoolean("arwStatus"));

        // Turning ARW on is then refused with 403, and the row stays 0.
        assertEquals(403, api("POST", "policy", String.format(ARW_ON, true), "admin").statusCode());
        assertEquals(0, arwStatus());
    }
}

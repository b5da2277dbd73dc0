/*
 * Drives the exclusionCfg endpoints and the incident prefill endpoint. Checks cover the responses,
 * the Exclusion and group tables, EventLog, and the files written under customer 1's edr folder. A
 * numeric exclusion_type decides how exclusion_value is checked, and detection_source is stored
 * with it. Exclusions sit in an EdrExclusionGroup tied to an EdrConfig per customer; tests reach
 * that config through the group mapping table. The shared helpers post for customer 1, look an
 * exclusion up by value, and match a refusal's status and error code.
 */
package com.me.edr.api.v1.controller;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.alert;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.awaitRows;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.postAlert;
import static com.me.edr.core.detection.EDRSuspiciousEventAlertTest.registerComponent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.edr.framework.metadata.EDRMetaDataUtil;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MEEDRExclusionControllerTest {

    /**
     * Wraps the given JSON in a data object and posts it as admin without a customerId, which the
     * tests treat as customer 1.
     */
    static HttpResponse<String> post(String data) throws Exception {
        return api("POST", "exclusionCfg", "{\"data\":" + data + "}", "admin");
    }

    /**
     * EXCLUSION_ID is read through Number so any integer type the driver returns works. "VALUE" is
     * quoted so it is read as a column name. get(0) throws when no exclusion has the value.
     */
    static long id(String value) throws Exception {
        return ((Number) rows("SELECT EXCLUSION_ID FROM Exclusion WHERE \"VALUE\" = ?", value).get(0).get("EXCLUSION_ID")).longValue();
    }

    static Path edrDir() {
        return Paths.get(EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(1L), "edr");
    }

    /**
     * The response body is passed as the failure message, so a mismatch shows what the server
     * sent.
     */
    static void assertRefused(int status, String code, HttpResponse<String> response) {
        assertEquals(status, response.statusCode());
        assertTrue(response.body().contains(code), response.body());
    }

    @Test
    void addsReadsChangesAndDeletesExclusionsOfEachType() throws Exception {
        // The repeats give 40 and 64 hex characters, which the type 1 and type 2 checks accept. A
        // 38-character type 1 value is refused further down.
        String sha1 = "1a".repeat(20), sha2 = "2b".repeat(32);
        // Type 1 with detection source 1 carries a PE internal name and allowed paths, and type 2
        // carries behaviour ids and command lines. Each accepted add answers 204.
        assertEquals(204, post("{\"exclusion_type\":1,\"exclusion_value\":\"" + sha1 + "\",\"pe_internal_name\":\"tool.exe\",\"detection_source\":1,\"allowed_path\":[{\"value\":\"C:\\\\Temp\"}]}").statusCode());
        assertEquals(204, post("{\"exclusion_type\":2,\"exclusion_value\":\"" + sha2 + "\",\"detection_source\":2,\"behaviour_id\":[3,7],\"command_line\":[{\"value\":\"run.exe -x\"}]}").statusCode());
        String exe = "{\"exclusion_type\":3,\"exclusion_value\":\"C:\\\\Apps\\\\crud.exe\",\"detection_source\":3}";
        assertEquals(204, post(exe).statusCode());
        assertEquals(204, post("{\"exclusion_type\":4,\"exclusion_value\":\"C:\\\\Crud\\\\*\\\\bin\",\"detection_source\":0}").statusCode());
        // Posting the same type 3 value and source a second time is refused with 409 and
        // EDREX0001.
        assertRefused(409, "EDREX0001", post(exe));
        // Each add is logged as EVENT_ID 471 with English remarks naming the value and the engine;
        // detection source 3 reads as the machine learning engine.
        assertEquals(1, rows("SELECT 1 FROM EventLog WHERE EVENT_ID = 471 AND EVENT_REMARKS_EN = ?", "Exclusion C:\\Apps\\crud.exe added for Machine learning engine").size());

        long signer = id(sha1);
        JSONObject detail = new JSONObject(api("GET", "exclusionCfg/" + signer, null, "admin").body());
        assertEquals("tool.exe", detail.getString("pe_internal_name"));
        assertEquals("C:\\Temp", detail.getJSONArray("allowed_path").getJSONObject(0).getString("value"));
        // The allowedPath endpoint returns the bare array, where JSON escapes the backslash once.
        assertEquals("[{\"value\":\"C:\\\\Temp\"}]", api("GET", "exclusionCfg/allowedPath/" + signer, null, "admin").body());
        // The config is found by joining the exclusion's group mapping to EdrExclusionGroup. The
        // type 4 exclusion must then appear in that same config's agent file.
        Object config = rows("SELECT g.EDR_CONFIG_ID FROM EdrExclusionGroupToExclusion m JOIN EdrExclusionGroup g ON g.EXCLUSION_GROUP_ID = m.EXCLUSION_GROUP_ID WHERE m.EXCLUSION_ID = ?", signer).get(0).get("EDR_CONFIG_ID");
        String agentFile = Files.readString(edrDir().resolve("exclusion/" + config + "/edr-exclusion.json"));
        // In the agent file each backslash of the type 4 value is doubled by JSON, and the Java
        // literal doubles it again. Fields the request left out are filled as internal name n/a,
        // path ** and alert 0, and the detection source is the string "0".
        assertTrue(agentFile.contains("\"value\":\"C:\\\\\\\\Crud\\\\\\\\*\\\\\\\\bin\",\"internalName\":\"n/a\",\"detectionSource\":\"0\",\"path\":[\"**\"],\"alert\":[\"0\"]"), agentFile);
        // exclusion-change.json records the id of the config that changed.
        assertTrue(Files.readString(edrDir().resolve("exclusion/exclusion-change.json")).contains("\"edr_config_id\":" + config));

        long hash = id(sha2);
        // PUT replaces the behaviour ids [3,7] with [7,9], and GET returns them as strings,
        // ["7","9"].
        assertEquals(204, api("PUT", "exclusionCfg/" + hash, "{\"data\":{\"exclusion_type\":2,\"exclusion_value\":\"" + sha2 + "\",\"detection_source\":2,\"behaviour_id\":[7,9]}}", "admin").statusCode());
        assertEquals("[\"7\",\"9\"]", new JSONObject(api("GET", "exclusionCfg/" + hash, null, "admin").body()).getJSONArray("behaviour_id").toString());

        // every exclusion of the config goes; the last one trashes the config and its folder
        for (Map<String, Object> row : rows("SELECT m.EXCLUSION_ID FROM EdrExclusionGroupToExclusion m JOIN EdrExclusionGroup g ON g.EXCLUSION_GROUP_ID = m.EXCLUSION_GROUP_ID WHERE g.EDR_CONFIG_ID = ?", config)) {
            assertEquals(204, api("DELETE", "exclusionCfg/" + row.get("EXCLUSION_ID"), null, "admin").statusCode());
        }
        // Deleting the type 1 exclusion also removes its ExclusionAllowedFolders rows.
        assertTrue(rows("SELECT 1 FROM ExclusionAllowedFolders WHERE EXCLUSION_ID = ?", signer).isEmpty());
        Map<String, Object> trashed = rows("SELECT IS_DELETED, MODIFIED_TIME FROM EdrConfig WHERE EDR_CONFIG_ID = ?", config).get(0);
        assertEquals(true, trashed.get("IS_DELETED"));
        // MODIFIED_TIME must be within 600 000 ms, ten minutes, of the current time in
        // milliseconds. A value stored in seconds would be far smaller and fail.
        assertTrue((Long) trashed.get("MODIFIED_TIME") > System.currentTimeMillis() - 600_000, "milliseconds, as every other writer");
        assertTrue(Files.readString(edrDir().resolve("trash.json")).contains("\"edr_config_id\":" + config));
        // Trashing records the config id in trash.json and removes the exclusion/<id> folder.
        assertFalse(Files.exists(edrDir().resolve("exclusion/" + config)));
    }

    @Test
    void addsEachCustomersExclusionsToAGroupOfItsOwn() throws Exception {
        // The %s is the file name stem, so the three posts differ only in their value.
        String exe = "{\"exclusion_type\":3,\"exclusion_value\":\"C:\\\\Apps\\\\%s.exe\",\"detection_source\":3}";
        assertEquals(204, post(String.format(exe, "own1")).statusCode());
        // Only this request names customer 91; the two others go to customer 1.
        assertEquals(204, api("POST", "exclusionCfg?customerId=91", "{\"data\":" + String.format(exe, "own91") + "}", "admin").statusCode());
        assertEquals(204, post(String.format(exe, "own2")).statusCode());
        for (String name : new String[] {"own1", "own91", "own2"}) {
            // For each exclusion, both the group's and the config's CUSTOMER_ID must equal its
            // customer: 91 for own91 and 1 for the others. own2 therefore joins customer 1's group
            // even though customer 91's group was created in between.
            Map<String, Object> owner = rows("SELECT g.CUSTOMER_ID G, c.CUSTOMER_ID C FROM EdrExclusionGroupToExclusion m JOIN EdrExclusionGroup g ON g.EXCLUSION_GROUP_ID = m.EXCLUSION_GROUP_ID"
                    + " JOIN EdrConfig c ON c.EDR_CONFIG_ID = g.EDR_CONFIG_ID WHERE m.EXCLUSION_ID = ?", id("C:\\Apps\\" + name + ".exe")).get(0);
            long customer = name.equals("own91") ? 91L : 1L;
            assertEquals(Map.of("G", customer, "C", customer), owner, name);
        }
    }

    @Test
    void refusesDuplicatesBySourceAndInternalName() throws Exception {
        // Values of 64 and 40 hex characters, for type 2 and type 1.
        String any = "3c".repeat(32), signer = "4d".repeat(20);
        assertEquals(204, post("{\"exclusion_type\":2,\"exclusion_value\":\"" + any + "\",\"detection_source\":0}").statusCode());
        // Once the type 2 value is stored with detection source 0, the same value with source 3 is
        // refused as a duplicate.
        assertRefused(409, "EDREX0001", post("{\"exclusion_type\":2,\"exclusion_value\":\"" + any + "\",\"detection_source\":3}"));
        String named = "{\"exclusion_type\":1,\"exclusion_value\":\"" + signer + "\",\"detection_source\":3,\"pe_internal_name\":\"a.exe\"}";
        assertEquals(204, post(named).statusCode());
        // The same type 1 value and source with a different pe_internal_name is accepted, so the
        // internal name takes part in the duplicate check.
        assertEquals(204, post(named.replace("a.exe", "b.exe")).statusCode());
        assertRefused(409, "EDREX0001", post(named));

        // Updating an exclusion to source 3 under its own value is accepted: the exclusion is not
        // counted as a duplicate of itself.
        assertEquals(204, api("PUT", "exclusionCfg/" + id(any), "{\"data\":{\"exclusion_type\":2,\"exclusion_value\":\"" + any + "\",\"detection_source\":3}}", "admin").statusCode());
        // Changing it into an exact copy of the stored a.exe exclusion is refused with 409.
        assertRefused(409, "EDREX0001", api("PUT", "exclusionCfg/" + id(any), "{\"data\":" + named + "}", "admin"));
    }

    @Test
    void refusesValuesThatDoNotFitTheirType() throws Exception {
        // Three values are refused, each with 400 and EDREX0002: a type 3 path ending in .txt, a
        // type 1 value of 38 characters, and type 5.
        assertRefused(400, "EDREX0002", post("{\"exclusion_type\":3,\"exclusion_value\":\"C:\\\\Apps\\\\notes.txt\",\"detection_source\":3}"));
        assertRefused(400, "EDREX0002", post("{\"exclusion_type\":1,\"exclusion_value\":\"" + "5e".repeat(19) + "\",\"detection_source\":3}"));
        assertRefused(400, "EDREX0002", post("{\"exclusion_type\":5,\"exclusion_value\":\"anything\",\"detection_source\":3}"));
    }

    @Test
    void prefillsFromAnIncidentAndListsBehavioursOnlyForWriters() throws Exception {
        // A component on resource 9001 posts an alert, and the incident id is read from the
        // mapping of that alert's UUID.
        long component = registerComponent(9001);
        postAlert(alert(component, "x9-ev", "x9-p", "x9.exe", "BasicLevel"), 9001);
        Object incident = awaitRows(1, "SELECT m.INCIDENT_ID FROM EDRIncidentAlertMapping m JOIN EDRSuspiciousEvent e ON e.SUP_EVENT_ID = m.ALERT_ID WHERE e.EVENT_UUID = 'x9-ev'").get(0).get("INCIDENT_ID");
        // a login with the read role only
        rows("MERGE INTO AaaUser KEY (USER_ID) VALUES (9001, 'reader')");
        // The user, login and account all use id 9001, and the role is looked up by the name
        // EDR_Read.
        rows("MERGE INTO AaaLogin KEY (LOGIN_ID) VALUES (9001, 9001, 'reader')");
        rows("MERGE INTO AaaAccount KEY (ACCOUNT_ID) VALUES (9001, 9001)");
        rows("MERGE INTO AaaAuthorizedRole KEY (ACCOUNT_ID, ROLE_ID) VALUES (9001, (SELECT ROLE_ID FROM AaaRole WHERE NAME = 'EDR_Read'))");

        // the alert rules of the catalogue loaded at start, not its behaviours
        List<Object> behaviours = new JSONArray(api("GET", "exclusionCfg/behaviorAlerts", null, "admin").body()).toList();
        // Ids come back as strings in the order 9001, 9002.
        assertEquals(List.of("9001", "9002"), behaviours.stream().map(b -> ((Map<?, ?>) b).get("id")).toList());
        assertEquals(Map.of("id", "9001", "label", "Ransom note dropped", "description", "The process wrote files that look like ransom notes after changing many documents."), behaviours.get(0));
        // The admin prefill takes its value, name, type 2 and source 2 from the alert. Every
        // number is returned as a string, and the behaviour id list is ["9001"].
        assertEquals("{\"exclusion_value\":\"sha-x9.exe\",\"exclusion_name\":\"x9.exe\",\"exclusion_type\":\"2\",\"detection_source\":\"2\",\"last_modified_by\":\"0\",\"behaviour_id\":[\"9001\"]}",
                api("GET", "incident/" + incident + "/exclusion", null, "admin").body());
        String empty = "{\"exclusion_type\":\"0\",\"detection_source\":\"0\",\"last_modified_by\":\"0\"}";
        // Under customer 9 only the defaults come back, the same body the reader gets below.
        assertEquals(empty, api("GET", "incident/" + incident + "/exclusion?customerId=9", null, "admin").body());

        // The reader gets an empty behaviour list, the default prefill, the default body for an
        // exclusion's details and an empty allowed path list, even though admin-created data
        // exists.
        assertEquals("[]", api("GET", "exclusionCfg/behaviorAlerts", null, "reader").body());
        assertEquals(empty, api("GET", "incident/" + incident + "/exclusion", null, "reader").body());
        assertEquals(204, post("{\"exclusion_type\":3,\"exclusion_value\":\"C:\\\\Apps\\\\read.exe\",\"detection_source\":1,\"allowed_path\":[{\"value\":\"D:\\\\x\"}]}").statusCode());
        long exclusion = id("C:\\Apps\\read.exe");
        assertEquals(empty, api("GET", "exclusionCfg/" + exclusion, null, "reader").body());
        assertEquals("[]", api("GET", "exclusionCfg/allowedPath/" + exclusion, null, "reader").body());
    }
}

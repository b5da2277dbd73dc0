package com.me.edr.api.v1.controller;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.EDRTestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.edr.framework.metadata.EDRMetaDataUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class EDRAddonControllerTest {

    /** Host rows of customer c: Windows computers b+1..b+4 in domain DOMc, groups b+11 (static) and b+12 (static unique). */
    public static void seed(long c, long b) throws Exception {
        // MERGE ... KEY upserts, so seeding the same customer again does not fail on duplicate
        // keys.
        rows("MERGE INTO CustomerInfo KEY (CUSTOMER_ID) VALUES (?, ?)", c, "customer" + c);
        for (long r = b + 1; r <= b + 4; r++) {
            // For example, seed(81, 81000) gives computers 81001..81004 named pc81001.. in domain
            // DOM81.
            rows("MERGE INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) KEY (RESOURCE_ID) VALUES (?, ?, ?, 1, ?)", r, "pc" + r, "DOM" + c, c);
            rows("MERGE INTO Computer KEY (RESOURCE_ID) VALUES (?, 1, 'Windows 10 Pro', '10.0.19045')", r);
            rows("MERGE INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) KEY (RESOURCE_ID) VALUES (?, 61)", r);
        }
        for (long g = 11; g <= 12; g++) {
            rows("MERGE INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) KEY (RESOURCE_ID) VALUES (?, ?, 101, ?)", b + g, "group" + (b + g), c);
            // The category is 1 for group b+11 and 5 for group b+12. These values reappear as the
            // "1" and "5" keys of the resources file and in the group filters.
            rows("MERGE INTO CustomGroup KEY (RESOURCE_ID) VALUES (?, 1, ?)", b + g, g == 11 ? 1 : 5);
        }
    }

    public static void members(long group, long... computers) throws Exception {
        for (long r : computers) {
            rows("MERGE INTO CustomGroupMemberRel KEY (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", group, r);
        }
    }

    /**
     * This is a ComponentActivation check-in with ComponentId 0 and no login, as an agent would
     * post it. It returns the raw response body.
     */
    public static String register(long c, long resource) throws Exception {
        return send("POST", "/edr/checkin?CustomerId=" + c, "{\"MessageType\":\"ComponentActivation\",\"ComponentId\":0,\"Message\":{\"resource_id\":"
                + resource + ",\"component_version\":\"1.0\"}}", null).body();
    }

    /** The customer's components as "resource:status:suspended" in resource order. */
    public static String components(long c) throws Exception {
        // For example, "81001:1:true 81002:1:false". Only resources with a component row appear.
        return rows("SELECT RESOURCE_ID, COMPONENT_STATUS, IS_SUSPENDED FROM ManagedEDRComponent WHERE CUSTOMER_ID = ? ORDER BY RESOURCE_ID", c).stream()
                .map(r -> r.get("RESOURCE_ID") + ":" + r.get("COMPONENT_STATUS") + ":" + r.get("IS_SUSPENDED")).collect(Collectors.joining(" "));
    }

    public static int putAddon(long c, String body) throws Exception {
        return api("PUT", "addon?customerId=" + c, body, "admin").statusCode();
    }

    private static JSONObject get(String path) throws Exception {
        return new JSONObject(api("GET", path, null, "admin").body());
    }

    @Test
    void enablesForAllThenForSelectedThenDisables() throws Exception {
        seed(81, 81000);
        members(81012, 81003);
        for (long r = 81001; r <= 81003; r++) {
            register(81, r);
        }
        // Components registered before the addon is enabled are suspended.
        assertEquals("81001:1:true 81002:1:true 81003:1:true", components(81));

        // enable 1 covers all computers, so every registered component is unsuspended.
        assertEquals(204, putAddon(81, "{\"enable\":1}"));
        assertEquals("81001:1:false 81002:1:false 81003:1:false", components(81));

        // enable 2 covers the listed computer 81001 and, through group 81012, its member 81003.
        // 81002 is suspended again. 81004 never registered, so it has no component row.
        assertEquals(204, putAddon(81, "{\"enable\":2,\"computersList\":[\"81001\"],\"cgList\":[\"81012\"]}"));
        assertEquals("81001:1:false 81002:1:true 81003:1:false", components(81));
        // This is one managed resource row per selected computer or group: 81001 and 81012.
        assertEquals(2, rows("SELECT * FROM EDRManagedResources WHERE CUSTOMER_ID = 81").size());
        assertEquals(Map.of("MEMBER_RESOURCE_ID", 81003L), rows("SELECT MEMBER_RESOURCE_ID FROM EDRCGMembers m JOIN EDRManagedResources r ON m.EDR_RES_ID = r.EDR_RES_ID WHERE CUSTOMER_ID = 81").get(0));
        JSONObject info = get("addon?customerId=81");
        assertEquals(2, info.getInt("managedComponentsCount"));
        assertEquals(2, info.getInt("totalDcCGCount"));

        // 81001 is deactivated before the disable, so its component row is gone afterwards while
        // the others remain, suspended.
        Object componentId = rows("SELECT COMPONENT_ID FROM ManagedEDRComponent WHERE RESOURCE_ID = 81001").get(0).get("COMPONENT_ID");
        send("POST", "/edr/checkin?CustomerId=81", "{\"MessageType\":\"ComponentDeactivate\",\"ComponentId\":" + componentId + ",\"Message\":{}}", null);
        assertEquals(204, putAddon(81, "{\"enable\":0,\"reason\":\"Trial over\"}"));
        assertEquals("81002:1:true 81003:1:true", components(81));
        assertEquals(0, rows("SELECT * FROM EDRManagedResources WHERE CUSTOMER_ID = 81").size());
        assertEquals(Map.of("enable", 0, "addonStatus", "disabled", "reason", "Trial over"), get("addonStatus?customerId=81").toMap());

        // Strips the EDR roles from account 1. PUT addon/roles must grant all three back.
        rows("DELETE FROM AaaAuthorizedRole WHERE ACCOUNT_ID = 1 AND ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME LIKE 'EDR_%')");
        assertEquals(204, api("PUT", "addon/roles", null, "admin").statusCode());
        assertEquals(3, rows("SELECT * FROM AaaAuthorizedRole a JOIN AaaRole r ON a.ROLE_ID = r.ROLE_ID WHERE a.ACCOUNT_ID = 1 AND r.NAME LIKE 'EDR_%'").size());
    }

    @Test
    void listsComputersGroupsAndFiltersPageByPage() throws Exception {
        seed(82, 82000);
        rows("MERGE INTO BranchOfficeDetails KEY (BRANCH_OFFICE_ID) VALUES (82, 'Office82', 82)");
        rows("MERGE INTO BranchMemberResourceRel KEY (BRANCH_OFFICE_ID, RESOURCE_ID) VALUES (82, 82003)");
        rows("UPDATE Computer SET OS_NAME = 'Windows 11 Pro' WHERE RESOURCE_ID = 82004");
        // Only 82001 is selected, so isManaged false yields the other three computers.
        putAddon(82, "{\"enable\":2,\"computersList\":[\"82001\"],\"cgList\":[]}");

        // rangeIndex counts from 1: with ascending order 82001..82004, index 3 and limit 2 give
        // 82003 and 82004.
        assertEquals("[82003, 82004]", list("computers", "{\"rangeIndex\":3,\"limit\":2,\"sortOrder\":\"asc\"}"));
        // "PC82" matches names such as pc82003, so the search ignores case.
        assertEquals("[82003]", list("computers", "{\"remoteOffice\":[\"Office82\"],\"searchStr\":\"PC82\"}"));
        assertEquals("[82004]", list("computers", "{\"osName\":[\"Windows 11 Pro\"],\"domain\":[\"DOM82\"]}"));
        assertEquals("[82004, 82003, 82002]", list("computers", "{\"isManaged\":false,\"sortOrder\":\"desc\"}"));
        assertEquals("[82012]", list("customGroups", "{\"rangeIndex\":0,\"limit\":1,\"sortOrder\":\"desc\"}"));
        // Category 1 is the one seed gives group b+11.
        assertEquals("[82011]", list("customGroups", "{\"groupCategory\":[\"1\"]}"));
        String filters = api("GET", "addon/resource/resourceFilters?customerId=82", null, "admin").body();
        assertTrue(filters.contains("\"DOM82\"") && filters.contains("\"Office82\"") && filters.contains("\"Windows 11 Pro\""), filters);
        assertTrue(filters.contains("{\"label\":\"Static Unique\",\"value\":5}"), filters);
    }

    private static String list(String path, String body) throws Exception {
        JSONObject page = new JSONObject(api("POST", path + "?customerId=82", body, "admin").body());
        // The page's array is read under its first key, whatever that key's name is.
        return page.getJSONArray(page.keys().next()).toList().stream().map(r -> ((Map<?, ?>) r).get("resourceId").toString()).collect(Collectors.toList()).toString();
    }

    @Test
    void addonHooksSetUpAndCleanUpTheModule() throws Exception {
        seed(83, 83000);
        assertEquals(204, putAddon(83, "{\"enable\":1}"));
        assertEquals(1, rows("SELECT * FROM DCUserModuleExtn WHERE MODULE_ID = 100").size());
        assertEquals(true, rows("SELECT IS_ENABLED FROM DMApplication WHERE DMAPPLICATION_NAME = 'EDR'").get(0).get("IS_ENABLED"));
        assertEquals(1, rows("SELECT * FROM EDRSuspEventSetting WHERE CUSTOMER_ID = 83").size());
        assertEquals(1, rows("SELECT * FROM EDRARWPolicy WHERE CUSTOMER_ID = 83 AND ENABLED_STATUS = 1").size());
        // Enabling for all sets up the module, application flag, alert settings, policy row and
        // policy file for the customer.
        assertTrue(Files.isRegularFile(clientData(83, "edr/edr-policy.json")));

        assertEquals(204, putAddon(83, "{\"enable\":0}"));
        assertEquals(0, rows("SELECT * FROM DCUserModuleExtn").size());
        // Grants the EDR roles on the admin login again after the disable, as the first test does
        // after deleting them.
        api("PUT", "addon/roles", null, "admin");
    }

    @Test
    void writesTheResourceAndGlobalMetaFiles() throws Exception {
        seed(84, 84000);
        members(84011, 84002);
        assertEquals(204, putAddon(84, "{\"enable\":2,\"computersList\":[\"84001\"],\"cgList\":[\"84011\"]}"));
        // Keys are group categories: "0" holds computers, "1" static groups and "5" static unique
        // groups.
        assertEquals("{\"0\":[84001],\"1\":[84011],\"5\":[]}", Files.readString(clientData(84, "edr/edr-resources.json")));
        assertEquals("{\"isAddonEnableForAll\":\"2\"}", Files.readString(clientData(84, "edr/edr-glb-settings.json")));
        // group 84011 leaves the host unheard by the module; the next change of group 84012 drops it from the list
        assertEquals(204, putAddon(84, "{\"enable\":2,\"computersList\":[\"84001\"],\"cgList\":[\"84011\",\"84012\"]}"));
        // The group is deleted directly in the database, so no request tells the module about it.
        rows("DELETE FROM CustomGroup WHERE RESOURCE_ID = 84011");
        rows("DELETE FROM Resource WHERE RESOURCE_ID = 84011");
        // A membership change of 84012 rewrites the file. 84011 no longer appears, and 84012 is
        // listed under "5".
        assertEquals(204, send("PUT", "/host/customGroups/84012?customerId=84", "{\"added\":[84003],\"removed\":[]}", "admin").statusCode());
        assertEquals("{\"0\":[84001],\"1\":[],\"5\":[84012]}", Files.readString(clientData(84, "edr/edr-resources.json")));
        String meta = Files.readString(clientData(84, "edr-meta-data.json"));
        assertTrue(meta.contains("\"file_path\":\"client-data/84/edr/edr-resources.json\"") && meta.contains("\"file_key\":\"EDRGlobalMeta\""), meta);
        assertTrue(Files.readString(clientData(84, "meta-data.json")).contains("client-data/84/edr-meta-data.json"));

        assertEquals(204, putAddon(84, "{\"enable\":1}"));
        // Enabling for all leaves no selection, so the resources file becomes "{}".
        assertEquals("{}", Files.readString(clientData(84, "edr/edr-resources.json")));
    }

    public static Path clientData(long c, String file) {
        return Path.of(EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(c), file);
    }

    @Test
    void selectiveEnableRejectsAnEmptySelectionAndKeepsCoveredComputers() throws Exception {
        seed(85, 85000);
        // An empty selection is refused with EDRCOMMON001 and writes no status row.
        String refused = api("PUT", "addon?customerId=85", "{\"enable\":2,\"computersList\":[],\"cgList\":[]}", "admin").body();
        assertTrue(refused.contains("EDRCOMMON001"), refused);
        assertEquals(0, rows("SELECT * FROM EDRAddonStatus WHERE CUSTOMER_ID = 85").size());

        register(85, 85001);
        assertEquals(204, putAddon(85, "{\"enable\":2,\"computersList\":[\"85001\",\"85002\"],\"cgList\":[]}"));
        // 85002 is selected but not yet registered, so its component row has status 50.
        // Registering it later brings it to 1, unsuspended. The unselected 85003 registers
        // suspended.
        assertEquals("85001:1:false 85002:50:false", components(85));
        register(85, 85002);
        register(85, 85003);
        assertEquals("85001:1:false 85002:1:false 85003:1:true", components(85));
    }
}

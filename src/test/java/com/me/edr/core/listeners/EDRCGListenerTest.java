/*
 * Tests that edits and deletions of a custom group, sent to the host's /host/customGroups page,
 * reach the EDR state of the customer named in the request. Each test seeds its own customer c,
 * using resource ids c * 1000 plus a small offset, and chooses a group through putAddon. It then
 * sends the group change and compares components(c), the EDRCGMembers rows and the
 * EDRManagedResources rows before and after.
 */
package com.me.edr.core.listeners;

import static com.me.edr.EDRTestServer.rows;
import static com.me.edr.EDRTestServer.send;
import static com.me.edr.api.v1.controller.EDRAddonControllerTest.components;
import static com.me.edr.api.v1.controller.EDRAddonControllerTest.members;
import static com.me.edr.api.v1.controller.EDRAddonControllerTest.putAddon;
import static com.me.edr.api.v1.controller.EDRAddonControllerTest.register;
import static com.me.edr.api.v1.controller.EDRAddonControllerTest.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Group changes come from the host's group screens, in the request of the customer whose user edits the group. */
class EDRCGListenerTest {

    /**
     * Calls seed(c, c * 1000) for the customer, then registers each listed resource id for it. For
     * customer 86 the ids are 86001 to 86003.
     */
    private static void setUp(long c, long... registered) throws Exception {
        seed(c, c * 1000);
        for (long r : registered) {
            register(c, r);
        }
    }

    /** The host's group screen: PUT edits the group's members, DELETE deletes the group. */
    private static int group(String method, long c, long groupId, String members) throws Exception {
        // Sends the request as admin to the customer given in the query string and returns only
        // the status code. The members body is null for DELETE.
        return send(method, "/host/customGroups/" + groupId + "?customerId=" + c, members, "admin").statusCode();
    }

    private static int memberRows(long c) throws Exception {
        // Counts only member rows whose ids lie in this customer's block, for example 86000 to
        // 86099 for customer 86, so rows left by other customers' tests do not change the count.
        return rows("SELECT * FROM EDRCGMembers WHERE MEMBER_RESOURCE_ID BETWEEN ? AND ?", c * 1000, c * 1000 + 99).size();
    }

    @Test
    void takesInANewMemberAndDropsTheMembersOfADeletedGroup() throws Exception {
        members(86011, 86001);
        setUp(86, 86001, 86002, 86003);
        // Enables the addon with no computers chosen directly and only group 86011 chosen. Right
        // after, only the group's member 86001 shows false in the last field.
        assertEquals(204, putAddon(86, "{\"enable\":2,\"computersList\":[],\"cgList\":[\"86011\"]}"));
        assertEquals("86001:1:false 86002:1:true 86003:1:true", components(86));

        // Adding 86002 to the chosen group flips its last field to false like 86001, and both
        // members are now stored as rows.
        assertEquals(204, group("PUT", 86, 86011, "{\"added\":[86002],\"removed\":[]}"));
        assertEquals("86001:1:false 86002:1:false 86003:1:true", components(86));
        assertEquals(2, memberRows(86));

        // Deleting the chosen group returns every computer to true and removes the customer's
        // managed-resource rows and its member rows.
        assertEquals(204, group("DELETE", 86, 86011, null));
        assertEquals("86001:1:true 86002:1:true 86003:1:true", components(86));
        assertEquals(0, rows("SELECT * FROM EDRManagedResources WHERE CUSTOMER_ID = 86").size());
        assertEquals(0, memberRows(86));
    }

    @Test
    void keepsMembersChosenOtherwiseAndIgnoresGroupsNotChosen() throws Exception {
        members(87011, 87001, 87002);
        setUp(87, 87001, 87002, 87003);
        // 87001 is chosen both directly and through group 87011, while 87002 is chosen only
        // through the group.
        assertEquals(204, putAddon(87, "{\"enable\":2,\"computersList\":[\"87001\"],\"cgList\":[\"87011\"]}"));
        // Removing both members from the group leaves 87001 false because it is still chosen
        // directly, while 87002 goes back to true.
        assertEquals(204, group("PUT", 87, 87011, "{\"added\":[],\"removed\":[87001,87002]}"));
        assertEquals("87001:1:false 87002:1:true 87003:1:true", components(87));
        assertEquals(0, memberRows(87));

        // Group 87012 is not in cgList, so adding 87003 to it changes neither the components nor
        // the member rows.
        assertEquals(204, group("PUT", 87, 87012, "{\"added\":[87003],\"removed\":[]}"));
        assertEquals("87001:1:false 87002:1:true 87003:1:true", components(87));
        assertEquals(0, memberRows(87));
    }

    @Test
    void aFormerMemberWithoutAComponentDoesNotStopTheOthers() throws Exception {
        members(88011, 88001, 88002);
        // Only 88002 is registered, so 88001 is a group member without a component.
        setUp(88, 88002);
        rows("UPDATE Computer SET OS_PLATFORM = 2 WHERE RESOURCE_ID = 88001");   // not Windows: no component
        assertEquals(204, putAddon(88, "{\"enable\":2,\"computersList\":[],\"cgList\":[\"88011\"]}"));
        assertEquals("88002:1:false", components(88));
        // The deletion still returns 88002 to true even though the other former member has no
        // component.
        assertEquals(204, group("DELETE", 88, 88011, null));
        assertEquals("88002:1:true", components(88));
    }
}

/*
 * Runs a ControllerHost against a database and checks, through AdminManager, two things: anonymity
 * mode and external server keys. The first test opens a second host on the same database to show
 * that the stored mode is loaded again on start. The helpers build a mode object, sort user names
 * so lists compare in a fixed order, and read a stored config entry's raw JSON by type.
 */
package com.hp.mvisor.adm.admin.impl;

import static com.hp.mvisor.adm.admin.impl.UsersAndDevicesTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.admin.dao.model.ConfigFilter;
import com.hp.api.NotFoundException;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.misc.admin.AnonymousLoginModeDTO;
import com.hp.mvisor.misc.admin.ExternalServerIntegrationDTO;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.udlast.user.UserGroupDTO;
import com.hp.util.filter.EqualityCondition;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;

import org.junit.jupiter.api.Test;

import standin.ControllerHost;
import standin.Hosts;

class AnonymityAndKeysTest {

    /**
     * Builds a mode object that has only the enabled flag set.
     */
    private static AnonymousLoginModeDTO mode(boolean enabled) {
        AnonymousLoginModeDTO m = new AnonymousLoginModeDTO();
        m.setAnonymousModeEnabled(enabled);
        return m;
    }

    /**
     * Sorting makes the comparison independent of query order. Uppercase sorts first, so
     * "Anonymous" comes before "Anonymous-Sales" and "unknown" comes last.
     */
    private static List<String> names(List<UserDTO> users) {
        return users.stream().map(User::name).sorted().collect(Collectors.toList());
    }

    /**
     * Filters stored config entries by exact type and returns the first match's content. It fails
     * if no entry of that type exists.
     */
    private static String stored(AdminManager admin, String type) {
        ConfigFilter f = new ConfigFilter();
        f.setConfigTypeCondition(new EqualityCondition<>(type, EqualityCondition.Mode.EQUAL));
        return admin.getConfigDTO(f).get(0).content();
    }

    @Test
    void anonymityModeHidesUsersBehindTheirGroupAndIsRestoredOnStart() throws Exception {
        // A named database lets the second host block below open the state left by the first.
        String db = Hosts.newDatabase();
        try (ControllerHost host = new ControllerHost(db, "127.0.0.1")) {
            AdminManager admin = host.adminManager;
            assertFalse(admin.getAnonymityMode().isAnonymousModeEnabled());
            admin.addUser(user("alice", "00:00:00:00:00:01"));
            admin.addUser(user("bob", "00:00:00:00:00:02"));
            // The cast is needed because group(...) returns User. This gives bob the group Sales
            // while alice keeps the default "unknown".
            admin.updateUserGroup((UserDTO) user("bob", "00:00:00:00:00:02").group(new UserGroupDTO("Sales", 3)), false);

            admin.enableDisableAnonymityMode(mode(true));
            // Enabling the mode stores this JSON under config type "anonymity".
            assertEquals("{\"anonymitymode\":{\"enabled\":true}}", stored(admin, "anonymity"));
            assertTrue(admin.getAnonymityMode().isAnonymousModeEnabled());
            // Alice's group "unknown" and bob's group Sales become "Anonymous-unknown" and
            // "Anonymous-Sales". Each device's owner is replaced by the anonymous user of that
            // group, so each of those users has one device.
            assertEquals(List.of("Anonymous", "Anonymous-Sales", "Anonymous-unknown", "unknown"),
                    names(host.dataStore.execute(host.queries.createFindUserQuery(null, null))));
            assertEquals("Anonymous-Sales", admin.getEndPointDevices("Anonymous-Sales").get(0).getDeviceOwner().name());
            assertEquals(1, admin.getEndPointDevices("Anonymous-unknown").size());
        }
        try (ControllerHost host = new ControllerHost(db, "127.0.0.1")) {
            AdminManager admin = host.adminManager;
            // This host is new, yet deleting a user is refused with a message string instead of an
            // exception. That shows the mode was read back from the stored config at start.
            assertEquals("Anonymous user deletion is not allowed when Anonymity mode is enabled.", admin.deleteUser("x"));

            admin.enableDisableAnonymityMode(mode(false));
            assertFalse(admin.getAnonymityMode().isAnonymousModeEnabled());
            // After the mode is turned off only "unknown" remains, and it owns both devices, hence
            // the count of 2.
            assertEquals(List.of("unknown"), names(host.dataStore.execute(host.queries.createFindUserQuery(null, null))));
            assertEquals(2, admin.getEndPointDevices("unknown").size());
        }
    }

    @Test
    void externalServerKeysAreStoredReplacedCheckedAndDeleted() throws Exception {
        try (ControllerHost host = Hosts.controller()) {
            AdminManager admin = host.adminManager;
            // Each call adds the server type or replaces its key. The stored JSON keeps a list
            // under "externalServers".
            admin.addorUpdateExternalServerIntegrationInfo(new ExternalServerIntegrationDTO("ClearPass", "key1"));
            assertEquals("{\"externalServers\":[{\"serverType\":\"ClearPass\",\"APIKey\":\"key1\"}]}",
                    stored(admin, "externalServerIntegration"));
            admin.addorUpdateExternalServerIntegrationInfo(new ExternalServerIntegrationDTO("ActiveDirectory", "adkey"));
            admin.addorUpdateExternalServerIntegrationInfo(new ExternalServerIntegrationDTO("ClearPass", "key2"));
            // Replacing ClearPass's key keeps its place at the head of the list, ahead of
            // ActiveDirectory, which was added later.
            assertEquals(List.of("ClearPass:key2", "ActiveDirectory:adkey"), admin.getExternalServerIntegrationInfo()
                    .stream().map(e -> e.serverType() + ":" + e.apiKey()).collect(Collectors.toList()));

            assertTrue(admin.authenticateExternalServerRequest("ClearPass", "key2"));
            // A wrong key for a known server type throws, instead of returning false.
            assertThrows(AuthenticationException.class, () -> admin.authenticateExternalServerRequest("ClearPass", "key1"));

            assertTrue(admin.deleteExternalServerIntegrationInfo("ClearPass"));
            // Once the type is deleted, authenticating returns false instead of throwing, unlike
            // the wrong-key case above.
            assertFalse(admin.authenticateExternalServerRequest("ClearPass", "key2"));
            assertThrows(NotFoundException.class, () -> admin.deleteExternalServerIntegrationInfo("ClearPass"));
            assertTrue(admin.deleteExternalServerIntegrationInfo("ActiveDirectory"));
            // Deleting the last entry makes the getter return null, not an empty list.
            assertNull(admin.getExternalServerIntegrationInfo());
        }
    }

    @Test
    void externalServerKeyRulesAreEnforced() throws Exception {
        try (ControllerHost host = Hosts.controller()) {
            AdminManager admin = host.adminManager;
            // "Radius" is refused as a server type. ClearPass and ActiveDirectory are the types
            // accepted in these tests.
            assertThrows(InvalidParameterException.class, () -> admin.addorUpdateExternalServerIntegrationInfo(
                    new ExternalServerIntegrationDTO("Radius", "key1")));
            assertThrows(InvalidParameterException.class, () -> admin.addorUpdateExternalServerIntegrationInfo(
                    new ExternalServerIntegrationDTO("ClearPass", "bad-key")));
            // The 17-character key is refused while the 16-character one below is accepted, so 16
            // characters passes the length check and 17 does not.
            assertThrows(InvalidParameterException.class, () -> admin.addorUpdateExternalServerIntegrationInfo(
                    new ExternalServerIntegrationDTO("ClearPass", "a234567890123456x")));
            admin.addorUpdateExternalServerIntegrationInfo(new ExternalServerIntegrationDTO("ClearPass", "a234567890123456"));
            assertTrue(admin.authenticateExternalServerRequest("ClearPass", "a234567890123456"));
        }
    }
}

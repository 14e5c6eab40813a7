/*
 * Starts a RemoteHost directory once for the whole class, loaded from directory.ldif with one
 * service account and password, and points LDAP profiles at it. The tests check that only one
 * profile is kept, that a connected profile resolves user groups and connects again after a
 * restart on the same database, and that a wrong password or an unreachable address leaves the
 * profile disconnected. Connection and group resolution happen in the background, so the tests
 * wait on conditions instead of asserting right after each call.
 */
package com.hp.mvisor.adm.admin.impl;

import static com.hp.mvisor.adm.admin.impl.UsersAndDevicesTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.api.NotFoundException;
import com.hp.mvisor.misc.admin.LdapProfileDTO;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.eventlog.EventLogDTO;
import com.hp.udlast.user.QueryProvider;
import com.hp.udlast.user.UserGroupDTO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ControllerHost;
import standin.Hosts;
import standin.RemoteHost;

class LdapProfileTest {
    private static final String DIRECTORY = "127.0.0.2";
    private static final String ACCOUNT = "cn=svc,dc=example,dc=com";
    private static final String CONNECTED = "LDAP profile corp is connected to the Active Directory";
    private static RemoteHost ad;

    @BeforeAll
    static void startDirectory() throws Exception {
        // The directory gets a fresh temporary home for each run of the class.
        Path home = Files.createTempDirectory("ad");
        ad = new RemoteHost(DIRECTORY, ACCOUNT, "Secret123", home,
                Paths.get(LdapProfileTest.class.getResource("/directory.ldif").toURI()));
        ad.start();
    }

    @AfterAll
    static void stopDirectory() throws Exception {
        ad.close();
    }

    /**
     * Sets every connection parameter the profile takes. The name and address are passed in, so
     * tests can vary only the profile name, the address and the password.
     */
    static LdapProfileDTO profile(String name, String address, String password) {
        Map<String, String> params = new HashMap<>();
        params.put(QueryProvider.SERVER_ADDRESS, address);
        params.put(QueryProvider.USER_NAME, ACCOUNT);
        params.put(QueryProvider.PASSWORD, password);
        params.put(QueryProvider.BASE_DN, "dc=example,dc=com");
        params.put(LdapProfileDTO.USER_IP_SYNC, "false");
        params.put(LdapProfileDTO.USER_CACHE_REFRESH_INTERVAL, "1");
        params.put(LdapProfileDTO.SESSION_MONITOR_INTERVAL, "1");
        return new LdapProfileDTO(null, name, params);
    }

    /**
     * Counts the event logs whose message equals the text exactly. The restart test depends on
     * this count, 1 and then 2.
     */
    private static long logged(ControllerHost host, String message) {
        return host.eventLogManager.getAllEventLogs().stream().map(EventLogDTO::getMessage).filter(message::equals).count();
    }

    private static boolean connected(AdminManager admin) {
        return admin.getADServerConnectionProfile("corp").connectionState();
    }

    @Test
    void onlyOneProfileIsAddedUpdatedAndRemoved() throws Exception {
        try (ControllerHost host = Hosts.controller()) {
            AdminManager admin = host.adminManager;
            // The probe is allowed while no profile exists. After "corp" is added, a profile with
            // another name is refused, and adding it throws NotFoundException.
            assertTrue(admin.allowAddingLDAPProfile(profile("corp", DIRECTORY, "x")));
            admin.addADServerConnectionProfile(profile("corp", DIRECTORY, "Secret123"));
            assertFalse(admin.allowAddingLDAPProfile(profile("other", DIRECTORY, "x")));
            assertThrows(NotFoundException.class, () -> admin.addADServerConnectionProfile(profile("other", DIRECTORY, "x")));

            LdapProfileDTO changed = profile("corp", DIRECTORY, "Secret123");
            changed.connectionParam().put(LdapProfileDTO.SESSION_MONITOR_INTERVAL, "5");
            // Adding "corp" again updates it in place, so there is still one profile and its
            // interval changes from 1 to 5.
            admin.addADServerConnectionProfile(changed);
            assertEquals(1, admin.getADServerConnectionProfiles().size());
            assertEquals(5, admin.getADServerConnectionProfile("corp").sessionMonitorInterval());
            assertEquals(DIRECTORY, admin.getADServerConnectionProfile("corp").serverAddress());

            assertEquals("corp", admin.removeLdapProfile("corp").profileName());
            assertTrue(admin.getADServerConnectionProfiles().isEmpty());
            assertThrows(NotFoundException.class, () -> admin.removeLdapProfile("corp"));
            // After removal, both removing again and reading the profile throw NotFoundException.
            assertThrows(NotFoundException.class, () -> admin.getADServerConnectionProfile("corp"));
        }
    }

    @Test
    void connectedProfileResolvesGroupsAndIsRestoredOnStart() throws Exception {
        String db = Hosts.newDatabase();
        try (ControllerHost host = new ControllerHost(db, "127.0.0.1")) {
            AdminManager admin = host.adminManager;
            admin.addADServerConnectionProfile(profile("corp", DIRECTORY, "Secret123"));
            // The connection is made in the background, so the test waits on connectionState. The
            // log check then makes sure the connected message was written exactly once.
            Hosts.await(() -> connected(admin), 40000);
            Hosts.await(() -> logged(host, CONNECTED) == 1, 5000);
            assertEquals("Engineering", admin.getPrimaryGroup("alice").groupName());

            admin.addUser(user("alice", "00:00:00:00:00:01"));
            // A new user's group starts as "unknown" and is replaced later from the directory, so
            // the test waits for Engineering.
            Hosts.await(() -> admin.getUser("alice").group().groupName().equals("Engineering"), 10000);

            admin.addUser(user("bob", "00:00:00:00:00:02"));
            // Forces bob's group to "Old". Only the explicit synchronizeGroup call afterwards
            // brings it back to the directory's "Domain Users".
            admin.updateUserGroup((UserDTO) user("bob", "00:00:00:00:00:02").group(new UserGroupDTO("Old", -1)), false);
            Hosts.await(() -> admin.getUser("bob").group().groupName().equals("Old"), 10000);
            admin.synchronizeGroup();
            Hosts.await(() -> admin.getUser("bob").group().groupName().equals("Domain Users"), 10000);
        }
        try (ControllerHost host = new ControllerHost(db, "127.0.0.1")) {
            // A count of 2 means the first host's message is still stored in the database and the
            // restarted host connected again on its own and logged once more.
            Hosts.await(() -> logged(host, CONNECTED) == 2, 40000);
            assertTrue(connected(host.adminManager));
        }
    }

    @Test
    void refusedAccountAndUnreachableDirectoryAreDisconnected() throws Exception {
        try (ControllerHost host = Hosts.controller()) {
            AdminManager admin = host.adminManager;
            // The wrong password is refused by the directory. The same disconnected message is
            // logged, and group lookups return null.
            admin.addADServerConnectionProfile(profile("corp", DIRECTORY, "wrong"));
            Hosts.await(() -> logged(host, "LDAP profile corp is disconnected from the Active Directory") > 0, 40000);
            assertFalse(connected(admin));
            assertNull(admin.getPrimaryGroup("alice"));
        }
        try (ControllerHost host = Hosts.controller()) {
            host.adminManager.addADServerConnectionProfile(profile("corp", "127.0.0.9", "Secret123"));
            Hosts.await(() -> logged(host, "LDAP profile corp is disconnected from the Active Directory") > 0, 40000);
            assertNull(host.adminManager.getPrimaryGroup("alice"));
        }
    }
}

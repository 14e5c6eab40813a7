package com.hp.mvisor.adm.admin.impl;

import static com.hp.mvisor.adm.admin.impl.UsersAndDevicesTest.device;
import static com.hp.mvisor.adm.admin.impl.UsersAndDevicesTest.user;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hp.mvisor.misc.admin.LdapProfileDTO;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;
import com.hp.mvisor.misc.endpoint.EndpointEvent;
import com.hp.udlast.user.QueryProvider;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ControllerHost;
import standin.Hosts;
import standin.RemoteHost;

class UserIpResolutionTest {
    /**
     * Bind DN of the service account, used both as the RemoteHost login and as the profile's user
     * name.
     */
    private static final String SVC = "cn=svc,dc=example,dc=com";

    @TempDir
    Path home;

    @Test
    void deviceOfUnknownGetsTheUserTheAdHostReportsForItsAddress() throws Exception {
        // CSV login records: a type line, a header, then one row mapping alice in domain EXAMPLE
        // to 127.0.1.21. The file sits in mvisor under the temporary folder.
        Path csv = home.resolve("mvisor/loginip.csv");
        Files.createDirectories(csv.getParent());
        Files.writeString(csv, "#TYPE System.Management.Automation.PSCustomObject\n\"UserName\",\"Domain\",\"IpAddress\"\n"
                + "\"alice\",\"EXAMPLE\",\"127.0.1.21\"\n");
        Path ldif = Paths.get(getClass().getResource("/directory.ldif").toURI());
        // A CopyOnWriteArrayList because listener calls may come from another thread while the
        // test thread reads the list.
        List<EndpointEvent> events = new CopyOnWriteArrayList<>();
        try (RemoteHost ad = new RemoteHost("127.0.0.3", SVC, "Secret123", home, ldif);
                ControllerHost host = Hosts.controller()) {
            ad.start();
            AdminManager admin = host.adminManager;
            admin.addListener(events::add);
            // a device added by hand has no address; deleting its user leaves it with unknown
            admin.addUser(user("olga", "00:11:22:33:44:20"));
            admin.deleteUser("olga");
            admin.addorUpdateUser(user("unknown", "00:11:22:33:44:21"), TrackUserEventType.USER_REQUEST_CONTROLLER,
                    device("127.0.1.21", 0, null));

            // On the stand-in the Windows commands fail: the code's fallbacks run and the cycle goes on.
            admin.addADServerConnectionProfile(new LdapProfileDTO(null, "corp", Map.of(
                    QueryProvider.SERVER_ADDRESS, "127.0.0.3", QueryProvider.USER_NAME, SVC,
                    QueryProvider.PASSWORD, "Secret123", QueryProvider.BASE_DN, "dc=example,dc=com",
                    LdapProfileDTO.USER_IP_SYNC, "true", LdapProfileDTO.USER_CACHE_REFRESH_INTERVAL, "1",
                    LdapProfileDTO.SESSION_MONITOR_INTERVAL, "1")));
            // Allows up to 90 seconds for the sync cycle, whose intervals are set to 1, to post
            // USER_DEVICE_ADDED for alice.
            Hosts.await(() -> events.stream().anyMatch(e -> e.type() == TrackUserEventType.USER_DEVICE_ADDED
                    && e.user() != null && "alice".equals(e.user().name())), 90000);
            // alice now owns the address from the CSV, and her group comes from the directory
            // data.
            assertEquals("127.0.1.21", admin.getEndPointDevices("alice").get(0).ip().toString());
            assertEquals("Engineering", admin.getUser("alice").group().groupName());
            // unknown keeps exactly one device, the one left when olga was deleted.
            assertEquals("00:11:22:33:44:20", admin.getEndPointDevices("unknown").get(0).mac().toString());
            assertEquals(1, admin.getEndPointDevices("unknown").size());
            // The parser script bundled beside UserResolver must appear byte for byte in mvisor
            // under the temporary folder.
            try (InputStream script = UserResolver.class.getResourceAsStream("LoginEventParser.ps1")) {
                assertArrayEquals(script.readAllBytes(), Files.readAllBytes(home.resolve("mvisor/LoginEventParser.ps1")));
            }
        }
    }
}

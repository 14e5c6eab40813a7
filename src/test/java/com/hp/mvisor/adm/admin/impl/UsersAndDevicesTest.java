/*
 * Exercises the admin manager's bookkeeping of users and devices on a fresh controller per test.
 * It covers adding, importing, grouping, deleting and logging off users, and the events listeners
 * receive. Each test gets its own ControllerHost in start and closes it in stop. One listener
 * collects every EndpointEvent into a list, which tests clear before the step they check. Devices
 * that lose their owner end up under unknown. user and device are static so other tests in the
 * package build inputs the same way.
 */
package com.hp.mvisor.adm.admin.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mvisor.adm.node.EndpointListener;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.endpoint.EndpointEvent;
import com.hp.mvisor.misc.eventlog.EventLogDTO;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.SegmentId;
import com.hp.udlast.user.UserGroupDTO;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.VlanId;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ControllerHost;
import standin.Hosts;

class UsersAndDevicesTest {
    private static final String MAC1 = "00:11:22:33:44:01";
    private static final String MAC2 = "00:11:22:33:44:02";

    private ControllerHost host;
    private AdminManager admin;
    /**
     * A CopyOnWriteArrayList so events delivered from other threads can be read while they are
     * being added.
     */
    private final List<EndpointEvent> events = new CopyOnWriteArrayList<>();
    /**
     * One listener instance is kept in a field so resolveUserPostsToListenersUntilRemoved can
     * remove that same reference.
     */
    private final EndpointListener listener = events::add;

    @BeforeEach
    void start() throws Exception {
        host = Hosts.controller();
        admin = host.adminManager;
        admin.addListener(listener);
    }

    @AfterEach
    void stop() throws Exception {
        host.close();
    }

    /**
     * The cast is needed because the result of the name and mac chain is not typed as UserDTO.
     */
    static UserDTO user(String name, String mac) {
        return (UserDTO) new UserDTO().name(name).mac(MacAddress.valueOf(mac));
    }

    /**
     * Builds a device with only address, VLAN and node type set. The MAC comes from the UserDTO
     * passed alongside it.
     */
    static EndpointDevice device(String ip, int vlan, String nodeType) {
        EndpointDevice ep = new EndpointDevice();
        ep.setIpAddr(IpAddress.valueOf(ip));
        ep.setVlan(vlan);
        ep.setNodeType(nodeType);
        return ep;
    }

    /**
     * MACs of the owner's devices, in the order getEndPointDevices returns them.
     */
    private List<String> macs(String owner) {
        return admin.getEndPointDevices(owner).stream().map(d -> d.mac().toString()).collect(Collectors.toList());
    }

    /**
     * Matches a message at any severity, and a null list counts as no match.
     */
    private boolean logged(String message) {
        List<EventLogDTO> logs = host.eventLogManager.getAllEventLogs();
        return logs != null && logs.stream().anyMatch(l -> l.getMessage().equals(message));
    }

    @Test
    void addUserStoresUserAndDeviceAndLogsThroughTheEventService() throws Exception {
        admin.addUser(user("alice", MAC1));
        assertEquals("alice", admin.getUser("alice").name());
        assertEquals(List.of(MAC1), macs("alice"));
        // The log entries appear asynchronously, so they are polled. The first expected message
        // ends in a space and carries no name.
        Hosts.await(() -> logged("Successfully added the user ") && logged("Successfully added the MAC address " + MAC1), 5000);
    }

    @Test
    void requestsLearnAndUpdateTheDeviceWithoutAddingTheUserTwice() throws Exception {
        // Three requests for bob: the second reuses MAC1 and updates that device, and the third
        // adds MAC2. MAC1 keeps the first request's address and VLAN and gains only the printer
        // node type. The REST fingerprint gives the new device its own address and type.
        admin.addorUpdateUser(user("bob", MAC1), TrackUserEventType.USER_REQUEST_CONTROLLER, device("127.0.1.5", 7, null));
        admin.addorUpdateUser(user("bob", MAC1), TrackUserEventType.USER_REQUEST_FINGERPRINT, device("127.0.1.9", 9, "printer"));
        admin.addorUpdateUser(user("bob", MAC2), TrackUserEventType.USER_REQUEST_FINGERPRINT_REST, device("127.0.1.6", 0, "phone"));

        // Three requests still leave a single user.
        assertEquals(List.of("bob"), admin.getAllUsers().stream().map(User::name).collect(Collectors.toList()));
        EndpointDevice first = admin.getEndPointDevices("bob").get(0);
        assertEquals("127.0.1.5", first.ip().toString());
        assertEquals(7, first.getVlan());
        assertEquals("printer", first.nodeType());
        EndpointDevice second = admin.getEndPointDevices("bob").get(1);
        assertEquals("phone", second.nodeType());
        assertEquals("127.0.1.6", second.ip().toString());
    }

    @Test
    void usersAreFoundByNameAndGroupAndGroupsAreListed() throws Exception {
        admin.addUser(user("carol", MAC1));
        admin.addUser(user("dave", MAC2));
        // Moves dave into Sales. carol stays in unknown, the group her user was added with.
        admin.updateUserGroup((UserDTO) user("dave", MAC2).group(new UserGroupDTO("Sales", 7)), false);

        assertNull(admin.getUser("nobody"));
        assertEquals("Sales", admin.getUser("dave").group().groupName());
        assertEquals(List.of("carol"), admin.getUserByGroups("unknown").stream().map(User::name).collect(Collectors.toList()));
        assertEquals(2, admin.getAllUsers().size());
        // Sorted so the check does not depend on the order getGroups returns.
        assertEquals(List.of("Sales", "unknown"),
                admin.getGroups().stream().map(g -> g.groupName()).sorted().collect(Collectors.toList()));
    }

    @Test
    void importUsersSkipsBadNamesAndMacs() throws Exception {
        // A header row, then three rows: erin is valid, bad/name has a slash in the name, and
        // frank has a MAC that does not parse. Only erin is stored, and the rejected rows do not
        // stop the import.
        String csv = "name,mac\nerin," + MAC1 + "\nbad/name," + MAC2 + "\nfrank,not-a-mac\n";
        admin.importUsers(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("erin"), admin.getAllUsers().stream().map(User::name).collect(Collectors.toList()));
        assertEquals(List.of(MAC1), macs("erin"));
    }

    @Test
    void deleteUserIsRefusedInACaptureSessionAndGivesDevicesToUnknown() throws Exception {
        admin.addUser(user("gina", MAC1));
        // The id is read from the stored user so the capture-session row can point at it.
        long id = (Long) ((UserDTO) admin.getUser("gina")).getId().getValue();
        // Links gina to capture session s1 with a direct row, so deleteUser meets a user in use.
        Hosts.sql(host, "INSERT INTO monitored_users (tap_config, user_id) VALUES ('s1', " + id + ")");
        // While the link exists, deletion returns an error text instead of null and the user stays
        // in s1.
        assertEquals("User is configured in capture session.", admin.deleteUser("gina"));
        assertEquals(1, admin.getMoniteredUser("s1").size());

        Hosts.sql(host, "DELETE FROM monitored_users");
        // null means success. gina's device then belongs to unknown, and a second delete answers
        // User not found.
        assertNull(admin.deleteUser("gina"));
        assertNull(admin.getUser("gina"));
        assertEquals(List.of(MAC1), macs("unknown"));
        assertEquals("User not found", admin.deleteUser("gina"));
    }

    @Test
    void deleteDeviceKeepsUserUntilItsLastDevice() throws Exception {
        // Adding the same name twice with different MACs gives hank two devices, not a second
        // user.
        admin.addUser(user("hank", MAC1));
        admin.addUser(user("hank", MAC2));
        // Deleting one MAC moves that device to unknown and keeps the user. Deleting the last MAC
        // removes the user too.
        assertNull(admin.deleteUser("hank", MAC1));
        assertEquals(List.of(MAC2), macs("hank"));
        assertEquals(List.of(MAC1), macs("unknown"));
        assertNull(admin.deleteUser("hank", MAC2));
        assertNull(admin.getUser("hank"));
    }

    @Test
    void logoffFindsTheNodeAndTellsListenersTheDeviceIsRemoved() throws Exception {
        admin.addorUpdateUser(user("ivy", MAC1), TrackUserEventType.USER_REQUEST_CONTROLLER, device("127.0.1.5", 7, null));
        host.nodes.add(new Node(MacAddress.valueOf(MAC1), IpAddress.valueOf("127.0.1.5"),
                SegmentId.valueOf(VlanId.valueOf(7)), new Node.Location("switch-9", 1L)));
        events.clear();

        // A MAC ivy does not own gives false and no event. The owned MAC gives true and exactly
        // one USER_DEVICE_REMOVED carrying the node's switch id.
        assertFalse(admin.logoffUser("ivy", MAC2));
        assertTrue(admin.logoffUser("ivy", MAC1));
        assertEquals(1, events.size());
        assertEquals(TrackUserEventType.USER_DEVICE_REMOVED, events.get(0).type());
        assertEquals("ivy", events.get(0).user().name());
        assertEquals("switch-9", events.get(0).device().seenOnSwitchId());
    }

    @Test
    void resolveUserPostsToListenersUntilRemoved() throws Exception {
        admin.addUser(user("jack", MAC1));
        EndpointDevice ep = admin.getEndPointDevices("jack").get(0);
        events.clear();
        // With a real owner, resolveUser posts an event naming that owner.
        admin.resolveUser(ep, TrackUserEventType.USER_DEVICE_ADDED);
        assertEquals("jack", events.get(0).user().name());

        // With the unknown user as owner, resolveUser posts an event with no user, and the device
        // then appears under Anonymous.
        ep.setDeviceOwner(admin.getUser("unknown"));
        admin.resolveUser(ep, TrackUserEventType.USER_DEVICE_ADDED);
        assertNull(events.get(1).user());
        assertEquals(List.of(MAC1), macs("Anonymous"));

        // After removeListener, the same call reaches no listener, so the list stays empty.
        admin.removeListener(listener);
        events.clear();
        admin.resolveUser(ep, TrackUserEventType.USER_DEVICE_ADDED);
        assertTrue(events.isEmpty());
    }

    @Test
    void aRestRequestForAKnownDeviceTellsListenersOnce() throws Exception {
        // Repeating addUser for a known user and MAC posts a single USER_DEVICE_ADDED and still
        // leaves one device.
        admin.addUser(user("kate", MAC1));
        events.clear();
        admin.addUser(user("kate", MAC1));
        assertEquals(1, events.size());
        assertEquals(TrackUserEventType.USER_DEVICE_ADDED, events.get(0).type());
        assertEquals(List.of(MAC1), macs("kate"));
    }
}

/*
 * Checks AdminManager's handling of layer-7 applications, operators and SNMP profiles against a
 * fresh ControllerHost made before each test and closed after it. Counts are checked against what
 * the controller has at start: adding one new app gives 12 and importing two gives 13, so both
 * imply 11 apps already present. Apps referenced by a capture session are made by writing a
 * monitor_configs row straight into the database.
 */
package com.hp.mvisor.adm.admin.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.api.NotFoundException;
import com.hp.mvisor.misc.admin.L7AppDTO;
import com.hp.mvisor.misc.admin.OperatorDTO;
import com.hp.mvisor.misc.admin.SnmpProfile;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.snmp.command.SnmpConnectionConfiguration;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ControllerHost;
import standin.Hosts;

class AppsOperatorsSnmpTest {
    private ControllerHost host;
    private AdminManager admin;

    @BeforeEach
    void start() throws Exception {
        host = Hosts.controller();
        admin = host.adminManager;
    }

    @AfterEach
    void stop() throws Exception {
        host.close();
    }

    /**
     * Builds an app that is not default, with an IPv4 network protocol and the given transport
     * protocol and port.
     */
    private static L7AppDTO app(String name, IpProtocol protocol, String port) {
        return new L7AppDTO(name, false).port(PortNumber.valueOf(port)).networkProtocol(EthernetType.IPv4)
                .transportProtocol(protocol);
    }

    /**
     * Looks up the app's stored numeric id and inserts a monitor_configs row pointing at it. This
     * puts the app in use by a capture session without running a session.
     */
    private void inCaptureSession(String app) throws Exception {
        long id = (Long) ((L7AppDTO) admin.getL7App(app)).getId().getValue();
        Hosts.sql(host, "INSERT INTO monitor_configs (app_id) VALUES (" + id + ")");
    }

    @Test
    void addL7AppAddsThenUpdates() {
        admin.addL7App(app("Game", IpProtocol.UDP, "7777"));
        // The same name a second time updates the row instead of adding one, so the port becomes
        // 8888 and the count stays at 12.
        admin.addL7App(app("Game", IpProtocol.TCP, "8888"));
        assertEquals("8888", admin.getL7App("Game").port().toString());
        assertEquals(IpProtocol.TCP, admin.getL7App("Game").transportProtocol());
        assertEquals(12, admin.getAllL7Apps().size());
    }

    @Test
    void l7AppChangesAreRefusedForDefaultProtocolAndCaptureSessions() throws Exception {
        // Changing HTTP's transport protocol is refused, but changing only its port on TCP, at the
        // next line, is accepted.
        assertThrows(UnsupportedOperationException.class, () -> admin.addL7App(app("HTTP", IpProtocol.UDP, "80")));
        admin.addL7App(app("HTTP", IpProtocol.TCP, "8080"));
        assertEquals("8080", admin.getL7App("HTTP").port().toString());

        admin.addL7App(app("Game", IpProtocol.UDP, "7777"));
        inCaptureSession("Game");
        // Once the app is in a capture session, both updating it and removing it are refused.
        assertThrows(UnsupportedOperationException.class, () -> admin.addL7App(app("Game", IpProtocol.UDP, "1")));
        assertThrows(UnsupportedOperationException.class, () -> admin.removeL7App("Game"));
    }

    @Test
    void removeL7AppRefusesDefaultAndUnknown() {
        admin.addL7App(app("Game", IpProtocol.UDP, "7777"));
        assertEquals("Game", admin.removeL7App("Game").name());
        assertNull(admin.getL7App("Game"));
        // Removing an unknown app throws UnsupportedOperationException, the same type as removing
        // the protected HTTP app.
        assertThrows(UnsupportedOperationException.class, () -> admin.removeL7App("Game"));
        assertThrows(UnsupportedOperationException.class, () -> admin.removeL7App("HTTP"));
        assertNotNull(admin.getL7App("HTTP"));
    }

    @Test
    void importL7AppsAddsEachRow() throws Exception {
        // The first row is a header. Each later row gives a name, a transport protocol and a port,
        // and each becomes a non-default app.
        String csv = "name,protocol,port\nChat,TCP,5222\nVoice,UDP,5060\n";
        admin.importL7Apps(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        assertEquals(IpProtocol.UDP, admin.getL7App("Voice").transportProtocol());
        assertFalse(admin.getL7App("Chat").isDefault());
        assertEquals(13, host.dataStore.execute(host.queries.createFindApplicationQuery(null, null)).size());
    }

    @Test
    void operatorsAreAddedUpdatedAndRemoved() {
        OperatorDTO op = new OperatorDTO("ops", false);
        op.folderLocation("/data/a");
        op.machineIp(IpAddress.valueOf("127.0.0.5"));
        admin.addOperator(op);
        op.folderLocation("/data/b");
        // Adding an operator that already exists with the same name updates it, so the count stays
        // at 2: the operator present at start plus "ops".
        admin.addOperator(op);
        assertEquals("/data/b", admin.getOperator("ops").folderLocation());
        assertEquals(2, admin.getAllOperators().size());

        assertEquals("ops", admin.removeOperator("ops").name());
        assertNull(admin.getOperator("ops"));
        // Removing an unknown operator throws NotFoundException. Removing "sdn", which this test
        // never added, is refused with UnsupportedOperationException.
        assertThrows(NotFoundException.class, () -> admin.removeOperator("ops"));
        assertThrows(UnsupportedOperationException.class, () -> admin.removeOperator("sdn"));
    }

    @Test
    void snmpProfilesAreKeptAndDefaultIsNotRemoved() {
        SnmpProfile p = SnmpProfile.createSnmpV1V2Profile("lab", SnmpConnectionConfiguration.forSnmpV2(1000, 1), "r", "w");
        admin.addSnmpProfile(p);
        assertEquals(p, admin.getSnmpProfile("lab"));
        // Gives 2, the profile present at start plus "lab". The getter returns an object equal to
        // the one added.
        assertEquals(2, admin.getAllSnmpProfiles().size());
        assertEquals(p, admin.removeSnmpProfile("lab"));
        assertThrows(NotFoundException.class, () -> admin.removeSnmpProfile("lab"));
        // Removing an unknown profile throws NotFoundException, while removing "Default" is
        // refused with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> admin.removeSnmpProfile("Default"));
    }
}

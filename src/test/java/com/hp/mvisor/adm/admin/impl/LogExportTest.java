package com.hp.mvisor.adm.admin.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mvisor.misc.Crypto;
import com.hp.mvisor.misc.eventlog.EventLogDTO;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.util.ip.IpAddress;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ControllerHost;
import standin.Hosts;
import standin.RemoteHost;

class LogExportTest {
    /**
     * Folder where the export must leave NetworkVisualizerlog.zip and from which its intermediate
     * zips and folder must be gone afterwards.
     */
    private static final String NV = "/opt/sdn/virgo/work/nv/";
    /**
     * Agent folder on the controller: logs holds the local destination's log and conf holds the
     * script that is run on a remote destination.
     */
    private static final String AGENT = "/opt/sdn/networkvisualizer/agent/";

    /**
     * JUnit creates and removes this folder. It is also handed to the RemoteHost as its folder,
     * and remote.log is written there for the destination's script to zip.
     */
    @TempDir
    Path home;
    /** What this test made outside its temporary folder, parents first. */
    private final List<Path> created = new ArrayList<>();

    /**
     * The key property is cleared first so later tests do not see this key. Tracked paths are then
     * deleted newest first, so each file goes before its folder. deleteIfExists fails on a folder
     * that is not empty, and such a folder is left in place.
     */
    @AfterEach
    void removeOwnFiles() {
        System.clearProperty(Crypto.KEY_PROPERTY);
        for (int i = created.size() - 1; i >= 0; i--) {
            try {
                Files.deleteIfExists(created.get(i));
            } catch (IOException e) {
                // a folder that now holds files of others stays
            }
        }
    }

    /**
     * Walks up to the nearest existing ancestor and records the missing folders on the way back
     * down, so parents are listed before children. A folder that already exists is never recorded
     * and so is never deleted. Example: if /opt exists and /opt/sdn/virgo/work/nv does not, it
     * records sdn, virgo, work and nv in that order.
     */
    private void track(Path dir) {
        if (!Files.exists(dir)) {
            track(dir.getParent());
            created.add(dir);
        }
    }

    /**
     * track must run before createDirectories: once the folders exist, track would record nothing.
     * The file itself is recorded last, after its folders.
     */
    private void write(String file, String text) throws IOException {
        Path p = Paths.get(file);
        track(p.getParent());
        Files.createDirectories(p.getParent());
        created.add(Files.writeString(p, text));
    }

    /**
     * Returns Base64 of a 12-byte random IV followed by the GCM output, which is the ciphertext
     * plus a 16-byte tag from the 128-bit tag length. For "agentpw", 7 bytes, the buffer holds 12
     * + 7 + 16 = 35 bytes.
     */
    private static String encrypt(byte[] key, String secret) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = c.doFinal(secret.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
    }

    /**
     * True when the event log holds a WARN entry with exactly this message. A null list from
     * getAllEventLogs counts as no match.
     */
    private static boolean warned(ControllerHost host, String message) {
        List<EventLogDTO> logs = host.eventLogManager.getAllEventLogs();
        return logs != null && logs.stream().anyMatch(l -> l.getSeverity() == EventLogSeverity.WARN
                && l.getMessage().equals(message));
    }

    @Test
    void exportZipsControllerAndConnectedDestinationsAndWarnsOfTheOthers() throws Exception {
        // Sixteen random bytes make an AES-128 key. Its Base64 form goes into the property, and
        // the same key encrypts the a4 row's password below.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        System.setProperty(Crypto.KEY_PROPERTY, Base64.getEncoder().encodeToString(key));
        write(AGENT + "logs/agent.log", "local destination");
        write("/opt/sdn/virgo/serviceability/logs/controller.log", "controller");
        // the destination's script, run there with sudo: zips its log into /tmp/nvAgentLog/<ip>.zip
        write(AGENT + "conf/agentzip.sh", "#!/bin/sh\nmkdir -p /tmp/nvAgentLog && \"" + System.getProperty("java.home")
                + "/bin/jar\" cfM /tmp/nvAgentLog/$1.zip remote.log\n");
        // The destination's script zips remote.log by a relative name, so the file must sit in the
        // folder given to the RemoteHost.
        Files.writeString(home.resolve("remote.log"), "remote destination");
        // The script creates /tmp/nvAgentLog and 127.0.0.4.zip outside write, so both are recorded
        // here by hand for removal.
        track(Paths.get("/tmp/nvAgentLog"));
        created.add(Paths.get("/tmp/nvAgentLog/127.0.0.4.zip"));

        try (RemoteHost agent = new RemoteHost("127.0.0.4", "nv", "agentpw", home, null);
                ControllerHost host = Hosts.controller()) {
            agent.start();
            AdminManager admin = host.adminManager;
            String rows = String.join(",", "('self', '127.0.0.1', 'nv', 'x', 'connected')",
                    "('a4', '127.0.0.4', 'nv', '" + encrypt(key, "agentpw") + "', 'connected')",
                    "('a5', '127.0.0.5', 'nv', 'not-encrypted', 'connected')",
                    "('a6', '127.0.0.6', 'nv', 'x', 'disconnected')");
            Hosts.sql(host, "INSERT INTO agents (name, ip, username, password, status) VALUES " + rows);

            // The controller address list must hold only 127.0.0.1. The zip later shows that
            // address's log is taken from the local agent folder.
            assertEquals(Set.of(IpAddress.valueOf("127.0.0.1")), admin.getControllerIPs());
            assertTrue(admin.exportLog());
            Set<String> entries = new TreeSet<>();
            // Directory entries are skipped so only files are compared, and the TreeSet makes
            // entry order irrelevant.
            try (ZipFile zip = new ZipFile(NV + "NetworkVisualizerlog.zip")) {
                zip.stream().filter(e -> !e.isDirectory()).map(ZipEntry::getName).forEach(entries::add);
            }
            assertEquals(Set.of("agentlogs/127.0.0.1/agent.log", "agentlogs/127.0.0.4/remote.log",
                    "controllerLogs/controller.log"), entries);
            // The per-destination zips, the controller zip and the consolidation folder are
            // intermediates that must be removed once the final zip exists.
            for (String temp : List.of("127.0.0.1.zip", "127.0.0.4.zip", "controllerLog.zip", "NetworkVisualizerConsolidatedLog")) {
                assertFalse(Files.exists(Paths.get(NV + temp)), temp);
            }
            // The warnings are polled for up to 5 seconds because they may reach the event log
            // after exportLog returns.
            Hosts.await(() -> warned(host, "Unable to export logs from destination 127.0.0.6")
                    && warned(host, "Due to authentication error, unable to export logs from destination 127.0.0.5"), 5000);
        }
    }
}

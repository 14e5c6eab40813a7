/*
 * Tests the event log manager against a fresh controller database per test. It covers posting, the
 * filtered finders, deletion, paging and the purge configuration. Rows are inserted through the
 * host's data store with createAddEventLogQuery, so tests choose their timestamps. Results of
 * postEventLog are polled because they may be stored after the call returns. The purge test checks
 * that a one-day period removes only the older row, and that a second submission replaces the
 * stored configuration rather than adding one.
 */
package com.hp.mvisor.adm.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.admin.dao.model.ConfigFilter;
import com.hp.mvisor.common.admin.EventlogConfig;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.admin.EventlogConfigDTO;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogDTO;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.mvisor.misc.eventlog.EventLogSortKey;
import com.hp.util.Page;
import com.hp.util.PageRequest;
import com.hp.util.SortSpecification;
import com.hp.util.filter.EqualityCondition;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ControllerHost;
import standin.Hosts;

class EventLogManagerTest {
    private static final EventLogArea CONF = EventLogArea.CONFIGURATION;
    private static final EventLogArea DEST = EventLogArea.DESTINATION;

    private ControllerHost host;
    private EventLogManager logs;

    @BeforeEach
    void start() throws Exception {
        host = Hosts.controller();
        logs = host.eventLogManager;
    }

    @AfterEach
    void stop() throws Exception {
        host.close();
    }

    /**
     * Inserts a row with an exact timestamp. The row exists as soon as execute returns, so no wait
     * is needed.
     */
    private void add(long time, String msg, EventLogArea area, EventLogSeverity sev) throws Exception {
        host.dataStore.execute(host.queries.createAddEventLogQuery(new EventLogDTO(time, msg, sev, area)));
    }

    /**
     * Messages are sorted and joined, so "bc" means exactly b and c, in any stored order.
     */
    private static String messages(List<EventLogDTO> list) {
        return list.stream().map(EventLogDTO::getMessage).sorted().collect(Collectors.joining());
    }

    /**
     * Builds submitted settings: the period in days, as the purge message "older than 1 days"
     * shows for 1, the enabled flag, and the frequency.
     */
    private static EventlogConfig config(int period, boolean enabled, int frequency) {
        EventlogConfigDTO c = new EventlogConfigDTO();
        c.period(period);
        c.isEnabled(enabled);
        c.frequency(frequency);
        return c;
    }

    /**
     * Reads the stored eventlog configuration rows directly. Checked exceptions become test
     * failures so the method can sit inside assertions.
     */
    private List<ConfigDTO> storedConfigs() {
        ConfigFilter f = new ConfigFilter();
        f.setConfigTypeCondition(new EqualityCondition<>("eventlog", EqualityCondition.Mode.EQUAL));
        try {
            return host.dataStore.execute(host.queries.createFindConfigQuery(f, null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void postedEventLogsAreStoredInBothForms() throws Exception {
        logs.postEventLog("plain", EventLogSeverity.INFO, CONF);
        // The monitor form also stores the capture name, the monitor state, and the failed and
        // succeeded poll counts, here 2 and 5.
        logs.postEventLog("monitor", EventLogSeverity.WARN, DEST, "cap1", MonitorState.TUNNELDOWN, 2, 5);
        // Both posts finish asynchronously, and the wait ends once both rows exist.
        Hosts.await(() -> logs.getAllEventLogs().size() == 2, 5000);
        EventLogDTO m = logs.getEventLogsBySeverity(EventLogSeverity.WARN).get(0);
        assertEquals("cap1", m.getMonitorName());
        assertEquals(MonitorState.TUNNELDOWN, m.getMonitorState());
        assertEquals(2, m.getPollFailedCount());
        assertEquals(5, m.getPollSucceededCount());
    }

    @Test
    void findersSelectByAreaSeverityAndTime() throws Exception {
        // Times 100 to 400 with mixed areas and severities. getEventLogsIn includes both ends: 200
        // to 300 gives b and c. The before-time finder excludes its bound, so DEST before 300
        // gives only b. The after-time finder includes it, so DEST after 300 gives c.
        add(100, "a", CONF, EventLogSeverity.INFO);
        add(200, "b", DEST, EventLogSeverity.INFO);
        add(300, "c", DEST, EventLogSeverity.ERROR);
        add(400, "d", CONF, EventLogSeverity.ERROR);
        assertEquals("bc", messages(logs.getEventLogsByArea(DEST)));
        assertEquals("cd", messages(logs.getEventLogsBySeverity(EventLogSeverity.ERROR)));
        assertEquals("c", messages(logs.getEventLogsByAreaAndSeverity(DEST, EventLogSeverity.ERROR)));
        assertEquals("bc", messages(logs.getEventLogsIn(200L, 300L)));
        assertEquals("b", messages(logs.getEventLogsByAreaAndBeforeTime(DEST, 300L)));
        assertEquals("c", messages(logs.getEventLogsByAreaAndAfterTime(DEST, 300L)));
    }

    @Test
    void deleteAndFindAPage() throws Exception {
        add(100, "a", CONF, EventLogSeverity.INFO);
        add(200, "b", DEST, EventLogSeverity.INFO);
        add(300, "c", DEST, EventLogSeverity.ERROR);
        // The id belongs to the only DEST INFO row, b.
        String id = logs.getEventLogsByAreaAndSeverity(DEST, EventLogSeverity.INFO).get(0).getId().toString();
        // null reports success. A non-numeric id also yields null, and the page total of 3 later
        // shows nothing else was deleted.
        assertNull(logs.deleteEventLog(id));
        assertEquals("ac", messages(logs.getAllEventLogs()));
        assertNull(logs.deleteEventLog("not-a-number"));

        add(400, "d", CONF, EventLogSeverity.ERROR);
        SortSpecification<EventLogSortKey> newestFirst = new SortSpecification<EventLogSortKey>()
                .addSortComponent(EventLogSortKey.TIMESTAMP, SortSpecification.SortOrder.DESCENDING);
        // Page 0 of size 2, newest first, over a, c and d gives d then c. The total counts all
        // three rows, not only the page.
        Page<EventLogDTO> page = logs.find(null, newestFirst, new PageRequest(0, 2));
        assertEquals(List.of("d", "c"), page.getData().stream().map(EventLogDTO::getMessage).collect(Collectors.toList()));
        assertEquals(3, page.getTotalRecordCount());
    }

    @Test
    void purgeConfigurationIsStoredOnceAndPurgesAtOnce() throws Exception {
        // Defaults before any submission: disabled, with frequency 0.
        assertFalse(logs.getEventlogConfig().isEnabled());
        assertEquals(0, logs.getEventlogConfig().frequency());

        long day = TimeUnit.DAYS.toMillis(1);
        long now = System.currentTimeMillis();
        // One row a minute older than a day and one a minute newer, so a one-day period removes
        // exactly the first.
        add(now - day - 60000, "old", CONF, EventLogSeverity.INFO);
        add(now - day + 60000, "recent", CONF, EventLogSeverity.INFO);
        // Enabling purges at once rather than after the frequency. The purge is detected by the
        // Deleted message it logs.
        logs.submitEventlogConfig(config(1, true, 60));
        Hosts.await(() -> logs.getAllEventLogs().stream().anyMatch(l -> l.getMessage().startsWith("Deleted 1 event log(s) older than 1 days")), 5000);
        // The manager's own Deleted and Success entries are filtered out before checking that only
        // recent remains.
        assertEquals("recent", messages(logs.getAllEventLogs().stream()
                .filter(l -> !l.getMessage().startsWith("Deleted") && !l.getMessage().startsWith("Success"))
                .collect(Collectors.toList())));

        // A second submission must update the single eventlog row. The stored content is JSON
        // under the eventlog key with period, enabled and frequency.
        logs.submitEventlogConfig(config(5, false, 30));
        assertEquals(1, storedConfigs().size());
        assertEquals("{\"eventlog\":{\"period\":5,\"enabled\":false,\"frequency\":30}}", storedConfigs().get(0).content());
        assertEquals(30, logs.getEventlogConfig().frequency());
        assertFalse(logs.getEventlogConfig().isEnabled());
    }

    @Test
    void aFailedConfigurationReadIsReportedAsAnError() throws Exception {
        // Renaming the table makes every configuration query fail. Both the getter and submit
        // report that failure as IllegalStateException.
        Hosts.sql(host, "ALTER TABLE configurations RENAME TO configurations_gone");
        assertThrows(IllegalStateException.class, logs::getEventlogConfig);
        assertThrows(IllegalStateException.class, () -> logs.submitEventlogConfig(config(1, true, 60)));
    }
}

/*
 * Tests the query factory directly against its own data store on a fresh database per test, with
 * no controller. Setup inserts four event logs out of time order: c at 30, a at 10, d at 40 and b
 * at 20. Results without a sort keep insertion order, and find joins messages in result order, so
 * "cadb" is the insertion order. The tests cover equality, comparison, interval and string
 * conditions, sorting with paging, and delete by filter returning its count.
 */
package com.hp.mvisor.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hp.admin.dao.model.UserFilter;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogDTO;
import com.hp.mvisor.misc.eventlog.EventLogFilter;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.mvisor.misc.eventlog.EventLogSortKey;
import com.hp.util.Interval;
import com.hp.util.Page;
import com.hp.util.PageRequest;
import com.hp.util.SortSpecification;
import com.hp.util.filter.ComparableCondition;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.IntervalCondition;
import com.hp.util.filter.StringCondition;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Hosts;

class MvQueryManagerTest {
    /**
     * activate in open gives the store a new in-memory database URL, and deactivate in close
     * releases it.
     */
    private final MvDataStoreManager store = new MvDataStoreManager();
    private final MvQueryManager queries = new MvQueryManager();

    @BeforeEach
    void open() throws Exception {
        store.activate(Map.of(MvDataStoreManager.DB_URL, Hosts.newDatabase()));
        // times 10..40: b and d are destination errors
        add(30, "c", EventLogArea.CONFIGURATION, EventLogSeverity.INFO);
        add(10, "a", EventLogArea.CONFIGURATION, EventLogSeverity.WARN);
        add(40, "d", EventLogArea.DESTINATION, EventLogSeverity.ERROR);
        add(20, "b", EventLogArea.DESTINATION, EventLogSeverity.ERROR);
    }

    @AfterEach
    void close() throws Exception {
        store.deactivate();
    }

    private void add(long time, String msg, EventLogArea area, EventLogSeverity sev) throws Exception {
        store.execute(queries.createAddEventLogQuery(new EventLogDTO(time, msg, sev, area)));
    }

    private String find(EventLogFilter filter) throws Exception {
        return messages(store.execute(queries.createFindEventLogQuery(filter, null)));
    }

    /**
     * Unlike the manager test, messages are not sorted, so result order matters.
     */
    private static String messages(List<EventLogDTO> logs) {
        return logs.stream().map(EventLogDTO::getMessage).collect(Collectors.joining());
    }

    /**
     * A filter on event time alone. For example, 30 with LESS_THAN selects a at 10 and b at 20.
     */
    private static EventLogFilter time(long t, ComparableCondition.Mode mode) {
        EventLogFilter f = new EventLogFilter();
        f.setEventTimeComparableCondition(new ComparableCondition<Long>(t, mode));
        return f;
    }

    @Test
    void eachConditionKindSelectsItsRows() throws Exception {
        // With no filter and no sort, rows come back in insertion order.
        assertEquals("cadb", find(null));

        EventLogFilter area = new EventLogFilter();
        area.setEventLogAreaEqualityCondition(new EqualityCondition<>(EventLogArea.DESTINATION, EqualityCondition.Mode.EQUAL));
        assertEquals("db", find(area));
        // UNEQUAL selects the rows whose area is not DESTINATION.
        area.setEventLogAreaEqualityCondition(new EqualityCondition<>(EventLogArea.DESTINATION, EqualityCondition.Mode.UNEQUAL));
        assertEquals("ca", find(area));

        assertEquals("ab", find(time(30, ComparableCondition.Mode.LESS_THAN)));
        assertEquals("cab", find(time(30, ComparableCondition.Mode.LESS_THAN_OR_EQUAL_TO)));
        assertEquals("cd", find(time(30, ComparableCondition.Mode.GREATER_THAN_OR_EQUAL_TO)));

        EventLogFilter interval = new EventLogFilter();
        // The closed interval from 20 to 30 includes both ends: b at 20 and c at 30, returned in
        // insertion order c then b.
        interval.setTimestampCondition(new IntervalCondition<Long>(Interval.createClosed(20L, 30L), IntervalCondition.Mode.IN));
        assertEquals("cb", find(interval));

        // This bare database holds no seeded users. EQUAL on the name finds alice, and UNEQUAL
        // finds bob alone.
        store.execute(queries.createAddUserQuery((UserDTO) new UserDTO().name("alice")));
        store.execute(queries.createAddUserQuery((UserDTO) new UserDTO().name("bob")));
        UserFilter users = new UserFilter();
        users.setUserNameCondition(new StringCondition("alice", StringCondition.Mode.EQUAL));
        assertEquals("alice", store.execute(queries.createFindUserQuery(users, null)).get(0).name());
        users.setUserNameCondition(new StringCondition("alice", StringCondition.Mode.UNEQUAL));
        List<UserDTO> others = store.execute(queries.createFindUserQuery(users, null));
        assertEquals(1, others.size());
        assertEquals("bob", others.get(0).name());
    }

    @Test
    void findAndPageOrderBySortSpecification() throws Exception {
        // Area descending, then time ascending, puts the destination rows b at 20 and d at 40
        // ahead of a at 10 and c at 30.
        SortSpecification<EventLogSortKey> sort = new SortSpecification<EventLogSortKey>()
                .addSortComponent(EventLogSortKey.AREA, SortSpecification.SortOrder.DESCENDING)
                .addSortComponent(EventLogSortKey.TIMESTAMP, SortSpecification.SortOrder.ASCENDING);
        assertEquals("bdac", messages(store.execute(queries.createFindEventLogQuery(null, sort))));

        // PageRequest(1, 3) is the second page of three rows, so only the fourth row, c, is on it,
        // while the total still counts all four.
        Page<EventLogDTO> page = store.execute(queries.createGetPageEventLogQuery(null, sort, new PageRequest(1, 3)));
        assertEquals("c", messages(page.getData()));
        assertEquals(4, page.getTotalRecordCount());
    }

    @Test
    void deleteByFilterReturnsTheCount() throws Exception {
        // Times at or below 20 match a and b. The query returns 2 as a Long, and c and d remain.
        assertEquals(2L, store.execute(queries.createDeleteEventLogQuery(time(20, ComparableCondition.Mode.LESS_THAN_OR_EQUAL_TO))));
        assertEquals("cd", find(null));
    }
}

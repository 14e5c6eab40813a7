/*
 * Collects up to four optional conditions for choosing event logs: two on time, one on area and
 * one on severity. Each condition has a getter and a setter, and the fields start as null.
 */
package com.hp.mvisor.misc.eventlog;

import com.hp.util.filter.ComparableCondition;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.IntervalCondition;

/**
 * Conditions an event log must meet; a condition not set matches every event log.
 */
public class EventLogFilter {
    /**
     * A comparison condition on event time, kept separately from the interval condition in
     * timestampCondition.
     */
    private ComparableCondition<Long> eventTimeComparableCondition;
    /**
     * An interval condition over the timestamp. It is separate from the comparison condition, so a
     * filter can hold both.
     */
    private IntervalCondition<Long> timestampCondition;
    private EqualityCondition<EventLogArea> eventLogAreaEqualityCondition;
    private EqualityCondition<EventLogSeverity> eventLogSeverityEqualityCondition;

    public ComparableCondition<Long> getEventTimeComparableCondition() {
        return eventTimeComparableCondition;
    }

    /**
     * The setters do not check their argument, so passing null clears a condition.
     */
    public void setEventTimeComparableCondition(ComparableCondition<Long> condition) {
        this.eventTimeComparableCondition = condition;
    }

    public IntervalCondition<Long> getTimestampCondition() {
        return timestampCondition;
    }

    public void setTimestampCondition(IntervalCondition<Long> condition) {
        this.timestampCondition = condition;
    }

    public EqualityCondition<EventLogArea> getEventLogAreaEqualityCondition() {
        return eventLogAreaEqualityCondition;
    }

    public void setEventLogAreaEqualityCondition(EqualityCondition<EventLogArea> condition) {
        this.eventLogAreaEqualityCondition = condition;
    }

    public EqualityCondition<EventLogSeverity> getEventLogSeverityEqualityCondition() {
        return eventLogSeverityEqualityCondition;
    }

    /**
     * A condition of EQUAL mode, as the tests build for config types, selects one severity.
     */
    public void setEventLogSeverityEqualityCondition(EqualityCondition<EventLogSeverity> condition) {
        this.eventLogSeverityEqualityCondition = condition;
    }
}

package com.hp.mvisor.misc.eventlog;

/**
 * The event log columns a page can be ordered by.
 */
public enum EventLogSortKey {
    TIMESTAMP,
    MESSAGE,
    SEVERITY,
    AREA
}

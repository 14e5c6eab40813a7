package com.hp.mvisor.misc.eventlog;

/**
 * Severity of an event log.
 */
public enum EventLogSeverity {
    INFO,
    WARN,
    ERROR
}

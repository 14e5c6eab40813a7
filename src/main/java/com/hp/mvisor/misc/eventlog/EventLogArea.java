package com.hp.mvisor.misc.eventlog;

/**
 * The part of the application an event log is about.
 */
public enum EventLogArea {
    CONFIGURATION,
    DESTINATION
}

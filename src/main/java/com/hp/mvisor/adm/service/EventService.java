package com.hp.mvisor.adm.service;

import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;

/**
 * Posts event logs to be stored.
 */
public interface EventService {

    void postEventLog(String msg, EventLogSeverity sev, EventLogArea area);
}

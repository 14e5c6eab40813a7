package com.hp.mvisor.adm.service.impl;

import com.hp.mvisor.misc.eventlog.EventLogDTO;

/**
 * This class is used to store an event log through the manager.
 **/
public class EventLogProcessor implements Runnable {

    /**
     * Holds one event log; run stores it through the manager on the worker thread.
     */
    private EventLogManager logMgr;
    private EventLogDTO eventlog;

    public EventLogProcessor(EventLogManager mgr, EventLogDTO e) {
        logMgr = mgr;
        eventlog = e;

    }


    @Override
    public void run() {
        logMgr.storeEventLog(eventlog);

    }
}

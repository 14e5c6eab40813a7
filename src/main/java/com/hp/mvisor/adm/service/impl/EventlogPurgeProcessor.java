package com.hp.mvisor.adm.service.impl;

/**
 * This class is used to process the Eventlog scheduled periodic purging
 **/
public class EventlogPurgeProcessor  implements Runnable {

    /**
     * Retention in days is fixed at construction; rescheduling creates a new instance for new
     * values.
     */
    private EventLogManager logMgr;
    private int period;

    public EventlogPurgeProcessor(EventLogManager mgr,int days) {
        logMgr = mgr;
        period = days;

    }

    @Override
    public void run() {
        logMgr.scheduledDeleteEventLog(period);

    }

}

package com.hp.mvisor.common.admin;

/**
 * Event log purging: retention in days, whether enabled, minutes between purges.
 */
public interface EventlogConfig {

    int period();

    boolean isEnabled();

    int frequency();
}

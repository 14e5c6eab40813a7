/*
 * Carries the event log purge settings as plain fields bound by Jackson through their
 * @JsonProperty names and served through the EventlogConfig getters. Each setter shares its
 * getter's name and takes the new value; fields never set stay 0 or false.
 */
package com.hp.mvisor.misc.admin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.hp.mvisor.common.admin.EventlogConfig;

/**
 * Event log purging, stored as {"eventlog":{"period":...,"enabled":...,"frequency":...}}.
 */
@JsonRootName("eventlog")
public class EventlogConfigDTO implements EventlogConfig {
    @JsonProperty("period")
    private int period;
    @JsonProperty("enabled")
    private boolean enabled;
    @JsonProperty("frequency")
    private int frequency;

    @Override
    public int period() {
        return period;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int frequency() {
        return frequency;
    }

    public void period(int period) {
        this.period = period;
    }

    public void isEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void frequency(int frequency) {
        this.frequency = frequency;
    }
}

package com.hp.mvisor.misc.config;

import com.hp.api.Id;

/**
 * A capture session's configuration, as stored by the capture manager.
 */
public class DefaultMonitorConfig {
    private final Id<DefaultMonitorConfig, Long> id;

    public DefaultMonitorConfig(Id<DefaultMonitorConfig, Long> id) {
        this.id = id;
    }
}

package com.hp.mvisor.misc.config;

import com.hp.mvisor.misc.endpoint.EndpointDevice;

/**
 * A user monitored by a capture session, with the device monitored (null for all its
 * devices), as stored by the capture manager.
 */
public class MonitoredUsersDTO {
    private final EndpointDevice endPointDevice;

    public MonitoredUsersDTO(EndpointDevice endPointDevice) {
        this.endPointDevice = endPointDevice;
    }

    public EndpointDevice endPointDevice() {
        return endPointDevice;
    }
}

package com.hp.mvisor.misc.endpoint;

import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;

/**
 * A device added to, or removed from, its user.
 */
public interface EndpointEvent {

    /**
     * @return the device's user, or null when it is not known
     */
    User user();

    EndpointDevice device();

    TrackUserEventType type();
}

/*
 * Carries one user, one device and one event type, set once in the constructor and never changed.
 * The type is a TrackUserEventType, which can name the source of a change or whether a device was
 * added or removed.
 */
package com.hp.mvisor.misc.endpoint;

import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;

/**
 * An endpoint event.
 */
public class EndpointContext implements EndpointEvent {
    private final User user;
    private final EndpointDevice device;
    private final TrackUserEventType type;

    /**
     * Does not check its arguments. The interface allows a null user when the user is not known.
     */
    public EndpointContext(User user, EndpointDevice device, TrackUserEventType type) {
        this.user = user;
        this.device = device;
        this.type = type;
    }

    @Override
    public User user() {
        return user;
    }

    @Override
    public EndpointDevice device() {
        return device;
    }

    @Override
    public TrackUserEventType type() {
        return type;
    }
}

package com.hp.mvisor.misc.endpoint;

/**
 * Classifies the traffic of users and their devices.
 */
public interface ClassifierService {

    /**
     * Where a user or device change comes from, or what happened to a device.
     */
    enum TrackUserEventType {
        USER_REQUEST_REST,
        USER_REQUEST_FINGERPRINT,
        USER_REQUEST_CONTROLLER,
        USER_REQUEST_FINGERPRINT_REST,
        USER_DEVICE_ADDED,
        USER_DEVICE_REMOVED
    }
}

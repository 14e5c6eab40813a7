package com.hp.mvisor.common.config;

/**
 * State of a capture session.
 */
public enum MonitorState {
    INACTIVE,
    TUNNELDOWN
}

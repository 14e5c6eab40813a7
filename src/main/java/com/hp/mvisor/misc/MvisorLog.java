/*
 * Each constant looks up its named SLF4J logger once, at enum initialization, and getLogger
 * returns that instance.
 */
package com.hp.mvisor.misc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's loggers, one per area.
 */
public enum MvisorLog {
    ADMIN("mvisor.admin"),
    GENERAL("mvisor.general");

    private final Logger logger;

    MvisorLog(String name) {
        logger = LoggerFactory.getLogger(name);
    }

    public Logger getLogger() {
        return logger;
    }
}

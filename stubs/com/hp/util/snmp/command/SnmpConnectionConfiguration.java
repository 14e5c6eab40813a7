/*
 * Stand-in for the controller platform's SNMP connection settings.
 */
package com.hp.util.snmp.command;

public final class SnmpConnectionConfiguration {
    private final int timeout;
    private final int retries;

    private SnmpConnectionConfiguration(int timeout, int retries) {
        this.timeout = timeout;
        this.retries = retries;
    }

    /**
     * @param timeout milliseconds to wait for an answer
     * @param retries tries after the first
     */
    public static SnmpConnectionConfiguration forSnmpV2(int timeout, int retries) {
        return new SnmpConnectionConfiguration(timeout, retries);
    }
}

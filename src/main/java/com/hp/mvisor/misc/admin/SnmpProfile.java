/*
 * Holds an SNMP profile's name, its connection configuration and its read and write communities,
 * all final. A profile can only be made through the static factory.
 */
package com.hp.mvisor.misc.admin;

import com.hp.util.snmp.command.SnmpConnectionConfiguration;

/**
 * An SNMP profile: connection settings and communities.
 */
public class SnmpProfile {
    private final String name;
    private final SnmpConnectionConfiguration connectionConfiguration;
    private final String readCommunity;
    private final String writeCommunity;

    /**
     * The constructor is private, so the factory methods are the only way to create a profile.
     */
    private SnmpProfile(String name, SnmpConnectionConfiguration connectionConfiguration,
                        String readCommunity, String writeCommunity) {
        this.name = name;
        this.connectionConfiguration = connectionConfiguration;
        this.readCommunity = readCommunity;
        this.writeCommunity = writeCommunity;
    }

    /**
     * Passes the four values through unchanged and does no checks, so null or empty communities
     * are kept as given.
     */
    public static SnmpProfile createSnmpV1V2Profile(String name, SnmpConnectionConfiguration connectionConfiguration,
                                                    String readCommunity, String writeCommunity) {
        return new SnmpProfile(name, connectionConfiguration, readCommunity, writeCommunity);
    }

    /**
     * Of the four fields, name is the only one with an accessor.
     */
    public String name() {
        return name;
    }
}

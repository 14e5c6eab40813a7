/*
 * Holds one agent's name, IP, username, password and status. Every field is final and set once by
 * the constructor, so an instance cannot be changed.
 */
package com.hp.mvisor.misc.agent;

import com.hp.util.ip.IpAddress;

/**
 * A destination (agent) as stored by the destination manager; the password is stored
 * encrypted.
 */
public class DefaultAgent {
    private final String name;
    private final IpAddress ip;
    private final String username;
    private final String password;
    private final String status;

    /**
     * Stores each argument exactly as given, with no checks. Null values are kept and later
     * returned by the accessors.
     */
    public DefaultAgent(String name, IpAddress ip, String username, String password, String status) {
        this.name = name;
        this.ip = ip;
        this.username = username;
        this.password = password;
        this.status = status;
    }

    public String name() {
        return name;
    }

    public IpAddress ip() {
        return ip;
    }

    public String username() {
        return username;
    }

    /**
     * Returns the value passed to the constructor. The constructor does no encryption itself.
     */
    public String password() {
        return password;
    }

    public String status() {
        return status;
    }
}

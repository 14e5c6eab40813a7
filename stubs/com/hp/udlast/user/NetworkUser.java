/*
 * Stand-in for the user-directory client's user: its name and primary group.
 */
package com.hp.udlast.user;

public class NetworkUser {
    private final String name;
    private final UserGroup primaryGroup;

    public NetworkUser(String name, UserGroup primaryGroup) {
        this.name = name;
        this.primaryGroup = primaryGroup;
    }

    public String name() {
        return name;
    }

    public UserGroup primaryGroup() {
        return primaryGroup;
    }
}

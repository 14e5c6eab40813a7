/*
 * Holds a stored user's id, name, MAC address and group. The name, MAC and group setters return
 * this so that calls can be chained. Before any group is set, the group is a placeholder.
 */
package com.hp.mvisor.misc.admin;

import com.hp.api.Id;
import com.hp.mvisor.common.admin.User;
import com.hp.udlast.user.UserGroup;
import com.hp.udlast.user.UserGroupDTO;
import com.hp.util.ip.MacAddress;

/**
 * A stored user; a new one belongs to the group {@code unknown} until its group is resolved.
 */
public class UserDTO implements User {
    private Id<UserDTO, Long> id;
    private String name;
    private MacAddress mac;
    /**
     * Each new instance starts in a group named "unknown" with number -1 and keeps it until
     * group(UserGroup) replaces it.
     */
    private UserGroup group = new UserGroupDTO("unknown", -1);

    public UserDTO() {
    }

    public UserDTO(Id<UserDTO, Long> id) {
        this.id = id;
    }

    public Id<UserDTO, Long> getId() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public MacAddress mac() {
        return mac;
    }

    @Override
    public UserGroup group() {
        return group;
    }

    /**
     * Returns this, so calls such as name(...).mac(...) can be chained on one object.
     */
    @Override
    public User name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public User mac(MacAddress mac) {
        this.mac = mac;
        return this;
    }

    public User group(UserGroup group) {
        this.group = group;
        return this;
    }
}

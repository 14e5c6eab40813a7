/*
 * Stand-in for the user-directory client's group value: a name and the directory's group id
 * (its primaryGroupToken; -1 when not known). Groups are equal by name.
 */
package com.hp.udlast.user;

public class UserGroupDTO implements UserGroup {
    private final String name;
    private final int id;

    public UserGroupDTO(String name, int id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String groupName() {
        return name;
    }

    public int groupId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserGroup && name.equals(((UserGroup) o).groupName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Stand-in for the user-directory client's group type.
 */
package com.hp.udlast.user;

public interface UserGroup {
    String groupName();
}

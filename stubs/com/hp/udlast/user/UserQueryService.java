/*
 * Stand-in for the user-directory client's query service.
 */
package com.hp.udlast.user;

import java.util.Set;

public interface UserQueryService {

    /**
     * @return the user with its primary group
     */
    NetworkUser getUserDetails(String name) throws ConnectionFailureException;

    Set<UserGroup> getGroups() throws ConnectionFailureException;
}

package com.hp.mvisor.common.admin;

import java.util.Map;

/**
 * A connection profile for an Active Directory server.
 */
public interface LdapConnection {

    String profileName();

    /**
     * @return the parameters the directory client connects with
     */
    Map<String, String> connectionParam();

    String serverAddress();

    String userName();

    String password();

    boolean isUserIpSync();

    /**
     * @return minutes between refreshes of the user-IP cache
     */
    int userCacheRefreshInterval();

    /**
     * @return minutes between connectivity checks
     */
    int sessionMonitorInterval();

    boolean connectionState();

    void connectionState(boolean connected);
}

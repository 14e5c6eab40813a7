/*
 * Wraps an Active Directory profile's id, name and map of connection parameters, and answers the
 * other LdapConnection getters from that map, except the connection state, which lives only in
 * this object.
 */
package com.hp.mvisor.misc.admin;

import com.hp.api.Id;
import com.hp.mvisor.common.admin.LdapConnection;
import com.hp.udlast.user.QueryProvider;

import java.util.Map;

/**
 * A stored Active Directory profile. Its connection parameters hold the server address,
 * account, password and base DN the directory client connects with, and this profile's own
 * settings under the keys below.
 */
public class LdapProfileDTO implements LdapConnection {
    public static final String USER_IP_SYNC = "userIpSync";
    public static final String USER_CACHE_REFRESH_INTERVAL = "userCacheRefreshInterval";
    public static final String SESSION_MONITOR_INTERVAL = "sessionMonitorInterval";

    private final Id<LdapProfileDTO, Long> id;
    private final String profileName;
    /**
     * Stored as passed in, so later changes to the caller's map show in every getter, and
     * connectionParam returns this same map.
     */
    private final Map<String, String> connectionParam;
    /**
     * Starts false and changes only through connectionState(boolean).
     */
    private boolean connected;

    public LdapProfileDTO(Id<LdapProfileDTO, Long> id, String profileName, Map<String, String> connectionParam) {
        this.id = id;
        this.profileName = profileName;
        this.connectionParam = connectionParam;
    }

    public Id<LdapProfileDTO, Long> getId() {
        return id;
    }

    @Override
    public String profileName() {
        return profileName;
    }

    @Override
    public Map<String, String> connectionParam() {
        return connectionParam;
    }

    @Override
    public String serverAddress() {
        return connectionParam.get(QueryProvider.SERVER_ADDRESS);
    }

    @Override
    public String userName() {
        return connectionParam.get(QueryProvider.USER_NAME);
    }

    @Override
    public String password() {
        return connectionParam.get(QueryProvider.PASSWORD);
    }

    @Override
    public boolean isUserIpSync() {
        // A missing key gives null, which Boolean.parseBoolean reads as false; only true, in any
        // letter case, turns sync on.
        return Boolean.parseBoolean(connectionParam.get(USER_IP_SYNC));
    }

    @Override
    public int userCacheRefreshInterval() {
        // Unlike the flag above, a missing or non-numeric value makes Integer.parseInt throw
        // NumberFormatException, so both interval keys must hold whole numbers.
        return Integer.parseInt(connectionParam.get(USER_CACHE_REFRESH_INTERVAL));
    }

    @Override
    public int sessionMonitorInterval() {
        return Integer.parseInt(connectionParam.get(SESSION_MONITOR_INTERVAL));
    }

    @Override
    public boolean connectionState() {
        return connected;
    }

    @Override
    public void connectionState(boolean connected) {
        this.connected = connected;
    }
}

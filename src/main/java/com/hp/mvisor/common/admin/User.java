package com.hp.mvisor.common.admin;

import com.hp.udlast.user.UserGroup;
import com.hp.util.ip.MacAddress;

/**
 * A network user: name, MAC address and group.
 */
public interface User {

    String name();

    MacAddress mac();

    UserGroup group();

    User name(String name);

    User mac(MacAddress mac);
}

/*
 * Stand-in for the controller's information about one controller of the team.
 */
package com.hp.sdn.system;

import com.hp.util.ip.IpAddress;

public interface SystemInformation {

    enum Role { LEADER, MEMBER }

    Role role();

    IpAddress address();
}

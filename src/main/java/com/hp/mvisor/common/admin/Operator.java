package com.hp.mvisor.common.admin;

import com.hp.util.ip.IpAddress;

/**
 * An operator: a machine and folder that captures are delivered to.
 */
public interface Operator {

    String name();

    boolean isDefault();

    String folderLocation();

    IpAddress machineIp();

    void name(String name);

    void folderLocation(String folderLocation);

    void machineIp(IpAddress machineIp);
}

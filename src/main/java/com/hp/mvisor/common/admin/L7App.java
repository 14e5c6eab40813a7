package com.hp.mvisor.common.admin;

import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;

/**
 * A layer 7 application: name, protocols and port.
 */
public interface L7App {

    String name();

    boolean isDefault();

    PortNumber port();

    EthernetType networkProtocol();

    IpProtocol transportProtocol();
}

/*
 * Holds one layer 7 application: a name and default flag fixed at construction, an optional id,
 * and a port, network protocol and transport protocol set afterwards.
 */
package com.hp.mvisor.misc.admin;

import com.hp.api.Id;
import com.hp.mvisor.common.admin.L7App;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;

/**
 * A stored layer 7 application.
 */
public class L7AppDTO implements L7App {
    private Id<L7AppDTO, Long> id;
    private final String name;
    private final boolean isDefault;
    private PortNumber port;
    private EthernetType networkProtocol;
    private IpProtocol transportProtocol;

    /**
     * Leaves the id null; the three-argument form also sets it.
     */
    public L7AppDTO(String name, boolean isDefault) {
        this.name = name;
        this.isDefault = isDefault;
    }

    public L7AppDTO(String name, boolean isDefault, Id<L7AppDTO, Long> id) {
        this(name, isDefault);
        this.id = id;
    }

    public Id<L7AppDTO, Long> getId() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public PortNumber port() {
        return port;
    }

    @Override
    public EthernetType networkProtocol() {
        return networkProtocol;
    }

    @Override
    public IpProtocol transportProtocol() {
        return transportProtocol;
    }

    /**
     * Each setter returns this so calls chain, as in new L7AppDTO(name,
     * false).port(p).transportProtocol(t); a value never set reads back as null.
     */
    public L7AppDTO port(PortNumber port) {
        this.port = port;
        return this;
    }

    public L7AppDTO networkProtocol(EthernetType networkProtocol) {
        this.networkProtocol = networkProtocol;
        return this;
    }

    public L7AppDTO transportProtocol(IpProtocol transportProtocol) {
        this.transportProtocol = transportProtocol;
        return this;
    }
}

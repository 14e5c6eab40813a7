/*
 * Holds a device's identity (id, MAC, IP, VLAN, node type), its owner, and the switch and port
 * where it was last seen. All fields except id can be changed through setters.
 */
package com.hp.mvisor.misc.endpoint;

import com.hp.api.Id;
import com.hp.mvisor.common.admin.User;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * A user's device, and the switch it was last seen on.
 */
public class EndpointDevice {
    /**
     * Stays null when the no-argument constructor is used.
     */
    private Id<EndpointDevice, Long> id;
    private User deviceOwner;
    private MacAddress mac;
    private IpAddress ip;
    /**
     * As an int, the VLAN defaults to 0 until setVlan is called.
     */
    private int vlan;
    private String nodeType;
    private String seenOnSwitchId;
    /**
     * Written only by setSeenOnSwitchId, together with the switch id, so the two values always
     * come from the same call.
     */
    private int seenOnPort;

    public EndpointDevice() {
    }

    public EndpointDevice(Id<EndpointDevice, Long> id) {
        this.id = id;
    }

    public Id<EndpointDevice, Long> getId() {
        return id;
    }

    public User getDeviceOwner() {
        return deviceOwner;
    }

    public void setDeviceOwner(User deviceOwner) {
        this.deviceOwner = deviceOwner;
    }

    public MacAddress mac() {
        return mac;
    }

    public void setMac(MacAddress mac) {
        this.mac = mac;
    }

    public IpAddress ip() {
        return ip;
    }

    /**
     * The setter is named setIpAddr while the getter is ip(). Both work on the same field.
     */
    public void setIpAddr(IpAddress ip) {
        this.ip = ip;
    }

    public int getVlan() {
        return vlan;
    }

    public void setVlan(int vlan) {
        this.vlan = vlan;
    }

    public String nodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String seenOnSwitchId() {
        return seenOnSwitchId;
    }

    /**
     * Sets the switch and the port in one call, so a device is never left with a new switch and an
     * old port.
     */
    public void setSeenOnSwitchId(String switchId, int port) {
        this.seenOnSwitchId = switchId;
        this.seenOnPort = port;
    }
}

/*
 * Stand-in for the controller platform's IP address type (v4 and v6): only the members
 * this project calls.
 */
package com.hp.util.ip;

import java.net.InetAddress;
import java.net.Inet4Address;
import java.net.UnknownHostException;

public final class IpAddress {

    public enum Family { IPv4, IPv6 }

    private final InetAddress address;

    private IpAddress(InetAddress address) {
        this.address = address;
    }

    public static IpAddress valueOf(InetAddress address) {
        return new IpAddress(address);
    }

    /**
     * Parses a numeric address; host names are refused.
     */
    public static IpAddress valueOf(String text) {
        String s = text.trim();
        if (s.isEmpty() || !s.matches("[0-9a-fA-F.:%]+")) {
            throw new IllegalArgumentException("Invalid IP address: " + text);
        }
        try {
            return new IpAddress(InetAddress.getByName(s));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Invalid IP address: " + text, e);
        }
    }

    public Family getFamily() {
        return address instanceof Inet4Address ? Family.IPv4 : Family.IPv6;
    }

    public boolean isLoopback() {
        return address.isLoopbackAddress();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && address.equals(((IpAddress) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return address.getHostAddress();
    }
}

/*
 * Stand-in for the controller platform's MAC address type.
 */
package com.hp.util.ip;

public final class MacAddress {

    public static final MacAddress BROADCAST = valueOf("ff:ff:ff:ff:ff:ff");

    private final String text;

    private MacAddress(String text) {
        this.text = text;
    }

    /**
     * Parses six hex octets separated by colons or dashes.
     */
    public static MacAddress valueOf(String text) {
        String s = text.trim().toLowerCase().replace('-', ':');
        if (!s.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}")) {
            throw new IllegalArgumentException("Invalid MAC address: " + text);
        }
        return new MacAddress(s);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && text.equals(((MacAddress) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}

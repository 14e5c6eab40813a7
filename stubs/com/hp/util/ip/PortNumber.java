/*
 * Stand-in for the controller platform's transport port number type.
 */
package com.hp.util.ip;

public final class PortNumber {
    private final int port;

    private PortNumber(int port) {
        this.port = port;
    }

    public static PortNumber valueOf(String text) {
        int p = Integer.parseInt(text.trim());
        if (p < 0 || p > 65535) {
            throw new IllegalArgumentException("Invalid port number: " + text);
        }
        return new PortNumber(p);
    }

    public int toInt() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PortNumber && port == ((PortNumber) o).port;
    }

    @Override
    public int hashCode() {
        return port;
    }

    @Override
    public String toString() {
        return String.valueOf(port);
    }
}

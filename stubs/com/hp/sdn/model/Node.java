/*
 * Stand-in for the controller's end node: its MAC and IP addresses, segment and where it
 * was last seen (switch and time).
 */
package com.hp.sdn.model;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

public final class Node {

    public static final class Location {
        private final String elementId;
        private final long ts;

        public Location(String elementId, long ts) {
            this.elementId = elementId;
            this.ts = ts;
        }

        public String elementId() {
            return elementId;
        }

        public long ts() {
            return ts;
        }

        @Override
        public String toString() {
            return elementId;
        }
    }

    private final MacAddress mac;
    private final IpAddress ip;
    private final SegmentId segmentId;
    private final Location location;

    public Node(MacAddress mac, IpAddress ip, SegmentId segmentId, Location location) {
        this.mac = mac;
        this.ip = ip;
        this.segmentId = segmentId;
        this.location = location;
    }

    public MacAddress mac() {
        return mac;
    }

    public IpAddress ip() {
        return ip;
    }

    public SegmentId segmentId() {
        return segmentId;
    }

    public Location location() {
        return location;
    }
}

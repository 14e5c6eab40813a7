/*
 * Stand-in for the controller's network segment id (here a VLAN).
 */
package com.hp.sdn.model;

import com.hp.util.ip.VlanId;

public final class SegmentId {
    private final VlanId vlan;

    private SegmentId(VlanId vlan) {
        this.vlan = vlan;
    }

    public static SegmentId valueOf(VlanId vlan) {
        return new SegmentId(vlan);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SegmentId && vlan.equals(((SegmentId) o).vlan);
    }

    @Override
    public int hashCode() {
        return vlan.hashCode();
    }
}

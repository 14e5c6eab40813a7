/*
 * Stand-in for the controller platform's VLAN id type.
 */
package com.hp.util.ip;

public final class VlanId {
    private final int id;

    private VlanId(int id) {
        this.id = id;
    }

    public static VlanId valueOf(int id) {
        if (id < 0 || id > 4095) {
            throw new IllegalArgumentException("Invalid VLAN id: " + id);
        }
        return new VlanId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VlanId && id == ((VlanId) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}

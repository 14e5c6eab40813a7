/*
 * Stand-in for the controller platform's typed identifier: a value that identifies an
 * object of type T.
 */
package com.hp.api;

import java.io.Serializable;

public final class Id<T, I extends Serializable> {
    private final I value;

    private Id(I value) {
        this.value = value;
    }

    public static <T, I extends Serializable> Id<T, I> valueOf(I value) {
        return new Id<T, I>(value);
    }

    public I getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && value.equals(((Id<?, ?>) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

/*
 * Stand-in for the controller platform's equality condition of a query filter.
 */
package com.hp.util.filter;

public class EqualityCondition<T> {

    public enum Mode { EQUAL, UNEQUAL }

    private final T value;
    private final Mode mode;

    public EqualityCondition(T value, Mode mode) {
        this.value = value;
        this.mode = mode;
    }

    public T getValue() {
        return value;
    }

    public Mode getMode() {
        return mode;
    }
}

/*
 * Stand-in for the controller platform's comparison condition of a query filter.
 */
package com.hp.util.filter;

public class ComparableCondition<T extends Comparable<T>> {

    public enum Mode { LESS_THAN, LESS_THAN_OR_EQUAL_TO, GREATER_THAN_OR_EQUAL_TO }

    private final T value;
    private final Mode mode;

    public ComparableCondition(T value, Mode mode) {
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

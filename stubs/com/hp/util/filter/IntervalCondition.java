/*
 * Stand-in for the controller platform's interval condition of a query filter.
 */
package com.hp.util.filter;

import com.hp.util.Interval;

public class IntervalCondition<T extends Comparable<T>> {

    public enum Mode { IN }

    private final Interval<T> value;
    private final Mode mode;

    public IntervalCondition(Interval<T> value, Mode mode) {
        this.value = value;
        this.mode = mode;
    }

    public Interval<T> getValue() {
        return value;
    }

    public Mode getMode() {
        return mode;
    }
}

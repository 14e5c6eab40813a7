/*
 * Stand-in for the controller platform's string condition of a query filter.
 */
package com.hp.util.filter;

public class StringCondition {

    public enum Mode { EQUAL, UNEQUAL }

    private final String value;
    private final Mode mode;

    public StringCondition(String value, Mode mode) {
        this.value = value;
        this.mode = mode;
    }

    public String getValue() {
        return value;
    }

    public Mode getMode() {
        return mode;
    }
}

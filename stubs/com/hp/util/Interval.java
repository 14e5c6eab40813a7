/*
 * Stand-in for the controller platform's interval type: only closed intervals are used.
 */
package com.hp.util;

public final class Interval<T extends Comparable<T>> {
    private final T left;
    private final T right;

    private Interval(T left, T right) {
        this.left = left;
        this.right = right;
    }

    /**
     * [left, right]: both ends included.
     */
    public static <T extends Comparable<T>> Interval<T> createClosed(T left, T right) {
        return new Interval<T>(left, right);
    }

    public T getLeftEndpoint() {
        return left;
    }

    public T getRightEndpoint() {
        return right;
    }
}

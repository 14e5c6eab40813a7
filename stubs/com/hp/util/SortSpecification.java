/*
 * Stand-in for the controller platform's sort specification: keys in order of precedence,
 * each ascending or descending.
 */
package com.hp.util;

import java.util.ArrayList;
import java.util.List;

public final class SortSpecification<T> {

    public enum SortOrder { ASCENDING, DESCENDING }

    public static final class SortComponent<T> {
        private final T key;
        private final SortOrder order;

        SortComponent(T key, SortOrder order) {
            this.key = key;
            this.order = order;
        }

        public T getSortBy() {
            return key;
        }

        public SortOrder getSortOrder() {
            return order;
        }
    }

    private final List<SortComponent<T>> components = new ArrayList<>();

    public SortSpecification<T> addSortComponent(T key, SortOrder order) {
        components.add(new SortComponent<T>(key, order));
        return this;
    }

    public List<SortComponent<T>> getSortComponents() {
        return components;
    }
}

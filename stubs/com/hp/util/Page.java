/*
 * Stand-in for the controller platform's page of results: the page's items and the total
 * count of matching items.
 */
package com.hp.util;

import java.util.List;

public final class Page<T> {
    private final List<T> data;
    private final long totalRecordCount;

    public Page(List<T> data, long totalRecordCount) {
        this.data = data;
        this.totalRecordCount = totalRecordCount;
    }

    public List<T> getData() {
        return data;
    }

    public long getTotalRecordCount() {
        return totalRecordCount;
    }
}

/*
 * Stand-in for the controller platform's page request: which page, of how many items.
 */
package com.hp.util;

public final class PageRequest {
    private final int pageIndex;
    private final int pageSize;

    public PageRequest(int pageIndex, int pageSize) {
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }
}

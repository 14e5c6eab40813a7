/*
 * Holds optional equality conditions on an endpoint's owner id and MAC address. The query builder
 * turns each condition that is set into a term on t.owner_id or t.mac and joins the terms with
 * AND.
 */
package com.hp.endpoint.dao.model;

import com.hp.util.filter.EqualityCondition;

/**
 * Conditions an endpoint device must meet; a condition not set matches all.
 */
public class EndPointFilter {
    /**
     * Compared against the endpoint's owner_id column, which holds the id of the owning user row.
     */
    private EqualityCondition<Long> ownerEqualityCondition;
    private EqualityCondition<String> macAddressEqualityCondition;

    public EqualityCondition<Long> getOwnerEqualityCondition() {
        return ownerEqualityCondition;
    }

    public void setOwnerEqualityCondition(EqualityCondition<Long> condition) {
        this.ownerEqualityCondition = condition;
    }

    public EqualityCondition<String> getMacAddressEqualityCondition() {
        return macAddressEqualityCondition;
    }

    public void setMacAddressEqualityCondition(EqualityCondition<String> condition) {
        this.macAddressEqualityCondition = condition;
    }
}

/*
 * Holds four optional string equality conditions on a capture filter's source and destination MAC
 * and IP. The query builder maps them, in that order, to the src_mac, dst_mac, src_ip and dst_ip
 * columns and joins with AND whichever conditions are set.
 */
package com.hp.monitor.dao.model;

import com.hp.util.filter.EqualityCondition;

/**
 * Conditions a capture filter must meet; a condition not set matches all.
 */
public class FiltersFilter {
    /**
     * Each value is bound as a string and compared with = or <> against the column's text, so a
     * MAC or IP must be given in the same written form the filters table stores.
     */
    private EqualityCondition<String> srcMacAddressEqualityCondition;
    private EqualityCondition<String> dstMacAddressEqualityCondition;
    private EqualityCondition<String> srcIpEqualityCondition;
    private EqualityCondition<String> dstIpEqualityCondition;

    public EqualityCondition<String> getSrcMacAddressEqualityCondition() {
        return srcMacAddressEqualityCondition;
    }

    public void setSrcMacAddressEqualityCondition(EqualityCondition<String> condition) {
        this.srcMacAddressEqualityCondition = condition;
    }

    public EqualityCondition<String> getDstMacAddressEqualityCondition() {
        return dstMacAddressEqualityCondition;
    }

    public void setDstMacAddressEqualityCondition(EqualityCondition<String> condition) {
        this.dstMacAddressEqualityCondition = condition;
    }

    public EqualityCondition<String> getSrcIpEqualityCondition() {
        return srcIpEqualityCondition;
    }

    public void setSrcIpEqualityCondition(EqualityCondition<String> condition) {
        this.srcIpEqualityCondition = condition;
    }

    public EqualityCondition<String> getDstIpEqualityCondition() {
        return dstIpEqualityCondition;
    }

    public void setDstIpEqualityCondition(EqualityCondition<String> condition) {
        this.dstIpEqualityCondition = condition;
    }
}

package com.hp.monitor.dao.model;

import com.hp.util.filter.EqualityCondition;

/**
 * Conditions a capture session's configuration must meet; a condition not set matches all.
 */
public class MonitorConfigFilter {
    private EqualityCondition<Long> appEqCondition;

    public EqualityCondition<Long> getAppEqCondition() {
        return appEqCondition;
    }

    public void setappEqCondition(EqualityCondition<Long> condition) {
        this.appEqCondition = condition;
    }
}

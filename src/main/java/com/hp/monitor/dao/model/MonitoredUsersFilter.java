/*
 * Holds optional conditions on a monitored user's user id and tap configuration, which the query
 * builder applies to t.user_id and t.tap_config.
 */
package com.hp.monitor.dao.model;

import com.hp.util.filter.EqualityCondition;

/**
 * Conditions a monitored user must meet; a condition not set matches all.
 */
public class MonitoredUsersFilter {
    private EqualityCondition<Long> userEqCondition;
    /**
     * A string condition, compared with = or <> against the tap_config column's text.
     */
    private EqualityCondition<String> tapConfigEqualityCondition;

    public EqualityCondition<Long> getUserEqCondition() {
        return userEqCondition;
    }

    public void setuserEqCondition(EqualityCondition<Long> condition) {
        this.userEqCondition = condition;
    }

    public EqualityCondition<String> getTapConfigEqualityCondition() {
        return tapConfigEqualityCondition;
    }

    public void setTapConfigEqualityCondition(EqualityCondition<String> condition) {
        this.tapConfigEqualityCondition = condition;
    }
}

package com.hp.admin.dao.model;

import com.hp.util.filter.EqualityCondition;

/**
 * Conditions a configuration entry must meet; a condition not set matches all.
 */
public class ConfigFilter {
    private EqualityCondition<String> configTypeCondition;

    public EqualityCondition<String> getConfigTypeCondition() {
        return configTypeCondition;
    }

    public void setConfigTypeCondition(EqualityCondition<String> condition) {
        this.configTypeCondition = condition;
    }
}

package com.hp.admin.dao.model;

import com.hp.util.filter.StringCondition;

/**
 * Conditions a user must meet; a condition not set matches all.
 */
public class UserFilter {
    private StringCondition userNameCondition;

    public StringCondition getUserNameCondition() {
        return userNameCondition;
    }

    public void setUserNameCondition(StringCondition condition) {
        this.userNameCondition = condition;
    }
}

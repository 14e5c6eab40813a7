package com.hp.admin.dao.model;

import com.hp.util.filter.EqualityCondition;

/**
 * Conditions an LDAP profile must meet; a condition not set matches all.
 */
public class LdapProfileFilter {
    private EqualityCondition<String> nameCondition;

    public EqualityCondition<String> getNameCondition() {
        return nameCondition;
    }

    public void setNameCondition(EqualityCondition<String> condition) {
        this.nameCondition = condition;
    }
}

/*
 * Declares the administration operations. They look up, add and list layer 7 applications and
 * operators, and add, get, list and remove SNMP profiles. They also import applications from a
 * stream, handle LDAP profiles and group lookups, and check anonymity mode and external server API
 * keys.
 */
package com.hp.mvisor.adm.admin;

import com.hp.mvisor.common.admin.AnonymousLoginMode;
import com.hp.mvisor.common.admin.L7App;
import com.hp.mvisor.common.admin.LdapConnection;
import com.hp.mvisor.common.admin.Operator;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.misc.admin.SnmpProfile;

import java.io.InputStream;
import java.util.Set;

import javax.naming.AuthenticationException;

/**
 * Administration of users, applications, operators, SNMP and LDAP profiles.
 */
public interface AdminService {

    User getUser(String name);

    L7App getL7App(String name);

    Operator getOperator(String name);

    void addL7App(L7App l7App);

    void addOperator(Operator operator);

    String deleteUser(String name, String mac);

    Set<L7App> getAllL7Apps();

    Set<Operator> getAllOperators();

    void addSnmpProfile(SnmpProfile profile);

    SnmpProfile removeSnmpProfile(String name);

    void importL7Apps(InputStream fileStream) throws Exception;

    Set<SnmpProfile> getAllSnmpProfiles();

    SnmpProfile getSnmpProfile(String name);

    boolean allowAddingLDAPProfile(LdapConnection profile);

    Set<User> getUserByGroups(String groupName);

    LdapConnection removeLdapProfile(String profileName);

    boolean exportLog();

    AnonymousLoginMode getAnonymityMode();

    /**
     * Declares AuthenticationException, so a rejected request can end in that exception instead of
     * a false return.
     */
    boolean authenticateExternalServerRequest(String serverType, String APIKey) throws AuthenticationException;
}

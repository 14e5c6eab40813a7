/*
 * Stand-in for the user-directory client's entry point: a query service that reads users and
 * groups of an Active Directory over LDAP (JNDI), one connection per call.
 */
package com.hp.udlast.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public final class QueryProvider {

    public static final String SERVER_ADDRESS = "serverAddress";
    public static final String USER_NAME = "userName";
    public static final String PASSWORD = "password";
    public static final String BASE_DN = "baseDn";

    private QueryProvider() {
    }

    public static UserQueryService getQueryService(ProviderType type, Map<String, String> params) {
        if (type != ProviderType.AD) {
            throw new IllegalArgumentException("Unsupported provider " + type);
        }
        return new AdQueryService(params.get(SERVER_ADDRESS), params.get(USER_NAME),
                                  params.get(PASSWORD), params.get(BASE_DN));
    }

    private static final class AdQueryService implements UserQueryService {
        private static final String[] GROUP_ATTRS = {"cn", "primaryGroupToken"};

        private final String url;
        private final String user;
        private final String password;
        private final String baseDn;

        AdQueryService(String address, String user, String password, String baseDn) {
            String host = address != null && address.contains(":") && !address.startsWith("[")
                    ? "[" + address + "]" : address;
            this.url = "ldap://" + host + ":389";
            this.user = user;
            this.password = password;
            this.baseDn = baseDn == null ? "" : baseDn;
        }

        @Override
        public NetworkUser getUserDetails(String name) throws ConnectionFailureException {
            DirContext ctx = connect();
            try {
                List<SearchResult> users = search(ctx, "(&(|(objectClass=user)(objectClass=person))"
                        + "(sAMAccountName=" + escape(name) + "))", "primaryGroupID");
                if (users.isEmpty()) {
                    throw new IllegalArgumentException("No such user " + name);
                }
                String gid = value(users.get(0).getAttributes(), "primaryGroupID");
                if (gid == null) {
                    throw new IllegalArgumentException("No primary group for user " + name);
                }
                List<SearchResult> groups = search(ctx, "(&(objectClass=group)(primaryGroupToken="
                        + escape(gid) + "))", GROUP_ATTRS);
                if (groups.isEmpty()) {
                    throw new IllegalArgumentException("No group with token " + gid + " for user " + name);
                }
                return new NetworkUser(name, group(groups.get(0).getAttributes()));
            } catch (NamingException e) {
                throw new ConnectionFailureException("Directory query failed at " + url, e);
            } finally {
                close(ctx);
            }
        }

        @Override
        public Set<UserGroup> getGroups() throws ConnectionFailureException {
            DirContext ctx = connect();
            try {
                Set<UserGroup> groups = new HashSet<>();
                for (SearchResult r : search(ctx, "(objectClass=group)", GROUP_ATTRS)) {
                    groups.add(group(r.getAttributes()));
                }
                return groups;
            } catch (NamingException e) {
                throw new ConnectionFailureException("Directory query failed at " + url, e);
            } finally {
                close(ctx);
            }
        }

        private DirContext connect() throws ConnectionFailureException {
            if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
                throw new ConnectionFailureException("No account for " + url, null);
            }
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, url);
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, user);
            env.put(Context.SECURITY_CREDENTIALS, password);
            env.put(Context.REFERRAL, "ignore");
            env.put("com.sun.jndi.ldap.connect.timeout", "3000");
            env.put("com.sun.jndi.ldap.read.timeout", "10000");
            try {
                return new InitialDirContext(env);
            } catch (NamingException e) {
                throw new ConnectionFailureException("Unable to connect to " + url + " as " + user, e);
            }
        }

        private List<SearchResult> search(DirContext ctx, String filter, String... attrs)
                throws NamingException {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            sc.setReturningAttributes(attrs);
            List<SearchResult> results = new ArrayList<>();
            NamingEnumeration<SearchResult> en = ctx.search(baseDn, filter, sc);
            try {
                while (en.hasMore()) {
                    results.add(en.next());
                }
            } catch (PartialResultException e) {
                // referrals to other partitions are ignored
            } finally {
                en.close();
            }
            return results;
        }

        private static UserGroup group(Attributes attrs) throws NamingException {
            String token = value(attrs, "primaryGroupToken");
            return new UserGroupDTO(value(attrs, "cn"), token == null ? -1 : Integer.parseInt(token.trim()));
        }

        private static String value(Attributes attrs, String id) throws NamingException {
            Attribute a = attrs.get(id);
            return a == null || a.get() == null ? null : a.get().toString();
        }

        private static void close(DirContext ctx) {
            try {
                ctx.close();
            } catch (NamingException e) {
                // nothing to do
            }
        }

        /** Escapes a filter value as RFC 4515 asks. */
        private static String escape(String value) {
            StringBuilder sb = new StringBuilder();
            for (char c : value.toCharArray()) {
                if (c == '\\' || c == '*' || c == '(' || c == ')' || c == '\0') {
                    sb.append(String.format("\\%02x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}

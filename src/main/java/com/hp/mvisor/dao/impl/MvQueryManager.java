/*
 * Builds every query as a lambda over a JDBC Connection. A find appends a WHERE clause built by
 * Where from the filter, and an ORDER BY from the sort, to a fixed select. An insert or update
 * writes a column map from a row helper and then re-reads the stored row through the same select;
 * a delete runs by id. All values go through PreparedStatement parameters, and only constant table
 * and column names, or sort columns that pass a check, are spliced into SQL. Row mappers turn
 * ResultSet rows back into DTOs, parsing stored text into MAC, IP, port and enum types.
 */
package com.hp.mvisor.dao.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.admin.dao.model.AppFilter;
import com.hp.admin.dao.model.ConfigFilter;
import com.hp.admin.dao.model.LdapProfileFilter;
import com.hp.admin.dao.model.OperatorFilter;
import com.hp.admin.dao.model.UserFilter;
import com.hp.api.Id;
import com.hp.endpoint.dao.model.EndPointFilter;
import com.hp.monitor.dao.model.FiltersFilter;
import com.hp.monitor.dao.model.MonitorConfigFilter;
import com.hp.monitor.dao.model.MonitoredUsersFilter;
import com.hp.mvisor.common.admin.User;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.admin.L7AppDTO;
import com.hp.mvisor.misc.admin.LdapProfileDTO;
import com.hp.mvisor.misc.admin.OperatorDTO;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.MonitoredUsersDTO;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogDTO;
import com.hp.mvisor.misc.eventlog.EventLogFilter;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.mvisor.misc.eventlog.EventLogSortKey;
import com.hp.udlast.user.UserGroupDTO;
import com.hp.util.Page;
import com.hp.util.PageRequest;
import com.hp.util.SortSpecification;
import com.hp.util.dao.ReadQuery;
import com.hp.util.dao.WriteQuery;
import com.hp.util.filter.ComparableCondition;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.IntervalCondition;
import com.hp.util.filter.StringCondition;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Creates the application's queries as SQL on the tables of schema.sql, with every value
 * passed as a parameter. Each select names its main table {@code t}.
 */
@Component(immediate = true)
@Service
public class MvQueryManager implements MvQueryService {

    /**
     * Every select aliases its main table as t and has no WHERE of its own, so Where terms,
     * orderBy and get's t.id filter can be appended to any of them.
     */
    private static final String USERS = "SELECT t.* FROM users t";
    /**
     * The LEFT JOIN keeps endpoints that have no owner. The user columns are aliased with an
     * owner_ prefix so they don't clash with the endpoint's own mac and name-free columns, and so
     * user(rs, "owner_") can read them. owner_id comes from t.owner_id, which equals u.id when the
     * join matches.
     */
    private static final String ENDPOINTS = "SELECT t.*, u.name AS owner_name, u.mac AS owner_mac,"
            + " u.group_name AS owner_group_name, u.group_id AS owner_group_id"
            + " FROM endpoints t LEFT JOIN users u ON t.owner_id = u.id";
    private static final String APPLICATIONS = "SELECT t.* FROM applications t";
    private static final String OPERATORS = "SELECT t.* FROM operators t";
    private static final String LDAP_PROFILES = "SELECT t.* FROM ldap_profiles t";
    private static final String CONFIGURATIONS = "SELECT t.* FROM configurations t";
    private static final String EVENT_LOGS = "SELECT t.* FROM event_logs t";
    private static final String AGENTS = "SELECT t.* FROM agents t";
    private static final String FILTERS = "SELECT t.* FROM filters t";
    private static final String MONITOR_CONFIGS = "SELECT t.* FROM monitor_configs t";
    /**
     * Joins the endpoint so the mapper can build a device from its MAC; endpoint_mac is null when
     * endpoint_id matches no endpoint.
     */
    private static final String MONITORED_USERS = "SELECT t.*, e.mac AS endpoint_mac FROM monitored_users t"
            + " LEFT JOIN endpoints e ON t.endpoint_id = e.id";

    /**
     * Shared Jackson mapper that stores LDAP connection parameters as JSON text in one column and
     * reads them back.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Reads the current row into one object; list calls it once per row, so it must not move the
     * cursor itself.
     */
    interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * The conditions of a filter as a WHERE clause and its parameters; a null condition adds
     * nothing.
     */
    static final class Where {
        /**
         * terms and args stay in step: the n-th ? in sql() binds to the n-th element of args, with
         * in() adding two of each.
         */
        private final List<String> terms = new ArrayList<>();
        private final List<Object> args = new ArrayList<>();

        /**
         * Only EQUAL gives =, and every other mode gives <>. For example, an EQUAL condition with
         * value "x" on t.name adds "t.name = ?" with argument "x".
         */
        Where eq(String column, EqualityCondition<?> c) {
            return c == null ? this
                    : add(column + (c.getMode() == EqualityCondition.Mode.EQUAL ? " = ?" : " <> ?"), c.getValue());
        }

        /**
         * Same mapping for a StringCondition: EQUAL gives =, and any other mode gives <>.
         */
        Where str(String column, StringCondition c) {
            return c == null ? this
                    : add(column + (c.getMode() == StringCondition.Mode.EQUAL ? " = ?" : " <> ?"), c.getValue());
        }

        Where cmp(String column, ComparableCondition<?> c) {
            if (c == null) {
                return this;
            }
            // LESS_THAN and LESS_THAN_OR_EQUAL_TO map to < and <=, and every other mode falls
            // through to >=.
            switch (c.getMode()) {
                case LESS_THAN:
                    return add(column + " < ?", c.getValue());
                case LESS_THAN_OR_EQUAL_TO:
                    return add(column + " <= ?", c.getValue());
                default:
                    return add(column + " >= ?", c.getValue());
            }
        }

        /**
         * Both ends are inclusive. An interval [100, 200] on t.event_time adds "t.event_time >= ?"
         * and "t.event_time <= ?" with arguments 100 and 200.
         */
        Where in(String column, IntervalCondition<?> c) {
            if (c != null) {
                add(column + " >= ?", c.getValue().getLeftEndpoint());
                add(column + " <= ?", c.getValue().getRightEndpoint());
            }
            return this;
        }

        private Where add(String term, Object value) {
            terms.add(term);
            // Enums bind by name(), the same text that text() stores on insert, so an enum
            // condition compares against the stored name.
            args.add(value instanceof Enum ? ((Enum<?>) value).name() : value);
            return this;
        }

        String sql() {
            // Empty when no condition was added, so a null filter or one with nothing set selects,
            // counts or deletes every row.
            return terms.isEmpty() ? "" : " WHERE " + String.join(" AND ", terms);
        }
    }

    // ---- users

    @Override
    public ReadQuery<List<UserDTO>> createFindUserQuery(UserFilter filter, SortSpecification<String> sort) {
        Where w = new Where();
        if (filter != null) {
            // With a null filter the Where stays empty and every user is found.
            w.str("t.name", filter.getUserNameCondition());
        }
        return find(USERS, w, sort, MvQueryManager::user);
    }

    @Override
    public WriteQuery<UserDTO> createAddUserQuery(UserDTO user) {
        // The INSERT follows userRow's column order, and the new row is read back through USERS,
        // so the caller gets the stored id.
        return insert("users", userRow(user), USERS, MvQueryManager::user);
    }

    @Override
    public WriteQuery<UserDTO> createUpdateUserQuery(UserDTO user) {
        return update("users", user.getId(), userRow(user), USERS, MvQueryManager::user);
    }

    @Override
    public WriteQuery<Long> createDeleteUserQuery(Id<UserDTO, Long> id) {
        return delete("users", id);
    }

    /**
     * group_id falls back to -1 whenever the group is not a UserGroupDTO, including when it is
     * null; group_name is null only when the group is null.
     */
    private static Map<String, Object> userRow(UserDTO u) {
        return row("name", u.name(), "mac", text(u.mac()), "group_name", u.group() == null ? null : u.group().groupName(),
                "group_id", u.group() instanceof UserGroupDTO ? ((UserGroupDTO) u.group()).groupId() : -1);
    }

    private static UserDTO user(ResultSet rs) throws SQLException {
        return user(rs, "");
    }

    /**
     * prefix picks the columns: "" for a users row, "owner_" for the user joined into an endpoint
     * row. A group is always built, and a NULL group_id reads as 0 through getInt.
     */
    private static UserDTO user(ResultSet rs, String prefix) throws SQLException {
        UserDTO u = new UserDTO(Id.valueOf(rs.getLong(prefix + "id")));
        u.name(rs.getString(prefix + "name"));
        String mac = rs.getString(prefix + "mac");
        u.mac(mac == null ? null : MacAddress.valueOf(mac));
        u.group(new UserGroupDTO(rs.getString(prefix + "group_name"), rs.getInt(prefix + "group_id")));
        return u;
    }

    // ---- endpoints

    @Override
    public ReadQuery<List<EndpointDevice>> createFindEndpointQuery(EndPointFilter filter, SortSpecification<String> sort) {
        Where w = new Where();
        if (filter != null) {
            // Both conditions, when set, are joined with AND: owner 7 and a MAC gives "t.owner_id
            // = ? AND t.mac = ?".
            w.eq("t.owner_id", filter.getOwnerEqualityCondition()).eq("t.mac", filter.getMacAddressEqualityCondition());
        }
        return find(ENDPOINTS, w, sort, MvQueryManager::endpoint);
    }

    @Override
    public WriteQuery<EndpointDevice> createAddEndpointQuery(EndpointDevice device) {
        return insert("endpoints", endpointRow(device), ENDPOINTS, MvQueryManager::endpoint);
    }

    @Override
    public WriteQuery<EndpointDevice> createUpdateEndpointQuery(EndpointDevice device) {
        return update("endpoints", device.getId(), endpointRow(device), ENDPOINTS, MvQueryManager::endpoint);
    }

    private static Map<String, Object> endpointRow(EndpointDevice d) {
        User owner = d.getDeviceOwner();
        // The owner must be a UserDTO for the cast. A null owner, or an owner without an id,
        // stores owner_id as NULL.
        Id<UserDTO, Long> ownerId = owner == null ? null : ((UserDTO) owner).getId();
        return row("mac", text(d.mac()), "ip", text(d.ip()), "vlan", d.getVlan(), "node_type", d.nodeType(),
                "owner_id", ownerId == null ? null : ownerId.getValue());
    }

    private static EndpointDevice endpoint(ResultSet rs) throws SQLException {
        EndpointDevice d = new EndpointDevice(Id.valueOf(rs.getLong("id")));
        d.setMac(MacAddress.valueOf(rs.getString("mac")));
        String ip = rs.getString("ip");
        d.setIpAddr(ip == null ? null : IpAddress.valueOf(ip));
        d.setVlan(rs.getInt("vlan"));
        d.setNodeType(rs.getString("node_type"));
        // getLong is called only so that wasNull() can tell whether owner_id is SQL NULL, which a
        // returned 0 could not show.
        rs.getLong("owner_id");
        // Without an owner the device gets null; with one, the joined owner_ columns build the
        // user.
        d.setDeviceOwner(rs.wasNull() ? null : user(rs, "owner_"));
        return d;
    }

    // ---- applications

    @Override
    public ReadQuery<List<L7AppDTO>> createFindApplicationQuery(AppFilter filter, SortSpecification<String> sort) {
        Where w = new Where();
        if (filter != null) {
            w.eq("t.name", filter.getNameCondition());
        }
        return find(APPLICATIONS, w, sort, MvQueryManager::application);
    }

    @Override
    public WriteQuery<L7AppDTO> createAddApplicationQuery(L7AppDTO app) {
        return insert("applications", applicationRow(app), APPLICATIONS, MvQueryManager::application);
    }

    @Override
    public WriteQuery<L7AppDTO> createUpdateApplicationQuery(L7AppDTO app) {
        return update("applications", app.getId(), applicationRow(app), APPLICATIONS, MvQueryManager::application);
    }

    @Override
    public WriteQuery<Long> createDeleteApplicationQuery(Id<L7AppDTO, Long> id) {
        return delete("applications", id);
    }

    private static Map<String, Object> applicationRow(L7AppDTO a) {
        // The port is stored as its int value and the protocols as text() output. These forms must
        // parse back through the matching valueOf calls in application().
        return row("name", a.name(), "is_default", a.isDefault(), "port", a.port() == null ? null : a.port().toInt(),
                "network_protocol", text(a.networkProtocol()), "transport_protocol", text(a.transportProtocol()));
    }

    private static L7AppDTO application(ResultSet rs) throws SQLException {
        L7AppDTO a = new L7AppDTO(rs.getString("name"), rs.getBoolean("is_default"), Id.valueOf(rs.getLong("id")));
        // The port is read as a string so that a SQL NULL gives null instead of getInt's 0; "80"
        // then goes to PortNumber.valueOf.
        String port = rs.getString("port");
        String network = rs.getString("network_protocol");
        String transport = rs.getString("transport_protocol");
        return a.port(port == null ? null : PortNumber.valueOf(port))
                .networkProtocol(network == null ? null : EthernetType.valueOf(network))
                .transportProtocol(transport == null ? null : IpProtocol.valueOf(transport));
    }

    // ---- operators

    @Override
    public ReadQuery<List<OperatorDTO>> createFindOperatorQuery(OperatorFilter filter, SortSpecification<String> sort) {
        Where w = new Where();
        if (filter != null) {
            w.eq("t.name", filter.getNameCondition());
        }
        return find(OPERATORS, w, sort, MvQueryManager::operator);
    }

    @Override
    public WriteQuery<OperatorDTO> createAddOperatorQuery(OperatorDTO operator) {
        return insert("operators", operatorRow(operator), OPERATORS, MvQueryManager::operator);
    }

    @Override
    public WriteQuery<OperatorDTO> createUpdateOperatorQuery(OperatorDTO operator) {
        return update("operators", operator.getId(), operatorRow(operator), OPERATORS, MvQueryManager::operator);
    }

    @Override
    public WriteQuery<Long> createDeleteOperatorQuery(Id<OperatorDTO, Long> id) {
        return delete("operators", id);
    }

    private static Map<String, Object> operatorRow(OperatorDTO o) {
        // The machine IP is stored as text(), its toString form, which operator() parses back with
        // IpAddress.valueOf.
        return row("name", o.name(), "is_default", o.isDefault(), "folder_location", o.folderLocation(),
                "machine_ip", text(o.machineIp()));
    }

    private static OperatorDTO operator(ResultSet rs) throws SQLException {
        OperatorDTO o = new OperatorDTO(rs.getString("name"), rs.getBoolean("is_default"), Id.valueOf(rs.getLong("id")));
        o.folderLocation(rs.getString("folder_location"));
        String ip = rs.getString("machine_ip");
        o.machineIp(ip == null ? null : IpAddress.valueOf(ip));
        return o;
    }

    // ---- LDAP profiles

    @Override
    public ReadQuery<List<LdapProfileDTO>> createFindLdapQuery(LdapProfileFilter filter, SortSpecification<String> sort) {
        Where w = new Where();
        if (filter != null) {
            w.eq("t.name", filter.getNameCondition());
        }
        return find(LDAP_PROFILES, w, sort, MvQueryManager::ldapProfile);
    }

    @Override
    public WriteQuery<LdapProfileDTO> createAddLdapQuery(LdapProfileDTO profile) {
        return insert("ldap_profiles", ldapRow(profile), LDAP_PROFILES, MvQueryManager::ldapProfile);
    }

    @Override
    public WriteQuery<LdapProfileDTO> createUpdateLdapQuery(LdapProfileDTO profile) {
        return update("ldap_profiles", profile.getId(), ldapRow(profile), LDAP_PROFILES, MvQueryManager::ldapProfile);
    }

    @Override
    public WriteQuery<Long> createDeleteLdapQuery(Id<LdapProfileDTO, Long> id) {
        return delete("ldap_profiles", id);
    }

    private static Map<String, Object> ldapRow(LdapProfileDTO p) {
        try {
            // The parameters are stored as one JSON object. A serialization failure becomes
            // IllegalArgumentException because the create methods declare no checked exceptions.
            return row("name", p.profileName(), "params", MAPPER.writeValueAsString(p.connectionParam()),
                    "connected", p.connectionState());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static LdapProfileDTO ldapProfile(ResultSet rs) throws SQLException {
        try {
            // Parsed into a LinkedHashMap so the key order in the JSON text is kept. A parse
            // failure is rethrown as SQLException, the only checked exception a RowMapper may
            // throw.
            LdapProfileDTO p = new LdapProfileDTO(Id.valueOf(rs.getLong("id")), rs.getString("name"),
                    MAPPER.readValue(rs.getString("params"), new TypeReference<LinkedHashMap<String, String>>() { }));
            p.connectionState(rs.getBoolean("connected"));
            return p;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    // ---- configurations

    @Override
    public ReadQuery<List<ConfigDTO>> createFindConfigQuery(ConfigFilter filter, SortSpecification<String> sort) {
        Where w = new Where();
        if (filter != null) {
            // Filters on the type column, so a find can fetch the entries of one configuration
            // type.
            w.eq("t.type", filter.getConfigTypeCondition());
        }
        return find(CONFIGURATIONS, w, sort, MvQueryManager::config);
    }

    @Override
    public WriteQuery<ConfigDTO> createAddConfigQuery(ConfigDTO config) {
        return insert("configurations", row("type", config.type(), "content", config.content()), CONFIGURATIONS,
                MvQueryManager::config);
    }

    @Override
    public WriteQuery<ConfigDTO> createUpdateConfigQuery(ConfigDTO config) {
        return update("configurations", config.getId(), row("type", config.type(), "content", config.content()),
                CONFIGURATIONS, MvQueryManager::config);
    }

    @Override
    public WriteQuery<Long> createDeleteConfigQuery(Id<ConfigDTO, Long> id) {
        return delete("configurations", id);
    }

    private static ConfigDTO config(ResultSet rs) throws SQLException {
        ConfigDTO c = new ConfigDTO(Id.valueOf(rs.getLong("id")));
        c.type(rs.getString("type"));
        c.content(rs.getString("content"));
        return c;
    }

    // ---- event logs

    @Override
    public ReadQuery<List<EventLogDTO>> createFindEventLogQuery(EventLogFilter filter,
            SortSpecification<EventLogSortKey> sort) {
        return find(EVENT_LOGS, eventLogWhere(filter), sort, MvQueryManager::eventLog);
    }

    @Override
    public ReadQuery<EventLogDTO> createGetEventLogQuery(Id<EventLogDTO, Long> id) {
        // Returns null when no event log has the id, because get returns null on an empty result.
        return c -> get(c, EVENT_LOGS, id.getValue(), MvQueryManager::eventLog);
    }

    @Override
    public ReadQuery<Page<EventLogDTO>> createGetPageEventLogQuery(EventLogFilter filter,
            SortSpecification<EventLogSortKey> sort, PageRequest pageRequest) {
        // The WHERE clause is built once and shared by the page select and the count, so both
        // apply the same conditions.
        Where w = eventLogWhere(filter);
        return c -> {
            // Copied so that LIMIT and OFFSET are not appended to w.args, which the count below
            // and later runs of this query reuse.
            List<Object> args = new ArrayList<>(w.args);
            args.add(pageRequest.getPageSize());
            // The offset is the page index times the page size, worked out in long so a large
            // product can't overflow int: index 3 with size 20 gives LIMIT 20 OFFSET 60.
            args.add((long) pageRequest.getPageIndex() * pageRequest.getPageSize());
            List<EventLogDTO> data = list(c, EVENT_LOGS + w.sql() + orderBy(sort) + " LIMIT ? OFFSET ?", args,
                    MvQueryManager::eventLog);
            // A second statement counts every matching row, ignoring the page. Run through
            // MvDataStoreManager, no other query can use the connection between the page select
            // and the count.
            long total = list(c, "SELECT COUNT(*) FROM event_logs t" + w.sql(), w.args, rs -> rs.getLong(1)).get(0);
            return new Page<EventLogDTO>(data, total);
        };
    }

    @Override
    public WriteQuery<EventLogDTO> createAddEventLogQuery(EventLogDTO e) {
        // Severity, area and monitor state are stored as text(), their enum name, which eventLog()
        // parses back with valueOf.
        return insert("event_logs", row("event_time", e.getTimestamp(), "message", e.getMessage(),
                "severity", text(e.getSeverity()), "area", text(e.getArea()), "monitor_name", e.getMonitorName(),
                "monitor_state", text(e.getMonitorState()), "poll_failed_count", e.getPollFailedCount(),
                "poll_succeeded_count", e.getPollSucceededCount()), EVENT_LOGS, MvQueryManager::eventLog);
    }

    @Override
    public WriteQuery<Long> createDeleteEventLogQuery(Id<EventLogDTO, Long> id) {
        return delete("event_logs", id);
    }

    @Override
    public WriteQuery<Long> createDeleteEventLogQuery(EventLogFilter filter) {
        Where w = eventLogWhere(filter);
        // The clause is fixed when the query is created, so later changes to the filter object
        // have no effect. A null filter deletes every event log, and the alias t lets the
        // t.-prefixed columns apply.
        return c -> update(c, "DELETE FROM event_logs t" + w.sql(), w.args);
    }

    private static Where eventLogWhere(EventLogFilter filter) {
        Where w = new Where();
        if (filter != null) {
            // All conditions are joined with AND, and two of them act on event_time. For example,
            // >= 1000 together with the interval [500, 2000] leaves only times from 1000 to 2000.
            w.cmp("t.event_time", filter.getEventTimeComparableCondition())
                    .in("t.event_time", filter.getTimestampCondition())
                    .eq("t.area", filter.getEventLogAreaEqualityCondition())
                    .eq("t.severity", filter.getEventLogSeverityEqualityCondition());
        }
        return w;
    }

    private static EventLogDTO eventLog(ResultSet rs) throws SQLException {
        // monitor_state may be NULL and is mapped to null; severity and area go to valueOf as
        // stored.
        String state = rs.getString("monitor_state");
        return new EventLogDTO(Id.valueOf(rs.getLong("id")), rs.getLong("event_time"), rs.getString("message"),
                EventLogSeverity.valueOf(rs.getString("severity")), EventLogArea.valueOf(rs.getString("area")),
                rs.getString("monitor_name"), state == null ? null : MonitorState.valueOf(state),
                rs.getInt("poll_failed_count"), rs.getInt("poll_succeeded_count"));
    }

    // ---- tables other parts of the product write

    @Override
    public ReadQuery<List<DefaultAgent>> createFindAgentQuery(Void filter, SortSpecification<String> sort) {
        // Takes no filter: every agent row is read, ordered by the sort, with its ip parsed by
        // IpAddress.valueOf.
        return find(AGENTS, new Where(), sort, rs -> new DefaultAgent(rs.getString("name"),
                IpAddress.valueOf(rs.getString("ip")), rs.getString("username"), rs.getString("password"),
                rs.getString("status")));
    }

    @Override
    public ReadQuery<List<FiltersDTO>> createFindFiltersQuery(FiltersFilter filter, SortSpecification<String> sort) {
        Where w = new Where();
        if (filter != null) {
            w.eq("t.src_mac", filter.getSrcMacAddressEqualityCondition())
                    .eq("t.dst_mac", filter.getDstMacAddressEqualityCondition())
                    .eq("t.src_ip", filter.getSrcIpEqualityCondition())
                    .eq("t.dst_ip", filter.getDstIpEqualityCondition());
        }
        // Only the status column is carried into each result.
        return find(FILTERS, w, sort, rs -> new FiltersDTO(rs.getString("status")));
    }

    @Override
    public ReadQuery<List<DefaultMonitorConfig>> createFindTapConfigQuery(MonitorConfigFilter filter,
            SortSpecification<String> sort) {
        Where w = new Where();
        if (filter != null) {
            w.eq("t.app_id", filter.getAppEqCondition());
        }
        // Each configuration is built from its id alone.
        return find(MONITOR_CONFIGS, w, sort, rs -> new DefaultMonitorConfig(Id.valueOf(rs.getLong("id"))));
    }

    @Override
    public ReadQuery<List<MonitoredUsersDTO>> createFindMonitoredUsersQuery(MonitoredUsersFilter filter,
            SortSpecification<String> sort) {
        Where w = new Where();
        if (filter != null) {
            w.eq("t.user_id", filter.getUserEqCondition()).eq("t.tap_config", filter.getTapConfigEqualityCondition());
        }
        // A row whose endpoint_id matches no endpoint, or whose endpoint has no MAC, gets a null
        // device.
        return find(MONITORED_USERS, w, sort, rs -> {
            String mac = rs.getString("endpoint_mac");
            EndpointDevice d = null;
            if (mac != null) {
                d = new EndpointDevice(Id.valueOf(rs.getLong("endpoint_id")));
                d.setMac(MacAddress.valueOf(mac));
            }
            return new MonitoredUsersDTO(d);
        });
    }

    // ---- SQL

    private static <T> ReadQuery<List<T>> find(String select, Where w, SortSpecification<?> sort, RowMapper<T> mapper) {
        // The SQL is put together when the query runs, and w.args bind in the same order as w's
        // terms.
        return c -> list(c, select + w.sql() + orderBy(sort), w.args, mapper);
    }

    private static <T> WriteQuery<T> insert(String table, Map<String, Object> row, String select, RowMapper<T> mapper) {
        // Columns follow the row map's insertion order, and values are taken in that same order,
        // so each ? lines up: a map of name and mac gives "INSERT INTO users (name, mac) VALUES
        // (?, ?)".
        String sql = "INSERT INTO " + table + " (" + String.join(", ", row.keySet()) + ") VALUES ("
                + String.join(", ", Collections.nCopies(row.size(), "?")) + ")";
        return c -> {
            try (PreparedStatement ps = prepare(c, sql, new ArrayList<>(row.values()))) {
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // Relies on the insert generating an id as the first key column. The full row
                    // is then read back through select, so joined columns such as an endpoint's
                    // owner are filled in.
                    keys.next();
                    return get(c, select, keys.getLong(1), mapper);
                }
            }
        };
    }

    private static <T> WriteQuery<T> update(String table, Id<?, Long> id, Map<String, Object> row, String select,
            RowMapper<T> mapper) {
        StringJoiner set = new StringJoiner(", ");
        row.keySet().forEach(column -> set.add(column + " = ?"));
        List<Object> args = new ArrayList<>(row.values());
        // The id goes last so that it binds to the trailing "WHERE id = ?".
        args.add(id.getValue());
        return c -> {
            update(c, "UPDATE " + table + " SET " + set + " WHERE id = ?", args);
            // The update count is not checked, so when no row has the id the update changes
            // nothing and get returns null.
            return get(c, select, id.getValue(), mapper);
        };
    }

    private static WriteQuery<Long> delete(String table, Id<?, Long> id) {
        // Returns the executeUpdate count: 1 when the id existed, 0 when it did not.
        return c -> update(c, "DELETE FROM " + table + " WHERE id = ?", List.of(id.getValue()));
    }

    private static long update(Connection c, String sql, List<Object> args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args)) {
            // executeUpdate's int row count is widened to long to fit WriteQuery<Long>.
            return ps.executeUpdate();
        }
    }

    private static <T> T get(Connection c, String select, long id, RowMapper<T> mapper) throws SQLException {
        // Appends "WHERE t.id = ?", so select must not have a WHERE or ORDER BY of its own. None
        // of the select constants has one.
        List<T> found = list(c, select + " WHERE t.id = ?", List.of(id), mapper);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> List<T> list(Connection c, String sql, List<Object> args, RowMapper<T> mapper)
            throws SQLException {
        // Opens the statement and result set together and closes both even if a mapper throws.
        try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            List<T> result = new ArrayList<>();
            while (rs.next()) {
                result.add(mapper.map(rs));
            }
            return result;
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> args) throws SQLException {
        // RETURN_GENERATED_KEYS is requested for every statement, reads included, so this one
        // helper also serves insert's getGeneratedKeys.
        PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < args.size(); i++) {
            // JDBC parameters are numbered from 1, hence i + 1; each value goes through setObject
            // with the driver's type mapping.
            ps.setObject(i + 1, args.get(i));
        }
        return ps;
    }

    /**
     * Event logs sort by {@link EventLogSortKey}; other tables by column name.
     */
    private static String orderBy(SortSpecification<?> sort) {
        // With no sort, or an empty one, results are ordered by t.id alone, so their order is
        // always stable.
        if (sort == null || sort.getSortComponents().isEmpty()) {
            return " ORDER BY t.id";
        }
        // t.id is added as the last key so that rows tied on every requested column still come in
        // a fixed order: name descending gives " ORDER BY t.name DESC, t.id".
        StringJoiner order = new StringJoiner(", ", " ORDER BY ", ", t.id");
        for (SortSpecification.SortComponent<?> sc : sort.getSortComponents()) {
            String column = sc.getSortBy() instanceof EventLogSortKey
                    ? column((EventLogSortKey) sc.getSortBy()) : sc.getSortBy().toString();
            // Column names are spliced into the SQL, so only lower-case letters and underscores
            // pass; "Name" or "t.name" throws IllegalArgumentException.
            if (!column.matches("[a-z_]+")) {
                throw new IllegalArgumentException("Invalid sort column: " + column);
            }
            order.add("t." + column + (sc.getSortOrder() == SortSpecification.SortOrder.DESCENDING ? " DESC" : " ASC"));
        }
        return order.toString();
    }

    private static String column(EventLogSortKey key) {
        // Any key other than the three named cases maps to the area column.
        switch (key) {
            case TIMESTAMP:
                return "event_time";
            case MESSAGE:
                return "message";
            case SEVERITY:
                return "severity";
            default:
                return "area";
        }
    }

    /**
     * Takes alternating column names and values; an odd count throws
     * ArrayIndexOutOfBoundsException at the last name. The LinkedHashMap keeps the given order,
     * which insert and update rely on to pair columns with their ? marks.
     */
    private static Map<String, Object> row(Object... columnsAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    private static String text(Object value) {
        // null stays null, an enum gives its name(), and anything else gives toString(), for
        // example an IpAddress in its string form.
        return value == null ? null : value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
    }
}

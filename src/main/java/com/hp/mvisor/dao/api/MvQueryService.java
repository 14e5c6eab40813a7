/*
 * Declares one factory method per table and operation. Each returns a ReadQuery or WriteQuery that
 * touches nothing until it is passed to MvDataStoreService.execute. Users, applications,
 * operators, LDAP profiles and configurations have find, add, update and delete. Endpoints have
 * find, add and update. Event logs have find, get by id, paged find, add, and delete by id or by
 * filter. Agents, filters, tap configurations and monitored users only have find.
 */
package com.hp.mvisor.dao.api;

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
import com.hp.mvisor.misc.eventlog.EventLogDTO;
import com.hp.mvisor.misc.eventlog.EventLogFilter;
import com.hp.mvisor.misc.eventlog.EventLogSortKey;
import com.hp.util.Page;
import com.hp.util.PageRequest;
import com.hp.util.SortSpecification;
import com.hp.util.dao.ReadQuery;
import com.hp.util.dao.WriteQuery;

import java.util.List;

/**
 * Creates the queries the application runs through {@link MvDataStoreService}. A find query
 * with a null filter finds all, ordered by the sort specification (column names; by id when
 * null). An add returns the stored object with its new id, an update the object as stored, a
 * delete the count of deleted rows.
 */
public interface MvQueryService {

    /**
     * The user-name condition is a StringCondition, while the other filters here use
     * EqualityCondition.
     */
    ReadQuery<List<UserDTO>> createFindUserQuery(UserFilter filter, SortSpecification<String> sort);

    WriteQuery<UserDTO> createAddUserQuery(UserDTO user);

    WriteQuery<UserDTO> createUpdateUserQuery(UserDTO user);

    /**
     * Returns the number of deleted rows, so 0 means no row had that id.
     */
    WriteQuery<Long> createDeleteUserQuery(Id<UserDTO, Long> id);

    /**
     * In MvQueryManager each endpoint comes back with its owning user, when it has one, read in
     * the same select.
     */
    ReadQuery<List<EndpointDevice>> createFindEndpointQuery(EndPointFilter filter, SortSpecification<String> sort);

    WriteQuery<EndpointDevice> createAddEndpointQuery(EndpointDevice device);

    WriteQuery<EndpointDevice> createUpdateEndpointQuery(EndpointDevice device);

    ReadQuery<List<L7AppDTO>> createFindApplicationQuery(AppFilter filter, SortSpecification<String> sort);

    WriteQuery<L7AppDTO> createAddApplicationQuery(L7AppDTO app);

    WriteQuery<L7AppDTO> createUpdateApplicationQuery(L7AppDTO app);

    WriteQuery<Long> createDeleteApplicationQuery(Id<L7AppDTO, Long> id);

    ReadQuery<List<OperatorDTO>> createFindOperatorQuery(OperatorFilter filter, SortSpecification<String> sort);

    WriteQuery<OperatorDTO> createAddOperatorQuery(OperatorDTO operator);

    WriteQuery<OperatorDTO> createUpdateOperatorQuery(OperatorDTO operator);

    WriteQuery<Long> createDeleteOperatorQuery(Id<OperatorDTO, Long> id);

    ReadQuery<List<LdapProfileDTO>> createFindLdapQuery(LdapProfileFilter filter, SortSpecification<String> sort);

    WriteQuery<LdapProfileDTO> createAddLdapQuery(LdapProfileDTO profile);

    WriteQuery<LdapProfileDTO> createUpdateLdapQuery(LdapProfileDTO profile);

    WriteQuery<Long> createDeleteLdapQuery(Id<LdapProfileDTO, Long> id);

    ReadQuery<List<ConfigDTO>> createFindConfigQuery(ConfigFilter filter, SortSpecification<String> sort);

    WriteQuery<ConfigDTO> createAddConfigQuery(ConfigDTO config);

    WriteQuery<ConfigDTO> createUpdateConfigQuery(ConfigDTO config);

    WriteQuery<Long> createDeleteConfigQuery(Id<ConfigDTO, Long> id);

    /**
     * Event logs sort by EventLogSortKey values, while the other finds sort by column names.
     */
    ReadQuery<List<EventLogDTO>> createFindEventLogQuery(EventLogFilter filter, SortSpecification<EventLogSortKey> sort);

    /**
     * MvQueryManager returns null when no event log has the id.
     */
    ReadQuery<EventLogDTO> createGetEventLogQuery(Id<EventLogDTO, Long> id);

    /**
     * Returns one page plus the total count of matching rows. The page index times the page size
     * gives the rows skipped: index 2 with size 25 skips 50.
     */
    ReadQuery<Page<EventLogDTO>> createGetPageEventLogQuery(EventLogFilter filter,
            SortSpecification<EventLogSortKey> sort, PageRequest pageRequest);

    WriteQuery<EventLogDTO> createAddEventLogQuery(EventLogDTO eventLog);

    WriteQuery<Long> createDeleteEventLogQuery(Id<EventLogDTO, Long> id);

    /**
     * In MvQueryManager a null filter, or one with no condition set, adds no WHERE clause, so
     * every event log is deleted.
     */
    WriteQuery<Long> createDeleteEventLogQuery(EventLogFilter filter);

    /**
     * Destinations are written by the destination manager; all are found.
     */
    ReadQuery<List<DefaultAgent>> createFindAgentQuery(Void filter, SortSpecification<String> sort);

    ReadQuery<List<FiltersDTO>> createFindFiltersQuery(FiltersFilter filter, SortSpecification<String> sort);

    /**
     * Conditions go to the app_id column as Long values.
     */
    ReadQuery<List<DefaultMonitorConfig>> createFindTapConfigQuery(MonitorConfigFilter filter, SortSpecification<String> sort);

    /**
     * Each result carries only the monitored user's endpoint device, or null when that endpoint
     * cannot be joined.
     */
    ReadQuery<List<MonitoredUsersDTO>> createFindMonitoredUsersQuery(MonitoredUsersFilter filter,
            SortSpecification<String> sort);
}

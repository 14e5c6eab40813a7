/*
 * Records event logs asynchronously, answers queries over them, and keeps one stored "eventlog"
 * configuration record that drives periodic purging. postEventLog stamps a DTO with the current
 * time and submits an EventLogProcessor to a one-thread executor; that processor calls back into
 * storeEventLog, which builds an add query with queryService and runs it with dataStoreService.
 * enableConfigSchedule reads the stored configuration, cancels any earlier purge schedule and,
 * when enabled, schedules an EventlogPurgeProcessor that calls scheduledDeleteEventLog with the
 * configured day count. submitEventlogConfig writes the record and then calls
 * enableConfigSchedule, so a schedule change always goes through the data store.
 */
package com.hp.mvisor.adm.service.impl;

import com.hp.admin.dao.model.ConfigFilter;
import com.hp.api.Id;
import com.hp.mvisor.adm.service.EventService;
import com.hp.mvisor.common.admin.EventlogConfig;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.admin.EventlogConfigDTO;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogDTO;
import com.hp.mvisor.misc.eventlog.EventLogFilter;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.mvisor.misc.eventlog.EventLogSortKey;
import com.hp.sdn.Severity;
import com.hp.util.Interval;
import com.hp.util.NamedThreadFactory;
import com.hp.util.Page;
import com.hp.util.PageRequest;
import com.hp.util.SortSpecification;
import com.hp.util.dao.ReadQuery;
import com.hp.util.filter.ComparableCondition;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.IntervalCondition;
import com.hp.util.json.JSON;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

/**
 * Manager class for EventLogs, including their scheduled purging.
 *
 */
@Component(immediate = true)
@Service
public class EventLogManager implements EventService {

    private static final Logger log =  MvisorLog.GENERAL.getLogger();
    /**
     * Dynamic policy lets the framework swap or unbind this service while the component runs;
     * volatile makes the new value visible to the executor threads that use it.
     */
    @Reference(name = "MvDataStoreService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvDataStoreService dataStoreService;

    @Reference(name = "MvQueryService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvQueryService queryService;

    /**
     * Single-thread pool for storing posted events, so they are written one at a time in the order
     * posted; it is null before activate and after deactivate, so postEventLog only works while
     * the component is active.
     */
    private ExecutorService execService;
    /**
     * Rebuilt on every enableConfigSchedule call and left null while purging is disabled or the
     * configuration could not be read.
     */
    private ScheduledExecutorService scheduledExecService;
    /**
     * Shared by both pools, so stores never run concurrently with each other, nor do purge runs.
     */
    private static final int THREAD_POOL_SIZE = 1;
    /**
     * Days of age beyond which entries are purged, taken from the last configuration loaded; it
     * keeps its previous value when no record is found.
     */
    public int period;

    @Activate
    void activate() {
        // The store executor must exist before scheduling, because the first purge runs at once
        // and ends by calling postEventLog, which submits to this executor.
        execService = Executors.newFixedThreadPool(THREAD_POOL_SIZE, NamedThreadFactory.namedThreads("NetMonitor-EventLogThread"));
        // Failures here are logged and swallowed, so activation still succeeds, with purging left
        // off if no schedule was created.
        enableConfigSchedule();

    }

    @Deactivate
    void deactivate() {
        log.info("Event service deactivated ");
        if (execService != null) {
            // shutdownNow interrupts a running store and drops queued events that were not yet
            // written.
            execService.shutdownNow();
        }
        execService = null;

        if (scheduledExecService != null) {
            // Stops further purge runs; a run in progress is interrupted.
            scheduledExecService.shutdownNow();
        }
        scheduledExecService = null;
        log.info("Event service deactivated completed ");
    }
    /**
     * Schedule event log purging by retrieving configuration. Configuration is expected
     * with Period, Enabled and Frequency.
     *
     */
    protected synchronized void enableConfigSchedule() {
        try {
            // Defaults apply when no record exists: purging stays disabled and nothing is
            // scheduled.
            boolean isEnabled = false;
            int frequency = 0;
            String filterType = "eventlog";
            ConfigFilter filter = new ConfigFilter();
            filter.setConfigTypeCondition(new EqualityCondition<String>(filterType, EqualityCondition.Mode.EQUAL));
            // A query failure throws IllegalStateException and jumps to the catch before the old
            // schedule is cancelled, so an existing purge schedule keeps running unchanged.
            List<ConfigDTO> dtoList = getConfigDTO(filter);
            if(!dtoList.isEmpty()) {
                // Only the first matching record is read; content is the JSON text written by
                // submitEventlogConfig.
                String content = dtoList.get(0).content();
                EventlogConfigDTO eventlogConfigDTO = JSON.fromJson(content, EventlogConfigDTO.class);
                period = eventlogConfigDTO.period();
                isEnabled = eventlogConfigDTO.isEnabled();
                frequency = eventlogConfigDTO.frequency();
            }
            // The previous schedule is cancelled first, so reconfiguring never leaves two purge
            // tasks running, and a disabled configuration stops purging.
            if( scheduledExecService != null) {
                scheduledExecService.shutdownNow();
                scheduledExecService = null;
            }
            log.info("Eventlog purging configuration Enabled : {}",isEnabled);
            if(isEnabled) {
                if (scheduledExecService == null) {
                    scheduledExecService = Executors.newScheduledThreadPool(THREAD_POOL_SIZE,
                            NamedThreadFactory.namedThreads("NetMonitor-EventLogPurgeThread"));
                }
                // Initial delay 0 purges immediately, then every frequency minutes; for example
                // period 7 and frequency 60 deletes entries older than seven days now and then
                // hourly. A frequency of 0 or less makes scheduleAtFixedRate throw
                // IllegalArgumentException, caught below, leaving no schedule.
                scheduledExecService.scheduleAtFixedRate(new EventlogPurgeProcessor(this,period), 0, frequency, TimeUnit.MINUTES);
            }
        } catch (Exception ex) {
            log.error("Failed to fetch eventlog configuration. {}", ex.getMessage());

        }
    }

    protected void bindMvDataStoreService(MvDataStoreService srvc) {
        this.dataStoreService = srvc;
    }

    protected void unbindMvDataStoreService(MvDataStoreService srvc) {
        // Clears the field only if the service being unbound is the one held, so a late unbind of
        // a replaced instance does not erase the newer binding.
        if (this.dataStoreService == srvc) {
            this.dataStoreService = null;
        }
    }

    protected void bindMvQueryService(MvQueryService srvc) {
        this.queryService = srvc;
    }

    protected void unbindQueryService(MvQueryService srvc) {
        if (this.queryService == srvc) {
            this.queryService = null;
        }
    }

    public void postAlert(String msg, Severity sev, String srvcName) {
    }

    public void postAuditLog(String userName, String message, String opmode) {
    }

    /**
     * Runs on the store executor thread via EventLogProcessor; a failed write is logged and the
     * event is lost, with the cause only at debug level.
     */
    protected void storeEventLog(EventLogDTO msg) {
        try {
            log.trace("EventLogDTO message : {} ", msg.getMessage());
            dataStoreService.execute(queryService.createAddEventLogQuery(msg));
        } catch (Exception e) {
            log.error("Error in posting eventlog message");
            log.debug(e.getMessage());
        }
    }

    /**
     * Retrieve the configuration of Eventlog periodic purging
     *
     * @return the stored Eventlog configuration, or defaults if none is stored
     */
    public EventlogConfig getEventlogConfig() {
        String filterType = "eventlog";
        EventlogConfigDTO dto = new EventlogConfigDTO();
        ConfigFilter filter = new ConfigFilter();
        filter.setConfigTypeCondition(new EqualityCondition<String>(filterType, EqualityCondition.Mode.EQUAL));
        // A query failure propagates as IllegalStateException instead of falling back to the
        // defaults below.
        List<ConfigDTO> dtoList = getConfigDTO(filter);
        if(!dtoList.isEmpty()) {
            String content = dtoList.get(0).content();
            dto = JSON.fromJson(content, EventlogConfigDTO.class);
            return dto;
        }

        //return default values
        dto.frequency(0);
        // With no stored record the caller receives frequency 0, period 0 and disabled, the same
        // values enableConfigSchedule assumes.
        dto.period(0);
        dto.isEnabled(false);
        return dto;

    }

    /*
     * helper method retrieves the configuration for specified filter
     *
     */
    private List<ConfigDTO> getConfigDTO(ConfigFilter filter) {

        try {
            // A failed query is rethrown, so callers never mistake it for an empty list.
            return dataStoreService.execute(queryService.createFindConfigQuery(filter, null));
        } catch (Exception e) {
            log.error("error while getting configuration by Type", e);
            // Callers that build a schedule or a reply from this list get an exception rather than
            // acting on missing data.
            throw new IllegalStateException("Unable to get configuration by type", e);
        }
    }

    /**
     * Submit the Eventlog configuration for later retrieval. This stores the eventlogconfig
     * details and reschedules the purging of event logs that are marked stale.
     *
     * @param eventlogConfig
     *            Eventlog configuration.
     */
    public void submitEventlogConfig(final EventlogConfig eventlogConfig) {
        String filterType = "eventlog";
        boolean eventlogConfigExists = false;
        // The JSON is assembled by hand; for period 7, enabled true and frequency 60 it yields
        // {"eventlog":{"period":7,"enabled":true,"frequency":60}}.
        String content = "{\"eventlog\":{\"period\":" + eventlogConfig.period() + ""
                + ",\"enabled\":" + eventlogConfig.isEnabled() + ""
                + ",\"frequency\":" + eventlogConfig.frequency() + "}}";
        ConfigDTO configdto = new ConfigDTO();
        configdto.type("eventlog");
        configdto.content(content);
        ConfigDTO dto= null;
        ConfigFilter eventlogFilter = new ConfigFilter();
        eventlogFilter.setConfigTypeCondition(new EqualityCondition<String>(filterType, EqualityCondition.Mode.EQUAL));
        // This lookup is not inside a try, so a query failure ends the method before anything is
        // written or rescheduled.
        List<ConfigDTO> dtoList = getConfigDTO(eventlogFilter);
        if(!dtoList.isEmpty()) {
            eventlogConfigExists = true;
            // From here only the stored record's id is used; the update path builds a fresh DTO
            // with the new content.
            configdto = dtoList.get(0);
        }

        if(!eventlogConfigExists) {
            try {
                // No record exists yet, so a new one is inserted; on failure an ERROR event is
                // posted and rescheduling still follows.
                dataStoreService.execute(queryService.createAddConfigQuery(configdto));
                postEventLog("Successfully enabled event log purging",
                        EventLogSeverity.INFO,
                        EventLogArea.CONFIGURATION);

            } catch (Exception e) {
                log.error("Error while adding eventlogConfig in configuration table");
                postEventLog("Failed to enable event log purging",
                        EventLogSeverity.ERROR,
                        EventLogArea.CONFIGURATION);
            }

        }
        else {
            log.info("ID {}", configdto.getId().toString());
            // Reusing the existing id makes the update overwrite that record's content instead of
            // adding a second eventlog record.
            dto =new ConfigDTO(configdto.getId());
            dto.type("eventlog");
            dto.content(content);
            try {

                dataStoreService.execute(queryService.createUpdateConfigQuery(dto));

                // The success message follows the new enabled flag, distinguishing an updated
                // configuration from a disabled one.
                if (eventlogConfig.isEnabled()){
                    postEventLog("Successfully updated event log purging configuration",
                            EventLogSeverity.INFO,
                            EventLogArea.CONFIGURATION);

                }
                else{
                    postEventLog("Successfully disabled eventlog purging",
                            EventLogSeverity.INFO,
                            EventLogArea.CONFIGURATION);
                }

            } catch (Exception e) {
                log.error("Error while updating eventlogConfig in configuration table");
                if (eventlogConfig.isEnabled()){
                    postEventLog("Failed to update event log purging configuration",
                            EventLogSeverity.ERROR,
                            EventLogArea.CONFIGURATION);
                }
                else{
                    postEventLog("Failed to disable event log purging",
                            EventLogSeverity.ERROR,
                            EventLogArea.CONFIGURATION);
                }

            }
        }
        // Rescheduling reads the configuration back from the store, so if the write failed the
        // previously stored values are applied again.
        enableConfigSchedule();
    }

    /**
     * Purges past event logs based on input days supplied. Any entry that
     * is older than the value supplied for {@code period} will be deleted.
     * @param period Number of days
     */
    protected void scheduledDeleteEventLog(int period) {
        EventLogFilter filter = null;
        long numEvents = 0;
        ComparableCondition<Long> eventLogTimecomparableCondition = null;
        // Converts days to milliseconds: period 7 gives 604,800,000, and the cutoff is now minus
        // that. Period 0 puts the cutoff at the current time.
        long staleEventTime = TimeUnit.MILLISECONDS.convert(period, TimeUnit.DAYS);
        final long timeStamp = System.currentTimeMillis() - staleEventTime;
        try {

            filter = new EventLogFilter();

            // LESS_THAN_OR_EQUAL_TO deletes an entry stamped exactly at the cutoff too.
            eventLogTimecomparableCondition = new ComparableCondition<Long>(timeStamp,
                    ComparableCondition.Mode.LESS_THAN_OR_EQUAL_TO);
            filter.setEventTimeComparableCondition(eventLogTimecomparableCondition);
            log.info("Deleting stale event logs older than {}, {}", new Date(timeStamp), timeStamp);
            // The delete query returns the number of removed entries, which is logged and reported
            // below.
            numEvents = dataStoreService.execute(queryService.createDeleteEventLogQuery(filter));
            log.info("Deleted {} event log(s)", numEvents);

            // The summary event is stamped now and stored asynchronously after the delete, so it
            // survives this run.
            postEventLog("Deleted "+numEvents+" event log(s) older than "+period+" days automatically at "+new Date(System.currentTimeMillis()),
                    EventLogSeverity.INFO ,
                    EventLogArea.DESTINATION);
        } catch (Exception e) {
            // Catching everything matters because a task that lets an exception escape
            // scheduleAtFixedRate gets no further executions.
            log.error(e.getMessage());
            }
        }


    @Override
    public void postEventLog(String msg, EventLogSeverity sev, EventLogArea area) {
        // The timestamp is taken at post time, not store time, so an event waiting in the queue
        // keeps the moment it was posted; the call returns without confirming storage.
        EventLogDTO eventlog = new EventLogDTO(System.currentTimeMillis(), msg, sev, area);
        execService.submit(new EventLogProcessor(this, eventlog));
    }

    public void postEventLog(String msg, EventLogSeverity sev, EventLogArea area, String monitorName, MonitorState monitorState, int pollFailedCount ,int pollSucceededCount) {
        // Same asynchronous path, with monitor name, state and poll counts carried on the DTO.
        EventLogDTO eventlog = new EventLogDTO(System.currentTimeMillis(), msg, sev, area, monitorName,monitorState, pollFailedCount , pollSucceededCount);
        execService.submit(new EventLogProcessor(this, eventlog));
    }

    public List<EventLogDTO> getAllEventLogs() {
        List<EventLogDTO> eventLogDTOs = null;
        try {
            // Passes no filter and no sort; returns null if the query throws.
            eventLogDTOs = dataStoreService.execute(queryService.createFindEventLogQuery(null,null));
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return eventLogDTOs;

    }

    public List<EventLogDTO> getEventLogsByArea(EventLogArea area) {
        List<EventLogDTO> eventLogDTOs = null;
        try {
            EventLogFilter filter = new EventLogFilter();
            EqualityCondition<EventLogArea> eventLogAreaEqualityCondition =new EqualityCondition<EventLogArea>(area,
                    EqualityCondition.Mode.EQUAL);
            filter.setEventLogAreaEqualityCondition(eventLogAreaEqualityCondition);
            // Returns null on failure, including when the filter or query cannot be built.
            eventLogDTOs = dataStoreService.execute(queryService.createFindEventLogQuery(filter, null));
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return eventLogDTOs;
    }

    public List<EventLogDTO> getEventLogsBySeverity(EventLogSeverity severity) {
        List<EventLogDTO> eventLogDTOs = null;
        try {
            EventLogFilter filter = new EventLogFilter();
            EqualityCondition<EventLogSeverity> eventLogSeverityEqualityCondition = new EqualityCondition<EventLogSeverity>(severity,
                    EqualityCondition.Mode.EQUAL);
            filter.setEventLogSeverityEqualityCondition(eventLogSeverityEqualityCondition);
            // Returns null on failure, as the other finders do.
            eventLogDTOs = dataStoreService.execute(queryService.createFindEventLogQuery(filter, null));
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return eventLogDTOs;
    }

    public List<EventLogDTO> getEventLogsByAreaAndSeverity(EventLogArea area, EventLogSeverity severity) {
        List<EventLogDTO> eventLogDTOs = null;
        try {
            EventLogFilter filter = new EventLogFilter();
            EqualityCondition<EventLogArea> eventLogAreaEqualityCondition =new EqualityCondition<EventLogArea>(area,
                    EqualityCondition.Mode.EQUAL);
            EqualityCondition<EventLogSeverity> eventLogSeverityEqualityCondition = new EqualityCondition<EventLogSeverity>(severity,
                    EqualityCondition.Mode.EQUAL);
            // Both conditions are set on the same filter, so one query applies area and severity
            // together.
            filter.setEventLogSeverityEqualityCondition(eventLogSeverityEqualityCondition);
            filter.setEventLogAreaEqualityCondition(eventLogAreaEqualityCondition);
            eventLogDTOs = dataStoreService.execute(queryService.createFindEventLogQuery(filter, null));
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return eventLogDTOs;
    }

    public List<EventLogDTO> getEventLogsIn(Long start, Long end) {
        List<EventLogDTO> eventLogDTOs = null;
        try {
            // Any exception while building the interval or running the query is logged and null is
            // returned.
            Interval<Long> intv = Interval.createClosed(start, end);
            EventLogFilter filter = new EventLogFilter();
            IntervalCondition<Long> timestampCondition =  new IntervalCondition<Long>(intv, IntervalCondition.Mode.IN);
            filter.setTimestampCondition(timestampCondition);
            eventLogDTOs = dataStoreService.execute(queryService.createFindEventLogQuery(filter, null));
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return eventLogDTOs;
    }

    public String deleteEventLog(String eventTime) {
        EventLogDTO eventLog = null;
        Id<EventLogDTO, Long> tableId;
        try {
            // The string is parsed as a long and used as the record id; non-numeric text throws
            // NumberFormatException, which is caught and skips the delete.
            tableId = Id.valueOf(Long.parseLong(eventTime));
            eventLog = dataStoreService.execute(queryService.createGetEventLogQuery(tableId));
            // The record is read first, and the delete uses the id it carries; any failure in the
            // lookup returns before deleting.
            log.debug("ID to be deleted {}",eventLog.getId().toString());

        } catch(Exception e1) {
            log.debug("Deleting Eventlog Failed {}", e1);
            return null;
        }
        try {
            dataStoreService.execute(queryService.createDeleteEventLogQuery(eventLog.getId()));
        } catch (Exception e) {
            log.debug("error while removing {}", e);
        }
        // Every path returns null; whether the delete happened is visible only in the debug log.
        return null;

    }

    public List<EventLogDTO> getEventLogsByAreaAndBeforeTime(
            EventLogArea area, Long eventTime) {

        List<EventLogDTO> eventLogDTOs = null;
        try {
            EventLogFilter filter = new EventLogFilter();
            EqualityCondition<EventLogArea> eventLogAreaEqualityCondition =new EqualityCondition<EventLogArea>(area,
                    EqualityCondition.Mode.EQUAL);
            final ComparableCondition<Long> eventLogTimecomparableCondition = new ComparableCondition<Long>(eventTime,
                    ComparableCondition.Mode.LESS_THAN);
            filter.setEventTimeComparableCondition(eventLogTimecomparableCondition);
            filter.setEventLogAreaEqualityCondition(eventLogAreaEqualityCondition);
            eventLogDTOs = dataStoreService.execute(queryService.createFindEventLogQuery(filter, null));
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return eventLogDTOs;
    }

    public List<EventLogDTO> getEventLogsByAreaAndAfterTime(
            EventLogArea area, Long eventTime) {
        List<EventLogDTO> eventLogDTOs = null;
        try {
            EventLogFilter filter = new EventLogFilter();
            EqualityCondition<EventLogArea> eventLogAreaEqualityCondition =new EqualityCondition<EventLogArea>(area,
                    EqualityCondition.Mode.EQUAL);
            final ComparableCondition<Long> eventLogTimecomparableCondition = new ComparableCondition<Long>(eventTime,
                    ComparableCondition.Mode.GREATER_THAN_OR_EQUAL_TO);
            filter.setEventTimeComparableCondition(eventLogTimecomparableCondition);
            filter.setEventLogAreaEqualityCondition(eventLogAreaEqualityCondition);
            eventLogDTOs = dataStoreService.execute(queryService.createFindEventLogQuery(filter, null));
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return eventLogDTOs;
    }
    public Page<EventLogDTO> find(EventLogFilter filter, SortSpecification<EventLogSortKey> sortSpec, PageRequest pageRequest) {
        // The query is built outside the try, so a failure there propagates unwrapped.
        ReadQuery<Page<EventLogDTO>> query = queryService.createGetPageEventLogQuery(filter,sortSpec,pageRequest);
        try {
            return dataStoreService.execute(query);
        } catch (Exception e) {
            log.error("error", e);
            // Unlike the other finders, an execute failure is rethrown wrapped in RuntimeException
            // rather than returned as null.
            throw new RuntimeException(e);
        }
    }
    protected void unbindMvQueryService(MvQueryService srvc) {
        // Same identity check as the other unbind methods, so only the currently held query
        // service is cleared.
        if (this.queryService == srvc) {
            this.queryService  = null;
        }
    }
}

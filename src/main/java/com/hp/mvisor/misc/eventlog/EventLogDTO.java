/*
 * Holds one event log's time, message, severity and area. For capture-session events it also holds
 * the monitor's name, state and poll counts. The three constructors each call the one before them,
 * so the base four values are always set first. Only the last constructor sets an id.
 */
package com.hp.mvisor.misc.eventlog;

import com.hp.api.Id;
import com.hp.mvisor.common.config.MonitorState;

/**
 * A stored event log; the monitor fields are set for capture session events only.
 */
public class EventLogDTO {
    /**
     * Null unless the third constructor is used. It is not final because it is assigned after the
     * chained constructor call.
     */
    private Id<EventLogDTO, Long> id;
    private final long timestamp;
    private final String message;
    private final EventLogSeverity severity;
    private final EventLogArea area;
    /**
     * The four monitor fields are set only by the longer constructors. With the four-argument
     * constructor they stay null or 0.
     */
    private String monitorName;
    private MonitorState monitorState;
    /**
     * The two poll counts are stored as given; nothing here relates them to each other or limits
     * them.
     */
    private int pollFailedCount;
    private int pollSucceededCount;

    public EventLogDTO(long timestamp, String message, EventLogSeverity severity, EventLogArea area) {
        this.timestamp = timestamp;
        this.message = message;
        this.severity = severity;
        this.area = area;
    }

    /**
     * Calls the base constructor first, then fills in the monitor fields.
     */
    public EventLogDTO(long timestamp, String message, EventLogSeverity severity, EventLogArea area,
                       String monitorName, MonitorState monitorState, int pollFailedCount, int pollSucceededCount) {
        this(timestamp, message, severity, area);
        this.monitorName = monitorName;
        this.monitorState = monitorState;
        this.pollFailedCount = pollFailedCount;
        this.pollSucceededCount = pollSucceededCount;
    }

    /**
     * Passes everything except the id to the eight-argument constructor, then sets the id. Java
     * requires the this(...) call to come first, which is why id cannot be final.
     */
    public EventLogDTO(Id<EventLogDTO, Long> id, long timestamp, String message, EventLogSeverity severity,
                       EventLogArea area, String monitorName, MonitorState monitorState, int pollFailedCount,
                       int pollSucceededCount) {
        this(timestamp, message, severity, area, monitorName, monitorState, pollFailedCount, pollSucceededCount);
        this.id = id;
    }

    public Id<EventLogDTO, Long> getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public EventLogSeverity getSeverity() {
        return severity;
    }

    public EventLogArea getArea() {
        return area;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public MonitorState getMonitorState() {
        return monitorState;
    }

    public int getPollFailedCount() {
        return pollFailedCount;
    }

    public int getPollSucceededCount() {
        return pollSucceededCount;
    }
}

/*
 * Holds one event's values, fixed at construction and read through getters. The fields match the
 * events table columns event_id, event_type, event_source, time, duration, params and device_info
 * that EventDatabaseHelper creates.
 */
package com.renvozo.library.analytics.sdk.entry;

/** One analytics event as it is stored: id, type, source, time, duration, params as JSON. */
public class EventInfo {
    private final String eventId;
    private final int eventType;
    private final int eventSource;
    private final long time;
    private final long duration;
    private final String params;
    /**
     * Not named in the class comment; it is stored as it was given and fills the device_info
     * column.
     */
    private final String deviceInfo;

    public EventInfo(String eventId, int eventType, int eventSource, long time, long duration,
                     String params, String deviceInfo) {
        this.eventId = eventId;
        this.eventType = eventType;
        this.eventSource = eventSource;
        this.time = time;
        this.duration = duration;
        this.params = params;
        this.deviceInfo = deviceInfo;
    }

    public String getEventId() {
        return eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventSource() {
        return eventSource;
    }

    public long getTime() {
        return time;
    }

    public long getDuration() {
        return duration;
    }

    public String getParams() {
        return params;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }
}

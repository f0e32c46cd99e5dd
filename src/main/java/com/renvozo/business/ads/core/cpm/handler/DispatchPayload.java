package com.renvozo.business.ads.core.cpm.handler;

import app.cpm.dispatch.NetworkDispatcher;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;

/** What one dispatcher message carries: the dispatcher and the schedule it is about (null for a new round). */
public final class DispatchPayload {
    private final NetworkDispatcher dispatcher;
    private final DspScheduleInfo.DspSchedule schedule;

    public DispatchPayload(NetworkDispatcher dispatcher, DspScheduleInfo.DspSchedule schedule) {
        this.dispatcher = dispatcher;
        this.schedule = schedule;
    }

    public NetworkDispatcher getDispatcher() {
        return dispatcher;
    }

    public DspScheduleInfo.DspSchedule getSchedule() {
        return schedule;
    }
}

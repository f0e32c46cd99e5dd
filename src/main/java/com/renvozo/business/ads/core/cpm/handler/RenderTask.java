package com.renvozo.business.ads.core.cpm.handler;

import app.cpm.dispatch.RenderDispatch;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;
import com.renvozo.business.ads.core.dsp.DspRender;

/** One render of a DSP's loaded ad into the render's layout, with the listener to tell and the dispatcher that reports the result. */
public final class RenderTask {
    private final DspScheduleInfo.DspSchedule schedule;
    private final DspRender dspRender;
    private final ICpmListener cpmListener;
    private final RenderDispatch dispatch;

    public RenderTask(DspScheduleInfo.DspSchedule schedule, DspRender dspRender, ICpmListener cpmListener,
            RenderDispatch dispatch) {
        this.schedule = schedule;
        this.dspRender = dspRender;
        this.cpmListener = cpmListener;
        this.dispatch = dispatch;
    }

    public DspScheduleInfo.DspSchedule getSchedule() {
        return schedule;
    }

    public DspRender getDspRender() {
        return dspRender;
    }

    public ICpmListener getCpmListener() {
        return cpmListener;
    }

    public RenderDispatch getDispatch() {
        return dispatch;
    }
}

/*
 * A RenderDispatch that renders nothing: each method is empty except the render-failure one, which
 * logs a pre-impression analytics event for the schedule's DSP, data type and ad position, flagged
 * as an SDK ad.
 */
package app.cpm.dispatch;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;
import com.renvozo.business.ads.core.cpm.handler.RenderTask;

import ads.analytics.AdAnalytics;
import com.renvozo.debug.Logger;

public class NullRenderDispatcher implements RenderDispatch {
    protected static final boolean DEBUG = Logger.DEBUG;

    @Override
    public void onRenderSuccess(RenderTask task) {
    }

    @Override
    public void dispatchRenderFailed2(DspScheduleInfo.DspSchedule schedule) {
        if (DEBUG) {
            Logger.log("NullRenderDispatcher", "dispatchRenderFailed() called with: " + "networkSuccessDspSchedule = [" + schedule + "]");
        }

        // A null schedule, or a schedule without a config, logs nothing.
        if (schedule != null && schedule.getConfig() != null) {
            SyncLoadParams syncLoadParams = new SyncLoadParams();
            syncLoadParams.setDspName(schedule.getConfig().getDspName());
            syncLoadParams.setDataType(schedule.getConfig().getDataType());
            syncLoadParams.setIsSdkAd(true);

            // The ad position is read from the config's ConfigInfo rather than from the config
            // itself.
            syncLoadParams.setAdPositionId(schedule.getConfig().getConfigInfo().getAdPositionId());
            AdAnalytics.logAdPreImpression2(syncLoadParams);
        }
    }

    @Override
    public void dispatchRenderSuccess2(DspScheduleInfo.DspSchedule schedule) {
    }

    @Override
    public void onRenderFailure(RenderTask task) {
    }

    @Override
    public void destroy() {

    }
}

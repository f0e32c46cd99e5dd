/*
 * Load-level listener for network success or failure (with elapsed time and error code), data
 * success, and render success or failure; RenderCommand and CpmCacheAgent call the render methods.
 */
package com.renvozo.business.ads.core.cpm.callback;

import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;

public interface ICpmListener {
    void onCpmNetSuccess(DspScheduleInfo.DspSchedule schedule);

    void onCpmNetFailure(long costTime, int errorCode);

    void onCpmDataSuccess(DspScheduleInfo.DspSchedule schedule);

    void onCpmRenderSuccess(DspScheduleInfo.DspSchedule schedule);

    void onCpmRenderFailure();
}

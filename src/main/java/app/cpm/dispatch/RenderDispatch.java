/*
 * Contract for starting or failing the render of a schedule, receiving a RenderTask's success or
 * failure, and tearing down; implementations choose the threading.
 */
package app.cpm.dispatch;

import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;
import com.renvozo.business.ads.core.cpm.handler.RenderTask;

public interface RenderDispatch {

    void onRenderSuccess(RenderTask task);

    void dispatchRenderFailed2(DspScheduleInfo.DspSchedule schedule);

    void dispatchRenderSuccess2(DspScheduleInfo.DspSchedule schedule);

    void onRenderFailure(RenderTask task);

    void destroy();
}

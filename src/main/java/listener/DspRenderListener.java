/*
 * Implements ICpmListener with all five callbacks left empty, so a subclass overrides only the
 * steps it needs and ignores the rest.
 */
package listener;

import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;

/** CPM listener whose steps do nothing; callers override the ones they need. */
public class DspRenderListener implements ICpmListener {
    @Override
    public void onCpmNetSuccess(DspScheduleInfo.DspSchedule schedule) {
    }

    @Override
    public void onCpmNetFailure(long costTime, int errorCode) {
    }

    @Override
    public void onCpmDataSuccess(DspScheduleInfo.DspSchedule schedule) {
    }

    @Override
    public void onCpmRenderSuccess(DspScheduleInfo.DspSchedule schedule) {
    }

    @Override
    public void onCpmRenderFailure() {
    }
}

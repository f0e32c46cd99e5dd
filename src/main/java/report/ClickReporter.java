package report;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.dsp.DspRequest;

import ads.analytics.AdAnalytics;

/** A tap on an ad of a DSP request, reported to the ad analytics for the request's page. */
public final class ClickReporter {
    private ClickReporter() {
    }

    public static void reportClick(DspRequest request, SyncLoadParams params) {
        AdAnalytics.logClick2(params, "1", "1", request == null ? null : request.getPageId(), "1");
    }
}

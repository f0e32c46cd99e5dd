package report;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.dsp.DspRequest;

import java.util.ArrayList;
import java.util.List;

import ads.analytics.AdAnalytics;

/** A tap on an ad of a DSP request, reported to the ad analytics for the request's page. */
public final class ClickReporter {
    private static final ClickReporter INSTANCE = new ClickReporter();
    /** Pages of the clicks reported since the last clear. */
    private final List<String> clickedPages = new ArrayList<>();

    private ClickReporter() {
    }

    public static ClickReporter getInstance() {
        return INSTANCE;
    }

    public static void reportClick(DspRequest request, SyncLoadParams params) {
        String pageId = request == null ? null : request.getPageId();
        AdAnalytics.logClick2(params, "1", "1", pageId, "1");
        synchronized (INSTANCE.clickedPages) {
            INSTANCE.clickedPages.add(pageId);
        }
    }

    /** Forgets the clicks reported so far. */
    public void clear() {
        synchronized (clickedPages) {
            clickedPages.clear();
        }
    }
}

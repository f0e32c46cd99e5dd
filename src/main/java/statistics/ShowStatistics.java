package statistics;

import com.renvozo.business.ads.core.dsp.DspRender;

import logging.Logger2;

/** Writes the outcome of an ad's render to the ad log, with its position and idea. */
public final class ShowStatistics {
    private ShowStatistics() {
    }

    public static void reportRender(DspRender render, boolean failed) {
        String positionId = render != null ? render.getAdPositionId() : "-1";
        String ideaId = render != null ? render.getIdeaId() : "";
        Logger2.info("ShowStatistics", "render " + (failed ? "failed" : "succeeded")
                + ": position " + positionId + ", idea " + ideaId);
    }
}

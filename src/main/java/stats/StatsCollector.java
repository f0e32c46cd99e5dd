package stats;

import com.renvozo.tips.entity.MTTipsBean;

/**
 * Holds the tips that the app shows now (shared by every tips view) until they are dismissed or
 * the push data is cleared.
 */
public class StatsCollector {
    private static volatile MTTipsBean tipsBean;

    public static MTTipsBean getTipsBean() {
        return tipsBean;
    }

    public static boolean hasTips() {
        return tipsBean != null;
    }

    public static void dismissTips() {
        tipsBean = null;
    }

    /** Drops everything held, as clearing the push data asks. */
    public static void clear() {
        tipsBean = null;
    }
}

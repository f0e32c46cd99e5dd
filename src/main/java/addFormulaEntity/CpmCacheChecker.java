package addFormulaEntity;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.cpm.CpmCacheAgent;
import com.renvozo.business.ads.core.cpm.CpmCacheManager;

/** Whether a position's cached CPM ad can still be shown. */
public final class CpmCacheChecker {
    private static final CpmCacheChecker INSTANCE = new CpmCacheChecker();

    private CpmCacheChecker() {
    }

    public static CpmCacheChecker getInstance() {
        return INSTANCE;
    }

    /**
     * Expired unless the position holds an ad cached from that DSP within the cache time (seconds;
     * 0 or less keeps the ad without limit).
     */
    public boolean isCacheExpired(String adPositionId, SyncLoadParams params, String dspName, int cacheTimeSeconds) {
        CpmCacheAgent agent = CpmCacheManager.getInstance().getCacheAgent(adPositionId);
        if (agent == null || dspName == null || !dspName.equals(agent.getDspName())) {
            return true;
        }
        return cacheTimeSeconds > 0 && System.currentTimeMillis() - agent.getCreatedAt() > cacheTimeSeconds * 1000L;
    }
}

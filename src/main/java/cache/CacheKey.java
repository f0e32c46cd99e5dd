package cache;

import java.util.Objects;

/** Which loaded ad a cache entry holds: the network, the ad position and whether it was preloaded. */
public final class CacheKey {
    private final String dspName;
    private final String adPositionId;
    private final boolean preload;

    public CacheKey(String dspName, String adPositionId, boolean preload) {
        this.dspName = dspName;
        this.adPositionId = adPositionId;
        this.preload = preload;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) o;
        return preload == other.preload && Objects.equals(dspName, other.dspName)
                && Objects.equals(adPositionId, other.adPositionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dspName, adPositionId, preload);
    }
}

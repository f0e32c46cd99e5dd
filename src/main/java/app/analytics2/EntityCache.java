/*
 * Keyed lookup and removal of cached big-data entity wrappers.
 */
package app.analytics2;

import com.renvozo.business.ads.analytics.common.BigDataEntityWrapper;

/**
 * <p>
 * 实体缓存
 */

public interface EntityCache {
    BigDataEntityWrapper get(String key);

    void remove(String key);
}

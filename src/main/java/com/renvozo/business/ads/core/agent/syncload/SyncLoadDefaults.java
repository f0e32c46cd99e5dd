package com.renvozo.business.ads.core.agent.syncload;

import utils.LogUtils;

/**
 * 过滤的默认实现
 */
public abstract class SyncLoadDefaults implements AdIdxFilter {

    /**
     * Fixed at class load; later changes to LogUtils.isEnabled are not seen.
     */
    private static final boolean isDebug = LogUtils.isEnabled;

}

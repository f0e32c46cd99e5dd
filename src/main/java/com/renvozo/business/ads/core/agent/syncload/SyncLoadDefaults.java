package com.renvozo.business.ads.core.agent.syncload;

import logging.Logger2;

/**
 * 过滤的默认实现
 */
public abstract class SyncLoadDefaults implements AdIdxFilter {

    /**
     * Fixed at class load; later changes to Logger2.isEnabled are not seen.
     */
    private static final boolean isDebug = Logger2.isEnabled;

}

/*
 * Filter that NetDisconnectionAdProcessor gives to its base class: an entry matches only when it
 * is non-null, not flagged as request or SDK, at or after its begin time, and inside its usable
 * segments.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.bean.AdIdxBean;

import com.renvozo.debug.Logger;

public class NetDisconnectionAdIdxFilter extends SyncLoadDefaults {

    private static final boolean DEBUG = Logger.DEBUG;

    @Override
    public boolean isMatch(final AdIdxBean adIdxBean) {
        // Logging runs before the null check, so a null bean is logged as "null".
        if (DEBUG) {
            Logger.log("NetDisconnectionAdIdxFilter", "match adIdx=" + adIdxBean);
        }
        if (adIdxBean == null) {
            return false;
        }
        if (adIdxBean.isRequest()) {
            return false;
        }
        if (adIdxBean.isSdk()) {
            return false;
        }
        if (!adIdxBean.afterBeginTime()) {
            return false;
        }
        if (!adIdxBean.inUsableSegments()) {
            return false;
        }
        return true;
    }
}

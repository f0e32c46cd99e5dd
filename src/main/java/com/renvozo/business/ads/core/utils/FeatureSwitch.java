/*
 * Reports whether a position id matches StartupAdClient's own, leaving the comparison to it.
 */
package com.renvozo.business.ads.core.utils;

import com.renvozo.business.ads.core.StartupAdClient;

public class FeatureSwitch {

    /**
     * 判断传入的广告位是否与启动时的广告位一致
     */
    public static boolean isEnabled(String positionId) {
        return StartupAdClient.getInstance().isSamePositionId(positionId);
    }
}

/*
 * Counts how often each ad creative is shown, in a static map that add3 updates under the class
 * lock.
 */
package com.renvozo.business.ads.core.agent.syncload;

import android.text.TextUtils;

import logging.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 记录被展示的广告次数
 */
public class DisplayingAdCache {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * The key is the position id, ad id and idea id joined with no separator.
     */
    private static Map<String, Integer> displayCountMap = new HashMap<>();
    private static List<String> keyList = new ArrayList<>();

    /**
     * Example: calling add3("p", "a", "i") twice leaves key "pai" at 2. A null or empty id in any
     * argument makes the call do nothing.
     */
    public synchronized static void add3(String positionId, String adId, String ideaId) {
        if (!areParamsValid(positionId, adId, ideaId)) return;

        if (DEBUG) {
            Logger2.d("DisplayingAdCache", "add() called with: positionId = ["
                    + positionId + "], adId = [" + adId + "], ideaId = [" + ideaId + "]"
                     + " sCache = " + displayCountMap);
        }
        String key = positionId + adId + ideaId;
        if (displayCountMap.containsKey(key)) {
            // A key that maps to a null count starts again at 1.
            displayCountMap.put(key, displayCountMap.get(key) != null ? (displayCountMap.get(key) + 1) : 1);
        } else {
            displayCountMap.put(key, 1);
        }
    }

    private static boolean areParamsValid(String positionId, String adId, String ideaId) {
        return !TextUtils.isEmpty(positionId) && !TextUtils.isEmpty(adId) && !TextUtils.isEmpty(ideaId);
    }
}

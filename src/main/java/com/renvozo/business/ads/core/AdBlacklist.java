/*
 * Decides whether an ad join id is blocked and, through resolveAdId, swaps a blocked id for a
 * fixed replacement value. All state is static, and the class cannot be instantiated. Lookups
 * return false while the volatile enabled flag is false; otherwise they check the id against a
 * shared set under a lock on that set.
 */
package com.renvozo.business.ads.core;

import logging.Logger2;

import java.util.HashSet;
import java.util.Set;

public class AdBlacklist {
    public static final boolean DEBUG = Logger2.DEBUG;
    public static final String tag = AdBlacklist.class.getSimpleName();
    /**
     * true表示启用广告黑名单拦截功能
     */
    private static volatile boolean enabled = false;
    /**
     * 需要拦截的广告id黑名单集合
     */
    private static final Set<String> blockedIds = new HashSet<>();
    private static volatile int mode = 0;

    private AdBlacklist() {
    }

    /**
     * Returns defaultAdJoinId, not adJoinId, when the id is not blocked. For example, with
     * blocking off, resolveAdId("a", "b") returns "b". Only a blocked id yields the fixed string
     * "999999".
     */
    public static String resolveAdId(String adJoinId, String defaultAdJoinId) {
        return isBlocked(adJoinId) ? "999999" : defaultAdJoinId;
    }

    /**
     * 返回黑名单拦截功能开启状态，int类型。
     *
     * @return 返回黑名单拦截功能开启状态
     */
    public static int getEnabledValue() {
        return isEnabled() ? 1 : 0;
    }

    /**
     * 获取黑名单拦截功能开启状态
     *
     * @return true表示黑名单拦截功能开启
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * 判断给定的广告id是否被拦截
     *
     * @param result 广告joinId
     * @return true表示需要拦截当前广告id
     */
    public static boolean isBlocked(String result) {
        // The volatile flag is read without the lock, so when blocking is off, lookups skip
        // synchronization entirely.
        if (!enabled) {
            return false;
        }

        // HashSet is not thread-safe, so reads lock on the set itself. Any code that changes the
        // set must hold the same monitor.
        synchronized (blockedIds) {
            return blockedIds.contains(result);
        }
    }
}

/*
 * Holds process-wide analytics settings behind static getters, along with network timing
 * constants, a mapping from failures to numeric error codes, and the ad action names used in
 * reports. Only defaultChannel and sdkVersion have initial values in this class, and the other
 * string fields start out null.
 */
package com.renvozo.business.ads.analytics.common;

import com.google.gson.JsonSyntaxException;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

public class MtbAnalyticConstants {
    private static String appKey;
    private static String defaultChannel = "default channel";
    private static String appChannel;
    private static String encryptKey;
    private static String encryptIv;
    // SDK version name
    private static String sdkVersion = "4.17.3";

    public static String getAppKey() {
        return appKey;
    }

    public static String getDefaultChannel() {
        return defaultChannel;
    }

    public static String getAppChannel() {
        return appChannel;
    }

    public static String getEncryptKey() {
        return encryptKey;
    }

    public static String getEncryptIv() {
        return encryptIv;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static class ErrorCodes {
        /**
         * A null argument fails every instanceof test and, like any unlisted Throwable, maps to
         * -1000. Subclasses of the three tested types get their parent's code.
         */
        public static int toErrorCode(Throwable tr) {
            if (tr instanceof SocketTimeoutException) {
                return -1001;
            } else if (tr instanceof JsonSyntaxException) {
                return -200;
            } else if (tr instanceof UnknownHostException) {
                return -300;
            } else {
                return -1000;
            }
        }
    }

    /**
     * Each constant carries the string that getAdActionName returns, which can differ from the
     * constant's name: DAMAGEIDEA gives damage_idea, and LOAD1ASK gives load1Ask.
     */
    public enum MtbReportAdActionEnum {

        DSP("dsp"),
        LOAD1("load1"),
        LOADS2S("loads2s"),
        LOAD2("load2"),
        SETTING("setting"),
        PRELOAD("preload"),
        LOAD1ASK("load1Ask"),
        LOADMATERIAL("loadmaterial"),
        DAMAGEIDEA("damage_idea"),
        LOAD1PREFETCH("load1Prefetch"),
        LOAD1PREFETCHANDASK("load1PrefetchAndAsk");

        private String mAdAction;

        MtbReportAdActionEnum(String adAction) {
            mAdAction = adAction;
        }

        public String getAdActionName() {
            return mAdAction;
        }
    }

    /**
     * Timeouts are in milliseconds: 90,000 for reads and 10,000 for connects.
     */
    public static final long readTimeoutMillis = TimeUnit.SECONDS.toMillis(90L);
    public static final long connectTimeoutMillis = TimeUnit.SECONDS.toMillis(10L);

    /**
     * Three times 30 days is 90 days, or 7,776,000,000 ms, which is more than an int can hold and
     * is why this is a long.
     */
    public static final long maxCacheAgeMillis = 3 * TimeUnit.DAYS.toMillis(30);

    /**
     * Twelve hours is 43,200,000 ms.
     */
    public static final long sendIntervalMillis = TimeUnit.HOURS.toMillis(12L);
}

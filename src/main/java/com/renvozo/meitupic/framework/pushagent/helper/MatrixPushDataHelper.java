/*
 * Reads flags and values from the "MatrixPushData" preference table and keeps a marker for the day
 * a prompt was last shown. A flag counts as on only when its stored int equals 1, and the two
 * combined checks also require the China region. setPopDay stores today's key, and isNewDay
 * compares that key with getToday.
 */
package com.renvozo.meitupic.framework.pushagent.helper;

import com.renvozo.gdpr.RegionUtils;
import com.renvozo.pug.core.PugLog;
import prefs.PrefsHelper;

import java.util.Calendar;

public class MatrixPushDataHelper {

    public static boolean isChinaAndOperateAd() {
        return RegionUtils.INSTANCE.isChina() && isOpenOperateAd();
    }

    public static boolean isChinaAndMrMh() {
        return RegionUtils.INSTANCE.isChina() && isMrMhEntranceEnabled();
    }

    public static boolean isMrMhEntranceEnabled() {
        return PrefsHelper
                .getInt("MatrixPushData", "sp_key_mr_mh_entrance") == 1;
    }

    public static String getMrMhLogo() {
        return PrefsHelper
                .getString("MatrixPushData", "sp_key_mr_mh_logo", null);
    }

    /**
     * Falls back to "default" when no name is stored, while the logo falls back to null.
     */
    public static String getMrMhName() {
        return PrefsHelper
                .getString("MatrixPushData", "sp_key_mr_mh_name",
                        "default");
    }

    public static boolean isOpenOperateAd() {
        return PrefsHelper
                .getInt("MatrixPushData", "sp_key_open_operate_ad") == 1;
    }


    public static boolean isJumpEntranceEnabled() {
        return PrefsHelper.getInt("MatrixPushData", "sp_key_jump_entrance") == 1;
    }

    /**
     * A fixed default is returned when no day has been stored yet.
     */
    public static String getStartDay() {
        return PrefsHelper.getString("MatrixPushData", "sp_key_start_day", "201981");
    }

    public static void setPopDay() {
        PugLog.recordLevel1("MatrixPushDataHelper", "setPopDay");
        PrefsHelper.putString("MatrixPushData", "sp_key_start_day", getToday());
    }

    /**
     * Joins the year, the 1-based month and the day with no zero padding; a month index of 2
     * becomes 3, so day 5 of that month adds "35" after the year.
     */
    public static String getToday() {
        String today;

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int currentDay = Calendar.getInstance().get(Calendar.DATE);

        StringBuilder sb = new StringBuilder();
        sb.append(currentYear);
        sb.append(currentMonth);
        sb.append(currentDay);

        today = sb.toString();
        PugLog.recordLevel1("MatrixPushDataHelper", "getToday: Today =" + today);

        return today;
    }

    public static boolean isNewDay() {
        // Any difference between the stored key and today's key counts as a new day, whichever one
        // is later.
        boolean newDay = !getStartDay().equals(getToday());
        PugLog.recordLevel1("MatrixPushDataHelper", "isNewDay = " + newDay);

        return newDay;
    }

    public static int getInstalledPopTotal() {
        return PrefsHelper.getInt("MatrixPushData", "sp_key_installed_pop_total");
    }


    public static int getUninstalledPopTotal() {
        return PrefsHelper.getInt("MatrixPushData", "sp_key_uninstalled_pop_total");
    }

}

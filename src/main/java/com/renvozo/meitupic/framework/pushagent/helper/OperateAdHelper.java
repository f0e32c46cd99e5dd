/*
 * Keeps per-placement lists of operate ads as JSON strings in the push preferences table and picks
 * the next one to show. Each push type 1 to 7 maps to its own list key. loadOperateAds reads that
 * key through getCachedJson, which seeds an empty list when nothing is stored. getNextOperateAd
 * returns the first ad in stored order that isAdEligible accepts, where eligibility combines a
 * per-type last-seen id, a VersionReminder check on the ad id and a non-empty URL.
 * clearOperateAdCache nulls a list key, so the next read reseeds it as an empty list.
 */
package com.renvozo.meitupic.framework.pushagent.helper;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.library.uxkit.util.codingUtil.VersionReminder;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.pushagent.bean.OperateAd;

import app.push.PushDataManager;
import prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 运营弹窗
 */
public class OperateAdHelper {

    /**
     * 清空缓存的运营弹窗广告
     */
    public static void clearOperateAdCache(int pushType) {
        // Types outside 1 to 7 match no case and leave every key untouched.
        final String tableName = PushDataManager.getPushTableName();
        switch (pushType) {
            case 1:
                PrefsHelper.putString(tableName, "sp_key_meihua_json", null);
                break;
            case 2:
                PrefsHelper.putString(tableName, "sp_key_meirong_json", null);
                break;
            case 3:
                PrefsHelper.putString(tableName, "sp_key_save_and_share_json", null);
                break;
            case 4:
                PrefsHelper.putString(tableName, "sp_key_tool_home_page_json", null);
                break;
            case 5:
                PrefsHelper.putString(tableName, "sp_key_camera_json", null);
                break;
            case 6:
                PrefsHelper.putString(tableName, "sp_key_community_json", null);
                break;
            case 7:
                PrefsHelper.putString(tableName, "sp_key_matrix_push", null);
                break;
            default:
                break;
        }
    }

    @NonNull
    private static String getCachedJson(@NonNull String key) {
        String tableName = PushDataManager.getPushTableName();
        String jsonValue = PrefsHelper.getString(tableName, key, null);
        // Covers both a missing and an empty value. It writes back the serialized empty wrapper so
        // that later reads parse, which means the returned string always deserializes to an
        // OperateAdList.
        if (TextUtils.isEmpty(jsonValue)) {
            jsonValue = GsonHolder.get().toJson(new OperateAdList());
            PrefsHelper.putString(tableName, key, jsonValue);
        }
        return jsonValue;
    }

    @NonNull
    private static List<OperateAd> loadOperateAds(int pushType) {
        // The key starts at the type 1 value, so any pushType outside 2 to 7 reads the type 1
        // list.
        String cacheKey = "sp_key_meihua_json";
        if (pushType == 1) {
            cacheKey = "sp_key_meihua_json";
        } else if (pushType == 2) {
            cacheKey = "sp_key_meirong_json";
        } else if (pushType == 3) {
            cacheKey = "sp_key_save_and_share_json";
        } else if (pushType == 4) {
            cacheKey = "sp_key_tool_home_page_json";
        } else if (pushType == 5) {
            cacheKey = "sp_key_camera_json";
        } else if (pushType == 6) {
            cacheKey = "sp_key_community_json";
        } else if (pushType == 7) {
            cacheKey = "sp_key_matrix_push";
        }
        OperateAdList adList = GsonHolder.get().fromJson(getCachedJson(cacheKey), OperateAdList.class);
        return adList.ads;
    }

    @Nullable
    public static OperateAd getNextOperateAd(int pushType) {
        List<OperateAd> operateAdList = loadOperateAds(pushType);

        // Stored order decides priority: the first eligible ad wins even if a later one has a
        // higher id.
        for (OperateAd ad : operateAdList) {
            if (isAdEligible(ad)) {
                return ad;
            }
        }
        return null;
    }

    /**
     * 判断广告是否符合显示要求
     */
    private static boolean isAdEligible(@Nullable OperateAd ad) {
        if (ad == null) {
            return false;
        }
        String shownCacheKey = "sp_key_meihua_shown_ids_json";
        String pushIdKey = "";
        String tableName = PushDataManager.getPushTableName();
        // Each type has its own last-id key and shown-ids key; e.g. with a stored last id of 12,
        // ads with ids up to 12 are rejected and id 13 goes on to the later checks. A pushType
        // outside 1 to 7 skips the id check entirely and keeps the type 1 shown-ids key set above.
        if (ad.pushType == 1) {
            // step1 运营.是否在本地保存的最近更新id之后
            pushIdKey = "KEY_LAST_MEIHUA_OPERATE_AD";
            int lastAdId = PrefsHelper.getInt(tableName, pushIdKey);
            if (ad.id <= lastAdId) {
                return false;
            }
            // step2 运营.在本地是否弹过
            shownCacheKey = "sp_key_meihua_shown_ids_json";

        } else if (ad.pushType == 2) {
            // step1 运营.是否在本地保存的最近更新id之后
            pushIdKey = "KEY_LAST_MEIRONG_OPERATE_AD";
            int lastAdId = PrefsHelper.getInt(tableName, pushIdKey);
            if (ad.id <= lastAdId) {
                return false;
            }
            // step2 运营.在本地是否弹过
            shownCacheKey = "sp_key_meirong_shown_ids_json";

        } else if (ad.pushType == 3) {
            // step1 运营.是否在本地保存的最近更新id之后
            pushIdKey = "KEY_LAST_SAVE_AND_SHARE_OPERATE_AD";
            int lastAdId = PrefsHelper.getInt(tableName, pushIdKey);
            if (ad.id <= lastAdId) {
                return false;
            }
            // step2 运营.在本地是否弹过
            shownCacheKey = "sp_key_save_and_share_shown_ids_json";

        } else if (ad.pushType == 4) {
            // step1 运营.是否在本地保存的最近更新id之后
            pushIdKey = "KEY_LAST_HOME_PAGE_OPERATE_AD";
            int lastAdId = PrefsHelper.getInt(tableName, pushIdKey);
            if (ad.id <= lastAdId) {
                return false;
            }
            // step2 运营.在本地是否弹过
            shownCacheKey = "sp_key_tool_home_page_shown_ids_json";

        } else if (ad.pushType == 5) {
            // step1 运营.是否在本地保存的最近更新id之后
            pushIdKey = "KEY_LAST_CAMERA_OPERATE_AD";
            int lastAdId = PrefsHelper.getInt(tableName, pushIdKey);
            if (ad.id <= lastAdId) {
                return false;
            }
            // step2 运营.在本地是否弹过
            shownCacheKey = "sp_key_camera_shown_ids_json";
        } else if (ad.pushType == 6) {
            // step1 运营.是否在本地保存的最近更新id之后
            pushIdKey = "KEY_LAST_COMMUNITY_OPERATE_AD";
            int lastAdId = PrefsHelper.getInt(tableName, pushIdKey);
            if (ad.id <= lastAdId) {
                return false;
            }
            // step2 运营.在本地是否弹过
            shownCacheKey = "sp_key_community_shown_ids_json";
        } else if (ad.pushType == 7) {
            // step1 运营.是否在本地保存的最近更新id之后
            pushIdKey = "KEY_LAST_MATRIX_PUSH_AD";
            int lastAdId = PrefsHelper.getInt(tableName, pushIdKey);
            if (ad.id <= lastAdId) {
                return false;
            }
            // step2 运营.在本地是否弹过
            shownCacheKey = "sp_key_matrix_push_ids_json";
        }

        // VersionReminder is built from the type's shown-ids key and the ad id as a string. The ad
        // stays eligible only when it says to remind, so the same id is judged separately for each
        // type.
        if (!new VersionReminder(shownCacheKey, String.valueOf(ad.id)).shouldRemind()) {
            return false;
        }

        // Checked last, so an ad with an empty URL is logged only after it has passed the id and
        // reminder checks.
        if (TextUtils.isEmpty(ad.url)) {
            PugLog.recordLevel1("OperateAdHelper", "运营弹窗链接为空");
            return false;
        }

        return true;
    }

    /**
     * 记录首页弹窗展示的时间
     */
    public static void recordHomeDialogShowTime() {
        // Records only when testing is enabled; otherwise any stored time is left as it was.
        if (!AppConfig.isTestingEnabled()) {
            return;
        }
        PrefsHelper.putLong(PushDataManager.getPushTableName(), "HOME_DIALOG_SHOW_TIME", System.currentTimeMillis());
    }

    /**
     * Gson target for the cached JSON; its initialised empty list is the seed value that
     * getCachedJson writes.
     */
    private static class OperateAdList {
        @SerializedName("operate_ad_list")
        List<OperateAd> ads = new ArrayList<>();
    }
}

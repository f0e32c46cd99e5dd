/*
 * Reads per-product, per-platform share values from the model_share preferences, chooses the text
 * to share, and tags analytics maps with a feature name. Every method is static, and the only
 * state is the constant key tables.
 */
package com.mt.mtxx.mtxx.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;

import share.ShareTextProvider;

import java.util.HashMap;

public class ShareConfig {
    private static final String[] PRODUCT_NAMES = new String[]{"meihua", "meirong"};
    private static final String[] PLATFORM_NAMES = new String[]{"sina", "tengxunweibo", "renren", "qzone"};
    private static final String[] MEIHUA_PLATFORM_KEYS = new String[]{"meihua_sina", "meihua_tencent", "meihua_renren", "meihua_qzone"};
    private static final String[] MEIRONG_PLATFORM_KEYS = new String[]{"meirong_sina", "meirong_tencent", "meirong_renren", "meirong_qzone"};
    /**
     * Rows are indexed by product (0 or 1), columns by platform (0 to 3).
     */
    private static final String[][] PLATFORM_KEYS = new String[][]{MEIHUA_PLATFORM_KEYS, MEIRONG_PLATFORM_KEYS};

    /**
     * Returns null for any out-of-range index or a key with no stored value; for example (1, 3)
     * reads meirong_qzone, while (2, 0) reads nothing.
     */
    public static String getPlatformValue(int productIndex, int platformIndex) {
        String platformValue = null;
        if (productIndex >= 0 && productIndex < PLATFORM_KEYS.length && platformIndex >= 0 && platformIndex < PLATFORM_KEYS[productIndex].length) {
            String platformKey = PLATFORM_KEYS[productIndex][platformIndex];
            if (!TextUtils.isEmpty(platformKey)) {
                platformValue = getModelSharePrefs().getString(platformKey, null);
            }
        }
        return platformValue;
    }

    private static SharedPreferences getModelSharePrefs() {
        return BaseApplication.getApplication().getSharedPreferences("model_share", Context.MODE_PRIVATE);
    }

    /**
     * Priority is the provider text if non-empty, then ID if non-empty, then two spaces followed
     * by text, or by appName when text is empty; with text null, ID empty and appName A, the
     * result is two spaces then A.
     */
    public static String resolveShareText(String text, String ID, String appName) {
        String tail;
        if (TextUtils.isEmpty(text)) {
            tail = "  " + appName;
        } else {
            tail = "  " + text;
        }
        String shareText = ShareTextProvider.getShareText();
        if (!TextUtils.isEmpty(shareText)) {
            return shareText;
        }

        if (TextUtils.isEmpty(ID)) {
            return tail;
        } else {
            return ID;
        }
    }

    /**
     * A null map is ignored; type 5 and any value outside 0 to 9 leave the map unchanged, and a
     * listed type overwrites an earlier 功能 entry.
     */
    public static void putFunctionName(HashMap<String, String> extraInfo, int type) {
        if (extraInfo != null) {
            switch (type) {
                case 0:
                    extraInfo.put("功能", "美化");
                    break;
                case 1:
                    extraInfo.put("功能", "美容");
                    break;
                case 2:
                    extraInfo.put("功能", "拼图");
                    break;
                case 3:
                    extraInfo.put("功能", "相机");
                    break;
                case 4:
                    extraInfo.put("功能", "云特效");
                    break;
                case 6:
                    extraInfo.put("功能", "动漫化身照片");
                    break;
                case 7:
                    extraInfo.put("功能", "动漫化身视频");
                    break;
                case 8:
                    extraInfo.put("功能", "动漫化身表情包");
                    break;
                case 9:
                    extraInfo.put("功能", "视频美化");
                    break;
            }
        }
    }

}

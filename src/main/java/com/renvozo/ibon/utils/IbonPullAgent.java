/*
 * Downloads a remote JSON config on a background thread and caches three display texts in the
 * "mt_ibon_text" preferences. getIbonDataServerUrl picks a test or production address. A missing,
 * blank or whitespace-only field is replaced by a built-in default. If the request returns
 * nothing, the JSON fails to parse or online_text is absent, nothing is written, so earlier stored
 * values stay.
 */
package com.renvozo.ibon.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.renvozo.ibon.bean.IbonDataBean;
import com.renvozo.ibon.net.GraceHttpClient;
import com.renvozo.library.util.Debug.Debug;

import prefs.PrefsHelper;

public class IbonPullAgent {

    public static final String IBON_DATA_SERVER_URL_TW = "http://api.vendor.example/startup/android_tw.json";
    public static final String IBON_DATA_SERVER_URL_TW_TEST = "http://api.test.vendor.example/startup/android_tw_test.json";

    /**
     * 获取服务器地址的方法
     */
    public static String getIbonDataServerUrl() {
        // Builds for testers read the test config instead of the production one.
        if (ApplicationConfigure.isForTesters()) {
            return IBON_DATA_SERVER_URL_TW_TEST;
        }

        //台湾版本，要拉取台湾的配置文件
        return IBON_DATA_SERVER_URL_TW;
    }


    /**
     * Returns at once and gives no callback. Readers pick up the new values from the preferences
     * later.
     */
    public static void pullIbonData() {
        ThreadPoolUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                // A blocking GET is acceptable because this runs on a pool thread, not the UI
                // thread.
                String responseString = GraceHttpClient.syncGet(getIbonDataServerUrl());
                IbonDataBean.OnlineText onlineText = null;
                if (!TextUtils.isEmpty(responseString)) {
                    Debug.debug("ibon_get", "get成功返回：responseString=" + responseString);
                    try {
                        IbonDataBean ibonDataBean = new Gson().fromJson(responseString, IbonDataBean.class);
                        Debug.debug("ibon_get", "ibonDataBean=" + (ibonDataBean == null ? "null" : ibonDataBean.toString()));
                        if (ibonDataBean != null && ibonDataBean.online_text != null) {
                            onlineText = ibonDataBean.online_text;
                        }
                    } catch (Exception e) {
                        // A parse error is only printed. onlineText stays null, so the early
                        // return below skips every write.
                        e.printStackTrace();
                    }
                }
                if (onlineText == null) {
                    return;
                }
                //文案1
                if (onlineText.ibon_upload_title != null && !TextUtils.isEmpty(onlineText.ibon_upload_title.trim())) {
                    PrefsHelper.putString("mt_ibon_text", "ibon_upload_title", onlineText.ibon_upload_title.trim());
                } else {
                    PrefsHelper.putString("mt_ibon_text", "ibon_upload_title", "範例相機自拍實體機就在全台ibon裡");
                }
                //文案2
                if (onlineText.ibon_upload_subtitle != null && !TextUtils.isEmpty(onlineText.ibon_upload_subtitle.trim())) {
                    PrefsHelper.putString("mt_ibon_text", "ibon_upload_subtitle", onlineText.ibon_upload_subtitle.trim());
                } else {
                    PrefsHelper.putString("mt_ibon_text", "ibon_upload_subtitle", "立即上傳照片，收藏精彩瞬間");
                }
                //文案 3
                if (onlineText.ibon_upload_content != null && !TextUtils.isEmpty(onlineText.ibon_upload_content.trim())) {
                    PrefsHelper.putString("mt_ibon_text", "ibon_upload_content", onlineText.ibon_upload_content.trim());
                } else {
                    PrefsHelper.putString("mt_ibon_text", "ibon_upload_content", "活動限台澎金馬地區，範例公司保有活動更改權利");
                }
            }
        });
    }
}

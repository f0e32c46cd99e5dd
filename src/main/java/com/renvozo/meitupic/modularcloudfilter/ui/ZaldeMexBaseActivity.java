/*
 * Supplies the shared web-command handling for the H5 activities. onOpenAlbum and onOpenCamera
 * each load the raw JSON config into ZaldeMexConfig, parse it into a CloudBean, and choose an
 * Intent from its category and version flags. For category 1031 both methods also call
 * applyInitEffectIds, which writes into the static CameraGlobals fields. When isMoreThanVersion1
 * is true, the screens start for a result with request codes 102 (album) and 101 (camera), and
 * each subclass passes results on to its fragment. The activity stays registered with AppEventBus
 * from onCreate to onDestroy.
 */
package com.renvozo.meitupic.modularcloudfilter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.renvozo.album2.ui.AlbumActivity;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.modularcloudfilter.bean.CloudBean;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import camera.effect.CameraGlobals;
import cloud.evvelor.ZaldeMexConfig;
import app.async.CameraLauncher;
import event.AppEventBus;
import app.filter.ZaldeMexLogger;

public class ZaldeMexBaseActivity extends AbsWebviewH5Activity {

    private static final String TAG = "ZaldeMexBaseActivity";

    /**
     * 隐藏键盘
     */
    private void hideSoftInput() {
        // The hide runs after 1000 ms on the Timer's own thread, not the UI thread. The task
        // cancels its Timer after its single run so that thread ends, and failures at either stage
        // are only logged.
        try {
            final Timer timer = new Timer(); //设置定时器
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        View view = ZaldeMexBaseActivity.this.getWindow().getDecorView();
                        InputMethodManager imm = (InputMethodManager) ZaldeMexBaseActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Throwable e) {
                        PugLog.recordThrowable(TAG, e);
                    }
                    timer.cancel();
                }
            }, 1000);
        } catch (Throwable e) {
            PugLog.recordThrowable(TAG, e);
        }
    }

    /**
     * Example: "x_170_11,0,ab,-3,22" sets lastTimestamp to 170 and timestamps to {11, 22}. Zero,
     * negative and non-numeric ids are dropped, while their order and any duplicates are kept.
     */
    private void applyInitEffectIds(CloudBean cloudBean) {
        // Both globals are reset first, so every early return below leaves them at 0 and null
        // rather than holding values from an earlier call.
        CameraGlobals.lastTimestamp = 0L;
        CameraGlobals.timestamps = null;

        // 格式: 前缀_id_id1,id2,...
        String[] parts = cloudBean.getInitEffectId().split("_");
        // split drops trailing empty strings, so "p_5_" yields only two parts and returns here.
        // Any parts after the third are ignored.
        if (parts.length < 3) return;

        long lastTimestamp;
        try {
            // A non-numeric second part aborts the whole parse. Bad entries in the id list, by
            // contrast, are skipped one at a time.
            lastTimestamp = Long.parseLong(parts[1]);
        } catch (NumberFormatException e) {
            PugLog.recordThrowable(TAG, e);
            return;
        }
        if (lastTimestamp != 0) {
            CameraGlobals.lastTimestamp = lastTimestamp;
        }

        String stickers = parts[2];
        if (stickers == null || stickers.length() <= 0) return;

        // A list made only of commas, such as ",,", splits to an empty array and returns here.
        String strStickers[] = parts[2].split(",");
        if (strStickers.length <= 0) return;

        List<Long> longStickers = new ArrayList<>();

        for (String str : strStickers) {
            try {
                long l = Long.parseLong(str);
                if (l > 0) {
                    longStickers.add(l);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (longStickers.size() <= 0) return;

        // The ids are copied into a primitive array because timestamps is a long[]. It is assigned
        // only when at least one id survives the filter.
        long[] longStickersArray = new long[longStickers.size()];
        for (int i = 0; i < longStickers.size(); i++) {
            longStickersArray[i] = longStickers.get(i);
        }

        CameraGlobals.timestamps = longStickersArray;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration is matched by the unregister in onDestroy. A subclass that overrides
        // onCreate stays registered only if it calls super.
        AppEventBus.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppEventBus.getInstance().unregister(this);
    }

    @Override
    public boolean onOpenAlbum(Context context, String config) {
        // The config is applied and both feature flags are cleared before any check, so they
        // change even when this method later returns false.
        ZaldeMexConfig.applyJson(config);
        ZaldeMexConfig.featureActive = false;
        ZaldeMexConfig.featureEnabled = false;
        ZaldeMexLogger.logInfo("打开相册");

        Activity activity = getSecureContextForUI();
        if (activity == null) {
            return false;
        }
        // Gson returns null for a null or empty config string, which this check turns into a false
        // result.
        CloudBean cloudBean = GsonHolder.get().fromJson(config, CloudBean.class);
        if (cloudBean == null) {
            return false;
        }
        Intent intent = null;
        // Only category 1031 starts from the internal photo intent and loads the initial effect
        // ids; other categories start from a blank Intent. In both cases setClass below redirects
        // the intent to AlbumActivity.
        if (cloudBean.getCategoryId() == 1031) {
            intent = CameraLauncher.buildInternalPhotoIntent(null);
            applyInitEffectIds(cloudBean);
        } else {
            intent = new Intent();
        }
        // If buildInternalPhotoIntent returned null, nothing is launched, but true is still
        // returned.
        if (intent != null) {
            // 设置目标界面
            intent.setClass(activity, AlbumActivity.class);
            intent.putExtra("FromTo", 7);
            intent.putExtra("enable_cancel_button", false);
            intent.putExtra("isMultipleSelected", false); //单选

            String bucketPath = AppConfig.getInstance().getSaveDirectory(BaseApplication.getApplication());
            if (!TextUtils.isEmpty(bucketPath)) {
                intent.putExtra("DefaultBucketPath", bucketPath);
            }

            //是否大于version1
            if (cloudBean.isMoreThanVersion1()) {
                //自定义字段
                intent.putExtra("EXTRA_LITTLE_PROGRAM_VERSION_1", true);
                intent.putExtra("EXTRA_LITTLE_PROGRAM_SHOW_ALBUM_TIPS", cloudBean.isShowAlbumTips());

                // Request code 102 brings the result back to onActivityResult, which every
                // subclass here forwards to its fragment. Other configs start without a result.
                startActivityForResult(intent, 102);
            } else {
                startActivity(intent);
            }
        }
        return true;
    }

    @Override
    public boolean onOpenCamera(Context context, String config) {
        // Unlike onOpenAlbum, this sets featureEnabled to true and leaves featureActive as
        // applyJson set it.
        ZaldeMexConfig.applyJson(config);
        ZaldeMexConfig.featureEnabled = true;
        ZaldeMexLogger.logInfo("打开相机");

        Activity activity = getSecureContextForUI();
        if (activity == null) {
            return false;
        }
        final Gson gson = GsonHolder.get();
        CloudBean cloudBean;
        // Parse failures are logged and reported as false.
        try {
            cloudBean = gson.fromJson(config, CloudBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            PugLog.recordLevel4(TAG, "onOpenCamera parse cloudbean exception. " + e.getMessage());
            return false;
        }
        Intent intent = null;
        // There are three outcomes. Category 1031 gets the internal photo intent plus the effect
        // ids. Newer configs get a custom camera built from the AR, filter, face-contour and
        // preview-ratio flags, started for result 101. Any other config gets the
        // buildZaldeMexIntent intent, started without a result.
        if (cloudBean.getCategoryId() == 1031) {
            intent = CameraLauncher.buildInternalPhotoIntent(null);
            applyInitEffectIds(cloudBean);
        } else {
            intent = CameraLauncher.buildZaldeMexIntent(null);
            if (cloudBean.isMoreThanVersion1()) {
                intent = CameraLauncher.buildCustomCameraIntent(
                    null,
                    cloudBean.isSupportAR(),
                    cloudBean.isSupportFilter(),
                    cloudBean.isShowFaceContour(),
                    cloudBean.isShowPreviewRatio());

                // If the custom builder returns null, control falls through to the plain start
                // below with intent still null, so nothing launches, yet true is returned.
                if (intent != null) {
                    intent.putExtra("EXTRA_LITTLE_PROGRAM_VERSION_1", true);
                    intent.putExtra("EXTRA_CONFIG_PREVIEW_RATIO", cloudBean.getConfigPreviewRatio());

                    startActivityForResult(intent, 101);
                    // Passing 0, 0 right after the start turns off the window transition
                    // animation.
                    activity.overridePendingTransition(0, 0);
                    return true;
                }
            }
        }


        if (intent != null) {
            startActivity(intent);
            activity.overridePendingTransition(0, 0);
        }
        return true;
    }

    @Override
    public void onWebViewShare(Context context, String title, String description, String thumbnailUrl, String linkUrl, MTCommandScriptListener.ShareCallback callback) {

    }

    @Override
    public void onWebViewSharePhoto(Context context, String imagePath, String description, int channelId, MTCommandScriptListener.ShareCallback callback) {

    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on every focus gain, so the keyboard is hidden again each time the window
        // comes back to the front.
        if (hasFocus) {
            hideSoftInput();
        }
    }
}

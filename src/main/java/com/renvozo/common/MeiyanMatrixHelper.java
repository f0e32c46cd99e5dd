/*
 * Builds deep-link URLs for an external camera package and launches them, or opens its store page
 * when that package is absent. Push-tip state lives in static fields shared by every caller: the
 * show flag, cache key, cache path, delete and ready flags, and the source. Every open and jump
 * method builds its URL with buildMatrixUrl and passes it to openScheme, which starts the intent,
 * clears the push state through clearPush and reports a click event. setShowMatrixPushTip and
 * clearPush also toggle hot-start ads through switchAds.
 */
package com.renvozo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import app.async.BackgroundExecutor;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.gdpr.RegionUtils;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.pushagent.helper.MatrixPushDataHelper;
import com.renvozo.pug.core.PugLog;
import toast.ToastUtil;
import app.media.MediaScanner;
import files.FileUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Every member is static, so all callers read and write the same push state.
 */
public class MeiyanMatrixHelper {

    // 是否显示美颜跳转
    private static boolean showMatrixPushTip;
    // 是否删除缓存图片
    private static boolean deleteCacheFlag;
    // 是否准备好
    private static boolean cacheReady;
    // 缓存路径
    private static String cachePath;
    // 缓存标记
    private static String cacheKey;
    /**
     * Only ever reset to false here, inside clearPush, along with the other cache fields.
     */
    private static boolean pendingCleared;
    // matrix push info
    private static MatrixInfo matrixInfo;

    // 来源
    private static String fromSource;

    /**
     * Passing true hides hot-start ads while the tip is active. Passing false shows them again.
     */
    public static void setShowMatrixPushTip(boolean isShow) {
        showMatrixPushTip = isShow;
        switchAds(isShow);
        PugLog.recordLevel1("MeiyanMatrixHelper", "showMatrixPushtip = " + showMatrixPushTip);
    }

    /**
     * @param activity 上下文
     * @param pNeedReplaceTop 是否强制以新任务启动
     */
    private static void openScheme(Context activity, String schemeUrl, String from, boolean pNeedReplaceTop, boolean isCreateMh) {
        // Opens the URL in a VIEW intent if the target package is installed, and otherwise sends
        // the user to its store page. Any exception during launch is caught and shown as a short
        // toast, and the event reporting below still runs afterwards.
        try {
            if (isMeiyanInstalled()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl));
                // NEW_TASK is required when starting from a non-Activity context. pNeedReplaceTop
                // forces it even when the context is an Activity.
                if (!(activity instanceof Activity) || pNeedReplaceTop) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                activity.startActivity(intent);
                // Push state is reset only after a successful launch. With isCreateMh true, the
                // tip flag, cache key and delete flag are kept.
                clearPush(false, activity, isCreateMh);
            } else {
                openMarket("com.renvozo.meiyancamera");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showShortToast("无法启动,未找到目标应用:com.renvozo.meiyancamera");
        }
        // Installation is checked again after the launch attempt. The event fires only for the
        // sources "meirong" and "meihua", so the jump path, which passes "MatrixPushTip", reports
        // nothing here.
        String installStat = isMeiyanInstalled() ? "已安装" : "未安装";
        String operateStr = from.equals("meirong") ? "美容" : "美化";
        if (from.equals("meirong") || from.equals("meihua")) {
            HashMap<String, String> eventMap = new HashMap<>(2);
            eventMap.put("来源", operateStr);
            eventMap.put("分类", installStat);
            EventReporter.onEvent("beautycam_button_click", eventMap, EventType.ACTION);
        }
    }

    public static void jumpToMatrixPush(Context activity, String path) {
        // An empty path falls back to the cached image path, which may itself be null. In that
        // case buildMatrixUrl leaves out the content parameter.
        path = TextUtils.isEmpty(path) ? getImagePath() : path;
        EventReporter.onEvent("beautycam_jump_click", EventType.ACTION);
        // The cache key is used as the URL's target key, and pNeedReplaceTop is true, so a new
        // task is always requested.
        openScheme(activity,
                buildMatrixUrl(
                        getSavedPath(),
                        null,
                        "jumpbar",
                        "backbeauty",
                        "meihua",
                        path,
                        true),
                "MatrixPushTip",
                true,
                false);
    }

    public static void openMeihuaMatrix(Context activity, String path) {
        String position;
        // With no path, the cached image is sent with position "back". With a supplied saved path,
        // the position is "save" and the cached image is first queued for deletion.
        if (TextUtils.isEmpty(path)) {
            path = getImagePath();
            position = "back";
        } else {
            deleteCacheAsync(activity);
            position = "save";
        }
        openScheme(activity,
                buildMatrixUrl(
                        getSavedPath(),
                        null,
                        "mh",
                        position,
                        "meihua",
                        path,
                        true),
                "meihua",
                true,
                false);
    }

    /**
     * Follows the same flow as openMeihuaMatrix, but with slot "mr" and scene "meirong".
     */
    public static void openMeirongMatrix(Context activity, String path) {
        String position;
        if (TextUtils.isEmpty(path)) {
            path = getImagePath();
            position = "back";
        } else {
            deleteCacheAsync(activity);
            position = "save";
        }
        openScheme(activity,
                buildMatrixUrl(
                        getSavedPath(),
                        null,
                        "mr",
                        position,
                        "meirong",
                        path,
                        true),
                "meirong",
                true,
                false);
    }

    /**
     * This public overload passes isCreateMh false, so the push state is reset in full.
     */
    public static void clearPush(boolean deleteCache, Context activity) {
        clearPush(deleteCache, activity, false);
    }

    /**
     * 清除Pushtip显示状态
     */
    private static void clearPush(boolean deleteCache, Context activity, boolean isCreateMh) {
        PugLog.recordLevel2("MeiyanMatrixHelper", "clearPushFlag isPush:" + showMatrixPushTip + ", deleteCache:" + deleteCache);
        // Does nothing while the tip is not shown, so a second call after a reset has no effect.
        if (!showMatrixPushTip) {
            return;
        }
        // Deletion must be queued before cachePath is nulled below, because deleteCacheAsync
        // returns early on an empty image path.
        if (deleteCache) {
            deleteCacheAsync(activity);
        }
        // With isCreateMh true, the flag and key survive, so hasMatrixData stays true for the next
        // screen.
        if (!isCreateMh) {
            showMatrixPushTip = false;
            cacheKey = null;
            deleteCacheFlag = false;
        }
        cachePath = null;
        cacheReady = false;
        pendingCleared = false;
        fromSource = null;
        // 退出推送时，重新打开热启动广告
        switchAds(false);
    }

    /**
     * 关闭/打开热启动广告
     *
     * @param isclose 是否关闭 true-关闭/不显示
     */
    private static void switchAds(boolean isclose) {
        // true calls closeHotStartup, and false calls openHotStartup.
        if (isclose) {
            // 关闭广告
            StartupAdClient.getInstance().closeHotStartup();
        } else {
            StartupAdClient.getInstance().openHotStartup();
        }
    }

    /**
     * 异步线程中删除缓存图片
     */
    public static void deleteCacheAsync(final Context activity) {
        // The path is captured before cachePath is cleared, so the background task still receives
        // the file to delete.
        final String path = getImagePath();
        if (!showMatrixPushTip || TextUtils.isEmpty(path)) {
            return;
        }
        // Both flags are required. Clearing cachePath right away makes a repeated call return
        // early at the empty-path check.
        if (deleteCacheFlag && cacheReady) {
            BackgroundExecutor.execute(() -> deleteCacheImg(path, activity));
            cachePath = null;
        }
    }

    private static String buildMatrixUrl(String key, String cateId, String slot, String pos, String source, String path, boolean isReturn) {
        StringBuilder sb = new StringBuilder();
        sb.append("myxjpush://");
        sb.append(key);// 目标activity key
        sb.append("?");// 固定分隔
        sb.append("source_type").append("=").append("6");// 渠道类型
        sb.append("&");// 分割线
        sb.append("origin_app_key").append("=").append("mtbeautycam");// 来源应用key
        sb.append("&");// 分割线
        sb.append("position_id").append("=").append(slot);// 推荐位ID
        sb.append("&");// 分割线
        sb.append("creative_id").append("=").append(pos);// 创意ID
        if (!TextUtils.isEmpty(cateId)) {// 子模块
            sb.append("&").append("submodule").append("=").append(cateId);
        }
        if (!TextUtils.isEmpty(source)) { // 业务渠道
            sb.append("&").append("matrix_push_scene").append("=").append(source);
        }
        if (!TextUtils.isEmpty(path)) {// 图片路径
            // Uri.encode keeps "/" literal and percent-encodes spaces and other reserved
            // characters in the path.
            sb.append("&").append("matrix_push_content").append("=").append(Uri.encode(path, "/"));
        }
        sb.append("&").append("back").append("=").append(isReturn);
        // fromSource is appended only while set, and clearPush nulls it.
        if (!TextUtils.isEmpty(fromSource)) {// 来源
            sb.append("&").append("from").append("=").append(fromSource);
        }
        PugLog.recordLevel1("MeiyanMatrixHelper", "formatMatrixUrl: schemeUrl = " + sb.toString());
        return sb.toString();
    }

    /**
     * @param source 展现渠道的业务类型("meihua" / "meirong")
     */
    public static void openCamera(Activity activity, String source) {
        // Sends no image path and back=false. The caller's source is both the URL scene and the
        // event source, so the event is reported only for "meihua" or "meirong".
        openScheme(activity,
                buildMatrixUrl(
                        "camera",
                        null,
                        "mhmr",
                        "takephoto",
                        source,
                        null,
                        false),
                source,
                false,
                false);
    }

    /**
     * Here the caller's source goes into the path argument and becomes matrix_push_content.
     * isCreateMh true keeps the tip flag and cache key after launch.
     */
    public static void openAISelfie(Activity activity, String source) {
        openScheme(activity,
                buildMatrixUrl(
                        "AISelfie",
                        null,
                        "mh",
                        "figure",
                        "meirong",
                        source,
                        false),
                "meirong",
                false,
                true);
    }

    /**
     * The non-null cateId adds submodule=softfocus. The scene "meihua/bokeh" is appended without
     * encoding.
     */
    public static void openBeautify(Activity activity, String source) {
        openScheme(activity,
                buildMatrixUrl(
                        "beautify",
                        "softfocus",
                        "mh",
                        "blur",
                        "meihua/bokeh",
                        source,
                        false),
                "meihua",
                false,
                false);
    }

    /**
     * @return the matrixInfo
     */
    public static MatrixInfo getMatrixInfo() {
        return matrixInfo;
    }

    /**
     * @param matrixInfo the matrixInfo to set
     */
    public static void setMatrixInfo(MatrixInfo matrixInfo) {
        MeiyanMatrixHelper.matrixInfo = matrixInfo;
    }

    /**
     * Null after clearPush, and also after deleteCacheAsync queues a deletion.
     */
    public static String getImagePath() {
        return cachePath;
    }

    /**
     * The cache key doubles as the target key in the deep-link URL.
     */
    private static String getSavedPath() {
        return cacheKey;
    }

    /**
     * An empty name falls back to the default package. NEW_TASK is required because the activity
     * is started from the application context.
     */
    private static void openMarket(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = "com.renvozo.meiyancamera";
        }
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getApplication().startActivity(intent);
    }

    public static boolean isCacheReady() {
        return cacheReady;
    }

    /**
     * Scans every installed package linearly for an exact name match. Returns false for a null or
     * empty name, or for an empty package list.
     */
    private static boolean isPackageInstalled(String packageName) {
        boolean isInstall = false;
        String target = packageName;
        if (target == null || target.isEmpty()) {
            return isInstall;
        }
        final PackageManager packageManager = BaseApplication.getApplication().getPackageManager();
        List<PackageInfo> pInfo = packageManager.getInstalledPackages(0);
        if (pInfo == null || pInfo.isEmpty()) {
            return isInstall;
        }
        for (int i = 0; i < pInfo.size(); i++) {
            if (target.equals(pInfo.get(i).packageName)) {
                isInstall = true;
                break;
            }
        }
        return isInstall;
    }

    public static boolean isDeleteCache() {
        return deleteCacheFlag;
    }

    public static boolean isMeiyanInstalled() {
        return isPackageInstalled("com.renvozo.meiyancamera");
    }

    /**
     * 是否准备展现弹出层
     */
    public static boolean isNeedShowPushTip() {
        // All four must hold: region is China, the tip flag is set, the cache key is non-empty,
        // and the push-data helper's check passes.
        PugLog.recordLevel1("MeiyanMatrixHelper", "isNeedshowMatrixPushTip = " + showMatrixPushTip);
        return RegionUtils.INSTANCE.isChina() && showMatrixPushTip
                && !TextUtils.isEmpty(getSavedPath())
                && MatrixPushDataHelper.isChinaAndMrMh();
    }

    /**
     * 是否有保存Matrix数据
     */
    public static boolean hasMatrixData() {
        // Both isMatrixSaved and isMatrixUnsaved build on this, and they split it by
        // deleteCacheFlag.
        return showMatrixPushTip && !TextUtils.isEmpty(cacheKey);
    }

    public static boolean isMatrixSaved() {
        return hasMatrixData() && isDeleteCache();
    }

    public static boolean isMatrixUnsaved() {
        return hasMatrixData() && !isDeleteCache();
    }

    /**
     * 在子线程中执行
     */
    private static void deleteCacheImg(String path, Context activity) {
        // Called on the background executor from deleteCacheAsync. The path is handed to
        // MediaScanner after the file is deleted.
        PugLog.recordLevel2("MeiyanMatrixHelper", "deleteCacheImg path:" + path);
        FileUtils.deleteFile(path);
        MediaScanner.scanFile(path, activity);
    }

    /**
     * the matrix information
     */
    public static class MatrixInfo {
        /**
         * A plain holder whose three public int fields are set from the constructor and can be
         * reassigned freely.
         */
        public MatrixInfo(int sourceType, int positionId, int creativeId) {
            this.sourceType = sourceType;
            this.positionId = positionId;
            this.creativeId = creativeId;
        }

        public int sourceType;
        public int positionId;
        public int creativeId;
    }

}

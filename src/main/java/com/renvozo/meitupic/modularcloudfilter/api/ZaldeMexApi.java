/*
 * Gathers static entry points, marked @ExportedMethod, that open the cloud filter page and pass
 * data to shared managers. Every launch method builds its intent through
 * ZaldeMexUtils.createZaldeMexIntent with a source string. One variant adds a shared-element scene
 * transition and a background colour. The other methods log and record a share action, push
 * location and user info into BeautifyManager's config, release the manager, and build a JSON
 * string of event ids.
 */
package com.renvozo.meitupic.modularcloudfilter.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

import com.renvozo.library.cloudbeautify.bean.ActionBean;
import com.renvozo.meitupic.modularcloudfilter.util.ZaldeMexUtils;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.util.SharedElementUtils;

import app.filter.ZaldeMexLogger;

import app.metadata.BeautifyManager;

public class ZaldeMexApi {

    @ExportedMethod
    public static void init() {
        ZaldeMexUtils.initDataSdk();
    }

    /**
     * 启动云滤镜页面
     */
    @ExportedMethod
    public static boolean startZaldeMex(final Activity activity, final String fromWhere) {
        // Returns true without checking anything. Any exception thrown by startActivity reaches
        // the caller.
        activity.startActivity(ZaldeMexUtils.createZaldeMexIntent(activity, fromWhere));
        return true;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @ExportedMethod
    public static boolean startZaldeMexWithShareView(final Activity activity, final String fromWhere, View shareElement, int backgroundColor) {
        // The transition name set on the view must match the one passed to
        // makeSceneTransitionAnimation. Both use "toolsShareElementView".
        ViewCompat.setTransitionName(shareElement, "toolsShareElementView");
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                shareElement,
                "toolsShareElementView").toBundle();

        Intent intent = ZaldeMexUtils.createZaldeMexIntent(activity, fromWhere);
        // The colour travels in the intent extras, and the transition options travel separately in
        // the bundle.
        SharedElementUtils.putShareElementColor(intent,backgroundColor);
        activity.startActivity(intent, bundle);
        return true;
    }

    @ExportedMethod
    public static void statistiscShare(Object statistiscInfo) {
        // The logged message is built from fixed text only and does not include the argument.
        StringBuilder builder = new StringBuilder();
        builder.append("统计分享");
        builder.append("picId  ");

        ZaldeMexLogger.logInfo(builder.toString());

        // Only an ActionBean is recorded. Arguments of any other type are logged and nothing more.
        if(statistiscInfo instanceof ActionBean){
            // Builds the action record from the logged-in user id and the action name "share",
            // then writes it through the "user_action" file info.
            BeautifyManager.createFileInfo("user_action").record(((ActionBean)statistiscInfo).getApmAction(ZaldeMexUtils.getLoginUserId(),"share"));
        }
    }

    @ExportedMethod
    public static void updateLocation(String latitude, String longitude) {
        BeautifyManager.getInstance().getConfig().setLocation(latitude, longitude);
    }

    @ExportedMethod
    public static void updateUid(String uid, String url) {
        BeautifyManager.getInstance().getConfig().setUserInfo(uid, url);
    }

    /**
     * 清除美颜缓存
     */
    @ExportedMethod
    public static void clearBeautifyCache() {
        // Releases the BeautifyManager singleton instance.
        BeautifyManager.getInstance().release();
    }

    /**
     * 以空来源启动云滤镜页面
     *
     * @param activityContext 页面对象
     */
    @ExportedMethod
    public static void startCloudByClearTask(Activity activityContext){
        // Opens the same page as startZaldeMex, with an empty string as the source.
        activityContext.startActivity(ZaldeMexUtils.createZaldeMexIntent(activityContext, ""));
    }

    /**
     * 将两个事件id放入json字符串
     */
    @ExportedMethod
    public static String putInJsonPost(String takePhotoEventId, String filterEventId) {
        // The two event ids are handed to ZaldeMexUtils, which builds the JSON string.
        return ZaldeMexUtils.buildStatusJson(takePhotoEventId, filterEventId);
    }
}

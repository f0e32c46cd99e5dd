/*
 * Fetches guide data and then either shows a guide image or runs the caller's callback with no
 * guide. checkGuide shows a loading dialog and calls HttpRequester.fetchGuide. A failed request, a
 * missing body, a bad response code or an empty image url sends control straight to the callback.
 * Otherwise handleResponse stores the server's expiry time and posts a PreloadTask. That task
 * races a Glide preload against a timeout, using the shared loaded and timedOut flags. Callers can
 * read expiry times from preferences through isExpired and isGrantTipExpired; postponeExpiry
 * pushes the next allowed check two minutes ahead.
 */
package com.renvozo.mtcpdownload.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.renvozo.mtcpdownload.R;
import com.renvozo.mtcpdownload.entity.GuideResponse;
import album.share.ActionCallback;
import com.renvozo.util.ActivityUtils;
import com.renvozo.library.uxkit.dialog.DialogUtils;
import com.renvozo.mtcpdownload.util.HttpRequester;
import com.renvozo.mtcpdownload.util.ResUtils;
import com.renvozo.album2.util.SpUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

public class GuideManager {

    public static void checkGuide(@NonNull final FragmentActivity activity,
                                  final String pkgName,
                                  final ActionCallback callback) {
        DialogUtils.showLoading(activity,
                ResUtils.getString(activity, R.string.dl_tip_verifying));
        HttpRequester.fetchGuide(activity, new HttpRequester.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                // If the activity is gone, the loading dialog and the callback are both skipped,
                // and this request ends here.
                if (!ActivityUtils.isActivityAlive(activity)) {
                    return;
                }
                DialogUtils.dismissLoading();
                postponeExpiry(activity);
                if (callback != null) {
                    callback.onAction();
                }
            }

            @Override
            public void onResponse(Response response) {
                if (!ActivityUtils.isActivityAlive(activity)) {
                    return;
                }
                DialogUtils.dismissLoading();
                try {
                    // The body is read into a string and parsed with Gson. A parse error, or an
                    // exception thrown from handleResponse, is caught below and falls through to
                    // the callback.
                    if (response.body() != null) {
                        StringBuffer content = new StringBuffer(response.body().string());
                        GuideResponse result = new Gson()
                                .fromJson(content.toString(), GuideResponse.class);
                        handleResponse(activity, pkgName, result, callback);
                        response.body().close();
                        return;
                    } else {
                        postponeExpiry(activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when the body was null or parsing threw, so the caller still proceeds,
                // just without a guide.
                if (callback != null) {
                    callback.onAction();
                }
            }
        });
    }

    /**
     * With nothing stored, the default of 0 makes this true, so the first check is always due.
     */
    public static boolean isExpired(@NonNull Context context) {
        long expireTime = SpUtils.getLong(context,
                "key_expire_time", 0L);
        return System.currentTimeMillis() > expireTime;
    }

    public static void openAccessibilitySettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // Same NEW_TASK rule as for activity starts; catching Throwable keeps a missing
            // settings screen from crashing the caller.
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }



    /**
     * Each PreloadTask run replaces these with fresh instances, and both PreloadListener and the
     * timeout runnable read them. Whichever of the load result or the timeout sets its flag first
     * makes the other return early. Both are null until a PreloadTask has run.
     */
    static AtomicBoolean loaded, timedOut;

    private static void handleResponse(final FragmentActivity activity,
                                       final String pkgName,
                                       GuideResponse response,
                                       final ActionCallback callback) {
        // A response is used only if its code equals "100000" and it has a data object; anything
        // else postpones the next check and proceeds without a guide.
        if (response == null
                || !"100000".equals(response.getCode())
                || response.getData() == null) {
            postponeExpiry(activity);
            if (callback != null) {
                callback.onAction();
            }
            return;
        }
        // The server value is multiplied by 1000, e.g. 5000 becomes 5,000,000 ms. A zero or past
        // result is not stored; the two-minute postpone is written instead.
        long expireTime = response.getData().getExpire_time() * 1000L;
        if (expireTime != 0 && expireTime > System.currentTimeMillis()) {
            SpUtils.putLongValue(activity,
                    "key_expire_time", expireTime);
        } else {
            postponeExpiry(activity);
        }
        final String imageUrl = response.getData().getPic();
        if (TextUtils.isEmpty(imageUrl)) {
            if (callback != null) {
                callback.onAction();
            }
            return;
        }
        PreloadTask task = new PreloadTask(activity, callback,
                imageUrl, pkgName);
        // Posted to the UI thread because the task shows a dialog and creates a Handler, while
        // this HTTP callback may arrive on another thread.
        activity.runOnUiThread(task);

    }

    public static boolean isGrantTipExpired(Context context) {
        long expireTime = SpUtils.getLong(context,
                "key_grant_tip_expire", 0L);
        return System.currentTimeMillis() > expireTime;
    }

    // 7 天内不再提示
    public static void markGrantTipShown(Context context) {
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000, the seven days in the comment above.
        SpUtils.putLongValue(context,
                "key_grant_tip_expire", System.currentTimeMillis()
                        + 604800000L);
    }

    // 2 分钟后允许重新请求
    static void postponeExpiry(Context context) {
        // Writes nothing when ActivityUtils.isActivityAlive rejects the context.
        if (!ActivityUtils.isActivityAlive(context)) {
            return;
        }
        // 120000 ms is 2 × 60 × 1000, the two minutes in the comment above.
        SpUtils.putLongValue(context,
                "key_expire_time", System.currentTimeMillis()
                        + 120000L);
    }

}

/*
 * Runnable that GuideManager posts to the UI thread. It shows a loading dialog, resets the shared
 * loaded and timedOut flags, and starts a Glide preload of the guide image with a PreloadListener.
 * The same run schedules a one-second timeout on a Handler. If the image has not loaded by then,
 * the timeout sets timedOut, postpones the next check and runs the callback without a guide.
 */
package com.renvozo.mtcpdownload.ui;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.renvozo.mtcpdownload.R;
import album.share.ActionCallback;
import com.renvozo.util.ActivityUtils;
import com.renvozo.library.uxkit.dialog.DialogUtils;
import com.renvozo.mtcpdownload.util.ResUtils;

import java.util.concurrent.atomic.AtomicBoolean;

final class PreloadTask implements Runnable {
    final FragmentActivity activity;
    final ActionCallback callback;
    final String imageUrl;
    final String pkgName;

    PreloadTask(FragmentActivity activity, ActionCallback callback,
                      String imageUrl, String pkgName) {
        this.activity = activity;
        this.callback = callback;
        this.imageUrl = imageUrl;
        this.pkgName = pkgName;
    }

    @Override
    public void run() {
        DialogUtils.showLoading(activity,
                ResUtils.getString(activity, R.string.dl_tip_preload));
        long start = System.currentTimeMillis();
        GuideManager.timedOut = new AtomicBoolean();
        GuideManager.loaded = new AtomicBoolean();
        // new Handler() binds to the current thread's Looper, so run must execute on a looper
        // thread such as the UI thread, where GuideManager posts it.
        final Handler mHandler = new Handler();
        // 预加载超时后放弃展示引导
        final Runnable mTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (!ActivityUtils.isActivityAlive(activity)) {
                    return;
                }
                // If the load already won, the dialog is showing and owns the callback, so the
                // timeout must not run it too.
                if (GuideManager.loaded.get()) {
                    return;
                }
                GuideManager.timedOut.set(true);
                DialogUtils.dismissLoading();
                GuideManager.postponeExpiry(activity);
                if (callback != null) {
                    callback.onAction();
                }
            }
        };
        RequestManager manager = Glide.with(activity);
        manager.load(imageUrl)
                .listener(new PreloadListener(
                        PreloadTask.this, mHandler, mTimeoutTask))
                .preload();
        // Fires after 1000 ms unless the listener removes it first when a load result arrives.
        mHandler.postDelayed(mTimeoutTask, 1000);
    }

}

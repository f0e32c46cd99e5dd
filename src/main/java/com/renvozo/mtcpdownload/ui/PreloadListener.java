package com.renvozo.mtcpdownload.ui;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.util.ActivityUtils;
import com.renvozo.library.uxkit.dialog.DialogUtils;

/**
 * Glide listener for the guide image preload; it settles the race against PreloadTask's timeout.
 * On success it cancels the timeout, marks GuideManager.loaded and shows GuideDialogFragment with
 * the task's callback. On failure it cancels the timeout, postpones the next check and runs the
 * callback directly. Both paths stop early if the activity is gone or the timeout already fired.
 * Both return false, so Glide carries on with its normal handling.
 */
class PreloadListener implements RequestListener {
    final PreloadTask task;
    final Handler handler;
    final Runnable timeout;

    PreloadListener(PreloadTask task,
                    Handler handler, Runnable timeout) {
        this.task = task;
        this.handler = handler;
        this.timeout = timeout;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model,
                                   Target target, DataSource dataSource, boolean isFirstResource) {
        // The raw RequestListener passes an Object; the cast relies on load(String) in PreloadTask
        // producing a Drawable.
        return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
    }

    public boolean handleReady(Drawable resource, Object model,
                               Target<Drawable> target, DataSource dataSource,
                               boolean isFirstResource) {
        if (handler != null) {
            // Removing the pending timeout first stops it from running the callback a second time
            // after this result.
            handler.removeCallbacks(timeout);
        }
        if (!ActivityUtils.isActivityAlive(task.activity)) {
            return false;
        }
        if (GuideManager.timedOut.get()) {
            return false;
        }
        // Marks the load as the winner; the timeout runnable checks this flag and returns without
        // acting.
        GuideManager.loaded.set(true);
        DialogUtils.dismissLoading();
        GuideDialogFragment df = GuideDialogFragment.newInstance(
                task.pkgName, task.imageUrl);
        df.setListener(task.callback);
        // Not cancelable, so the dialog closes only through its button, which is where the
        // callback runs.
        df.setCancelable(false);
        df.show(task.activity.getSupportFragmentManager(),
                GuideDialogFragment.class.getSimpleName());

        return false;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                Target target, boolean isFirstResource) {
        if (handler != null) {
            handler.removeCallbacks(timeout);
        }
        if (!ActivityUtils.isActivityAlive(task.activity)) {
            return false;
        }
        if (GuideManager.timedOut.get()) {
            return false;
        }
        GuideManager.loaded.set(true);
        DialogUtils.dismissLoading();
        // Failure skips the guide, pushes the next check two minutes ahead and lets the caller
        // continue at once.
        GuideManager.postponeExpiry(task.activity);
        if (task.callback != null) {
            task.callback.onAction();
        }
        return false;
    }
}

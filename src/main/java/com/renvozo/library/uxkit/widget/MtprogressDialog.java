/*
 * Shows a waiting dialog over an Activity while a subclass's runTask runs on a background thread.
 * show and showDelayed build the dialog once, display it and register this object with an
 * AppCompatActivity's lifecycle. They then queue runTask through BackgroundExecutor and dismiss
 * the dialog afterwards unless auto-dismiss is off. The lifecycle hook closes the dialog when the
 * activity is destroyed, while dismissDialog is the manual exit. The message, cancel callback and
 * showNumber are read only when the dialog is first built.
 */
package com.renvozo.library.uxkit.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.lang.ref.WeakReference;

import com.renvozo.pug.core.PugLog;
import app.async.BackgroundExecutor;
import com.renvozo.debug.Logger;

/**
 * 通用等待对话框
 */
public abstract class MtprogressDialog implements LifecycleObserver {
    private static final String TAG = "MtprogressDialog";

    private WaitingDialog waitingDialog;
    /**
     * Held weakly so a long task does not keep a closed Activity alive. Every use casts it to
     * Activity, and a failed cast lands in the surrounding catch.
     */
    private WeakReference<Context> contextRef;
    private String message;
    private CancelCallback dismissCallback;
    private boolean cancelable = true;
    private boolean indeterminate = true;
    /**
     * When false, the dialog stays up after the task finishes until dismissDialog is called.
     */
    private boolean autoDismiss = true;
    private boolean showNumber = false;

    public interface CancelCallback {
        void onCancel(DialogInterface dialogInterface);
    }

    public MtprogressDialog(Context context, boolean cancelable) {
        this(context, cancelable, true, null);
    }

    public MtprogressDialog(Context context, boolean cancelable, String message) {
        this(context, cancelable, true, message);
    }

    private MtprogressDialog(Context context, boolean cancelable, boolean indeterminate, String message) {
        contextRef = new WeakReference<Context>(context);
        this.cancelable = cancelable;
        this.indeterminate = indeterminate;
        this.message = message;
    }

    /**
     * Builds the dialog only once, so later changes to the fields it reads do not reach an
     * existing dialog. The cancel listener is attached only if a callback was already set.
     */
    private void createDialog(Context context) {
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialog(context);
            waitingDialog.setCancelable(cancelable);
            waitingDialog.setShowLoading(indeterminate);
            waitingDialog.setLightTheme(showNumber);
            if (!TextUtils.isEmpty(message)) {
                waitingDialog.setTitleText(message);
            }
            waitingDialog.setCanceledOnTouchOutside(false);
            if (dismissCallback != null) {
                waitingDialog.setOnCancelListener(MtprogressDialog.this::onCancel);
            }
        }
    }

    public abstract void runTask();

    private void removeLifecycleObserver(Lifecycle lifecycle) {
        lifecycle.removeObserver(MtprogressDialog.this);
    }

    private void onCancel(DialogInterface dialogInterface) {
        dismissCallback.onCancel(dialogInterface);
    }

    /**
     * Runs on the background thread. A task exception is logged and dismissal still runs in
     * finally, but it is skipped for a null dialog or an activity that is finishing or destroyed.
     */
    private void runTaskAndDismiss(final Dialog dialog) {
        try {
            runTask();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e);
        } finally {
            try {
                if (autoDismiss) {
                    Activity activityInner = (Activity) contextRef.get();
                    if (activityInner == null || activityInner.isFinishing() || activityInner.isDestroyed()) {
                        return;
                    }
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            } catch (Throwable throwable) {
                PugLog.recordThrowable(TAG, throwable);
            }
        }
    }


    private void runTaskSafely() {
        try {
            runTask();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Returns null if the activity is gone. Otherwise it returns the dialog field, which is still
     * null if creation threw. A delay of 0 shows the dialog at once; any other value is passed to
     * showThenReveal.
     */
    private Dialog showDialog(long delay) {
        try {
            Activity activity = (Activity) contextRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return null;
            }

            createDialog(activity);

            if (!waitingDialog.isShowing()) {
                if (delay == 0) {
                    waitingDialog.show();
                } else {
                    waitingDialog.showThenReveal(delay);
                }
            }

            // Registers so that onDestroy closes the dialog along with the activity.
            if (activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).getLifecycle().addObserver(this);
            }
        } catch (Throwable throwable) {
            PugLog.recordThrowable(TAG, throwable);
        }
        return waitingDialog;
    }

    /**
     * Returns this so the call can be chained before show.
     */
    public MtprogressDialog disableAutoDismiss() {
        autoDismiss = false;
        return this;
    }

    /**
     * 出口统一，避免dialog造成的异常
     */
    public void dismissDialog() {
        try {
            Activity activity = (Activity) contextRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (waitingDialog != null && waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
            if (activity instanceof AppCompatActivity) {
                final Lifecycle lifecycle = ((AppCompatActivity) activity).getLifecycle();
                // Removal is posted to the main thread because dismissDialog may be called from
                // the background task.
                BackgroundExecutor.runOnMain(() -> removeLifecycleObserver(lifecycle));
            }
        } catch (Throwable throwable) {
            PugLog.recordThrowable(TAG, throwable);
        }
    }


    /**
     * Takes effect only if set before the dialog is first built, where it selects the light theme.
     */
    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    /**
     * Takes effect only if set before the dialog is first built.
     */
    public void setDismissCallback(CancelCallback callback) {
        this.dismissCallback = callback;
    }

    public void show() {
        showDelayed(0);
    }

    /**
     * Closes a showing dialog and unregisters when the registered activity is destroyed.
     */
    @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
    void onDestroy() {
        try {
            if (waitingDialog != null && waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }

            Activity activity = (Activity) contextRef.get();
            if (activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).getLifecycle().removeObserver(this);
            }
        } catch (Throwable throwable) {
            PugLog.recordThrowable(TAG, throwable);
        }
    }

    /**
     * Shows the dialog on the calling thread first; the task is queued even when no dialog could
     * be shown.
     */
    public void showDelayed(int delay) {
        final Dialog dialog = showDialog(delay);
        BackgroundExecutor.runInBackground(() -> runTaskAndDismiss(dialog));
    }

    /**
     * Runs the task with no dialog, logging any exception.
     */
    public void runTaskInBackground() {
        BackgroundExecutor.runInBackground(() -> {
            runTaskSafely();
        });
    }

    /**
     * Shows the dialog without running the task.
     */
    public void showNow() {
        showDialog(0);
    }
}

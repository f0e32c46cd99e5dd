/*
 * Wraps show, dismiss and cancel of a plain dialog so they act only while the host Activity is
 * alive. It also closes the dialog when an AppCompatActivity host is destroyed. show registers the
 * dialog as a lifecycle observer of such hosts, onDestroy reacts to ON_DESTROY, and dismiss and
 * cancel unregister it. Errors from each of these, including a context that is not an Activity,
 * are recorded with PugLog instead of thrown.
 */
package com.renvozo.library.uxkit.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import logging.Logger2;

/**
 * 在宿主Activity异常或销毁时安全地显示、关闭的对话框，宿主销毁时自动关闭
 */

public class SecureDialog extends Dialog implements LifecycleObserver {

    private Context hostContext;

    public SecureDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        attachContext(context);
    }

    private void attachContext(Context context) {
        this.hostContext = context;
    }

    @Override
    public void cancel() {
        try {
            // A context that is not an Activity throws ClassCastException here; the catch below
            // records it, so cancel does nothing.
            Activity activity = (Activity) hostContext;
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (isShowing()) {
                    super.cancel();
                }
                // The observer is removed only while the Activity is alive; otherwise onDestroy
                // removes it later.
                if (activity instanceof AppCompatActivity) {
                    ((AppCompatActivity) activity).getLifecycle().removeObserver(this);
                }
            }
        } catch (Throwable throwable) {
            PugLog.recordThrowable("CommonSecureDialog", throwable);
        }
    }

    @Override
    public void dismiss() {
        try {
            Activity activity = (Activity) hostContext;
            if (activity != null && !activity.isFinishing()  && !activity.isDestroyed()) {
                if (isShowing()) {
                    super.dismiss();
                }
                if (activity instanceof AppCompatActivity) {
                    ((AppCompatActivity) activity).getLifecycle().removeObserver(this);
                }
            }
        } catch (Throwable throwable) {
            PugLog.recordThrowable("CommonSecureDialog", throwable);
        }
    }

    /**
     * Calls Dialog.dismiss directly because the overridden dismiss does nothing once the Activity
     * is finishing or destroyed, as it may be at this event.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy() {
        try {
            if (isShowing()) {
                super.dismiss();
            }
            Activity activity = (Activity) hostContext;

            if (activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).getLifecycle().removeObserver(this);
            }
        } catch (Throwable throwable) {
            PugLog.recordThrowable("CommonSecureDialog", throwable);
        }

    }

    @Override
    public void show() {
        try {
            // The same cast applies here; a context that is not an Activity ends in the catch, and
            // the dialog is not shown.
            Activity activity = (Activity) hostContext;
            if (activity == null
                    || activity.isFinishing()
                    || activity.isDestroyed()) {
                Logger2.log("CommonSecureDialog", "show is invalid, activity is abnormal");
                return;
            }
            // Refuses calls off the main thread. With testing enabled it throws, but the catch
            // below records that exception rather than passing it to the caller.
            if (Looper.myLooper() == null
                    || Looper.myLooper() != Looper.getMainLooper()) {
                Logger2.log("CommonSecureDialog", "show is invalid, no in UI thread");
                if (AppConfig.isTestingEnabled()) {
                    throw new IllegalStateException("Cannot show dialog on Non UI Thread:");
                }
                return;
            }
            // Registered before super.show, so a host destroyed while the dialog is up closes it
            // through onDestroy.
            if (activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).getLifecycle().addObserver(this);
            }
            super.show();
        } catch (Throwable throwable) {
            PugLog.recordThrowable("CommonSecureDialog", throwable);
        }
    }

}

/*
 * Wraps show, dismiss and cancel so each acts only while hostContext is an Activity that is
 * neither finishing nor destroyed. The dialog is registered as a lifecycle observer of the host
 * while shown: show adds the observer, and dismiss, cancel and the destroy callback remove it.
 */
package com.renvozo.library.uxkit.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import logging.Logger2;

/**
 * An AlertDialog that shows, closes and cancels only while its host Activity is alive, and
 * closes itself when the host is destroyed (the AlertDialog form of {@link SecureDialog}).
 */
public class SecureAlertDialog extends AlertDialog implements LifecycleObserver {

    private static final String TAG = "SecureAlertDialog";

    private final Context hostContext;

    public SecureAlertDialog(@NonNull Context context) {
        super(context);
        hostContext = context;
    }

    public SecureAlertDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        hostContext = context;
    }

    /**
     * Null for any context that is not an Activity, so such a dialog never shows.
     */
    private Activity aliveHost() {
        if (hostContext instanceof Activity) {
            Activity activity = (Activity) hostContext;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    private void unobserve() {
        if (hostContext instanceof LifecycleOwner) {
            ((LifecycleOwner) hostContext).getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void show() {
        if (aliveHost() == null) {
            Logger2.log(TAG, "show is invalid, activity is abnormal");
            return;
        }
        // Checked after the host check; either failure only logs and returns without showing or
        // observing.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log(TAG, "show is invalid, not in UI thread");
            return;
        }
        if (hostContext instanceof LifecycleOwner) {
            ((LifecycleOwner) hostContext).getLifecycle().addObserver(this);
        }
        super.show();
    }

    @Override
    public void dismiss() {
        // While the host is finishing or destroyed this does nothing, not even removing the
        // observer; the ON_DESTROY callback then closes the dialog.
        if (aliveHost() != null) {
            if (isShowing()) {
                super.dismiss();
            }
            unobserve();
        }
    }

    @Override
    public void cancel() {
        if (aliveHost() != null) {
            if (isShowing()) {
                super.cancel();
            }
            unobserve();
        }
    }

    /** At ON_DESTROY the host is finishing, which dismiss() skips: close directly. */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onHostDestroy() {
        if (isShowing()) {
            super.dismiss();
        }
        unobserve();
    }
}

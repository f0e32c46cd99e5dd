/*
 * Shows a short tip in a popup above an anchor view and limits how often it appears. A show count
 * is kept in preferences under one key, and a boolean option marks that the tip was shown this
 * session. shouldShowTips refuses once the flag is set or the count reaches 3, and
 * markTipsExhausted forces the count to that limit. showTipsAnchoredTo positions the popup,
 * schedules dismissal after 3000 ms and records the show only when showing succeeded. The activity
 * is held weakly, so showing does nothing once it is gone.
 */
package com.renvozo.meitupic.modularembellish;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;

import java.lang.ref.WeakReference;

import app.material.observer.PrefOption;
import app.prefs.PreferenceUtils;
import logging.Logger2;

/**
 * 橡皮擦Tips的浮窗
 *
 */
public class EraserTipsPopup {
    private PopupWindow popup;
    /**
     * Uses a main-looper handler so the delayed dismissDismiss callback runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private EraserTipsListener listener;
    private WeakReference<Activity> activityRef;
    private static final PrefOption<Boolean> tipsShownThisSession = new PrefOption<>(
            "key_eraser_tips_duration_app_lifecycle", false);

    public EraserTipsPopup(Activity activity, @StringRes int showTipsResId) {
        this.activityRef = new WeakReference<>(activity);
        createPopup(showTipsResId);
    }

    /**
     * Returns null once the activity is collected, finishing or destroyed, so show becomes a
     * no-op.
     */
    private Activity getActivityOrNull() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        if (activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    public static void incrementShowCount() {
        // Read-modify-write on the stored count: the first call stores 1 and the third stores 3,
        // which ends further tips.
        final Application app = BaseApplication.getApplication();
        PreferenceUtils.putInt2(app, "key_eraser_tips_show_count",
                PreferenceUtils.getIntWithDefault(app, "key_eraser_tips_show_count", 0) + 1);
    }

    private void createPopup(@StringRes int showTipsResId) {
        Activity activity = activityRef.get();
        // If the activity is already gone, popup stays null, and showTipsAt recreates it later
        // with the default eraser text.
        if (activity != null) {
            View contentView = View.inflate(activity, com.renvozo.framework.R.layout.material_center_entrance_tips_layout, null);
            final TextView tv = contentView.findViewById(com.renvozo.framework.R.id.tv_tips);
            tv.setText(showTipsResId);
            popup = new SecurePopupWindow(activity, null, com.renvozo.framework.R.style.meitu_alertdialog);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            float heightPixel = 30f;
            Resources metrics = activity.getResources();
            // Converts 30 dp to pixels, so at density 3.0 the height is 90 px. The same height is
            // used for the vertical offset in showTipsAnchoredTo.
            final int height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, heightPixel,
                    metrics.getDisplayMetrics());

            popup.setHeight(height);
            popup.setContentView(contentView);
            popup.setAnimationStyle(com.renvozo.framework.R.style.animationShakeTwiceSlight);
            popup.setFocusable(false);
            // A background drawable is set so that touches outside the popup can dismiss it.
            popup.setBackgroundDrawable(new ColorDrawable());
            popup.setOutsideTouchable(true);
        }
    }

    public static void markTipsExhausted() {
        final Application app = BaseApplication.getApplication();
        PreferenceUtils.putInt2(app, "key_eraser_tips_show_count", 3);
    }

    public static void markShownThisSession() {
        tipsShownThisSession.set(true);
    }

    public static boolean shouldShowTips() {
        if (tipsShownThisSession.getBoolean()) {
            return false;
        }
        final Application app = BaseApplication.getApplication();
        // A count below 3 allows the tip, so with one increment per show it appears at most three
        // times in total.
        return PreferenceUtils.getIntWithDefault(app, "key_eraser_tips_show_count", 0) < 3;
    }

    public void dismissTips() {
        Activity activity = activityRef.get();
        // The listener is told only when a popup that was actually showing gets dismissed.
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            if (listener != null) {
                listener.onDismiss();
            }
        }
    }

    public int measureContentWidth() {
        Activity activity = activityRef.get();
        if (popup != null && activity != null) {
            View view = popup.getContentView();
            if (view != null) {
                final Display display = activity.getWindowManager().getDefaultDisplay();
                view.measure(display.getWidth(), display.getHeight());
                return view.getMeasuredWidth();
            }
        }
        // -1 means there was no popup, activity or content view to measure.
        return -1;
    }

    public void showTipsAnchoredTo(View anchorView) {
        if (popup != null && anchorView != null) {
            int measuredWidth = measureContentWidth();
            // 提示框相对anchorView水平居中
            int x = (measuredWidth - anchorView.getMeasuredWidth()) / 2;
            // 提示框位于anchorView之上
            int y = anchorView.getMeasuredHeight() + popup.getHeight();
            // The session flag and count change only when the popup was shown without an
            // exception.
            if (showTipsAt(anchorView, -x, -y, 3000)) {
                markShownThisSession();
                incrementShowCount();
            }
        }
    }

    /**
     * Returns false when the activity is gone, the anchor is null, or showAsDropDown throws.
     */
    public boolean showTipsAt(View anchorView,
                              int xOffset, int yOffset,
                              int millisDelayToDismiss) {
        if (getActivityOrNull() == null) {
            return false;
        }
        if (anchorView == null) {
            return false;
        }
        // A popup that could not be built in the constructor is rebuilt here with the default
        // eraser string.
        if (popup == null) {
            createPopup(com.renvozo.framework.R.string.meitu_sticker__eraser_tips);
        }

        if (popup != null) {
            try {
                popup.showAsDropDown(anchorView, xOffset, yOffset);
            } catch (Exception e) {
                Logger2.error(e);
                return false;
            }
            if (listener != null) {
                listener.onShown();
            }
            if (millisDelayToDismiss > 0) {
                // Schedules dismissal on the main handler, and dismissTips checks again that the
                // activity is not destroyed.
                handler.postDelayed(EraserTipsPopup.this::dismissTips, millisDelayToDismiss);
            }
        }

        return true;
    }

    public interface EraserTipsListener {
        void onShown();
        void onDismiss();
    }
}

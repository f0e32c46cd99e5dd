/*
 * Shows a small tip bubble near an anchor view a limited number of times. The constructor builds
 * the PopupWindow from an activity held through a weak reference. showAtAnchor offsets the popup
 * above the anchor, shows it, optionally dismisses it after a delay on the main thread, and
 * records the showing twice: in a boolean option flag and in a persisted show count.
 * shouldShowTips reads both and returns false once the flag is set or the count reaches 3.
 */
package com.renvozo.meitupic.modularembellish;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;

import java.lang.ref.WeakReference;

import display.DensityUtils;
import logging.Logger2;
import app.material.observer.PrefOption;
import app.prefs.PreferenceUtils;

public class ProtectTipsPopup {
    /**
     * Once true, shouldShowTips returns false whatever the stored count is.
     */
    private static final PrefOption<Boolean> shownFlag = new PrefOption<>("option_key_mosaic_protect_tips_shown_during_app_lifecycle", false);
    private WeakReference<Activity> activityRef;
    private PopupWindow popup;
    /**
     * Main-looper handler, so the delayed dismiss runs on the UI thread whichever thread posted
     * it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ProtectTipsListener listener;

    public static void markShown() {
        shownFlag.set(true);
    }

    public static boolean shouldShowTips() {
        if (shownFlag.getBoolean()) {
            return false;
        }
        int showCount = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "key_mosaic_protect_tips_show_count", 0);
        // Counts 0, 1 and 2 allow the tip; from 3 on it is refused.
        return showCount < 3;
    }

    private boolean showPopup(View anchor, int xOffset, int yOffset, int durationMillis) {
        if (getActivity() == null) {
            return false;
        }
        if (anchor == null) {
            return false;
        }
        // Rebuilds with the default tip text when no popup exists, e.g. when the activity was gone
        // as the constructor ran.
        if (popup == null) {
            initPopup(R.string.meitu_mosaic__protect_tips);
        }
        if (popup != null) {
            // Showing can throw, e.g. when the activity's window token is no longer valid; the
            // failure is logged and reported as false so the showing is not counted.
            try {
                this.popup.showAsDropDown(anchor, xOffset, yOffset);
            } catch (Exception e) {
                Logger2.logException(e);
                return false;
            }
            if (listener != null) {
                listener.onShow();
            }
            // A duration of 0 or less leaves the popup open until dismissPopup is called.
            if (durationMillis > 0) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dismissPopup();
                    }
                }, durationMillis);
            }
        }
        return true;
    }

    /**
     * Treats a finishing or destroyed activity as absent, because a window cannot be shown on
     * it.
     */
    private Activity getActivity() {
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
        // Read-modify-write of the stored count, e.g. 2 becomes 3.
        PreferenceUtils.putInt2(BaseApplication.getApplication(), "key_mosaic_protect_tips_show_count", 1 + PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "key_mosaic_protect_tips_show_count", 0));
    }

    private void initPopup(int textResId) {
        Activity activity = activityRef.get();
        if (activity != null) {
            // The layout must contain a TextView with id tv_tips, which receives the given text.
            View contentView = View.inflate(activity, R.layout.meitu_mosaic__tips_arrow_right_bottom_layout, null);
            ((TextView) contentView.findViewById(R.id.tv_tips)).setText(textResId);
            this.popup = new SecurePopupWindow(activity, null, R.style.meitu_alertdialog);
            this.popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Fixed height of 30dp converted to pixels, e.g. 60px at density 2.0; showAtAnchor
            // subtracts this height to lift the popup above the anchor.
            this.popup.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0F, activity.getResources().getDisplayMetrics()));
            this.popup.setContentView(contentView);
            this.popup.setAnimationStyle(R.style.animationShakeTwiceSlight);
            // Not focusable and touchable outside, so the activity keeps receiving input while the
            // tip is shown.
            this.popup.setFocusable(false);
            this.popup.setBackgroundDrawable(new ColorDrawable());
            this.popup.setOutsideTouchable(true);
        }
    }


    /**
     * Does nothing when the constructor could not build the popup; markShown and
     * incrementShowCount run only when showPopup reports success.
     */
    public void showAtAnchor(View anchor, int xOffset, int yOffset, int durationMillis) {
        if (popup == null || anchor == null) {
            return;
        }
        // showAsDropDown places the popup below the anchor. The y offset lifts it above instead.
        // Example: anchor 100px, 5dp = 15px, popup 90px, yOffset 0 gives y = -205.
        int x = xOffset - DensityUtils.dp2px(15.0F);
        int y = yOffset - anchor.getHeight() - DensityUtils.dp2px(5.0F) - this.popup.getHeight();
        if (showPopup(anchor, x, y, durationMillis)) {
            markShown();
            incrementShowCount();
        }
    }

    public void dismissPopup() {
        // A collected activity means the window is gone, so nothing is dismissed and no listener
        // is called.
        if (activityRef.get() == null) {
            return;
        }
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            // onDismiss fires only when a showing popup was actually dismissed here.
            if (listener != null) {
                listener.onDismiss();
            }
        }
    }

    /**
     * Builds the popup immediately with the given text; a null activity leaves popup null, which
     * makes showAtAnchor a no-op.
     */
    public ProtectTipsPopup(Activity activity, int textResId) {
        activityRef = new WeakReference<>(activity);
        initPopup(textResId);
    }

    public interface ProtectTipsListener {
        void onShow();

        void onDismiss();
    }
}

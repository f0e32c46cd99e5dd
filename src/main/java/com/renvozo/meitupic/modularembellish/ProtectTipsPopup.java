package com.renvozo.meitupic.modularembellish;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;

import java.lang.ref.WeakReference;

import display.DensityUtils;
import logging.Logger2;
import app.material.observer.PrefOption;
import app.prefs.PreferenceUtils;

/**
 * Anchored tip popup. It holds the activity weakly so a pending auto-dismiss cannot keep a
 * finished activity alive.
 */
public class ProtectTipsPopup {
    private static final PrefOption<Boolean> shownFlag = new PrefOption<>("option_key_mosaic_protect_tips_shown_during_app_lifecycle", false);
    private WeakReference<Activity> activityRef;
    private PopupWindow popup;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ProtectTipsListener listener;

    public static void markShown() {
        shownFlag.set(true);
    }

    /**
     * Tips are suppressed once markShown has run, or once the persisted count reaches 3.
     */
    public static boolean shouldShowTips() {
        if (shownFlag.getBoolean()) {
            return false;
        }
        int i = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "key_mosaic_protect_tips_show_count", 0);
        return i < 3;
    }

    /**
     * Returns false when the activity is gone, the anchor is null, or showing throws. In those
     * cases no listener call, no timer and no count update follow. A non-positive duration leaves
     * the popup up until dismissed.
     */
    private boolean showPopup(View paramView, int paramInt1, int paramInt2, int paramInt3) {
        if (getActivity() == null) {
            return false;
        }
        if (paramView == null) {
            return false;
        }
        if (popup == null) {
            initPopup(R.string.meitu_mosaic__protect_tips);
        }
        if (popup != null) {
            try {
                this.popup.showAsDropDown(paramView, paramInt1, paramInt2);
            } catch (Exception e) {
                Logger2.logException(e);
                return false;
            }
            if (listener != null) {
                listener.onShow();
            }
            if (paramInt3 > 0) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dismissPopup();
                    }
                }, paramInt3);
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
        PreferenceUtils.putInt2(BaseApplication.getApplication(), "key_mosaic_protect_tips_show_count", 1 + PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "key_mosaic_protect_tips_show_count", 0));
    }

    /**
     * Leaves popup null when the activity is already collected. showAtAnchor then does nothing.
     */
    private void initPopup(int paramInt) {
        Activity localActivity = activityRef.get();
        if (localActivity != null) {
            View localView = View.inflate(localActivity, R.layout.meitu_mosaic__tips_arrow_right_bottom_layout, null);
            ((TextView) localView.findViewById(R.id.tv_tips)).setText(paramInt);
            this.popup = new SecurePopupWindow(localActivity, null, R.style.meitu_alertdialog);
            this.popup.setWidth(-2);
            // Height is 30 converted through the display metrics, so it scales with screen
            // density.
            this.popup.setHeight((int) TypedValue.applyDimension(1, 30.0F, localActivity.getResources().getDisplayMetrics()));
            this.popup.setContentView(localView);
            this.popup.setAnimationStyle(R.style.animationShakeTwiceSlight);
            // Not focusable, so the activity keeps key and touch focus while the tip is up.
            this.popup.setFocusable(false);
            this.popup.setBackgroundDrawable(new ColorDrawable());
            this.popup.setOutsideTouchable(true);
        }
    }


    public void showAtAnchor(View paramView, int paramInt1, int paramInt2, int paramInt3) {
        if (popup == null || paramView == null) {
            return;
        }
        // showAsDropDown places the popup below the anchor. The y offset lifts it above instead.
        // Example: anchor 100px, 5dp = 15px, popup 90px, paramInt2 0 gives y = -205.
        int i = paramInt1 - DensityUtils.dp2px(15.0F);
        int j = paramInt2 - paramView.getHeight() - DensityUtils.dp2px(5.0F) - this.popup.getHeight();
        // Only a successful show marks the tip as shown and bumps the stored count.
        if (showPopup(paramView, i, j, paramInt3)) {
            markShown();
            incrementShowCount();
        }
    }

    public void dismissPopup() {
        if (activityRef.get() == null) {
            return;
        }
        // onDismiss fires only if the popup was actually showing, so a repeated dismiss does not
        // notify twice.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            if (listener != null) {
                listener.onDismiss();
            }
        }
    }

    public ProtectTipsPopup(Activity paramActivity, int paramInt) {
        activityRef = new WeakReference<>(paramActivity);
        initPopup(paramInt);
    }

    public interface ProtectTipsListener {
        void onShow();

        void onDismiss();
    }
}

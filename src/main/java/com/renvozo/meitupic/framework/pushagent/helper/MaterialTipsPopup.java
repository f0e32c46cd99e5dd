/*
 * Shows a short non-focusable tip bubble above an anchor view, limited by persisted state. Callers
 * check the static shouldShow, which reads a PrefOption flag and a stored show counter.
 * showAboveView then positions the popup built in the constructor, and only a successful show sets
 * the flag and bumps the counter. showPopup schedules a timed dismiss on a main-looper handler,
 * and dismiss tells the listener only when it closed a visible popup.
 */
package com.renvozo.meitupic.framework.pushagent.helper;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;

import display.DensityUtils;
import com.renvozo.debug.Logger;
import app.material.observer.PrefOption;
import app.prefs.PreferenceUtils;

import java.lang.ref.WeakReference;

public class MaterialTipsPopup {

    /**
     * Once markShown sets it, shouldShow stays false while this flag reads true, whatever the
     * counter holds.
     */
    private static final PrefOption<Boolean> durationFlag = new PrefOption<>("key_more_material_tips_duration_app_lifecycle", false);

    private Handler handler = new Handler(Looper.getMainLooper());
    private MaterialTipsDismissListener dismissListener;
    private WeakReference<Activity> activityRef;
    /**
     * Null when the activity was already gone at construction; showPopup then builds it with the
     * default tips text.
     */
    private PopupWindow popup;

    public MaterialTipsPopup(Activity activity, @StringRes int idQuestTypeTxt) {
        this.activityRef = new WeakReference<>(activity);
        initPopup(idQuestTypeTxt);
    }

    /**
     * Returns null when the activity was collected, is finishing or is destroyed; show then does
     * nothing.
     */
    @Nullable
    private Activity getAliveActivity() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        if (activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    /**
     * 累加提示弹窗显示的次数
     */
    public static void incrementShowCount() {
        // Unsynchronized read-then-write; starting from the default 0, the third successful show
        // stores 3 and shouldShow turns false.
        int showCount = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "key_more_material_tips_show_count", 0);
        PreferenceUtils.putInt(BaseApplication.getApplication(), "key_more_material_tips_show_count", showCount + 1);
    }

    private void initPopup(@StringRes int idQuestTypeTxt) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        View magnifierPop = View.inflate(activity, R.layout.meitu_app__tips_layout, null);
        TextView tv_tips = magnifierPop.findViewById(R.id.tv_tips);
        tv_tips.setText(idQuestTypeTxt);
        popup = new SecurePopupWindow(activity, null, R.style.meitu_alertdialog);
        // The width follows the tip text; the height is fixed at 30dp.
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, activity.getResources().getDisplayMetrics()));
        popup.setContentView(magnifierPop);
        popup.setAnimationStyle(R.style.animationShakeTwiceSlight);
        popup.setFocusable(false);
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setOutsideTouchable(true);
    }

    public static void markShown() {
        durationFlag.set(true);
    }

    public static boolean shouldShow() {
        return !durationFlag.getValue()
                && PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "key_more_material_tips_show_count", 0) < 3;
    }

    public void dismiss() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        // onDismiss fires only when this call closed a showing popup, so a late timed dismiss
        // after a manual one reports nothing.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }
    }

    public void showAboveView(View anchor, int xOff) {
        if (popup == null || anchor == null) {
            return;
        }
        // showAsDropDown puts the popup below the anchor, so lifting it by both heights places it
        // above; a 90px popup over a 120px anchor gives -210. An anchor that has not been measured
        // adds 0.
        int yOff = -(popup.getHeight() + anchor.getMeasuredHeight());
        boolean result = showPopup(anchor, xOff - DensityUtils.dpToPx(8f), yOff, 3000);
        // A failed show changes neither the flag nor the counter, so it does not use up one of the
        // three allowed shows.
        if (result) {
            markShown();
            incrementShowCount();
        }
    }

    /**
     * 显示弹窗
     *
     * @param duration <= 0 表示不需要自动消失
     * @return 是否显示成功
     */
    public boolean showPopup(View anchor, int xOff, int yOff, int duration) {
        if (getAliveActivity() == null) {
            return false;
        }
        if (anchor == null) {
            return false;
        }
        if (popup == null) {
            initPopup(R.string.meitu_app__more_material_tips);
        }
        if (popup != null) {
            try {
                // Any exception from showing is logged and turned into false, so showAboveView
                // skips its bookkeeping.
                popup.showAsDropDown(anchor, xOff, yOff);
            } catch (Exception ex) {
                Logger.error(ex);
                return false;
            }

            if (dismissListener != null) {
                dismissListener.onShow();
            }
            if (duration > 0) {
                // The handler runs this on the main thread; dismiss rechecks the activity and
                // whether the popup is still showing.
                handler.postDelayed(this::dismiss, duration);
            }
        }
        return true;
    }

    public interface MaterialTipsDismissListener {
        void onShow();

        void onDismiss();
    }
}

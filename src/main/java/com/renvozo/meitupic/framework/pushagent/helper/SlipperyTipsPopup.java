/*
 * Shows a short tip bubble above an anchor view, but only while a PrefOption flag is unset and a
 * persisted counter stays under three. The popup is built in the constructor from the given text.
 * showAboveView computes an offset above the anchor and calls showPopup, and only a successful
 * show sets the flag and increments the counter. Each show with a positive duration posts a
 * dismiss on a main-looper handler, and dismiss reports to the listener only when it actually
 * closed the popup.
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

public class SlipperyTipsPopup {

    /**
     * Set by markShown; while it reads true, shouldShow returns false even if fewer than three
     * shows are counted.
     */
    private static final PrefOption<Boolean> durationFlag = new PrefOption<>("key_slippery_tips_duration_app_lifecycle", false);

    private Handler handler = new Handler(Looper.getMainLooper());
    private SlipperyTipsDismissListener dismissListener;
    private WeakReference<Activity> activityRef;
    /**
     * Stays null if the activity was gone when the constructor ran; showPopup later builds it with
     * the default slippery tips text.
     */
    private PopupWindow popup;

    public SlipperyTipsPopup(Activity activity, @StringRes int idQuestTypeTxt) {
        this.activityRef = new WeakReference<>(activity);
        initPopup(idQuestTypeTxt);
    }

    @Nullable
    private Activity getAliveActivity() {
        // Null when the activity was collected, is finishing or is destroyed; show then does
        // nothing.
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
        // This counter key is separate from the material tips counter, so the two tips are limited
        // independently.
        int showCount = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "key_more_slippery_tips_show_count", 0);
        PreferenceUtils.putInt(BaseApplication.getApplication(), "key_more_slippery_tips_show_count", showCount + 1);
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
        // The width follows the text; the height is fixed at 30dp.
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
        // The counter defaults to 0; e.g. after two counted shows with the flag unset, this still
        // returns true.
        return !durationFlag.getValue()
                && PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "key_more_slippery_tips_show_count", 0) < 3;
    }

    public void dismiss() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isDestroyed()) {
            return;
        }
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
        // The negative offset lifts the popup by its own height plus the anchor's measured height,
        // moving it from below the anchor to above it; e.g. 90px plus 120px gives -210.
        int yOff = -(popup.getHeight() + anchor.getMeasuredHeight());
        // The 8dp left shift and the 3000 ms lifetime are fixed for this path.
        boolean result = showPopup(anchor, xOff - DensityUtils.dpToPx(8f), yOff, 3000);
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
        // A dead activity or a null anchor returns false before anything is built or posted.
        if (getAliveActivity() == null) {
            return false;
        }
        if (anchor == null) {
            return false;
        }
        if (popup == null) {
            initPopup(R.string.meitu_body__slippery_tips);
        }
        if (popup != null) {
            try {
                popup.showAsDropDown(anchor, xOff, yOff);
            } catch (Exception ex) {
                Logger.error(ex);
                return false;
            }

            if (dismissListener != null) {
                dismissListener.onShow();
            }
            if (duration > 0) {
                // Each show posts its own delayed dismiss; dismiss does nothing if the popup is no
                // longer showing.
                handler.postDelayed(this::dismiss, duration);
            }
        }
        return true;
    }

    public interface SlipperyTipsDismissListener {
        void onShow();

        void onDismiss();
    }
}

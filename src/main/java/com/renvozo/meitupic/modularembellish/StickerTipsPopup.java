/*
 * Shows a short text tip in a PopupWindow below an anchor view and records that the tip has been
 * seen. The popup is built from a string resource while the activity is alive. It holds the
 * activity only through a weak reference. showTips displays the popup, notifies the listener and
 * schedules an automatic dismiss on the main thread. showTipsAtOffset adds a fixed offset and a
 * three-second timeout, and marks the tip as seen when it appears. Static helpers read and clear
 * that seen flag.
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

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;

import java.lang.ref.WeakReference;

import app.util3.AppTools;
import display.DensityUtils;
import com.renvozo.debug.Logger;
import app.material.observer.PrefOption;
import app.prefs.PreferenceUtils;

public class StickerTipsPopup {

    /**
     * Seen flag for the tip. It defaults to false, markTipsShownForLifecycle sets it, and
     * resetTipsShown clears it.
     */
    private static final PrefOption<Boolean> tipsDurationFlag = new PrefOption<>("key_customized_sticker_tips_duration_app_lifecycle", false);

    private PopupWindow popupWindow;
    private DismissListener dismissListener;
    /**
     * Bound to the main looper, so the delayed dismiss runs on the UI thread whichever thread
     * calls showTips.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private WeakReference<Activity> activityRef;

    public StickerTipsPopup(Activity activity, int strId) {
        this.activityRef = new WeakReference<>(activity);
        initPopup(strId);
    }


    /**
     * 获取有效的Activity
     */
    private Activity getValidActivity() {
        Activity activity = activityRef.get();
        // Finishing and destroyed activities both count as unusable. Show does nothing
        // for them.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        if (activity.isDestroyed()) {
            return null;
        }
        return activity;
    }
    /**
     * 初始化Popup
     */
    private void initPopup(int strId) {
        Activity activity = activityRef.get();
        // If the activity is already gone, popupWindow stays null. showTipsAtOffset then returns
        // without showing anything, while showTips retries with the default string.
        if (activity != null) {
            View content = View.inflate(activity, R.layout.meitu_app__tips_layout_bottom, null);
            TextView textView = content.findViewById(R.id.tv_tips);
            textView.setText(activity.getString(strId));

            popupWindow = new SecurePopupWindow(activity, null, R.style.meitu_alertdialog);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // The height is 30dp converted to pixels; showTipsAtOffset adds this height to its
            // vertical offset.
            popupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, activity.getResources().getDisplayMetrics()));
            popupWindow.setContentView(content);

            popupWindow.setAnimationStyle(R.style.animationShakeTwiceSlight);

            popupWindow.setFocusable(false);
            // With a background drawable set and outside touches enabled, a tap outside closes the
            // popup. Being non-focusable keeps input with the activity.
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            popupWindow.setOutsideTouchable(true);
        }

    }

    /**
     * 重置用户已看过弹窗提示的标志位
     */
    public static void resetTipsShown() {
        // Clears both the stored preference and the seen flag, so shouldShowTips again depends
        // only on an upgrade or a first run.
        PreferenceUtils.putBoolean(BaseApplication.getApplication(), "key_customized_sticker_tips_show", false);
        tipsDurationFlag.set(false);
    }

    /**
     * 标记用户已经看过弹窗提示
     */
    public static void markTipsShownForLifecycle() {
        tipsDurationFlag.set(true);
    }

    /**
     * 判断用户是否应该看到Tips弹窗提示
     */
    public static boolean shouldShowTips() {
        // True only on an upgraded or first run, and only until a tip has been marked as seen.
        return (AppTools.isUpgraded() || AppTools.isFirstRun()) && !tipsDurationFlag.getBoolean();
    }

    /**
     * 关闭显示
     */
    public void dismiss() {
        Activity activity = activityRef.get();
        // Returns early when the activity is gone, so a late delayed dismiss does nothing.
        // onDismiss is reported only when this call closes a popup that is showing.
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }
    }

    public void showTipsAtOffset(View anchor, int offsetX, int offsetY) {
        if (popupWindow == null) {
            return;
        }
        if (anchor != null) {
            // Moves the popup 8dp left and one popup height down, and hides it after 3000 ms. For
            // example, offsets 0,0 with a 30dp popup at density 2 become -16 and 60 pixels.
            boolean hasShown = showTips(anchor, offsetX - DensityUtils.dp2px(8f), offsetY + popupWindow.getHeight(), 3000);
            if (hasShown) {
                markTipsShownForLifecycle();
            }
        }
    }

    /**
     * 显示提示视图
     *
     * @param duration 自动隐藏延迟(0则不自动隐藏)
     * @return true-展示成功 false-展示失败
     */
    public boolean showTips(View anchor, int offsetX, int offsetY, int duration) {
        if (getValidActivity() == null) {
            return false;
        }
        if (anchor == null) {
            return false;
        }

        if (popupWindow == null) {
            initPopup(R.string.meitu_app__more_material_tips);
        }

        if (popupWindow != null) {
            try {
                // If showing throws, for example because the window is no longer valid, the
                // exception is logged and the call reports failure.
                popupWindow.showAsDropDown(anchor, offsetX, offsetY);
            } catch (Exception e) {
                Logger.logException(e);
                return false;
            }

            if (dismissListener != null) {
                dismissListener.onShow();
            }

            // A zero or negative duration leaves the popup up until dismiss is called or an
            // outside tap closes it.
            if (duration > 0) {
                handler.postDelayed(this::dismiss, duration);
            }
        }
        return true;
    }

    /**
     * Tips显示关闭的监听器
     */
    public interface DismissListener {
        void onShow();

        void onDismiss();
    }
}

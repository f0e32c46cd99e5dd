/*
 * Shows a text tip bubble below an anchor view until it has once been shown: a preference flag is
 * saved after the first successful show and checked before every show. The activity is held weakly
 * and checked for finishing or destruction before showing or dismissing. A positive delay
 * schedules dismissal on a main-thread handler. A non-null listener hears of each show and of each
 * dismissal of a visible bubble.
 */
package app.crop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.prefs.PreferenceUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.meitupic.modularembellish.R;

import java.lang.ref.WeakReference;

import logging.Logger2;

/**
 * 裁剪-屏幕适配 Tip popup
 */
public class ScreenRatioTipPopup {
    private PopupWindow tipsPopup;
    private TipListener listener;

    /**调用者所在 Activity，使用弱引用*/
    private WeakReference<Activity> activityRef;
    /**
     * Bound to the main looper so delayed dismissal runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds the popup at once; if the activity is already gone it stays null and show retries.
     */
    ScreenRatioTipPopup(Activity activity) {
        activityRef = new WeakReference<>(activity);
        initPopup();
    }

    /**
     * Returns the activity only while it is still referenced, not finishing and not destroyed,
     * otherwise null.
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

    /**
     * Wraps content in width and is 30dp tall, converted to pixels with the activity's display
     * metrics.
     */
    private void initPopup() {
        Activity activity = activityRef.get();

        if (activity == null) {
            return;
        }

        @SuppressLint("InflateParams") View contentView = View.inflate(activity, R.layout.material_center_entrance_tips_layout, null);

        ((TextView) contentView.findViewById(R.id.tv_tips)).setText(R.string.meitu_velnedor__editcut_screenradio_tips);

        tipsPopup = new SecurePopupWindow(activity, null, R.style.meitu_alertdialog);
        tipsPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        tipsPopup.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, activity.getResources().getDisplayMetrics()));
        tipsPopup.setContentView(contentView);
        tipsPopup.setAnimationStyle(R.style.animationShakeTwiceSlight);
        // Not focusable, so the bubble leaves focus with the activity; the background drawable and
        // outside-touchable setting let a touch outside close it.
        tipsPopup.setFocusable(false);
        tipsPopup.setBackgroundDrawable(new ColorDrawable());
        tipsPopup.setOutsideTouchable(true);
    }

    /**
     * True until show has saved the flag as true.
     */
    public static boolean shouldShowTips() {
        return !PreferenceUtils.getBoolean(BaseApplication.getApplication(), "key_edit_cut_screenradio_tips_showed", false);
    }

    /**
     * Notifies the listener only when the bubble was actually showing, so a scheduled dismiss
     * after a manual one does not notify twice; does nothing once the activity is gone.
     */
    public void dismiss() {
        if (getActivity() == null) {
            return;
        }

        if (tipsPopup != null && tipsPopup.isShowing()) {
            tipsPopup.dismiss();

            if (listener != null) {
                listener.onDismiss();
            }
        }
    }

    /**获取提示框内容高度*/
    int getContentHeight() {
        int result = -1;
        final Activity activity = activityRef.get();

        if (tipsPopup != null && activity != null) {
            //得到contentView
            final View tipView = tipsPopup.getContentView();

            if (tipView != null) {
                final Display display = activity.getWindowManager().getDefaultDisplay();
                //测量contentview
                @Deprecated final int width = display.getWidth();

                @Deprecated final int height = display.getHeight();

                try {
                    tipView.measure(width, height);
                } catch (ClassCastException e) {
                    // 测量失败时忽略
                }

                result = tipView.getMeasuredHeight();
            }
        }

        return result;
    }

    /**获取提示框内容宽度*/
    int getContentWidth() {
        Activity activity = activityRef.get();
        if (tipsPopup == null || activity == null) {
            return -1;
        }
        View mTipsView = tipsPopup.getContentView();

        if (mTipsView == null) {
            return -1;
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        mTipsView.measure(width, height);
        return mTipsView.getMeasuredWidth();
    }

    /**
     * show tips
     *
     * @param anchorView 基于哪个View 显示气泡提示
     * @param offsetX    x方向偏移距离
     * @param offsetY    y方向偏移距离
     * @param delay      显示多久消失不传或者 < 1 长存
     */
    public void show(View anchorView, int offsetX, int offsetY, int delay) {

        if (!shouldShowTips()) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        if (anchorView == null) {
            return;
        }

        if (tipsPopup == null) {
            initPopup();
        }

        if (tipsPopup == null) {
            return;
        }

        try {
            tipsPopup.showAsDropDown(anchorView, offsetX, offsetY);
        } catch (Exception e) {
            Logger2.logException(e);
            return;
        }

        if (listener != null) {
            listener.onShow();
        }
        PreferenceUtils.putBoolean(BaseApplication.getApplication(), "key_edit_cut_screenradio_tips_showed", true);

        // A delay of zero or less leaves the bubble until dismissed; 3000 closes it after three
        // seconds.
        if (delay > 0) {
            handler.postDelayed(this::dismiss, delay);
        }
    }


    /**
     * Callbacks for each show and for dismissal of a visible bubble.
     */
    public interface TipListener {
        void onShow();

        void onDismiss();
    }
}

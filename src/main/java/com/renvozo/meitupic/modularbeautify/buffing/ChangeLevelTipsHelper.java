/*
 * Shows a hint popup about changing the smoothing level, placed above an anchor view rather than
 * below it. The Activity is held weakly and checked before show or dismiss act. show neither reads
 * nor writes the preference flag; callers use shouldShowTips and markTipsShown for that. Each show
 * cancels any pending automatic dismiss before it schedules a new one.
 */
package com.renvozo.meitupic.modularbeautify.buffing;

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
import com.renvozo.meitupic.modularbeautify.R;

import java.lang.ref.WeakReference;

import logging.Logger2;
import display.DensityUtils;
import app.prefs.PreferenceUtils;

public class ChangeLevelTipsHelper {

    private WeakReference<Activity> activityRef;
    private PopupWindow popupWindow;
    private ChangeLevelTipsListener listener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public ChangeLevelTipsHelper(Activity activity){
        activityRef = new WeakReference<>(activity);
        createPopup();
    }

    private Activity getActivity(){
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            if (activity.isDestroyed()) {
                return null;
            }
            return activity;
        }
        return null;
    }

    private void createPopup(){
        Activity activity = activityRef.get();
        if (activity != null) {
            View contentView = View.inflate(activity, R.layout.meitu_app__tips_layout, null);

            TextView tips = contentView.findViewById(R.id.tv_tips);
            tips.setText(R.string.meitu_smooth__change_level_tips);

            popupWindow = new SecurePopupWindow(activity, null, R.style.meitu_alertdialog);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, activity.getResources().getDisplayMetrics()));
            popupWindow.setContentView(contentView);
            popupWindow.setAnimationStyle(R.style.animationShakeTwiceSlight);
            popupWindow.setFocusable(false);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            //必须为true，否则无法接收 outside 事件
            popupWindow.setOutsideTouchable(true);
        }
    }

    /**
     * Writes the flag that shouldShowTips reads. Nothing in this class calls it, so showing the
     * hint and marking it shown are two separate steps for the caller.
     */
    public static void markTipsShown(){
        PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "key_show_change_level_tips_8223", true);
    }

    /**
     * Returns true until markTipsShown has stored the flag.
     */
    public static boolean shouldShowTips(){
        return !PreferenceUtils.getBooleanDefault(BaseApplication.getApplication(), "key_show_change_level_tips_8223");
    }


    public void dismiss(){
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            if (listener!=null) listener.onDismiss();
        }
    }

    public void setListener(ChangeLevelTipsListener listener) {
        this.listener = listener;
    }

    /**
     * There is no y offset parameter; the vertical offset is computed below so that the popup sits
     * above the anchor.
     */
    public void show(View anchor, int xOff, int duration){
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if(anchor==null) return;
        if(popupWindow==null){
            createPopup();
        }
        if(popupWindow!=null){
            int contentHeight;
            try {
                // Moves the popup 11 dp further left than the caller's xOff.
                xOff -= DensityUtils.dpToPx(11f);
                contentHeight = popupWindow.getHeight();
                contentHeight += anchor.getMeasuredHeight();
                contentHeight += DensityUtils.dpToPx(8f);
                // showAsDropDown puts the popup's top at the anchor's bottom plus the offset.
                // Subtracting the popup height, the anchor height and 8 dp therefore puts the
                // popup above the anchor with an 8 dp gap. For example, at density 2 with a 60 px
                // popup and an 80 px anchor, the offset is -(60+80+16) = -156, so the popup ends
                // 16 px above the anchor's top.
                popupWindow.showAsDropDown(anchor, xOff, -contentHeight);
            } catch (Exception e) {
                Logger2.logError(e);
                return;
            }
            if (listener!=null) {
                listener.onShow();
            }
            // Clears any dismiss still queued from an earlier show, so a repeated show stays up
            // for its full duration instead of closing early.
            mainHandler.removeCallbacksAndMessages(null);
            if(duration>0) mainHandler.postDelayed(this::dismiss,duration);
        }
    }

    public interface ChangeLevelTipsListener {
        void onShow();
        void onDismiss();
    }
}

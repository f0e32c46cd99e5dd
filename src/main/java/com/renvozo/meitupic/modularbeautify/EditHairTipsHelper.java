/*
 * Manages a hint popup for hair editing, inflated from a layout and shown as a drop-down under an
 * anchor view. The Activity is held weakly, and show and dismiss first check that it is alive.
 * show reads a shared-preference flag, displays the popup and then sets the flag, so later calls
 * return early. A positive duration posts dismiss on the main looper.
 */
package com.renvozo.meitupic.modularbeautify;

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

import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.pug.core.PugLog;

import java.lang.ref.WeakReference;

import logging.Logger2;
import app.prefs.PreferenceUtils;

public class EditHairTipsHelper {

    /**
     * A weak reference lets the Activity be collected even while a delayed dismiss is still queued
     * on mainHandler.
     */
    private WeakReference<Activity> activityRef;
    private PopupWindow popupWindow;
    private EditHairTipsListener listener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    EditHairTipsHelper(Activity activity){
        activityRef = new WeakReference<>(activity);
        createPopup();
    }

    /**
     * Returns the Activity only when it is still referenced, not finishing and not destroyed; a
     * null result turns show and dismiss into no-ops.
     */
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

    /**
     * Builds the popup only while the Activity is still referenced and leaves popupWindow null
     * otherwise, so show can retry later.
     */
    private void createPopup(){
        Activity activity = activityRef.get();
        if (activity != null) {
            View contentView = View.inflate(activity, R.layout.material_center_entrance_tips_layout, null);

            TextView tips = contentView.findViewById(R.id.tv_tips);
            tips.setText(R.string.meitu_hair__module_hair_tips);

            popupWindow = new SecurePopupWindow(activity, null, R.style.meitu_alertdialog);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Height is fixed at 30 dp converted to pixels with the screen density, for example 90
            // px at density 3, while the width wraps the text.
            popupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, activity.getResources().getDisplayMetrics()));
            popupWindow.setContentView(contentView);
            popupWindow.setAnimationStyle(R.style.animationShakeTwiceSlight);
            // Not focusable, so the popup does not take key input away from the Activity's window.
            popupWindow.setFocusable(false);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            //必须为true，否则无法接收 outside 事件
            popupWindow.setOutsideTouchable(true);
        }
    }

    /**
     * Stays true until show has displayed the popup once, because only that path writes the flag.
     */
    public static boolean shouldShowTips(){
        return !PreferenceUtils.getBoolean4(BaseApplication.getApplication(), "key_edit_hair_tips_showed", false);
    }


    /**
     * Runs when called directly or as the delayed task from show. It dismisses and notifies only
     * while the popup is showing, so a second call does nothing.
     */
    public void dismiss(){
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            if (listener!=null) {
                listener.onDismiss();
            }
        }
    }

    /**
     * Measures the content view against the display size and returns its height in pixels, or -1
     * when the popup was never built or the Activity is gone.
     */
    int getContentHeight(){
        Activity activity = activityRef.get();
        if (popupWindow != null && activity != null) {
            View tips = popupWindow.getContentView();
            if (tips != null) {
                Display d = activity.getWindowManager().getDefaultDisplay();
                try {
                    //measure 可能抛出 ClassCastException，这里 try 一下。
                    tips.measure(d.getWidth(), d.getHeight());
                } catch (ClassCastException e) {
                    //do nothing
                }
                return tips.getMeasuredHeight();
            }
        }
        return -1;
    }

    int getContentWidth(){
        Activity activity = activityRef.get();
        if(popupWindow!=null && activity!=null){
            View tips = popupWindow.getContentView();
            if(tips!=null){
                Display d = activity.getWindowManager().getDefaultDisplay();
                tips.measure(d.getWidth(),d.getHeight());
                return tips.getMeasuredWidth();
            }
        }
        return -1;
    }

    /**
     * The preference check runs before the Activity and anchor checks. The popup is rebuilt here
     * if the constructor could not build it.
     */
    public void show(View anchor, int xOff, int yOff,int duration){
        if(!shouldShowTips()){
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if(anchor==null) return;
        if(popupWindow==null){
            createPopup();
        }
        if(popupWindow!=null){
            try {
                popupWindow.showAsDropDown(anchor,xOff,yOff);
            } catch (Exception e) {
                // A failed showAsDropDown is logged and returns before the flag is written, so the
                // hint can still be shown on a later call.
                PugLog.recordLevel4("EditHairTipsHelper", e.getMessage());
                Logger2.logError(e);
                return;
            }
            if (listener!=null) {
                listener.onShow();
            }
            PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "key_edit_hair_tips_showed", true);
            if(duration > 0) {
                // Schedules an automatic dismiss after duration milliseconds; dismiss checks the
                // Activity again when it runs.
                mainHandler.postDelayed(this::dismiss, duration);
            }
        }
    }

    public interface EditHairTipsListener {
        void onShow();

        void onDismiss();
    }
}

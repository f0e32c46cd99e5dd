/*
 * Shows a one-time tip popup under an anchor view and remembers in shared preferences that it was
 * shown. The static shouldShow and recordShow pair reads and writes a flag that starts false, so
 * the tip is due until recordShow is called; show itself never sets the flag. An instance needs
 * setLayout, and optionally a listener, before show. The listener hears onShow after the popup
 * appears and onDismiss whenever it closes, including the timed close.
 */
package com.renvozo.meitupic.modularbeautify.makeup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.renvozo.library.application.BaseApplication;

import app.prefs.PreferenceUtils;

/**
 * The tip that points at the makeup screen's face-detail button: shown until it has been shown
 * once, then dismissed after the given time.
 */
public class FaceEditTipPopup {
    private static final String KEY_SHOWN = "key_makeup_face_edit_tip_shown";
    private static final String KEY_SHOW_TIME = "key_makeup_face_edit_tip_show_time";

    private final Activity activity;
    private int layoutRes;
    private OnTipListener tipListener;

    public FaceEditTipPopup(Activity activity) {
        this.activity = activity;
    }

    public static boolean shouldShow() {
        return !PreferenceUtils.getBoolean(BaseApplication.getApplication(), KEY_SHOWN, false);
    }

    public static void recordShow() {
        PreferenceUtils.putBoolean(BaseApplication.getApplication(), KEY_SHOWN, true);
    }

    public static void saveShowTime() {
        PreferenceUtils.putLong(BaseApplication.getApplication(), KEY_SHOW_TIME, System.currentTimeMillis());
    }

    public void setTipListener(OnTipListener listener) {
        tipListener = listener;
    }

    public void setLayout(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    /** Shows the tip below anchor, moved by the offsets, for durationMillis. */
    public void show(View anchor, int offsetX, int offsetY, long durationMillis) {
        // A null window token means the anchor is not attached to a window, and showAsDropDown
        // needs one. A finishing activity gets no popup either.
        if (activity.isFinishing() || anchor.getWindowToken() == null) {
            return;
        }
        PopupWindow popup = new PopupWindow(View.inflate(activity, layoutRes, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOnDismissListener(() -> {
            if (tipListener != null) {
                tipListener.onDismiss();
            }
        });
        popup.showAsDropDown(anchor, offsetX, offsetY);
        if (tipListener != null) {
            tipListener.onShow();
        }
        // The timed close is posted on the anchor, so it runs on the UI thread. The checks skip it
        // when the activity is going away or the popup is already closed, and dismiss fires the
        // onDismiss listener set above.
        anchor.postDelayed(() -> {
            if (!activity.isFinishing() && popup.isShowing()) {
                popup.dismiss();
            }
        }, durationMillis);
    }

    public interface OnTipListener {
        void onShow();

        void onDismiss();
    }
}

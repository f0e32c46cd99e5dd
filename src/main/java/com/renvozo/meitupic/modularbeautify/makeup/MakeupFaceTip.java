/*
 * Shows a one-line guide bubble just above an anchor view, and decides through stored preference
 * state whether that bubble should appear at all. The static methods form the gate:
 * incrementFaceCount raises a stored counter, markTipShown sets a flag, and shouldShowTip combines
 * both. An instance holds its context weakly and builds the popup on the first showTip, then
 * reuses it. It reports show and dismiss to an optional listener, and can close itself after a
 * delay through a main-thread handler. Call setLayoutRes before the first showTip, because the
 * layout is inflated only once.
 */
package com.renvozo.meitupic.modularbeautify.makeup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.meitupic.modularbeautify.R;

import app.material.observer.PrefOption;
import app.prefs.PreferenceUtils;
import logging.Logger2;

import java.lang.ref.WeakReference;

/**
 * 妆容微调引导气泡
 */
public class MakeupFaceTip {

    private static final String KEY_MAKEUP_FACE_TIPS_FACE_COUNT = "key_makeup_tips_face_count";

    /**
     * 在应用的生命周期内仅展示一次引导气泡
     */
    private static final PrefOption<Boolean> appLifecycleTipOption = new PrefOption<>(
            "key_makeup_face_tips_duration_app_lifecycle",
            false
    );
    //Context持有后，在出现Activity切换导致的泄露可能
    private WeakReference<Context> contextRef;
    private Handler handler = new Handler(Looper.getMainLooper());
    private int layoutRes = R.layout.makeup_face_edit_tip_layout;
    private PopupWindow popupWindow;

    private TipListener listener;

    public MakeupFaceTip(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Returns the context as an Activity only while it is alive: null once it has been collected,
     * is finishing, or is destroyed. The constructor's context is expected to be an Activity,
     * since it is cast here.
     */
    private Activity getActivity() {
        Activity activity = (Activity) contextRef.get();
        if (activity != null && !activity.isFinishing()) {
            if (activity.isDestroyed()) {
                return null;
            }
            return activity;
        }
        return null;
    }

    /**
     * Reads the stored counter (0 when absent) and writes it back plus one; shouldShowTip stops
     * offering the tip once this reaches 2.
     */
    public static void incrementFaceCount() {
        final int count = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), KEY_MAKEUP_FACE_TIPS_FACE_COUNT, 0);
        PreferenceUtils.putInt2(BaseApplication.getApplication(), KEY_MAKEUP_FACE_TIPS_FACE_COUNT, count + 1);
    }

    private void createPopup() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        View view = View.inflate(context, layoutRes, null);
        ((TextView) view.findViewById(R.id.tv_tips)).setText(R.string.meitu_makeup__change_makeup_here);
        popupWindow = new SecurePopupWindow(context, null, R.style.meitu_alertdialog);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Fixed height of 30dp in pixels, e.g. 90 px at density 3; showTip uses this height to
        // lift the bubble above the anchor.
        popupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics()));
        popupWindow.setContentView(view);
        popupWindow.setAnimationStyle(R.style.animationShakeTwiceSlight);
        // Not focusable, so showing the bubble does not take input focus from the screen beneath.
        // With a non-null background plus outside-touchable, a touch outside the bubble closes it.
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
    }

    public static void markTipShown() {
        appLifecycleTipOption.set(true);
    }

    /**
     * True only while the markTipShown flag is unset and the counter is below 2. After two
     * incrementFaceCount calls it returns false even if the flag was never set.
     */
    public static boolean shouldShowTip() {
        final boolean didShowForAppLifecycle = appLifecycleTipOption.getBoolean();
        return !didShowForAppLifecycle && PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), KEY_MAKEUP_FACE_TIPS_FACE_COUNT, 0) < 2;
    }

    /**
     * onDismiss fires only when a showing popup is actually dismissed. A repeat call, or a call
     * once the activity is gone or destroyed, does nothing.
     */
    public void dismissTip() {
        Activity activity = (Activity) contextRef.get();
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        if (popupWindow == null || !popupWindow.isShowing()) {
            return;
        }

        // No dismiss listener is attached to the popup itself, so when an outside touch closes it
        // the listener is not told; only this path calls onDismiss.
        popupWindow.dismiss();

        if (listener != null) {
            listener.onDismiss();
        }
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setListener(TipListener listener) {
        this.listener = listener;
    }

    public void showTip(View anchor, int xoff, int yoff, int duration) {
        if (getActivity() == null) {
            return;
        }

        if (anchor == null) {
            return;
        }

        if (popupWindow == null) {
            createPopup();
        }

        if (popupWindow != null) {
            try {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                // Puts the popup's top-left at the anchor's screen left and one popup height above
                // its top, so the bubble sits on the anchor: an anchor at (100, 500) with a 90 px
                // popup shows at (100, 410).
                popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, location[0], location[1] - popupWindow.getHeight());
            } catch (Exception ex) {
                // A failed show is logged and ends the call, so neither onShow nor the delayed
                // dismiss happens.
                Logger2.logException(ex);
                return;
            }
        } else {
            return;
        }

        if (listener != null) {
            listener.onShow();
        }

        if (duration > 0) {
            // duration is in milliseconds; zero or less leaves the bubble up until dismissTip runs
            // or a touch closes it.
            handler.postDelayed(this::dismissTip, duration);
        }
    }

    public interface TipListener {
        void onShow();

        void onDismiss();
    }
}

/*
 * A FrameLayout for ad windows that forwards its window attach and detach events, plus explicit
 * start, resume and stop calls, to an optional WindowAttachPresenter. On each touch release it
 * uses the on-screen bounds of the large picture and the ad signal view to decide whether to
 * notify an OnTouchOutsideListener. It also reports the back key to an OnBackKeyListener. Neither
 * callback consumes the event; the FrameLayout behaviour still runs afterwards.
 */
package com.renvozo.business.ads.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.renvozo.business.ads.core.R;

import common.Debug;

public class BaseLayout extends FrameLayout {
    private static final boolean DEBUG = Debug.LOG;
    /**
     * Every lifecycle call is null-checked, so the layout works with no presenter set.
     */
    private WindowAttachPresenter windowAttachPresenter;

    private OnTouchOutsideListener touchOutsideListener;

    private OnBackKeyListener backKeyListener;

    /**
     * Id of the ad signal view, whose touch area onInterceptTouchEvent enlarges by 20 pixels on
     * the right and bottom.
     */
    public static final int signalViewId = R.id.txt_ad_signal;

    public BaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setWindowAttachPresenter(WindowAttachPresenter windowAttachPresenter) {
        this.windowAttachPresenter = windowAttachPresenter;
    }

    public void resumePresenter() {
        if (windowAttachPresenter != null) {
            windowAttachPresenter.onResume();
        }
    }

    public void startPresenter() {
        if (windowAttachPresenter != null) {
            windowAttachPresenter.onStart();
        }
    }

    public void stopPresenter() {
        if (windowAttachPresenter != null) {
            windowAttachPresenter.onStop();
        }
    }

    public WindowAttachPresenter getWindowAttachPresenter() {
        return windowAttachPresenter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (windowAttachPresenter != null) {
            windowAttachPresenter.onAttach();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (windowAttachPresenter != null) {
            windowAttachPresenter.onDetach();
        }
    }

    public interface OnTouchOutsideListener {
        /**
         * Called when a touch is released outside the ad area.
         *
         * @param window The layout that received the touch.
         * @param event  The touch event.
         */
        void onTouchOutside(View window, MotionEvent event);
    }

    /**
     * 判断是否在指定的view内
     */
    private boolean isPointInView(MotionEvent ev, View target, int exW, int exH) {
        // Compares the raw touch point with the view's position on screen. exW and exH widen
        // only the right and bottom edges, and edges count as inside. For example, a 50x30 view at
        // (100, 200) with 20, 20 accepts x from 100 to 170 and y from 200 to 250.
        int location[] = new int[2];
        target.getLocationOnScreen(location);
        float left = location[0];
        float top = location[1];
        float right = left + target.getWidth() + exW;
        float bottom = top + target.getHeight() + exH;
        float tx = ev.getRawX();
        float ty = ev.getRawY();
        if (DEBUG) {
            Debug.log("BaseLayout", "r= " + right + " b= " + bottom + " l= " + left + " t= " + top + " tx= " + tx + " ty= " + ty + " exW= " + exW + " exH=" +exH);
        }
        boolean isScope = true;
        if (tx > right || tx < left || ty > bottom || ty < top) {
            isScope = false;
        }
        if (DEBUG) {
            Debug.log("BaseLayout", "isScope = " + isScope + " in view " + target);
        }
        return isScope;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_UP is examined, so a gesture reports at most once, on release.
        if (MotionEvent.ACTION_UP == ev.getAction()) {
            View signalView = findViewById(signalViewId); //广告标记
            View midPic = findViewById(R.id.mtb_interstitial_img_large_picture);//中图
            boolean isTouchOutSide = true; //是否点击的是外部区域
            // With both views, the listener fires when the release lands on the large picture but
            // not within the enlarged signal area. With only the picture, it fires when the
            // release is on the picture. With only the signal, it fires when the release is away
            // from it. With neither view, it fires on every release.
            if (midPic != null && signalView != null) {
                isTouchOutSide = isPointInView(ev, midPic, 0, 0) && !isPointInView(ev, signalView, 20, 20);
            } else if (midPic != null) {
                isTouchOutSide = isPointInView(ev, midPic, 0, 0);
            } else if (signalView != null) {
                isTouchOutSide = !isPointInView(ev, signalView, 20, 20);
            }

            if (touchOutsideListener != null && isTouchOutSide) {  //点击的是外部
                touchOutsideListener.onTouchOutside(this, ev);
            }
        }
        // Returning the default result leaves child views to receive the touch as usual.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (DEBUG) {
            Debug.log("BaseLayout", "onKeyDown " + keyCode);
        }
        // The listener is notified before the default key handling, which still runs.
        if (backKeyListener != null && keyCode == KeyEvent.KEYCODE_BACK) {
            backKeyListener.onBackPressed(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface OnBackKeyListener {

        /**
         * Called when the back key is pressed.
         *
         * @param window The layout that received the key event.
         */
        void onBackPressed(View window);
    }
}

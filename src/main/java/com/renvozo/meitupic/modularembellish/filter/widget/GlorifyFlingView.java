/*
 * Image view that acts as its own touch listener and feeds every event to a GestureDetector. It
 * reports press, long press, horizontal fling and release to one external listener. onTouch
 * returns true for all events, so the view consumes the whole gesture, and release is reported on
 * both up and cancel.
 */
package com.renvozo.meitupic.modularembellish.filter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 扩展 {@link android.widget.ImageView}
 * 同时支持长按和水平滑动操作
 */
public class GlorifyFlingView extends AppCompatImageView implements View.OnTouchListener {

    private GestureDetector gestureDetector;
    private FlingGestureListener gestureListener = null;
    private int touchSlop;

    public GlorifyFlingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GlorifyFlingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Double the system slop. onFling multiplies it by 4 again, so a fling needs eight times
        // the system slop; with a slop of 8px that is 64px.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        gestureDetector = new GestureDetector(context, new FlingGestureDetectorListener());
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        int action = event.getAction();
        // Compares the unmasked action, so only the final ACTION_UP or ACTION_CANCEL triggers the
        // release callback, whether or not a long press or fling occurred.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (gestureListener != null) {
                // 对应 UP / CANCEL 事件，继续通知外部的 onTouchReleased() 回调
                gestureListener.onTouchReleased();
            }
        }

        // Returning true keeps later events of the gesture coming to this view.
        return true;
    }

    public void setExternalGestureListener(FlingGestureListener externalGestureListener) {
        this.gestureListener = externalGestureListener;
    }

    /**
     * 长按回调
     */
    public interface FlingGestureListener {
        /**
         * 长按拖动时松开手指，即便是短按（无拖动），也会回调该方法
         */
        void onTouchReleased();

        /**
         * 按下时回调该方法，无论是否有长按触发
         */
        void onTouchDown();

        void onLongPressed();

        void onHorizontalFling(boolean isFlingToLeft);
    }

    private class FlingGestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onTouchDown();
            }
            return super.onDown(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (gestureListener != null) {
                gestureListener.onLongPressed();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps are not treated as handled. The caller only sees press and release.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Start minus end: a positive delta means the finger moved left. For example, 300 to
            // 200 gives 100 and reports a left fling. Velocity, including vertical movement, is
            // ignored.
            float deltaX = e1.getX() - e2.getX();
            if (Math.abs(deltaX) < touchSlop * 4) {
                return false;
            }
            if (deltaX < 0) {
                if (gestureListener != null) {
                    gestureListener.onHorizontalFling(false);
                }
            } else {
                if (gestureListener != null) {
                    gestureListener.onHorizontalFling(true);
                }
            }
            return true;
        }
    }
}

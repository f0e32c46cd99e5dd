/*
 * Keeps a set of views rotated to match the device orientation and records the matching
 * screen-orientation code in CameraSettings. The object must be registered on the default EventBus
 * to get IndexHolder events, which onEvent handles on the main thread. onEvent turns each event's
 * angle into a cumulative target, moving by the shortest turn, then maps that target to an
 * orientation code. The animation itself is deferred through a main-thread Handler to RotateTask,
 * which turns every registered view from the start angle it saved to the latest target.
 */
package com.renvozo.app.meitucamera.widget;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.renvozo.app.meitucamera.event.IndexHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import app.camera.settings.CameraSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 界面旋转绑定器
 */
public class OrientationRotator {

    /**
     * Views turned together by RotateTask; a view added while a rotation is pending is also
     * animated when that task fires.
     */
    private final List<View> rotatingViews = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RotateTask rotateTask = new RotateTask();
    /**
     * Cumulative angle, not limited to 0–359: shortest-turn steps can push it below zero or past
     * 360, so later code works on it modulo 360.
     */
    private int currentDegrees;
    /**
     * Starts at 256, the same code the switch below writes for a remainder of 0.
     */
    private int orientation = 256;

    private static void rotateView(View view, int from, int to) {
        ObjectAnimator.ofFloat(view, "rotation", from, to).setDuration(200).start();
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Ignores null and views already in the list, and returns this so calls can be chained.
     */
    public OrientationRotator addRotatingView(View view) {
        if (view == null) {
            return this;
        }
        if (!rotatingViews.contains(view)) {
            rotatingViews.add(view);
        }
        return this;
    }

    public void register() {
        // Checks first so that calling register twice does not register the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IndexHolder event) {
        // Example: prev 0 and index 90 give 270 after the swap, a difference of 270, wrapped to
        // -90, so the target is -90 and the views turn a quarter turn backwards, not three
        // quarters forwards.
        int prevDegrees = currentDegrees;
        currentDegrees = event.index;
        // 90 and 270 are swapped
        if (currentDegrees == 90 || currentDegrees == 270) {
            currentDegrees = (currentDegrees + 180) % 360;
        }
        if (prevDegrees != currentDegrees) {
            currentDegrees = currentDegrees - prevDegrees;
            // Wrapping the difference into -180..180 picks the shorter direction; an exact ±360
            // difference wraps to 0.
            if (Math.abs(currentDegrees) > 180) {
                currentDegrees = currentDegrees > 0 ? currentDegrees - 360 : currentDegrees + 360;
            }
            currentDegrees = currentDegrees + prevDegrees;
            // The target can equal the previous angle again after wrapping, for example prev 360
            // with an index of 0, and then no animation is queued.
            if (prevDegrees != currentDegrees) {
                // Debounced by 200 ms, the same length as the rotation animation. Rapid events
                // keep the first pending start angle, and run() reads currentDegrees at the moment it fires.
                if (!rotateTask.pending) {
                    rotateTask.degrees = prevDegrees;
                    rotateTask.pending = true;
                }
                handler.removeCallbacks(rotateTask);
                handler.postDelayed(rotateTask, 200);
            }

            // Java's % keeps the sign, so negative targets give negative remainders, which is why
            // each code has a positive and a negative case; a remainder that is not a multiple of
            // 90 leaves orientation unchanged.
            switch (currentDegrees % 360) {
                case 0: {
                    orientation = 256;
                    CameraSettings.screenOrientation.setValue(256);
                    break;
                }
                case 90:
                case -270:
                    orientation = 257;
                    CameraSettings.screenOrientation.setValue(257);
                    break;
                case -90:
                case 270:
                    orientation = 258;
                    CameraSettings.screenOrientation.setValue(258);
                    break;
                case -180:
                case 180:
                    orientation = 259;
                    CameraSettings.screenOrientation.setValue(259);
                    break;
            }

        }

    }

    private class RotateTask implements Runnable {
        private int degrees;
        private boolean pending;

        @Override
        public void run() {
            // Clearing the flag first lets the next event save a fresh start angle for the
            // following rotation.
            pending = false;
            for (View rotatingView : rotatingViews) {
                rotateView(rotatingView, degrees, currentDegrees);
            }
        }
    }
}

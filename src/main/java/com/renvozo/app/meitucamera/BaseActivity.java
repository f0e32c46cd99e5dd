/*
 * Base activity with shared helpers: a lazily created loading barrier, a global click throttle,
 * paused tracking, preference observer bookkeeping and immersive mode. Observers registered
 * through registerObserver are detached in onDestroy. Immersive flags are reapplied on window
 * focus only after enableImmersiveMode has been called.
 */
package com.renvozo.app.meitucamera;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import app.material.exposure.ParamLabelRegistry;
import app.material.observer.PrefOption;

import com.renvozo.library.uxkit.widget.WaitingBarrier;
import com.renvozo.meitupic.framework.web.AbsOperateWebviewActivity;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseActivity extends AbsOperateWebviewActivity {

    /**
     * Static, so the throttle is shared by every activity in the process.
     */
    private static long lastCallTimeMillis = 0L;
    private boolean immersiveEnabled = true;
    private boolean immersiveRequested;
    protected boolean paused;

    public void onPrepareLayout(){}

    public void onScrollOffset(float offset){}

    /**
     * The timestamp is updated on every call, including rejected ones. With minInterval 500 and
     * calls 300 ms apart, every call after the first returns true, because each one measures from
     * the previous call.
     */
    public static synchronized boolean isWithinClickInterval(long minInterval) {
        boolean withinInterval = System.currentTimeMillis() - lastCallTimeMillis < minInterval;
        lastCallTimeMillis = System.currentTimeMillis();
        return withinInterval;
    }

    /**
     * Set in onCreate when the activity is recreated from saved state.
     */
    private boolean hasSavedState = false; //Activity是否从保存的状态恢复

    @Override
    public void finish() {
        super.finish();
        // Dismissed after finishing so the barrier does not stay on screen, but only if it is
        // currently added.
        if (progressDialog != null && progressDialog.isAdded()) {//立刻隐藏对话框
            progressDialog.dismissWhenIdle();
        }
    }

    /**
     * Passing true creates the barrier on first use and shows it; passing false dismisses only an
     * existing one.
     */
    public void setLoadingVisible(boolean visible) {
        if (visible) {
            if (progressDialog == null) {
                progressDialog = new WaitingBarrier(this);
            }
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismissWhenIdle();
            }
        }
    }

    public void showLoadingWithDelay(long duration) {
        if (progressDialog == null) {
            progressDialog = new WaitingBarrier(this);
        }
        // Uses the same barrier as setLoadingVisible, so a later setLoadingVisible(false)
        // dismisses it too.
        progressDialog.showDelayedVisible(duration);
    }

    /**
     * 当前Activity是不是被挂起（onPause()而没有onResume()）
     */
    public boolean isPaused() {
        return paused;
    }

    protected final Set<PrefOption> observers = new HashSet<>();

    public BaseActivity registerObserver(PrefOption option) {
        // Only activities implementing OptionListener are registered; null options and other
        // activities are ignored. The set keeps each option once, and this is returned for
        // chaining.
        if (option != null && this instanceof PrefOption.OptionListener) {
            option.addListener((PrefOption.OptionListener) this);
            observers.add(option);
        }
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            hasSavedState = true;
        }

        ParamLabelRegistry.ensureInitialized();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this listener from every option registered through registerObserver.
        if (this instanceof PrefOption.OptionListener && observers.size() > 0) {
            for (PrefOption option : observers) {
                option.removeListener((PrefOption.OptionListener) this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // paused stays true from onPause until the next onResume.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // immersiveRequested is only set by enableImmersiveMode, so focus changes alone never turn
        // immersive mode on.
        if (hasFocus && immersiveEnabled && immersiveRequested)
            enableImmersiveMode();
    }

    @TargetApi(19)
    public void enableImmersiveMode() {
        immersiveRequested = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private WaitingBarrier progressDialog;
}

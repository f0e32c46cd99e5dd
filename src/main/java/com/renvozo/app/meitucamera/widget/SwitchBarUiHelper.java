/*
 * Drives the bottom tab bar of the camera screen: it tracks which tab is active, tells a
 * MusicCallback about mode changes, switches the action button between photo and video, and
 * recolours the tabs. The SwitchBar reports through this listener: onItemChanged maps the tapped
 * view's id to a state, with video 0, photo 1, picked photo 2 and texture image 3, and records the
 * previous state through changeState. onSelectionFinished then uses both states to start or stop
 * playback. currentState and lastState can be written to and read back from a Bundle, and
 * clearViews drops the view references.
 */
package com.renvozo.app.meitucamera.widget;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.view.SwitchBar.SwitchBar;

import app.camera.settings.CameraSettings;

import app.prefs.PreferenceUtils;

import music.callback.MusicCallback;

/**
 * SwitchBarUiHelper
 * 主页面的按钮帮助类,使用时只要new当前的对象,然后进行初始化参数就好,剩下的都是内部控制
 */
public class SwitchBarUiHelper implements SwitchBar.OnItemSelectedListener {

    private SwitchBar switchBar;
    /**
     * Active tab in the 0–3 numbering set by onItemChanged.
     */
    private int currentState;
    /**
     * Previous tab, set only by changeState and restoreState.
     */
    private int lastState = 0;
    private boolean darkTheme = true;
    private MusicCallback modeListener;
    private CameraActionButton actionButton;
    /**
     * Once set by lockState, it blocks any call that would show the controls; nothing in this
     * class resets it.
     */
    private boolean stateLocked = false;
    private boolean defaultToCamera;
    private TextView currentTextView;
    private TextView[] tabViews;
    private View bottomLine;

    public SwitchBarUiHelper(@NonNull SwitchBar switchBar, @NonNull TextView[] tabViews, @NonNull View bottomLine, @NonNull CameraActionButton actionButton, int defaultIndex, @NonNull MusicCallback modeListener, boolean defaultToCamera) {
        this.defaultToCamera = defaultToCamera;
        this.tabViews = tabViews;
        this.modeListener = modeListener;
        this.actionButton = actionButton;
        this.bottomLine = bottomLine;
        this.switchBar = switchBar;
        currentState = defaultIndex;
        // Forcing the camera tab changes only currentState; the callbacks below still test the
        // defaultIndex that was passed in.
        if (defaultToCamera) {
            currentState = 1;
        }
        switchBar.setDefaultState(currentState);
        if (defaultIndex == 2 && this.modeListener != null) {
            this.modeListener.onLoadChanged(true, true);
            // Posting defers onPlayStateChanged(true) to a later main-thread message, after
            // onLoadChanged and after construction ends.
            switchBar.post(this::notifyListener);
        } else if (defaultIndex == 3 && this.modeListener != null) {
            this.modeListener.onSelectionChanged(true, true);
        }
        switchBar.setOnItemSelectedListener(this);
        refreshColors();
    }

    private void notifyListener() {
        modeListener.onPlayStateChanged(true);
    }

    @Override
    public void onItemSelected(int index) {
        String enterTab = null;
        // Only tabs 0–2 get an analytics label; index 3 or any other index reports nothing.
        if (index == 2) {
            enterTab = "相册";
        } else if (index == 0) {
            enterTab = "视频";
        } else if (index == 1) {
            enterTab = "相机";
        }
        if (!TextUtils.isEmpty(enterTab)) {
            EventReporter.onEvent("carema_functioncut", "初始取景页", enterTab);
        }
    }

    @Override
    public void onSelectionFinished() {
        // Example: moving from tab 2 to tab 1 leaves currentState 1 and lastState 2, so playback
        // is told to stop; any move into tab 2 starts it.
        if (currentState == 2) {
            modeListener.onPlayStateChanged(true);
        } else if (lastState == 2) {
            modeListener.onPlayStateChanged(false);
        }
    }

    @Override
    public void onItemChanged(View view, boolean isChanged) {
        // Stored before the early returns, so the tapped view becomes the highlighted one even
        // when the state does not change.
        currentTextView = (TextView) view;
        if (view.getId() == R.id.tv_take_photo) {
            if (currentState == 1) {
                // Re-selecting the active tab returns here and skips the callback, the state
                // change and the recolouring.
                return;
            }
            changeState(1);
            if (actionButton != null) {
                actionButton.setVideoMode(false);
            }
            modeListener.onItemChanged(true, true);
        } else if (view.getId() == R.id.tv_take_video) {
            if (currentState == 0) {
                return;
            }
            changeState(0);
            if (actionButton != null) {
                actionButton.setVideoMode(true);
            }
            modeListener.onItemChanged(true, false);
        } else if (view.getId() == R.id.tv_pick_photo) {
            if (currentState == 2) {
                return;
            }
            changeState(2);
            modeListener.onLoadChanged(true, false);
        } else if (view.getId() == R.id.tv_texture_image) {
            if (currentState == 3) {
                return;
            }
            changeState(3);
            modeListener.onSelectionChanged(true, false);
            // On the first visit to the texture tab the preference flag is saved and the tab's
            // compound drawables are removed, so this happens only once.
            if (!PreferenceUtils.getBoolean4(BaseApplication.getApplication(), "textual_red_point_show", false)) {
                PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "textual_red_point_show", true);
                ((TextView) view).setCompoundDrawables(null, null, null, null);
            }
        }
        this.refreshColors();
    }

    @Override
    public void onSelectionStarted() {
        this.refreshColors();
    }

    public void refreshColors() {
        // clearViews nulls tabViews, so this check also keeps the method from touching switchBar
        // once the views are cleared.
        if (tabViews == null) {
            return;
        }

        // Dark styling applies on tab 2, and on tabs 0 and 1 unless the ratio setting is 16:9; tab
        // 3 always gets light styling. Example: the photo tab with a 4:3 ratio is dark.
        darkTheme = currentState == 2 || ((currentState == 1 || currentState == 0) && CameraSettings.ratioConfig.getValue().floatValue() != 16f / 9);
        // Every tab first gets the plain colour, then the selected one is overdrawn with the
        // highlight colour.
        for (TextView view : tabViews) {
            view.setTextColor(BaseApplication.getApplication().getResources().getColor(darkTheme ? R.color.black_80 : R.color.color_white_80));
        }

        if (currentTextView != null) {
            currentTextView.setTextColor(BaseApplication.getApplication().getResources().getColor(darkTheme ? R.color.color_fd4965 : R.color.white));
        }
        switchBar.setBackgroundColor(BaseApplication.getApplication().getResources().getColor(darkTheme ? R.color.white95 : R.color.transet));
        if (bottomLine != null) {
            bottomLine.setBackground(BaseApplication.getApplication().getResources().getDrawable(darkTheme ? R.drawable.meitu_camera__bottom_red_line_shape : R.drawable.meitu_camera__bottom_white_line_shape));
        }
    }

    public void clearViews() {
        tabViews = null;
        bottomLine = null;
        switchBar = null;
        actionButton = null;
    }

    public int getCurrentState() {
        return currentState;
    }

    private static final String STATE_UI_HELPER = "SwitchBarUIHelper_mCurrentState";
    private static final String LAST_STATE_UI_HELPER = "SwitchBarUIHelper_mLastState";

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        if (switchBar != null) {
            switchBar.restoreState(savedInstanceState);
        }
        // Bundle.getInt returns 0 for a missing key, so a bundle saved elsewhere restores both
        // states to the video tab; colours are not refreshed here.
        currentState = savedInstanceState.getInt(STATE_UI_HELPER);
        lastState = savedInstanceState.getInt(LAST_STATE_UI_HELPER);

        if (actionButton != null) {
            actionButton.restoreState(savedInstanceState);
        }
    }

    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }
        if (switchBar != null) {
            switchBar.saveState(outState);
        }
        // Uses the same keys restoreState reads, so the two methods must stay in step.
        outState.putInt(STATE_UI_HELPER, currentState);
        outState.putInt(LAST_STATE_UI_HELPER, lastState);
        if (actionButton != null) {
            actionButton.saveState(outState);
        }
    }

    public void lockState() {
        stateLocked = true;
    }

    public void changeState(int newState) {
        // lastState is what onSelectionFinished uses to detect leaving state 2.
        lastState = currentState;
        currentState = newState;
    }

    public void setControlsVisible(boolean visibility) {
        // While locked, only hiding goes through.
        if (visibility && stateLocked) {
            return;
        }

        if (switchBar != null) {
            // INVISIBLE keeps the bar's layout space while hidden.
            switchBar.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        }
        if (bottomLine != null) {
            bottomLine.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        }
    }
}

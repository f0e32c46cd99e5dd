package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The camera's shutter button: the animated button in white for pictures and in red for video.
 */
public class CameraActionButton extends CameraLottieButton {

    /** The colour of a download's progress ring on the camera's panels. */
    public static final int PROGRESS_PATH_COLOR = Color.parseColor("#FD4965");

    public enum Mode {
        WHITE, RED
    }

    public CameraActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoMode(boolean videoMode) {
        setMode(videoMode ? Mode.RED : Mode.WHITE);
    }
}

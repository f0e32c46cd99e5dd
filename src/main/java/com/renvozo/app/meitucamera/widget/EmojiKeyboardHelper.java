package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The gesture helper of GestureListenerView: hands the view's touch events to a gesture detector
 * that tells its listener of taps, scrolls and flings, while enabled.
 */
public class EmojiKeyboardHelper {

    /** What the helper tells of the gestures it detects. */
    public interface OnGestureListener extends GestureDetector.OnGestureListener {
    }

    private final GestureDetector detector;
    private boolean enabled;

    public EmojiKeyboardHelper(Context context, OnGestureListener listener) {
        detector = new GestureDetector(context, listener);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** True when the event was taken as part of a gesture; false while disabled. */
    public boolean onTouchEvent(MotionEvent event) {
        return enabled && detector.onTouchEvent(event);
    }
}

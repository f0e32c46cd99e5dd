/*
 * Turns a pair of touch events into a forward or backward swipe callback, depending on an
 * orientation code from the mode provider. Horizontal and vertical codes first reject gestures
 * whose dominant axis is the other one. Then the travel is compared with a threshold and the
 * direction is reported, with the sense flipped between the two codes of each pair.
 */
package com.renvozo.app.meitucamera.widget;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.renvozo.library.application.BaseApplication;

public class SwipeDetector {
    private SwipeListener listener;
    /**
     * Cached value of four times the system touch slop; 0 means it has not been computed yet.
     */
    private static int swipeThreshold;
    private OrientationRotator modeProvider;

    public SwipeDetector() {
    }

    /**
     * Example: a touch slop of 8 px gives a 32 px threshold.
     */
    public static int getSwipeThreshold() {
        if (swipeThreshold == 0) {
            swipeThreshold = ViewConfiguration.get(BaseApplication.getApplication()).getScaledTouchSlop() * 4;
        }

        return swipeThreshold;
    }

    /**
     * Returns false only when there is no mode provider or the dominant axis does not match the
     * mode. Otherwise it returns true, even when no callback fires. Example: mode 256, x from 100
     * to 160 with a 32 px threshold is a 60 px move right and calls onSwipe(false).
     */
    public boolean detectSwipe(MotionEvent start, MotionEvent end) {
        float startX = start.getX();
        float endX = end.getX();
        float startY = start.getY();
        float endY = end.getY();
        // Start minus end, so deltaX and deltaY are positive for leftward and upward moves.
        float deltaX = startX - endX;
        float absDeltaX = Math.abs(deltaX);
        float deltaY = startY - endY;
        float absDeltaY = Math.abs(deltaY);
        if (this.modeProvider == null) {
            return false;
        } else {
            int mode = this.modeProvider.getOrientation();
            // modes 256 and 259 react to horizontal swipes, 257 and 258 to vertical ones
            if (mode != 256 && mode != 259) {
                if ((mode == 257 || mode == 258) && absDeltaX > absDeltaY) {
                    return false;
                }
            } else if (absDeltaY > absDeltaX) {
                return false;
            }

            float threshold = getSwipeThreshold();
            if (endX - startX > threshold) {
                if (mode == 256) {
                    if (this.listener != null) {
                        this.listener.onSwipe(false);
                    }
                } else if (mode == 259 && this.listener != null) {
                    this.listener.onSwipe(true);
                }
            } else if (deltaX > threshold) {
                if (mode == 256) {
                    if (this.listener != null) {
                        this.listener.onSwipe(true);
                    }
                } else if (mode == 259 && this.listener != null) {
                    this.listener.onSwipe(false);
                }
            }

            // Only the vertical codes act here and only the horizontal codes above, so at most one
            // callback fires per gesture.
            if (endY - startY > threshold) {
                if (mode == 257) {
                    if (this.listener != null) {
                        this.listener.onSwipe(true);
                    }
                } else if (mode == 258 && this.listener != null) {
                    this.listener.onSwipe(false);
                }
            } else if (deltaY > threshold) {
                if (mode == 257) {
                    if (this.listener != null) {
                        this.listener.onSwipe(false);
                    }
                } else if (mode == 258 && this.listener != null) {
                    this.listener.onSwipe(true);
                }
            }

            return true;
        }
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void setModeProvider(OrientationRotator modeProvider) {
        this.modeProvider = modeProvider;
    }

    public interface SwipeListener {
        void onSwipe(boolean forward);
    }
}

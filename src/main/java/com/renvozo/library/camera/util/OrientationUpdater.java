/*
 * Turns the raw degree readings of an OrientationEventListener into quarter turns and reports each
 * change to a callback. The listener is made in the constructor but reports nothing until enable
 * is called, and disable stops it. getOrientation returns the last rounded value.
 */
package com.renvozo.library.camera.util;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Follows the device's orientation while enabled: the orientation rounded to 0, 90, 180 or 270,
 * with the callback told when it turns.
 */
public class OrientationUpdater {

    public interface Callback {
        void onPreviewRotationChanged(int orientation);

        void onDisplayRotationChanged(int orientation);
    }

    private final OrientationEventListener listener;
    /**
     * volatile, so a read on another thread sees the latest value written by the listener.
     */
    private volatile int orientation = 0;

    public OrientationUpdater(Context context, final Callback callback) {
        listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Adding 45 before the integer division rounds to the nearest quarter: 44 gives 0,
                // 45 gives 90, and 315 gives 360, which % 360 folds back to 0.
                int rounded = ((degrees + 45) / 90 * 90) % 360;
                // Readings within the same quarter are dropped, so the callback fires only on a
                // change; since the field starts at 0, a first reading near 0 fires nothing.
                if (rounded != orientation) {
                    orientation = rounded;
                    callback.onPreviewRotationChanged(rounded);
                    callback.onDisplayRotationChanged(rounded);
                }
            }
        };
    }

    public void enable() {
        listener.enable();
    }

    public void disable() {
        listener.disable();
    }

    public int getOrientation() {
        return orientation;
    }
}

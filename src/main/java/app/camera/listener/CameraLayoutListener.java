/*
 * Told when an MTCameraLayout is created and when it changes; on a change it also gets the old and
 * new top rectangles.
 */
package app.camera.listener;

import android.graphics.Rect;

import app.callback.AnalyticsWrapper;

import com.renvozo.library.camera.MTCameraLayout;

public interface CameraLayoutListener extends AnalyticsWrapper {
    /**
     * layout更新时调用
     */
    void onLayoutChanged(MTCameraLayout mtCameraLayout, Rect oldTop, Rect newTop);

    /**
     * layout创建时调用
     */
    void onLayoutCreated(MTCameraLayout mtCameraLayout);
}

/*
 * Builds the MTCameraLayout around a given MTSurfaceView. Per its doc, an implementation whose
 * layout rarely changes should cache and return the same instance.
 */
package app.camera.listener;

import androidx.annotation.RestrictTo;

import app.callback.AnalyticsWrapper;

import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.core.openglView.MTSurfaceView;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface CameraLayoutProvider extends AnalyticsWrapper {

    /**
     * 创建当前的CameraLayout实例
     * @return 如果layout不会轻易改变，请自行缓存layout实例并返回
     */
    MTCameraLayout createCameraLayout(MTSurfaceView surfaceView);
}

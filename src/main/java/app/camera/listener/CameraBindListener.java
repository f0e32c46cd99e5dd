/*
 * Callback that receives the camera configuration object, which may be null, once binding is done;
 * it also carries the AnalyticsWrapper contract.
 */
package app.camera.listener;

import androidx.annotation.Nullable;

import app.callback.AnalyticsWrapper;

import com.renvozo.library.camera.MTCamera;

public interface CameraBindListener extends AnalyticsWrapper {

    /**
     * @param cameraBinder 绑定之后拿到相机配置对象
     */
    void onCameraBound(@Nullable MTCamera cameraBinder);
}

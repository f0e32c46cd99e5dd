package app.camera.listener;

import app.callback.Effect;

/**
 * 相机状态监听器
 */
public interface CameraStatusCallback extends Effect {

    /**
     * 系统相机状态打开时调用
     */
    void onStart();

    /**
     * 系统相机状态停止时调用
     */
    void onStop();

    /**
     * 系统相机是否受保护
     */
    boolean isSupported();
}

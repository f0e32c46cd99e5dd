package app.camera.listener;

import app.callback.Effect;

import render.Filter;

/**
 * 相机按键监听
 */
public interface CameraKeyListener extends Effect, Filter {

    /**
     * 处理拍照
     */
    boolean onTakePicture(boolean value);
}

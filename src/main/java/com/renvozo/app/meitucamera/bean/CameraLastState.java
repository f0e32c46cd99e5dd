/*
 * Plain mutable holder for two camera settings: flash mode defaults to "auto" and sound to on, and
 * the mode string is never validated.
 */
package com.renvozo.app.meitucamera.bean;

/**
 * 相机需要保存的状态
 */
public class CameraLastState {

    // 闪光灯开关
    private String flashMode = "auto";

    /**
     * Starts true until setSoundEnable(false).
     */
    private boolean isSoundEnable = true;


    public String getFlashMode() {
        return flashMode;
    }

    public boolean isSoundEnable() {
        return isSoundEnable;
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    public void setSoundEnable(boolean soundEnable) {
        isSoundEnable = soundEnable;
    }
}

package app.camera.listener;

import app.callback.Effect;

public interface CameraDataListener extends Effect {
    /**
     * 音频数据回调
     *
     * @param data   音频数据包
     * @param size   音频数据包大小
     * @param sample 采样率
     */
    void onAudioDataReceived(byte[] data, int size, int sample);

    void onPreviewStopped();

    boolean isVideoRecording();
}

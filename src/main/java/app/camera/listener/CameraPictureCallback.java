/*
 * Receives the RecordingSession once its captured data has been processed.
 */
package app.camera.listener;

import app.callback.AnalyticsWrapper;

import recording.RecordingSession;

public interface CameraPictureCallback extends AnalyticsWrapper {

    /**
     * 处理完成回调
     */
    void onDataProcessed(RecordingSession session);

}

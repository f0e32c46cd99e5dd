/*
 * Quit-camera timing event that also runs an optional callback after each end that was recorded.
 */
package camera.statistics;

import androidx.annotation.RestrictTo;

public class QuitCameraEvent extends StatisticsEvent {
    public interface QuitCallback {

        void onQuit();

    }

    private QuitCallback quitCallback;

    public QuitCameraEvent(EventDataStore source, EventCallback callback) {
        super(StatisticsManager.EVENT_QUIT_CAMERA, source, callback);
    }

    @Override
    public boolean endWithName(String eventName) {
        // end() calls endWithName(null), so this override covers plain end calls too. The callback
        // runs only when the end returned true.
        final boolean report = super.endWithName(eventName);
        if (report) {
            if (quitCallback != null) {
                quitCallback.onQuit();
            }
        }
        return report;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setQuitCallback(QuitCallback quitCallback) {
        this.quitCallback = quitCallback;
    }
}

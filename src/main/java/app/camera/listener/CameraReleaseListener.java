/*
 * Single no-argument callback for camera release, limited to the library group.
 */
package app.camera.listener;

import androidx.annotation.RestrictTo;

import app.callback.AnalyticsWrapper;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface CameraReleaseListener extends AnalyticsWrapper {

    void onReleased();
}

/*
 * Receives the camera's picture, camera and preview size objects, one per method. @RestrictTo
 * limits its use to the same library group.
 */
package app.camera.listener;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import app.callback.AnalyticsWrapper;

import com.renvozo.library.camera.MTCamera;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface CameraConfigListener extends AnalyticsWrapper {
    void addOnOpenCallback(@NonNull MTCamera.PictureSize pictureSize);

    void setOnPictureCallback(MTCamera.CameraSize cameraSize);

    void addOnSecurityCallback(@NonNull MTCamera.PreviewSize previewSize);
}

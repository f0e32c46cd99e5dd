package controller;

import com.renvozo.app.meitucamera.event.CameraEvent;

/**
 * Listener of the camera screen's events (CameraEventDispatcher); returns true when it acted on
 * the event.
 */
public interface CameraEventListener {

    boolean onCameraEvent(CameraEvent event);
}

package com.renvozo.library.camera;

/**
 * The owner of a camera session (an activity or fragment) as the camera's components see it in
 * their onCreate, onStart and onDestroy.
 */
public interface CameraLifecycle {
}

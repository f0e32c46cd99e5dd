package camera;

/**
 * Posted on the event bus when the camera's effect settings change; the home page listens for it.
 */
public class CameraEffectEvent {
}

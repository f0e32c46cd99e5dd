/*
 * Declares the app's camera options as static constants; loading the class builds each one, which
 * adds it to CameraOption.getAll() in declaration order. arId and filterId start with a null
 * value, and the rest carry defaults.
 */
package camera.options;

public class CameraOptions {

    public static final CameraOption<Long> arId = new CameraOption<>("AR_ID", Long.class);
    public static final CameraOption<Boolean> cameraFacingFront = new CameraOption<>("CAMERA_FACING_FRONT", true);
    public static final CameraOption<Boolean> cameraFacingBack = new CameraOption<>("CAMERA_FACING_BACK", false);
    public static final CameraOption<Long> filterId = new CameraOption<>("FILTER_ID", Long.class);
    public static final CameraOption.TabOption initialStateTab = new CameraOption.TabOption("INITIAL_STATE_TAB",
            1);

    /**
     * The default -1 is not a mode that TriggerOption.isValidMode accepts.
     */
    public static final CameraOption.TriggerOption trigger = new CameraOption.TriggerOption("TRIGGER",
            -1);
}

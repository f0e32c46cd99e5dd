package device;

/**
 * What the device's camera can do beyond the plain API.
 */
public class DeviceCapability {

    /**
     * True where the camera must be closed and opened again to take a new aspect ratio (one
     * camera at a time); no device is listed as needing it, so it changes sizes on the open camera.
     */
    public static boolean isSingleCameraSwitchSupported() {
        return false;
    }
}

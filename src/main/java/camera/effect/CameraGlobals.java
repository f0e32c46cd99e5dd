/*
 * Holds process-wide static timestamp state; lastTimestamp starts at 0 and timestamps at null.
 */
package camera.effect;

public class CameraGlobals {
    public static long[] timestamps;

    public static long lastTimestamp = 0;
}

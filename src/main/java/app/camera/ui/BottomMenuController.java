package app.camera.ui;

/**
 * The camera screen's bottom bar: the capture mode chosen on its switch bar (0 photo, 1 video)
 * and whether that switch bar takes taps (not during a timed capture).
 */
public class BottomMenuController {

    private int mode;
    private boolean switchBarEnabled = true;

    public int getCurrentMode() {
        return mode;
    }

    public int getCameraMode() {
        return mode;
    }

    public void setSwitchBarEnabled(boolean enabled) {
        switchBarEnabled = enabled;
    }
}

/*
 * Puts the front flash setting back to a new FlashModePref of "off".
 */
package app.camera.post;

import app.camera.settings.CameraFeatures.FlashModePref;
import app.camera.settings.CameraSettings;

public class CameraModeReset {
    public static void reset() {
        CameraSettings.currentFrontFlash = null;
        CameraSettings.currentFrontFlash = new FlashModePref("off");
    }
}

/*
 * Decides, per focus mode, whether the current device may use it, refusing a mode when Build.MODEL
 * matches an entry of that mode's list, ignoring case. Both methods read separate sets of lists
 * and allow any mode outside auto, continuous picture, continuous video and fixed. A null mode
 * throws at the switch.
 */
package device.compat;

import android.hardware.Camera;
import android.os.Build;

public class FocusModeBlacklist {
    /**
     * All eight lists are empty, so both methods return true for every model and mode. An added
     * entry affects only the method and mode whose list holds it.
     */
    private static final String[] autoModels = {
    };

    private static final String[] continuousPictureModels = {
    };

    private static final String[] continuousVideoModels = {
    };

    private static final String[] fixedModels = {
    };

    private static final String[] autoModelsAlt = {
    };

    private static final String[] continuousPictureModelsAlt = {
    };

    private static final String[] continuousVideoModelsAlt = {
    };

    private static final String[] fixedModelsAlt = {
    };

    /**
     * The primary check; isFocusModeAllowedAlt does the same over the Alt lists.
     */
    public static boolean isFocusModeAllowed(String mode) {
        switch (mode) {
            case Camera.Parameters.FOCUS_MODE_AUTO:
                for (String model : autoModels)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
            case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
                for (String model : continuousPictureModels)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
            case Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO:
                for (String model : continuousVideoModels)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
            case Camera.Parameters.FOCUS_MODE_FIXED:
                for (String model : fixedModels)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
        }
        return true;
    }

    public static boolean isFocusModeAllowedAlt(String mode) {
        switch (mode) {
            case Camera.Parameters.FOCUS_MODE_AUTO:
                for (String model : autoModelsAlt)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
            case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
                for (String model : continuousPictureModelsAlt)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
            case Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO:
                for (String model : continuousVideoModelsAlt)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
            case Camera.Parameters.FOCUS_MODE_FIXED:
                for (String model : fixedModelsAlt)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
        }
        return true;
    }
}

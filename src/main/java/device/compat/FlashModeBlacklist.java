/*
 * Decides, per flash mode, whether the current device may use it. A mode is refused when
 * Build.MODEL matches an entry in that mode's list, ignoring case. The two methods share this
 * logic but read separate sets of lists. Any mode other than auto, on, off and torch is always
 * allowed, and a null mode throws at the switch.
 */
package device.compat;

import android.hardware.Camera;
import android.os.Build;

public class FlashModeBlacklist {
    /**
     * The four lists for isFlashModeAllowed hold the same 23 models, so a listed device is refused
     * all four modes; editing one list changes only that mode.
     */
    private static final String[] autoModels = {
            "A1601",
            "GT-I9500",
            "OPPO R9 Plusm A",
            "OPPO A59m",
            "OPPO R11",
            "OPPO R11s",
            "m2 note",
            "Letv X500",
            "vivo Y66",
            "vivo Y55",
            "vivo X5L",
            "vivo V3Max A",
            "Redmi Note2",
            "ASUS_T00F",
            "vivo Y22iL",
            "X9009",
            "TAG-TL00",
            "F100",
            "OPPO R9s",
            "PRO 7-S",
            "OPPO A57",
            "m1 metal",
            "OPPO R9tm",
    };

    private static final String[] onModels = {
            "A1601",
            "GT-I9500",
            "OPPO R9 Plusm A",
            "OPPO A59m",
            "OPPO R11",
            "OPPO R11s",
            "m2 note",
            "Letv X500",
            "vivo Y66",
            "vivo Y55",
            "vivo X5L",
            "vivo V3Max A",
            "Redmi Note2",
            "ASUS_T00F",
            "vivo Y22iL",
            "X9009",
            "TAG-TL00",
            "F100",
            "OPPO R9s",
            "PRO 7-S",
            "OPPO A57",
            "m1 metal",
            "OPPO R9tm",
    };

    private static final String[] offModels = {
            "A1601",
            "GT-I9500",
            "OPPO R9 Plusm A",
            "OPPO A59m",
            "OPPO R11",
            "OPPO R11s",
            "m2 note",
            "Letv X500",
            "vivo Y66",
            "vivo Y55",
            "vivo X5L",
            "vivo V3Max A",
            "Redmi Note2",
            "ASUS_T00F",
            "vivo Y22iL",
            "X9009",
            "TAG-TL00",
            "F100",
            "OPPO R9s",
            "PRO 7-S",
            "OPPO A57",
            "m1 metal",
            "OPPO R9tm",
    };

    private static final String[] torchModels = {
            "A1601",
            "GT-I9500",
            "OPPO R9 Plusm A",
            "OPPO A59m",
            "OPPO R11",
            "OPPO R11s",
            "m2 note",
            "Letv X500",
            "vivo Y66",
            "vivo Y55",
            "vivo X5L",
            "vivo V3Max A",
            "Redmi Note2",
            "ASUS_T00F",
            "vivo Y22iL",
            "X9009",
            "TAG-TL00",
            "F100",
            "OPPO R9s",
            "PRO 7-S",
            "OPPO A57",
            "m1 metal",
            "OPPO R9tm",
    };


    /**
     * Returns false when the model is listed for this mode; e.g. a device reporting oppo r11 is
     * refused torch because the comparison ignores case.
     */
    public static boolean isFlashModeAllowed(String mode) {
        // A string switch compares with equals, so mode must match the Camera.Parameters constant
        // text exactly.
        switch (mode) {
            case Camera.Parameters.FLASH_MODE_AUTO:
                for (String model : autoModels)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
            case Camera.Parameters.FLASH_MODE_ON:
                for (String model : onModels)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
            case Camera.Parameters.FLASH_MODE_OFF:
                for (String model : offModels)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
            case Camera.Parameters.FLASH_MODE_TORCH:
                for (String model : torchModels)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
        }
        // Reached for models that are not listed and for modes that have no case.
        return true;
    }



    /**
     * The Alt lists are empty, so isFlashModeAllowedAlt returns true for every model; an entry
     * added here refuses that mode only through the Alt method.
     */
    private static final String[] autoModelsAlt = {
    };

    private static final String[] onModelsAlt = {
    };

    private static final String[] offModelsAlt = {
    };

    private static final String[] torchModelsAlt = {
    };

    /**
     * Runs the same checks as isFlashModeAllowed, over the Alt lists.
     */
    public static boolean isFlashModeAllowedAlt(String mode) {
        switch (mode) {
            case Camera.Parameters.FLASH_MODE_AUTO:
                for (String model : autoModelsAlt)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
            case Camera.Parameters.FLASH_MODE_ON:
                for (String model : onModelsAlt)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
            case Camera.Parameters.FLASH_MODE_OFF:
                for (String model : offModelsAlt)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
            case Camera.Parameters.FLASH_MODE_TORCH:
                for (String model : torchModelsAlt)
                    if (model.equalsIgnoreCase(Build.MODEL))
                        return false;
                break;
        }
        return true;
    }
}

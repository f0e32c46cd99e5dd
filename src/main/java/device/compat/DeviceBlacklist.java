/*
 * Reports whether the manufacturer and model, joined by one space, exactly match a listed device;
 * the match is case-sensitive, so vivo plus vivo Y22iL gives vivo vivo Y22iL.
 */
package device.compat;

import android.os.Build;

public class DeviceBlacklist {
    private static final String[] modelNames = {
            "nubia NX531J",
            "vivo vivo Y22iL",
    };

    public static boolean isDeviceBlacklisted() {
        String device = Build.MANUFACTURER + " " + Build.MODEL;
        for (int i = 0; i < modelNames.length; i++) {
            if (modelNames[i].contentEquals(device)) {
                return true;
            }
        }
        return false;
    }
}

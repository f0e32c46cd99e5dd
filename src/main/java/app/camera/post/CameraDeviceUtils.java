/*
 * Static checks on the current device and camera configuration: the configuration's trigger
 * control value, the manufacturer, the brand and model, and the Android API level.
 */
package app.camera.post;

import android.os.Build;

import camera.options.CameraOptions;

import com.renvozo.meitupic.camera.configurable.CameraConfiguration;

public class CameraDeviceUtils {

    /**
     * 判断Camera的Control是否为0。
     */
    public static boolean isControlOff(CameraConfiguration configuration) {
        Integer controlValue = configuration.getNonNullControl(CameraOptions.trigger);
        // Compares the unboxed value with zero; any other value counts as on.
        return controlValue.intValue() == 0;
    }

    public static boolean isMeituDevice() {
        return "Meitu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The face tracker's GL pass draws with OpenGL ES 3.0, which Android has from 4.3 on.
     */
    public static boolean isDeviceSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isXiaomiMiNote3() {
        // Brand and model are both compared without regard to case, so "XIAOMI" also matches.
        return (Build.BRAND.equalsIgnoreCase("Xiaomi") && Build.MODEL.equalsIgnoreCase("Mi Note 3"));
    }
}

/*
 * Refuses listed preview sizes on listed models, returning false only when Build.MODEL equals a
 * key exactly and the size equals that entry's value; every entry is scanned.
 */
package device.compat;

import android.os.Build;

import com.renvozo.library.camera.MTCamera;

import java.util.IdentityHashMap;
import java.util.Map;

public class LowResSizeBlacklist {
    // Keys are compared by identity so that one model can hold several sizes; lookups use equals.
    private static final Map<String, MTCamera.PreviewSize> sizeByModel = new IdentityHashMap<>(16);

    static {
        // new String gives each put its own key object. With a plain literal, both puts would
        // share the interned key and the second put would replace the 640x480 entry.
        sizeByModel.put(new String("ASUS_T00F"), new MTCamera.PreviewSize(640, 480));
        sizeByModel.put(new String("ASUS_T00F"), new MTCamera.PreviewSize(320, 240));
    }

    public static boolean isSizeAllowed(MTCamera.PreviewSize previewSize) {
        for(Map.Entry<String, MTCamera.PreviewSize> entry : sizeByModel.entrySet()) {
            String model = entry.getKey();
            MTCamera.Size size = entry.getValue();
            if (model.equals(Build.MODEL) && size.equals(previewSize)) {
                return false;
            }
        }
        return true;
    }

}

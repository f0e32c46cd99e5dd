package device.compat;

import android.os.Build;

import com.renvozo.library.camera.MTCamera;

import java.util.HashMap;
import java.util.Map;

/**
 * Preview sizes refused on particular models, keyed by the exact, case-sensitive Build.MODEL
 * string.
 */
public class LowResSizeBlacklist {
    private static final Map<String, MTCamera.l_2> sizeByModel = new HashMap<>(16);

    static {
        sizeByModel.put("ASUS_T00F", new MTCamera.l_2(640, 480));
        sizeByModel.put("ASUS_T00F", new MTCamera.l_2(320, 240));
    }

    /**
     * Returns false only when both the current model and this preview size match an entry.
     */
    public static boolean isSizeAllowed(MTCamera.l_2 previewSize) {
        for(Map.Entry<String, MTCamera.l_2> entry : sizeByModel.entrySet()) {
            String model = entry.getKey();
            MTCamera.m_2 size = entry.getValue();
            if (model.equals(Build.MODEL) && size.equals(previewSize)) {
                return false;
            }
        }
        return true;
    }

}

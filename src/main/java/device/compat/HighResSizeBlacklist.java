/*
 * Refuses a picture size on listed models: isSizeAllowed returns false only when Build.MODEL
 * equals a key exactly, case included, and the given size equals that key's size.
 */
package device.compat;

import android.os.Build;

import com.renvozo.library.camera.MTCamera;

import java.util.HashMap;
import java.util.Map;

public class HighResSizeBlacklist {
    /**
     * A HashMap keeps one size per model, so putting the same model again replaces its size.
     */
    private static final Map<String, MTCamera.PictureSize> sizeByModel = new HashMap<>(16);

    static {
        sizeByModel.put("GT-I9192", new MTCamera.PictureSize(1920, 1080));
        sizeByModel.put("HUAWEI MT7-TL10", new MTCamera.PictureSize(1920, 1080));
        sizeByModel.put("MHA-AL00", new MTCamera.PictureSize(1920, 1080));
        sizeByModel.put("PRA-AL00", new MTCamera.PictureSize(1920, 1080));
    }

    public static boolean isSizeAllowed(MTCamera.PictureSize pictureSize) {
        for(Map.Entry<String, MTCamera.PictureSize> entry : sizeByModel.entrySet()) {
            String model = entry.getKey();
            MTCamera.Size size = entry.getValue();
            if (model.equals(Build.MODEL) && size.equals(pictureSize)) {
                return false;
            }
        }
        return true;
    }

}

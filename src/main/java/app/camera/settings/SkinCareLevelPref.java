/*
 * Stores the skin care level, from -1 to 6, and converts a level into a strength value. The
 * faceGenderKnown flag in PictureData chooses one of two value columns.
 */
package app.camera.settings;

import java.util.Arrays;

import app.material.observer.PrefOption;
import camera.effect.PictureData;

public class SkinCareLevelPref extends PrefOption<Integer> {
    public SkinCareLevelPref(int value, boolean isShowUI) {
        this("key_camera_image_process_skin_care_level", value, isShowUI);
    }

    public SkinCareLevelPref(String key, int value, boolean isShowUI) {
        super("ModularCameraPrefs_flavor_MeituCamera", key, Integer.valueOf(value), Arrays.asList(-1, 0, 1, 2, 3, 4, 5, 6), isShowUI);
    }

    public static int levelToValue(int level) {
        // This value is unboxed, so it must be non-null. When true, the lower column is used.
        boolean isMale = PictureData.getInstance().faceGenderKnown.value.booleanValue();
        // For example, level 3 gives 28 when the flag is true and 50 when it is false. Level -1
        // and any level outside 0–6 give 0.
        switch(level) {

            case 0:
                return isMale?7:15;
            case 1:
                return isMale?12:28;
            case 2:
                return isMale?20:40;
            case 3:
                return isMale?28:50;
            case 4:
                return isMale?35:68;
            case 5:
                return isMale?45:80;
            case 6:
                return isMale?55:90;
            default:
                return 0;

        }
    }
}

/*
 * Groups the camera's stored settings, each a PrefOption subclass that fixes a key, a default and
 * the list of allowed values, along with two device capability checks. Seven of the ten classes
 * pass the same prefs name string and true as the last constructor argument; the on/off, tri-state
 * and flash prefs pass null and false. PhotoRatioPref also works out device-dependent flags into
 * static fields when it is built. ScalePref adds a way to step toward its smallest scale.
 */
package app.camera.settings;

import android.content.SharedPreferences;
import android.os.Build;

import com.renvozo.pushagent.bean.ModelAdaptStrategy;
import com.renvozo.util.MemoryUtils;

import java.util.Arrays;

import app.material.observer.PrefOption;
import display.DensityUtils;

public class CameraFeatures {
    /**
     * True only when all three hold: MemoryUtils reports high memory, the screen width from
     * DensityUtils is at least 1080, and the SDK level is 23 or higher.
     */
    public static boolean isMarshmallowHighRes() {
        return MemoryUtils.isHighMemory() && DensityUtils.getScreenWidth() >= 1080 && Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Same shape as the check above, but it needs very high memory and SDK level 24 or higher.
     */
    public static boolean isNougatHighRes() {
        return MemoryUtils.isVeryHighMemory() && DensityUtils.getScreenWidth() >= 1080 && Build.VERSION.SDK_INT >= 24;
    }

    /**
     * Holds 1 or 2 under the caller's key, defaulting to 1.
     */
    public static class TwoLevelPref extends PrefOption<Integer> {
        public TwoLevelPref(String key) {
            super("ModularCameraPrefs_flavor_MeituCamera", key, Integer.valueOf(1), Arrays.asList(new Integer[]{Integer.valueOf(1), Integer.valueOf(2)}), true);
        }
    }

    /**
     * Scale choices under the caller's key, defaulting to 1.0; the smallest allowed value is 0.7.
     */
    public static class ScalePref extends PrefOption<Float> {
        public ScalePref(String key) {
            super("ModularCameraPrefs_flavor_MeituCamera", key, 1.0F, Arrays.asList(new Float[]{1.0F, 0.8F, 0.75F, 0.7F}), true);
        }

        // Returns true if at least one step was taken
        public boolean stepDown(int steps) {
            boolean changed = false;
            // The loop keeps going while the current value is still above the smallest option,
            // 0.7, and steps remain. Each pass calls selectNext(false) once. If steps is zero or
            // negative, nothing changes and the method returns false.
            while (java.util.Collections.min(options) < getFloat() && steps > 0) {
                selectNext(false);
                steps--;
                changed = true;
            }
            return changed;
        }

        /**
         * Maps a level to a step count: 2 or below gives 1 step, 3 or 4 gives 2 steps, and 5 or
         * above gives 3 steps. For example, level 4 calls stepDown(2). Negative levels also take 1
         * step.
         */
        public boolean stepZoomByLevel(int level) {
            if (level <= 2) {
                return stepDown(1);
            }
            if (level <= 4) {
                return stepDown(2);
            }
            return stepDown(3);
        }
    }

    /**
     * Allowed values are 1 then 0; the default comes from the caller.
     */
    public static class CameraFacingPref extends PrefOption<Integer> {
        public CameraFacingPref(Integer backCamera) {
            super("ModularCameraPrefs_flavor_MeituCamera", "key_camera_camera_facing", backCamera, Arrays.asList(new Integer[]{Integer.valueOf(1), Integer.valueOf(0)}), true);
        }
    }

    /**
     * The key and default come from the caller; the value is "off" or "on".
     */
    public static class BinaryStringPref extends PrefOption<String> {
        public BinaryStringPref(String position, String open) {
            super((String) null, position, open, Arrays.asList(new String[]{"off", "on"}), false);
        }
    }

    public static class TriStatePref extends PrefOption<String> {
        public TriStatePref(String position, String open) {
            super((String) null, position, open, Arrays.asList(new String[]{"off", "auto", "on"}), false);
        }
    }

    /**
     * When ModelAdaptStrategy.takePicByCaptureOneFrame() is true, "off" is the only allowed flash
     * value; otherwise off, auto and on are allowed.
     */
    public static class FlashModePref extends PrefOption<String> {
        public FlashModePref(String flashMode) {
            super((String) null, "key_camera_flash_light", flashMode,
                    ModelAdaptStrategy.takePicByCaptureOneFrame() ? Arrays.asList(new String[]{"off"})
                            : Arrays.asList(new String[]{"off", "auto", "on"}), false);
        }
    }

    public static class PhotoRatioPref extends PrefOption<Float> {

        /**
         * These three flags are static, so every instance shares them. They stay false until the
         * first PhotoRatioPref is built, and each construction overwrites them.
         */
        static boolean allowFullScreen;

        static boolean lowResPreview;

        static boolean highResCapture;

        public PhotoRatioPref(Float ratio) {
            // The allowed ratios are 4:3, 1:1 and 16:9, written as floats.
            super("ModularCameraPrefs_flavor_MeituCamera", "key_camera_photograph_ratio_new_7400", ratio, Arrays.asList(new Float[]{1.3333334F, 1.0F, 1.7777778F}), true);
            allowFullScreen = MemoryUtils.isLowMemory();
            // True on mid-memory devices or when the screen width is 720 or less.
            lowResPreview = MemoryUtils.isMidMemory() || DensityUtils.getScreenWidth() <= 720;
            highResCapture = isMarshmallowHighRes();
        }

        public static boolean isHighResCaptureEnabled() {
            return highResCapture;
        }

        public static boolean isFullScreenEnabled() {
            return allowFullScreen;
        }

        public static boolean isLowResPreview() {
            return lowResPreview;
        }

        public String getRatioText() {
            return ratioToText(this.getFloat());
        }

        @Override
        public void loadFrom(SharedPreferences prefs) {
            super.loadFrom(prefs);
            // A stored value that is not one of the three ratios, for example 1.5, is replaced by
            // 16:9.
            if (!this.containsOption((Float)this.getValue())) {
                this.setValue(1.7777778F, false);
            }

        }

        public static String ratioToText(float ratio) {
            // Uses exact float equality. 16:9 gives "全屏" (full screen) and 4:3 gives "4:3"; any
            // other value, 1.0 included, gives "1:1".
            return ratio == 1.7777778F ? "全屏" : (ratio == 1.3333334F ? "4:3" : "1:1");
        }
    }

    /**
     * The three preview quality prefs share the options 0 and 1 but differ by key, so each is
     * stored separately.
     */
    public static class PreviewQualityV8050Pref extends PrefOption<Integer> {
        public PreviewQualityV8050Pref(Integer lowQuality) {
            super("ModularCameraPrefs_flavor_MeituCamera", "key_camera_preview_quality_v8050", lowQuality, Arrays.asList(new Integer[]{Integer.valueOf(0), Integer.valueOf(1)}), true);
        }
    }

    public static class PreviewQualityPref extends PrefOption<Integer> {
        public PreviewQualityPref(Integer lowQuality) {
            super("ModularCameraPrefs_flavor_MeituCamera", "key_camera_preview_quality", lowQuality, Arrays.asList(new Integer[]{Integer.valueOf(0), Integer.valueOf(1)}), true);
        }
    }

    public static class PreviewQualityV8100Pref extends PrefOption<Integer> {
        public PreviewQualityV8100Pref(Integer lowQuality) {
            super("ModularCameraPrefs_flavor_MeituCamera", "key_camera_preview_quality_v8100", lowQuality, Arrays.asList(new Integer[]{Integer.valueOf(0), Integer.valueOf(1)}), true);
        }
    }
}

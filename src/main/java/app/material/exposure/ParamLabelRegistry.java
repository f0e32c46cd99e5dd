/*
 * Attaches human-readable labels to several camera settings by giving each one a map from setting
 * value to display text. The static block runs ensureInitialized when the class loads, and the
 * initialized flag turns every later call into a no-op.
 */
package app.material.exposure;

import java.util.HashMap;

import app.camera.settings.CameraSettings;

public class ParamLabelRegistry {

    private static boolean initialized;

    static {
        ensureInitialized();
    }

    public static void ensureInitialized() {
        if (initialized) {
            return;
        }
        registerLabels();
        initialized = true;
    }

    /**
     * The float keys are computed values such as 4 / 3f, so a lookup matches only the identical
     * float. One layout map instance, covering -1 and 0 to 6, is shared by two settings.
     */
    private static void registerLabels() {
        // 延时拍照
        HashMap<Integer, String> countDownMap = new HashMap<>();
        countDownMap.put(0, "不延时");
        countDownMap.put(3, "延时3s");
        countDownMap.put(6, "延时6s");
        CameraSettings.delayPhotograph.setDisplayNames(countDownMap);
        // 后置闪光灯
        HashMap<String, String> flashMap = new HashMap<>();
        flashMap.put("off", "后置闪光关");
        flashMap.put("auto", "后置闪光自动");
        flashMap.put("torch", "后置闪光长亮");
        flashMap.put("on", "后置闪光开");
        CameraSettings.currentRearFlash.setDisplayNames(flashMap);
        // 拍摄尺寸
        HashMap<Float, String> ratioMap = new HashMap<>();
        ratioMap.put(4 / 3f, "4:3");
        ratioMap.put(1f, "1:1");
        ratioMap.put(16 / 9f, "全屏");
        CameraSettings.ratioConfig.setDisplayNames(ratioMap);
        HashMap<Integer, String> layoutMap = new HashMap<>();
        layoutMap.put(-1, "无");
        layoutMap.put(0, "1");
        layoutMap.put(1, "2");
        layoutMap.put(2, "3");
        layoutMap.put(3, "4");
        layoutMap.put(4, "5");
        layoutMap.put(5, "6");
        layoutMap.put(6, "7");
        CameraSettings.stickerLayoutSetting.setDisplayNames(layoutMap);
        CameraSettings.defaultLayoutSetting.setDisplayNames(layoutMap);
    }

}

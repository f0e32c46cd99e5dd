/*
 * Singleton that measures the default display's real size once, through the application context
 * from BaseApplication, and stores the sides sorted into short and long so that rotation does not
 * change them. The long side also yields a usable length that drops the status bar height on
 * cutout screens that NotchUtil does not report as a notch, and isLongScreen flags a long-to-short
 * ratio of at least 2. Instance methods take a Context to detect a navigation bar, work out the
 * height left after the bars, and recognise a fixed list of device models.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;

import app.window.WindowInsetsUtils;
import notch.NotchUtil;

/**
 * <p>
 * Description: 设备屏幕相关的配置与工具方法
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public class DeviceConfig {
    private int longSide;
    private int usableLongSide;
    private int shortSide;
    // Evaluated when the class loads, which builds the singleton first; getScreenSize later
    // overwrites it from a fresh reading of the display.
    public static boolean isLongScreen = DeviceConfig.getInstance().computeLongScreen();

    private boolean computeLongScreen() {
        return isLongRatio(shortSide, longSide);
    }

    // Boxed so that null means "not yet checked"; isSpecialDevice fills it on the first call and
    // reuses it afterwards.
    private Boolean isSpecialModel;

    public static DeviceConfig getInstance() {
        return InstanceHolder.instance;
    }

    // Holder idiom: JVM class initialisation creates the instance lazily, and thread-safely, on
    // the first getInstance call.
    private static final class InstanceHolder {
        private static final DeviceConfig instance = new DeviceConfig();
    }

    private void initScreenSize(@NonNull Context app) {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        int height = point.y;
        int width = point.x;
        // Sorting by size rather than by orientation means portrait 1080x2400 and landscape
        // 2400x1080 both give short 1080 and long 2400.
        if (height > width) {
            longSide = height;
            shortSide = width;
        } else {
            longSide = width;
            shortSide = height;
        }
        usableLongSide = longSide;
        // Example: a long side of 2400 and a status bar of 80 on a cutout screen that is not a
        // notch give a usable length of 2320; otherwise it equals longSide.
        if (NotchUtil.hasCutout() && !NotchUtil.hasNotch()) {
            usableLongSide -= WindowInsetsUtils.getStatusBarHeight();
        }
    }

    /**
     * 检测设备是否有底部虚拟按键
     *
     * @return true表示有虚拟按键，false表示没有虚拟按键
     */
    public boolean hasNavigationBar(Context context) {
        boolean hasBottomKey = false;
        Resources resources = context.getResources();
        // The identifier is 0 when the framework resource is missing, and then the answer stays
        // false.
        int bottomKeyId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (bottomKeyId > 0) {
            hasBottomKey = resources.getBoolean(bottomKeyId);
        }
        // Up to API 28 the system property qemu.hw.mainkeys overrides the resource: "1" means no
        // bar, "0" forces one, and any other value keeps the resource answer. A failed reflective
        // call is printed and the resource answer is returned.
        if (Build.VERSION.SDK_INT <= 28) {
            try {
                @SuppressLint("PrivateApi")
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                String qemu = (String) systemPropertiesClass.getMethod("get", String.class).invoke(systemPropertiesClass, "qemu.hw.mainkeys");
                if ("1".equals(qemu)) {
                    hasBottomKey = false;
                } else if ("0".equals(qemu)) {
                    hasBottomKey = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hasBottomKey;
    }

    /**
     * 获取有底部虚拟按键的手机 除虚拟按键外可见区域的高度
     *
     * @return 获取得到的高度
     */
    public int getVisibleHeight(@NonNull Activity act) {
        boolean showNavigationBar = this.hasNavigationBar(act);
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        int navigationBarHeight = this.getNavigationBarHeight(act);
        // 没有实体返回键和Home键时，视为显示虚拟按键栏
        if (navigationBarHeight != 0 && !hasBackKey && !hasHomeKey) {
            showNavigationBar = true;
        }
        // The long side, minus the bar when shown, minus the status bar on notch screens; e.g.
        // 2400 - 126 - 80 = 2194. Calling getScreenSize here also refreshes isLongScreen.
        return getInstance().getScreenSize(act)[1] - (showNavigationBar ? navigationBarHeight : 0) - (NotchUtil.hasNotch() ? WindowInsetsUtils.getStatusBarHeight() : 0);
    }

    /**
     * @return 获取得到的虚拟按键栏高度
     */
    public int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }


    // Reads the display afresh on each call and returns {short, long}, while the fields keep the
    // values from construction.
    public int[] getScreenSize(@NonNull Context app) {

        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        int[] screenSize = new int[2];
        int height = point.y;
        int width = point.x;
        if (height > width) {
            screenSize[0] = width;
            screenSize[1] = height;
        } else {
            screenSize[0] = height;
            screenSize[1] = width;
        }
        isLongScreen = isLongRatio(screenSize[0], screenSize[1]);
        return screenSize;
    }

    public int getLongSide() {
        return longSide;
    }

    public int getShortSide() {
        return shortSide;
    }

    /**
     * 可用的长边长度，特定屏幕下会减去状态栏高度。
     */
    public int getUsableLongSide() {
        return usableLongSide;
    }

    /**
     * @return 是否为指定型号的设备且短边大于1500
     */
    public boolean isSpecialDevice() {
        if (isSpecialModel == null) {
            String brand = Build.MANUFACTURER, model = Build.MODEL;
            if (brand.equalsIgnoreCase("huawei") && (model.equals("RLI-AN00") || model.equals("RLI-N29") || model.equals("TAH-AN00") || model.equals("TAH-N29"))) {
                isSpecialModel = true;
            } else if (brand.equalsIgnoreCase("samsung") && model.equals("SM-F9000")) {
                isSpecialModel = true;
            } else {
                isSpecialModel = false;
            }
        }
        // True only when the model matched (manufacturer ignoring case, model exactly) and the
        // stored short side is above 1500 pixels.
        return isSpecialModel && getShortSide() > 1500;
    }

    private boolean isLongRatio(int short_, int long_) {
        // Non-positive sides give false instead of dividing; 1080x2160 gives exactly 2.0 and
        // counts as long, while 1080x1920 gives about 1.78 and does not.
        return short_ > 0 && long_ > 0 && (float) long_ / short_ >= 2;
    }

    private DeviceConfig() {
        initScreenSize(BaseApplication.getBaseApplication());
    }
}

/*
 * Answers feature on/off questions from an OnOffSwitch bean. Every getter first honours
 * switchOverride when it is set. Otherwise four getters fall back to a bean parsed lazily from the
 * JSON stored under KEY_ON_OFF_SWITCH, while the app performance and camera time switches use
 * fixed defaults of true and false. clearSwitchCache wipes the stored JSON and several related
 * flags.
 */
package app.config2;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.mtuploader.GlobalConfig;
import com.renvozo.pushagent.bean.OnOffSwitch;

import app.prefs.PreferenceUtils;

/**
 * 功能开关控制
 */
public class OnOffSwitchConfig {

    /**
     * When non-null, this bean wins over both the cached bean and the defaults in every getter.
     */
    private static OnOffSwitch switchOverride;

    /**
     * app性能优化
     */
    public static boolean isAppPerformanceOpen() {
        if (switchOverride != null) {
            return switchOverride.appPerformance.isOpen();
        }
        return true;
    }

    /**
     * 相机时间收集
     */
    public static boolean isCameraTimeCollectOpen() {
        if (switchOverride != null) {
            return switchOverride.cameraTimeCollect.isOpen();
        }
        return false;
    }

    /**
     * loadSwitch fills this only while it is null. The getters read it only after calling
     * loadSwitch.
     */
    private static OnOffSwitch cachedSwitch;

    /**
     * 审核模式
     */
    public static boolean isAuditOpen() {
        if (switchOverride != null) {
            return switchOverride.audit.isOpen();
        }
        loadSwitch();
        // Defaults used when the bean is missing: audit and wallet count as open, while exif and
        // watermark count as closed.
        if (cachedSwitch == null) {
            return true;
        }
        return cachedSwitch.audit.isOpen();
    }

    /**
     * Exif的开关
     */
    public static boolean isExifSwitchOpen() {
        if (switchOverride != null) {
            return switchOverride.exifSwitch.isOpen();
        }
        loadSwitch();
        if (cachedSwitch == null) {
            return false;
        }
        return cachedSwitch.exifSwitch.isOpen();
    }

    /**
     * 钱包
     */
    public static boolean isWalletOpen() {
        if (switchOverride != null) {
            return switchOverride.wallet.isOpen();
        }
        loadSwitch();
        if (cachedSwitch == null) {
            return true;
        }
        return cachedSwitch.wallet.isOpen();
    }

    /**
     * 水印开关
     */
    public static boolean isWatermarkSwitchOpen() {
        if (switchOverride != null) {
            return switchOverride.watermarkSwitch.isOpen();
        }
        loadSwitch();
        if (cachedSwitch == null) {
            return false;
        }
        return cachedSwitch.watermarkSwitch.isOpen();
    }

    /**
     * Parses the stored JSON only while cachedSwitch is null. An empty value or a parse failure
     * leaves it null, and it is then replaced by a default OnOffSwitch. After this call it is
     * therefore non-null, and later calls skip the preference read.
     */
    private static void loadSwitch() {
        if (cachedSwitch == null) {
            String cache = PreferenceUtils.getString(BaseApplication.getApplication(), "KEY_ON_OFF_SWITCH");
            if (!TextUtils.isEmpty(cache)) {
                try {
                    Gson gson = GsonHolder.get();
                    cachedSwitch = gson.fromJson(cache, OnOffSwitch.class);
                } catch (Throwable e) {
                    if (GlobalConfig.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
            if (cachedSwitch == null) {
                cachedSwitch = new OnOffSwitch();
            }
        }
    }

    /**
     * Resets the stored JSON and flags but not cachedSwitch, so the getters keep returning any
     * bean already loaded.
     */
    public static void clearSwitchCache() {
        PreferenceUtils.putString2(BaseApplication.getApplication(), "KEY_ON_OFF_SWITCH", null);
        PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "SP_KEY_MEIYIN_RED", false);
        PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "SP_KEY_ECENTER_RED", false);
        PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "SP_KEY_WALLET_RED", false);
        PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "SP_KEY_DOWNLOAD_RED", false);
        PreferenceUtils.putString2(BaseApplication.getApplication(), "SP_KEY_TAB_ME_RED", null);
    }
}

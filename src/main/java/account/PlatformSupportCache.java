/*
 * Caches the China Mobile, China Telecom, China Unicom and Jiguang login switches as lazily loaded
 * static flags read from the "PlatformSupport" preferences, and reads the history-login switch
 * directly. Each getter loads all four carrier flags together the first time its own field is
 * still null. readPlatformsInfo builds a PlatformsInfo from stored ints with defaults, and
 * loadPlatformSupport turns each one into a boolean. Nothing in this class clears the flags, so
 * once loaded they keep their values here.
 */
package account;

import com.renvozo.library.account.bean.AccountSdkConfigBean;

import prefs.PrefsHelper;

/**
 * 三网、第三方登陆开关缓存
 */
public class PlatformSupportCache {

    /**
     * Null means not loaded yet; volatile makes a value written by one thread visible to getters
     * on other threads.
     */
    private static volatile Boolean cmccSupported;
    private static volatile Boolean ctccSupported;
    private static volatile Boolean cuccSupported;
    private static volatile Boolean jiguangSupported;


    /**
     * 获取移动授权开关
     */
    public static boolean isCmccSupported() {
        // One miss loads every carrier flag, so later calls to the other getters find their fields
        // already filled.
        if (cmccSupported == null) {
            loadPlatformSupport();
        }
        // Auto-unboxed; loadPlatformSupport always assigns this field before control reaches here.
        return cmccSupported;
    }

    /**
     * 获取电信授权开关
     */
    public static boolean isCtccSupported() {
        if (ctccSupported == null) {
            loadPlatformSupport();
        }

        return ctccSupported;
    }

    /**
     * 获取极光授权开关
     */
    public static boolean isJiguangSupported() {
        if (jiguangSupported == null) {
            loadPlatformSupport();
        }
        return jiguangSupported;
    }

    private static AccountSdkConfigBean.PlatformsInfo readPlatformsInfo() {
        AccountSdkConfigBean.PlatformsInfo info = new AccountSdkConfigBean.PlatformsInfo();
        // Carrier and Jiguang switches default to 0, meaning off, when no value is stored.
        info.cmcc = PrefsHelper.getInt("PlatformSupport", "cmcc", 0);
        info.ctcc = PrefsHelper.getInt("PlatformSupport", "ctcc", 0);
        info.cucc = PrefsHelper.getInt("PlatformSupport", "cucc", 0);
        info.jiguang = PrefsHelper.getInt("PlatformSupport", "jiguang", 0);
        // Third-party platforms default to 1, meaning on, the opposite of the carrier defaults.
        info.qq = PrefsHelper.getInt("PlatformSupport", "qq", 1);
        info.weixin = PrefsHelper.getInt("PlatformSupport", "weixin", 1);
        info.weibo = PrefsHelper.getInt("PlatformSupport", "weibo", 1);
        info.google = PrefsHelper.getInt("PlatformSupport", "google", 1);
        info.facebook = PrefsHelper.getInt("PlatformSupport", "facebook", 1);
        return info;
    }

    private static void loadPlatformSupport() {
        AccountSdkConfigBean.PlatformsInfo info = readPlatformsInfo();
        // Only the stored value 1 counts as enabled; 0, 2 or any other int gives false.
        cmccSupported = info.cmcc == 1;
        ctccSupported = info.ctcc == 1;
        cuccSupported = info.cucc == 1;
        jiguangSupported = info.jiguang == 1;
    }

    /**
     * 获取历史登陆开关状态
     */
    public static boolean isHistoryLoginOpen(){
        // Read from preferences on every call rather than cached; it reports open when
        // "historyLoginOpen" is absent under "initConfig".
        return PrefsHelper.getBoolean("initConfig","historyLoginOpen", true);
    }
}

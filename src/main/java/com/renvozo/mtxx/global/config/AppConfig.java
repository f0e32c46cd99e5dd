/*
 * Holds app-wide settings: the distribution channel, app version, screen and output image sizes,
 * language, save paths and assorted preference-backed flags. A lazily created singleton resolves
 * the channel once, after loading any override config. On first access it fills version and
 * display values. Static channel checks read the resolved channel, and an enabled override can
 * force a match by option index. Several values are cached in fields the first time they are read
 * from preferences, with -1 meaning not yet loaded. The output image size lives in ScreenConfig
 * and is set from the chosen picture quality.
 */
package com.renvozo.mtxx.global.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import app.network.ApiUrls;
import app.prefs.PreferenceUtils;
import screen.ScreenConfig;
import image.cache.QualityCache;
import vi.AppConfigWriter;
import prefs.PrefsHelper;

import com.renvozo.common.AppConfigDialog;
import com.renvozo.common.AppLocalConfig;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.eva.EvaConfigManager;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.mtxx.setting.PicQualityEnum;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.LanguageUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class AppConfig {
    private static String channelName;
    private static boolean channelResolved;
    /**
     * Built from the application's package name when the class loads, so BaseApplication must
     * already hold an application by then; most preference getters and setters here use this file.
     */
    private static final String prefsName =
            BaseApplication.getApplication().getPackageName() + "_preferences";
    private static boolean networkAllowedByUser = false;
    private static boolean initialized = false;
    private static Boolean cachedOptionFlag = null;
    /** Key of the AR component's kept makeup-part choices (position to material). */
    public static final int TAG_JALROTRO_MEEM_TYPE_2 = 2;
    /** The region whose materials the 511 category shows (a material's region_type); 0 by default. */
    public static int regionType = 0;
    /**
     * 是否是vivo渠道标志
     * @return true:是vivo渠道,false:不是vivo渠道
     */
    public static boolean isVivoChannel() {
        // Unlike isGoogleChannel, this does not create the singleton first. Before getInstance has
        // run, channelName is null, so only the override can return true.
        if (AppConfigDialog.configOverrideEnabled
                && AppLocalConfig.app_channel.getConfigOptionIndex() == 7) {
            return true;
        }

        return "vivo".equalsIgnoreCase(channelName);
    }

    /**
     * 是否是QQ渠道标志
     * @return true:是,false:不是
     */
    public static boolean isQQChannel() {
        // Same rule as isVivoChannel, with option index 3; the name match ignores case.
        if (AppConfigDialog.configOverrideEnabled
                && AppLocalConfig.app_channel.getConfigOptionIndex() == 3) {
            return true;
        }
        return "QQ".equalsIgnoreCase(channelName);
    }

    private static boolean cachedChannelFlag = false;
    private static Boolean cachedConfigFlag = null;

    public static void setNetworkAllowedByUser(boolean allowed) {
        // Only a true value is written to preferences; a false one is not persisted.
        networkAllowedByUser = true;
        if (allowed) {
            PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "network_allow_by_user", allowed);
        }
    }

    public static AppConfig getInstance() {
        // The version and display step repeats on each call until it sets initialized; the first
        // access to the holder also runs the constructor's channel lookup.
        if (!initialized) {
            SingletonHolder.a.initVersionAndDisplay(BaseApplication.getApplication());
        }
        return SingletonHolder.a;
    }

    private int versionCode = 0;
    private String versionName = null;
    /**
     * -1 means the stored language has not been read yet.
     */
    private AtomicInteger languageCache = new AtomicInteger(-1);

    private static class SingletonHolder {
        static final AppConfig a = new AppConfig();
    }

    private AppConfig() {
        // The override config is loaded before the channel is read, so later override checks see
        // it, and its API environment stays chosen; without it the online one is set. An empty
        // channel from Eva becomes "google".
        if (!AppConfigDialog.loadConfigFromFile()) {
            ApiUrls.setServerEnv(1);
        }
        channelName = EvaConfigManager.getChannel(BaseApplication.getApplication());
        if (TextUtils.isEmpty(channelName)) {
            channelName = "google";
        }
        channelResolved = true;
    }

    private void initVersionAndDisplay(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, the version code stays 0 and the version name stays
            // null.
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Display values are filled only while a width, height or density is still zero, so values
        // already set elsewhere are kept.
        if (ScreenConfig.screenWidth == 0 || ScreenConfig.screenHeight == 0 || 0.0F == ScreenConfig.density) {
            DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
            ScreenConfig.screenWidth = displayMetrics.widthPixels;
            ScreenConfig.screenHeight = displayMetrics.heightPixels;
            // 保证宽不大于高
            if (ScreenConfig.screenWidth > ScreenConfig.screenHeight) {
                int width = ScreenConfig.screenWidth;
                ScreenConfig.screenWidth = ScreenConfig.screenHeight;
                ScreenConfig.screenHeight = width;
            }
            ScreenConfig.displayWidth = ScreenConfig.screenWidth;
            // The usable height is 100 pixels below the screen height: a 1080 by 2400 screen gives
            // 1080 by 2300. If both display sides are below the output sides, the output size is
            // used for both.
            ScreenConfig.displayHeight = ScreenConfig.screenHeight - 100;
            if (ScreenConfig.displayWidth < ScreenConfig.outputWidth && ScreenConfig.displayHeight < ScreenConfig.outputHeight) {
                ScreenConfig.displayWidth = ScreenConfig.outputWidth;
                ScreenConfig.displayHeight = ScreenConfig.outputHeight;
            }
            ScreenConfig.density = displayMetrics.density;
        }
        // Set even when the package lookup failed, so the step is not retried.
        initialized = true;
    }


    /**
     * 是否测试域名
     * @return true:是;
     */
    public static boolean isNotRestricted() {
        // True whenever ApiUrls is not on its online environment.
        return !ApiUrls.isOnlineEnv();
    }

    /**
     * 是否是google渠道标志
     * @return true:是，false:不是
     */
    public static boolean isGoogleChannel() {
        // Creates the singleton first so channelName is resolved; a blank channel from Eva has
        // already become "google", so this returns true for it.
        if (!initialized) {
            getInstance();
        }
        if (AppConfigDialog.configOverrideEnabled
                && AppLocalConfig.app_channel.getConfigOptionIndex() == 1) {
            return true;
        }
        if ("google".equals(channelName)) {
            return true;
        }
        return false;
    }

    /**
     * 是否是美图MIUI渠道标志
     * @return true:是，false:不是
     */
    public static boolean isMeitumiuiChannel() {
        if (!initialized) {
            getInstance();
        }
        return "meitumiui".equalsIgnoreCase(channelName);
    }

    public static boolean isNetworkAllowedByUser() {
        // Once true, the flag is returned from memory without re-reading preferences; while false,
        // each call reads the stored value, defaulting to false.
        if (!networkAllowedByUser) {
            networkAllowedByUser = PreferenceUtils.getBoolean4(BaseApplication.getApplication(), "network_allow_by_user", false);
        }
        return networkAllowedByUser;
    }

    public boolean isShareSnsSuccess(Context c) {
        return c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("shareSnsSuccess", false);
    }

    public void applyLanguage() {
        // Passing true turns a stored 0 into the device's default language index before it is
        // applied.
        int language = getAppLanguage(BaseApplication.getApplication(),true);
        AppConfigWriter.setLanguage(BaseApplication.getApplication(), language);
    }

    public void setShowMiniProgramDialog(Context c, boolean isShow) {
        c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean("showMiniProgramDialog", isShow).apply();
    }

    public void setShowPraiseDialog(Context c, boolean isShow) {
        c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean("showPraiseDialog", isShow).apply();
    }
    
    public void setPicQuality(PicQualityEnum pqe) {
        ImageProcessMonitor.Companion companion = ImageProcessMonitor.Companion;
        // An active experiment takes precedence over pqe: its group value becomes both output
        // sides and nothing is stored.
        if (companion.isEntryExperiment()) {
            int experimentGroup = companion.getExperimentGroup();
            ScreenConfig.outputWidth = experimentGroup;
            ScreenConfig.outputHeight = experimentGroup;
            PugLog.recordLevel3(
                "ImageProcessMonitor",
                "setPicQuality: targetImageQualitySize = " + experimentGroup
            );
        } else if (pqe != null) {
            SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            switch (pqe) {
                case Normal:
                    // Normal and HD take their sizes from ImageSizes, and FHD is fixed at 3265.
                    // Each stores its getInt value as a string under picSize, which getPicQuality
                    // reads back.
                    ScreenConfig.outputWidth = ImageSizes.normalSize;
                    ScreenConfig.outputHeight = ImageSizes.normalSize;
                    sp.edit().putString("picSize", String.valueOf(PicQualityEnum.Normal.getInt())).apply();
                    break;
                case HD:
                    ScreenConfig.outputWidth = ImageSizes.hdSize;
                    ScreenConfig.outputHeight = ImageSizes.hdSize;
                    sp.edit().putString("picSize", String.valueOf(PicQualityEnum.HD.getInt())).apply();
                    break;
                case FHD:
                    ScreenConfig.outputWidth = 3265;
                    ScreenConfig.outputHeight = 3265;
                    sp.edit().putString("picSize", String.valueOf(PicQualityEnum.FHD.getInt())).apply();
                    break;
                default:
                    break;
            }
            PugLog.recordLevel1("ImageProcessMonitor", "setPicQuality: picQuality = " + String.valueOf(pqe) + " outputSize = " + ScreenConfig.outputWidth);
        } else {
            // A null choice outside an experiment leaves both the output size and the stored value
            // unchanged.
            PugLog.recordLevel1("ImageProcessMonitor", "setPicQuality: do nothing");
            return;
        }
    }
    
    public void setSaveDirectory(Context c, String path) {
        // AppPaths stores the path and derives the template directory from it before ScreenConfig
        // is updated.
        AppPaths.setAppSaveDirectory(c, path);
        ScreenConfig.updateSavePath(path);
    }

    public void setPraiseDialogShown(Context c, boolean shown) {
        c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean("isPraiseDialogShown", shown).apply();
    }

    /**
     * 设置是否分享成功
     */
    public void setShareSnsSuccess(Context c, boolean shown) {
        c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean("shareSnsSuccess", shown).apply();
    }

    public int getAppLanguage(Context context,boolean isNeed2GetLocalLanguage) {
        int langIndex = loadLanguageCache();
        // The stored 0 is swapped for the device default only when asked; the cache itself keeps
        // the 0.
        if(isNeed2GetLocalLanguage && langIndex == 0){
            langIndex = LanguageUtils.getDefaultLanguageIndex();
        }
        PugLog.recordLevel1("ApplicationConfigure","getAppLanguage = [" + langIndex + "], isNeed2GetLocalLanguage = [" + isNeed2GetLocalLanguage + "]");
        return langIndex;
    }

    private int loadLanguageCache() {
        if (languageCache.get() == -1) {
            // Read once from preferences, defaulting to 0; later calls use the cached value.
            languageCache.set(PrefsHelper.getInt(prefsName, "app_language", 0));
        }
        return languageCache.get();
    }

    public long getAppRunTime(Context c) {
        return c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong("app_run_time", 0);
    }

    public String getChannelName() {
        if (AppConfigDialog.configOverrideEnabled) {
            // With the override on, the configured option text replaces the resolved channel.
            return AppLocalConfig.app_channel.getConfigOption();
        }
        return channelName;
    }

    private PicQualityEnum picQuality = null;
    
    public PicQualityEnum getPicQuality() {
        if (picQuality == null) {
            // The QualityCache default is fetched once and used only when no picSize is stored.
            picQuality = QualityCache.getPicQuality();
        }
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        int pv = Integer.parseInt(sp.getString("picSize", String.valueOf(picQuality.getInt())));
        // The stored number is used directly as an index into values(), so getInt must match each
        // constant's position. A number out of range throws ArrayIndexOutOfBoundsException, and a
        // non-numeric string throws NumberFormatException.
        PicQualityEnum p = PicQualityEnum.values()[pv];
        PugLog.recordLevel1("dcq", "getPicQuality: picQuality = " + String.valueOf(p) + " outputSize = " + ScreenConfig.outputWidth);
        return p;
    }

    public String getSaveDirectory(Context context) {
        return AppPaths.getSaveDirectory(context);
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean shouldShowMiniProgramDialog(Context c) {
        // Defaults to true when nothing is stored, as do shouldShowPraiseDialog and isNewUser;
        // isShareSnsSuccess defaults to false.
        return c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("showMiniProgramDialog", true);
    }

    public boolean shouldShowPraiseDialog(Context c) {
        return c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("showPraiseDialog", true);
    }


    public boolean isNewUser(Context c) {
        return c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("newUser", true);
    }

    public static String getChannel() {
        // Returns the API URL from ApiUrls.getApiUrlNoBeta, not the channel name, which
        // getChannelName gives.
        return ApiUrls.getApiUrlNoBeta();
    }

    public static String getCameraDirectory() {
        // The camera folder sits directly under the external storage root, and the path ends in a
        // separator.
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "相机" + File.separator;
    }

    public static String getVideoSaveDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + "Video" + File.separator;
    }


    public static int retryLimit = 10;

    /** Style of the cute-photo (JalroTro) face SDK; 11 is the style with skin colours by race. */
    public static int jalroTroSdkStyle;

    /** An apk that a page offers opens in the app market instead of downloading, on Google's channel. */
    public static boolean isAppMarketPreferred() {
        return isGoogleChannel();
    }

    /** The app's soft id on its servers, the one AccountRequestHelper's pay request sends. */
    public static int getSoftId() {
        return 5;
    }

    /** The material center lists its packages in two columns; one column is the default. */
    public static boolean isTwoColumnLayout() {
        return false;
    }

    /** Debug toasts show on builds that talk to a test environment. */
    public static boolean isDebugToastEnabled() {
        return isNotRestricted();
    }

    /** This build is the full app; no slimmed variant is built here. */
    public static boolean isMainVersion() {
        return true;
    }

    /** Album pictures take the camera's filter like photos do; no build turns that off. */
    public static boolean skipAlbumFilter() {
        return false;
    }

    public static boolean isTestingEnabled() {
        return false;
    }

    public static boolean isChannelOption2() {
        // True only when the override is on and option index 2 is chosen; the resolved channel
        // name is not checked.
        return AppConfigDialog.configOverrideEnabled && AppLocalConfig.app_channel.getConfigOptionIndex() == 2;
    }

    /**
     * Maximum concurrency tasks.
     */
    public static int getMaxConcurrentTasks() {
        return 5;
    }

    public static int feedRecommendCache = -1;

    /**
     * 是否开启推荐Feed列表
     *
     */
    public static int getFeedRecommend() {
        // -1 means not yet read; the stored value defaults to 1, which isFeedRecommendEnabled
        // treats as on.
        if (feedRecommendCache == -1) {
            feedRecommendCache = PrefsHelper.getInt(
                "ApplicationConfigure",
                "key_for_feed_recommend",
                1
            );
        }
        return feedRecommendCache;
    }

    public static boolean isFeedRecommendEnabled() {
        return getFeedRecommend() == 1;
    }

    @Nullable
    public static String getFirstIpNationCode() {
        // Null when no nation code has been stored.
        return PrefsHelper.getString(
            "HomeStyleHelper", "key_for_first_ip_nation_code",
            null
        );
    }
}

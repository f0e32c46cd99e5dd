/*
 * Picks camera output settings from device memory and a stored preference, and resolves where
 * captured files are saved. getPictureSize and getPicQuality both read total memory in MB through
 * MemoryUtils and the string preference "picSize" from the package's default-named preferences
 * file. The memory tier chooses either a size table or a fallback quality index. getSavePath
 * special-cases some manufacturers and otherwise uses getStoragePath, which creates the directory
 * first. The interval fields are public mutable statics that setReportInterval and
 * resetReportInterval change.
 */
package app.camera.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.setting.PicQualityEnum;
import com.renvozo.util.MemoryUtils;

import app.media.DirUtils;

import java.io.File;

public class PhotoSizeConfig extends AppFilesDir {

    /**
     * 300000 ms, the value resetReportInterval restores.
     */
    public static long reportIntervalMs = 5 * 60 * 1000;

    public static long minIntervalMs = 20 * 1000;

    /**
     * Each tier table has four columns. The memory tier picks the table and the stored "picSize"
     * picks the column, so that value must be a numeric string from 0 to 3.
     */
    public static final int[] lowSizes = {640, 854, 1280, 1280};
    public static final int[] midSizes = {640, 854, 1280, 1280};
    public static final int[] highSizes = {854, 1280, 1800, 1800};
    public static final int[] maxSizes = {1280, 1800, 2448, 3265};

    /**
     * "<package>_preferences" is the name Android uses for an app's default shared preferences.
     */
    private static final String prefsName =
            BaseApplication.getApplication().getPackageName() + "_preferences";

    private static final String defaultQuality =
            String.valueOf(PicQualityEnum.Normal.getInt());

    private static final String mediumQuality =
            String.valueOf(PicQualityEnum.Normal.getInt());
    private static final String highQuality =
            String.valueOf(PicQualityEnum.Normal.getInt());


    /**
     * 根据内存大小和设置获取拍照分辨率
     */
    public static int getPictureSize() {
        int totalMemory = MemoryUtils.getTotalMemoryMb();
        // 854 is kept when the memory reading is negative, since no branch below matches.
        int pictureSize = midSizes[1];
        // A reading of 0 is handled like the 512–1024 MB tier, using the mid table with default
        // column 1.
        if (totalMemory == 0) {
            SharedPreferences prefs = BaseApplication.getApplication().getSharedPreferences
                    (prefsName, Context.MODE_PRIVATE);
            pictureSize = midSizes[Integer.parseInt(prefs.getString("picSize",
                    "1"))];
        } else if (totalMemory > 0 && totalMemory <= 512) {
            SharedPreferences prefs = BaseApplication.getApplication().getSharedPreferences
                    (prefsName, Context.MODE_PRIVATE);
            // Only this lowest tier defaults to column 0 (640). The other tiers default to column
            // 1.
            pictureSize = lowSizes[Integer.parseInt(prefs.getString("picSize", "0"))];
        } else if (totalMemory > 512 && totalMemory <= 1024) {
            SharedPreferences prefs = BaseApplication.getApplication().getSharedPreferences
                    (prefsName, Context.MODE_PRIVATE);
            pictureSize = midSizes[Integer.parseInt(prefs.getString("picSize", "1"))];

        } else if (totalMemory > 1024 && totalMemory <= 2048) {
            SharedPreferences prefs = BaseApplication.getApplication().getSharedPreferences
                    (prefsName, Context.MODE_PRIVATE);
            // For example 1536 MB with "picSize" set to "2" gives highSizes[2] = 1800, and with no
            // stored value it gives 1280.
            pictureSize = highSizes[Integer.parseInt(prefs.getString("picSize",
                    "1"))];

        } else if (totalMemory > 2048) {
            SharedPreferences prefs = BaseApplication.getApplication().getSharedPreferences
                    (prefsName, Context.MODE_PRIVATE);
            pictureSize = maxSizes[Integer.parseInt(prefs.getString("picSize",
                    "1"))];
        }
        return pictureSize;
    }

    /**
     * 根据内存大小和设置获取画质
     */
    public static PicQualityEnum getPicQuality(Context context) {

        String quality = PhotoSizeConfig.defaultQuality;

        int totalMemory = MemoryUtils.getTotalMemoryMb();
        // The memory tier only chooses the fallback used when "picSize" is absent. A stored value
        // always wins.
        if (totalMemory == 0)
            quality = PhotoSizeConfig.defaultQuality;
        else if (totalMemory <= 512)
            quality = PhotoSizeConfig.defaultQuality;
        else if (totalMemory <= 1024)
            quality = PhotoSizeConfig.defaultQuality;
        else if (totalMemory <= 2048)
            quality = PhotoSizeConfig.mediumQuality;
        else
            quality = PhotoSizeConfig.highQuality;

        SharedPreferences prefs =
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        int qualityChoose = Integer.parseInt(prefs.getString("picSize", quality));
        // The parsed number indexes the enum by ordinal, so it must be a valid position in
        // PicQualityEnum.values().
        return PicQualityEnum.values()[qualityChoose];
    }


    public static String getStoragePath() {
        String path = AppConfig.getInstance().getSaveDirectory(BaseApplication.getApplication());
        // The directory is created before its path is returned, and a trailing separator is added.
        DirUtils.mkdirs(path);
        return path + File.separator;
    }


    public static String getSavePath() {
        String storePath;
        String phoneInfo = Build.MANUFACTURER;
        // On vivo devices below Android 8.1 and on Meizu devices, the directory is created but
        // returned without a trailing separator, unlike the default branch.
        if ("vivo".equalsIgnoreCase(phoneInfo) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            storePath = AppConfig.getCameraDirectory();
            DirUtils.mkdirs(storePath);
        } else if ("Meizu".equalsIgnoreCase(phoneInfo)) {
            storePath = AppConfig.getVideoSaveDirectory();
            DirUtils.mkdirs(storePath);
        } else {
            storePath = getStoragePath();
        }

        return storePath;
    }

    public static void resetReportInterval() {
        reportIntervalMs = 5 * 60 * 1000;
    }

    public static void setReportInterval(long inte) {
        reportIntervalMs = inte;
    }
}

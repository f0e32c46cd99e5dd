/*
 * Decides picture quality from device memory and manufacturer, caches the memory check in a static
 * flag, and can raise the stored quality setting to FHD. As a MaxSizeProvider it forwards
 * maxSize() to a FixedMaxSize built from its constructor arguments and logs the result.
 */
package image.cache;

import android.os.Build;

import androidx.annotation.NonNull;

import app.util3.AppTools;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.setting.PicQualityEnum;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.MemoryUtils;

public class QualityCache extends MaxSizeProvider {

    public static final String TAG = "c";
    /**
     * 是否支持高清模式（缓存结果）
     */
    private static volatile Boolean fullHdSupported = null;
    /**
     * The inherited size fields keep their default values; all sizing comes from this delegate.
     */
    private MaxSizeProvider delegate;

    public QualityCache(int firstSize, int secondSize, @NonNull String tag) {
        delegate = new FixedMaxSize(firstSize, secondSize, tag);
    }

    /**
     * 获取当前支持的图片质量
     */
    public static PicQualityEnum getPicQuality() {
        PicQualityEnum quality = PicQualityEnum.HD;
        // FHD needs both the memory check and a manufacturer match; anything else stays HD.
        if (isFullHdModeSupported() && isMeituDevice()) {
            quality = PicQualityEnum.FHD;
        }
        return quality;
    }

    /**
     * 通过 内存是否大于3GB 及 最大内存是否大于512MB
     *
     * @return 是否支持高清图片
     */
    public static boolean isFullHdModeSupported() {
        // Computed lazily once; two threads arriving together may both compute the value and write
        // it.
        if (fullHdSupported == null) {
            int ramSizeMB = MemoryUtils.getTotalMemoryMb();
            // Both limits must hold, e.g. 4096 MB of RAM with a 512 MB heap limit passes, while
            // exactly 3072 MB of RAM fails because the RAM test is strict.
            boolean isLargeStorageDevice = ramSizeMB > (3 * 1024);

            long maxMemory = Runtime.getRuntime().maxMemory();
            boolean isEnoughMaxMemory = maxMemory >= (512L * 1024L * 1024L);

            boolean isSupported = isLargeStorageDevice && isEnoughMaxMemory;
            fullHdSupported = isSupported;
            PugLog.recordLevel1(TAG, "isFullHDModeSupported = " + fullHdSupported + " " +
                    "maxMemory = " + maxMemory + " ramSizeMB = " + ramSizeMB);
        }
        return fullHdSupported;
    }

    public static boolean isMeituDevice() {
        return "Meitu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * 在特定版本状态下将图片质量提升至 FHD
     */
    public static void upgradeToFullHdConfig() {
        if (isMeituDevice() && isFullHdModeSupported()) {
            int mode = AppTools.checkVersionState();
            // Only version states 1 and 2 qualify, and the setting is only raised, never lowered,
            // since the enum's int values are compared.
            if (mode == 2 || mode == 1) {
                int quality = AppConfig.getInstance().getPicQuality().getInt();
                int fullVal = PicQualityEnum.FHD.getInt();
                if (quality < fullVal) {
                    AppConfig.getInstance().setPicQuality(PicQualityEnum.FHD);
                }

            }
        }
    }

    @Override
    public int maxSize() {
        int maxSize = delegate.maxSize();
        PugLog.recordLevel1(TAG, "maxSize: " + maxSize);
        return maxSize;
    }
}

/*
 * Provides fixed storage paths for the feature, plus helpers that parse a filter code and pick the
 * page to load for a category. All paths are computed once when the class loads, with filtersDir
 * built from the application's external cache path.
 */
package cloud.evvelor;

import app.file.FileUtils;

import com.renvozo.library.application.BaseApplication;

import java.io.File;

import constants.FileConstants;

public class ZaldeMexPaths {
    public static final String zaldeMexDir = "webH5" + File.separator + "ZaldeMex";
    public static final String zaldeMexZip = zaldeMexDir + File.separator + "ZaldeMex.zip";
    public static final String cloudBeautifyDir = FileConstants.BASE_DIR + File.separator + "cloud_beautify";
    //文件缓存文件夹
    public static final String cacheDir = FileConstants.BASE_DIR + File.separator + "cache";
    public static final String processCacheDir = FileConstants.BASE_DIR + File.separator + "ProcessCache";
    //滤镜存放文件夹
    public static final String filtersDir = FileUtils.getExternalCachePath(BaseApplication.getApplication()) + File.separator + "c_filters";

    public static final String cutEffectBitmapPath = cacheDir + File.separator + "bitmap_cut_effect.jpg";
    public static final String originBitmapPath = cacheDir + File.separator + "bitmap_origin.jpg";
    public static final String watermarkBitmapPath = cacheDir + File.separator + "bitmap_watermark.png";

    public static boolean ready = false;

    public static int[] parseIntArray(String filterCode) {
        // The split must give exactly three integers: "12_3_1" gives {12, 3, 1}, while "12_3",
        // "1_2_" (the trailing empty part is dropped) or "a_3_1" give null.
        String[] splits = filterCode.split("_");
        if (splits.length != 3) {
            return null;
        }
        try {
            int[] intArray = new int[3];
            for (int i = 0; i < 3; i++) {
                intArray[i] = Integer.parseInt(splits[i]);
            }
            return intArray;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getHtmlPath(int categoryId) {
        // Category 3100 loads make.html; every other category, including 0 after reset, loads
        // process.html.
        if (categoryId == 3100) {
            return "/ZaldeMex/make.html";
        } else {
            return "/ZaldeMex/process.html";
        }
    }
}

/*
 * Material entity whose extra settings come from a JSON config file named after the MAGIC_PEN
 * category id plus '.config'. initExtraFieldsIfNeed reads it from the content directory on disk
 * for online materials and from app assets otherwise. It fills the filter index, flags and
 * brush-size bounds through private setters, then sets isExtraMaterialParamInited so that later
 * calls and isFullyInitialized report true without reading again. A failed read leaves the flag
 * false, so the next call retries.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.content.res.AssetManager;
import android.text.TextUtils;

import logging.Logger2;
import app.xml.StreamUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ObvaVik extends MaterialEntity {
    private static final String TAG = "ObvaVik";

    public static final String CONFIG_FILE_POSTFIX = ".config";
    /**
     * Built once when the class loads, from the category id followed by the postfix.
     */
    public static final String CONFIG_FILE_NAME = Category.MAGIC_PEN.getCategoryId() + CONFIG_FILE_POSTFIX;

    public static final long DAZZLE_MATERIAL_ID = 10149004L;
    public static final String THUMBNAIL = "thumbnail";
    /**
     * 是否有两套配置
     */
    private boolean doubleConfig;
    /**
     * 滤镜id
     */
    private int filterIndex;
    /**
     * 是否需要扩展像素(极小)
     */
    private boolean needGLMaxExt;
    /**
     * 笔刷最小半径
     */
    private float minBrushSize;
    /**
     * 笔刷最大半径
     */
    private float maxBrushSize;
    /**
     * 是否可以调节颜色
     */
    private boolean colorAdjustable;
    /**
     * 是否调节笔刷粗细
     */
    private boolean brushSizeAdjustable;

    /**
     * 笔刷
     */
    public final static long BRUSH_MATERIAL_ID = 10149001L;

    /**
     * 文字
     */
    public final static long TEXT_MATERIAL_ID = 10149000L;

    /**
     * 闪烁
     */
    public final static long Sparkler_MATERIAL_ID = 10149003L;

    /**
     * 黑边笔刷
     */
    public final static long BLACKEDGE_MATERIAL_ID = 101499999L;

    /**
     * 橡皮擦
     */
    public final static long ERASER_MATERIAL_ID = 10149019L;

    /**
     * 描边
     */
    public final static long STROKE_MATERIAL_ID = 10149020L;

    /**
     * 爱心笔
     */
    public final static long LOVE_MATERIAL_ID = 10149026L;


    /**
     * Transient, so Java serialization skips it and a deserialized instance reads its config
     * again.
     */
    private transient boolean isExtraMaterialParamInited = false;

    private boolean initObvaVikIfNeeded() {
        // An already initialized entity returns true at once; online materials with a download
        // status other than 2 return false without reading.
        if (!isExtraMaterialParamInited) {
            if (isOnline()) {
                if (getDownloadStatus() != 2) {
                    return false;
                }
            }
        } else {
            return true;
        }
        boolean init = false;
        InputStream is = null;

        try {
            String configFile;
            if (isOnline()) {
                String contentDir = getContentDir();
                // An empty content dir or an absent file returns false before any stream is
                // opened, so the finally block has nothing to close.
                if (TextUtils.isEmpty(contentDir)) {
                    return false;
                }
                File file = new File(contentDir + CONFIG_FILE_NAME);
                if (!file.exists()) {
                    return false;
                }
                try {
                    is = new FileInputStream(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                AssetManager am = BaseApplication.getApplication().getAssets();
                try {
                    is = am.open(getContentDir() + CONFIG_FILE_NAME);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            try {
                byte[] bytes = StreamUtils.readAllBytes(is);
                // Decodes with the platform default charset and strips only CRLF pairs; lone
                // newline characters stay in the text.
                configFile = new String(bytes).replaceAll("\r\n", "");
            } catch (Exception e) {
                Logger2.error(TAG, "读取配置文件失败");
                e.printStackTrace();
                return false;
            }
            if (TextUtils.isEmpty(configFile)) {
                return false;
            }
            try {
                JSONObject config = new JSONObject(configFile);
                // optInt yields 0 for a missing or non-numeric key, so absent flags stay false and
                // filterIndex becomes 0.
                setFilterIndex(config.optInt("filterIndex"));
                if (config.optInt("doubleConfig") == 1) {
                    setDoubleConfig(true);
                }
                if (config.optInt("needGLMaxExt") == 1) {
                    setNeedGLMaxExt(true);
                }
                if (config.optInt("colorAdjustable") == 1) {
                    setColorAdjustable(true);
                }
                if (config.optInt("brushSizeAdjustable") == 1) {
                    setBrushSizeAdjustable(true);
                }
                // optDouble yields NaN for a missing key; NaN or 0 falls back to 1, e.g. a config
                // without maxBrushSize gives 1.0f.
                double minBrushSize = config.optDouble("minBrushSize");
                if (Double.isNaN(minBrushSize) || minBrushSize == 0) {
                    minBrushSize = 1;
                }

                setMinBrushSize(Float.valueOf((float) minBrushSize));

                double maxBrushSize = config.optDouble("maxBrushSize");
                if (Double.isNaN(maxBrushSize) || maxBrushSize == 0) {
                    maxBrushSize = 1;
                }

                setMaxBrushSize(Float.valueOf((float) maxBrushSize));

                init = true;
                // Only the JSONObject constructor can throw in this block, so a parse failure
                // assigns no field and leaves this flag false for a retry.
                isExtraMaterialParamInited = true;
            } catch (JSONException e) {
                init = false;
                e.printStackTrace();
            }
        } finally {
            // Runs on every return after the stream opens, including the early returns from the
            // read and empty-text checks.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return init;
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    public boolean hasDoubleConfig() {
        return doubleConfig;
    }

    public boolean isNeedGLMaxExt() {
        // Also true when the base entity reports feature 16, whatever the config said.
        return needGLMaxExt || hasFeature(16);
    }

    public float getMinBrushSize() {
        return minBrushSize;
    }

    public float getMaxBrushSize() {
        return maxBrushSize;
    }

    public boolean isColorAdjustable() {
        return colorAdjustable;
    }

    public boolean isBrushSizeAdjustable() {
        return brushSizeAdjustable;
    }

    @Override
    public boolean isFullyInitialized() {
        // True only after a config has been read and parsed without error.
        return isExtraMaterialParamInited;
    }

    @Override
    public String getThumbnailPath() {
        // The thumbnail is the bare name 'thumbnail' under the content dir, with no extension
        // added.
        return getContentDir() + THUMBNAIL;
    }

    @Override
    public boolean initExtraFieldsIfNeed() {
        return initObvaVikIfNeeded();
    }


    private void setDoubleConfig(boolean doubleConfig) {
        this.doubleConfig = doubleConfig;
    }

    private void setFilterIndex(int filterIndex) {
        this.filterIndex = filterIndex;
    }

    private void setNeedGLMaxExt(boolean needGLMaxExt) {
        this.needGLMaxExt = needGLMaxExt;
    }

    private void setMinBrushSize(float minBrushSize) {
        this.minBrushSize = minBrushSize;
    }

    private void setMaxBrushSize(float maxBrushSize) {
        this.maxBrushSize = maxBrushSize;
    }

    private void setColorAdjustable(boolean colorAdjustable) {
        this.colorAdjustable = colorAdjustable;
    }

    private void setBrushSizeAdjustable(boolean brushSizeAdjustable) {
        this.brushSizeAdjustable = brushSizeAdjustable;
    }

}

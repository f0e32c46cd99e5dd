/*
 * Camera filter material stored in the CAMERA_FILTER table, holding per-filter strength settings
 * that are loaded lazily from plist config files in its content directory. initExtraFieldsIfNeed
 * drives initFilterParamsIfNeed, which derives a numeric filter index from the material id and
 * parses two config objects: mlabFilterData, used when the filter comes from beauty, and
 * mFilterData, used otherwise. The alpha getters turn the configs' 0-to-1 floats into 0-to-100
 * ints and the setters divide back by 100. A separately recorded suggested value can override the
 * getters when callers ask for the user-adjustable value. Filters sort by weight.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.processor.MlabFilterData;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.parse.FilterData;
import com.renvozo.parse.FilterDataHelper;
import com.renvozo.pug.core.PugLog;

import db.meta.ColumnMeta;
import db.meta.TableMeta;

import files.FileUtils;
import logging.Logger2;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@TableMeta(name = "CAMERA_FILTER", simpleName = "CF", version = 28)
@Keep
public class CameraFilter extends MaterialEntity implements Comparable<CameraFilter> {

    private static final String TAG = "CameraFilter";
    /**
     * Material id treated as the original filter; it maps to index 0 instead of having its index
     * parsed from the id.
     */
    public static final long ORIGIN_FILTER_MATERIAL_ID = 2007601000L;
    public static final int FILTER_ORIGINAL = 0;
    public static final int UNINITIALIZED_FILTER_ALPHA = -1;

    @ColumnMeta(columnName = "MATERIAL_ID", interfaceName = "material_id", primaryKey = true)
    public Long id3;

    public static final String COLUMN_ATTRIBUTE = "ATTRIBUTE";
    @ColumnMeta(columnName = COLUMN_ATTRIBUTE, interfaceName = "attribute")
    private Integer attribute;

    public static final int INT_VALUE_NOT_INITIALIZED = -1;
    public static final int DEFAULT_WEIGHT = 20;
    public static final int DEFAULT_ALPHA = 70;
    public static final int DEFAULT_BEAUTY_INTENSITY = 35; // [0~100]
    public static final long DEFAULT_AR_ADAPT_FILTER_MATERIAL_ID = 20076051317L;

    private boolean mIsMale;
    private transient FilterData mFilterData;
    private transient MlabFilterData mlabFilterData;
    public Integer weight = DEFAULT_WEIGHT;

    public static final String OLD_FILTER_CONFIG_NAME = "filterConfig.plist";
    public static final String FILTER_CONFIG_NAME = "configuration_filter.plist";
    private boolean isFromBeauty;

    /**
     * Holds the last beauty intensity read from or written to mlabFilterData, as a 0 to 100 int.
     */
    private AtomicInteger userAdjustableBeautyIntensity = new AtomicInteger(DEFAULT_BEAUTY_INTENSITY);

    /**
     * 用户调整过滤镜或美型程度后置为true
     */
    public boolean everChanged = false;

    /**
     * Derived from the material id on first initialization; it stays -1 until then, or if parsing
     * fails.
     */
    public int filterIndex = INT_VALUE_NOT_INITIALIZED;

    public boolean isWildMaterial = false;
    public boolean actAsWildMaterial = false;

    /**
     * Set once both configs are parsed. Because it is volatile, a thread that reads true also sees
     * the config fields written before it.
     */
    private transient volatile boolean mIsFullyInitialized;

    /**
     * 建议的滤镜程度，未设置时为{@link #UNINITIALIZED_FILTER_ALPHA}，
     * 由{@link #setFilterAlphaByUser(int, boolean)}设置。
     */
    private int mSuggestedFilterAlpha = UNINITIALIZED_FILTER_ALPHA;
    /**
     * Follows the same rule as mSuggestedFilterAlpha, for the beauty strength.
     */
    private int mSuggestedBeautyAlpha = UNINITIALIZED_FILTER_ALPHA;

    @Override
    public boolean initExtraFieldsIfNeed() {
        try {
            initFilterParamsIfNeed();
            // The result of initFilterParamsIfNeed is not checked here. An online filter other
            // than index 0 is ready only once its thumbnail file exists, and any exception reports
            // not ready.
            if (filterIndex != 0 && isOnline() && !FileUtils.exists(getThumbnailPath())) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isFullyInitialized() {
        return mIsFullyInitialized;
    }

    private boolean initFilterParamsIfNeed() {
        Logger2.log("moduleType", isFromBeauty ? "美化" : "美容");
        if (isFullyInitialized()) {
            return true;
        }
        // Online materials are parsed only when the download status is 2; any other status leaves
        // the entity uninitialized, so a later call can try again.
        if (isOnline() && getDownloadStatus() != 2) {
            return false;
        }

        // Step 1. 将滤镜ID抽象为滤镜索引，并初始化
        if (filterIndex == INT_VALUE_NOT_INITIALIZED) {
            // Worked example: id 20076051317 gives the string "20076051317" of length 11, and
            // substring(7, 11) is "1317", so filterIndex becomes 1317. An id of fewer than 7
            // digits throws, which is caught and leaves filterIndex at -1.
            int maxIndex = String.valueOf(getMaterialId()).length();
            try {
                if (getMaterialId() == ORIGIN_FILTER_MATERIAL_ID) {
                    filterIndex = 0;
                } else {
                    // 取素材ID第7位之后的数字作为索引
                    filterIndex = Integer.valueOf(String.valueOf(getMaterialId()).substring(7, maxIndex));
                }
            } catch (Exception e) {
                PugLog.recordThrowable(TAG, e);
                e.printStackTrace();
            }
        }

        // Step 2. 初始化FilterData与MlabFilterData
        String configPath;
        String newFilterConfigPath;
        String baseDir;
        if (mFilterData == null || mlabFilterData == null) {
            // baseDir drops a trailing slash while the config paths keep exactly one separator, so
            // "dir/" and "dir" give the same plist paths.
            if (getContentDir().endsWith("/")) {
                baseDir = getContentDir().substring(0, getContentDir().length() - 1);
                configPath = getContentDir() + OLD_FILTER_CONFIG_NAME;
                newFilterConfigPath = getContentDir() + FILTER_CONFIG_NAME;
            } else {
                baseDir = getContentDir();
                configPath = getContentDir() + File.separator + OLD_FILTER_CONFIG_NAME;
                newFilterConfigPath = getContentDir() + File.separator + FILTER_CONFIG_NAME;
            }

            try {
                // mlabFilterData is always parsed from the new config name, while mFilterData uses
                // the old plist when it exists and the new one otherwise. A parse exception
                // returns false without setting the fully initialized flag.
                if (FileUtils.exists(configPath)) {
                    mlabFilterData = FilterProcessor.parseNewFilterConfig(newFilterConfigPath);
                    mFilterData = FilterDataHelper.parserFilterData(baseDir, configPath);
                } else {
                    mlabFilterData = FilterProcessor.parseNewFilterConfig(newFilterConfigPath);
                    mFilterData = FilterDataHelper.parserFilterData(baseDir, newFilterConfigPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        mIsFullyInitialized = true;
        return true;
    }

    @Override
    public int compareTo(@NonNull CameraFilter another) {
        // Equal weights give 0, so filters with equal weight keep their relative order on a stable
        // sort.
        return getWeight().compareTo(another.getWeight());
    }

    public Integer getWeight() {
        return weight;
    }

    public void setGender(boolean isMale) {
        mIsMale = isMale;
    }

    /**
     * 获取美型强度
     */
    public int getBeautyAlpha() {
        return getBeautyAlpha(false);
    }

    public int getBeautyAlpha(boolean isUserAdjustable) {
        // A recorded suggestion wins only when it is asked for, is non-negative and is not equal
        // to DEFAULT_ALPHA; a suggestion of exactly 70 falls through to the config value.
        if (isUserAdjustable
                && mSuggestedBeautyAlpha >= 0
                && mSuggestedBeautyAlpha != DEFAULT_ALPHA) {
            return mSuggestedBeautyAlpha;
        }
        int beautyIntensity = DEFAULT_ALPHA;
        if (mlabFilterData != null) {
            // The cast truncates toward zero, so a config value of 0.356 gives 35. The result is
            // also stored in userAdjustableBeautyIntensity.
            beautyIntensity = (int) (mlabFilterData.getBeautyAlpha() * 100);
        }
        userAdjustableBeautyIntensity.set(beautyIntensity);
        return beautyIntensity;
    }

    /**
     * 获取滤镜程度
     */
    public int getFilterAlpha() {
        return getFilterAlpha(false);
    }

    public int getFilterAlpha(boolean isUserAdjustable) {
        if (isUserAdjustable
                && mSuggestedFilterAlpha >= 0
                && mSuggestedFilterAlpha != DEFAULT_ALPHA) {
            return mSuggestedFilterAlpha;
        }
        int filterIntensity;
        // Beauty filters read mlabFilterData and the others read mFilterData; when the needed
        // config is missing, DEFAULT_ALPHA is returned.
        if (isFromBeauty) {
            if (mlabFilterData == null) {
                return DEFAULT_ALPHA;
            }
            filterIntensity = (int) (mlabFilterData.getFilterAlpha() * 100);
        } else {
            if (mFilterData == null) {
                return DEFAULT_ALPHA;
            }
            if (mIsMale) {
                float maleFilterAlpha = mFilterData.getMaleFilterAlpha();
                filterIntensity = (int) (maleFilterAlpha * 100);
                // A male alpha of -1 means there is no male-specific value, so the shared filter
                // alpha is used instead.
                if (maleFilterAlpha == -1) {
                    filterIntensity = (int) (mFilterData.getFilterAlpha() * 100);
                }
            } else {
                filterIntensity = (int) (mFilterData.getFilterAlpha() * 100);
            }
        }
        return filterIntensity;
    }

    public int getAttribute() {
        return attribute != null ? attribute : 0;
    }

    public void setAttribute(int attribute) {
        this.attribute = attribute;
    }

    public void setBeautyAlphaByUser(int intensity) {
        setBeautyAlphaByUser(intensity, false);
    }

    public void setBeautyAlphaByUser(int intensity, boolean isUserAdjustable) {
        if (isUserAdjustable) {
            // When mlabFilterData is null, only the suggestion is kept; the config and everChanged
            // stay untouched.
            mSuggestedBeautyAlpha = intensity;// [0~100]
        }
        if (mlabFilterData != null) {
            if (!everChanged) {
                everChanged = true;
            }
            userAdjustableBeautyIntensity.set(intensity);
            // For example, an intensity of 35 is stored in the config as 0.35f.
            mlabFilterData.setBeautyAlpha(intensity / 100.0f);
        }
    }

    public void setFilterAlphaByUser(int filterAlphaByUser) {
        setFilterAlphaByUser(filterAlphaByUser, false);
    }

    public boolean isFromBeauty() {
        return isFromBeauty;
    }

    public void setFromBeauty(boolean fromBeauty) {
        isFromBeauty = fromBeauty;
    }

    public boolean isForceAlpha() {
        // With no config loaded, the filter counts as forced.
        if (mlabFilterData != null) {
            return mlabFilterData.getForceAlpha();
        }
        return true;
    }

    public boolean isForceUseAR() {
        if (mlabFilterData != null) {
            return mlabFilterData.getForceUseAR();
        }
        return true;
    }

    /**
     * 设置滤镜程度
     *
     * @param intensity       滤镜程度
     * @param isUserAdjustable 是否同时记录为建议的滤镜程度
     */
    public void setFilterAlphaByUser(int intensity, boolean isUserAdjustable) {
        if (isUserAdjustable) {
            mSuggestedFilterAlpha = intensity;
        }
        //  设置美化滤镜
        if (isFromBeauty) {
            if (mlabFilterData != null) {
                if (!everChanged) {
                    everChanged = true;
                }

                // A forced alpha ignores the new intensity, although everChanged has already been
                // set by this point.
                if (isForceAlpha()) {
                    return;
                }

                if (mlabFilterData != null) {
                    // intensity [0~100]
                    mlabFilterData.setFilterAlpha(intensity / 100.0f);
                }
            }
        } else {
            // 设置美容滤镜
            if (mFilterData != null) {
                if (!everChanged) {
                    everChanged = true;
                }

                if (mFilterData != null) {
                    // For male users the male-specific alpha is written, and getFilterAlpha reads
                    // it back for them unless it is -1.
                    if (mIsMale) {
                        mFilterData.setMaleFilterAlpha(intensity / 100.0f);
                    } else {
                        mFilterData.setFilterAlpha(intensity / 100.0f);
                    }

                }
            }
        }
    }
}

/*
 * Models one filter material: it parses the plist configuration in its content directory, keeps
 * the first parsed FilterConfig as the active one, and answers alpha, beauty-intensity, blur and
 * vignette queries from that config's effect entries. initExtraFieldsIfNeed drives loading through
 * initFilterParamsIfNeed. Its first successful call parses filterConfig.plist and derives fields
 * via updateFilterFieldsByFilterParams, and a later call reads filterInfo.plist for weight and
 * thumbnail; isFullyInitialized needs both. Alpha changes are written into the shared
 * FilterItemConfig objects, so every later read sees them. Instances sort by weight.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import files.FileUtils;
import logging.Logger2;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.parse.MtePlistParser;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import filter.config.DarkBlendConfig;
import filter.config.FilterConfig;
import filter.config.FilterConfigParser;
import filter.config.FilterItemConfig;
import app.bridge.ImgFeatureLauncher;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class FilterEntity extends MaterialEntity implements Comparable<FilterEntity> {
    // ========================================以下是滤镜相关=============================
    public static final int INT_VALUE_NOT_INITIALIZED = -1;
    /**
     * filterIndex value that marks the plain original-image entry; initExtraFieldsIfNeed treats
     * such an entry as ready without checking any files.
     */
    public static final int FILTER_ORIGINAL = 0;

    public static final long DEFAULT_MATERIAL_ID = 1010201117l;
    public static final long DEFAULT_MATERIAL_ID_FOR_LITE_VERSION = 1010201477l;
    public static final long DEFAULT_SUBCATEGORY_ID_FOR_LITE_VERSION = 1010201l;
    public static final int BLUR_DO_FOLLOW_SWITCH = 0;
    public static final int BLUR_ALWAYS_DO = 1;
    public static final int VIGNETTE_DO_FOLLOW_SWITCH = 0;
    public static final int VIGNETTE_ALWAYS_DO = 1;
    public static final int DEFAULT_BLUR_SWITCH = 0;
    public static final int DEFAULT_VIGNETTE_TYPE = 13;
    public static final boolean DEFAULT_DO_VIGNETTE_AFTER = false;
    public static final int DEFAULT_VIGNETTE_SWITCH = 0;
    public static final float DEFAULT_VIGNETTE_ALPHA = 1.0f;
    public static final int DEFAULT_INNER_FILTER_COUNT = 1;
    public static final String FILTER_CONFIG_NAME = "filterConfig.plist";
    public static final String FILTER_EXTRA_INFO_FILE_NAME = "filterInfo.plist";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_THUMBNAIL_FILE_NAME = "image";
    public static final String DEFAULT_THUMB_NAME = "thumbnail";
    private static final String TAG = "FilterEntity";
    public static final int DEFAULT_ALPHA = 70;
    public static final int DEFAULT_WEIGHT = 20;
    public static final int DEFAULT_BEAUTY_ALPHA = 30;
    /**
     * Stays -1 unless assigned from outside; within this class only
     * generateOriginalFilterOfSubCategory sets it, to FILTER_ORIGINAL.
     */
    public int filterIndex = INT_VALUE_NOT_INITIALIZED;
    /**
     * Sort key for compareTo, filled from the priority entry of filterInfo.plist. A value of -1 or
     * an empty thumbFilePath is how initFilterParamsIfNeed and isFullyInitialized tell that this
     * plist still has to be read.
     */
    public Integer weight = INT_VALUE_NOT_INITIALIZED;
    public String thumbFilePath;
    /**
     * Set to the number of effect entries in the first FilterConfig on load; a value above 1
     * enables rotation in getCurrentInnerFilterIndex.
     */
    public int maxInnerFilterCount = DEFAULT_INNER_FILTER_COUNT; // 最大滤镜个数

    public int vignetteType = DEFAULT_VIGNETTE_TYPE;
    public float vignetteAlpha = DEFAULT_VIGNETTE_ALPHA;
    public boolean doVignetteAfter = DEFAULT_DO_VIGNETTE_AFTER;
    /**
     * Alpha in percent captured right after the config loads and any positive suggested alpha is
     * applied; isFilterAlphaDifferentFromDefault compares the live alpha against it.
     */
    public int filterDefaultAlpha = DEFAULT_ALPHA;
    /**
     * 用户可调整的美颜强度
     */
    private AtomicInteger userAdjustableBeautyIntensity = new AtomicInteger(35);//加上个打底
    /**
     * 美颜实际的强度
     */
    private int actuallyUsedBeautyIntensity = -1;
    /**
     * 建议美颜强度
     */
    private int mSuggestedBeautyIntensity = INT_VALUE_NOT_INITIALIZED;
    /**
     * 建议滤镜强度
     */
    private int mSuggestedFilterAlpha = INT_VALUE_NOT_INITIALIZED;
    /**
     * Transient, so Java serialization skips it; a deserialized instance comes back with null,
     * which makes initFilterParamsIfNeed parse the plist again.
     */
    public transient List<FilterConfig> mtOnlineConfigList = null;
    /**
     * Must be set before updateFilterFieldsByFilterParams runs, because getFilterAlpha and the
     * beauty default both read it.
     */
    public transient FilterConfig mtOnlineConfig = null; // 事实上，FilterEntity现在默认都选用List<FilterConfig>中的第一个FilterConfig
    public boolean paramAdjustedByUser = false;    // 该滤镜参数是否被用户调节过

    /**
     * 当前该滤镜下设置的是哪个内部滤镜
     */
    private int currentInnerFilterIndex = 0;

    /**
     * True until the first getCurrentInnerFilterIndex call of any kind; only while it is true does
     * a video call pick a random inner filter instead of advancing.
     */
    private transient boolean mFirstApplied = true;

    /**
     * 原图滤镜的素材id：子分类id后接"000"
     */
    public static long generateOriginalFilterMaterialId(long subCategoryId) {
        // Concatenates digits rather than multiplying, e.g. 1010201 becomes 1010201000; a result
        // beyond the long range makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(String.valueOf(subCategoryId) + "000");
    }

    /**
     * Builds the original-image entry for a subcategory, with its id from
     * generateOriginalFilterMaterialId, the filter category and the used flag set.
     */
    public static FilterEntity generateOriginalFilterOfSubCategory(long subCategoryId, String name) {
        FilterEntity filterEntity = new FilterEntity();
        filterEntity.filterIndex = FILTER_ORIGINAL;
        filterEntity.setMaterialId(generateOriginalFilterMaterialId(subCategoryId));
        filterEntity.setCategoryId(Category.FILTER.getCategoryId());
        filterEntity.setSubCategoryId(subCategoryId);
        filterEntity.setMaterialName(name);
        filterEntity.setHasUsed(true);
        filterEntity.setTextBackgroundColor(Color.parseColor("#cccccc"));
        //区分普通分类和内置分类
        boolean buildIn = SubCategoryFilter.isBuiltInSubCategoryFilter(subCategoryId);
        // Entries outside built-in subcategories are marked online with download status 2, the
        // status initFilterParamsIfNeed requires before it loads anything for an online entry.
        filterEntity.setOnline(!buildIn);
        if (!buildIn) {
            filterEntity.setDownloadStatus(2);
        }
        return filterEntity;
    }

    /**
     * Picks the entry at currentInnerFilterIndex, but index 0 whenever there is exactly one entry;
     * an out-of-range index is caught and yields null, as does a missing config.
     */
    private FilterItemConfig getCurrentEffectDict() {
        FilterItemConfig effectDict = null;
        if (mtOnlineConfig != null && mtOnlineConfig.getEffectDicts() != null) {
            List<FilterItemConfig> configs = mtOnlineConfig.getEffectDicts();
            try {
                if (configs.size() == 1) {
                    effectDict = configs.get(0);
                } else if (configs.size() > 1) {
                    effectDict = configs.get(currentInnerFilterIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return effectDict;
    }

    /**
     * 初始化滤镜相关参数
     *
     * @return 是否确实初始化filter参数
     */
    private boolean initFilterParamsIfNeed() {
        // Online filters whose download status is not 2 are left untouched and report false.
        if (isOnline()) {
            if (getDownloadStatus() != 2) {
                return false;
            }
        }
        // This branch only parses filterConfig.plist and returns; filterInfo.plist is read by a
        // later call, once the list is set and weight or thumbnail is still missing.
        if (mtOnlineConfigList == null) {
            String filterInfoFilePath;
            String dir;
            if (isOnline()) {
                dir = getContentDir();
                filterInfoFilePath = dir + FILTER_CONFIG_NAME;
            } else {
                try{
                    // The directory passed to the parser has its last character removed, while the
                    // plist path keeps the full prefix; a null content dir throws here and the
                    // method returns false.
                    dir = getContentDir().substring(0, getContentDir().length() - 1);
                    filterInfoFilePath = getContentDir() + FILTER_CONFIG_NAME;
                }catch (Exception e){
                   e.printStackTrace();
                   Logger2.logThrowable(TAG,e);
                   return false;
                }

            }
            try {
                mtOnlineConfigList = FilterConfigParser.
                        loadDreamFilters(filterInfoFilePath, BaseApplication.getApplication().getAssets(), dir);
                //默认只取第一个方案
                mtOnlineConfig = mtOnlineConfigList.get(0);
                // Must follow the assignment of mtOnlineConfig, since the derived alpha and beauty
                // defaults read it.
                updateFilterFieldsByFilterParams();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.logThrowable(TAG, e);
                return false;
            }
        } else if (!(weight == INT_VALUE_NOT_INITIALIZED || TextUtils.isEmpty(thumbFilePath))) {
            return false;
        } else {
            updateFilterFieldsByFilterExtraInfo(this, getContentDir() + FILTER_EXTRA_INFO_FILE_NAME);
            return true;
        }
    }

    /**
     * 设置滤镜的强度
     */
    private void setFilterAlphaInner(int alpha) {
        // 强度固定的内部滤镜不做调节
        if (mtOnlineConfig != null) {
            // Null entries and fixed-alpha entries are skipped. The percent is stored as a
            // fraction, e.g. 70 becomes 0.7f, and because the entries are shared, every later
            // getFilterAlpha call sees the change.
            List<FilterItemConfig> itemConfigs = mtOnlineConfig.getEffectDicts();
            for (FilterItemConfig eachConfig : itemConfigs) {
                if (!isFixedFilterAlpha(eachConfig) && eachConfig != null) {
                    eachConfig.setFilterAlpha(alpha / 100.f);
                }
            }
        }
    }

    /**
     * Reads the first dictionary of a filterInfo.plist, resolved with the asset manager, and fills
     * weight from 'priority' and thumbFilePath from 'image'.
     */
    public static void updateFilterFieldsByFilterExtraInfo(FilterEntity filterEntity, String localPlistFilePath) {
        if (filterEntity == null || localPlistFilePath == null) {
            return;
        }
        MtePlistParser parser = new MtePlistParser();
        AssetManager am = BaseApplication.getApplication().getAssets();
        try {
            MteDict dict = (MteDict) parser.parse(localPlistFilePath, am).objectForIndex(0);
            String image = (String) dict.objectForKey(KEY_THUMBNAIL_FILE_NAME);
            String tmpW = (String) dict.objectForKey(KEY_PRIORITY);
            // An empty priority falls back to 20; a non-numeric one makes Integer.valueOf throw,
            // which is logged and leaves weight and thumbFilePath unchanged.
            if (!TextUtils.isEmpty(tmpW)) {
                filterEntity.weight = Integer.valueOf(tmpW);
            } else {
                filterEntity.weight = DEFAULT_WEIGHT;
            }
            // A missing image key falls back to 'thumbnail', so the path becomes the content dir
            // followed by 'thumbnail'.
            if (image == null) {
                image = DEFAULT_THUMB_NAME;
            }
            filterEntity.thumbFilePath = filterEntity.getContentDir() + image;
        } catch (Exception e) {
            Logger2.logThrowable(TAG, e);
        }
    }

    /*
     * 根据FilterConfig的参数更新FilterEntity的字段
     */
    private FilterEntity updateFilterFieldsByFilterParams() {
        if (mtOnlineConfigList != null) {
            try {
                // The count always comes from the first config, the same one kept in
                // mtOnlineConfig.
                maxInnerFilterCount = mtOnlineConfigList.get(0).getEffectDicts().size();

                // 有建议滤镜强度时，根据建议进行设置
                if (mSuggestedFilterAlpha > 0) {
                    // Only positive suggestions reach here; 0 or -1 keeps the alpha from the
                    // plist.
                    setFilterAlphaInner(mSuggestedFilterAlpha);
                }
                // Captured after the suggestion is applied, so a suggested alpha counts as the
                // default rather than as a user change.
                filterDefaultAlpha = getFilterAlpha();
                int defaultBeautyIntensity = mtOnlineConfig != null ? mtOnlineConfig.getBeautyIntensity() : 0;
                // With classification 5, the config's beauty intensity stays unless a non-negative
                // suggestion overrides it; otherwise the config value is dropped for the
                // suggestion or 0. Either way the starting 35 is replaced.
                if (ImgFeatureLauncher.fetchImageClassification() == 5) {
                    if (mSuggestedBeautyIntensity >= 0) {
                        defaultBeautyIntensity = mSuggestedBeautyIntensity;
                    }
                } else {
                    defaultBeautyIntensity = mSuggestedBeautyIntensity >= 0 ? mSuggestedBeautyIntensity : 0;
                }
                userAdjustableBeautyIntensity.set(defaultBeautyIntensity);
                try {
                    // A null DarkBlendConfig throws on this first access; the inner catch then
                    // leaves all three vignette fields at their defaults, while the alpha and
                    // beauty values set above stay.
                    String tmpImage = mtOnlineConfigList.get(0).getDarkBlendConfig().getImagePath();
                    // The type is read from the two characters before '.jpg', e.g. 'dark07.jpg'
                    // gives '07' and type 7; characters that do not parse are logged and type 13
                    // stays.
                    if (tmpImage != null && tmpImage.endsWith(".jpg")) {
                        try {
                            vignetteType =
                                    Integer.parseInt(tmpImage.substring(tmpImage.length() - 6, tmpImage.length() - 4));
                        } catch (Exception e) {
                            Logger2.logThrowable(TAG, e);
                        }
                    }
                    vignetteAlpha = mtOnlineConfigList.get(0).getDarkBlendConfig().getAlpha();

                    // Only a doAfter value of exactly 1 enables it.
                    doVignetteAfter = mtOnlineConfigList.get(0).getDarkBlendConfig().getDoAfter() == 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.logThrowable(TAG, e);
            }
        }
        return this;
    }

    /**
     * Stays -1 until setActuallyUsedBeautyIntensity is called; nothing in this class computes it.
     */
    public int getActuallyUsedBeautyIntensity() {
        return actuallyUsedBeautyIntensity;
    }

    /**
     * 获取当前该滤镜下应该设置的是哪个内部滤镜
     */
    public int getCurrentInnerFilterIndex(boolean isVideo) {
        // Photo calls return the stored index unchanged; only video calls move it.
        if (isVideo) {
            if (maxInnerFilterCount > 1) {
                if (mFirstApplied) {
                    // The first video application picks a random index in the range 0 to
                    // maxInnerFilterCount - 1.
                    currentInnerFilterIndex = new Random().nextInt(maxInnerFilterCount);
                    Logger2.debug(TAG, "generate random filter index: " + currentInnerFilterIndex);
                } else {
                    // Later video applications rotate, e.g. with 3 inner filters the index goes 2
                    // then 0.
                    currentInnerFilterIndex += 1;
                    if (currentInnerFilterIndex >= maxInnerFilterCount) {
                        currentInnerFilterIndex = currentInnerFilterIndex - maxInnerFilterCount;
                    }
                }
            } else {
                currentInnerFilterIndex = 0;
            }
        }
        // Cleared on every call, photo or video, so a photo call made first suppresses the random
        // pick for video.
        mFirstApplied = false;
        return currentInnerFilterIndex;
    }

    /**
     * 按下标获取效果字典
     *
     * @return 可能为null
     */
    public FilterItemConfig getEffectDict(int index) {
        // Null when no config is loaded or the index is out of range, since the exception is
        // caught.
        FilterItemConfig effectDict = null;
        if (mtOnlineConfig != null && mtOnlineConfig.getEffectDicts() != null) {
            List<FilterItemConfig> currentConfigs = mtOnlineConfig.getEffectDicts();

            if (currentConfigs != null) {
                try {
                    effectDict = currentConfigs.get(index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return effectDict;
    }

    /**
     * 获取滤镜当前的透明度，可能是默认的，可能是用户写入的
     */
    public int getFilterAlpha() {
        // Converts the stored fraction back to percent by truncation, e.g. 0.695f gives 69; with
        // no current entry it reports 70.
        FilterItemConfig eachConfig = getCurrentEffectDict();
        if (eachConfig != null) {
            return (int) (eachConfig.getFilterAlpha() * 100);
        }
        return DEFAULT_ALPHA;
    }

    /**
     * Falls back to 0 when no entry exists at the index; video and photo read separate fields of
     * the entry.
     */
    public int getFilterBlurSwitchType(boolean isVideo, int index) {
        FilterItemConfig effectDict = getEffectDict(index);
        if (effectDict != null) {
            return isVideo ? effectDict.getVideoBlurSwitchType() : effectDict.getBlurSwitchType();
        } else {
            return BLUR_DO_FOLLOW_SWITCH; // default 0
        }
    }

    /**
     * Reads the config's DarkBlendConfig, not an effect entry, and falls back to 0 when either is
     * missing.
     */
    public int getFilterVignetteSwitchType(boolean isVideo) {
        DarkBlendConfig darkBlendConfig = mtOnlineConfig != null ? mtOnlineConfig.getDarkBlendConfig() : null;
        if (darkBlendConfig != null) {
            return isVideo ? darkBlendConfig.getVideoSwitchType() : darkBlendConfig.getSwitchType();
        } else {
            return VIGNETTE_DO_FOLLOW_SWITCH;  //default
        }
    }

    public int getUserAdjustedBeautyIntensity() {
        return userAdjustableBeautyIntensity.intValue();
    }

    /**
     * 是否含有多个内部滤镜
     */
    public boolean hasMultipleInnerFilter() {
        return maxInnerFilterCount > 1;
    }


    /**
     * 初始化滤镜的参数
     *
     * @return 是否初始化成功
     */
    @Override
    public boolean initExtraFieldsIfNeed() {
        try {
            // Its result is ignored; readiness is judged by the expression below.
            initFilterParamsIfNeed();
            boolean isValid = ModuleDownloadManager.getInstance().isModuleReady(this);
            // && binds tighter than ||, so original-image and offline entries are ready outright,
            // while an online one needs its thumbnail file on disk and the module manager's
            // approval. Any exception yields false.
            return (filterIndex == FILTER_ORIGINAL || !isOnline() || FileUtils.fileExists(getThumbnailPath()) && isValid);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Before the config loads both sides are 70 and this is false; afterwards it turns true once
     * an alpha change moves away from the captured value.
     */
    public boolean isFilterAlphaDifferentFromDefault() {
        return filterDefaultAlpha != getFilterAlpha();
    }

    public boolean isFirstApply() {
        return mFirstApplied;
    }

    /**
     * Any positive fixed alpha marks the entry as fixed; a null entry is never fixed.
     */
    private boolean isFixedFilterAlpha(FilterItemConfig effectDict) {
        return effectDict != null && effectDict.getFixedAlpha() > 0;
    }

    public boolean isFixedFilterAlpha() {
        FilterItemConfig effectDict = getCurrentEffectDict();
        return isFixedFilterAlpha(effectDict);
    }

    /**
     * filter详细参数是否已经正常初始化过了
     */
    @Override
    public boolean isFullyInitialized() {
        // Requires both stages of initFilterParamsIfNeed: the parsed config list and the
        // filterInfo values.
        return mtOnlineConfigList != null && !(weight == INT_VALUE_NOT_INITIALIZED || TextUtils.isEmpty(thumbFilePath));
    }

    public void setActuallyUsedBeautyIntensity(int intensity) {
        actuallyUsedBeautyIntensity = intensity;
    }

    /**
     * 设置该FilterEntity的所有内部滤镜强度
     */
    public void setFilterAlphaByUser(int alpha) {
        // Ignored until the config is loaded, so an early call neither sets alpha nor marks the
        // filter as user-adjusted.
        if (mtOnlineConfigList != null) {
            if (!paramAdjustedByUser) {
                paramAdjustedByUser = true;
            }
            setFilterAlphaInner(alpha);
        }
    }

    public void setSuggestedBeautyIntensity(int intensity) {
        mSuggestedBeautyIntensity = intensity;
    }

    public void setSuggestedFilterAlpha(int filterAlpha) {
        // Applied at once if the config is already loaded and, when positive, applied again on
        // load by updateFilterFieldsByFilterParams.
        mSuggestedFilterAlpha = filterAlpha;
        setFilterAlphaInner(mSuggestedFilterAlpha);
    }

    /**
     * Unlike userAdjustBeautyIntensity, this does not mark the filter as user-adjusted, and a
     * later config load overwrites it.
     */
    public void setUserAdjustableBeautyIntensity(int intensity) {
        userAdjustableBeautyIntensity.set(intensity);
    }

    public void userAdjustBeautyIntensity(int intensity) {
        if (!paramAdjustedByUser) {
            paramAdjustedByUser = true;
        }

        userAdjustableBeautyIntensity.set(intensity);
    }

    /**
     * Orders by weight ascending, so an unread weight of -1 sorts before any parsed one.
     */
    @Override
    public int compareTo(@NonNull FilterEntity another) {
        // Ties return 0, so filters with equal weight keep their relative order on a stable sort.
        int compare = weight.compareTo(another.weight);
        if (compare == 0) {
            return 0;
        } else {
            return compare;
        }
    }
}

/*
 * Describes one filter sub-category row, mapped to a database table and to interface fields
 * through the annotations, and keeps a beauty intensity shared with the FilterEntity materials it
 * holds. setSubCategoryId picks the starting intensity. The two suggestion setters push a
 * suggested intensity or alpha to each FilterEntity in getMaterials(), and reprocessMaterialData
 * copies the current intensity into the materials and, for the fresh category, prepends a cached
 * original-image filter. The static map and helpers answer which sub-category ids are built in and
 * which drawable they use as thumbnail.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import androidx.annotation.Keep;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import db.meta.ColumnMeta;
import db.meta.TableMeta;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 滤镜数据类
 */
@TableMeta(name = "FILTER_CATEGORY", simpleName = "FC", version = 25)
@Keep
public class SubCategoryFilter extends SubCategoryEntity {

    /**
     * Same value as FILTER_CATEGORY_ID__FRESH, so the default sub-category is the fresh one.
     */
    public static final long DEFAULT_SUBCATEGORY_ID = 1010201;
    public static final int DEFAULT_BEAUTY_INTENSITY = 35;

    /**
     * setSubCategoryId gives the fresh sub-category this intensity and every other id
     * DEFAULT_BEAUTY_INTENSITY.
     */
    public static final int BEAUTY_INTENSITY_FOR_SKIN_CARE = 50;

    public static final long FILTER_CATEGORY_ID__FRESH = 1010201;//内置列表分类
    public static final long FILTER_CATEGORY_ID__LOMO = 1010202;//内置列表分类
    public static final long FILTER_CATEGORY_ID__ART = 1010203;//内置列表分类
    public static final long FILTER_CATEGORY_ID_FIRST = FILTER_CATEGORY_ID__FRESH;//分类列表第一行

    public static final String COLUMN_FILTER_TYPE = "FILTER_TYPE";
    public static final String COLUMN_FILTER_MAX_ID = "FILTER_MAX_ID";
    public static final String COLUMN_DETAIL_IMAGE_URL = "DETAIL_IMAGE_URL";
    public static final String COLUMN_FILTER_CLASSIFY = "FILTER_CLASSIFY";
    public static final String COLUMN_SUB_CATEGORY_ID = "SUB_CATEGORY_ID";

    @ColumnMeta(columnName = COLUMN_FILTER_CLASSIFY, defaultValue = "0", interfaceName = "classify", version = 40)
    private Integer classify;

    @ColumnMeta(columnName = COLUMN_FILTER_MAX_ID, interfaceName = "max_id")
    private Long maxId;

    @ColumnMeta(columnName = COLUMN_FILTER_TYPE, defaultValue = "1", interfaceName = "type")
    private Integer type;

    @ColumnMeta(columnName = COLUMN_DETAIL_IMAGE_URL, interfaceName = "inner_pic")
    private String detailImageUrl;

    /**
     * Together with subCategoryId this forms the composite primary key of the row, since both
     * columns are marked primaryKey.
     */
    @ColumnMeta(columnName = "CATEGORY_ID", interfaceName = "category_id", primaryKey = true)
    public Long categoryId;

    @ColumnMeta(columnName = COLUMN_SUB_CATEGORY_ID, primaryKey = true, interfaceName = "sub_category_id")
    private Long subCategoryId;

    /**
     * Starts at 35. setSubCategoryId overwrites it, and reprocessMaterialData hands its current
     * value to each material.
     */
    public AtomicInteger beautyIntensity = new AtomicInteger(DEFAULT_BEAUTY_INTENSITY);

    /**
     * 记录当前列表首位插入的原图滤镜
     */
    private FilterEntity originalFilter;

    /**
     * 记录是否调用过 {@link #setBeautyIntensityOnSuggestion(int, boolean)}
     */
    private boolean mSuggestedBeautyIntensitySet = false;

    /**
     * 记录是否调用过 {@link #setFilterAlphaOnSuggestion(int, boolean)}
     */
    private boolean mSuggestedFilterAlphaSet = false;

    /**
     * Maps each built-in sub-category id to its thumbnail drawable; the static block below gives
     * all three ids the same resource.
     */
    private static HashMap<Long, Integer> sLocalFilterCategoriesOriginalThumb=new HashMap<Long, Integer>();
    static{
        int filterCategoryThumb= R.drawable.retouch_filter_category_fresh;
        sLocalFilterCategoriesOriginalThumb.put(FILTER_CATEGORY_ID__FRESH,filterCategoryThumb);
        sLocalFilterCategoriesOriginalThumb.put(FILTER_CATEGORY_ID__LOMO,filterCategoryThumb);
        sLocalFilterCategoriesOriginalThumb.put(FILTER_CATEGORY_ID__ART, filterCategoryThumb);
    }

    /**
     * Looks the id up in the map and returns -1 when absent, e.g. 1010202 gives the fresh drawable
     * while 1010204 gives -1.
     */
    public static int getOriginalThumbResId(long category_id){
        int originalThumbResId=-1;
        Integer resId = sLocalFilterCategoriesOriginalThumb.get(category_id);
        if (resId!=null){
            originalThumbResId=resId;
        }
        return originalThumbResId;
    }

    public int getClassify() {
        return classify;
    }

    public String getDetailImageUrl() {
        return detailImageUrl;
    }

    /**
     * A null maxId reads as 0; getType does the same for a null type.
     */
    public long getMaxId() {
        return maxId == null ? 0 : maxId;
    }

    public int getType() {
        return type == null ? 0 : type;
    }

    @Override
    public void reprocessMaterialData(int scene) {
        super.reprocessMaterialData(scene);
        // Only scene 64, named isFollowCamera, takes this path; other scenes get only the base
        // class processing.
        boolean isFollowCamera = (scene == 64);
        if (isFollowCamera && getMaterials().size() > 0) {
            // Each material is cast to FilterEntity, so this branch expects the list to hold only
            // filters.
            for (MaterialEntity material : getMaterials()) {
                FilterEntity filterMat = (FilterEntity) material;
                filterMat.setUserAdjustableBeautyIntensity(beautyIntensity.intValue());
            }

            //在首位加上原图滤镜
            FilterEntity temp = (FilterEntity) getMaterials().get(0);
            // The original-image entry is added only when the head material's filterIndex is
            // non-zero and it belongs to the fresh sub-category.
            if (temp.filterIndex != 0 && temp.getSubCategoryId() == FILTER_CATEGORY_ID__FRESH) {
                // Built once and kept in originalFilter, so later calls insert the same object; it
                // is added after the loop above and so does not receive the beauty intensity here.
                if (originalFilter == null) {
                    originalFilter = FilterEntity.generateOriginalFilterOfSubCategory(temp.getSubCategoryId(), BaseApplication.getApplication().getString(R.string.feedback_original_image));
                    originalFilter.setPreviewUrl(getPreviewUrl());
                    originalFilter.setMaterialType(3);
                }
                getMaterials().add(0, originalFilter);
            }
        }
    }

    /**
     * 设置建议的美肤程度，并同步到该分类下的各滤镜素材。
     *
     * @param beautyIntensity 建议的美肤程度
     * @param editable        为 true 时即使已设置过也重新设置
     */
    public void setBeautyIntensityOnSuggestion(int beautyIntensity, boolean editable) {
        // With editable false only the first call takes effect: (60, false) sets 60, a later (40,
        // false) is ignored, and (40, true) sets 40.
        if (mSuggestedBeautyIntensitySet == false || editable) {
            this.beautyIntensity.set(beautyIntensity);
            List<MaterialEntity> list = getMaterials();
            // The intensity field is updated even when there are no materials yet, and the flag
            // below is still set.
            if (list != null) {
                for (MaterialEntity materialEntity : list) {
                    // Non-filter materials are skipped here, unlike reprocessMaterialData, which
                    // casts every entry.
                    if (materialEntity instanceof FilterEntity) {
                        FilterEntity filterEntity = (FilterEntity) materialEntity;
                        filterEntity.setUserAdjustableBeautyIntensity(beautyIntensity);
                        filterEntity.setSuggestedBeautyIntensity(beautyIntensity);
                    }
                }
            }
            mSuggestedBeautyIntensitySet = true;
        }
    }

    public void setClassify(int classify) {
        this.classify = classify;
    }

    public void setDetailImageUrl(String detailImageUrl) {
        this.detailImageUrl = detailImageUrl;
    }

    /**
     * 设置建议的滤镜透明度，并同步到该分类下的各滤镜素材。
     *
     * @param alpha    建议的滤镜透明度
     * @param editable 为 true 时即使已设置过也重新设置
     */
    public void setFilterAlphaOnSuggestion(int alpha, boolean editable) {
        // Same once-only rule as the beauty setter; the alpha is not stored on this object, only
        // on the FilterEntity materials present at the time of the call.
        if (mSuggestedFilterAlphaSet == false || editable) {
            List<MaterialEntity> list = getMaterials();
            if (list != null) {
                for (MaterialEntity materialEntity : list) {
                    if (materialEntity instanceof FilterEntity) {
                        FilterEntity filterEntity = (FilterEntity) materialEntity;
                        filterEntity.setSuggestedFilterAlpha(alpha);
                    }
                }
            }
            mSuggestedFilterAlphaSet = true;
        }
    }

    public void setMaxId(long maxId) {
        this.maxId = maxId;
    }

    @Override
    public void setSubCategoryId(long subCategoryId) {
        // Runs the base setter first, then resets beautyIntensity by id, discarding any value set
        // earlier: 1010201 gives 50 and 1010203 gives 35.
        super.setSubCategoryId(subCategoryId);
        if (subCategoryId == SubCategoryFilter.FILTER_CATEGORY_ID__FRESH) {
            beautyIntensity.set(BEAUTY_INTENSITY_FOR_SKIN_CARE);
        } else {
            beautyIntensity.set(DEFAULT_BEAUTY_INTENSITY);
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * True exactly for the three built-in ids that also appear in the thumbnail map.
     */
    public static boolean isBuiltInSubCategoryFilter(long subCategoryId) {
        return subCategoryId == FILTER_CATEGORY_ID__FRESH || subCategoryId == FILTER_CATEGORY_ID__LOMO
            || subCategoryId == FILTER_CATEGORY_ID__ART;
    }
}

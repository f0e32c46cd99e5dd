/*
 * Holds one sub-category of camera filter materials and keeps two lists: sourceMaterials, which
 * holds everything the category owns, and getMaterials(), the filtered working list.
 * getPrepareSortList turns sourceMaterials into TouchItems that each carry a checked flag.
 * processSortList writes those flags back into sourceMaterials and into CameraSettings, then calls
 * reprocessMaterialData. reprocessMaterialData(int) rebuilds the filtered list from the source
 * list. The two suggestion setters push an alpha to each CameraSticker in the filtered list, once
 * only unless told to overwrite.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.renvozo.library.uxkit.util.codingUtil.StringUtils;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SortCategory;
import com.renvozo.meitupic.meltenor.core.baseentities.TouchItem;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.selector.DownloadStatusFilter;

import app.camera.settings.CameraSettings;
import app.material.AddressableMaterial;
import db.meta.ColumnMeta;
import db.meta.TableMeta;
import logging.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 分组名：高级滤镜
 */
@TableMeta(name = "UNIVERSAL_FILTER_CATEGORY", simpleName = "UFC", version = 58)
@Keep
public class SubCategoryAdvancedCameraFilter extends InsertPositionSubCategory {
    public static final String COLUMN_SUB_CATEGORY_ID = "SUB_CATEGORY_ID";
    @ColumnMeta(columnName = "CATEGORY_ID", primaryKey = true, interfaceName = "category_id")
    public Long categoryId;
    @ColumnMeta(columnName = "SUB_CATEGORY_ID", primaryKey = true, interfaceName = "sub_category_id")
    private Long subCategoryId;
    @ColumnMeta(columnName = COLUMN_FILTER_MAX_ID, interfaceName = "max_id")
    private Long maxId;
    public static final String COLUMN_FILTER_TYPE = "FILTER_TYPE";
    @ColumnMeta(columnName = COLUMN_FILTER_TYPE, interfaceName = "type", defaultValue = "1")
    private Integer type;
    public static final String COLUMN_FILTER_CLASSIFY = "FILTER_CLASSIFY";
    @ColumnMeta(columnName = "FILTER_CLASSIFY", version = 58, interfaceName = "classify", defaultValue = "0")
    private Integer classify;
    public static final String COLUMN_FILTER_MAX_ID = "FILTER_MAX_ID";
    public static final String COLUMN_DETAIL_IMAGE_URL = "DETAIL_IMAGE_URL";
    @ColumnMeta(columnName = "DETAIL_IMAGE_URL", interfaceName = "inner_pic")
    private String detailImageUrl;

    /**
     * Scans the filtered materials for code names that start with a letter from CODE_NAME_PREFIX
     * and end in a decimal number, and returns the names with the smallest and largest number.
     * Returns null for an empty list or on any exception, such as a material that is not a
     * CameraSticker or a number too large for an int. If no name qualifies, it returns two nulls.
     */
    @Nullable
    public String[] getLiteralMaxMinNumberedCodeName() {
        List<MaterialEntity> materials = getMaterials();//根据codeName的编号返回 element0最小值，element1最大值
        if (materials.isEmpty()) {
            return null;
        }
        try {
            String minCodeName = null;
            String maxCodeName = null;
            for (MaterialEntity set : materials) {
                String codeName = ((CameraSticker) set).getCodeName();
                if (!TextUtils.isEmpty(codeName) && codeName.length() >= 2) {
                    final String prefix = codeName.substring(0, 1);
                    String numberPart;
                    // The second character decides where the number starts: "M12" gives "12", and
                    // "VA7" skips the A to give "7". Given "M3", "T10" and "VA7", the result is
                    // {"M3", "T10"}.
                    if (StringUtils.isDigits(codeName.substring(1, 2))) {
                        numberPart = codeName.substring(1);
                    } else {
                        numberPart = codeName.substring(2);
                    }
                    if (CODE_NAME_PREFIX.contains(prefix) && StringUtils.isDigits(numberPart)) {
                        int num = Integer.valueOf(numberPart);
                        // The current min and max are kept as names, so their numbers are parsed
                        // again the same way on every comparison. The strict > and < comparisons
                        // keep the earlier name on a tie.
                        if (minCodeName == null) {
                            minCodeName = codeName;
                        } else {
                            String minNum;
                            if (StringUtils.isDigits(minCodeName.substring(1, 2))) {
                                minNum = minCodeName.substring(1);
                            } else {
                                minNum = minCodeName.substring(2);
                            }
                            if (Integer.valueOf(minNum) > num) {
                                minCodeName = codeName;
                            }
                        }

                        if (maxCodeName == null) {
                            maxCodeName = codeName;
                        } else {
                            String maxNum;
                            if (StringUtils.isDigits(maxCodeName.substring(1, 2))) {
                                maxNum = maxCodeName.substring(1);
                            } else {
                                maxNum = maxCodeName.substring(2);
                            }
                            if (Integer.valueOf(maxNum) < num) {
                                maxCodeName = codeName;
                            }
                        }
                    }
                }
            }
            return new String[] {minCodeName, maxCodeName};
        } catch (Exception e) {
            Logger2.error(TAG, e);
            return null;
        }
    }
    private static final String TAG = "SubCategoryAdvancedCameraFilter";
    /**
     * Only code names that begin with one of these letters take part in the min/max scan.
     */
    private static final List<String> CODE_NAME_PREFIX = new ArrayList<>(Arrays.asList("M", "T", "V", "S"));

    /**
     * Like getType and getMaxId, this falls back to 0 when classify is not set.
     */
    public int getClassify() {
        return classify == null ? 0 : classify;
    }

    public String getDetailImageUrl() {
        return detailImageUrl;
    }

    public long getMaxId() {
        return maxId == null ? 0 : maxId;
    }

    @Override
    protected int getInsertBuildInLocation() {
        return Integer.MAX_VALUE;
    }

    /**
     * Builds one TouchItem for each CameraSticker in sourceMaterials, in source order. Material
     * 2007601000L and entries with download status -1 are left out entirely. Each item is built-in
     * when not online and downloaded when online with status 2.
     */
    @Override
    public synchronized SortCategory getPrepareSortList() {
        SortCategory sortCategory = new SortCategory(getSubCategoryId(), getOnlineSort(), getName());

        // When nothing is downloaded, every item passes the check below, as in
        // reprocessMaterialData.
        boolean isAllUndownloaded = DownloadStatusFilter.isAllUndownloaded(sourceMaterials, this);

        for (MaterialEntity materialEntity : sourceMaterials) {
            if (materialEntity instanceof CameraSticker && materialEntity.getMaterialId() != 2007601000L &&
                    materialEntity.getDownloadStatus() != -1) {
                boolean isChecked = !materialEntity.isUserDismiss();

                // A status of 1 with a non-positive material status id also unchecks the item, the
                // same rule reprocessMaterialData uses to hide materials.
                if (materialEntity.getStatus() == 1 && materialEntity.getMaterialStatusId() <= 0) {
                    isChecked = false;
                }

                // Unless nothing is downloaded, only built-in, downloaded (status 2) or type-0
                // materials become items. This matches the filter in reprocessMaterialData.
                if (isAllUndownloaded || (!materialEntity.isOnline() ||
                        materialEntity.getDownloadStatus() == 2 ||
                        materialEntity.getMaterialType() == 0)) {
                    sortCategory.items.add(
                            new TouchItem(materialEntity.getMaterialId(),
                                    ((CameraSticker)materialEntity).getCodeName(),
                                    isChecked,
                                    !materialEntity.isOnline(),
                                    materialEntity.isOnline() && materialEntity.getDownloadStatus() == 2,
                                    materialEntity.getSupportScope()));
                }
            }
        }

        return sortCategory;
    }

    public int getType() {
        return type == null ? 0 : type;
    }

    private boolean mSuggestedFilterAlphaSet = false;
    private boolean mSuggestedBeautyAlphaSet = false;

    /**
     * Applies an edited SortCategory, visiting its items from last to first. Each item updates the
     * five category filter settings and the meihua setting in CameraSettings, and its checked
     * state is copied back onto the matching source material. After the loop, the saved meihua
     * preference is redirected if its material was hidden, and the filtered list is rebuilt.
     */
    @Override
    public synchronized void processSortList(SortCategory sortCategory) {
        // 获取当前保存的美灰滤镜id
        long latestMeihuaId = CameraSettings.meihuaFilter.getLoadedValue().dataAddress;
        List<Long> filterIds = new ArrayList<>();
        for (int i = sortCategory.items.size() - 1; i >= 0; i--) {
            TouchItem item = sortCategory.items.get(i);

            // An unchecked item resets at most one category setting to the default material: the
            // first, in the order figure, animal, food, scenery, other, whose loaded id matches.
            if (!item.isChecked) {
                if (CameraSettings.figureFilter.getLoadedValue().dataAddress == item.id) {
                    CameraSettings.figureFilter.setValue(CameraSettings.defaultMaterial, false);
                } else if (CameraSettings.animalFilter.getLoadedValue().dataAddress == item.id) {
                    CameraSettings.animalFilter.setValue(CameraSettings.defaultMaterial, false);
                } else if (CameraSettings.foodFilter.getLoadedValue().dataAddress == item.id) {
                    CameraSettings.foodFilter.setValue(CameraSettings.defaultMaterial, false);
                } else if (CameraSettings.sceneryFilter.getLoadedValue().dataAddress == item.id) {
                    CameraSettings.sceneryFilter.setValue(CameraSettings.defaultMaterial, false);
                } else if (CameraSettings.otherFilter.getLoadedValue().dataAddress == item.id) {
                    CameraSettings.otherFilter.setValue(CameraSettings.defaultMaterial, false);
                }
                // Each unchecked id is collected so that the meihua preference check after the
                // loop can tell whether its target was hidden.
                filterIds.add(item.id);

                if (item.id == latestMeihuaId) {
                    // The hidden current meihua filter is replaced by one of two fixed materials.
                    // An id of 20076051317L switches to 2007601000L, and any other id switches to
                    // 20076051317L, so the replacement is never the id just hidden. The last
                    // filter alpha is then reset to -1.
                    boolean shouldRevert = latestMeihuaId == 20076051317L;
                    CameraSettings.meihuaFilter.setValue(new AddressableMaterial(
                            Category.CAMERA_ADVANCED_FILTER_M.getCategoryId(),
                            shouldRevert ? 2007601L:2007605L,
                            shouldRevert ? 2007601000L:20076051317L,
                            0
                    ), false);
                    CameraSettings.lastFilterAlpha.set(-1);
                }
            } else {
                // A checked item whose id equals one of these five fixed ids sets the matching
                // category setting to that category's material; other checked ids change no
                // setting.
                final long fixedCategoryIdFigureFilter = 20076291633L;
                final long fixedCategoryIdAnimalFilter = 20076051068L;
                final long fixedCategoryIdFoodFilter = 2008607569L;
                final long fixedCategoryIdSceneryFilter = 2008607977L;
                final long fixedCategoryIdOtherFilter = 20076291628L;

                if (item.id == fixedCategoryIdFigureFilter) {
                    CameraSettings.figureFilter.setValue(CameraSettings.figureMaterial, false);
                } else if (item.id == fixedCategoryIdAnimalFilter) {
                    CameraSettings.animalFilter.setValue(CameraSettings.animalMaterial, false);
                } else if (item.id == fixedCategoryIdFoodFilter) {
                    CameraSettings.foodFilter.setValue(CameraSettings.foodMaterial, false);
                } else if (item.id == fixedCategoryIdSceneryFilter) {
                    CameraSettings.sceneryFilter.setValue(CameraSettings.sceneryMaterial, false);
                } else if (item.id == fixedCategoryIdOtherFilter) {
                    CameraSettings.otherFilter.setValue(CameraSettings.otherMaterial, false);
                }
            }

            // Copies the edit onto the first source material with the same id. Its status id
            // becomes the item id, and its dismiss flag mirrors the unchecked state; the
            // visibility checks in getPrepareSortList and reprocessMaterialData both read these
            // fields.
            for (int j = 0; j < sourceMaterials.size(); j++) {
                MaterialEntity materialEntity = sourceMaterials.get(j);
                if (materialEntity.getMaterialId() == item.id) {
                    materialEntity.setMaterialStatusId(item.id);
                    materialEntity.setUserDismiss(!item.isChecked);
                    break;
                }
            }
        }

        //如果美灰滤镜id被隐藏，则改为默认美灰滤镜，如果默认的也被隐藏，则改为固定的素材
        if(filterIds.contains(CameraSettings.meihuaFilterPref.getLoadedValue().dataAddress)){
            // The check uses only the ids collected in this call, so a material hidden in an
            // earlier call does not trigger the fallback.
            boolean invalid = filterIds.contains(CameraSettings.defaultMeihuaPref.getLoadedValue().dataAddress);
            CameraSettings.meihuaFilterPref.setWithoutSaveFlag(
                    new AddressableMaterial(
                            Category.CAMERA_ADVANCED_FILTER_M.getCategoryId(),
                            invalid ? 2007601L:CameraSettings.defaultMeihuaPref.getLoadedValue().indexAddress,
                            invalid ? 2007601000L:CameraSettings.defaultMeihuaPref.getLoadedValue().dataAddress,
                            0), true);
        }

        // Runs last so that the rebuild sees the dismiss flags and status ids written in the loop
        // above.
        reprocessMaterialData();
    }

    @Override
    public synchronized void reprocessMaterialData(int filterType) {
        final boolean notDisplayNotLogin = filterType != 64;
        getMaterials().clear();

        if (!notDisplayNotLogin && shouldReprocessMaterialsAccordingToMaterialType()) {
            int add = 0;
            // Moves materials that are not online to the front and keeps their relative order.
            // Since add never exceeds i, removing at i and inserting at add leaves the entries not
            // yet visited at their indices. [A online, B local, C online, D local] becomes [B, D,
            // A, C]. This reorders sourceMaterials itself, not just the filtered copy.
            for (int i = 0; i < sourceMaterials.size(); i++) {
                MaterialEntity curMaterialEntity = sourceMaterials.get(i);
                if (!curMaterialEntity.isOnline()) {
                    sourceMaterials.remove(i);
                    sourceMaterials.add(add, curMaterialEntity);
                    add = add + 1;
                }
            }

            boolean isAllUndownloaded = DownloadStatusFilter.isAllUndownloaded(sourceMaterials, this);

            // When nothing is downloaded, every material is added without initExtraFieldsIfNeed;
            // otherwise only the kept materials are initialised before being added.
            for (MaterialEntity materialEntity : sourceMaterials) {
                if (isAllUndownloaded) {
                    getMaterials().add(materialEntity);
                } else if (!materialEntity.isOnline() ||
                        materialEntity.getDownloadStatus() == 2 ||
                        materialEntity.getMaterialType() == 0) {
                    materialEntity.initExtraFieldsIfNeed();
                    getMaterials().add(materialEntity);
                }
            }

            //移除隐藏或被用户取消显示的素材
            Iterator<MaterialEntity> iterator = getMaterials().iterator();
            // The hiding rules also apply when nothing is downloaded, so dismissed materials and
            // those with status -1 are still removed.
            while (iterator.hasNext()) {
                MaterialEntity materialEntity = iterator.next();
                if (materialEntity.getDownloadStatus() == -1 ||
                        materialEntity.isUserDismiss() ||
                        (materialEntity.getStatus() == 1 && materialEntity.getMaterialStatusId() <= 0)) {
                    iterator.remove();
                }
            }
        } else {
            getMaterials().addAll(sourceMaterials);
        }
    }

    /**
     * Initialises each CameraSticker in getMaterials(), then gives it the suggested beauty alpha
     * and the from-self flag. After the first call, the flag blocks later calls unless
     * overwriteSuggestion is true. The flag is set even when the list is null, so materials
     * outside the filtered list at that moment do not receive this value.
     */
    public void setBeautyIntensityOnSuggestion(int beautyAlphaOnSuggestion, boolean overwriteSuggestion, boolean isFromSelf) {
        if (mSuggestedBeautyAlphaSet && !overwriteSuggestion) {
            return;
        }

        List<MaterialEntity> materialList = getMaterials();
        if (materialList != null) {
            for (MaterialEntity material : materialList) {
                if (material instanceof CameraSticker) {
                    CameraSticker advancedFilterMaterial = (CameraSticker) material;
                    advancedFilterMaterial.initExtraFieldsIfNeed();
                    advancedFilterMaterial.setFromBeauty(isFromSelf);
                    advancedFilterMaterial.setSuggestedBeautyAlpha(beautyAlphaOnSuggestion);
                }
            }
        }

        mSuggestedBeautyAlphaSet = true;
    }

    public void setClassify(int classify) {
        this.classify = classify;
    }

    public void setDetailImageUrl(String detailImageUrl) {
        this.detailImageUrl = detailImageUrl;
    }

    /**
     * Follows the same once-only rule as setBeautyIntensityOnSuggestion but with its own flag, so
     * a filter suggestion does not block a beauty suggestion, nor the reverse.
     */
    public void setFilterAlphaOnSuggestion(int intensity, boolean overwriteSuggestion, boolean isFromSelf) {
        if (!mSuggestedFilterAlphaSet || overwriteSuggestion) {
            List<MaterialEntity> materialList = getMaterials();
            if (materialList != null) {
                for (MaterialEntity material : materialList) {
                    if (material instanceof CameraSticker) {
                        CameraSticker advancedFilterMaterial = (CameraSticker) material;
                        advancedFilterMaterial.initExtraFieldsIfNeed();
                        advancedFilterMaterial.setFromBeauty(isFromSelf);
                        advancedFilterMaterial.setSuggestedFilterAlpha(intensity);
                    }
                }
            }

            mSuggestedFilterAlphaSet = true;
        }
    }

    public void setMaxId(long maxId) {
        this.maxId = maxId;
    }

    public void setType(int type) {
        this.type = type;
    }
}

/*
 * Presents one subcategory as a single material entity: the id getters return subcategory values,
 * and the download progress is the average of the member materials' progress. The constructor
 * seeds a progress entry of zero per material; each onMaterialItemChanged call for a member swaps
 * the updated entity into the subcategory list, stores its progress and recomputes the
 * collection's progress and status.
 */
package com.renvozo.meitupic.meltenor.selector;

import androidx.annotation.NonNull;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;

import java.util.HashMap;
import java.util.List;

/**
 * 素材集合门面. 聚合多个素材.
 */
public class MaterialCollectionFacade extends MaterialEntity {
    private static final String TAG = "MaterialCollectionFacade";

    /**
     * 素材
     */
    @NonNull
    private SubCategoryEntity mSubCategoryEntity;
    private boolean mEnabled = true;

    /**
     * Keyed by material id, so materials sharing an id count once in the average.
     */
    private HashMap<Long, Integer> mMaterialsDownloadProgresses = new HashMap<>();

    public MaterialCollectionFacade(@NonNull SubCategoryEntity subCategoryEntity) {
        mSubCategoryEntity = subCategoryEntity;
        for (MaterialEntity material : subCategoryEntity.getMaterials()) {
            mMaterialsDownloadProgresses.put(material.getMaterialId(), 0);
        }
    }

    /**
     * 更新集合素材的下载状态
     */
    private void updateCollectionDownloadStatus() {
        int size = mMaterialsDownloadProgresses.size();
        float totalProgress = 0.f;
        for (Integer progress : mMaterialsDownloadProgresses.values()) {
            totalProgress += progress;
        }
        // With members at 100, 50 and 0 the average is 50, giving progress 50 and status 1; all at
        // 100 gives status 2. An empty map divides zero by zero, giving NaN, which casts to 0 and
        // fails the greater-than-zero test, so status is 0.
        float avgProgress = totalProgress / size;
        setDownloadProgress((int) avgProgress);
        if ((int) avgProgress >= 100) {
            setDownloadStatus(2);
        } else {
            setDownloadStatus(avgProgress > 0.f ? 1 : 0);
        }
    }

    /**
     * 判断是否包含指定的素材
     *
     * @return true:包含
     */
    public boolean containMaterial(@NonNull MaterialEntity materialEntity) {
        return mSubCategoryEntity.getMaterials().contains(materialEntity);
    }

    @Override
    public long getCategoryId() {
        return mSubCategoryEntity.getCategoryId();
    }

    /**
     * Returns the subcategory id, the same value as getSubCategoryId.
     */
    @Override
    public long getMaterialId() {
        return mSubCategoryEntity.getSubCategoryId();
    }

    @Override
    public String getMaterialName() {
        return mSubCategoryEntity.getName();
    }

    @NonNull
    public SubCategoryEntity getSubCategoryEntity() {
        return mSubCategoryEntity;
    }

    @Override
    public long getSubCategoryId() {
        return mSubCategoryEntity.getSubCategoryId();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * 快照跟踪素材项的变化，有依赖素材项刷新时，触发门面的更新
     *
     * @param materialEntity item改变结果
     * @return 是否应刷新UI
     */
    public boolean onMaterialItemChanged(@NonNull MaterialEntity materialEntity) {
        long materialId = materialEntity.getMaterialId();

        List<MaterialEntity> materialEntities = mSubCategoryEntity.getMaterials();
        // Both checks must hold: the id must be tracked and the list must hold an equal entity,
        // whose first occurrence is replaced by the new instance.
        if (mMaterialsDownloadProgresses.containsKey(materialId) && materialEntities.contains(materialEntity)) {
            materialEntities.set(materialEntities.indexOf(materialEntity), materialEntity);
            mMaterialsDownloadProgresses.put(materialId, materialEntity.getDownloadProgress());
            updateCollectionDownloadStatus();
            return true;
        }

        return false;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}

/*
 * Forces field initialization on lookups and material updates on download updates, whatever the
 * caller passes, and falls back to sourceMaterials when materials is empty, which also changes the
 * list that getInsertPosition scans.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import java.util.List;

import app.material.MaterialLocation;

/**
 * 强制更新的SubCategory
 */
public class SubCategoryForcedUpdate extends InsertPositionSubCategory {
    @Override
    public MaterialEntity getMaterialEntity(long materialId, boolean initFieldsIfNeed) {
        return super.getMaterialEntity(materialId, true);
    }

    @Override
    public List<MaterialEntity> getMaterials() {
        return (materials.size() > 0) ? materials : sourceMaterials;
    }

    @Override
    public MaterialLocation updateDownloadEntity(boolean bUpdateMaterials, MaterialEntity entity) {
        return super.updateDownloadEntity(/*bUpdateMaterials*/true, entity);
    }

}

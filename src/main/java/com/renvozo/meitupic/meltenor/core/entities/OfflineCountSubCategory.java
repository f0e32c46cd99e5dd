/*
 * Sets the built-in insert location to the number of offline materials, and after base
 * reprocessing initializes extra fields on each non-null material.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

/**
 * 插入位置：非在线素材的数量
 */
public class OfflineCountSubCategory extends InsertPositionSubCategory {

    @Override
    protected int getInsertBuildInLocation() {
        // E.g. materials [offline, offline, online] give 2.
        int count = 0;
        for (MaterialEntity entity : getMaterials()) {
            if (!entity.isOnline()) {
                count += 1;
            }
        }
        return count;
    }

    @Override
    public void reprocessMaterialData(int laid) {
        super.reprocessMaterialData(laid);
        for (MaterialEntity entity : getMaterials()) {
            if (entity != null) {
                entity.initExtraFieldsIfNeed();
            }
        }
    }
}

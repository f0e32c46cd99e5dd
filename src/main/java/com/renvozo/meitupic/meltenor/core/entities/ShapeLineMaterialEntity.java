/*
 * Material entity that adds no fields of its own and keeps the inherited thumbnail path.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

/**
 * DESC：基型轮廓实体类
 */
public class ShapeLineMaterialEntity extends MaterialEntity {
    /**
     * 重写基类方法
     */
    @Override
    public String getThumbnailPath() {
        return super.getThumbnailPath();
    }

    @Override
    public boolean initExtraFieldsIfNeed() {
        // Returns true without doing any work, so its extra fields count as ready at once.
        return true;
    }
}

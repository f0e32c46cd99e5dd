/*
 * Chooses the index at which a material is inserted into this subcategory's list, by material
 * type. The first online entry of the same type fixes the position, adjusted for downloaded
 * entries when the type is 0. Otherwise the item goes after the last online entry of a related
 * type, and failing that to the inherited built-in location or -1.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;

public abstract class InsertPositionSubCategory extends SubCategoryEntity {

    /**
     * Only online entries take part; offline ones are skipped and record no position.
     */
    public int getInsertPosition(MaterialEntity entity) {
        int insertPos = -1;
        int pos1 = -1;
        int pos128 = -1;
        int pos0 = -1;
        int pos2 = -1;
        for (int i = 0; i < getMaterials().size(); i++) {
            MaterialEntity materialEntity = getMaterials().get(i);
            if (!materialEntity.isOnline()) continue;
            if (materialEntity.getMaterialType() == entity.getMaterialType()) {//先寻找同类型位置
                // For type 0 the result is the first online type-0 index plus the number of
                // downloaded (status 2) online type-0 entries listed before this material in
                // sourceMaterials; e.g. first type-0 at index 2 with two such entries ahead gives
                // 4.
                if (entity.getMaterialType() == 0) {
                    //依次排在已下载的同类型在线素材之后
                    for (MaterialEntity material : sourceMaterials) {
                        if (material.isOnline() && material.getMaterialType() == 0) {
                            if (material.getMaterialId() == entity.getMaterialId()) {
                                return i;
                            }
                            if (material.getDownloadStatus() == 2) {
                                i++;
                            }
                        }
                    }
                }
                return i;
            }
            //记录不同类型最后出现的位置
            final int type = materialEntity.getMaterialType();
            switch (type) {
                case 0:
                    pos0 = i;
                    break;
                case 1:
                    pos1 = i;
                    break;
                case 2:
                    pos2 = i;
                    break;
                case 128:
                    pos128 = i;
                    break;
            }
        }

        //没找到同类型条目
        switch (entity.getMaterialType()) {
            case 1:
                return (pos1 >= 0) ? pos1 + 1 : getMaterials().size();
            case 128:
                if (pos128 >= 0) {
                    return pos128 + 1;
                }
                //继续按类型2查找
            case 2:
                if (pos2 >= 0) {
                    return pos2 + 1;
                }
                //继续按类型0查找
            case 0:
                if (pos0 >= 0) {
                    return pos0 + 1;
                }
                break;
            default:
                break;
        }

        // The built-in location is used only when the list has at least that many items, else -1;
        // e.g. location 3 with two materials gives -1.
        return (getMaterials().size() >= getRealInsertBuildInLocation()) ? getRealInsertBuildInLocation() : insertPos;
    }
}

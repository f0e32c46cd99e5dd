/*
 * After base reprocessing, filters this subcategory's materials and reorders them. Entries
 * rejected by a reflective support check, plus one fixed id, are removed; then seven fixed ids are
 * moved one by one to indexes 0 through 6. The built-in insert location is 8.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.modularembellish.pen.util.ObvaVikUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import com.renvozo.debug.Logger;

/**
 * 用于处理美拍笔分类下数据
 */
public class SubCategoryObvaVik extends InsertPositionSubCategory {
    /**
     * Tag for the id and name log lines written in sortMaterialsByPriority.
     */
    private final String logTag = "SubCategoryObvaVik";

    /**
     * 移除分类下不支持的素材
     */
    private void removeUnsupportedMaterials() {
        // Removal goes through this iterator, so the list returned by getMaterials is changed
        // while being walked without a ConcurrentModificationException.
        Iterator<MaterialEntity> iterator = getMaterials().iterator();

        while (iterator.hasNext()) {
            MaterialEntity materialEntity = iterator.next();
            //初始化extra参数
            materialEntity.initExtraFieldsIfNeed();

            // Every item must be a ObvaVik. Any other type throws ClassCastException, which is
            // not caught here.
            if (!isPenSupported((ObvaVik) materialEntity)) {
                iterator.remove();
            } else if (materialEntity.getMaterialId() == 10149019L) {
                //移除指定id的素材
                iterator.remove();
            }
        }
    }

    /**
     * 根据指定的素材id，将其移动到素材列表中的指定位置
     */
    private void moveMaterialToIndex(List<MaterialEntity> list, long materialId, int targetIndex) {
        // Moves only the first match, and a missing id changes nothing. A targetIndex beyond the
        // list size after removal places the item at the end.
        for (int i = 0; i < list.size(); i++) {
            MaterialEntity temp = list.get(i);
            if (temp.getMaterialId() == materialId && i != targetIndex) {
                // Removing first shifts later items left; e.g. moving index 4 to 1 puts the item
                // at 1 and shifts the old indexes 1 to 3 up by one.
                list.remove(i);
                list.add(Math.min(targetIndex, list.size()), temp);
                break;
            }
        }
    }

    /**
     * 通过反射检查美拍笔是否被支持
     */
    private boolean isPenSupported(ObvaVik obvaVik) {
        try {
            int ignored = ObvaVikUtils.DEFAULT_INDEX;
            // Looks up a public static isObvaVikSupported(ObvaVik) and invokes it with a null
            // receiver; a missing method, an error thrown inside it or a null result lands in the
            // catch and counts as unsupported.
            Method method = ObvaVikUtils.class.getMethod("isObvaVikSupported", ObvaVik.class);
            method.setAccessible(true);
            return (Boolean) method.invoke(null, obvaVik);
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * 将素材按照指定的顺序进行移动
     */
    private void sortMaterialsByPriority() {
        List<MaterialEntity> materialList = getMaterials();

        for (MaterialEntity materialEntity : materialList) {
            Logger.logMessage(logTag, "materialEntity = " + materialEntity.getMaterialId() + " , getMaterialName = " + materialEntity.getMaterialName());
        }

        //将各素材按照指定位置进行移动
        moveMaterialToIndex(materialList, 10149000L, 0);
        moveMaterialToIndex(materialList, 10149020L, 1);
        moveMaterialToIndex(materialList, 10149001L, 2);
        moveMaterialToIndex(materialList, 10149026L, 3);
        moveMaterialToIndex(materialList, 101499999L, 4);
        moveMaterialToIndex(materialList, 10149004L, 5);
        moveMaterialToIndex(materialList, 10149003L, 6);
    }

    @Override
    public void reprocessMaterialData(int laid) {
        // Filtering and sorting run after the superclass so they act on the list it leaves.
        super.reprocessMaterialData(laid);

        //移除不支持的素材
        removeUnsupportedMaterials();

        //将素材按照指定的顺序进行移动
        sortMaterialsByPriority();
    }

    @Override
    protected int getInsertBuildInLocation() {
        return 8;
    }
}

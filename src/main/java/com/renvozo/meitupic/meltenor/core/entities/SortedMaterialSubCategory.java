/*
 * Insert-position subcategory that reorders materials after the parent's reprocessing. For the
 * sticker default subcategory it keeps offline items first and groups online items by material
 * type, sorting each group in descending order. The list is then rebuilt as offline, type 0, type
 * 2, type 128, type 1. Any other subcategory gets a plain copy of sourceMaterials. getMaterials
 * falls back to sourceMaterials while materials is empty.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortedMaterialSubCategory extends InsertPositionSubCategory {

    @Override
    protected int getInsertBuildInLocation() {
        return 1;
    }

    /**
     * Arguments go into compareTo swapped, giving descending order, so materialSort 5 comes before
     * 2.
     */
    private static int compareMaterialSort(MaterialEntity first, MaterialEntity last) {
        return last.getMaterialSort().compareTo(first.getMaterialSort());
    }

    /**
     * Newest download time first; the type 2 and type 128 comparators below compare the same way.
     */
    private static int compareDownloadedTimeOfType1(MaterialEntity first, MaterialEntity last) {
        return last.getDownloadedTime().compareTo(first.getDownloadedTime());
    }

    private static int compareDownloadedTimeOfType2(MaterialEntity first, MaterialEntity last) {
        return last.getDownloadedTime().compareTo(first.getDownloadedTime());
    }

    private static int compareDownloadedTimeOfType128(MaterialEntity first, MaterialEntity last) {
        return last.getDownloadedTime().compareTo(first.getDownloadedTime());
    }

    /**
     * While materials is empty, for example when the sticker grouping kept no items, callers see
     * the unprocessed source list instead.
     */
    @Override
    public List<MaterialEntity> getMaterials() {
        return materials.size() <= 0 ? sourceMaterials : materials;
    }

    /**
     * Synchronized so that two passes cannot interleave their clear and refill of materials.
     */
    @Override
    public synchronized void reprocessMaterialData() {
        super.reprocessMaterialData();
        // 贴纸默认子分类: 离线素材在前, 在线素材按素材类型分组排序
        if (getSubCategoryId() == Category.STICKER.getDefaultSubCategoryId()) {
            List<MaterialEntity> onlineList = new ArrayList<>();
            List<MaterialEntity> onlineUsedList = new ArrayList<>();
            List<MaterialEntity> onlineImportList = new ArrayList<>();
            List<MaterialEntity> builtinList = new ArrayList<>();
            List<MaterialEntity> noNetList = new ArrayList<>();
            // Iterates materials as the parent's reprocessing left it, not sourceMaterials.
            for (MaterialEntity materialEntity : materials)
                if (materialEntity.isOnline()) {
                    switch (materialEntity.getMaterialType()) {
                        case 128:
                            builtinList.add(materialEntity);
                            break;
                        case 0:
                            onlineList.add(materialEntity);
                            break;
                        case 2:
                            // Type 2 items stay only when their download status is non-zero;
                            // status 0 items drop out of the list.
                            if (materialEntity.getDownloadStatus() != 0) {
                                onlineUsedList.add(materialEntity);
                            }
                            break;
                        case 1:
                            onlineImportList.add(materialEntity);
                            break;
                        // Online items of any other type are dropped from the rebuilt list.
                        default:
                    }
                } else {
                    // Offline items keep their current relative order and are never sorted.
                    noNetList.add(materialEntity);
                }
            // A comparator exception, such as a null sort key or download time, is printed and
            // swallowed; lists after the failing one stay unsorted.
            try {
                Collections.sort(onlineList,
                        (first, last) -> compareMaterialSort(first, last));
                Collections.sort(onlineImportList,
                        (first, last) -> compareDownloadedTimeOfType1(first, last));
                Collections.sort(onlineUsedList,
                        (first, last) -> compareDownloadedTimeOfType2(first, last));
                Collections.sort(builtinList,
                        (first, last) -> compareDownloadedTimeOfType128(first, last));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: offline A, online type 1 B and online type 0 C give the order A, C, B.
            materials.clear();
            materials.addAll(noNetList);
            materials.addAll(onlineList);
            materials.addAll(onlineUsedList);
            materials.addAll(builtinList);
            materials.addAll(onlineImportList);
        } else {
            // Outside the sticker default subcategory, any earlier order is discarded and
            // materials mirrors sourceMaterials.
            materials.clear();
            materials.addAll(sourceMaterials);
        }
    }
}

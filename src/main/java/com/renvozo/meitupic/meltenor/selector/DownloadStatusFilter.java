/*
 * Decides from per-material download status codes whether a sub-category passes a download-state
 * filter. Only a sub-category whose category type is 0 can pass. isAllUndownloaded checks a given
 * list, while accept walks the sub-category's own materials and picks a result by the facade's
 * status.
 */
package com.renvozo.meitupic.meltenor.selector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;

import java.util.List;

public class DownloadStatusFilter implements GroupedMaterialAdapter.FacadeFilter {

    /**
     * Returns true only when the category type is 0 and every material has status 0, so an empty
     * list with type 0 gives true. The loop always runs over the whole list, even after a
     * mismatch.
     */
    public static boolean isAllUndownloaded(@NonNull final List<MaterialEntity> materials, @NonNull final SubCategoryEntity subCategory) {
        if (subCategory.getCategoryType() != 0) {
            return false;
        }
        boolean allUndownloaded = true;
        int status;
        MaterialEntity material;

        for (final MaterialEntity item : materials) {
            material = item;
            status = material.getDownloadStatus();
            if (status != 0) {
                allUndownloaded = false;
            }
        }
        return allUndownloaded;
    }
    
    /**
     * A null facade, or one whose status is 0, yields the undownloaded flag. Any other facade
     * status yields true once a single material has a status other than 2, so an empty material
     * list gives false there.
     */
    @Override
    public boolean accept(@NonNull final SubCategoryEntity subCategory, @Nullable final MaterialCollectionFacade facade) {
        if (subCategory.getCategoryType() != 0) {
            return false;
        }
        boolean allUndownloaded = true;
        boolean allDownloaded = true;
        int status;
        MaterialEntity material;
        for (final MaterialEntity item : subCategory.getMaterials()) {
            material = item;
            status = material.getDownloadStatus();
            // Any status other than 2 clears allDownloaded; for example, statuses 2, 2, 0 leave it
            // false.
            if (status != 2) {
                allDownloaded = false;
            } else {
                if (material.getDownloadStatus() != 0) {
                    allUndownloaded = false;
                }
            }
        }
        if (null == facade) {
            return allUndownloaded;
        }
        if (facade.getDownloadStatus() == 0) {
            return allUndownloaded;
        } else {
            return !allDownloaded;
        }
    }
}

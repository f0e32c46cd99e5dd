/*
 * Holds a two-level tree of module entries whose sub-modules hold category entities, plus an isNew
 * flag and a list of artist album beans. Both lookups follow one path: scan the module entries for
 * a sub-module with the wanted id, then scan that sub-module's categories for the wanted category
 * id, returning null when either step finds nothing.
 */
package com.renvozo.meitupic.meltenor.core.baseentities;

import androidx.annotation.CheckResult;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;

import java.util.ArrayList;
import java.util.List;

public class ModuleCatalog {

    private boolean isNew = false;

    /**
     * Final and created with the object, so getModuleEntities never returns null; callers add
     * entries to this live list.
     */
    private final List<ModuleEntry> moduleEntities = new ArrayList<ModuleEntry>();

    private List<ArtistAlbumBean> artistAlbumBeanList = new ArrayList<ArtistAlbumBean>();


    public List<ModuleEntry> getModuleEntities() {
        return moduleEntities;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public List<ArtistAlbumBean> getArtistAlbumBeanList() {
        return artistAlbumBeanList;
    }

    @CheckResult
    public CategoryEntity getCategoryEntityByCategory(Category sourceCate) {
        if (sourceCate == null) {
            return null;
        }
        CategoryEntity tagCategoryEntity = null;
        SubModuleEntity tagSubModuleEntity = null;
        List<ModuleEntry> moduleEntities = getModuleEntities();
        if (moduleEntities != null) {
            // The break leaves only the inner loop, so scanning continues through later entries
            // and, when several entries hold the same sub-module id, the match from the last of
            // them is kept.
            for (ModuleEntry moduleEntry : moduleEntities) {
                List<SubModuleEntity> subModuleEntities = moduleEntry.getSubModules();
                for (SubModuleEntity subModuleEntity : subModuleEntities) {
                    if (subModuleEntity.getSubModuleId() == sourceCate.getSubModuleId()) {
                        tagSubModuleEntity = subModuleEntity;
                        break;
                    }
                }
            }
        }

        if (tagSubModuleEntity == null) {
            return null;
        }

        List<CategoryEntity> list = tagSubModuleEntity.getCategories();
        if (list != null) {
            for (CategoryEntity categoryEntity : list) {
                if (categoryEntity.getCategoryId() == sourceCate.getCategoryId()) {
                    tagCategoryEntity = categoryEntity;
                    break;
                }
            }
        }
        return tagCategoryEntity;
    }

    /**
     * Takes raw ids instead of a Category; for example categoryId 7 with subModuleId 113 finds the
     * sub-module whose id is 113, then returns its category with id 7, or null if either is
     * missing.
     */
    @CheckResult
    public CategoryEntity getCategoryEntityBySubModuleId(long categoryId, long subModuleId) {
        CategoryEntity tagCategoryEntity = null;
        SubModuleEntity tagSubModuleEntity = null;

        for (ModuleEntry moduleEntry : getModuleEntities()) {
            List<SubModuleEntity> subModuleEntities = moduleEntry.getSubModules();
            for (SubModuleEntity subModuleEntity : subModuleEntities) {
                if (subModuleEntity.getSubModuleId() == subModuleId) {
                    tagSubModuleEntity = subModuleEntity;
                    break;
                }
            }
        }

        if (tagSubModuleEntity == null) {
            return null;
        }

        List<CategoryEntity> list = tagSubModuleEntity.getCategories();
        for (CategoryEntity categoryEntity : list) {
            if (categoryEntity.getCategoryId() == categoryId) {
                tagCategoryEntity = categoryEntity;
                break;
            }
        }
        return tagCategoryEntity;
    }
}

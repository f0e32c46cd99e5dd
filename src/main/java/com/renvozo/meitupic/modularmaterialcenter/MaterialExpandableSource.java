/*
 * Turns a catalog into a one-group expandable data source holding a single subcategory's
 * materials. setCallback follows the first module, submodule, category and subcategory, copies
 * that subcategory's materials into the list and keeps the subcategory as the group title. It then
 * runs a load task over the list to set the flag that isAvailable reports: true when any material
 * is marked new. Child lookups index straight into that list, and execute is the scan that both
 * setCallback and outside callers use.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import androidx.annotation.NonNull;

import com.renvozo.meitupic.meltenor.core.baseentities.ArtistAlbumBean;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;

import java.util.ArrayList;
import java.util.List;

public class MaterialExpandableSource implements MaterialDataSource<String, MaterialEntity, ArtistAlbumBean> {
    /**
     * Set only when setCallback finds a subcategory. It is left unchanged when a later catalog
     * yields none, so getGroup can still return the earlier name.
     */
    private SubCategoryEntity subCategory;
    /**
     * Cleared and refilled by each setCallback call, and a material's index here is its child
     * position.
     */
    private final List<MaterialEntity> materials = new ArrayList<>();
    private boolean newMaterialsFlag;

    /**
     * reset() resets the task before the scan, and the scan stops at the first match. With a null or
     * empty list, the result is whatever reset() set.
     */
    private <ResultType> ResultType findFirstMatch(List<MaterialEntity> list, ScrollAwareAdapter.LoadTask<ResultType> loadTask) {
        loadTask.reset();
        if (list != null) {
            for (MaterialEntity materialEntity : list) {
                if (loadTask.matches(materialEntity)) {
                    return loadTask.getResult();
                }
            }
        }
        return loadTask.getResult();
    }

    /**
     * Takes index 0 at each level: the first module, then its first submodule, then that
     * submodule's first category. A null or empty list at any level gives null.
     */
    private CategoryEntity findFirstCategory(ModuleCatalog moduleCatalog) {
        if (moduleCatalog == null) {
            return null;
        }
        List<ModuleEntry> modules = moduleCatalog.getModuleEntities();
        ModuleEntry module;
        if (modules == null || modules.size() <= 0) {
            module = null;
        } else {
            module = modules.get(0);
        }

        List<SubModuleEntity> subModules = module == null ? null : module.getSubModules();
        SubModuleEntity subModule;
        if (subModules == null || subModules.size() <= 0) {
            subModule = null;
        } else {
            subModule = subModules.get(0);
        }
        List<CategoryEntity> categories = subModule == null ? null : subModule.getCategories();
        if (categories == null || categories.size() <= 0) {
            return null;
        }
        return categories.get(0);
    }

    @Override
    public boolean isAvailable() {
        // Holds the result of the last setCallback scan, and stays false until setCallback has run
        // once.
        return newMaterialsFlag;
    }

    @Override
    public MaterialEntity findMaterial(final long materialId, final int[] outNumbers) {
        if (materials == null) {
            return null;
        }

        for (int i = 0, len = materials.size(); i < len; i++) {
            MaterialEntity materialEntity = materials.get(i);
            if (materialId == materialEntity.getMaterialId()) {
                if (outNumbers != null) {
                    outNumbers[0] = 0;
                    outNumbers[1] = i;
                }
                return materialEntity;
            }
        }
        return null;
    }

    @Override
    public void setCallback(ModuleCatalog catalog) {
        // The flag and the list are reset first, so an early return for a null catalog or a
        // missing category leaves the source empty and unavailable.
        newMaterialsFlag = false;
        if (materials.size() > 0) {
            materials.clear();
        }
        if (catalog == null) {
            return;
        }
        CategoryEntity category = findFirstCategory(catalog);
        if (category == null) {
            return;
        }
        List<SubCategoryEntity> subCategories = category.getAllCategoryMaterials();
        SubCategoryEntity subCategory = subCategories == null || subCategories.size() <= 0 ? null : subCategories.get(0);
        if (subCategory != null) {
            this.subCategory = subCategory;
            if (subCategory.getMaterials() != null) {
                this.materials.addAll(subCategory.getMaterials());
            }
        }
        // reset sets the result to false, and the scan stops at the first material marked new,
        // setting it to true. An empty list therefore gives false.
        newMaterialsFlag = execute(new ScrollAwareAdapter.LoadTask<Boolean>() {
            @Override
            public void reset() {
                result = false;
            }

            @Override
            public boolean matches(MaterialEntity m) {
                if (m.isMelteNorNew()) {
                    result = true;
                    return true;
                }
                return false;
            }

            @Override
            public Boolean getResult() {
                return result;
            }
        });
    }

    @Override
    public MaterialEntity getChild(int groupPosition, int childPosition) {
        // groupPosition is ignored. childPosition must lie in 0..size-1, or the list's get throws.
        return materials == null ? null : materials.get(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return materials == null ? 0 : materials.size();
    }

    @Override
    public int getGroupCount() {
        // All materials form one group, whose title comes from getGroup.
        return 1;
    }

    @Override
    public String getGroup(int groupPosition) {
        return subCategory == null ? null : subCategory.getName();
    }

    public SubCategoryEntity getSubCategory() {
        return subCategory;
    }

    @Override
    public ArtistAlbumBean getSubChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public <ResultType> ResultType execute(@NonNull ScrollAwareAdapter.LoadTask<ResultType> loadTask) {
        return findFirstMatch(materials, loadTask);
    }
}

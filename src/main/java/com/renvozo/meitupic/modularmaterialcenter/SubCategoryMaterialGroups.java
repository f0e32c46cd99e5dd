/*
 * Serves one sub-category's materials as a data source with a single group: the group is the
 * sub-category's name and its children are its materials. setCallback rebuilds all state from a
 * catalog. It finds the category by subModuleId and categoryId, picks the sub-category with
 * subCategoryId, copies its materials, and then runs a search task that records whether any
 * material is new. findMaterial, execute and the child getters all read that copied list, so they
 * reflect the catalog passed to the latest setCallback.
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

/**
 * 素材包物料
 *
 */
public class SubCategoryMaterialGroups implements MaterialDataSource<String, MaterialEntity, ArtistAlbumBean> {
    private SubCategoryEntity selectedSubCategory;
    private long subModuleId;
    private long categoryId;
    private long subCategoryId;
    private boolean hasNew;
    /**
     * Filled only by setCallback; until the first call, the source reports one group with no
     * children.
     */
    private final List<MaterialEntity> materials = new ArrayList<>();

    public SubCategoryMaterialGroups(long subModuleId, long categoryId, long subCategoryId) {
        this.subModuleId = subModuleId;
        this.categoryId = categoryId;
        this.subCategoryId = subCategoryId;
    }

    /**
     * 返回是否包含新的物料
     */
    @Override
    public boolean isAvailable() {
        return hasNew;
    }

    /**
     * 用materialId找出对应的物料实体
     * @param indices 用于更新materialId对应物料的分组位置和子项位置,更新位置作为返回值
     */
    @Override
    public MaterialEntity findMaterial(long materialId,int[] indices) {
        // Scans for the id in list order. On a hit, indices (when given) receives group 0 and the
        // child position, so a match at the third material writes {0, 2}; indices needs at least
        // two slots. With no match, the method returns null and leaves indices untouched.
        if(materials == null)
            return null;
        int size = materials.size();
        for(int i = 0;i < size;i++){
            MaterialEntity entity = materials.get(i);
            if(materialId == entity.getMaterialId()){
                if(indices != null){
                    indices[0] = 0;
                    indices[1] = i;
                }
                return entity;
            }
        }
        return null;
    }

    /**
     * 找到子类目下的所有物料
     */
    @Override
    public void setCallback(ModuleCatalog moduleCatalog) {
        // State is reset before the null check, so a null catalog leaves an empty source with no
        // group name and hasNew false.
        hasNew = false;
        selectedSubCategory = null;
        if (materials.size() > 0) {
            materials.clear();
        }
        if (null == moduleCatalog) {
            return;
        }
        CategoryEntity subjectCategory = findCategory(moduleCatalog);
        if (subjectCategory != null) {
            List<SubCategoryEntity> subCategoryEntities = subjectCategory.getAllCategoryMaterials();
            if (subCategoryEntities != null) {
                for (SubCategoryEntity subCategory : subCategoryEntities) {
                    if (subCategory == null) {
                        continue;
                    }
                    // The loop breaks only after copying a non-null material list. A match without
                    // materials is still kept as the selected sub-category, but a later entry with
                    // the same id can replace it.
                    if (subCategory.getSubCategoryId() == subCategoryId) {
                        selectedSubCategory = subCategory;
                        if (subCategory.getMaterials() != null) {
                            materials.addAll(subCategory.getMaterials());
                            break;
                        }
                    }
                }
            }
            // The task stops at the first new material, so hasNew is true when any copied material
            // is new and false for an empty list. When no category is found, this step is skipped
            // and hasNew stays false.
            hasNew = execute(new ScrollAwareAdapter.LoadTask<Boolean>() {
                @Override
                public void reset() {
                    result = false;
                }

                @Override
                public boolean matches(MaterialEntity entity) {
                    if(entity.isMelteNorNew()){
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
    }

    /**
     * 执行任务
     */
    @Override
    public <ResultType> ResultType execute(@NonNull ScrollAwareAdapter.LoadTask<ResultType> task) {
        return  search(materials,task);
    }

    /**
     * 查找数据
     */
    private <ResultType> ResultType search(List<MaterialEntity> materials, ScrollAwareAdapter.LoadTask<ResultType> task){
        // reset() comes first so the task can reset its result. The scan stops at the first match;
        // with no match or no list, the result from reset() is returned.
        task.reset();
        if(materials != null){
            for(MaterialEntity material : materials){
                if(task.matches(material)){
                    return task.getResult();
                }
            }
        }
        return task.getResult();
    }

    /**
     * 找到类目对象
     */
    private CategoryEntity findCategory(ModuleCatalog moduleCatalog) {
        if (null == moduleCatalog) {
            return null;
        }
        List<ModuleEntry> moduleEntities = moduleCatalog.getModuleEntities();
        SubModuleEntity subModule = null;
        if (moduleEntities != null) {
            for (ModuleEntry moduleEntry : moduleEntities) {
                List<SubModuleEntity> subModules = moduleEntry.getSubModules();
                if (subModules != null) {
                    for (SubModuleEntity subModuleEntity : subModules) {
                        // The break leaves only the inner loop, so if several module entries hold
                        // the sub-module id, the last one scanned is used. Among its categories,
                        // the first one with categoryId is returned.
                        if (subModuleEntity.getSubModuleId() == subModuleId) {
                            subModule = subModuleEntity;
                            break;
                        }
                    }
                }
            }
        }

        List<CategoryEntity> categories = subModule == null ? null : subModule.getCategories();
        if (null == categories) {
            return null;
        }
        for (CategoryEntity category : categories) {
            if (category.getCategoryId() == categoryId) {
                return category;
            }
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        // Always one group, whether or not a sub-category was found.
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return null == materials ? 0 : materials.size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return selectedSubCategory != null ? selectedSubCategory.getName() : null;
    }

    public SubCategoryEntity getSelectedSubCategory(){
        return selectedSubCategory;
    }

    @Override
    public MaterialEntity getChild(int groupPosition, int childPosition) {
        // groupPosition is ignored. childPosition must lie between 0 and getChildrenCount() - 1,
        // or List.get throws.
        return null == materials ? null : materials.get(childPosition);
    }

    @Override
    public ArtistAlbumBean getSubChild(int groupPosition, int childPosition) {
        // No sub-children exist for any position.
        return null;
    }
}

/*
 * Holds the sub-categories of one category, chosen by a sub-module id and a category id, and
 * serves them as groups of an expandable list whose children are materials. setCallback is the
 * entry point: it clears the held state, walks the catalog to the matching category, copies that
 * category's sub-categories, and records whether any material is flagged new. The group and child
 * accessors, findMaterial and execute all read the list that setCallback last filled. A LoadTask
 * passed to execute is reset, then fed materials in group-then-child order until it reports a
 * match.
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

public class ExpandableMaterialData
        implements MaterialDataSource<String, MaterialEntity, ArtistAlbumBean> {
    /**
     * Groups in display order: index g here is group position g, and each group's materials list
     * gives the child positions; only setCallback changes it.
     */
    private final List<SubCategoryEntity> subCategories = new ArrayList();
    private long categoryId;
    private long moduleId;
    private boolean hasNew;

    public ExpandableMaterialData(long moduleId,
            long categoryId) {
        this.moduleId = moduleId;
        this.categoryId = categoryId;
    }

    /**
     * Calls reset once, then offers each material to matches in group-then-child order and stops
     * at the first true. getResult is returned either way, so the task must keep its own result
     * and leave it valid even when nothing matches.
     */
    private <ResultType> ResultType searchMaterials(List<SubCategoryEntity> data,
            ScrollAwareAdapter.LoadTask<ResultType> command) {
        command.reset();
        for (SubCategoryEntity pack : data) {
            List<MaterialEntity> materials = pack.getMaterials();
            for (MaterialEntity entity : materials) {
                if (command.matches(entity)) {
                    return command.getResult();
                }
            }
        }
        return command.getResult();
    }

    /**
     * If several module entries hold a sub-module with the wanted id, the later one replaces the
     * earlier, because the break leaves only the inner loop. Returns null when no sub-module
     * matches, when it has no category list, or when no category id matches.
     */
    private CategoryEntity findCategory(ModuleCatalog catalog) {
        SubModuleEntity entity = null;
        List<ModuleEntry> moduleEntries = catalog.getModuleEntities();
        for (ModuleEntry moduleEntry : moduleEntries) {
            List<SubModuleEntity> subModules = moduleEntry.getSubModules();
            for (SubModuleEntity subModuleEntity : subModules) {
                if (subModuleEntity.getSubModuleId() == moduleId) {
                    entity = subModuleEntity;
                    break;
                }
            }
        }
        List<CategoryEntity> categories = entity == null ? null : entity.getCategories();
        if (categories == null) {
            return null;
        }
        for (CategoryEntity category : categories) {
            if (category.getCategoryId() == categoryId) {
                return category;
            }
        }
        return null;
    }

    /**
     * True only when the last setCallback found at least one material flagged new; false after a
     * null catalog or a missing category.
     */
    @Override
    public boolean isAvailable() {
        return hasNew;
    }

    /**
     * Linear scan over every group and child. When positions is non-null it must hold at least two
     * slots; for example, a match at the third material of the second group writes {1, 2}. On no
     * match it returns null and leaves the array untouched.
     */
    @Override
    public MaterialEntity findMaterial(long id, int[] groupAndChildPosition) {
        int groupCount = subCategories.size();
        for (int group = 0; group < groupCount; group++) {
            SubCategoryEntity group1 = subCategories.get(group);
            List<MaterialEntity> entities = group1.getMaterials();
            int childrenCount = group1.getMaterials().size();
            for (int child = 0; child < childrenCount; child++) {
                MaterialEntity entity = entities.get(child);
                if (id == entity.getMaterialId()) {
                    if (groupAndChildPosition != null) {
                        groupAndChildPosition[0] = group;
                        groupAndChildPosition[1] = child;
                    }
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Each call starts from an empty list with hasNew false, so a null catalog or an unknown
     * category leaves the data showing no groups.
     */
    @Override
    public void setCallback(ModuleCatalog data) {
        hasNew = false;
        if (subCategories.size() > 0) {
            subCategories.clear();
        }
        if (data == null) {
            return;
        }
        CategoryEntity target = findCategory(data);
        if (target != null) {
            List<SubCategoryEntity> materials = target.getAllCategoryMaterials();
            subCategories.addAll(materials);
            // The task stops the scan at the first new material, so hasNew is true as soon as any
            // one is flagged, however many groups follow.
            hasNew = execute(new ScrollAwareAdapter.LoadTask<Boolean>() {
                @Override
                public void reset() {
                    result = false;
                }

                @Override
                public boolean matches(MaterialEntity material) {
                    if (material.isMelteNorNew()) {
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
     * Runs the task over the groups held now, so results reflect the most recent setCallback.
     */
    @Override
    public <ResultType> ResultType execute(@NonNull ScrollAwareAdapter.LoadTask<ResultType> command) {
        return searchMaterials(subCategories, command);
    }

    /**
     * groupPosition must lie in 0..getGroupCount()-1, or the list lookup throws; getChild has the
     * same rule for both positions.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return subCategories.get(groupPosition).getMaterials().size();
    }

    @Override
    public int getGroupCount() {
        return subCategories == null ? 0 : subCategories.size();
    }

    @Override
    public MaterialEntity getChild(int groupPosition, int childPosition) {
        return subCategories.get(groupPosition).getMaterials().get(childPosition);
    }

    @Override
    public String getGroup(int groupPosition) {
        return subCategories.get(groupPosition).getName();
    }

    /**
     * This source has no sub-children; callers always get null.
     */
    @Override
    public ArtistAlbumBean getSubChild(int groupPosition, int childPosition) {
        return null;
    }
}

/*
 * Turns a ModuleCatalog into an ordered list of sub-modules that act as the groups of an
 * expandable material list, and answers group and child queries over that list. setCallback
 * rebuilds the list in three steps: it copies every module's sub-modules, may insert an
 * artist-album group, and moves the first sub-module with module id 15 to the front. It then walks
 * all materials through execute and caches whether any is flagged new, which isAvailable reports.
 * findMaterial and execute walk the same order: sub-module, then category, then subcategory, then
 * material.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import androidx.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.ArtistAlbumBean;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.material.MaterialDataControl;

public class MaterialGroupDataSource implements MaterialDataSource<String, MaterialEntity, ArtistAlbumBean> {
    /**
     * Sort key for Collections.sort: a negative result puts g1 before g2, so groups end up in
     * ascending default order.
     */
    private static int compareSubModules(SubModuleEntity g1, SubModuleEntity g2) {
        return g1.getDefaultOrder() - g2.getDefaultOrder();
    }

    /**
     * Groups in display order; every group index passed to the other methods is a position in this
     * list.
     */
    private final List<SubModuleEntity> subModules = new ArrayList();
    /**
     * Written only by setCallback's scan when the catalog is non-null; a null catalog empties the
     * groups but leaves this value as it was.
     */
    private boolean hasNewMaterial;

    /**
     * Linear search in execute's order. The child position counts every material of the group
     * across all its categories and subcategories, and restarts at -1 for each group. Example:
     * group 1 has subcategories of 3 and 2 materials, and the match is the second material of the
     * second subcategory, so the array gets [1, 4]. A non-null array needs at least two slots.
     * When nothing matches it returns null and leaves the array untouched.
     */
    @Override
    public MaterialEntity findMaterial(long materialId, int[] groupAndChildPosition) {
        final int groupCount = this.subModules.size();
        for (int i = 0; i < groupCount; i++) {
            int childPosition = -1;
            SubModuleEntity subModule = this.subModules.get(i);
            for (CategoryEntity category : subModule.getCategories()) {
                for (SubCategoryEntity subcategory : category.getAllCategoryMaterials()) {
                    List<MaterialEntity> materials = subcategory.getMaterials();
                    final int cnt = materials.size();
                    for (int j = 0; j < cnt; j++) {
                        childPosition++;
                        MaterialEntity e = materials.get(j);
                        if (materialId == e.getMaterialId()) {
                            if (null != groupAndChildPosition) {
                                groupAndChildPosition[0] = i;
                                groupAndChildPosition[1] = childPosition;
                            }
                            return e;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void setCallback(ModuleCatalog callback) {
        // Clearing first means a repeated call replaces the groups instead of appending to them.
        if (this.subModules.size() > 0) {
            this.subModules.clear();
        }
        if (callback != null) {
            for (ModuleEntry module : callback.getModuleEntities()) {
                this.subModules.addAll(module.getSubModules());
            }

            // The artist group is inserted before the move to the top on purpose: its fallback
            // path re-sorts the whole list by default order, and that sort would undo an earlier
            // move of module 15.
            insertArtistSubModule(callback);

            moveModuleToTop();

            // The scan stops at the first material flagged new. reset sets the result to false, so
            // a catalog with no materials yields false.
            this.hasNewMaterial = execute(new ScrollAwareAdapter.LoadTask<Boolean>() {
                @Override
                public void reset() {
                    this.result = false;
                }

                @Override
                public boolean matches(MaterialEntity child) {
                    if (child.isMelteNorNew()) {
                        this.result = true;
                        return true;
                    }
                    return false;
                }

                @Override
                public Boolean getResult() {
                    return this.result;
                }
            });
        }
    }

    /**
     * Returns the flag cached by the last setCallback scan, not a fresh scan, so later changes to
     * a material's new flag are not seen here.
     */
    @Override
    public boolean isAvailable() {
        return this.hasNewMaterial;
    }

    /**
     * 遍历所有素材，直到任务命中为止
     *
     * @param execution 遍历任务
     * @param <ResultType> 结果类型
     * @return 任务结果
     */
    @Override
    public <ResultType> ResultType execute(@NonNull ScrollAwareAdapter.LoadTask<ResultType> execution) {
        // Resetting before the walk keeps a reused task from carrying a result over from an
        // earlier run.
        execution.reset();
        if (subModules == null) {
            return execution.getResult();
        }
        for (SubModuleEntity subModule : subModules) {
            for (CategoryEntity category : subModule.getCategories()) {
                for (SubCategoryEntity subcategory : category.getAllCategoryMaterials()) {
                    for (MaterialEntity child : subcategory.getMaterials()) {
                        // The first match ends the whole nested walk, not just the innermost loop.
                        if (execution.matches(child)) {
                            return execution.getResult();
                        }
                    }
                }
            }
        }
        return execution.getResult();
    }

    /**
     * Three cases are checked in this order. A group holding artist albums counts its albums; a
     * camera-filter group counts its subcategories; any other group uses the entity's
     * shown-material total.
     */
    @Override
    public int getChildrenCount(int group) {
        SubModuleEntity category = this.subModules.get(group);
        if (category.getArtistAlbumBeanList().size() > 0) {
            return category.getArtistAlbumBeanList().size();
        }
        if (category.getModuleId() == SubModule.CAMERA_FILTER.getModuleId()) {
            return category.getSubCategories().size();
        }
        return category.getShowSubModuleMaterialTotalCount();
    }

    @Override
    public int getGroupCount() {
        return this.subModules.size();
    }

    /**
     * The sub-module entity decides what the child position means; ArrayList.get throws for a
     * group index out of range.
     */
    @Override
    public MaterialEntity getChild(int group, int child) {
        return (this.subModules.get(group)).getShowSubModuleMaterialEntityByPosition(child);
    }

    /**
     * Camera-filter groups show a title from the app resources instead of the entity's own name.
     */
    @Override
    public String getGroup(int position) {
        if (this.subModules.get(position).getModuleId() == SubModule.CAMERA_FILTER.getModuleId()) {
            return BaseApplication.getApplication().getResources().getString(R.string.meitu_camera__filter);
        }

        return (this.subModules.get(position)).getName();
    }

    public SubModuleEntity getSubModule(int position) {
        return this.subModules.get(position);
    }

    /**
     * Builds a group that carries the catalog's artist albums, with the sticker artist title and
     * the sticker sub-module's default order. It is placed right after the first group whose
     * sub-module id matches Category.STICKER. If there is no such group, it is appended and the
     * list is re-sorted by default order. It does nothing when there are no groups or no albums.
     */
    private void insertArtistSubModule(ModuleCatalog moduleModel) {
        if (this.subModules.size() <= 0 || moduleModel.getArtistAlbumBeanList().isEmpty()) {
            return;
        }
        // 子模块：贴纸
        SubModuleEntity stickerSubModule = new SubModuleEntity();
        stickerSubModule.setName(BaseApplication.getApplication().getResources().getString(R.string.meitu_velnedor_sticker_artist_title));
        stickerSubModule.setDefaultOrder(MaterialDataControl.getSubModuleDefaultOrder(SubModule.STICKER));
        stickerSubModule.getArtistAlbumBeanList().addAll(moduleModel.getArtistAlbumBeanList());

        int stickerIndex = -1;
        for (int i = 0; i < this.subModules.size(); i++) {
            if (this.subModules.get(i).getSubModuleId() == Category.STICKER.getSubModuleId()) {
                stickerIndex = i;
                break;
            }
        }
        if (stickerIndex >= 0) {
            this.subModules.add(stickerIndex + 1, stickerSubModule);
        } else {
            this.subModules.add(stickerSubModule);
            // Collections.sort is stable, so groups with equal default order keep their relative
            // positions.
            Collections.sort(this.subModules, (e1, e2) -> compareSubModules(e1,e2));
        }
    }

    /**
     * Valid only for groups that hold artist albums, such as the one inserted by
     * insertArtistSubModule; other groups have empty album lists.
     */
    @Override
    public ArtistAlbumBean getSubChild(int group, int position) {
        return (this.subModules.get(group)).getArtistAlbumBeanList().get(position);
    }

    /**
     * 将模块ID为15的子模块移到最前面
     */
    private void moveModuleToTop() {
        SubModuleEntity subModuleEntity = null;
        // Only the first sub-module with that module id is moved.
        for (SubModuleEntity moduleEntity : subModules) {
            if (moduleEntity.getModuleId() == 15L) {
                subModuleEntity = moduleEntity;
                break;
            }
        }
        if (subModuleEntity != null) {
            // Removing and then inserting at index 0 keeps every other group in its previous
            // order.
            subModules.remove(subModuleEntity);
            subModules.add(0, subModuleEntity);
        }
    }
}

/*
 * Keeps the sticker submodule's categories, sub-categories and materials in step with fresh server
 * data, the database and the UI callbacks. onCopy first reconciles this object's lists with the
 * incoming copy in syncCategoriesFrom, which writes all its changes as one batch of SQL.
 * onSortData then rebuilds the first category's shown list as a recently used group followed by
 * the default sticker sub-category and the other shown sub-categories. onMaterialUpdate and
 * onSubCategoryUpdate patch that shown list in place as downloads change, reporting each refresh,
 * removal or insertion with its index to a MaterialDataCallback. They rely on the order onSortData
 * builds: the recent group (id 10128888L) at index 0 and the default sticker sub-category at index
 * 1.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.bean;

import androidx.annotation.NonNull;

import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.meltenor.db.MelteNorDbHelper;
import event.CategoryNewCountEvent;
import app.material.MaterialDataManager;
import org.greenrobot.eventbus.EventBus;

/**
 * <p>
 * 贴纸分模块
 * </p>
 */

public class StickerSubModuleEntity extends SubModuleEntity {

    /**
     * Scratch record built on each call of findInsertPosition; each field holds the index of the
     * last material of one group in the scanned list, or -1 if that group has none.
     */
    @SuppressWarnings("InnerClassCanBeStatic")
    private class MaterialSlot {
        /**
         * Group numbers follow getMaterialSlot: 0 offline, 1 single recommend, 2 type 0, 3 type 2,
         * 4 type 128, 5 type 1. findInsertPosition reads them through getSlot by that number.
         */
        private int mRecently;
        private int mRecommend;
        private int mBox;
        private int mNumMagic;
        private int mWord;
        private int mGif;

        /**
         * mRecently starts at 0 while the other groups start at -1. The backward search in
         * findInsertPosition therefore always stops at group 0, and an online material is never
         * placed before index 1 unless the list is empty.
         */
        MaterialSlot() {
            mRecently = 0;
            mRecommend = -1;
            mBox = -1;
            mNumMagic = -1;
            mWord = -1;
            mGif = -1;
        }

        /**
         * 返回该分组最后一个素材的位置，分组序号与getMaterialSlot一致
         */
        public int getSlot(int slot) {
            switch (slot) {
                case 0:
                    return mRecently;
                case 1:
                    return mRecommend;
                case 2:
                    return mBox;
                case 3:
                    return mNumMagic;
                case 4:
                    return mWord;
                case 5:
                    return mGif;
                default:
                    // Any other group number reads as an empty group.
                    return -1;
            }
        }
    }

    @Override
    public void onCopy(Object newObject) {
        // The sync runs first, while getCategories still holds this object's own state to compare
        // with newObject; onSortData then rebuilds the shown list from the merged result.
        syncCategoriesFrom(newObject);
        super.onCopy(newObject);
        onSortData();
    }

    /**
     * 同步categories
     */
    private void syncCategoriesFrom(Object newObject) {
        // Only another sticker submodule can be reconciled; anything else leaves this object's
        // lists and the database untouched here.
        if (!(newObject instanceof StickerSubModuleEntity)) {
            return;
        }
        // Every statement built below is collected here and run as one executeStatements call at
        // the end, and only if at least one was added.
        List<String> sqls = new ArrayList<>();
        // The LatestId check compares only the first category on each side, and only for the
        // sticker submodule.
        if (getSubModuleId() == SubModule.STICKER.getSubModuleId() && getCategories().size() > 0) {
            //同步分模块贴纸类型的LatestId
            StickerSubModuleEntity sticker = (StickerSubModuleEntity) newObject;
            if (sticker.getCategories().size() > 0) {
                CategoryEntity categoryEntity = getCategories().get(0);
                CategoryEntity copyCategoryEntity = sticker.getCategories().get(0);
                if (categoryEntity.getLatestId() != copyCategoryEntity.getLatestId()) {
                    // A change away from a LatestId of 0 updates the id without flagging new
                    // content; any other change sets newCount to 1. The row is saved either way,
                    // and the event carries whatever newCount now holds.
                    if (categoryEntity.getLatestId() != 0) {
                        categoryEntity.setNewCount(1);
                    }
                    categoryEntity.setLatestId(copyCategoryEntity.getLatestId());
                    sqls.addAll(MelteNorDbHelper.getInstance().buildInsertUpdateSql(categoryEntity, true));
                    EventBus.getDefault().post(new CategoryNewCountEvent(categoryEntity.getCategoryId(), categoryEntity.getNewCount()));
                }
            }
            //结束----------------------------------------------------------------
        }
        // Pass one splits this object's old data: online type 0 and 2 materials leave the default
        // sticker sub-category for stickerGoBackList, and sub-categories with a positive
        // recommendType leave their category for stickerSubToPanelList. Both removals change the
        // lists in place through their iterators.
        List<MaterialEntity> stickerGoBackList = new ArrayList<>();//贴纸分类所有的静态贴纸、数字贴纸(素材需要分离出来)
        List<SubCategoryEntity> stickerSubToPanelList = new ArrayList<>();//贴纸分类的推荐列表中的贴纸子分类
        List<MaterialEntity> thisStickerMaterialList = new ArrayList<>();//服务端返回的静态贴纸、数字贴纸
        List<SubCategoryEntity> subCategoryList = new ArrayList<>();//拷贝出来需要更新的子分类
        for (CategoryEntity categoryEntity : getCategories()) {
            Iterator<SubCategoryEntity> categoryMaterialsIterator = categoryEntity.getAllCategoryMaterials().iterator();
            while (categoryMaterialsIterator.hasNext()) {
                SubCategoryEntity subCategoryEntity = categoryMaterialsIterator.next();
                if (subCategoryEntity.getSubCategoryId() == Category.STICKER.getDefaultSubCategoryId()) {
                    Iterator<MaterialEntity> materialIterator = subCategoryEntity.getSourceMaterials().iterator();
                    while (materialIterator.hasNext()) {
                        MaterialEntity material = materialIterator.next();
                        if (material.isOnline() && (material.getMaterialType() == 0 || material.getMaterialType() == 2)) {
                            materialIterator.remove();
                            stickerGoBackList.add(material);
                        }
                    }
                } else if (subCategoryEntity.getRecommendType() > 0) {
                    categoryMaterialsIterator.remove();
                    stickerSubToPanelList.add(subCategoryEntity);
                }
            }
        }
        // Pass two walks the incoming data. Default sticker materials the server still sends are
        // dropped from stickerGoBackList, which relies on MaterialEntity equality; every other
        // incoming sub-category is reset to status 0 and queued for saving.
        Iterator<CategoryEntity> categoryIterator = ((SubModuleEntity) newObject).getCategories().iterator();
        while (categoryIterator.hasNext()) {
            List<SubCategoryEntity> allCategoryMaterials = categoryIterator.next().getAllCategoryMaterials();
            for (SubCategoryEntity subCategoryEntity : allCategoryMaterials) {
                if (subCategoryEntity.getSubCategoryId() == Category.STICKER.getDefaultSubCategoryId()) {
                    thisStickerMaterialList.addAll(subCategoryEntity.getSourceMaterials());
                    stickerGoBackList.removeAll(subCategoryEntity.getSourceMaterials());
                    continue;
                }
                subCategoryEntity.setStatus(0);
                subCategoryList.add(subCategoryEntity);
                // An incoming sub-category is marked new unless it was already recommended before
                // or its downloadStatus is 2. Removing it afterwards leaves stickerSubToPanelList
                // holding only old recommended sub-categories the server no longer sends.
                if (!stickerSubToPanelList.contains(subCategoryEntity) && subCategoryEntity.getDownloadStatus() != 2) {
                    subCategoryEntity.setNew(true);
                }
                stickerSubToPanelList.remove(subCategoryEntity);
            }
        }

        // Old online materials the server dropped: those with downloadStatus 0 or type 2 have
        // their rows set to status 1, and the rest become type 1 and are kept. Example: leftovers
        // 5 (downloadStatus 0), 7 (type 2) and 9 (type 0, downloadStatus 2) give IN(5,7), and 9 is
        // saved again as type 1.
        if (stickerGoBackList.size() > 0) {
            StringBuilder builder = null;
            for (MaterialEntity entity : stickerGoBackList) {

                if (entity.getDownloadStatus() == 0 || entity.getMaterialType() == 2) {
                    if (builder == null) {
                        builder = new StringBuilder("" + entity.getMaterialId());
                    } else {
                        builder.append(",");
                        builder.append(entity.getMaterialId());
                    }
                } else {
                    entity.setMaterialType(1);
                    thisStickerMaterialList.add(entity);
                }
            }
            if (builder != null) {
                //未下载的贴纸素材状态置为1
                sqls.add("UPDATE MATERIAL SET STATUS=1 WHERE MATERIAL_ID IN(" + builder.toString() + ")");
            }
        }


        // Old recommended sub-categories the server dropped get status 1. Those with
        // downloadStatus 0 only get that status written in SQL, while the others lose their
        // recommendation and are saved in full along with subCategoryList.
        if (stickerSubToPanelList.size() > 0) {
            StringBuilder builder = null;
            for (SubCategoryEntity subCategoryEntity : stickerSubToPanelList) {
                subCategoryEntity.setStatus(1);
                if (subCategoryEntity.getDownloadStatus() == 0) {
                    if (builder == null) {
                        builder = new StringBuilder("" + subCategoryEntity.getSubCategoryId());
                    } else {
                        builder.append(",");
                        builder.append(subCategoryEntity.getSubCategoryId());
                    }
                } else {
                    subCategoryEntity.setRecommendType(0);//已下载的子分类取消推荐并重新保存
                    subCategoryList.add(subCategoryEntity);
                }
            }
            if (builder != null) {
                //未下载的贴纸子分类状态置为1
                sqls.add("UPDATE SUBCATEGORY SET STATUS=1 WHERE SUB_CATEGORY_ID IN(" + builder.toString() + ")");
            }
        }


        // Merge back into every category of this object: removeAll then addAll replaces equal
        // entries with the incoming instances and moves them to the end of the list. Dropped
        // recommended sub-categories are put back too, now carrying status 1.
        for (CategoryEntity categoryEntity : getCategories()) {
            for (SubCategoryEntity s : categoryEntity.getAllCategoryMaterials()) {
                if (s.getSubCategoryId() == Category.STICKER.getDefaultSubCategoryId()) {
                    s.getSourceMaterials().removeAll(thisStickerMaterialList);
                    s.getSourceMaterials().addAll(thisStickerMaterialList);
                }
            }
            if (subCategoryList.size() > 0) {
                categoryEntity.getAllCategoryMaterials().removeAll(subCategoryList);
                categoryEntity.getAllCategoryMaterials().addAll(subCategoryList);
            }
            if (stickerSubToPanelList.size() > 0) {
                categoryEntity.getAllCategoryMaterials().removeAll(stickerSubToPanelList);
                categoryEntity.getAllCategoryMaterials().addAll(stickerSubToPanelList);
            }
        }
        // Insert-or-update SQL is built for each kept sub-category together with all its source
        // materials, then for each default sticker material.
        for (SubCategoryEntity s : subCategoryList) {
            sqls.addAll(MelteNorDbHelper.getInstance().getInsertUpdateSql(s));
            for (MaterialEntity materialEntity : s.getSourceMaterials()) {
                sqls.addAll(MelteNorDbHelper.getInstance().getInsertUpdateSql(materialEntity));
            }
        }
        for (MaterialEntity materialEntity : thisStickerMaterialList) {
            sqls.addAll(MelteNorDbHelper.getInstance().getInsertUpdateSql(materialEntity));
        }
        if (sqls.size() > 0) {
            MelteNorDbHelper.getInstance().executeStatements(sqls.toArray(new String[sqls.size()]));
        }
    }

    /**
     * Materials of other categories are ignored. The download is reported to the callback first;
     * the first category's shown list is then patched, but only when it has at least two entries.
     */
    public void onMaterialUpdate(MaterialEntity entity, @NonNull MaterialDataManager.MaterialDataCallback callback) {
        if (Category.STICKER.getCategoryId() != entity.getCategoryId()) {
            return;
        }
        callback.onMaterialDownloaded(entity.getCategoryId(), entity);
        if (getCategories().size() > 0) {
            List<SubCategoryEntity> showCategoryMaterials = getCategories().get(0).getShowCategoryMaterials();
            if (showCategoryMaterials.size() > 1) {

                //=============更新最近使用子分类的素材==============
                SubCategoryEntity stickerAllSubCategoryEntity = showCategoryMaterials.get(0);
                // Index 0 is expected to hold the recently used group built by onSortData. Its
                // entry can be refreshed or removed, but applyDownloadUpdate never inserts there,
                // because its id is not the default one.
                if (stickerAllSubCategoryEntity.getSubCategoryId() == 10128888L) {
                    applyDownloadUpdate(entity, callback, stickerAllSubCategoryEntity, 0);
                }
                //================================================
                SubCategoryEntity stickerSubCategoryEntity = showCategoryMaterials.get(1);

                // In the order onSortData builds, index 1 holds the default sticker sub-category,
                // where a newly downloaded material may also be inserted.
                if (stickerSubCategoryEntity.getSubCategoryId() == Category.STICKER.getDefaultSubCategoryId()) {
                    applyDownloadUpdate(entity, callback, stickerSubCategoryEntity, 1);
                }
            }

        }
    }

    /**
     * 找到这个素材能插入的位置，如果没有位置，返回-1
     */
    private int findInsertPosition(SubCategoryEntity stickerSubCategoryEntity,
            MaterialEntity downloadEntity) {
        // Online materials of an unknown type have no group, so nothing is inserted.
        int slot = getMaterialSlot(downloadEntity);
        if (slot < 0) {
            return -1;
        }
        // An empty list takes the material at index 0, whatever its group.
        if (stickerSubCategoryEntity.getMaterials().isEmpty()) {
            return 0;
        }
        MaterialSlot materialSlot = new MaterialSlot();
        // The scan keeps only the last index of each group, so it assumes the materials already
        // lie in group order 0 to 5.
        for (int i = 0; i < stickerSubCategoryEntity.getMaterials().size(); i++) {
            MaterialEntity entity = stickerSubCategoryEntity.getMaterials().get(i);
            if (!entity.isOnline()) {
                materialSlot.mRecently = i;
            } else {
                if (entity.getSingleRecommend() == 1) {
                    materialSlot.mRecommend = i;
                } else {
                    switch (entity.getMaterialType()) {
                        case 0: {//静态贴纸
                            materialSlot.mBox = i;
                        }
                        break;
                        case 1: {//GIF贴纸
                            materialSlot.mGif = i;
                        }
                        break;
                        case 2: {//数字贴纸
                            materialSlot.mNumMagic = i;
                        }
                        break;
                        case 128: {//文字贴纸
                            materialSlot.mWord = i;
                        }
                        break;
                    }
                }
            }
        }
        // last is the end of the material's own group; first is set just past the nearest earlier
        // non-empty group, or stays 0 for offline materials.
        int last = materialSlot.getSlot(slot);

        int first = 0;

        if (slot != 0) {
            //放在前面最近一个非空分组的后面
            first = -1;
            for (int i = slot - 1; i >= 0; i--) {
                int n = materialSlot.getSlot(i);
                if (n >= 0) {
                    first = n + 1;
                    break;
                }
            }
        }
        if (first < 0) {
            return -1;
        }
        int position = first;
        // Only static materials and single recommendations are placed by materialSort. The scan
        // skips group members with a larger sort, which keeps the group in descending order. Other
        // types go to the start of their group.
        if (last >= 0 && (downloadEntity.getMaterialType() == 0 || downloadEntity.getSingleRecommend() == 1)) {
            for (int i = first; i <= last; i++) {
                MaterialEntity entity = stickerSubCategoryEntity.getMaterials().get(i);
                //跳过排序号大于这个素材的素材
                if (entity.getMaterialSort() > downloadEntity.getMaterialSort()) {
                    position++;
                } else {
                    break;
                }
            }
        }
        // Example: for [offline, recommend, recommend, static, gif] the groups end at 0, 2, 3 and
        // 4. A new type 2 material gets last -1 and first 4, so it goes to 4, before the gif. A
        // new static one starts at 3 and moves to 4 only if the static at 3 has a larger
        // materialSort.
        return position;
    }

    /**
     * The first shown material whose updateDownloadEntity returns true is removed when
     * downloadStatus is -1 and refreshed otherwise, and its index is reported to the callback.
     * With no match, a finished download (status 2) is inserted, but only into the default sticker
     * sub-category.
     */
    public void applyDownloadUpdate(MaterialEntity downloadEntity,
            @NonNull MaterialDataManager.MaterialDataCallback callback,
            SubCategoryEntity stickerSubCategoryEntity,
            int subCategoryPosition) {
        // Tracks the index alongside the for-each loop, for the removal and for the callback
        // positions.
        int materialPosition = 0;
        for (MaterialEntity entity : stickerSubCategoryEntity.getMaterials()) {
            if (entity.updateDownloadEntity(downloadEntity)) {
                if (downloadEntity.getDownloadStatus() == -1) {
                    stickerSubCategoryEntity.getMaterials().remove(materialPosition);
                    callback.onMaterialRemoved(downloadEntity.getCategoryId(),
                            subCategoryPosition, materialPosition, entity);
                } else {
                    callback.onSingleMaterialRefreshed(downloadEntity.getCategoryId(),
                            subCategoryPosition, materialPosition, entity);
                }
                // Returning here matters after the removal, because the for-each loop must not
                // continue over a list it has just changed.
                return;
            }
            materialPosition++;
        }
        if (downloadEntity.getDownloadStatus() == 2 &&
                stickerSubCategoryEntity.getSubCategoryId()
                        == Category.STICKER.getDefaultSubCategoryId()) {
            int position = findInsertPosition(stickerSubCategoryEntity, downloadEntity);
            // A position of -1 means no group fits, and the material is left out of the shown
            // list.
            if (position >= 0) {
                stickerSubCategoryEntity.getMaterials().add(position, downloadEntity);
                callback.onMaterialInserted(downloadEntity.getCategoryId(), subCategoryPosition, position, downloadEntity);
            }
        }
    }

    /**
     * Other categories are ignored. The download state is first copied onto the matching
     * sub-category in each category's full list; then the first category's shown list is patched
     * and the callback is told the index.
     */
    public void onSubCategoryUpdate(SubCategoryEntity downloadEntity,
            @NonNull MaterialDataManager.MaterialDataCallback callback) {
        if (Category.STICKER.getCategoryId() != downloadEntity.getCategoryId()) {
            return;
        }
        if (getCategories().size() > 0) {

            for (CategoryEntity categoryEntity : getCategories()) {
                Iterator<SubCategoryEntity> subCategoryIterator =
                        categoryEntity.getAllCategoryMaterials().iterator();
                while (subCategoryIterator.hasNext()) {
                    SubCategoryEntity next = subCategoryIterator.next();
                    // The break leaves only the inner loop, so each category updates at most its
                    // first match.
                    if (next.updateDownloadEntity(downloadEntity)) {
                        break;
                    }
                }
            }
            List<SubCategoryEntity> subCategoryEntities =
                    getCategories().get(0).getShowCategoryMaterials();
            int index = 0;
            for (SubCategoryEntity entity : subCategoryEntities) {
                // Only the first match in the shown list is handled. Returning right after it
                // makes the removal inside the for-each loop harmless.
                if (entity.updateDownloadEntity(downloadEntity)) {
                    // A status of -1 still marks every material of the sub-category as status 2
                    // with progress 100 and its downloaded time, before the sub-category leaves
                    // the shown list.
                    if (entity.getDownloadStatus() == -1) {
                        Iterator<MaterialEntity> ms = entity.getMaterials().iterator();
                        while (ms.hasNext()) {
                            MaterialEntity next = ms.next();
                            next.setDownloadedTime(entity.getDownloadedTime());
                            next.setDownloadStatus(2);
                            next.setDownloadProgress(100);
                        }
                        subCategoryEntities.remove(index);
                        callback.onSubCategoryRemoved(entity.getCategoryId(),
                                entity.getSubCategoryId(),
                                index,
                                entity);
                    } else {
                        if (entity.getDownloadStatus() == 2) {
                            Iterator<MaterialEntity> ms = entity.getMaterials().iterator();
                            while (ms.hasNext()) {
                                MaterialEntity next = ms.next();
                                next.setDownloadedTime(entity.getDownloadedTime());
                                next.setDownloadStatus(2);
                                next.setDownloadProgress(100);
                            }
                        }
                        callback.onSubCategoryUpdated(entity.getCategoryId(),
                                entity.getSubCategoryId(),
                                index,
                                entity);
                    }
                    return;
                }
                index++;
            }

            //更新完，发现需要插入新的下载完成素材子分类
            if (downloadEntity.getDownloadStatus() == 2) {
                int insertPosition = 0;
                for (SubCategoryEntity entity : subCategoryEntities) {
                    //插入到最近使用、全部和推荐子分类的下面
                    if (entity.getSubCategoryId() == 10128888L
                            || entity.getSubCategoryId() == Category.STICKER.getDefaultSubCategoryId()
                            || entity.getRecommendType() == 1) {
                        insertPosition++;
                    } else {
                        break;
                    }
                }
                // The incoming object itself is stored in the shown list.
                subCategoryEntities.add(insertPosition, downloadEntity);
                callback.onSubCategoryInserted(downloadEntity.getCategoryId(),
                        downloadEntity.getSubCategoryId(),
                        insertPosition,
                        downloadEntity);
            }


        }

    }

    /**
     * Gives the group numbers used by findInsertPosition and MaterialSlot. Every offline material
     * is 0, and an online single recommendation is 1 whatever its type. Types 0, 2, 128 and 1 then
     * give 2 to 5, and any other online type gives -1.
     */
    private int getMaterialSlot(MaterialEntity materialEntity) {
        if (materialEntity.isOnline()) {
            if (materialEntity.getSingleRecommend() == 1) {
                return 1;
            } else {
                switch (materialEntity.getMaterialType()) {
                    case 0: {//静态贴纸
                        return 2;
                    }
                    case 1: {//GIF贴纸

                        return 5;
                    }
                    case 2: {//数字贴纸
                        return 3;
                    }
                    case 128: {//文字贴纸
                        return 4;
                    }
                    default:
                        return -1;
                }
            }
        } else {
            return 0;
        }

    }

    @Override
    public void onSortData() {
        // After super.onSortData, only the first category's shown list is rebuilt from scratch.
        super.onSortData();
        if (getCategories().size() > 0) {
            CategoryEntity oneCategoryEntity = getCategories().get(0);
            List<SubCategoryEntity> list = oneCategoryEntity.getShowCategoryMaterials();
            // A null shown list leaves nothing to rebuild.
            if (null == list) {
                return;
            }
            list.clear();
            List<MaterialEntity> recommendMaterials = new ArrayList<>();//贴纸推荐下载的素材
            List<SubCategoryEntity> stickerToPanelSubCategories = new ArrayList<>();//贴纸板块其余展示的子类别
            List<SubCategoryEntity> stickerSubCategories = new ArrayList<>();//推荐类型为1的子类别
            //贴纸模块最近使用过的贴纸
            List<MaterialEntity> stickerRecentMaterials = new ArrayList<>();
            // Each sub-category is first scanned for recently used downloads, so
            // stickerRecentMaterials feeds the recent group below even from sub-categories that
            // are not shown.
            for (SubCategoryEntity s : oneCategoryEntity.getAllCategoryMaterials()) {
                for (MaterialEntity m : s.getSourceMaterials()) {
                    if (m.getDownloadStatus() == 2
                            && null != m.getLastUsedTime()
                            && m.getLastUsedTime() != 0
                            ) {
                        stickerRecentMaterials.add(m);
                    }
                }
                // Default sticker sub-categories go straight into the list and so come first.
                // Other sub-categories are shown only with status 0 or downloadStatus 2.
                if (s.getSubCategoryId() == Category.STICKER.getDefaultSubCategoryId()) {
                    list.add(s);
                } else {
                    if (s.getStatus() == 0 || s.getDownloadStatus() == 2) {
                        if (s.getRecommendType() == 1) {
                            if (s.getDownloadStatus() != -1) {
                                //推荐下载的子类别，排在其他子类别前面
                                stickerSubCategories.add(s);
                            }
                        } else if (s.getRecommendType() == 2) {
                            // For recommendType 2, single-recommend materials whose downloadStatus
                            // is not -1 are gathered for the first shown sub-category. The
                            // sub-category itself is shown only once it is downloaded.
                            for (MaterialEntity materialEntity : s.getSourceMaterials()) {
                                if (materialEntity.getSingleRecommend() == 1 && materialEntity.getDownloadStatus() != -1) {//推荐下载的素材
                                    recommendMaterials.add(materialEntity);
                                }
                            }
                            if (s.getDownloadStatus() == 2) {
                                stickerToPanelSubCategories.add(s);
                            }
                        } else {
                            stickerToPanelSubCategories.add(s);
                        }
                    }

                }
            }
            // All three orders are descending. Any exception is only printed, which leaves the
            // failed list and every list after it unsorted.
            try {
                //减法为从大到小排序
                Collections.sort(recommendMaterials, (lhs, rhs) ->
                        (rhs.getMaterialSort() - lhs.getMaterialSort()));
                Collections.sort(stickerSubCategories, (lhs, rhs) ->
                        (rhs.getOnlineSort() - lhs.getOnlineSort()));
                Collections.sort(stickerToPanelSubCategories, (lhs, rhs) ->
                        Long.compare(rhs.getDownloadedTime(), lhs.getDownloadedTime()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            list.addAll(stickerSubCategories);
            list.addAll(stickerToPanelSubCategories);
            // Recommended materials go after the first material of the first entry. The index is
            // the material count capped at 1, so 0 materials give 0, 1 gives 1 and 5 gives 1.
            if (list.size() > 0) {
                int index = list.get(0).getMaterials().size();
                if (index >= 2) {
                    index = 1;
                }
                list.get(0).getMaterials().addAll(index, recommendMaterials);
            }
            // The recent group is built only for the sticker category, with the id 10128888L that
            // the update methods look for at index 0.
            if (oneCategoryEntity.getCategoryId() == Category.STICKER.getCategoryId()) {
                //最近使用的贴纸子分类
                SubCategoryEntity subCategoryEntity = new SubCategoryEntity();

                subCategoryEntity.setSubCategoryId(10128888L);
                subCategoryEntity.setCategoryId(oneCategoryEntity.getCategoryId());
                List<MaterialEntity> materials = subCategoryEntity.getMaterials();
                // Recently used downloads are taken from the shown lists first and then from
                // stickerRecentMaterials; contains keeps each material only once, by equality.
                for (SubCategoryEntity s : list) {
                    for (MaterialEntity m : s.getMaterials()) {
                        if (m.getDownloadStatus() == 2
                                && null != m.getLastUsedTime()
                                && m.getLastUsedTime() != 0
                                && !materials.contains(m)
                                ) {
                            materials.add(m);
                        }
                    }
                }

                for (MaterialEntity m : stickerRecentMaterials) {
                    if (!materials.contains(m)) {
                        materials.add(m);
                    }
                }

                List<TextEntity> customizedTextEntities =
                        CustomizedStickerHelper.createCutoutHelper().listEntities();
                // Removing and then adding swaps in the current customized text entities, so no
                // stale equal copies remain.
                materials.removeAll(customizedTextEntities);
                materials.addAll(customizedTextEntities);

                try {
                    //倒叙，越下面的越旧
                    Collections.sort(materials, (lhs, rhs) ->
                            Long.compare(rhs.getLastUsedTime(), lhs.getLastUsedTime()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // After the newest-first sort, trimming from the end keeps the 50 most recently
                // used entries.
                if (materials.size() > 50) {
                    do {
                        materials.remove(materials.size() - 1);
                    } while (materials.size() > 50);
                }

                list.add(0, subCategoryEntity);//放在第一位
            }

        }
    }
}

/*
 * Keeps one in-memory copy of a sub-module's material catalogue (categories, their sub-categories
 * and materials) and reports every change to a single callback so a UI can mirror it. start
 * registers for EventBus events and queues a local load through BackgroundExecutor. That load
 * fills the shared entity, notifies per category, hides the waiting dialog and may start an online
 * fetch. Later events (refresh requests, downloaded or deleted materials, sub-category updates,
 * new-count changes) edit the same entity and report positions inside the shown lists. The loader
 * and the event handlers lock on that entity, because loading does not run through the main-thread
 * event delivery; stop unregisters and clears download state.
 */
package app.material;

import android.content.Context;

import androidx.annotation.NonNull;

import app.async.BackgroundExecutor;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.HomeCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.SortCategory;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.StickerSubModuleEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.SubCategoryDownloadQueue;
import com.renvozo.meitupic.meltenor.core.entities.InsertPositionSubCategory;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ListUtils;
import event.CategoryNewCountEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class MaterialDataManager {
    private static final String TAG = "MelteNor";

    /**
     * Receives every change the manager makes; calls come both from the queued load and from
     * main-thread EventBus handlers.
     */
    public interface MaterialDataCallback {
        /**
         * Returning true makes setLoading skip that call entirely, so the waiting dialog is
         * neither shown nor dismissed.
         */
        boolean isLoadingBlocked(boolean isLoading);

        /**
         * 加载数据失败
         */
        void onLoadError(int errorState);

        /**
         * Called for each downloaded material event in the matching non-sticker category, before
         * its position in the shown list is looked up.
         */
        void onMaterialDownloaded(long categoryId, MaterialEntity materialEntity);

        /**
         * 当前模块数据加载完成
         */
        void onDataLoaded(boolean isLocalData);

        /**
         * Receives the shown sub-category list of a matched category before its new-count and
         * data-changed notifications during a load.
         */
        void onSubCategoriesPrepared(List<SubCategoryEntity> subCategories);

        /**
         * 刷新整个分类内容
         */
        boolean onCategoryDataChanged(boolean isLocalData, long categoryId, List<SubCategoryEntity> subCategories);

        /**
         * The position passed is the index in the category's full sub-category list, not in the
         * shown list, since the counter advances for empty sub-categories too.
         */
        void onSubCategoryNewStateChanged(long categoryId, long subCategoryId, int position, SubCategoryEntity subCategory);

        /**
         * 有分类数据新增了素材
         */
        void onMaterialInserted(long categoryId, int subCategoryPosition, int materialPosition, @NonNull MaterialEntity material);

        /**
         * 数据删除了素材
         */
        void onMaterialRemoved(long categoryId, int subCategoryPosition, int materialPosition, @NonNull MaterialEntity material);

        /**
         * Positions come from findMaterialPosition over the shown list: sub-category index first,
         * then material index inside it.
         */
        void onSingleMaterialRefreshed(long categoryId, int subCategoryPosition, int materialPosition, @NonNull MaterialEntity material);

        void onSubCategoryUpdated(long categoryId, long subCategoryId, int postion, SubCategoryEntity subCategory);

        void onSubCategoryInserted(long categoryId, long subCategoryId, int postion, SubCategoryEntity subCategory);

        /**
         * Default is a no-op, so implementers that never remove sub-categories need not override
         * it.
         */
        default void onSubCategoryRemoved(long categoryId, long subCategoryId, int postion, SubCategoryEntity subCategory) {
        }

        /**
         * During a load this is called only for a positive count; from CategoryNewCountEvent it
         * passes whatever count the event carries.
         */
        void onNewCountChanged(Category category, int newCount);
    }

    private Context context;
    private final SubModuleEntity subModuleEntity;
    private MaterialDataCallback callback;
    /**
     * Starts at Long.MIN_VALUE so the first unmatched download always triggers a reload;
     * afterwards a reload is skipped while the unmatched material's category equals the last one
     * reloaded, and nothing shown resets it.
     */
    private long lastRefreshCategoryId = Long.MIN_VALUE;
    /**
     * Used only for sub-module 111; on success it reports the first category's shown list under
     * the STICKER category id as non-local data, and on failure it reports nothing.
     */
    private MaterialLoader<StickerSubModuleEntity> fetchCallback = new MaterialLoader<StickerSubModuleEntity>() {
        @Override
        protected void onDataLoaded(@NonNull StickerSubModuleEntity data) {
            MaterialDataManager.this.callback.onCategoryDataChanged(false, Category.STICKER.getCategoryId(), subModuleEntity.getCategories().get(0).getShowCategoryMaterials());
        }

        @Override
        protected void onDataFailed(int errorCode) {
        }
    };

    /**
     * A STICKER sub-module gets a StickerSubModuleEntity, which switches on the sticker-only
     * branches below (stale-status reset, sorting and event delegation); the context is kept only
     * to build the waiting dialog.
     */
    public MaterialDataManager(@NonNull Context context, @NonNull SubModule subModule, @NonNull MaterialDataCallback callback) {
        this.context = context;
        if (subModule == SubModule.STICKER) {
            subModuleEntity = new StickerSubModuleEntity();
        } else {
            subModuleEntity = new SubModuleEntity();
        }
        this.callback = callback;
    }

    /**
     * Orders by sort descending: for sorts 5 and 3, 3 - 5 = -2, so the entry with 5 comes first.
     */
    private static int compareBySort(SortCategory o1, SortCategory o2) {
        return o2.sort - o1.sort;
    }

    private void loadMaterialData(SubModule subModule, boolean isFetchNewData) {
        HomeCatalog homeCatalog = new HomeCatalog();
        // queryMaterialData fills homeCatalog and returns 0 on success; any other value is passed
        // unchanged to onLoadError.
        int msg = MaterialDataControl.queryMaterialData(homeCatalog, 64, subModule.getSubModuleId());
        CategoryEntity categoryEntity;
        synchronized (subModuleEntity) {
            // Read before copy, so it is true only when no earlier load has filled the entity;
            // this flag tags the notifications, gates the new-flag correction and gates the online
            // fetch.
            boolean isEmptyLocalData = subModuleEntity.getCategories().size() <= 0;
            if (msg == 0) {
                subModuleEntity.copy(homeCatalog);
                // Notifications follow the order of the sub-module's category types, not the order
                // of the loaded categories, and categories with no matching type are never
                // reported.
                for (Category category : subModule.getSubCategoryTypes()) {
                    for (int j = 0; j < subModuleEntity.getCategories().size(); j++) {
                        categoryEntity = subModuleEntity.getCategories().get(j);
                        if (categoryEntity.getCategoryId() == category.getCategoryId()) {
                            callback.onSubCategoriesPrepared(categoryEntity.getShowCategoryMaterials());

                            int newCount = categoryEntity.getNewCount();
                            if (newCount > 0) {
                                callback.onNewCountChanged(category, newCount);
                            }

                            if (categoryEntity.getCategoryId() != Category.STICKER.getCategoryId()) {
                                PugLog.recordLevel1(TAG, category.name() + "分类初始数据包含" + categoryEntity.getAllCategoryMaterials().size() + "个分类");
                                //筛选出本地查询出“new”的素材并改变子分类上的new属性
                                if (categoryEntity.getAllCategoryMaterials() != null) {
                                    for (SubCategoryEntity subCategoryEntity : categoryEntity.getAllCategoryMaterials()) {
                                        if (subCategoryEntity.getMaterials().size() > 0) {
                                            // Only on the first load, a sub-category marked new
                                            // keeps the mark only if at least one of its materials
                                            // is new. For example, a new sub-category whose three
                                            // materials are all not new becomes not new; a
                                            // sub-category that is not new is never promoted here.
                                            if (isEmptyLocalData) {
                                                if (subCategoryEntity.isNew()) {
                                                    boolean ns = false;
                                                    for (MaterialEntity materialEntity : subCategoryEntity.getMaterials()) {
                                                        if (materialEntity.isNew()) {
                                                            ns = true;
                                                        }

                                                    }
                                                    if (subCategoryEntity.isNew() != ns) {
                                                        subCategoryEntity.setNew(ns);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // For stickers the stale-status reset and sort cover all categories
                            // and run again for each matched category type.
                            if (subModuleEntity instanceof StickerSubModuleEntity) {
                                for (CategoryEntity entity : subModuleEntity.getCategories()) {
                                    SubCategoryDownloadQueue.getInstance().resetStaleStatus(entity.getAllCategoryMaterials());
                                }
                                subModuleEntity.onSortData();
                            }

                            PugLog.recordLevel1(TAG, category.name() + "分类展示数据包含" + categoryEntity.getShowCategoryMaterials().size() + "个分类");
                            callback.onCategoryDataChanged(isEmptyLocalData, category.getCategoryId(), categoryEntity.getShowCategoryMaterials());
                        }
                    }
                }
                // Sent after the category loop even when no category matched a type.
                callback.onDataLoaded(isEmptyLocalData);
            } else {
                callback.onLoadError(msg);
            }
            // Dismisses the dialog on both the success and the error path, while the lock is still
            // held.
            setLoading(false);
            // An online fetch happens only on a first, empty load and only when the caller asks:
            // start passes true, while event-triggered reloads pass false.
            if (isEmptyLocalData && isFetchNewData && subModule.isNeedFetchOnlineData()) {
                if (subModule.getSubModuleId() == 111L) {
                    fetchCallback.loadWithParams(subModuleEntity, null);
                } else {
                    MaterialDataControl.asyncFetch(null, 8, subModule.getSubModuleId(), null);
                }

            }
        }

    }

    private void loadDataAsync(SubModule subModule, boolean isFetchNewData) {
        // A null sub-module returns before the dialog is shown, so no dismiss is pending.
        if (subModule == null) return;

        // The dialog is requested before the load is queued, and loadMaterialData dismisses it
        // when it finishes.
        setLoading(true);
        BackgroundExecutor.execute(() -> loadMaterialData(subModule, isFetchNewData));
    }

    /**
     * Rebuilds the shown list from the full list, keeping only sub-categories that have materials
     * and correcting stale new marks with the same rule as the first load. For example, full list
     * [A with 2 materials, B with 0, C with 1] gives shown [A, C], and a change on C is reported
     * at index 2. Callers hold the entity lock.
     */
    private void refreshShowCategories(@NonNull CategoryEntity categoryEntity) {
        categoryEntity.getShowCategoryMaterials().clear();
        int i = 0;
        for (SubCategoryEntity subCategoryEntity : categoryEntity.getAllCategoryMaterials()) {
            if (subCategoryEntity.getMaterials().size() > 0) {
                if (subCategoryEntity.isNew()) {
                    boolean ns = false;
                    for (MaterialEntity materialEntity : subCategoryEntity.getMaterials()) {
                        if (materialEntity.isNew()) {
                            ns = true;
                        }
                    }
                    if (subCategoryEntity.isNew() != ns) {
                        subCategoryEntity.setNew(ns);
                        callback.onSubCategoryNewStateChanged(subCategoryEntity.getCategoryId(), subCategoryEntity.getSubCategoryId(), i, subCategoryEntity);
                    }
                }
                categoryEntity.getShowCategoryMaterials().add(subCategoryEntity);
            }
            i++;
        }
        callback.onCategoryDataChanged(false, categoryEntity.getCategoryId(), categoryEntity.getShowCategoryMaterials());
    }

    private WaitingDialog waitingDialog;

    /**
     * The dialog is built once and reused; showDelayed(500L) is used so very short loads may
     * finish before it appears.
     */
    private void setLoading(boolean isLoading) {
        if (callback.isLoadingBlocked(isLoading)) {
            return;
        }
        if (isLoading) {
            if (waitingDialog == null) {
                waitingDialog = new WaitingDialog(context);
                waitingDialog.setCancelable(true);
            }
            waitingDialog.showDelayed(500L);
        } else {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
            }
        }
    }

    /**
     * The first sub-category whose updateDownloadEntity returns a location wins, and its index in
     * the given list is written into that location. A null list or no match gives null.
     */
    private MaterialLocation findMaterialPosition(List<SubCategoryEntity> source,
                                                  MaterialEntity target,
                                                  boolean checkEnable) {
        if (source != null) {
            for (int i = 0; i < source.size(); i++) {
                MaterialLocation location = source.get(i).updateDownloadEntity(checkEnable, target);
                if (location != null) {
                    location.subCategoryPosition = i;
                    return location;
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 when no category holds the sub-category id, so a caller cannot tell that apart
     * from a real id of 0.
     */
    public long getCategoryIdBySubCategoryId(long subCategoryId, boolean getAllCategories) {
        synchronized (subModuleEntity) {
            for (CategoryEntity categoryEntity : subModuleEntity.getCategories()) {
                List<SubCategoryEntity> subCategoryEntityList = getAllCategories
                        ? categoryEntity.getAllCategoryMaterials()
                        : categoryEntity.getShowCategoryMaterials();

                for (SubCategoryEntity subCategoryEntity : subCategoryEntityList) {
                    if (subCategoryEntity.getSubCategoryId() == subCategoryId) {
                        return categoryEntity.getCategoryId();
                    }
                }

            }
            return 0;
        }
    }

    /**
     * 查找素材，必然会在子集合中遍历进行返回
     */
    public MaterialEntity findMaterial(long materialId, boolean getAllMaterial) {
        // Searches categories in order and returns the first match, skipping empty or null lists;
        // getAllMaterial chooses the full or shown lists and is also passed on to each
        // sub-category lookup. Returns null when nothing matches.
        List<SubCategoryEntity> subCategoryEntityList;
        synchronized (subModuleEntity) {
            for (CategoryEntity categoryEntity : subModuleEntity.getCategories()) {
                if (getAllMaterial) {
                    subCategoryEntityList = categoryEntity.getAllCategoryMaterials();
                } else {
                    subCategoryEntityList = categoryEntity.getShowCategoryMaterials();
                }

                if (ListUtils.isNotEmpty(subCategoryEntityList)) {
                    for (SubCategoryEntity subCategoryEntity : subCategoryEntityList) {
                        MaterialEntity materialEntity = subCategoryEntity.getMaterialEntity(materialId, getAllMaterial);
                        if (materialEntity != null) {
                            return materialEntity;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns null when no requested category matched or none had sub-categories. It returns an
     * empty list when sub-categories existed but every prepared sort list was empty; otherwise the
     * list is sorted by sort descending.
     */
    public synchronized ArrayList<SortCategory> getSortCategories(Category... categories) {
        ArrayList<SortCategory> sortList = null;

        synchronized (subModuleEntity) {
            for (Category category : categories) {
                for (CategoryEntity categoryEntity : subModuleEntity.getCategories()) {
                    if (categoryEntity.getCategoryId() != category.getCategoryId()) {
                        continue;
                    }
                    for (SubCategoryEntity subCategoryEntity : categoryEntity.getAllCategoryMaterials()) {
                        if (sortList == null) {
                            sortList = new ArrayList<SortCategory>();
                        }
                        SortCategory preparedCategory = subCategoryEntity.getPrepareSortList();
                        if (preparedCategory.items.size() > 0) {
                            sortList.add(preparedCategory);
                        }

                    }
                    // Category ids are unique per match, so scanning stops at the first category
                    // with the requested id.
                    break;
                }
            }
            if (sortList != null) {
                Collections.sort(sortList, (sortCategory, t1)
                        -> compareBySort(sortCategory, t1));
            }
            return sortList;
        }
    }

    public SubModuleEntity getSubModuleEntity() {
        return subModuleEntity;
    }

    /**
     * 初始化数据或UI
     */
    public void start(@NonNull SubModule subModule) {
        // The ids are set before registering and loading, because the SubModule event handler
        // compares against this sub-module id.
        subModuleEntity.setModuleId(subModule.getModuleId());
        subModuleEntity.setSubModuleId(subModule.getSubModuleId());

        // EventBus rejects a second registration of the same subscriber, so repeated start calls
        // are guarded here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        PugLog.recordLevel1(TAG, "MaterialDataManager#onStart()#prepareMaterialData()");
        loadDataAsync(subModule, true);
    }

    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        MaterialDataControl.clearDownloadState(subModuleEntity.getSubModuleId());
    }

    /**
     * Sort entries are matched to sub-categories by id. Only categories with at least one match
     * rebuild their shown list and send onCategoryDataChanged; the rest are left untouched.
     */
    public void updateSortLists(List<SortCategory> sortList) {
        synchronized (subModuleEntity) {
            for (CategoryEntity categoryEntity : subModuleEntity.getCategories()) {
                boolean isDataChanged = false;
                for (SubCategoryEntity subCategoryEntity : categoryEntity.getAllCategoryMaterials()) {
                    for (SortCategory sortCategory : sortList) {
                        if (sortCategory.id == subCategoryEntity.getSubCategoryId()) {
                            isDataChanged = true;
                            subCategoryEntity.processSortList(sortCategory);
                            break;
                        }
                    }
                }
                if (isDataChanged) {
                    refreshShowCategories(categoryEntity);

                }
            }
        }


    }

    @SuppressWarnings("unchecked")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SubModule sub) {
        if (this.subModuleEntity.getSubModuleId() != sub.getSubModuleId()) {
            return;
        }
        PugLog.recordLevel1(TAG, "MaterialDataManager#onEventMainThread()");
        PugLog.recordLevel1(TAG, "素材管理收到" + sub.name() + "更新请求，异步开始更新");
        loadDataAsync(sub, false);
    }

    /**
     * Every category rebuilds its shown list whether or not it held the material, so
     * onCategoryDataChanged fires once per category.
     */
    public void updateSingleMaterialEnableStatus(long id, boolean isUp) {
        synchronized (subModuleEntity) {
            for (CategoryEntity categoryEntity : subModuleEntity.getCategories()) {

                for (SubCategoryEntity subCategoryEntity : categoryEntity.getAllCategoryMaterials()) {
                    if (subCategoryEntity != null) {
                        subCategoryEntity.processSingleMaterialEnableStatus(id, isUp);
                    }
                }
                refreshShowCategories(categoryEntity);
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CategoryNewCountEvent event) {
        // The raw category id from the event is mapped through Category.getCategory before it is
        // passed on.
        callback.onNewCountChanged(Category.getCategory(event.getCategoryId()), event.getNewCount());
    }

    /**
     * 子分类更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SubCategoryEntity event) {
        // Only the sticker entity reacts to sub-category updates; other sub-modules ignore the
        // event.
        synchronized (subModuleEntity) {
            if (subModuleEntity instanceof StickerSubModuleEntity) {
                ((StickerSubModuleEntity) subModuleEntity).onSubCategoryUpdate(event, callback);
            }
        }
    }

    /**
     * 素材下载完成，处理刷新任务
     *
     * @param event 下载完成的素材
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MaterialEntity event) {
        // Sticker modules delegate fully and return. Otherwise only the category whose id equals
        // the event's is handled, and the loop breaks after it.
        synchronized (subModuleEntity) {

            if (subModuleEntity instanceof StickerSubModuleEntity) {
                //表情的处理
                ((StickerSubModuleEntity) subModuleEntity).onMaterialUpdate(event, callback);
                return;
            }

            for (CategoryEntity categoryEntity : subModuleEntity.getCategories()) {
                if (categoryEntity.getCategoryId() != event.getCategoryId()) {
                    continue;
                }
                PugLog.recordLevel1(TAG, "onEventMainThread 素材下载完成监听接收Event事件");

                callback.onMaterialDownloaded(event.getCategoryId(), event);
                // Categories with several sub-categories locate the material in the shown list
                // first; when it is absent, they fall back to the full list.
                if (categoryEntity.getCategory().hasMultiSubCategory()) {
                    MaterialLocation pos = findMaterialPosition(categoryEntity.getShowCategoryMaterials(), event, false);

                    if (pos != null) {
                        PugLog.recordLevel1(TAG, "从展示列表中获取到待刷新素材:" + event.getMaterialId());
                        // A status of -1, which the log marks as deletion, rebuilds the matching
                        // sub-category in the full list and compares material counts to pick the
                        // notification.
                        if (event.getDownloadStatus() == -1) {
                            PugLog.recordLevel1(TAG, "素材被删除");
                            SubCategoryEntity trueSubCategory = categoryEntity.getShowCategoryMaterials().get(pos.subCategoryPosition);
                            int oldCount = trueSubCategory.getMaterials().size();
                            int newCount = 0;
                            for (SubCategoryEntity targetSubCategory : categoryEntity.getAllCategoryMaterials()) {
                                if (targetSubCategory.getSubCategoryId() == trueSubCategory.getSubCategoryId()) {
                                    //刷新展示数据
                                    targetSubCategory.reprocessMaterialData();
                                    newCount = targetSubCategory.getMaterials().size();
                                }
                            }
                            // With no materials left, the sub-category leaves the shown list and
                            // the whole category is refreshed. With an equal count the material is
                            // refreshed in place, and with a smaller count, for example 3 becoming
                            // 2, a removal is reported.
                            if (newCount == 0) {
                                //子分类不存在了，通知刷新
                                PugLog.recordLevel1(TAG, "素材删除后，子分类" + trueSubCategory.getSubCategoryId() + "不再展示,通知全局刷新");
                                categoryEntity.getShowCategoryMaterials().remove(pos.subCategoryPosition);
                                callback.onCategoryDataChanged(false, event.getCategoryId(), categoryEntity.getShowCategoryMaterials());

                            } else if (newCount == oldCount) {
                                PugLog.recordLevel1(TAG, "单个素材刷新");
                                callback.onSingleMaterialRefreshed(event.getCategoryId(), pos.subCategoryPosition, pos.materialPosition, pos.material);
                            } else {
                                //素材删除，子分类未删除，原分类里素材刷新
                                PugLog.recordLevel1(TAG, "素材删除后，子分类" + trueSubCategory.getSubCategoryId() + "还存在,通知列表刷新");
                                callback.onMaterialRemoved(event.getCategoryId(), pos.subCategoryPosition, pos.materialPosition, pos.material);
                            }
                        } else {
                            PugLog.recordLevel1(TAG, "单个素材刷新");
                            callback.onSingleMaterialRefreshed(event.getCategoryId(), pos.subCategoryPosition, pos.materialPosition, pos.material);
                        }
                    } else {
                        // The fallback runs only when the shown and full lists are distinct list
                        // objects and the status is 2.
                        if (categoryEntity.getAllCategoryMaterials() != categoryEntity.getShowCategoryMaterials()) {
                            if (event.getDownloadStatus() == 2) {
                                //全部数据规则中找不到当前素材
                                MaterialLocation additionPos = findMaterialPosition(categoryEntity.getAllCategoryMaterials(), event, true);
                                // If even the full list lacks the material, the whole sub-module
                                // for that category is reloaded, at most once in a row per
                                // category.
                                if (additionPos == null) {
                                    long newCategoryId = categoryEntity.getCategory().getCategoryId();
                                    if (newCategoryId == lastRefreshCategoryId) {
                                        return;
                                    } else {
                                        lastRefreshCategoryId = newCategoryId;
                                    }
                                    //找不到子分类
                                    loadDataAsync(SubModule.getSubModuleByCategoryId(categoryEntity.getCategory().getCategoryId()), false);

                                    return;
                                }
                                //找到了更新子分类的全部属性和显示属性，通知刷新界面
                                categoryEntity.getShowCategoryMaterials().clear();
                                int i = 0;
                                for (SubCategoryEntity subCategoryEntity : categoryEntity.getAllCategoryMaterials()) {
                                    int oldCount = subCategoryEntity.getMaterials().size();
                                    subCategoryEntity.reprocessMaterialData();
                                    int newCount = subCategoryEntity.getMaterials().size();
                                    if (newCount > 0) {
                                        if (oldCount > 0 && newCount > oldCount) {
                                            if (!subCategoryEntity.isNew()) {
                                                subCategoryEntity.setNew(true);
                                                callback.onSubCategoryNewStateChanged(event.getCategoryId(), subCategoryEntity.getSubCategoryId(), i, subCategoryEntity);
                                            }
                                        }
                                        categoryEntity.getShowCategoryMaterials().add(subCategoryEntity);
                                    }
                                    i++;
                                }
                                PugLog.recordLevel1(TAG, "数据在展示列表没有找到，更新展示列表，通知界面刷新," + categoryEntity.getShowCategoryMaterials().size());
                                callback.onCategoryDataChanged(false, event.getCategoryId(), categoryEntity.getShowCategoryMaterials());
                            }
                        }
                    }

                } else {
                    MaterialLocation pos = findMaterialPosition(categoryEntity.getShowCategoryMaterials(), event, true);
                    pos = findMaterialPosition(categoryEntity.getShowCategoryMaterials(), event, false);

                    // Single-sub-category categories: a found material is refreshed in place,
                    // except on status -1 outside module 15, where it is removed from the shown
                    // sub-category before the removal is reported.
                    if (pos != null) {
                        if (event.getDownloadStatus() == -1) {
                            SubModule subModule = SubModule.getSubModule(event.getSubModuleId());
                            if (subModule != null && subModule.getModuleId() == 15L) {
                                callback.onSingleMaterialRefreshed(event.getCategoryId(), pos.subCategoryPosition, pos.materialPosition, pos.material);
                            } else {
                                categoryEntity.getShowCategoryMaterials().get(pos.subCategoryPosition).getMaterials().remove(pos.materialPosition);
                                callback.onMaterialRemoved(event.getCategoryId(), pos.subCategoryPosition, pos.materialPosition, pos.material);
                            }
                        } else {
                            callback.onSingleMaterialRefreshed(event.getCategoryId(), pos.subCategoryPosition, pos.materialPosition, pos.material);
                        }
                    } else if (event.getDownloadStatus() == 2) {
                        SubCategoryEntity subCategoryEntity = categoryEntity.getShowCategoryMaterials().size() > 0
                                ? categoryEntity.getShowCategoryMaterials().get(0) : null;
                        if (subCategoryEntity != null && subCategoryEntity instanceof InsertPositionSubCategory) {
                            InsertPositionSubCategory insertSubCategory = ((InsertPositionSubCategory) subCategoryEntity);
                            int insertPos = insertSubCategory.getInsertPosition(event);
                            if (insertPos >= 0) {
                                subCategoryEntity.getMaterials().add(insertPos, event);
                                callback.onMaterialInserted(event.getCategoryId(), 0, insertPos, event);
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}

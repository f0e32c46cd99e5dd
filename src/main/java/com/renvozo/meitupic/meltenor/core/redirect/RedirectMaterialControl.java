/*
 * Singleton that turns a redirect's material or album ids into local, downloaded materials and
 * reports progress to one StateListener. redirect() starts a worker thread in startPrepare. That
 * thread either looks the materials up in the database (optionally refreshing the module from the
 * server), asks the server for missing sticker materials through materialLoader, or loads a
 * sticker album through subCategoryLoader. applyMaterials filters materials and queues downloads,
 * applySubCategory queues the album, and both register with EventBus; the two onEventMainThread
 * handlers then follow download status to FINISHED or FAILED. Every state change goes through
 * updateState, which notifies the listener with the current materialIds and unregisters from
 * EventBus on NONE, FINISHED or FAILED.
 */
package com.renvozo.meitupic.meltenor.core.redirect;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.CursorModuleEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.StickerEntity2;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.MaterialDownloadManager;
import com.renvozo.meitupic.meltenor.core.downloadservice.SubCategoryDownloadQueue;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity;
import com.renvozo.meitupic.meltenor.core.utils.ARFeatureSwitch;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import app.material.MaterialDataControl;
import app.material.MaterialLoader;

import app.router.model.RedirectInfo;
import app.system.android.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import utils.NetworkUtils;

/**
 * 用途：素材中心跳转素材/专辑控制类（单例）
 */
public class RedirectMaterialControl {
    /**
     * Created lazily by getInstance; all redirects share this one object, so its fields describe
     * only the latest redirect.
     */
    private static RedirectMaterialControl instance;
    /* 当前处理中的跳转协议的 hashCode,用来判断是否为同一次跳转 */
    private int protocolHash;
    /**
     * 待跳转素材id,通过状态监听回调出去
     */
    private long[] materialIds;
    /**
     * Starts as null, so a listener set before any redirect receives a null state; afterwards it
     * holds the last value passed to updateState.
     */
    private RedirectMaterialState state;
    /**
     * Last redirect handed to startPrepare; the loader callbacks and applyMaterials read this
     * field rather than a parameter, so a newer redirect replaces what they see.
     */
    private RedirectInfo redirectInfo;
    /**
     * Materials queued for download by applyMaterials; the material event handler counts its
     * entries to decide when all are done. It also serves as a lock, and where both locks are held
     * it is taken before the lock on this object.
     */
    private final List<MaterialEntity> downloadList = new ArrayList<MaterialEntity>();
    /**
     * Sticker materials already found in the database when some ids were missing; applyMaterials
     * puts their ids first in materialIds and then clears the list.
     */
    private final List<MaterialEntity> fetchedMaterials = new ArrayList<MaterialEntity>();
    /**
     * Album being downloaded for a sticker album redirect; only events that it accepts through
     * updateDownloadEntity move the state on.
     */
    private SubCategoryEntity subCategory;
    /**
     * Single receiver of state changes; set by setListener and dropped by reset.
     */
    private StateListener listener;

    /**
     * 判断素材是否未被功能开关屏蔽
     *
     * @param materialEntity  素材
     * @return                true 表示素材可以保留
     */
    private boolean isBlocked(@NonNull MaterialEntity materialEntity) {
        // Returns true when both AR switches are on, or when the material lacks feature 1
        // regardless of the switches; so a feature-1 material is kept only with both switches
        // enabled.
        boolean faceSticker = ARFeatureSwitch.isEnabled();
        boolean puzzleSticker = ARFeatureSwitch.isSupported();
        return (faceSticker && puzzleSticker) || !materialEntity.hasFeature(1);
    }

    /**
     * 是否可以使用
     *
     * @param materialEntity      素材
     * @return                    是否是可用素材
     */
    private boolean isUsable(MaterialEntity materialEntity){
        // A material counts as usable only if it is non-null, its version range admits this app
        // version and isBlocked accepts it; applyMaterials drops the rest entirely, neither
        // downloading nor listing them.
        return materialEntity != null && isVersionSupported(materialEntity) && isBlocked(materialEntity);
    }

    /**
     * 版本支持判断
     *
     * @param materialEntity      素材
     * @return                   是否在该版本支持下
     */
    private boolean isVersionSupported(@NonNull MaterialEntity materialEntity) {
        final int currVersion = AppUtils.getVersionCode();
        // Both bounds are exclusive unless they are equal: with min 100 and max 200, version 100 or
        // 200 is rejected and only 101 to 199 pass; with min and max both 100, version 100 passes.
        final boolean versionSupported = materialEntity.getMinVersion() < currVersion && currVersion < materialEntity.getMaxVersion()
                || currVersion == materialEntity.getMinVersion() && currVersion == materialEntity.getMaxVersion();
        PugLog.recordLevel4("MelteNor","minVersion:" + materialEntity.getMinVersion() + " maxVersion:" + materialEntity.getMaxVersion());
        if (!versionSupported) {
            PugLog.recordLevel4("MelteNor","当前校验素材支持的最大或者最小版本不满足本版本需求 ---不会触发预下载本素材，并且到对应的素材列表也不会有选中");
        }
        return versionSupported;
    }

    /**
     * 懒加载单例
     *
     * @return 实例化的 RedirectMaterialControl
     */
    public static synchronized RedirectMaterialControl getInstance() {
        // getInstance is synchronized, so concurrent first calls cannot create two instances.
        if (instance == null) {
            instance = new RedirectMaterialControl();
        }
        return instance;
    }

    /**
     * 加载指定的素材
     *
     * @param redirectInfo 素材信息
     * @param fill 是否需要联网获取
     * @return null 或者数据库中找到的素材列表
     */
    private List<MaterialEntity> loadMaterials(RedirectInfo redirectInfo, boolean fill) {
        // With no ids the method returns null without touching the database or network.
        if (redirectInfo.materialIds != null && redirectInfo.materialIds.length > 0) {
            // The joined id string, e.g. "12,34" for ids 12 and 34, is used only in the log line
            // below.
            StringBuilder ids = null;
            for (int i = 0; i < redirectInfo.materialIds.length; i++) {
                if (ids == null) {
                    ids = new StringBuilder(redirectInfo.materialIds[i] + "");
                } else {
                    ids.append(",");
                    ids.append(redirectInfo.materialIds[i]);
                }
            }
            PugLog.recordLevel1("MelteNor","此次跳转带素材，准备带入的素材有" + redirectInfo.materialIds.length + "个(" + ids + ")");
            LongSparseArray<MaterialEntity> materialEntityArray = null;
            // Each id becomes a key with a null value and duplicate ids collapse into one key;
            // entries still null after the lookups below are treated as not found.
            for (long materialId : redirectInfo.materialIds) {
                if (materialEntityArray == null) {
                    materialEntityArray = new LongSparseArray<MaterialEntity>();
                }
                materialEntityArray.put(materialId, null);
            }
            if (materialEntityArray != null) {
                boolean notRestricted = AppConfig.isNotRestricted();
                // 提前把该模块请求一下
                if (fill && MaterialDataControl.requestServerData(null, redirectInfo.subModuleId, -1, notRestricted, 1) != 0) {
                    PugLog.recordLevel1("MelteNor","联网获取该模块数据失败");
                } else {
                    // If this lookup reports false and fill is set, the module is fetched from the
                    // server and the lookup runs again; without fill, whatever was found is used.
                    if (MaterialDataControl.fillMaterialsById(redirectInfo.categoryId, materialEntityArray)) {
                        PugLog.recordLevel1("MelteNor","数据库中存在所有待跳转素材");
                    } else {
                        PugLog.recordLevel1("MelteNor","数据库中不包含所有待跳转素材");
                        if (fill) {
                            // 不包含素材时联网尝试获取,看看是否后台有新增素材
                            PugLog.recordLevel1("MelteNor","准备联网获取,模块id:" + redirectInfo.subModuleId);
                            if (MaterialDataControl.fetchFromServer(redirectInfo.subModuleId, notRestricted) == 0) {
                                if (MaterialDataControl.fillMaterialsById(redirectInfo.categoryId, materialEntityArray)) {
                                    PugLog.recordLevel1("MelteNor","数据库中存在所有待跳转素材");
                                } else {
                                    PugLog.recordLevel1("MelteNor","联网后，依旧没有拉取到所有待跳转素材，停止尝试");
                                }
                            } else {
                                PugLog.recordLevel1("MelteNor","联网获取该模块数据失败");
                            }
                        }
                    }
                }
                List<MaterialEntity> list = null;
                // Results follow the order of the redirect's ids and skip ids not found; a
                // duplicate id yields the same entity twice, e.g. ids {5, 5} give two entries. If
                // none were found the result is null, not an empty list.
                for (long materialId : redirectInfo.materialIds) {
                    MaterialEntity materialEntity = materialEntityArray.get(materialId);
                    if (materialEntity != null) {
                        if (list == null) {
                            list = new ArrayList<MaterialEntity>();
                        }
                        list.add(materialEntity);
                    }
                }
                return list;
            }
        }
        return null;
    }

    /**
     * Requests the sticker materials named in the redirect from the server when the database
     * lacked some; its result goes through applyMaterials like a database lookup.
     */
    private MaterialLoader materialLoader = new MaterialLoader<CursorModuleEntity>() {

        @Override
        protected void onDataLoaded(@NonNull CursorModuleEntity data) {
            List<MaterialEntity> materialList = null;

            // Only the first subcategory of the first category in the response is read; an empty
            // response leads to applyMaterials(null) and so FAILED.
            if (data.getCategories().size() > 0) {
                CategoryEntity category = data.getCategories().get(0);
                if (category.getAllCategoryMaterials().size() > 0) {
                    SubCategoryEntity subCategory = category.getAllCategoryMaterials().get(0);
                    materialList = subCategory.getSourceMaterials();
                }
            }

            if (materialList == null) {
                applyMaterials(null);
            } else {
                int n = materialList.size();
                List<MaterialEntity> validList = new ArrayList<MaterialEntity>();
                // Keeps the response's order but only items whose id is among the redirect's ids;
                // e.g. a response of 7, 3, 9 with ids {3, 9} gives 3, 9.
                for (int i = 0; i < n; i++) {
                    MaterialEntity materialEntity = materialList.get(i);
                    for (long materialId : redirectInfo.materialIds) {
                        if (materialEntity.getMaterialId() == materialId) {
                            validList.add(materialEntity);
                            break;
                        }
                    }
                }
                applyMaterials(validList);
            }
        }

        @Override
        public void configure(HttpRequest2 request) {
            // Sends all redirect ids as the material_ids URL parameter joined with commas, e.g.
            // "3,9"; nothing is added when the ids are null or empty.
            if (redirectInfo != null && redirectInfo.materialIds != null) {
                StringBuilder ids = null;
                for (int i = 0; i < redirectInfo.materialIds.length; i++) {
                    if (ids == null) {
                        ids = new StringBuilder(redirectInfo.materialIds[i] + "");
                    } else {
                        ids.append(",");
                        ids.append(redirectInfo.materialIds[i]);
                    }
                }
                if (ids != null) {
                    request.addUrlParam("material_ids", ids.toString());
                }
            }
        }

        @Override
        protected void onDataFailed(int errorCode) {
            PugLog.recordLevel1("MelteNor","联网获取数据失败，结束");
            // A failed request counts the same as no data and ends in FAILED.
            applyMaterials(null);
        }
    };

    /**
     * Loads a sticker album by subcategory id for redirects that name a sticker subcategory other
     * than the default one.
     */
    private MaterialLoader subCategoryLoader = new MaterialLoader<StickerEntity2>() {

        @Override
        protected void onDataLoaded(@NonNull StickerEntity2 data) {
            // The loaded StickerEntity2 is handed to applySubCategory as the album entity.
            applySubCategory(data);
        }

        @Override
        protected void onDataFailed(int errorCode) {
            PugLog.recordLevel1("MelteNor","联网获取数据失败，结束");
            // An album that cannot be loaded ends in NONE, not FAILED.
            updateState(RedirectMaterialState.NONE);
        }
    };

    /**
     * 在子线程中准备跳转带入的素材或专辑
     *
     * @param redirectInfo 跳转信息
     */
    private void startPrepare(RedirectInfo redirectInfo) {
        // Stored before the thread starts so the loaders, which read the field, see this redirect.
        this.redirectInfo = redirectInfo;
        new Thread("PrepareMaterial") {
            @Override
            public void run() {
                // The listener receives PREPARE on this worker thread, so listener calls can
                // arrive off the main thread.
                updateState(RedirectMaterialState.PREPARE);
                // 依据带下来的ids恢复数据库中对应的素材
                if (redirectInfo.materialIds != null && redirectInfo.materialIds.length > 0) {
                    MaterialDataControl.restoreDismissedMaterials(redirectInfo.materialIds);
                }
                // 贴纸专辑id,需要进行特殊处理
                if (redirectInfo.categoryId == Category.STICKER.getCategoryId() && redirectInfo.subCategoryId == Category.STICKER.getDefaultSubCategoryId()) {
                    if (redirectInfo.materialIds != null && redirectInfo.materialIds.length > 0) {
                        List<MaterialEntity> list = loadMaterials(redirectInfo, false);
                        // Compares counts, so one missing id means the server is asked; e.g. 3 ids
                        // with 2 found keeps those 2 in fetchedMaterials and requests the
                        // materials through materialLoader.
                        if (list != null && list.size() == redirectInfo.materialIds.length) {
                            applyMaterials(list);
                        } else {
                            if (list != null) {
                                fetchedMaterials.addAll(list);
                            }
                            PugLog.recordLevel1("MelteNor","此次跳转带数据,数据不全需联网获取");
                            materialLoader.load();
                        }
                    } else {
                        PugLog.recordLevel1("MelteNor","此次跳转不带数据");
                        updateState(RedirectMaterialState.NONE);
                    }
                } else if (redirectInfo.categoryId == Category.STICKER.getCategoryId()) {
                    // Any other sticker subcategory is treated as an album download.
                    subCategoryLoader.loadWithId(RedirectMaterialControl.this.redirectInfo.subCategoryId);
                } else {
                    // 拼图模板分类不联网获取
                    boolean fetch = redirectInfo.categoryId != Category.NEW_PUZZLE_TEMPLATE.getCategoryId();
                    List<MaterialEntity> list = loadMaterials(redirectInfo, fetch);
                    applyMaterials(list);
                }
            }
        }.start();
    }

    private boolean requiresUnlock(MaterialEntity materialEntity) {
        // Camera stickers follow their unlock flag and cutout materials a threshold of 1; any
        // other type never needs unlocking. Materials needing unlock are listed but not
        // downloaded.
        if (materialEntity instanceof CameraSticker) {
            return materialEntity.isUnlockStatus();
        } else if (materialEntity instanceof CutoutImgMaterialEntity) {
            return materialEntity.getThreshold() == 1;
        } else {
            return false;
        }
    }

    /**
     * 根据 materialList 来确定跳转的情况
     *
     * @param materialList 素材列表
     */
    private void applyMaterials(List<MaterialEntity> materialList) {
        // A null or empty list ends in FAILED after clearing fetchedMaterials.
        if (materialList != null && materialList.size() > 0) {
            synchronized (downloadList) {
            synchronized (RedirectMaterialControl.this) {
                // protocolHash is recorded here and in applySubCategory only, so redirect()
                // compares new redirects against the last one that got this far.
                protocolHash = redirectInfo.protocol.hashCode();
                downloadList.clear();
                List<Long> materialIdList = new ArrayList<Long>();
                // Ids of materials found before the server request come first, without the
                // isUsable check applied to the rest.
                if (fetchedMaterials.isEmpty() == false) {
                    for (MaterialEntity materialEntity : fetchedMaterials) {
                        materialIdList.add(materialEntity.getMaterialId());
                    }
                    fetchedMaterials.clear();
                }
                for (MaterialEntity materialEntity : materialList) {
                    // 带入的素材,需要判断是否由于版本问题或者屏蔽问题需要去掉
                    if (isUsable(materialEntity)) {
                        // 对于魔法拼图不需要下载素材
                        if (redirectInfo.subModuleId == SubModule.MAGIC_PHOTO.getSubModuleId()) {
                            materialIdList.add(materialEntity.getMaterialId());
                            continue;
                        }
                        // 在线、未下载且无需解锁的素材需要下载
                        if (materialEntity.isOnline() && materialEntity.getDownloadStatus() != 2 && !requiresUnlock(materialEntity)) {
                            downloadList.add(materialEntity);
                        }
                        // 素材支持的情况下即使没有下载也需要显示出来
                        materialIdList.add(materialEntity.getMaterialId());
                    }
                }
                // materialIds is replaced only when at least one id survives; otherwise it keeps
                // its previous value, which updateState then reports.
                if (materialIdList.size() > 0) {
                    materialIds = new long[materialIdList.size()];
                    for (int i = 0; i < materialIdList.size(); i++) {
                        materialIds[i] = materialIdList.get(i);
                    }
                }
                PugLog.recordLevel1("MelteNor","此次跳转带素材，验证后，可以带入的素材有" + materialIdList.size() + "个");
                if (downloadList.size() > 0) {
                    PugLog.recordLevel1("MelteNor","此次跳转带素材，有" + downloadList.size() + "个素材需要下载");
                    // Without a network the redirect fails before any download starts; the return
                    // also releases both locks.
                    if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                        updateState(RedirectMaterialState.FAILED);
                        return;
                    }
                    updateState(RedirectMaterialState.DOWNLOADING);
                    // Done before download() so this object is registered with the EventBus by the time
                    // status changes for these materials arrive.
                    if (EventBus.getDefault().isRegistered(RedirectMaterialControl.this) == false) {
                        EventBus.getDefault().register(RedirectMaterialControl.this);
                    }
                    // From here the material event handler drives the state to FINISHED or FAILED.
                    MaterialDownloadManager.getInstance().addAll(downloadList);
                } else {
                    PugLog.recordLevel1("MelteNor","此次跳转带素材，没有素材需要下载");
                    updateState(RedirectMaterialState.FINISHED);
                }
            }
            }
        } else {
            PugLog.recordLevel1("MelteNor","此次跳转带素材，数据库中未获取到数据");
            fetchedMaterials.clear();
            updateState(RedirectMaterialState.FAILED);
        }
    }

    /**
     * 假如待下载专辑已经下载完成则不需要重复下载，否则需要下载
     *
     * @param subCategoryEntity 专辑实体
     */
    private void applySubCategory(SubCategoryEntity subCategoryEntity) {
        synchronized (RedirectMaterialControl.this) {
            // Records the redirect as being processed, as applyMaterials does.
            protocolHash = redirectInfo.protocol.hashCode();
            // An album already at status 2 needs no download and finishes at once.
            if (subCategoryEntity.getDownloadStatus() != 2) {
                subCategory = subCategoryEntity;
                // The listener receives the redirect's own ids here, possibly null, with no
                // usability check.
                materialIds = redirectInfo.materialIds;
                PugLog.recordLevel1("MelteNor","此次跳转带专辑，专辑需要下载:" + redirectInfo.subCategoryId);
                if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                    updateState(RedirectMaterialState.FAILED);
                    return;
                }
                updateState(RedirectMaterialState.DOWNLOADING);
                if (EventBus.getDefault().isRegistered(RedirectMaterialControl.this) == false) {
                    EventBus.getDefault().register(RedirectMaterialControl.this);
                }
                // The album event handler ends the redirect once the queue reports a final status.
                SubCategoryDownloadQueue.getInstance().add(subCategoryEntity);
            } else {
                PugLog.recordLevel1("MelteNor","此次跳转带素材，没有素材需要下载");
                updateState(RedirectMaterialState.FINISHED);
            }
        }
    }

    /**
     * 更新状态,结束时注销事件订阅,并通知监听
     *
     * @param state 当前状态
     */
    private void updateState(RedirectMaterialState state) {
        // The lock is held while calling the listener, so listener code runs with this object
        // locked.
        synchronized (RedirectMaterialControl.this) {
            this.state = state;
            // NONE, FINISHED and FAILED end a redirect, so the event subscriptions are dropped;
            // PREPARE and DOWNLOADING keep them.
            switch (state) {
                case NONE:
                case FINISHED:
                case FAILED:
                    if (EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().unregister(this);
                    }
                    break;
            }
            if (listener != null) {
                listener.onStateChanged(state, materialIds);
            }
        }
    }

    /**
     * 重置状态并释放监听和待下载数据
     */
    public void reset() {
        synchronized (RedirectMaterialControl.this) {
            // The current listener is told NONE before it is dropped; protocolHash and subCategory
            // are kept, but NONE lets redirect() start the same protocol again.
            updateState(RedirectMaterialState.NONE);
            listener = null;
            materialIds = null;
            downloadList.clear();
            fetchedMaterials.clear();
        }
    }

    /**
     * 专辑下载状态变化回调
     *
     * @param subCategoryEntity 目标专辑实体
     */
    @Subscribe(priority = -1, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SubCategoryEntity subCategoryEntity) {
        final int status = subCategoryEntity.getDownloadStatus();
        // Only statuses -1, 0, 2 and 3 are acted on; any other status is ignored.
        if (status == -1
                || status == 0
                || status == 2
                || status == 3) {
            // Nothing happens when no album is tracked or updateDownloadEntity returns false.
            if (subCategory != null && subCategory.updateDownloadEntity(subCategoryEntity) == true) {
                // After the update, status 2 finishes the redirect and any other acted-on status
                // fails it.
                if (subCategory.getDownloadStatus() != 2) {
                    PugLog.recordLevel1("MelteNor","此次跳转带专辑，专辑下载失败，终止跳转");
                    updateState(RedirectMaterialState.FAILED);
                } else {
                    PugLog.recordLevel1("MelteNor","此次跳转带专辑，专辑下载完毕:" + subCategory.getSubCategoryId());
                    updateState(RedirectMaterialState.FINISHED);
                }
            }
        }
    }

    /**
     * 素材下载状态变化回调,待下载素材全部下载完毕之后才能完成跳转
     *
     * @param materialEntity 目标素材实体
     */
    @Subscribe(priority = -1, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MaterialEntity materialEntity) {
        final int status = materialEntity.getDownloadStatus();
        // Same status filter as the album handler; other statuses are ignored.
        if (status == -1
                || status == 0
                || status == 2
                || status == 3) {

            synchronized (downloadList) {
                // An empty queue means no material redirect is waiting, so the event is ignored.
                if (downloadList.size() <= 0) {
                    return;
                }
                int waitingNum = 0;

                // For the matching entry, a final status other than 2 fails the whole redirect at
                // once; every other entry not yet at status 2 counts as waiting. E.g. three
                // queued, two already at 2, and an event bringing the third to 2 gives waitingNum
                // 0 and FINISHED.
                for (MaterialEntity target : downloadList) {
                    if (target.updateDownloadEntity(materialEntity)) {
                        if (materialEntity.getDownloadStatus() != 2) {
                            PugLog.recordLevel1("MelteNor","此次跳转带素材，有素材下载失败，终止跳转");
                            updateState(RedirectMaterialState.FAILED);
                            return;
                        }
                        continue;
                    }
                    if (target.getDownloadStatus() != 2) {
                        waitingNum++;
                    }
                }
                if (waitingNum <= 0) {
                    PugLog.recordLevel1("MelteNor",downloadList.size() + "个待下载素材全部下载完毕");
                    updateState(RedirectMaterialState.FINISHED);
                } else {
                    PugLog.recordLevel1("MelteNor",downloadList.size() + "个素材待下载，" + waitingNum + "个素材未下载");
                }
            }
        }
    }

    /**
     * 跳转处理状态
     */
    public enum RedirectMaterialState {
        /**
         * Set when a default-sticker redirect carries no ids, when the album request fails, or by
         * reset; it ends a redirect and unregisters from EventBus.
         */
        NONE,
        /**
         * Set at the start of the worker thread; redirect() ignores a repeat of the same protocol
         * during this state and DOWNLOADING.
         */
        PREPARE,
        /**
         * Set once something is queued and a network is available; the event handlers decide the
         * next state.
         */
        DOWNLOADING,
        /**
         * Nothing needed downloading, or every queued item reached status 2.
         */
        FINISHED,
        /**
         * Nothing usable was found, no network was available, or a download ended with a status
         * other than 2.
         */
        FAILED
    }

    /**
     * 跳转的状态和涉及到的目标ID
     *
     * @param state             状态
     * @param materialId        素材ID
     */
    public interface StateListener {
        /**
         * materialId is the controller's current materialIds array itself, possibly null.
         */
        void onStateChanged(RedirectMaterialState state, long[] materialId);
    }

    /**
     * 设置状态监听,并立即回调当前状态
     *
     * @param listener 监听
     */
    void setListener(StateListener listener) {
        synchronized (RedirectMaterialControl.this) {
            // Reports the current state right away, which is null before the first redirect, so a
            // listener set late still learns the outcome.
            this.listener = listener;
            if (listener != null) {
                listener.onStateChanged(state, materialIds);
            }
        }
    }

    /**
     * 开始处理跳转带入的素材或专辑,同一跳转正在处理中时忽略
     *
     * @param redirectInfo  跳转信息
     */
    public void redirect(RedirectInfo redirectInfo) {
        // Null info or a null protocol is ignored without any state change.
        if (redirectInfo != null && redirectInfo.protocol != null) {
            // Protocols are compared by hashCode only; a new one always starts, while the same one
            // is ignored only during PREPARE or DOWNLOADING, e.g. a repeat after FINISHED or
            // FAILED starts over.
            if (redirectInfo.protocol.hashCode() != protocolHash || (state != RedirectMaterialState.PREPARE && state != RedirectMaterialState.DOWNLOADING)) {
                startPrepare(redirectInfo);
            } else {
                PugLog.recordLevel1("MelteNor","待跳转素材正在处理中...");
            }
        }
    }

}

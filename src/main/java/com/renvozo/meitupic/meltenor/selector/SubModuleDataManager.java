/*
 * Shares one loader per string key among many callbacks: the first addListener starts a loader
 * that reports back to this instance, and each loader callback is fanned out to all registered
 * listeners under one static lock. Category data and subcategory new-state changes are also
 * cached, so a listener added after loading began is replayed what it missed. When the last
 * listener is removed the loader stops, the caches clear and the key is unregistered, so the next
 * getInstance builds a new instance.
 */
package com.renvozo.meitupic.meltenor.selector;

import androidx.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.material.MaterialDataManager;

/**
 * 分类+子类别管理器, 同一个key共用一个实例, 把数据回调分发给所有监听者.
 */

public class SubModuleDataManager implements MaterialDataManager.MaterialDataCallback {

    /**
     * Plain HashMap. getInstance and startOrReplay add to it and stop removes from it, while
     * getInstance reads it without a lock.
     */
    private static Map<String, SubModuleDataManager> instances = new HashMap<String, SubModuleDataManager>();

    /**
     * Created on first start and set back to null by stop; null means no load is running.
     */
    private MaterialDataManager loader;

    @NonNull
    private SubModule subModule;

    private String key;

    /**
     * Moves only when the listener set actually changes, so it tracks the set's size.
     */
    private final AtomicInteger listenerCount = new AtomicInteger(0);

    private volatile boolean started = false;

    private Set<MaterialDataManager.MaterialDataCallback> listeners = new HashSet<>();

    /**
     * Static, so one lock serves every instance, and fan-out for one key waits on fan-out for any
     * other.
     */
    private static final Object LOCK = new Object();

    /**
     * Latest new-state change per category and subcategory pair, in first-arrival order, replayed
     * to late listeners.
     */
    private List<PendingSubCategory> pendingSubCategories = new ArrayList<>();

    /**
     * Latest subcategory list per category id; a new delivery for a category replaces the old one.
     */
    private ConcurrentHashMap<Long, CachedSubCategories> cachedSubCategories = new ConcurrentHashMap<>();

    private SubModuleDataManager(@NonNull SubModule subModule, @NonNull String key) {
        this.subModule = subModule;
        this.key = key;
    }

    /**
     * Returns the registered instance for the key, and the subModule argument is then unused. An
     * instance is registered when it is first created, so later calls for the key share it.
     */
    public static SubModuleDataManager getInstance(@NonNull SubModule subModule, @NonNull String key) {
        // Double-checked: the unlocked read skips the class lock once the key exists, and the
        // second read inside it stops two threads from both creating an instance.
        SubModuleDataManager instance = instances.get(key);
        if (instance == null) {
            synchronized (SubModuleDataManager.class) {
                instance = instances.get(key);
                if (instance == null) {
                    instance = new SubModuleDataManager(subModule, key);
                    instances.put(key, instance);
                }
            }
        }

        return instance;
    }

    // 首次调用时开始加载, 之后把缓存的数据重放给新的监听者
    private void startOrReplay(@NonNull MaterialDataManager.MaterialDataCallback callback) {
        // The first call starts the loader with this instance as its callback; the listener
        // already sits in the set, so it gets data through normal fan-out rather than replay.
        if (!started) {

            if (loader == null) {
                loader = new MaterialDataManager(BaseApplication.getApplication(), subModule, SubModuleDataManager.this);
                loader.start(subModule);
            }

            this.started = true;

            // Re-registers the key, which matters when a caller kept a reference to an instance
            // after stop removed it and then adds a listener again.
            instances.put(key, this);
        } else {
            // Replay runs outside the lock. Categories come in the map's iteration order, each as
            // a refresh, followed by one onDataLoaded(true); nothing is replayed while the cache
            // is empty.
            if (this.cachedSubCategories.size() > 0) {
                for (Map.Entry<Long, CachedSubCategories> entry : cachedSubCategories.entrySet()) {
                    CachedSubCategories cachedSubCategories = entry.getValue();
                    callback.onCategoryDataChanged(true, cachedSubCategories.categoryId, cachedSubCategories.subCategories);
                }

                callback.onDataLoaded(true);
            }

            if (pendingSubCategories.size() > 0) {
                PendingSubCategory pendingSubCategory;
                // Pending changes are replayed in list order, after the category data.
                for (int i = 0; i < pendingSubCategories.size(); i++) {
                    pendingSubCategory = pendingSubCategories.get(i);
                    // The position passed is the currentPosition originally received.
                    callback.onSubCategoryNewStateChanged(pendingSubCategory.categoryId, pendingSubCategory.subCategoryId, pendingSubCategory.currentPosition, pendingSubCategory.subCategory);
                }
            }

        }
    }

    private void stop() {
        // Does nothing unless a load is running. Clearing both caches keeps a later restart from
        // replaying data of the stopped load.
        if (loader != null && started) {
            loader.stop();
            loader = null;
            started = false;
            instances.remove(key);

            cachedSubCategories.clear();
            pendingSubCategories.clear();
        }
    }

    @Override
    public void onLoadError(int errorCode) {
        synchronized (LOCK) {
            // Iterating under LOCK keeps addListener and removeListener from changing the set
            // mid-loop; each fan-out method below follows the same pattern.
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                listener.onLoadError(errorCode);
            }
        }
    }

    @Override
    public void onSingleMaterialRefreshed(long categoryId, int subCategoryIndex, int materialIndex, @NonNull MaterialEntity materialEntity) {
        synchronized (LOCK) {
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                listener.onSingleMaterialRefreshed(categoryId, subCategoryIndex, materialIndex, materialEntity);
            }
        }
    }

    @Override
    public void onNewCountChanged(Category category, int newCount) {
        synchronized (LOCK) {
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                listener.onNewCountChanged(category, newCount);
            }
        }
    }

    @Override
    public void onMaterialRemoved(long categoryId, int subCategoryIndex, int materialIndex, @NonNull MaterialEntity materialEntity) {
        synchronized (LOCK) {
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                listener.onMaterialRemoved(categoryId, subCategoryIndex, materialIndex, materialEntity);
            }
        }
    }

    @Override
    public boolean onCategoryDataChanged(boolean isRefresh, long categoryId, List<SubCategoryEntity> subCategories) {
        // Cached before fan-out and outside the lock, so listeners added later receive it by
        // replay.
        cachedSubCategories.put(categoryId, new CachedSubCategories(categoryId, subCategories));
        synchronized (LOCK) {
            boolean result = false;
            // Every listener is called, with no early exit; the result is true when at least one
            // listener returns true.
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                if (listener.onCategoryDataChanged(isRefresh, categoryId, subCategories)) {
                    result = true;
                }
            }
            return result;
        }
    }

    public void addListener(@NonNull MaterialDataManager.MaterialDataCallback listener) {
        synchronized (LOCK) {
            // Set.add returns false for a listener already present, so re-adding does not raise
            // the count, though startOrReplay still runs and replays to it again.
            if (listeners.add(listener)) {
                listenerCount.incrementAndGet();
            }
        }
        startOrReplay(listener);
    }

    public void removeListener(@NonNull MaterialDataManager.MaterialDataCallback listener) {
        synchronized (LOCK) {
            if (listeners.remove(listener)) {
                listenerCount.decrementAndGet();
            }
        }

        // Checked even when the listener was not registered, so removing an unknown listener with
        // no others present calls stop, which is a no-op unless a load is running.
        if (listenerCount.get() <= 0) {
            // 没监听者,就停止加载
            stop();
        }
    }

    @Override
    public void onDataLoaded(boolean isRefresh) {
        synchronized (LOCK) {
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                listener.onDataLoaded(isRefresh);
            }
        }
    }

    @Override
    public void onMaterialDownloaded(long categoryId, MaterialEntity materialEntity) {
        synchronized (LOCK) {
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                listener.onMaterialDownloaded(categoryId, materialEntity);
            }
        }
    }

    /**
     * Null before the first addListener and after stop.
     */
    public MaterialDataManager getLoader() {
        return loader;
    }

    @Override
    public void onSubCategoriesPrepared(List<SubCategoryEntity> subCategoryEntityList) {
        synchronized (LOCK) {
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                listener.onSubCategoriesPrepared(subCategoryEntityList);
            }
        }
    }

    @Override
    public void onSubCategoryInserted(long categoryId, long subCategoryId, int index, SubCategoryEntity subCategoryEntity) {
        synchronized (LOCK) {
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                listener.onSubCategoryInserted(categoryId, subCategoryId, index, subCategoryEntity);
            }
        }
    }

    @Override
    public boolean isLoadingBlocked(boolean isRefresh) {
        synchronized (LOCK) {
            boolean result = false;
            // Loading counts as blocked when any listener says so; all are still asked.
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                if (listener.isLoadingBlocked(isRefresh)) {
                    result = true;
                }
            }
            return result;
        }

    }

    @Override
    public void onMaterialInserted(long categoryId, int subCategoryIndex, int materialIndex, @NonNull MaterialEntity materialEntity) {
        synchronized (LOCK) {
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                listener.onMaterialInserted(categoryId, subCategoryIndex, materialIndex, materialEntity);
            }
        }
    }

    @Override
    public void onSubCategoryNewStateChanged(long categoryId, long subCategoryId, int currentPosition, SubCategoryEntity subCategoryEntity) {
        PendingSubCategory pendingSubCategory = new PendingSubCategory(categoryId, subCategoryId, subCategoryEntity);
        pendingSubCategory.currentPosition = currentPosition;
        // A later change for the same pair replaces the earlier one; every other pair gets its
        // own entry.
        int pendingIndex = -1;
        for (int i = 0; i < pendingSubCategories.size(); i++) {
            PendingSubCategory pending = pendingSubCategories.get(i);
            if (pending.categoryId == categoryId && pending.subCategoryId == subCategoryId) {
                pendingIndex = i;
                break;
            }
        }
        if (pendingIndex >= 0) {
            // set keeps the earlier entry's slot, so replay order follows the pair's first arrival
            // rather than its latest.
            pendingSubCategories.set(pendingIndex, pendingSubCategory);
        } else {
            pendingSubCategories.add(pendingSubCategory);
        }

        synchronized (LOCK) {
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                listener.onSubCategoryNewStateChanged(categoryId, subCategoryId, currentPosition, subCategoryEntity);
            }
        }
    }

    @Override
    public void onSubCategoryRemoved(long categoryId, long subCategoryId, int index, SubCategoryEntity subCategoryEntity) {
        synchronized (LOCK) {
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                listener.onSubCategoryRemoved(categoryId, subCategoryId, index, subCategoryEntity);
            }
        }
    }

    @Override
    public void onSubCategoryUpdated(long categoryId, long subCategoryId, int subCategoryIndex, SubCategoryEntity subCategoryEntity) {
        synchronized (LOCK) {
            for (MaterialDataManager.MaterialDataCallback listener : listeners) {
                listener.onSubCategoryUpdated(categoryId, subCategoryId, subCategoryIndex, subCategoryEntity);
            }
        }
    }

    /**
     * Keeps the list passed in, so replay hands listeners the same list object the loader
     * delivered.
     */
    private class CachedSubCategories {

        private CachedSubCategories(long categoryId, List<SubCategoryEntity> subCategories) {
            this.categoryId = categoryId;
            this.subCategories = subCategories;
        }

        long categoryId;
        List<SubCategoryEntity> subCategories;
    }

    /**
     * One recorded new-state change; currentPosition is filled in after construction.
     */
    private class PendingSubCategory {

        private PendingSubCategory(long categoryId, long subCategoryId, SubCategoryEntity subCategory) {
            this.categoryId = categoryId;
            this.subCategoryId = subCategoryId;
            this.subCategory = subCategory;
        }

        long categoryId;
        long subCategoryId;
        SubCategoryEntity subCategory;
        int currentPosition;
    }
}

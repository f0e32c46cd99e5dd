/*
 * Tracks material downloads by overriding DownloadQueue hooks. onEnqueue adds entities to a
 * pending queue, marks them in progress and counts them into each collection they belong to.
 * shouldExecute starts any module downloads, and onExecute fetches the package into the external
 * cache, then unzips it or moves it into the material directory. onComplete and onCancel release
 * the counts: a collection reaching zero posts a CollectionCompleteEvent, and an entity whose
 * collections are all done leaves the queue with its siblings. Each status change is saved through
 * MaterialDataControl and posted on EventBus.
 */
package com.renvozo.meitupic.meltenor.core.downloadservice;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import app.file2.FileNameUtils;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.meltenor.module.ModuleUtils;
import com.renvozo.pug.core.PugLog;
import com.renvozo.analyticswrapper.EventReporter;
import app.font.FontUtils;
import app.material.MaterialDataControl;
import app.meltenor.db.MelteNorDbHelper;
import app.callback5.EmptyValueListener;
import app.net.download.ResumableFileHandler;
import files.FileUtils;
import org.greenrobot.eventbus.EventBus;
import utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 素材下载控制
 */
public class MaterialDownloadManager extends DownloadQueue<MaterialEntity> {
    /**
     * Built lazily by getInstance with double-checked locking; volatile makes the fully
     * constructed object visible to other threads.
     */
    private static volatile MaterialDownloadManager instance;

    /**
     * 未完成素材总队列
     */
    private final List<MaterialEntity> queue = new LinkedList<>();

    /**
     * Pending-material count per collection id, kept in one map for category, sub-category,
     * special-topic and derived sub-module keys, so equal ids of different kinds share one
     * counter; read and written under the queue lock.
     */
    private final LongSparseArray<Integer> referenceCounts = new LongSparseArray<>();

    public static DownloadQueue<MaterialEntity> getInstance() {
        if (instance == null) {
            synchronized (MaterialDownloadManager.class) {
                if (instance == null) {
                    instance = new MaterialDownloadManager();
                }
            }
        }
        return instance;
    }

    private static boolean sameCategory(MaterialEntity e0, MaterialEntity e1) {
        return e1.getCategoryId() == e0.getCategoryId();
    }

    private static boolean sameSubCategory(MaterialEntity e0, MaterialEntity e1) {
        return e1.getSubCategoryId() == e0.getSubCategoryId();
    }

    private static boolean sameSpecialTopic(MaterialEntity e0, MaterialEntity e1) {
        return e1.getSpecialTopicId() == e0.getSpecialTopicId();
    }

    /**
     * Unlike the other matchers, this one also requires the candidate to have a special topic, so
     * equal sub-module ids without a topic do not match.
     */
    private static boolean sameSubModule(MaterialEntity e0, MaterialEntity e1) {
        return e1.getSpecialTopicId() > 0 && e1.getSubModuleId() == e0.getSubModuleId();
    }

    /**
     * 将下完的素材从队列中移除, 若所属集合下载完毕通知外界
     *
     * @param entities 素材
     */
    private void removeCompletedEntities(MaterialEntity... entities) {
        // The whole pass holds the queue lock, so counts and queue change together with onEnqueue
        // and getReferenceCount.
        synchronized (queue) {
            for (MaterialEntity entity : entities) {
                // Each flag takes decrementAndNotify's result, which is true while that collection
                // still has pending members; it stays false when the entity has no id of that
                // kind.
                boolean noneSpecialTopic = false,
                        noneCategory = false,
                        noneSpecialTopicLabel = false,
                        noneSubCategory = false;
                if (entity.getCategoryId() > 0) {
                    noneCategory = decrementAndNotify(entity.getCategoryId(), e -> sameCategory(entity, e));
                }
                if (entity.getSubCategoryId() > 0) {
                    noneSubCategory = decrementAndNotify(entity.getSubCategoryId(), e -> sameSubCategory(entity, e));
                }
                if (entity.getSpecialTopicId() > 0) {
                    noneSpecialTopic = decrementAndNotify(entity.getSpecialTopicId(), e -> sameSpecialTopic(entity, e));
                    // The sub-module key must be built exactly as in incrementCounts, sub-module
                    // id plus the special-topic category id, or increments and decrements hit
                    // different counters.
                    noneSpecialTopicLabel = decrementAndNotify(entity.getSubModuleId() + Category.SPECIAL_TOPIC.getCategoryId(), e -> sameSubModule(entity, e));
                }
                // Runs only when every collection of the entity has reached zero, or it has none.
                // Example: category 5 at count 1 and topic 9 at count 2 give 0 and 1, so nothing
                // is removed yet.
                if (!noneSpecialTopic && !noneCategory && !noneSpecialTopicLabel && !noneSubCategory) {
                    int oldSize = queue.size();
                    for (Iterator<MaterialEntity> it = queue.iterator(); it.hasNext(); ) {
                        MaterialEntity e = it.next();
                        // Drops the entity and every queued entity sharing its category,
                        // sub-category or special topic; the sub-module key plays no part in this
                        // match.
                        if (e.equals(entity)
                                || (entity.getCategoryId() > 0 && e.getCategoryId() == entity.getCategoryId())
                                || (entity.getSubCategoryId() > 0 && e.getSubCategoryId() == entity.getSubCategoryId())
                                || (entity.getSpecialTopicId() > 0 && e.getSpecialTopicId() == entity.getSpecialTopicId())) {
                            it.remove();
                        }
                    }
                    PugLog.recordLevel1("MelteNor", "被观察素材" + entity.getMaterialId() + "所属集合均已下载完毕[" + oldSize + "->" + queue.size() + "]");
                }
            }
        }
    }

    /**
     * 集合引用计数减一, 归零时向外通知该集合已下载完毕
     *
     * @return 集合中仍有未完成的素材时为 true
     */
    private boolean decrementAndNotify(long id, @NonNull EntityFilter filter) {
        // An absent id reads as 0, so its first decrement stores -1 and reports the collection
        // complete. Example: three enqueued materials of category 5 give 3; completions store 2
        // and 1 (returning true), then 0 posts the event and returns false.
        Integer oldValue = referenceCounts.get(id, 0);
        referenceCounts.put(id, --oldValue);
        if (oldValue <= 0) {
            CollectionCompleteEvent event = new CollectionCompleteEvent();
            event.collectionId = id;
            // The queue is read before removeCompletedEntities prunes it, so the event lists every
            // queued member, including the entity just finished if it is still queued.
            for (MaterialEntity entity : queue) {
                if (filter.accept(entity)) {
                    event.entities.add(entity);
                }
            }
            // Posted while the caller holds the queue lock, so subscribers delivered on the
            // posting thread run under that lock.
            EventBus.getDefault().post(event);
            String range = "";
            if (event.entities.size() > 0) {
                long start = event.entities.get(0).getMaterialId();
                long end = event.entities.get(event.entities.size() - 1).getMaterialId();
                range = "[" + start + "-" + end + "]" + event.entities.size() + "个素材";
            }
            PugLog.recordLevel1("MelteNor", "素材集合[" + id + ":" + range + "]已下载完毕,准备向外通知");
            return false;
        }
        return true;
    }

    private void setStatus(MaterialEntity entity, int newStatus) {
        // A progress of -1 tells updateStatus to keep the stored progress.
        updateStatus(entity, newStatus, -1);
    }

    /**
     * Locks the manager so HTTP callbacks, module listeners and cancels on different threads do
     * not interleave; only a positive progress is stored, so 0 and -1 leave the old value.
     */
    private synchronized void updateStatus(MaterialEntity
                                                   entity, int newStatus, int progress) {
        entity.setDownloadStatus(newStatus);
        if (progress > 0) {
            entity.setDownloadProgress(progress);
        }
        notifyEntitiesChanged(entity);
    }

    private synchronized void notifyEntitiesChanged(MaterialEntity... entities) {
        // Persists first, then posts each entity itself as the EventBus event.
        MaterialDataControl.saveMaterialDownloadStatus(entities);
        for (MaterialEntity e : entities) {
            EventBus.getDefault().post(e);
        }
    }

    @Override
    protected void onExecute(final MaterialEntity entity) {
        // An entity enqueued while Wi-Fi was up is reset to status 0 instead of starting if Wi-Fi
        // is gone now.
        if (entity.isWifi() && !NetworkUtils.isWifiConnected(BaseApplication.getApplication())) {
            setStatus(entity, 0);
            return;
        }
        // Like the cache-dir and file-name checks below, a failed precondition sets status 0 and
        // returns before any request is made.
        if (TextUtils.isEmpty(entity.getPackageUrl())) {
            setStatus(entity, 0);
            return;
        }
        final File cacheDir = BaseApplication.getApplication().getExternalCacheDir();
        if (cacheDir == null) {
            setStatus(entity, 0);
            return;
        }
        //下载链接文件名
        final String urlFileName = FileNameUtils.getFileName(entity.getPackageUrl());
        final String extension = FileUtils.getFileExtension(entity.getPackageUrl());
        PugLog.recordLevel1("MelteNor", entity + ":download fileName: " + urlFileName);
        if (TextUtils.isEmpty(urlFileName)) {
            setStatus(entity, 0);
            return;
        }

        //格式化文件名
        final String format = urlFileName + "." + extension;

        //先查询该素材对应的路径, 再一并删除
        List<String> pathList = new ArrayList<>();
        // The entity's previously recorded paths are deleted from the database before the new
        // download starts.
        List<String> query = MelteNorDbHelper.getInstance().queryPaths(entity);
        pathList.addAll(query);
        if (pathList.size() > 0) {
            MelteNorDbHelper.getInstance().deleteByPaths(pathList.toArray(new String[pathList.size()]));
        }
        PugLog.recordLevel1("MelteNor", entity + ":filePath: " + cacheDir.getAbsoluteFile());

        //缓存目录加上文件名
        final File file = new File(cacheDir, format);
        // Download target in the external cache; onFinish later unzips or moves the file from
        // here.
        final String filePath = file.getAbsolutePath();

        HttpRequest2 httpRequest = new HttpRequest2();
        httpRequest.url(entity.getPackageUrl());

        // Kept on the entity so onCancel can cancel this request.
        entity.setHttpRequest(httpRequest);

        HttpClient.getInstance().requestAsync(httpRequest, new ResumableFileHandler(filePath) {
            @Override
            public void onFailure(HttpRequest2 request, int errorCode, Exception e) {
                PugLog.recordLevel1("MaterialCentergrace_error", errorCode + "  " + e.toString());
                // Status 3 is also what onCancel sets, so a cancelled download is not marked and
                // broadcast a second time.
                if (entity.getDownloadStatus() != 3) {
                    setStatus(entity, 3);
                }
            }

            @Override
            public void onDownloadStart(long beginOffset, long length) {
            }

            @Override
            public void onProgress(long totalLength, long length, long offset) {
                // The float cast avoids integer division. Example: totalLength 1000, length 600,
                // offset 300 give (1000-600+300)/1000*100 = 70.
                int progress = (int) (((float) (totalLength - length + offset) / totalLength) * 100);
                // Status is checked under the manager lock so a late progress callback cannot
                // overwrite the 3 set by a cancel.
                synchronized (MaterialDownloadManager.this) {
                    if (entity.getDownloadStatus() != 3) {
                        if (ModuleUtils.isModuleMaterial(entity)) {
                            // Module materials map file progress onto 50..100 because module
                            // downloads fill the first half (newIndex/2 in shouldExecute); 70
                            // becomes 85.
                            progress = progress / 2 + 50;
                        }
                        updateStatus(entity, 1, progress);
                    }
                }
            }

            @Override
            public void onFinish(long length, long offset, long total) {
                File downloadedFile = file;
                // 文件存在的情况下才会进行解压操作
                if (downloadedFile.exists()) {
                    boolean isSuccess = false;
                    try {
                        // A zip is unpacked into the entity's relative path and the package
                        // deleted once unzip returns; other files are moved to material dir +
                        // relative path + material id + "." + extension.
                        if ("zip".equals(extension)) {
                            isSuccess = MaterialDataControl.unzipMaterials(entity.getRelativeFilePath(), filePath);
                            boolean delete = downloadedFile.delete();
                            if (!delete) {
                                PugLog.recordLevel3("MelteNor", "remove material package file failure");
                            }
                            PugLog.recordLevel1("MelteNor", "下载素材回调完成方法解压zip  isSuccess:" + isSuccess);
                        } else {
                            File parentFile = new File(MaterialDataControl.getMaterialDir(BaseApplication.getApplication())
                                    + entity.getRelativeFilePath() + entity.getMaterialId()
                                    + "." + extension);
                            File parent = parentFile.getParentFile();
                            // Missing parent dirs are created first; if mkdirs fails, the file
                            // stays in the cache and isSuccess stays false.
                            if (parent != null && !parent.exists()) {
                                if (parent.mkdirs()) {
                                    isSuccess = downloadedFile.renameTo(parentFile);
                                }
                            } else {
                                isSuccess = downloadedFile.renameTo(parentFile);
                            }
                            PugLog.recordLevel1("MelteNor", "下载素材回调完成方法  更改文件名 isSuccess:" + isSuccess);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        PugLog.recordLevel4("MelteNor", e.toString());
                    } finally {
                        // Also runs after an exception, which leaves isSuccess false, so the
                        // entity is marked failed unless already at status 3.
                        if (isSuccess) {
                            entity.setDownloadedTime(System.currentTimeMillis());
                            PugLog.recordLevel1("MelteNor", "下载素材成功 发送Eventbug事件到相关页面通知UI界面执行操作");
                            updateStatus(entity, 2, 100);
                            EventReporter.onEvent("sourcedownload", entity.getCategoryId() + "", entity.getMaterialId() + "");
                        } else {
                            if (entity.getDownloadStatus() != 3) {
                                PugLog.recordLevel1("MelteNor", "下载素材失败 设置素材状态为中断下载 " + "发送Eventbug事件到相关页面通知UI界面执行操作");
                                setStatus(entity, 3);
                            }
                        }
                    }
                } else {
                    // A missing file at finish is treated as a failure.
                    if (entity.getDownloadStatus() != 3) {
                        setStatus(entity, 3);
                    }
                }
            }
        });
    }

    @Override
    protected boolean shouldExecute(MaterialEntity entity) {
        // Font downloads are queued for every entity, module material or not.
        FontUtils.queueFontDownloads(entity);
        boolean isModuleMaterial = ModuleUtils.isModuleMaterial(entity);
        boolean startSuccess = true;
        if (isModuleMaterial) {
            // Module progress fills the first half of the bar: index 60 shows 30; updates stop
            // once the entity is at status 3.
            EmptyValueListener moduleDownloadListener = new EmptyValueListener() {
                @Override
                public void onIndexChanged(int newIndex) {
                    synchronized (MaterialDownloadManager.this) {
                        if (entity.getDownloadStatus() != 3) {
                            updateStatus(entity, 1, newIndex / 2);
                        }
                    }
                }
            };
            // Kept on the entity so onCancel can unregister it from ModuleDownloadManager.
            entity.setModuleDownloadListener(moduleDownloadListener);
            ModuleEnum[] modules = ModuleUtils.getModulesByFlags(entity.getMaterialFeature());
            if (modules != null) {
                for (ModuleEnum moduleEnum : modules) {
                    // Unusable modules are deleted before startDownload is asked for the full
                    // module list.
                    if (!moduleEnum.isUsable()) {
                        moduleEnum.delete();
                    }
                }
                // If getModulesByFlags returns null, startSuccess stays true and the material
                // download goes ahead without module work.
                startSuccess = ModuleDownloadManager.getInstance().startDownload(moduleDownloadListener, modules);
            }
            // A refused module start resets status to 0 and returns false to the base queue.
            if (!startSuccess) {
                setStatus(entity, 0);
            }
        }
        return startSuccess;
    }

    @Override
    protected void onCancel(@NonNull List<MaterialEntity> entities) {
        for (MaterialEntity entity : entities) {
            // Status is set directly, without notifying, so notifyEntitiesChanged below reports
            // all cancelled entities in one batch; callbacks that check for 3 stop updating from
            // here on.
            entity.setDownloadStatus(3);

            HttpRequest2 httpRequest = entity.getHttpRequest();
            if (httpRequest != null){
                PugLog.recordLevel1("MelteNor", "调用httpRequest.cancel()取消下载 " + entity.getMaterialId());
                httpRequest.cancel();
            }

            if (entity.getModuleDownloadListener() != null) {
                ModuleDownloadManager.getInstance().removeListener(entity.getModuleDownloadListener());
            }
        }
        // Cancelled entities release their collection counts like completed ones, so a cancel can
        // bring a collection to zero and post its CollectionCompleteEvent.
        removeCompletedEntities(entities.toArray(new MaterialEntity[entities.size()]));
        notifyEntitiesChanged(entities.toArray(new MaterialEntity[entities.size()]));
    }

    @Override
    protected void onEnqueue(@NonNull List<MaterialEntity> entities) {
        synchronized (queue) {
            boolean isWifi = NetworkUtils.isWifiConnected(BaseApplication.getApplication());
            for (MaterialEntity entity : entities) {
                // A duplicate is queued only once, yet its counts are still incremented each time
                // it is enqueued.
                if (!queue.contains(entity)) {
                    queue.add(entity);
                }
                // Records whether Wi-Fi was up at enqueue time; onExecute later refuses to start
                // without Wi-Fi when this is set.
                entity.setWifi(isWifi);
                entity.setDownloadStatus(1);
                incrementCounts(entity);
            }
            notifyEntitiesChanged(entities.toArray(new MaterialEntity[entities.size()]));
            if (entities.size() > 0) {
                long start = entities.get(0).getMaterialId();
                long end = entities.get(entities.size() - 1).getMaterialId();
                PugLog.recordLevel1("MelteNor", "[" + start + "-" + end + "]" + entities.size() + "个素材加入到下载队列");
            }
        }
    }

    /**
     * Mirrors the decrements in removeCompletedEntities: +1 for each kind with a positive id, and
     * a special topic also bumps the sub-module key.
     */
    private void incrementCounts(MaterialEntity entity) {
        if (entity.getSpecialTopicId() > 0) {
            int count = referenceCounts.get(entity.getSpecialTopicId(), 0);
            referenceCounts.put(entity.getSpecialTopicId(), count + 1);
            long subModuleKey = entity.getSubModuleId() + Category.SPECIAL_TOPIC.getCategoryId();
            int subModuleCount = referenceCounts.get(subModuleKey, 0);
            referenceCounts.put(subModuleKey, subModuleCount + 1);
        }
        if (entity.getCategoryId() > 0) {
            int count = referenceCounts.get(entity.getCategoryId(), 0);
            referenceCounts.put(entity.getCategoryId(), count + 1);
        }
        if (entity.getSubCategoryId() > 0) {
            int count = referenceCounts.get(entity.getSubCategoryId(), 0);
            referenceCounts.put(entity.getSubCategoryId(), count + 1);
        }
    }

    @Override
    public ThreadPoolExecutor createExecutor(int parallelCount) {
        // Fixed pool of parallelCount threads. The PriorityBlockingQueue is unbounded (11 is only
        // its initial capacity), so tasks wait rather than being rejected. It orders waiting
        // runnables by natural ordering, which requires them to be Comparable.
        return new ThreadPoolExecutor(parallelCount, parallelCount, 0, TimeUnit.MILLISECONDS
                , new PriorityBlockingQueue<Runnable>(11));
    }

    @Override
    protected void onComplete(MaterialEntity entity) {
        // A finished entity releases its collection counts and may take its collection's siblings
        // out of the queue.
        removeCompletedEntities(entity);
    }

    /**
     * Returns 0 for unknown ids; a value can go negative after more decrements than increments.
     */
    public int getReferenceCount(long id) {
        synchronized (queue) {
            Integer count = referenceCounts.get(id);
            return count == null ? 0 : count;
        }
    }

    /**
     * Chooses which queued entities are listed in a CollectionCompleteEvent.
     */
    public interface EntityFilter {
        boolean accept(MaterialEntity entity);
    }

    /**
     * Posted on EventBus when a collection's count reaches zero; entities are the queued members
     * matching that collection at that moment.
     */
    public static class CollectionCompleteEvent {
        public long collectionId;
        public final List<MaterialEntity> entities = new LinkedList<>();
    }
}

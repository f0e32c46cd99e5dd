/*
 * Looks up a music material by id in a subcategory list that is fetched over the network,
 * downloads its file, and reports each outcome as a MusicStatusEvent on statusLiveData. State 1
 * means success and state 2 means failure. selectMusic is the entry point. A found entity is
 * downloaded at once, while an id requested before the list arrives is held as the single pending
 * id and retried once the list loads. downloadingMap keeps a per-id flag that isDownloading reads.
 * The flag is set true when work starts and set back to false on each failure and on a finished
 * download.
 */
package com.renvozo.music;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

import api.requests.MusicApi2;
import download.AppDownloader;
import download.DownloadLiveData;
import download.DownloadStatus;
import json.JsonUtils;
import utils.NetworkUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MusicSelectViewModel extends ViewModel {
    private final ConcurrentHashMap<Long, Boolean> downloadingMap = new ConcurrentHashMap<>();
    public final MediatorLiveData<MusicStatusEvent> statusLiveData = new MediatorLiveData<>();
    private List<SubCategoryMusic> subCategories;

    /**
     * -1 means no id is waiting for the list. Only one id waits at a time.
     */
    private long pendingMaterialId = -1;
    private MusicApi2 musicRequest = new MusicApi2();
    /**
     * Blocks a second request while one is in flight. It is cleared on both success and failure.
     */
    private boolean requesting = false;

    private synchronized void loadSubCategories() {
        // Does nothing once the list is loaded or a request is running, so refresh never refetches
        // a loaded list.
        if (subCategories != null || requesting) {
            return;
        }
        requesting = true;
        musicRequest.getMusicList(1, new BaseResponseCallback<String>() {

            @Override
            public void handleResponseFailure(ResponseBean responseBean) {
                super.handleResponseFailure(responseBean);
                requesting = false;

                // A failed fetch clears the waiting id and posts a failure event for it. postValue
                // can be called off the main thread.
                if (pendingMaterialId != -1) {
                    downloadingMap.put(pendingMaterialId, false);
                    statusLiveData.postValue(new MusicStatusEvent(pendingMaterialId, 2, null));
                    pendingMaterialId = -1;
                }
            }

            @Override
            public void handleResponseSuccess(String response, boolean isCache) {
                super.handleResponseSuccess(response, isCache);
                MusicResponseBean musicResponseBean;
                try {
                    musicResponseBean = JsonUtils.getGson().fromJson(response, MusicResponseBean.class);
                    // A null parse result and any parse exception both go through
                    // handleResponseFailure, so a waiting id still receives its failure event.
                    if (musicResponseBean == null) {
                        throw new IllegalStateException("empty response");
                    }
                } catch (Exception e) {
                    ResponseBean error = new ResponseBean();
                    error.setError(e.getMessage());
                    handleResponseFailure(error);
                    return;
                }
                subCategories = musicResponseBean.getSubcategoryMusic();
                requesting = false;
                if (pendingMaterialId != -1) {
                    // The waiting id is retried on the main thread. If it is still not in the
                    // list, selectMusic posts a failure.
                    new Handler(Looper.getMainLooper()).post(this::selectPendingMusic);
                }
            }

            private void selectPendingMusic() {
                // Calls the outer selectMusic with the id that is pending when the posted task
                // runs.
                selectMusic(pendingMaterialId);
            }
        });
    }

    private void startDownload(MusicItemEntity entity) {
        if (!NetworkUtils.isConnected(BaseApplication.getApplication())) {
            downloadingMap.put(entity.getMaterialId(), false);
            statusLiveData.postValue(new MusicStatusEvent(entity.getMaterialId(), 2, entity));
            return;
        }
        if (MusicItemEntity.isMusicFileExist(entity.getMaterialId())) {
            // A file that is already present is reported as success without downloading.
            statusLiveData.postValue(new MusicStatusEvent(entity.getMaterialId(), 1, entity));
            return;
        }

        String url = entity.getZip_url();
        if (TextUtils.isEmpty(url)) {
            downloadingMap.put(entity.getMaterialId(), false);
            statusLiveData.postValue(new MusicStatusEvent(entity.getMaterialId(), 2, entity));
            return;
        }

        DownloadLiveData liveData = AppDownloader.getInstance().download(url, entity.getDownloadPath());
        // Removed before being added, because MediatorLiveData.addSource throws if the same source
        // is already attached with a different observer.
        statusLiveData.removeSource(liveData);
        statusLiveData.addSource(liveData, downloadStatus -> onDownloadStatus(entity, liveData, downloadStatus));
    }

    // 状态：2 完成，-1 / 3 失败
    private void onDownloadStatus(MusicItemEntity entity, DownloadLiveData liveData, DownloadStatus status) {
        if (status == null) {
            return;
        }

        // Only the two terminal outcomes act. Each clears the flag, posts an event and detaches
        // the source so no further updates arrive. Other statuses are ignored.
        if (status.getStatus() == 2) {
            downloadingMap.put(entity.getMaterialId(), false);
            statusLiveData.postValue(new MusicStatusEvent(entity.getMaterialId(), 1, entity));
            statusLiveData.removeSource(liveData);
        } else if (status.getStatus() == -1 || status.getStatus() == 3) {
            downloadingMap.put(entity.getMaterialId(), false);
            statusLiveData.postValue(new MusicStatusEvent(entity.getMaterialId(), 2, entity));
            statusLiveData.removeSource(liveData);
        }
    }

    /**
     * state：1 成功，2 失败
     */
    public static class MusicStatusEvent {
        public long materialId;
        public int state;
        @Nullable
        public MusicItemEntity entity;

        public MusicStatusEvent(long materialId, int state, @Nullable MusicItemEntity entity) {
            this.materialId = materialId;
            this.state = state;
            this.entity = entity;
        }
    }

    /**
     * 选择音乐
     */
    public void selectMusic(long materialId) {
        final MusicItemEntity entity = findMusicById(materialId);
        if (entity == null) {
            // The list is loaded but the id is not in it, so failure is reported immediately.
            if (subCategories != null) {
                downloadingMap.put(materialId, false);
                statusLiveData.postValue(new MusicStatusEvent(materialId, 2, null));
            } else {
                // Before the list arrives, a newer id replaces the waiting one. For example,
                // selecting 5 and then 7 clears 5's flag without any event, and only 7 is retried.
                if (pendingMaterialId >= 0) {
                    downloadingMap.put(pendingMaterialId, false);
                }
                pendingMaterialId = materialId;
                downloadingMap.put(pendingMaterialId, true);
                loadSubCategories();
            }
        } else {
            downloadingMap.put(materialId, true);
            startDownload(entity);
        }
    }

    /**
     * @param materialId 素材id
     * @return 找到的素材，未找到=null
     */
    @Nullable
    public MusicItemEntity findMusicById(long materialId) {
        // Linear scan of every subcategory. Null inner lists are skipped, and the first matching
        // id wins.
        if (subCategories == null) {
            return null;
        }
        for (SubCategoryMusic item : subCategories) {
            List<MusicItemEntity> musicItemEntities = item.getMusicItemEntities();
            if (musicItemEntities != null) {
                for (MusicItemEntity entity : musicItemEntities) {
                    if (entity.getMaterialId() == materialId) {
                        return entity;
                    }
                }
            }
        }
        return null;
    }

    public boolean isDownloading(long materialId) {
        // An id that was never recorded returns false.
        Boolean v = downloadingMap.get(materialId);
        return v != null && v;
    }

    public void refresh() {
        loadSubCategories();
    }
}

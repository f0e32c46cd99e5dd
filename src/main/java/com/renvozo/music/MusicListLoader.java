/*
 * Loads the music list for a category through MusicApi2, reshapes it into subcategories with a
 * leading recommended group, and delivers it on the main thread to one shared callback. obtain
 * keeps one instance and overwrites its category and callback on each call, so the latest caller
 * receives results, and clearCallback drops them. Successful lists are cached per request type on
 * the main thread. A failed request replays that cache, or a one-item recommended group built from
 * the selected music, before reporting the failure.
 */
package com.renvozo.music;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.common.bean.MusicBean;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.mtcommunity.publish.PublishStore;

import api.requests.MusicApi2;
import json.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 音乐列表加载
 *
 */
public class MusicListLoader {

    /**
     * Shared by every obtain call, so the cache survives between callers.
     */
    private static MusicListLoader instance;

    private MusicListCallback callback;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private MusicApi2 requestor;
    private SparseArray<List<SubCategoryMusic>> cachedMusic;
    private int category;

    public static MusicListLoader obtain(int category, MusicListCallback callback) {
        if (instance == null) {
            instance = new MusicListLoader();
        }
        instance.setCategory(category);
        instance.setCallback(callback);
        return instance;
    }

    public MusicListLoader() {
        requestor = new MusicApi2();
        cachedMusic = new SparseArray<>();
    }

    /**
     * Maps the category to the type sent to the server: categories 1 and 5 give 2 and every other
     * value gives 1, so several categories share one cache entry.
     */
    private int getCategoryType() {
        switch (category) {
            case 1:
            case 5:
                return 2;
            default:
                return 1;
        }
    }

    public static void clearCallback() {
        if (instance != null) {
            instance.setCallback(null);
        }
    }

    /**
     * The request type is captured here, so the success path caches under the type that was
     * requested even if the category changes before the response arrives.
     */
    public void loadMusic() {
        final int requestCategoryType = getCategoryType();
        requestor.getMusicList(requestCategoryType, new BaseResponseCallback<String>() {

            @Override
            public void handleResponseFailure(final ResponseBean response) {
                super.handleResponseFailure(response);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This lookup uses the category current when the runnable runs, not the
                        // type captured for the request.
                        List<SubCategoryMusic> subCategoryMusicList = cachedMusic.get(getCategoryType());
                        if (subCategoryMusicList == null) {
                            MusicBean musicBean = PublishStore.INSTANCE.getSelectedMusic();
                            // Only selected music whose source is -1 gets the fallback group;
                            // otherwise, with no cache, only onLoadFailed is called.
                            if (musicBean != null && musicBean.getMusicSource() == -1) {
                                SubCategoryMusic recommendMusic = new SubCategoryMusic();
                                recommendMusic.setSub_category_id(0);
                                recommendMusic.setName(BaseApplication.getApplication().getString(R.string.meitu_app__member_recommend_for_music));

                                List<MusicItemEntity> musicItemEntities = new ArrayList<>();
                                musicItemEntities.add(MusicItemEntity.generateMuiscItemEntity(musicBean));

                                recommendMusic.setItems(musicItemEntities);
                                subCategoryMusicList = new ArrayList<>();
                                subCategoryMusicList.add(0, recommendMusic);
                            }
                        }

                        // A cached or fallback list is delivered with cache=true before the
                        // failure, so the screen has something to show and still learns the
                        // request failed.
                        if (subCategoryMusicList != null) {
                            if (callback != null) {
                                callback.onMusicLoaded(subCategoryMusicList, true);
                            }
                        }
                        if (callback != null) {
                            callback.onLoadFailed(response);
                        }
                    }
                });

            }

            // Orders by recommend_sort descending: sorts 3, 7 and 5 end up as 7, 5, 3; equal
            // values keep their order because Collections.sort is stable.
            private int compareRecommendSort(final MusicItemEntity object1, final MusicItemEntity object2) {
                int sort1 = object1.getRecommend_sort();
                int sort2 = object2.getRecommend_sort();
                if (sort1 > sort2) {
                    return -1;
                } else if (sort1 < sort2) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            public void handleResponseSuccess(String response, boolean success) {
                super.handleResponseSuccess(response, success);
                MusicResponseBean musicResponseBean;
                try {
                    musicResponseBean = JsonUtils.getGson().fromJson(response,
                            MusicResponseBean.class);
                } catch (Exception e) {
                    ResponseBean responseBean = new ResponseBean();
                    responseBean.setError(e.getMessage());
                    // A parse error goes through the failure path with the exception message, so
                    // the caller gets the same cached or fallback handling.
                    handleResponseFailure(responseBean);
                    return;
                }
                final List<SubCategoryMusic> subCategoryMusicList = musicResponseBean.getSubcategoryMusic();
                SubCategoryMusic recommendMusic = null;
                List<MusicItemEntity> recommendSortMusics = new ArrayList<>();
                for (SubCategoryMusic subCategoryMusic : subCategoryMusicList) {
                    // The subcategory with this id is remembered so it can be taken out of the
                    // list and passed to onDefaultMusic instead.
                    if (subCategoryMusic.getSub_category_id() == 2501100L) {
                        recommendMusic = subCategoryMusic;
                    }
                    List<MusicItemEntity> musicItemEntities = subCategoryMusic.getMusicItemEntities();
                    long subId = subCategoryMusic.getSub_category_id();
                    for (MusicItemEntity entity : musicItemEntities) {
                        // Every item is stamped with the id of the subcategory it came from.
                        entity.setSubCaterogyId(subId);
                        if (entity.getType() == 0) {
                            try {
                                // Type-0 items are copied into the recommended group as clones, so
                                // giving the clone subcategory id 0 leaves the original, still
                                // listed under its own subcategory, unchanged.
                                MusicItemEntity cloneEntity = (MusicItemEntity) entity.clone();
                                cloneEntity.setSubCaterogyId(0);
                                recommendSortMusics.add(cloneEntity);
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (!recommendSortMusics.isEmpty()) {
                    Collections.sort(recommendSortMusics, (monotone, person) -> compareRecommendSort(monotone, person));
                    // For categories 5, 2, 4 and 6, selected music with source 2 or -1 is placed
                    // first, ahead of the sorted items.
                    if (category == 5 ||
                            category == 2 ||
                            category == 4 ||
                            category == 6) {
                        MusicBean musicBean = PublishStore.INSTANCE.getSelectedMusic();
                        if (musicBean != null && (musicBean.getMusicSource() == 2 || musicBean.getMusicSource() == -1)) {
                            recommendSortMusics.add(0, MusicItemEntity.generateMuiscItemEntity(musicBean));
                        }
                    }
                    SubCategoryMusic subCategoryMusic = new SubCategoryMusic();
                    subCategoryMusic.setSub_category_id(0);
                    subCategoryMusic.setName(BaseApplication.getApplication().getString(R.string.meitu_app__member_recommend_for_music));
                    subCategoryMusic.setItems(recommendSortMusics);
                    // The recommended group gets id 0 and index 0; it exists only when at least
                    // one type-0 item was found.
                    subCategoryMusicList.add(0, subCategoryMusic);
                }
                if (recommendMusic != null) {
                    subCategoryMusicList.remove(recommendMusic);
                }
                final SubCategoryMusic subCategoryMusic = recommendMusic;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Writing the cache on the main thread keeps it on the same thread as the
                        // failure path's reads.
                        cachedMusic.put(requestCategoryType, subCategoryMusicList);
                        if (callback != null) {
                            callback.onMusicLoaded(subCategoryMusicList, false);
                            // onDefaultMusic receives null when no subcategory had the remembered
                            // id.
                            callback.onDefaultMusic(subCategoryMusic);
                        }
                    }
                });
            }
        });
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setCallback(MusicListCallback callback) {
        this.callback = callback;
    }

    public interface MusicListCallback {
        void onMusicLoaded(List<SubCategoryMusic> musicList, boolean cache);

        void onDefaultMusic(SubCategoryMusic defaultMusicItem);

        void onLoadFailed(ResponseBean responseBean);
    }
}

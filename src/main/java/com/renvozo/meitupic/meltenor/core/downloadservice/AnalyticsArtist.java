/*
 * Queues request payloads through DownloadQueue with hooks that do nothing, so adding a Param only
 * tracks it, runs an empty task on the pool and drops it again. Param builds the payload:
 * parseDownload covers one album and parseUsed covers paired album and item ids, and both stamp
 * the current account uid.
 */
package com.renvozo.meitupic.meltenor.core.downloadservice;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsArtist extends DownloadQueue<AnalyticsArtist.Param> {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile AnalyticsArtist instance;

    public static DownloadQueue<Param> getInstance() {
        if (instance == null) {
            synchronized (AnalyticsArtist.class) {
                if (instance == null) {
                    instance = new AnalyticsArtist();
                }
            }
        }
        return instance;
    }

    @Override
    protected void onCancel(@NonNull List<Param> list) {
        // ignore
    }

    @Override
    protected void onEnqueue(@NonNull List<Param> list) {
        // ignore
    }

    @Override
    protected void onComplete(Param task) {
        // ignore
    }

    @Override
    protected void onExecute(Param task) {
        // ignore
    }

    @Override
    protected boolean shouldExecute(Param task) {
        // Every task reaches onExecute, which does nothing. Param does not override equals, so
        // each new Param counts as a new item in add.
        return true;
    }

    @Keep
    public static class Param {
        String          type;
        long            uid;
        List<AlbumParam> sticker;

        /**
         * The single entry keeps itemId at its default of 0.
         */
        public static Param parseDownload(long albumId) {
            Param bean = new AnalyticsArtist.Param();
            bean.type = "download";
            bean.uid = AccountLoginHelper.getCurrentUid();
            bean.sticker = new ArrayList<>();
            AnalyticsArtist.Param.AlbumParam albumParam = new AnalyticsArtist.Param.AlbumParam();
            albumParam.id = albumId;
            bean.sticker.add(albumParam);
            return bean;
        }

        public static Param parseUsed(List<Long> albumIds, List<Long> itemIds) {
            Param bean = new AnalyticsArtist.Param();
            // On null lists or unequal sizes the bean comes back with type and sticker null and
            // uid 0.
            if (albumIds == null || itemIds == null || albumIds.size() != itemIds.size()) {
                return bean;
            }
            bean.type = "used";
            bean.uid = AccountLoginHelper.getCurrentUid();
            bean.sticker = new ArrayList<>();
            // Pairs are matched by index and skipped if either id is null. For albumIds [5, null,
            // 7] and itemIds [1, 2, null], only {id 5, item_id 1} is kept.
            for (int i = 0; i < albumIds.size(); i++) {
                Long albumId = albumIds.get(i);
                if (albumId == null) {
                    continue;
                }
                Long itemId = itemIds.get(i);
                if (itemId == null) {
                    continue;
                }
                AnalyticsArtist.Param.AlbumParam albumParam = new AnalyticsArtist.Param.AlbumParam();
                albumParam.id = albumId;
                albumParam.itemId = itemId;
                bean.sticker.add(albumParam);
            }
            return bean;
        }

        @Keep
        public static class AlbumParam {
            long id;
            @SerializedName("item_id")
            long itemId;
        }
    }
}

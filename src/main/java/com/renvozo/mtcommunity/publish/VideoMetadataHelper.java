/*
 * Tags videos with a metadata URI that carries a music track id, reads that id back from a player
 * or file, and reports music use through MusicApi2 with an action code for each case. Embedding
 * runs on a background executor using a temporary copy, and its result code reaches the callback
 * on the main thread. The toast helpers also post to the main thread. getPlayerDuration and
 * getTidFromPlayer unwrap players the same way: a VideoPlayer gives its inner MTMediaPlayer, an
 * MTMediaPlayer is used directly, and anything else counts as absent.
 */
package com.renvozo.mtcommunity.publish;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import media.MediaUtils;
import com.renvozo.mtcommunity.common.bean.FeedBean;
import com.renvozo.mtcommunity.common.bean.MusicBean;
import com.renvozo.mtplayer.MediaInfo;
import com.renvozo.mtplayer.MTMediaPlayer;
import com.renvozo.music.MusicItemEntity;

import api.requests.MusicApi2;
import app.async.BackgroundExecutor;
import app.player.VideoPlayer;
import toast.ToastUtil;
import files.FileUtils;

import java.io.File;

/**
 * 处理视频metadata工具类
 */
public class VideoMetadataHelper {
    /**
     * The same key is used for writing and reading. This is a mutable public static, so changing
     * it changes both sides.
     */
    public static String metadataKey = "comment";

    public static String buildMetadataUri(String tid) {
        return "meituxiuxiu://metadata/value?tid=" + tid;
    }

    /**
     * 获取视频时长
     *
     * @param mediaPlayer 播放器
     */
    public static long getPlayerDuration(MediaInfo mediaPlayer) {
        MTMediaPlayer player = null;
        if (mediaPlayer instanceof VideoPlayer) {
            player = ((VideoPlayer) mediaPlayer).getMediaPlayer();
        } else if (mediaPlayer instanceof MTMediaPlayer) {
            player = (MTMediaPlayer) mediaPlayer;
        }
        // Null or unknown player types give a duration of 0.
        if (player != null) {
            return player.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * 从播放器获取视频的tid
     */
    public static String getTidFromPlayer(MediaInfo mediaPlayer) {
        MTMediaPlayer player = null;
        if (mediaPlayer instanceof VideoPlayer) {
            player = ((VideoPlayer) mediaPlayer).getMediaPlayer();
        } else if (mediaPlayer instanceof MTMediaPlayer) {
            player = (MTMediaPlayer) mediaPlayer;
        }
        if (player != null) {
            // A missing value or a value without a tid gives null.
            return parseTid(player.getMetadata(0, metadataKey));
        } else {
            return null;
        }
    }

    /**
     * 从metadata的值当中解析出tid
     */
    private static String parseTid(String metadata) {
        if (TextUtils.isEmpty(metadata)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(metadata);
            // A non-hierarchical value makes getQueryParameter throw, and the catch turns that
            // into null.
            return uri.getQueryParameter("tid");
        } catch (Exception e) {
            return null;
        }
    }

    private static void showToastText(String text) {
        ToastUtil.showShortToast(text);
    }

    private static void showToastRes(@StringRes int resId) {
        ToastUtil.showResToast(resId);
    }

    /**
     * 上报帖子所使用音乐的统计，媒体类型为2时传3，其他传4
     *
     * @param feedBean 帖子
     */
    public static void recordMusicUse(FeedBean feedBean) {
        if (feedBean == null) {
            return;
        }
        MusicBean musicBean = feedBean.getMusicBean();
        // Only music with source 11 is reported.
        if (musicBean == null || musicBean.getMusicSource() != 11) {
            return;
        }
        if (!TextUtils.isEmpty(musicBean.getTid())) {
            MusicApi2 musicApi2 = new MusicApi2();
            // getMedia() must not be null here. Example: media type 2 reports action 3, and any
            // other type reports 4.
            boolean isVideo = feedBean.getMedia().getType() == 2;
            musicApi2.reportActionAtmd(musicBean.getTid(), isVideo ? 3 : 4);
        }
    }

    /**
     * 根据视频的metadata提取出tid上报统计，类型传2
     *
     * @param path 视频路径
     */
    public static void recordMusicFromFile(String path) {
        // If the file has no metadata or no tid, nothing is reported.
        String metadata = MediaUtils.getMetaDataUtils(path, metadataKey);
        String tid = parseTid(metadata);
        if (!TextUtils.isEmpty(tid)) {
            MusicApi2 musicApi2 = new MusicApi2();
            musicApi2.reportActionAtmd(tid, 2);
        }
    }

    /**
     * 异步提示文案，使用Toast
     */
    public static void showToastResAsync(@StringRes final int resId) {
        new Handler(Looper.getMainLooper()).post(() -> showToastRes(resId));
    }

    /**
     * 异步提示文案，使用Toast
     */
    public static void showToastAsync(final String text) {
        new Handler(Looper.getMainLooper()).post(() -> showToastText(text));
    }

    public interface ResultCallback {
        void onResult(int result);
    }

    private static void notifyOnMainThread(final ResultCallback callback, final int result) {
        // On the main thread the callback runs right away; from any other thread it is posted.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            callback.onResult(result);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }

    /**
     * 内嵌音乐metadata到视频
     *
     * @param path 视频文件
     */
    public static void embedMusicMetadata(final String path, final ResultCallback callback, MusicItemEntity music) {
        // Rejected music returns -1 without touching the file and without reporting.
        if (music == null || music.getSource() != 11 || TextUtils.isEmpty(music.getTid())) {
            notifyOnMainThread(callback, -1);
            return;
        }
        final String tid = music.getTid();
        MusicApi2 musicApi2 = new MusicApi2();

        // Action 1 is reported before the file work, so a later failure does not undo the report.
        musicApi2.reportActionAtmd(tid, 1);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A missing file also returns -1 through the main thread.
                if (!FileUtils.exists(path)) {
                    notifyOnMainThread(callback, -1);
                    return;
                }
                String tempPath = FileUtils.appendSuffix(path, "_temp");
                File srcFile = new File(path);
                File tempFile = new File(tempPath);
                FileUtils.copyFile(srcFile, tempFile);
                // The copy is the input and the original path is the output, so the original file
                // is rewritten with the new metadata value.
                int ret = MediaUtils.mediaMetaDataUtils(tempPath, path, metadataKey, buildMetadataUri(tid), true);
                // On a non-negative result the temp copy is no longer needed. On a negative result
                // the original is restored from the copy.
                if (ret >= 0) {
                    FileUtils.deleteFile(tempPath);
                } else {
                    FileUtils.copyFile(tempFile, srcFile);
                }
                // The callback gets the raw code: 0 or more means success, negative means failure.
                notifyOnMainThread(callback, ret);
            }
        });
    }
}

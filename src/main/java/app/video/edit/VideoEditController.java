/*
 * Drives an MTVideoView so that it plays only a cropped range of a clip, from cropStart to
 * cropEnd, while a ProgressTimer times that range. Once the player is prepared, it seeks to
 * cropStart and starts both the player and the timer. When the timer completes, onComplete seeks
 * back to cropStart in automatic mode, and onSeekComplete starts playback again, so the range
 * loops. Manual seeks run beforeSeek, then seekTo, then afterSeek. Trim and export task
 * descriptions are built from the same range.
 */
package app.video.edit;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.mtplayer.MediaInfo;
import com.renvozo.mtplayer.widget.MTVideoView;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ProgressTimer;

import constants.FileConstants;

import videoeditor2.ClipInfo;
import videoeditor2.TrimInfo;

import java.io.File;

public class VideoEditController implements MediaInfo.PlayerListener, MediaInfo.OnSeekCompleteListener, ProgressTimer.ProgressListener {

    /**
     * Short side as width and long side as height, so sizing assumes a portrait screen.
     */
    private static final int screenWidth = ScreenInfo.getInstance().getShortSide();
    private static final int screenHeight = ScreenInfo.getInstance().getLongSide();
    public static final String tempDir = FileConstants.CACHE_DIR + File.separator;
    private MTVideoView player;
    private int width, height;
    /**
     * Range used by each startPlayback and by createTrimTask; set from the ImageInfo and replaced
     * by setTrimRange.
     */
    private long cropStart = 0, cropEnd = 0;
    private ProgressTimer playbackHelper = new ProgressTimer();
    /**
     * Starts true, so the first resume call only clears it without starting playback.
     */
    private boolean ready = true;
    /**
     * Set by pausePlayback; while it is true, resume does nothing until clearPaused.
     */
    private volatile boolean paused = false;
    private String tag = "";
    /**
     * Set by afterSeek and consumed by resumePendingSeek.
     */
    private volatile boolean seekPending = false;
    private volatile boolean seeking = false;
    // 0: 手动 seek，1: 自动 seek
    private int seekMode = 1;
    private PlaybackCallback callback;

    // 尝试恢复因 seek 而暂停的播放（如果有 pending seek）
    private void resumePendingSeek() {
        // Playback starts before the flag is cleared, so the first call that finds the flag set
        // starts once, and later calls do nothing.
        if (seekPending) {
            startPlayback();
            seekPending = false;
        }
    }

    /**
     * With setAutoPlay(false) the player never starts by itself; playback begins in onPrepared, or
     * right away through play when autoplay is true.
     */
    public VideoEditController(MTVideoView player, ImageInfo info, PlaybackCallback callback, boolean autoplay) {
        this.callback = callback;
        playbackHelper.addListener(this);
        this.player = player;
        this.player.setOnPreparedListener(this);
        this.player.setOnSeekCompleteListener(this);
        this.player.setOnErrorListener((mp, what, extra) -> onPlayerError(mp, what, extra));
        this.player.setLayoutMode(1);
        this.player.setLooping(false);
        this.player.setAutoPlay(false);
        long duration = info.getCropDuration();
        cropStart = info.getCropStart();
        cropEnd = cropStart + duration;
        computeSize(info);
        this.player.setVideoPath(info.getImagePath());
        if (autoplay) {
            play();
        }
    }

    /**
     * Fits the video inside the screen by dividing both sides by the larger of the two ratios,
     * then rounds odd results up to even. A side of 0 falls back to the screen side. Example on a
     * 720x1280 screen: 1440x1080 gives ratios 2 and 0.84375, so dividing by 2 yields 720x540.
     */
    private void computeSize(ImageInfo info) {
        width = info.getWidth() == 0 ? screenWidth : info.getWidth();
        height = info.getHeight() == 0 ? screenHeight : info.getHeight();
        float scaleWidth = (float) width / (float) screenWidth;
        float scaleHeight = (float) height / (float) screenHeight;
        float maxScale = Math.max(scaleWidth, scaleHeight);
        width = (int) ((float) width / maxScale);
        height = (int) ((float) height / maxScale);
        if (isOdd(width)) {
            width++;
        }
        if (isOdd(height)) {
            height++;
        }
    }

    /**
     * 如果数值为奇数
     *
     */
    private boolean isOdd(int num) {
        return num % 2 != 0;
    }

    /**
     * Logs the error code pair and returns false; it serves both as the player's error listener
     * and as the body of onError.
     */
    private static boolean onPlayerError(MediaInfo mp, int what, int extra) {
        PugLog.recordLevel1("VideoEditController", "onError what-->" + what + " extra-->" + extra);
        return false;
    }

    @Override
    public boolean onError(MediaInfo mp, int what, int extra) {
        return onPlayerError(mp, what, extra);
    }

    /**
     * Each call restarts the timer over the full crop range, together with the player.
     */
    private void startPlayback() {
        playbackHelper.start(cropStart, cropEnd);
        player.start();
    }

    @Override
    public void onPrepared(MediaInfo mediaInfo) {
        if (callback != null) {
            callback.onPlayReady();
        }
        PugLog.recordLevel1("VideoEditController", "prepare\u5b8c\u6210\u5f00\u59cb\u64ad\u653e");
        player.seekTo(cropStart);
        startPlayback();
    }

    @Override
    public void onSeekComplete(MediaInfo mediaInfo, boolean accurate) {
        seeking = false;
        if (seekMode == 0) {
            resumePendingSeek();
        } else if (seekMode == 1) {
            PugLog.recordLevel1("VideoEditController", "\u81ea\u52a8seek\u5b8c\u6210");
            startPlayback();
        }
    }

    @Override
    public void onProgress(float percent) {

    }

    @Override
    public void onComplete() {
        seekMode = 1;
        PugLog.recordLevel1("VideoEditController", "onCountingFinish");
        player.seekTo(cropStart);
    }

    // 1. 播放进度监听器
    public void setPlaybackListener(ProgressTimer.ProgressListener listener) {
        playbackHelper.addListener(listener);
    }

    // 2. 播放器视图获取
    public MTVideoView getVideoView() {
        return player;
    }

    // 3. 视频信息提取
    public TrimInfo createTrimTask(ImageInfo info) {
        // Uses the current crop range, so any setTrimRange call must come first.
        TrimInfo trimInfo = new TrimInfo(info.getImagePath());
        trimInfo.setStartTime(cropStart);
        trimInfo.setEndTime(cropEnd);
        return trimInfo;
    }

    // 4.Export
    public ClipInfo createExportTask(ImageInfo info) {
        // Output goes to a fixed temp.mp4 in the cache directory; the locals width and height
        // shadow the display-size fields.
        ClipInfo clipInfo = new ClipInfo(tempDir + "temp.mp4");
        int width = info.getWidth();
        int height = info.getHeight();
        // The sides are put in portrait order, short then long, checked against 1090 and 1939,
        // then mapped back to the input orientation.
        boolean landscape = width > height;
        int targetW = landscape ? height : width;
        int targetH = landscape ? width : height;
        int limitWidth = 1939;
        int maxWidth = 1090;
        if (targetH > limitWidth || targetW > maxWidth) {
            float tempW = targetW;
            float tempH = targetH;
            // Dividing both sides by the larger overshoot keeps the aspect ratio. Example:
            // 1080x3878 gives ratio max(0.99, 2) = 2, so 540x1939, and a bitrate of 540 * 1939 *
            // 6.5 = 6805890.
            float ratio = Math.max(tempW / maxWidth, tempH / limitWidth);
            int params1 = (int) (tempW / ratio);
            int params2 = (int) (tempH / ratio);
            width = landscape ? params2 : params1;
            height = landscape ? params1 : params2;
        }
        clipInfo.setWidth(width);
        clipInfo.setHeight(height);
        // Bitrate scales with pixel count; sizes within the limits keep the input width and height
        // unchanged.
        clipInfo.setBitrate((int) (width * height * 6.5));
        return clipInfo;
    }

    // 5. 状态控制
    public boolean isReady() {
        return ready;
    }

    public void pausePlayback() {
        paused = true;
        // Pausing pauses the player, and paused blocks resume until clearPaused.
        stopPlayback(false);
    }

    public void clearPaused() {
        paused = false;
    }

    /**
     * Drops the callback, then stops both the player and the timer.
     */
    public void release() {
        callback = null;
        player.stopPlayback();
        playbackHelper.stop();
    }

    /**
     * Acts only while the player is playing: reset stops the player fully, otherwise it only
     * pauses, and the timer is paused either way so that resume can continue it.
     */
    public void stopPlayback(boolean reset) {
        if (player.isPlaying()) {
            if (reset) {
                player.stopPlayback();
            } else {
                player.pause();
            }
            playbackHelper.pause();
        }
    }

    /**
     * Resumes the player and the timer only when ready is false and paused is false; either way
     * ready ends false, so after construction the first call only arms it and later calls resume.
     */
    public void resume() {
        if (!isReady() && !paused) {
            playbackHelper.resume();
            player.start();
        }
        setReady(false);
    }

    /**
     * Marks the seek as manual, so onSeekComplete restarts playback only if the pending flag from
     * afterSeek is still set.
     */
    public void seekTo(long time, boolean backward) {
        seekMode = 0;
        seeking = true;
        PugLog.recordLevel1("devSeek", "" + time);
        player.seekTo(time, backward);
    }

    /**
     * Pauses the timer even if the player was not playing, so progress stays stopped while
     * seeking.
     */
    public void beforeSeek() {
        PugLog.recordLevel1("VideoEditController", "seekBefore");
        if (player.isPlaying()) {
            player.pause();
        }
        playbackHelper.pause();
    }

    /**
     * resumePendingSeek runs right away here, so playback restarts without waiting for the seek to
     * complete, and that completion then finds the flag cleared.
     */
    public void afterSeek() {
        PugLog.recordLevel1("VideoEditController", "seekEnd");
        seekPending = true;
        resumePendingSeek();
        callback.onSeekFinished();
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Takes effect from the next startPlayback and the next task built; the current timer run
     * keeps its old range.
     */
    public void setTrimRange(long startUs, long endUs) {
        cropStart = startUs;
        cropEnd = endUs;
    }

    public void play() {
        startPlayback();
    }

}

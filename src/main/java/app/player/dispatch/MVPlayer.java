/*
 * Wraps a native MTMVPlayer to drive timeline preview and export, and turns its native callbacks
 * into PlayerEventDispatcher notifications. The constructor pushes loop and encoder settings and
 * registers the native listeners. prepare or prepareSeekTo then stops the player, attaches the
 * timeline, restarts the progress timer and prepares asynchronously; save runs doSave either at
 * once or after a frame capture. The saveMode flag is shared by the listeners, the timer task and
 * the public methods, and decides whether errors, completion and progress go out as playback or
 * save events. The progress TimerTask runs on a Timer thread and reads the player under lock,
 * which release waits on after cancelling the timer.
 */
package app.player.dispatch;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP;

import android.graphics.Bitmap;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import com.renvozo.library.media.model.MVSaveInfo;
import com.renvozo.library.media.model.startegy.PlayerStrategyInfo;
import com.renvozo.media.mtmvcore.MTMVConfig;
import com.renvozo.media.mtmvcore.MTMVTimeLine;
import com.renvozo.mtmvcore.application.MTMVCoreApplication;
import com.renvozo.mtmvcore.application.MTMVPlayer;
import com.renvozo.mtmvcore.backend.android.AndroidApplication;
import com.renvozo.mtmvcore.backend.android.AndroidFragmentApplication;
import com.renvozo.utils.system.SystemUtils;

import app.player.listener.FirstFrameListener;
import app.player.listener.OnGetFrameListener;
import app.player.listener.OnPlayerPlayListener;
import app.player.util.MTMVLog;
import app.player.util.MainThreadUtil;

import editor.component.TimeConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class MVPlayer {
    /**
     * Package-visible so FrameCaptureCallback can show the captured frame; save also asks it
     * whether the first frame is drawn to decide between saving at once and capturing first, and
     * notifyRenderReady forwards to it when set.
     */
    PlayViewContainer renderCallback;//用于绘画时渲染
    /**
     * Called from the native info message 704; when null, that message is dropped.
     */
    public FirstFrameListener firstFrameListener;//第一帧加载完成监听器
    private final static  String TAG = "MVPlayer";
    /**
     * Held for the whole body of each SeekBarTask tick; release enters an empty block on it so it
     * returns only after a tick already running has finished.
     */
    private final Object lock = new Object();
    /**
     * Only checked for null and type: requestFrameAsync answers null without it, and
     * postToRenderThread posts only when it is an AndroidApplication or
     * AndroidFragmentApplication.
     */
    private Object host;//Android宿主实体

    private MTMVPlayer player;                  //播放器
    private PlayerEventDispatcher playerCallback;        //播放器状态回调
    private MVSaveInfo saveInfo;                //保存参数信息
    private PlayerStrategyInfo strategyInfo;    //播放器策略信息
    private TimeConverter eventListener;

    private Timer timer;                        //进度定时器
    private TimerTask timerTask;                //进度定时任务，根据是否在保存，回调不同进度
    /**
     * Direct buffer of outputWidth*outputHeight*4 bytes handed to the native player by
     * refreshFirstFrameBuffer and read back by getFirstFrameCopy; null when not requested or when
     * allocation failed.
     */
    private ByteBuffer firstFrameBuffer = null; //用于生成预览，第一针画面的内存
    /**
     * Set by info message 1001 (true only when extra is 1) and passed along with each later 1000
     * progress message.
     */
    private boolean isBuffering;                //缓冲转态, 初始为false
    /**
     * Reset to -1 by doSave, set to 65537 by onError, and reported by onSaveCanceled, so a cancel
     * without a recorded error reports -1.
     */
    private int saveErrorCode = -1;             //出错类型
    /**
     * Snapshot taken by beginTouchSeek and read by restorePlayState when endTouchSeek runs.
     */
    private boolean wasPlaying;                 //刚执行了拖拽视频操作前的播放状态
    /**
     * Read by the prepared branch of onInfo; while true, autoplay after prepare is suppressed.
     */
    private boolean activityPaused = false;     //Activity是否处于暂停状态
    private MTMVTimeLine timeLine;              //时间线
    /**
     * Set true by doSave and false by prepareSeekTo and onSaveCanceled; save refuses to start
     * while it is true, and it routes error, completion and progress events.
     */
    private boolean saveMode = false;           //是否是保存模式
    /**
     * Atomic because it is written on the native callback path and read on the Timer thread; true
     * stops save-progress reports after the save ended, and notifySaveBegan resets it.
     */
    private AtomicBoolean saveFinished = new AtomicBoolean(false);

    /**
     * 播放器构造
     * @param MTMVPlayer 播放器
     * @param dispatcher 回调入口
     * @param sinfo 播放策略
     * @param minfo 保存参数
     */
    public MVPlayer(MTMVPlayer MTMVPlayer, PlayerEventDispatcher dispatcher,@NonNull PlayerStrategyInfo sinfo, MVSaveInfo minfo) {
        player = MTMVPlayer;
        playerCallback = dispatcher;
        strategyInfo = sinfo;
        saveInfo = minfo;
        // applyConfig reads strategyInfo, saveInfo and player, so it must run after they are
        // assigned; through initNativeListener it throws when a background save is in progress,
        // which makes construction fail then.
        applyConfig();
    }



    private void updatePlayingState() {
        wasPlaying = isPlaying();
    }

    /**
     * Tells the core application whether the coming save runs in the background; save calls it
     * before either doSave path.
     */
    private void prepareSave2() {
        boolean isBackgroundSave = saveInfo.isBackgroundSave();
        MTMVCoreApplication.getInstance().prepareSave(isBackgroundSave);
    }

    /**
     * 配置策略
     */
    private void applyConfig() {
        // Every encoder setting below is pushed to the global MTMVConfig only when positive, so a
        // zero or negative value in saveInfo leaves the engine's current setting untouched.
        setLooping(strategyInfo.isLooping());
        initNativeListener();

        // Hardware mode is applied only while SystemUtils.f is true; otherwise the player keeps
        // its current mode.
        if (SystemUtils.f) {
            boolean isHardWardSave = saveInfo.isHardWardSave();
            MTMVLog.logDebug(TAG, "isHardWardSave:" + isHardWardSave);
            player.setHardwareMode(isHardWardSave);
        }

        int outputBitrate = saveInfo.getVideoOutputBitrate();
        if (outputBitrate > 0) {
            MTMVLog.logDebug(TAG, "set outputBitrate:" + outputBitrate);
            MTMVConfig.setVideoOutputBitrate(outputBitrate);
        }
        int outputAudioBitrate = saveInfo.getAudioOutputBitrate();
        if (outputAudioBitrate > 0) {
            MTMVLog.logDebug(TAG, "set outputAudioBitrate:" + outputAudioBitrate);
            MTMVConfig.setAudioOutputBitrate(outputAudioBitrate);
        }

        float outputCrf = saveInfo.getOutputVideoCRF();
        if (outputCrf > 0) {
            MTMVConfig.setVideoCRF(outputCrf);
            MTMVLog.logDebug(TAG, "set outputVideoCRF:" + outputCrf);
        }

        int vbv_buf_size = saveInfo.getVideoVBVBufSize();
        if (vbv_buf_size > 0) {
            MTMVConfig.setVideoVBVBufSize(vbv_buf_size);
            MTMVLog.logDebug(TAG, "set videoVBVBufSize:" + vbv_buf_size);
        }

        int vbv_br_range_min = saveInfo.getVideoVBVBitrateRangeMin();
        int vbv_br_range_max = saveInfo.getVideoVBVBitrateRangeMax();
        // The range is applied only when both bounds are positive; for example min 2000 with max 0
        // leaves the range unset.
        if (vbv_br_range_min > 0 && vbv_br_range_max > 0) {
            MTMVConfig.setVideoVBVBitrateRange(vbv_br_range_min, vbv_br_range_max);
            MTMVLog.logDebug(TAG, "set videoVBVBitrateRangeMin:" + vbv_br_range_min);
            MTMVLog.logDebug(TAG, "set videoVBVBitrateRangeMax:" + vbv_br_range_max);
        }

        int outputFps = saveInfo.getFps();
        if (outputFps > 0) {
            MTMVConfig.setVideoOutputFrameRate(outputFps);
        }
        int gop = saveInfo.getGop();
        if (gop > 0) {
            MTMVConfig.setVideoGop(gop);
        }

    }

    /**
     * 初始化播放器各种listener
     */
    private void initNativeListener() {
        // Refuses to replace the native listeners while the core application saves in the
        // background.
        if (MTMVCoreApplication.getInstance().isBackgroundSaving()) {
            throw new RuntimeException("can't initNativeListener, saving in the background now");
        }
        player.setOnPreparedListener(new MTMVPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MTMVPlayer mp) {
                MTMVLog.logDebug(TAG, "MTMVPlayer.onPrepared");
                notifyPrepared();
            }
        });

        player.setOnCompletionListener(new MTMVPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MTMVPlayer mp) {
                MTMVLog.logDebug(TAG, "MTMVPlayer.onCompletion");
                // In save mode completion is not reported as playback end; the save end arrives
                // through onSaveEnded instead.
                if (saveMode == false) {
                    notifyCompletion();
                }
            }
        });

        player.setOnErrorListener(new MTMVPlayer.OnErrorListener() {
            @Override
            public boolean onError(MTMVPlayer mp, int what, int extra) {
                MTMVLog.logInfo(TAG, "MTMVPlayerManager.onError what:" + what + " extra:" + extra);
                // Code -30000 goes to save failure or play error depending on saveMode, with extra
                // as the reported code.
                switch (what) {
                    case -30000:
                        if (saveMode) {
                            notifySaveFailed(extra);
                        } else {
                            notifyError(extra);
                        }
                        break;
                    //硬件加速失败自动切换软保
                    case 65537:
                        MTMVLog.logDebug(TAG, "MEDIA_SAVE_ERROR_HARDWARE_FAIL, try soft mode save");
                        saveErrorCode = 65537;
                        // Returning true marks 65537 and 65538 as handled; 65537 only records the
                        // code, which onSaveCanceled later reports.
                        return true;
                    case 65538:
                        return true;
                }
                MTMVLog.logDebug(TAG, "not handled!");
                // Any other code is logged and returned unhandled.
                return false;
            }
        });

        player.setOnInfoListener(new MTMVPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MTMVPlayer mp, int what, int extra) {
                MTMVLog.logInfo(TAG, "mMTMVPlayer.onInfo what:" + what + " extra:" + extra);
                switch (what) {
                    case 1001:
                        isBuffering = extra == 1;
                        break;
                    case 1000:
                        // extra is divided as a float, so 250 becomes 0.25, and is sent with the
                        // current buffering flag.
                        notifyProgress(extra / 1000.0f, isBuffering);
                        break;
                    case 4:
                        // The state value in extra is mapped by dispatchStateChange.
                        dispatchStateChange(extra);
                        break;
                    //第一帧加载完毕
                    case 704:
                        notifyFirstFrameReady();
                        break;
                    case 3:
                        //播放器已释放，丢弃消息
                        if (player == null) {
                            MTMVLog.logInfo(TAG, "MTMVPlayer has release,drop native msg");
                            break;
                        }
                        // Autoplay is decided here from strategyInfo when the native player
                        // reports it is prepared.
                        boolean autoPlay = strategyInfo.isAutoPlay();
                        MTMVLog.logDebug(TAG, "isSaveMode : " + saveMode + " mIsAutoPlay:" + autoPlay);
                        //播放模式下，Prepared完毕，如果满足条件自动开始播放
                        if (saveMode == false) {
                            boolean isActivityPaused = isActivityPaused();
                            MTMVLog.logDebug(TAG, "prepared isActivityPaused:" + isActivityPaused);
                            // Starts only when the strategy asks for autoplay and the activity is
                            // not paused; notifyRenderReady runs either way, but only outside save
                            // mode.
                            if (autoPlay && !isActivityPaused) {
                                start();
                            }
                            //播放器准备好了
                            notifyRenderReady();
                        }
                        break;
                }
                // Info messages are always returned as not handled.
                return false;
            }
        });

        player.setOnSaveInfoListener(new MTMVPlayer.OnSaveInfoListener() {
            @Override
            public void onSaveBegan(MTMVPlayer mp) {
                MTMVLog.logDebug(TAG, "MTMVPlayerManager.onSaveBegan");
                // Listeners hear of the save start, which also resets saveFinished, before the
                // player is started to run the export.
                notifySaveBegan();
                mp.start();
            }

            @Override
            public void onSaveCanceled(MTMVPlayer mp) {
                MTMVLog.logDebug(TAG, "MTMVPlayerManager.onSaveCanceled");
                // Reports the code stored by onError, or -1 if none arrived since doSave. The save has
                // ended, so save() may start another one (e.g. the software retry after 65537).
                saveMode = false;
                notifySaveFailed(saveErrorCode);
            }

            @Override
            public void onSaveEnded(MTMVPlayer mp) {
                MTMVLog.logDebug(TAG, "MTMVPlayerManager.onSaveEnded");
                //保存完毕后是否自动prepare
                boolean isSavedAutoPrepared = strategyInfo.isSavedAutoPrepared();
                MTMVLog.logDebug(TAG, "isSavedAutoPrepared:" + isSavedAutoPrepared);
                if(isSavedAutoPrepared){
                    boolean autoPlay = strategyInfo.isAutoPlay();
                    // prepare stops the player and clears saveMode before notifySaveEnded is sent;
                    // without auto prepare saveMode stays true, so isSaving keeps returning true
                    // and save does nothing until prepare or prepareSeekTo runs.
                    prepare(autoPlay);
                }
                notifySaveEnded();
            }
        });

        player.setOnSeekCompleteListener(new MTMVPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MTMVPlayer mp) {
                // Seek completion is always delivered on the main thread, directly when already
                // there, otherwise posted.
                if (MainThreadUtil.isMainThread()) {
                    notifySeekCompleted();
                } else {
                    MainThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            notifySeekCompleted();
                        }
                    });
                }
            }
        });
    }

    private boolean isActivityPaused() {
        return activityPaused;
    }

    /**
     * Called from SeekBarTask on the Timer thread while lock is held.
     */
    @WorkerThread
    private void notifySaveProgress(long current, long total) {
        playerCallback.notifySaveProgress(current, total);
    }


    private void notifySeekCompleted() {
        MTMVLog.logDebug(TAG, "notifyOnSeekCompleted");
        playerCallback.notifySeekComplete();
    }

    private void notifyProgress(float fIn, boolean isBuffering) {
        playerCallback.notifyPlayDropRate(fIn, isBuffering);
    }

    private void notifyCompletion() {
        playerCallback.notifyPlayEnd();
    }

    private void notifyError(int errorCode) {
        playerCallback.notifyPlayError(errorCode);
    }

    private void notifyStopped() {
        playerCallback.notifyPlayPause();
    }

    private void notifyPaused() {
        playerCallback.notifyPlayStart();
    }

    private void notifyPrepared() {
        playerCallback.notifyPlayPrepared();
    }

    private void notifyPosition(long msec, long totalMsec) {
        playerCallback.notifyPlayProgress(msec, totalMsec);
    }


    /**
     * 播放器准备保存完毕回调
     */
    private void notifySaveBegan() {
        // saveFinished is cleared so the timer resumes save-progress reports for this save.
        playerCallback.notifyPlayerSaveStart();
        saveFinished.set(false);
    }

    /**
     * 第一帧纹理准备完毕回调
     */
    private void notifyRenderReady() {
        MTMVLog.logDebug(TAG, "notifyPlayerViewRenderReady");
        playerCallback.notifyPlayerViewRenderReady();
        if (renderCallback != null) {
            renderCallback.onRenderReady();
        }
    }

    //第一帧加载完毕回调
    private void notifyFirstFrameReady() {
        if (firstFrameListener != null) {
            firstFrameListener.onFirstFrameAvailable();
        }
    }

    //播放器保存完毕回调
    private void notifySaveEnded() {
        // Set before listeners are told, so the timer stops sending save progress before
        // completion is seen.
        saveFinished.set(true);
        playerCallback.notifyPlayerSaveComplete();
    }

    //播放器保存失败回调
    private void notifySaveFailed(int error) {
        playerCallback.notifyPlayerSaveFailed(error);
    }

    /**
     * 播放器状态发生变化时
     *
     * @param state
     */
    private void dispatchStateChange(int state) {
        // State 4 goes to notifyPaused and 5 to notifyStopped; any other state is dropped.
        switch (state) {
            case 4:
                notifyPaused();
                break;
            //播放终止时回调
            case 5:
                notifyStopped();
                break;
        }
    }

    /**
     * Replaces any earlier buffer with a direct little-endian one of w*h*4 bytes, e.g. 720x1280
     * gives 3,686,400 bytes, and hands it to the native player. If allocation throws, the error is
     * logged, the field stays null and the native player gets no buffer.
     */
    private void refreshFirstFrameBuffer(int w, int h) {
        MTMVLog.logDebug(TAG, "refreshFirstFrameSaveBuffer width:" + w + " height:" + h);
        releaseFirstFrameBuffer();

        final int OUTPUT_BPP = 4;// 单个像素的字节大小
        int size = w * h * OUTPUT_BPP;
        try {
            firstFrameBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
        } catch (Throwable tr) {
            MTMVLog.logError(TAG, tr);
        }
        MTMVLog.logDebug(TAG, "mFirstFrameByteBuffer allocateDirect:" + firstFrameBuffer);
        //创建第一针预览图的内存
        final ByteBuffer buffer = firstFrameBuffer;
        if (buffer != null) {
            player.setFirstFrameSaveBuffer(buffer, w, h, OUTPUT_BPP);
        }
    }

    private void releaseFirstFrameBuffer() {
        MTMVLog.logDebug(TAG, "releaseFirstFrameSaveBuffer");
        // clear resets position and limit; nulling the field is what makes getFirstFrameCopy
        // return null afterward.
        final ByteBuffer buffer = firstFrameBuffer;
        if (buffer != null) {
            buffer.clear();
            firstFrameBuffer = null;
        }
    }

    /**
     * Runs every getUpdateProgressInterval milliseconds on the Timer thread, starting at once.
     * Each tick is skipped when the player is missing, the duration is 0 or nothing is playing;
     * otherwise it reports save progress until saveFinished is set in save mode, and playback
     * position in play mode.
     */
    private class SeekBarTask extends TimerTask {
        @Override
        public void run() {
            synchronized (lock) {
                if (player == null) {
                    MTMVLog.logInfo(TAG, "SeekBarTask.run mMTMVPlayer == null");
                    return;
                }

                long duration = player.getDuration();
                if (duration == 0) {
                    MTMVLog.logInfo(TAG, "SeekBarTask.run duration == 0, native is destroy?");
                    return;
                }
                final boolean isPlaying = isPlaying();
                if (!isPlaying) {
                    return;
                }

                // getCurrentPosition clamps to the duration, so reports never exceed the total
                // passed beside them.
                long currentPosition = getCurrentPosition();
                if (player != null && saveMode) {
                    if (saveFinished.get()) {
                        return;
                    }
                    notifySaveProgress(currentPosition, duration);
                } else {
                    notifyPosition(currentPosition, duration);
                }
            }
        }
    }

    /**
     * Resumes or pauses according to the state captured by beginTouchSeek; without that call
     * wasPlaying keeps its initial false or the last snapshot.
     */
    private void restorePlayState() {
        MTMVLog.logDebug(TAG, "restorePlayState");
        if (wasPlaying) {
            player.start();
        } else {
            player.pause();
        }
    }


    /**
     * Called by save and SaveRetryRunnable; returns false with nothing changed when the timeline
     * or player is null. It blocks until the player has stopped, then switches to save mode, sets
     * path, timeline and encoder settings and prepares asynchronously; onSaveBegan later starts
     * the player to encode.
     */
    final boolean doSave(String savePath) {
        MTMVLog.logDebug(TAG, "doSave");
        if (timeLine != null && player != null) {
            stopPlayerSync();
            // Cleared per save so a cancel reports -1 unless onError records 65537 during this
            // save.
            saveErrorCode = -1;
            player.setSaveMode(true);
            saveMode = true;
            player.setVideSavePath(savePath);
            player.setTimeLine(timeLine);

            int outputBitrate = saveInfo.getVideoOutputBitrate();
            if (outputBitrate > 0) {
                MTMVLog.logDebug(TAG, "set outputBitrate:" + outputBitrate);
                MTMVConfig.setVideoOutputBitrate(outputBitrate);
                // With an explicit bitrate, CRF is reset to 0 and the VBV range to 0,0 first, and
                // re-set only if saveInfo holds positive values below; for example bitrate 8000000
                // with CRF 0 leaves CRF at 0 so the bitrate governs.
                MTMVConfig.setVideoCRF(0.0f);
                MTMVConfig.setVideoVBVBitrateRange(0, 0);
            }
            int outputAudioBitrate = saveInfo.getAudioOutputBitrate();
            if (outputAudioBitrate > 0) {
                MTMVLog.logDebug(TAG, "set outputAudioBitrate:" + outputAudioBitrate);
                MTMVConfig.setAudioOutputBitrate(outputAudioBitrate);
            }

            float outputCrf = saveInfo.getOutputVideoCRF();
            if (outputCrf > 0) {
                MTMVConfig.setVideoCRF(outputCrf);
                MTMVLog.logDebug(TAG, "set outputVideoCRF:" + outputCrf);
            }

            int vbv_buf_size = saveInfo.getVideoVBVBufSize();
            if (vbv_buf_size > 0) {
                MTMVConfig.setVideoVBVBufSize(vbv_buf_size);
                MTMVLog.logDebug(TAG, "set videoVBVBufSize:" + vbv_buf_size);
            }

            int vbv_br_range_min = saveInfo.getVideoVBVBitrateRangeMin();
            int vbv_br_range_max = saveInfo.getVideoVBVBitrateRangeMax();
            if (vbv_br_range_min > 0 && vbv_br_range_max > 0) {
                MTMVConfig.setVideoVBVBitrateRange(vbv_br_range_min, vbv_br_range_max);
                MTMVLog.logDebug(TAG, "set videoVBVBitrateRangeMin:" + vbv_br_range_min);
                MTMVLog.logDebug(TAG, "set videoVBVBitrateRangeMax:" + vbv_br_range_max);
            }

            int gop = saveInfo.getGop();
            if (gop > 0) {
                MTMVConfig.setVideoGop(gop);
            }

            if (SystemUtils.f) {
                boolean isHardWardSave = saveInfo.isHardWardSave();
                MTMVLog.logDebug(TAG, "isHardWardSave:" + isHardWardSave);
                player.setHardwareMode(isHardWardSave);
            }

            player.prepareAsync();
            MTMVLog.logWarning(TAG, "call prepareAsync() method in MTMVPlayer object finish");
            // A background save also needs the timeline held by the core application, which is why
            // release keeps it then.
            if (MTMVCoreApplication.getInstance().isBackgroundSaving()) {
                MTMVCoreApplication.getInstance().setSaveTimeline(timeLine);
            }
            return true;
        }
        MTMVLog.logVerbose(TAG, "can't start save, MTMVTimeLine object is null or MTMVPlayer object is null");
        return false;
    }

    //同步停止播放器
    public void stopPlayerSync() {
        // Starts with zero permits, so the caller blocks until the runnable on the offscreen
        // thread has stopped the player and released one permit.
        final Semaphore semaphore = new Semaphore(0);
        MTMVCoreApplication.getInstance().runRunnableInOffscreenThread(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    // Listeners hear that stopping begins before the native stop runs.
                    playerCallback.notifyPlayerEventStopBegin();

                    long start = System.currentTimeMillis();
                    player.stop();
                    MTMVLog.logDebug(TAG, "stop time=" + (System.currentTimeMillis() - start));
                } else {
                    MTMVLog.logDebug(TAG, "mMTMVPlayer is null");
                }

                MTMVLog.logWarning(TAG, "call stop(), threadName:" + Thread.currentThread().getName());
                semaphore.release();
            }
        });

        try {
            // On interrupt the trace is printed and the method returns without waiting further, so
            // the stop may still be pending.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    @RestrictTo(LIBRARY_GROUP)
    public void setFrameListener(OnPlayerPlayListener listener) {
        playerCallback.addPlayListener(listener);
    }

    //快速拖动
    public void beginTouchSeek() {
        // Records whether playback was running and pauses it before the native touch seek begins;
        // endTouchSeek undoes the pause.
        MTMVLog.logDebug(TAG, "touchSeekBegin");
        updatePlayingState();
        if (wasPlaying) {
            MTMVLog.logDebug(TAG, "pause");
            player.pause();
        }
        player.touchSeekBegin();
    }

    public void cleanup() {
        if (player != null) {
            player.cleanup();
        }
    }

    public void endTouchSeek(long msec) {
        MTMVLog.logDebug(TAG, "touchSeekEnd");
        player.touchSeekEnd(msec);
        // Restores the play state captured by beginTouchSeek after the native seek ends.
        restorePlayState();
    }

    //快速拖动
    public void touchSeekTo(long msec) {
        player.touchSeekTo(msec);
    }

    /**
     * 异步方式请求Frame
     *
     * @param callback     - 回调
     * @param w  - 输出视频的宽
     * @param h - 输出视频的高
     */
    public void requestFrameAsync(final OnGetFrameListener callback, final int w, final int h) {

        // A null callback is ignored; a missing host answers null at once on the caller's thread.
        if (callback == null) {
            return;
        }
        if (host == null) {
            callback.onGetFrame(null);
            return;
        }
        // The frame is read on the offscreen thread and the callback always runs on the main
        // thread.
        MTMVCoreApplication.getInstance().runRunnableInOffscreenThread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = captureFrame(w, h);
                MainThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGetFrame(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Returns null when the player is missing or when both sizes are zero or less and the output
     * size is invalid; only when both are zero or less is the output size used. Odd sizes are
     * rounded up to even, so 719x1279 becomes 720x1280, and the frame is read as 4 bytes per pixel
     * into an ARGB_8888 bitmap.
     */
    private Bitmap captureFrame(int w, int h) {
        //native已释放
        if (player == null) {
            return null;
        }
        int width;
        int height;
        //如果没自定义宽高，取导出宽高
        if (w <= 0 && h <= 0) {
            width = saveInfo.getOutputWidth();
            height = saveInfo.getOutputHeight();
            if (width <= 0 || height <= 0) {
                MTMVLog.logVerbose(TAG, "outputSize is not valid, outputWidth:" + width + ", outputHeight:" + height);
                return null;
            }
        } else {
            width = w;
            height = h;
        }

        if (width % 2 != 0) {
            width += 1;
        }
        if (height % 2 != 0) {
            height += 1;
        }

        final int OUTPUT_BPP = 4; // 数据的字节大小
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(width * height * OUTPUT_BPP).order(ByteOrder.LITTLE_ENDIAN);
        player.getCurrentFrame(byteBuffer, width, height, OUTPUT_BPP);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Rewound so copyPixelsFromBuffer reads from the first byte.
        byteBuffer.rewind();
        bitmap.copyPixelsFromBuffer(byteBuffer);
        byteBuffer.clear();

        return bitmap;
    }

    /**
     * Returns -1 when there is no player or the duration is 0, and clamps to the duration, so
     * 10040 with a duration of 10000 returns 10000.
     */
    public long getCurrentPosition() {
        long currentPosition = -1L;
        if (player != null) {
            long duration = player.getDuration();
            if (duration == 0) {
                MTMVLog.logInfo(TAG, "getCurrentPosition: duration == 0, native is destroy?");
                return currentPosition;
            }

            currentPosition = player.getCurrentPosition();
            if (currentPosition > duration) {
                currentPosition = duration;
            }
        }
        return currentPosition;
    }

    /**
     * Returns -1 when there is no player, otherwise the native duration unchanged, which may be 0.
     */
    public long getDuration() {
        long duration = -1L;
        if (player != null) {
            duration = player.getDuration();
        }
        return duration;
    }

    @Nullable
    private ByteBuffer getFirstFrameBuffer() {
        return firstFrameBuffer;
    }

    /**
     * Builds a new bitmap of the current output size from the first-frame buffer on each call; the
     * buffer was sized from the output size when allocated, so a size change since then makes the
     * copy throw, which is logged and gives null.
     */
    @Nullable
    public Bitmap getFirstFrameCopy() {
        MTMVLog.logDebug(TAG, "getFirstFrameCopy");
        Bitmap firstFrameBitmap = null;
        ByteBuffer buffer = getFirstFrameBuffer();
        if (buffer != null) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(saveInfo.getOutputWidth(), saveInfo.getOutputHeight(), Bitmap.Config.ARGB_8888);
                buffer.rewind();
                bitmap.copyPixelsFromBuffer(buffer);
                firstFrameBitmap = bitmap;
                MTMVLog.logDebug(TAG, "bitmap create success");
            } catch (Throwable tr) {
                MTMVLog.logError(TAG, tr);
            }
        }
        return firstFrameBitmap;
    }

    /**
     * Returns -1 when there is no player, otherwise the native state.
     */
    public int getPlayerState() {
        int state = -1;
        if (player == null) {
            return state;
        }
        state = player.getState();
        return state;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isSaving() {
        return saveMode;
    }

    public void pause() {
        MTMVLog.logDebug(TAG, "pause");
        if (player != null) {
            player.pause();
        }
    }

    @MainThread
    @RestrictTo(LIBRARY_GROUP)
    public synchronized void prepareSeekTo(long msec, boolean autoPlay) {
        MTMVLog.logDebug(TAG, "prepare seekTo: " + msec + " isPlay: " + autoPlay);
        if (player == null || timeLine == null) {
            MTMVLog.logDebug(TAG, "mMTMVPlayer or mMTMVTimeLine is null, mMTMVPlayer:" + player + " mMTMVTimeLine:" + timeLine);
            return;
        }
        //开始准备前停止上一次播放
        player.stop();

        //是否需要第一帧图片 生成第一预览帧
        boolean isNeedFirstFrameBitmap = strategyInfo.isNeedFirstFrameBitmap();
        if (isNeedFirstFrameBitmap) {
            MTMVLog.logDebug(TAG, "isNeedFirstFrameBitmap");
            int width = saveInfo.getOutputWidth();
            int height = saveInfo.getOutputHeight();
            refreshFirstFrameBuffer(width, height);
        }

        player.setTimeLine(timeLine);
        scheduleProgressTimer();
        // Both the native player and this wrapper leave save mode before preparing, so later
        // completion and progress go out as playback events.
        player.setSaveMode(false);
        saveMode = false;
        player.prepareAsync(msec);
    }

    @MainThread
    @RestrictTo(LIBRARY_GROUP)
    public void prepare(boolean autoPlay) {
        prepareSeekTo(0L, autoPlay);
    }

    @RestrictTo(LIBRARY_GROUP)
    public void release() {
        // Cancels the timer first, then waits on lock, because Timer cancel does not stop a tick
        // already running.
        MTMVLog.logDebug(TAG, "release");
        //停止seekbar定时进度
        releaseProgressTimer();
        //等待正在执行的进度任务结束
        synchronized (lock) {
        }

        releaseFirstFrameBuffer();

        //后台保存时，timeline还要供MTMVCoreApplication后台保存用
        if (!MTMVCoreApplication.getInstance().isBackgroundSaving()) {
            timeLine = null;
        }
        MTMVLog.logDebug(TAG, "release success");
    }

    @RestrictTo(LIBRARY_GROUP)
    public void releaseProgressTimer() {
        MTMVLog.logDebug(TAG, "releaseProgressTimer");
        if (timerTask != null) {
            timerTask.cancel();
            MTMVLog.logWarning(TAG, "cancel mTimerTask success, mTimerTask:" + timerTask);
            timerTask = null;
        }

        if (timer != null) {
            timer.cancel();
            MTMVLog.logWarning(TAG, "cancel mTimer success, mTimer:" + timer);
            timer = null;
        }
    }


    /**
     * Runs r only when the host is one of the two application types; otherwise it is dropped with
     * no signal.
     */
    public void postToRenderThread(Runnable r) {
        if (host != null) {
            if (host instanceof AndroidApplication) {
                ((AndroidApplication) host).postRunnable(r);
            }
            if (host instanceof AndroidFragmentApplication) {
                ((AndroidFragmentApplication) host).postRunnable(r);
            }
        }
    }

    /**
     * Ignored while saveMode is true. It pauses and prepares the core application for saving, then
     * saves at once when the first frame is already drawn; otherwise it captures a frame, shows it
     * and saves 64 ms later through FrameCaptureCallback.
     */
    public void save(final String savePath) {
        MTMVLog.logDebug(TAG, "save savePath:" + savePath);
        if (isSaving()) {
            MTMVLog.logDebug(TAG, "is saving, do nothing");
            return;
        }
        pause();

        prepareSave2();

        //已经绘画第一帧
        if (renderCallback != null && renderCallback.isFirstFrameDrawn()) {
            doSave(savePath);
        } else {
            // Passing -1 for both sizes makes captureFrame use the output size.
            requestFrameAsync(new FrameCaptureCallback(this, savePath), -1, -1);
        }
    }

    /**
     * seek实时进度
     *
     * @param msec 毫秒
     */
    public void seekToKeyFrame(long msec) {
        if (player != null) {
            // The false flag requests the non-exact seek; seekToExact passes true.
            player.seekTo(msec, false);
        }
    }

    /**
     * seek准确进度
     *
     * @param msec 毫秒
     */
    public void seekToExact(long msec) {
        if (player != null) {
            player.seekTo(msec, true);
        }
    }

    public void setHost(Object host) {
        // Needed before requestFrameAsync can return a frame and before postToRenderThread can
        // post.
        this.host = host;
    }

    @RestrictTo(LIBRARY_GROUP)
    public void scheduleProgressTimer() {
        MTMVLog.logDebug(TAG, "scheduleProgressTimer");
        releaseProgressTimer();
        timerTask = new SeekBarTask();
        timer = new Timer();
        timer.schedule(timerTask, 0, strategyInfo.getUpdateProgressInterval());
        MTMVLog.logWarning(TAG, "start a new Seekbar timetask, mTimerTask:" + timerTask + ", mTimer:" + timer);
    }

    public void setHardwareSave(boolean isHardwareSave) {
        MTMVLog.logDebug(TAG, "setHardWardSave:" + isHardwareSave);
        // Stored in saveInfo so doSave applies it again, under the same SystemUtils.f condition,
        // before each save.
        saveInfo.setIsHardWardSave(isHardwareSave);
        if (player != null) {
            player.setHardwareMode(isHardwareSave);
        } else {
            MTMVLog.logDebug(TAG, "mMTMVPlayer is null");
        }
    }

    /**
     * 设置循环播放
     *
     * @param looping
     */
    public void setLooping(boolean looping) {
        MTMVLog.logDebug(TAG, "setLooping:" + looping);
        //保存设置
        strategyInfo.setLooping(looping);
        if (player != null) {
            player.setLooping(looping);
        } else {
            MTMVLog.logDebug(TAG, "mMTMVPlayer is null");
        }
    }

    public void setTimeLine(MTMVTimeLine timeLine) {
        MTMVLog.logDebug(TAG, "setMVTimeLine");
        // Required before prepare, prepareSeekTo or doSave, which otherwise return without acting.
        this.timeLine = timeLine;
    }

    public void setRenderCallback(PlayViewContainer callback) {
        // May be null; the save path then always captures a frame first.
        renderCallback = callback;
    }

    @RestrictTo(LIBRARY_GROUP)
    public void setEventListener(TimeConverter eventListener) {
        this.eventListener = eventListener;
    }


    public void start() {
        MTMVLog.logDebug(TAG, "start");
        // Does nothing when there is no player.
        if (player != null) {
            player.start();
        }
    }


}

/*
 * Wraps an MTMediaPlayer and keeps playback settings in fields, so each new native player made by
 * initPlayer is set up the same way. Playback runs through prepareAsync: an optional Downloader
 * rewrites the source, the player is created if absent, and preparation waits, retrying every 50
 * ms, for a surface when the config needs one. It then applies decoder and buffering options,
 * binds the render view and prepares. Native callbacks update the local completed and buffering
 * state before forwarding to BasePlayer's notify methods. A stall timer reports error 806 when
 * buffering or a seek does not reach 100 percent in time. A texture saved by detachView can move
 * to the next MediaTextureView.
 */
package app.player;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.renvozo.mtplayer.BasePlayer;
import com.renvozo.mtplayer.Downloader;
import com.renvozo.mtplayer.MediaInfo;
import com.renvozo.mtplayer.MTMediaPlayer;
import com.renvozo.mtplayer.PlayerConfig;
import com.renvozo.mtplayer.ReleaseExecutor;
import com.renvozo.mtplayer.widget.MediaTextureView;

import log.PlayerLog;

/**
 * 基于{@link MTMediaPlayer}的视频播放器
 *
 */
public class VideoPlayer extends BasePlayer
    implements MediaInfo.OnPlayerListener, MediaInfo.OnBufferingUpdateListener, MediaInfo.OnVideoSizeChangedListener,
    MediaInfo.OnPreparedListener, MediaInfo.OnSeekCompleteListener, MediaInfo.OnNativeInvokeListener,
    MediaInfo.OnPlayStateChangeListener, MediaInfo.OnInfoListener, MediaInfo.OnErrorListener,
    Downloader.OnSurfaceTextureDestroyListener {
  private static final String TAG = VideoPlayer.class.getSimpleName();

  private MTMediaPlayer mediaPlayer;

  private RenderView renderView;

  /**
   * Bound to the constructing thread's Looper; the stall check, the surface retry and the delayed
   * refresh all run there.
   */
  private Handler handler = new Handler();

  /** 播放模式 */
  private int streamMode = 0;

  /** Log Level */
  private int logLevel = 8;

  /** seek to this position */
  private long pendingSeekPosition = -1;

  /** 用户指定的视频地址 */
  private String dataSource;

  /** 播放状态和错误监听相关 */
  private boolean completed;
  private boolean buffering;
  /**
   * A value of 0 or less turns stall detection off. A positive value is the delay after a
   * buffering start or a seek before stallCheckRunnable reports error 806.
   */
  private long progressIntervalMs = 0;
  private boolean screenOnWhilePlaying;

  /**
   * 解码配置项
   */
  private PlayerConfig options;

  /**
   * Set when a refresh was asked for while there was no usable surface. The next setSurface or
   * setDisplay with a non-null target then calls refreshFrame, and it is cleared 50 ms after the
   * refresh reaches the player.
   */
  private boolean forceRefresh;

  /** 视频自定义 */
  private float playbackRate = 1.0f;
  private float audioVolume = 1.0f;
  private boolean looping = false;
  private boolean autoPlay = true;
  /**
   * Only the sample aspect ratio is skipped when this is true; width and height are still passed
   * to the render view.
   */
  private boolean ignoreVideoSize = false;
  private boolean hardRealTime;

  /** 数据解析 */
  private Downloader dataSourceResolver;

  // surface未就绪时重试prepareAsync
  private Runnable retryPrepareRunnable = null;

  /** 解绑视图时保留的surface texture */
  private SurfaceTexture pendingSurfaceTexture = null;

  /** 缓冲超时后按错误处理 */
  private Runnable stallCheckRunnable = new Runnable() {
    // Goes through onError like a native error, so listeners get the first chance to handle it.
    // Since 806 is neither 802 nor 807, the fallback only records the position and does not reset
    // the player.
    @Override public void run() {
      onError(mediaPlayer, 806, 0);
    }
  };

  private void updateKeepScreenOn(boolean keepScreenOn) {
    if (renderView != null) {
      renderView.setKeepScreenOn(keepScreenOn);
    }
  }

  // //////////////////////////////////////////////////
  //
  // init release reset
  //
  // //////////////////////////////////////////////////

  private boolean isBusy() {
    // refreshFrame acts only in these states; an idle or preparing player is not refreshed.
    return isStarted() || isCompleted() || isPlaying();
  }

  /**
   * releasePlayer drops the previous instance, so each new one needs the cached rate, volume,
   * looping, autoplay and real-time values again. The setters write the same values back to their
   * fields and push them to the new player.
   */
  private void initPlayer() {
    mediaPlayer = new MTMediaPlayer();
    // 初始化单例的 logLevel
    MTMediaPlayer.native_setLogLevel(logLevel);

    setPlaybackRate(playbackRate);
    setAudioVolume(audioVolume);
    setLooping(looping);
    setAutoPlay(autoPlay);
    setHardRealTime(hardRealTime);
    if (renderView != null) {
      setRenderView(renderView);
    }

    attachListeners();
  }

  private void attachListeners() {
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnBufferingUpdateListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnVideoSizeChangedListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setOnSeekCompleteListener(this);
    mediaPlayer.setOnPlayStateChangeListener(this);
    mediaPlayer.setOnInfoListener(this);
    mediaPlayer.setOnNativeInvokeListener(this);
  }

  /**
   * Decoder switches come from PlayerConfig flags 1 to 3, each mapped to 1L or 0L. streamMode then
   * picks a buffering profile: mode 1 zeroes the water marks with a 50 * 1024 = 51200 byte limit
   * and quick buffering checks, mode 2 uses 256 * 1024 = 262144 bytes and exact seek, and any
   * other mode only turns exact seek on.
   */
  private void applyOptions(MTMediaPlayer mp) {
    mp.setOption(4, "tcp-http-info", "1");
    mp.setOption(4, "mediacodec-avc", options.isEnabled(1) ? 1L : 0L);
    mp.setOption(4, "mediacodec-hevc", options.isEnabled(2) ? 1L : 0L);
    options.setDecoderConfigured(true);
    mp.setOption(4, "lent-hevc", options.isEnabled(3) ? 1L : 0L);
    mp.setOption(4, "decoder-config-flags", options.getDecoderConfigFlags());

    switch (streamMode) {
      case 1: // 实时流
        mp.setOption(1, "fpsprobesize", 0L);
        mp.setOption(4, "realtime-stream", 1L);
        mp.setOption(4, "first-high-water-mark-ms", 0L);
        mp.setOption(4, "next-high-water-mark-ms", 0L);
        mp.setOption(4, "last-high-water-mark-ms", 0L);
        mp.setOption(4, "high-water-mark-in-bytes", 50 * 1024L);
        mp.setOption(4, "buffering-check-per-ms", 150L);
        mp.setOption(4, "buffer-progress-frames", 5L);
        break;

      case 2:
        mp.setOption(4, "first-high-water-mark-ms", 0L);
        mp.setOption(4, "next-high-water-mark-ms", 0L);
        mp.setOption(4, "last-high-water-mark-ms", 0L);
        mp.setOption(4, "high-water-mark-in-bytes", 256 * 1024L);
        mp.setOption(4, "exact-seek", 1L);
        break;

      default:
        mp.setOption(4, "exact-seek", 1L);
        break;
    }
  }

  /**
   * The instance is captured in a local so the release task frees that player even after the field
   * is cleared or replaced. Release runs off the caller's thread: on the executor if one is given
   * and accepts it, otherwise on a new thread, which is also the fallback when execute throws.
   */
  private void releasePlayer(ReleaseExecutor executor) {
    final MTMediaPlayer playerRef = mediaPlayer;

    // do not do any callback after released
    handler.removeCallbacks(stallCheckRunnable);

    if (playerRef != null) {
      Runnable releaseTask = new Runnable() {
        @Override public void run() {
          playerRef.release();
        }
      };

      if (executor != null) {
        try {
          executor.execute(releaseTask);
        } catch (Exception ignore) {
          new Thread(releaseTask, "MTMediaPlayer Release").start(); // 防止提交出错
        }
      } else {
        new Thread(releaseTask, "MTMediaPlayer Release").start();
      }
    }

    if (dataSourceResolver != null) {
      dataSourceResolver.stop();
    }

    if (retryPrepareRunnable != null) {
      handler.removeCallbacks(retryPrepareRunnable);
    }

    // Once cleared, later calls see no player, and the next prepareAsync or resetWith creates a
    // fresh one.
    this.mediaPlayer = null;
    completed = false;
  }

  private void releaseView() {
    if (renderView != null) {
      renderView.releaseSurface();
      renderView = null;
    }
  }

  // //////////////////////////////////////////////////
  //
  // Integration
  //
  // //////////////////////////////////////////////////

  public VideoPlayer() {
    this(null);
  }

  /**
   * 创建播放器,注意只构建对象,不初始化底层播放器
   */
  public VideoPlayer(PlayerConfig config) {
    // Starts from a fresh PlayerConfig and merges in the given one; a null config leaves the
    // defaults.
    this.options = new PlayerConfig();
    if (config != null) {
      this.options.merge(config);
    }
  }

  /**
   * Seek to position
   */
  public void seekTo(long position) {
    seekTo(position, false);
  }

  /**
   * With a known duration the target is kept 300 ms before the end. For example, duration 10000
   * and position 9900 give 9700. A duration of 0 or less skips the clamp.
   */
  public void seekTo(long position, boolean seekToFrame) {
    if (mediaPlayer != null) {
      // 不跳到距结尾300ms之内
      position = mediaPlayer.getDuration() > 0 && position >= mediaPlayer.getDuration() - 300 ? mediaPlayer.getDuration() - 300 : position;

      mediaPlayer.seekTo(position, seekToFrame);

      // reset stall check timer
      handler.removeCallbacks(stallCheckRunnable);
      if (progressIntervalMs > 0) {
        handler.postDelayed(stallCheckRunnable, progressIntervalMs);
      }
    }
  }

  /**
   * 设置渲染视图
   *
   * @param renderView 能提供可用{@link android.view.Surface}的video view
   */
  public void setRenderView(RenderView renderView) {
    // A texture kept by detachView goes into the new view only when the view is a MediaTextureView
    // that does not already hold it. The pending reference is cleared in every case.
    this.renderView = renderView;
    if (pendingSurfaceTexture != null && renderView instanceof MediaTextureView) {
      SurfaceTexture texture = ((MediaTextureView) renderView).getSurfaceTexture();
      if (texture != pendingSurfaceTexture) {
        ((MediaTextureView) this.renderView).setSurfaceTexture(pendingSurfaceTexture);
      }
    }
    pendingSurfaceTexture = null;

    MTMediaPlayer mp = mediaPlayer;
    if (mp != null) {
      renderView.setPlayer(this);

      // Video size and aspect ratio are passed on only when both of their parts are positive, so a
      // player that has not parsed the stream leaves the view untouched.
      if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
        renderView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
      }

      if (!ignoreVideoSize && mp.getVideoSarNum() > 0 && mp.getVideoSarDen() > 0) {
        renderView.setVideoSampleAspectRatio(mp.getVideoSarNum(), mp.getVideoSarDen());
      }

      // Keeps the screen on only if this was requested and the player is in an active state.
      renderView.setKeepScreenOn(screenOnWhilePlaying && isActiveState());
    }
  }

  /**
   * 设置播放模式
   */
  public void setStreamMode(int mode) {
    // Read by applyOptions, so a change takes effect at the next prepareAsync.
    this.streamMode = mode;
  }

  /**
   * 设置底层的log分级信息
   */
  public void setLogLevel(int logLevel) {
    this.logLevel = logLevel;
  }

  // //////////////////////////////////////////////////
  //
  // General Media Player Delegate Methods
  //
  // //////////////////////////////////////////////////

  @Override public long getCurrentPosition() {
    // Reports 0 when no player exists, as getDuration does.
    return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
  }

  @Override public long getDuration() {
    return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
  }

  public int getVideoDecoder() {
    return mediaPlayer == null ? 0 : mediaPlayer.getVideoDecoder();
  }

  // //////////////////////////////////////////////////
  //
  // 可以在外部调整的属性接口
  //
  // //////////////////////////////////////////////////

  public void detachView() {
    // Saves the view's texture so a later setRenderView can reattach it. While it is saved,
    // onSurfaceTextureDestroying returns false for that texture.
    if (renderView instanceof MediaTextureView) {
      pendingSurfaceTexture = ((MediaTextureView) renderView).getSurfaceTexture();
    }
    this.resetListeners();
    this.releaseView();
    this.renderView = null;
  }

  public boolean isBuffering() {
    return buffering;
  }

  public boolean isPlaying() {
    final MTMediaPlayer mp = mediaPlayer;
    // Reports false after completion even if the native player still says it is playing.
    return !isCompleted() && (mp != null && mp.isPlaying());
  }

  /**
   * 复制当前的选项配置
   */
  public PlayerConfig copyOptions() {
    return new PlayerConfig().merge(options);
  }

  public MTMediaPlayer getMediaPlayer() {
    return mediaPlayer;
  }

  /**
   * Play states 0, 1 and 6 count as inactive, as does having no player. isIdle treats 0 and 6 as
   * idle, and isStarted looks for state 3.
   */
  public boolean isActiveState() {
    final MTMediaPlayer mp = mediaPlayer;
    if (mp == null) {
      return false;
    }
    int state = mp.getPlayState();
    return state != 0 && state != 1 && state != 6;
  }

  public boolean isStarted() {
    final MTMediaPlayer mp = mediaPlayer;
    return mp != null && mp.getPlayState() == 3;
  }

  @Override public boolean onSurfaceTextureDestroying(SurfaceTexture surface) {
    // Returns false only when the texture being destroyed is the one kept by detachView; it
    // returns true when nothing is kept or when it is a different texture.
    return pendingSurfaceTexture == null || pendingSurfaceTexture != surface;
  }

  // //////////////////////////////////////////////////
  //
  // 播放器动作
  //
  // //////////////////////////////////////////////////

  public boolean isCompleted() {
    return completed;
  }

  /**
   * Also cancels a pending surface retry, so a paused player does not start preparing once a
   * surface appears.
   */
  public void pause() {
    if (mediaPlayer != null) {
      mediaPlayer.pause();
      updateKeepScreenOn(false);
    }
    if (retryPrepareRunnable != null) {
      handler.removeCallbacks(retryPrepareRunnable);
    }
  }

  /**
   * The resolver runs again on every call, retries included, and may replace dataSource.
   * Preparation stops silently while the resolver is not ready or no render view is set.
   */
  public void prepareAsync() {
    final Downloader resolver = dataSourceResolver;
    if (resolver != null) {
      dataSource = resolver.resolve(dataSource, this);
      if (!resolver.isReady()) {
        return;
      }
    }

    if (mediaPlayer == null) {  // 正常情况一定有 Player instance.
      initPlayer();
    }

    final MTMediaPlayer player = mediaPlayer;
    final RenderView renderView = this.renderView;
    if (renderView == null) {
      return;
    }

    // 强制使用surface的option的校验
    if (options.needsSurface() && !renderView.hasSurface()) {
      PlayerLog.error(TAG, "retry: prepareAsync but surface is null");
      // One runnable is reused so that pause, stop and releasePlayer can cancel it with
      // removeCallbacks.
      if (retryPrepareRunnable == null) {
        retryPrepareRunnable = new Runnable() {
          @Override public void run() {
            prepareAsync();
          }
        };
      }
      handler.postDelayed(retryPrepareRunnable, 50);
      return;
    }

    // Reporting 0 percent marks the player as buffering and, when progressIntervalMs is positive,
    // starts the stall timer for the preparation.
    onBufferingUpdate(this, 0);
    completed = false;

    applyOptions(player);

    renderView.setPlayer(this);

    player.setDataSource(dataSource);
    player.prepareAsync();
  }

  public boolean isIdle() {
    final MTMediaPlayer mp = mediaPlayer;
    return mp == null || mp.getPlayState() == 6 || mp.getPlayState() == 0;
  }

  /**
   * The kept texture is released here only when the current view does not hold it; a view that
   * holds it handles it through releaseSurface. The view is released first, then the player.
   */
  public void releaseWith(ReleaseExecutor executor) {
    if (pendingSurfaceTexture != null
        && (!(renderView instanceof MediaTextureView)
        || ((MediaTextureView) renderView).getSurfaceTexture() != pendingSurfaceTexture)) {
      pendingSurfaceTexture.release();
    }
    pendingSurfaceTexture = null;
    releaseView();
    releasePlayer(executor);
    this.resetListeners();
  }

  public void release() {
    releaseWith(null);
  }

  public void requestForceRefresh() {
    forceRefresh = true;
  }

  public void reset() {
    resetWith(null);
  }

  // //////////////////////////////////////////////////
  //
  // PlayerController功能的包装
  //
  // //////////////////////////////////////////////////

  public void setAudioVolume(float volume) {
    // Each setter caches the value before applying it, so it survives the player being recreated
    // by initPlayer.
    MTMediaPlayer playerRef = mediaPlayer;
    audioVolume = volume;
    if (playerRef != null) {
      playerRef.setAudioVolume(volume);
    }
  }

  public void setAutoPlay(boolean autoPlay) {
    MTMediaPlayer playerRef = mediaPlayer;
    this.autoPlay = autoPlay;
    if (playerRef != null) {
      playerRef.setAutoPlay(autoPlay);
    }
  }

  public void setDataSource(String path) {
    this.dataSource = path;
  }

  /**
   * Switching to a holder releases any texture kept for reattachment, so it can no longer move to
   * a later view.
   */
  @Override public void setDisplay(SurfaceHolder h) {
    if (pendingSurfaceTexture != null) {
      pendingSurfaceTexture.release();
      pendingSurfaceTexture = null;
      PlayerLog.error(TAG, "switching surface while an surfaceTexture on held");
    }
    if (mediaPlayer != null) {
      mediaPlayer.setDisplay(h);
      if (forceRefresh && h != null) {
        refreshFrame();
      }
    }
  }

  public void setHardRealTime(boolean enable) {
    MTMediaPlayer playerRef = mediaPlayer;
    hardRealTime = enable;
    if (playerRef != null) {
      playerRef.setHardRealTime(enable);
    }
  }

  public void setLooping(boolean looping) {
    MTMediaPlayer playerRef = mediaPlayer;
    this.looping = looping;
    if (playerRef != null) {
      playerRef.setLooping(looping);
    }
  }

  public void setPlaybackRate(float playbackRate) {
    MTMediaPlayer playerRef = mediaPlayer;
    this.playbackRate = playbackRate;
    if (playerRef != null) {
      playerRef.setPlaybackRate(playbackRate);
    }
  }

  @Override public void setScreenOnWhilePlaying(boolean screenOn) {
    MTMediaPlayer playerRef = mediaPlayer;
    this.screenOnWhilePlaying = screenOn;
    if (playerRef != null) {
      playerRef.setScreenOnWhilePlaying(screenOn);
      updateKeepScreenOn(screenOn && isActiveState());
    }
  }

  @Override public void setScreenOnWhilePlaying(boolean screenOn, SurfaceHolder h) {
    MTMediaPlayer playerRef = mediaPlayer;
    this.screenOnWhilePlaying = screenOn;
    if (playerRef != null) {
      playerRef.setScreenOnWhilePlaying(screenOn, h);
      updateKeepScreenOn(screenOn && isActiveState());
    }
  }

  @Override public void setSurface(Surface surface) {
    if (pendingSurfaceTexture != null) {
      pendingSurfaceTexture.release();
      pendingSurfaceTexture = null;
      PlayerLog.error(TAG, "switching surface while an surfaceTexture on held");
    }
    if (mediaPlayer != null) {
      mediaPlayer.setSurface(surface);
      if (forceRefresh && surface != null) {
        refreshFrame();
      }
    }
  }

  /**
   * 开始播放,既未播放完成也未开始时会调用{@link #prepareAsync()}进行初始化
   *
   * @see #prepareAsync()
   */
  @Override public void start() {
    // A completed or started player resumes directly. Otherwise, if a source is set, playback goes
    // through prepareAsync; with no source, nothing happens.
    final MTMediaPlayer mp = mediaPlayer;
    // 播放已完成或已开始时
    if (completed || isStarted()) {
      completed = false;
      mp.start();
      updateKeepScreenOn(screenOnWhilePlaying);
    } else if (dataSource != null) {
      prepareAsync();
    }
  }

  public void stop() {
    final MTMediaPlayer mp = mediaPlayer;
    // Cleared even without a player, so a later start does not take the resume path.
    completed = false;
    if (mp != null) {
      mp.stop();
      updateKeepScreenOn(false);
    }
    if (retryPrepareRunnable != null) {
      handler.removeCallbacks(retryPrepareRunnable);
    }
  }

  /**
   * 处于某些状态时会无效
   */
  public void refreshFrame() {
    // No refresh happens when the player is not busy or does not exist. Without a usable surface
    // the request is only flagged, and it runs on the next setSurface or setDisplay. Otherwise the
    // refresh is requested now and again after 50 ms.
    if (!isBusy() || mediaPlayer == null) {
      return;
    } else if (renderView == null || !renderView.hasSurface()) {
      // 需要在重新初始化 surface 后刷新
      requestForceRefresh();
    } else {
      mediaPlayer.requestForceRefresh();

      handler.postDelayed(new Runnable() {
        @Override public void run() {
          if (mediaPlayer != null) {
            mediaPlayer.requestForceRefresh();
          }
          forceRefresh = false;
        }
      }, 50);
    }
  }

  /**
   * A player is created even when there was none before. The old one is released through
   * releasePlayer, on the executor or on a new thread.
   */
  public void resetWith(ReleaseExecutor executor) {
    final MTMediaPlayer player = mediaPlayer;
    final RenderView renderView = this.renderView;
    if (renderView != null) {
      renderView.releaseSurface();
    }
    if (player != null) {
      releasePlayer(executor);
      updateKeepScreenOn(false);
    }
    initPlayer();
  }

  // //////////////////////////////////////////////////
  //
  // Option Apply , Call Before Initialized
  //
  // //////////////////////////////////////////////////

  public void setOptions(final PlayerConfig options) {
    // Merged into the existing options rather than replacing them. applyOptions reads them at each
    // prepare, so the changes apply from the next prepareAsync.
    this.options.merge(options);
  }

  /**
   * 设置播放地址处理器
   */
  public void setDataResolver(Downloader resolver) {
    this.dataSourceResolver = resolver;
  }

  public void setIgnoreVideoSize(boolean ignoreVideoSize) {
    this.ignoreVideoSize = ignoreVideoSize;
  }

  /**
   * 设置缓冲卡顿检测的间隔
   */
  public void setProgressInterval(long ms) {
    this.progressIntervalMs = ms;
  }

  // //////////////////////////////////////////////////
  //
  // Player Event Listener
  //
  // //////////////////////////////////////////////////

  @Override public boolean onCompletion(MediaInfo mp) {
    // The completed flag lets start resume with mp.start instead of preparing again.
    completed = true;
    updateKeepScreenOn(false);
    return notifyOnCompletion();
  }

  /**
   * Any value outside 0 to 99 is treated as finished. For example, 40 marks buffering and leaves
   * the timer alone, while -1 or 120 become 100, clear buffering and cancel the timer. At 0 the
   * timer is cancelled and then rescheduled.
   */
  @Override public void onBufferingUpdate(MediaInfo mp, int percent) {
    if (percent >= 0 && percent < 100) {
      buffering = true;
    } else {
      buffering = false;
      percent = 100;
    }

    // remove stall check
    if (percent == 0 || percent == 100) {
      handler.removeCallbacks(stallCheckRunnable);
    }

    if (percent == 0 && progressIntervalMs > 0) {
      // reset stall check timer
      handler.postDelayed(stallCheckRunnable, progressIntervalMs);
    }

    notifyOnBufferingUpdate(percent);
  }

  @Override public void onPrepared(MediaInfo mp) {
    // process seek to
    if (streamMode != 1 && pendingSeekPosition > 0) {
      seekTo(pendingSeekPosition);
      pendingSeekPosition = -1;
    }
    // notify prepared
    notifyonPrepared();
    // reset buffering status
    onBufferingUpdate(mp, 100);
    // restore keep screen on while playing
    updateKeepScreenOn(screenOnWhilePlaying);
  }

  @Override public void onSeekComplete(MediaInfo mp, boolean seekOk) {
    // The seek result is passed on as 1 for success and 0 for failure.
    notifyOnSeekComplete(seekOk ? 1 : 0);
  }

  @Override public void onVideoSizeChanged(MediaInfo mp, int width, int height, int sar_num, int sar_den) {
    final RenderView renderView = this.renderView;
    if (renderView != null) {
      renderView.setVideoSize(width, height);
      if (!ignoreVideoSize) {
        renderView.setVideoSampleAspectRatio(sar_num, sar_den);
      }
    }
    notifyOnVideoSizeChanged(width, height, sar_num, sar_den);
  }

  @Override public boolean onNativeInvoke(int what, Bundle args) {
    return notifyOnNativeInvoked(what, args);
  }

  @Override public void onPlayStateChanged(int newState) {
    notifyOnPlayStateChange(newState);
    // State 0 cancels any pending stall report.
    if (newState == 0) {
      handler.removeCallbacks(stallCheckRunnable);
    }
  }

  @Override public boolean onInfo(MediaInfo mp, int what, int extra) {
    return notifyOnInfo(what, extra);
  }

  /**
   * If a listener handles the error, nothing more is done. Otherwise the position is saved for the
   * next onPrepared, and codes 802 and 807 reset the player and restart it. After the reset, start
   * sees neither completed nor started, so it calls prepareAsync, which reapplies the options; 802
   * first updates them with markReset(1).
   */
  @Override public boolean onError(MediaInfo mp, int what, int extra) {
    if (notifyOnError(what, extra)) {
      return true;
    }

    final MTMediaPlayer player = mediaPlayer;
    if (player != null && streamMode != 1 && player.getCurrentPosition() > 0) {
      pendingSeekPosition = mediaPlayer.getCurrentPosition();
    }

    if (what == 802 || what == 807) {
      if (what == 802) {
        options.markReset(1);
      }
      if (player != null) {
        player.reset();
        start();
      }
    }

    return true;
  }
}

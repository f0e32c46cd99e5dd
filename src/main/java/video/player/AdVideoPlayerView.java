/*
 * Plays an ad video through an MTVideoView and stacks image overlays on top of it: a first-frame
 * picture, a static placeholder, a snapshot of the paused frame and a centered play button.
 * startAutoPlay registers this view as the player's prepared, completion, error, info and seek
 * listener, starts playback and sets the volume to zero; openVideo starts or rewinds, and the
 * callbacks then hide or restore the overlays. Clicks toggle pause and resume only when
 * interactive. Play events are reported off the main thread through AsyncExecutor, and a playback
 * error deletes the local file and queues a new download. The flags prepared, playerInitialized,
 * completed and paused, plus seekPosition, are shared by all callbacks, and setDataSourcePath must
 * run before startAutoPlay or openVideo because both read videoPath.
 */
package video.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.activity.AdActivity;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.utils.VideoUtils;
import com.renvozo.business.ads.core.view.PlayerBaseView;
import com.renvozo.business.ads.core.view.PlayerStateRegistry;
import com.renvozo.business.ads.core.view.VideoBaseLayout;
import com.renvozo.business.ads.meitu.KitRequest;
import com.renvozo.business.ads.meitu.ui.activity.NativeActivity;
import com.renvozo.business.ads.utils.asyn.AsyncExecutor;
import com.renvozo.mtplayer.MediaInfo;
import com.renvozo.mtplayer.widget.MTVideoView;

import ads.analytics.AdAnalytics;

import app.ads.cache.CachedResourceRegistry;
import app.ads.cache.MaterialCacheUtils;

import logging.Logger2;
import app.ads.download.TimeFormatter;

import callback.BackgroundCallback;

import report.AdEventReporter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdVideoPlayerView extends PlayerBaseView implements MediaInfo.OnPreparedListener, MediaInfo.OnCompletionListener, MediaInfo.OnSeekCompleteListener,
    MediaInfo.OnInfoListener, MediaInfo.OnErrorListener {
    /**
     * Gates every debug log in this class.
     */
    private static final boolean DEBUG = Logger2.DEBUG;
    /**
     * Static but reassigned by each constructor when DEBUG is on, so all instances log under the
     * tag of the most recently built one.
     */
    private static String TAG = "PlayerView";
    /**
     * Re-downloaded by onError; replaced through setDateSourceUrl.
     */
    private String resourceUrl;//原始视频url
    private final SyncLoadParams loadParams;
    /**
     * Runs on the main looper and holds this view only weakly, so delayed hide messages still
     * queued do not keep the view reachable.
     */
    private final PlayerHandler handler = new PlayerHandler(Looper.getMainLooper(), this);
    /**
     * Set by the first openVideo call; after that openVideo rewinds instead of starting, and
     * onPrepared starts playback only once it is true.
     */
    private boolean playerInitialized = false;
    private boolean interactive = true;
    /**
     * Saved playback position, divided by 1000 when reported; written on release and reset to 0 on
     * completion, auto start, resume from home and after a seek resumes playback.
     */
    private long seekPosition;
    /**
     * Ensures the completion report is sent once per playthrough; cleared whenever playback is
     * started or reopened.
     */
    private boolean completed = false;
    private String videoPath;
    private String firstFrameUrl;
    /**
     * Returned by isPausedByUser; set by pausePlayback, cleared by resumePlayback and restored
     * across onHostDetached.
     */
    private boolean paused = false;
    /**
     * Set in onPrepared; openVideo calls start only when it is already true.
     */
    private boolean prepared = false;
    private MTVideoView mediaPlayer;
    private ImageView pauseFrameView;
    private final BackgroundCallback playListener;
    private ImageView playButton;
    private ImageView firstFrameView;//第一帧,播放前展示。
    private ImageView staticHolder;

    private final KitRequest adRequest;//广告请求
    private final AdDataBean adData;//广告内容数据
    private VideoBaseLayout.MediaPlayerLifeListener lifeListener;

    /**
     * Reusable RGB_565 buffer for TextureView.getBitmap, allocated lazily once from the first
     * non-zero size seen.
     */
    private Bitmap textureBitmap;
    /**
     * Last captured video frame, shown in pauseFrameView and returned by getCurrentFrame.
     */
    private Bitmap pauseFrameBitmap;
    private final Context appContext;

    /**
     * dateSourceUrl4Image is the first-frame image URL; because initView runs here, the
     * first-frame lookup also happens during construction.
     */
    public AdVideoPlayerView(Context context, AdDataBean adData, KitRequest adRequest, BackgroundCallback listener, String dataSourceUrl, String dateSourceUrl4Image, boolean interactive,
        SyncLoadParams syncLoadParams) {
        super(context);
        if (DEBUG) {
            // Any context that is not an AdActivity is labelled as NativeActivity in the tag.
            String simpleName = context instanceof AdActivity ?
                AdActivity.class.getSimpleName() : NativeActivity.class.getSimpleName();
            TAG = "PlayerView [" + simpleName + "]";
        }
        appContext = context;
        this.adData = adData;
        this.adRequest = adRequest;
        this.playListener = listener;
        this.resourceUrl = dataSourceUrl;
        this.firstFrameUrl = dateSourceUrl4Image;
        this.interactive = interactive;
        this.loadParams = syncLoadParams;
        initView();
    }

    public void initView() {
        if (DEBUG) {
            Logger2.info(TAG, "[PlayerTest] initView");
        }
        LayoutInflater inflater = LayoutInflater.from(appContext);

        // Inflated without attaching so the addView calls below decide the stacking order.
        mediaPlayer =
            (MTVideoView) inflater.inflate(R.layout.mtb_kit_media_video, this, false);
        mediaPlayer.setLayoutMode(2);
        mediaPlayer.setKeepScreenOn(true);//防止屏幕休眠
        staticHolder = (ImageView) inflater.inflate(R.layout.mtb_kit_static_holder, this, false);
        firstFrameView = (ImageView) inflater.inflate(R.layout.mtb_kit_first_frame, this, false);
        pauseFrameView = (ImageView) inflater.inflate(R.layout.mtb_kit_first_frame, this, false);
        // The pause snapshot stays hidden until showPauseFrame is called.
        pauseFrameView.setVisibility(View.INVISIBLE);

        playButton = new ImageView(appContext);
        playButton.setImageResource(R.drawable.mtb_play_sel);
        // These params are used only for the play button, centering it over the video.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        playButton.setVisibility(View.INVISIBLE);

        // 添加player布局
        addView(mediaPlayer);
        // Children stack bottom to top in add order: video, pause frame, static holder, first
        // frame, play button, so the first frame covers the placeholder and both cover the video.
        addView(pauseFrameView);
        addView(staticHolder);
        addView(firstFrameView);
        addView(playButton, layoutParams);

        // Picks the pre-play overlay before any playback starts.
        initFirstFrame2();

        //点击视频则播放与暂停切换。
        if (DEBUG) {
            Logger2.info(TAG, "[PlayerTest] player view setOnClickListener ");
        }
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DEBUG) {
                    Logger2.info(TAG, "[PlayerTest] player view on click");
                }

                // Non-interactive views ignore clicks completely.
                if (!interactive) {
                    return;
                }

                if (isVideoPlaying()) {
                    if (DEBUG) {
                        Logger2.info(TAG, "[PlayerTest]   pause");
                    }
                    pausePlayback();
                } else {
                    if (DEBUG) {
                        Logger2.info(TAG, "[PlayerTest]   resume");
                    }
                    resumePlayback();
                }
            }
        });
    }

    /**
     * Delivers the delayed overlay-hide messages on the main thread: what 102 hides the first
     * frame and placeholder, what 202 hides the pause frame, and nothing runs once the view has
     * been collected.
     */
    private static final class PlayerHandler extends Handler {
        private WeakReference<AdVideoPlayerView> playerRef;

        PlayerHandler(Looper looper, AdVideoPlayerView view) {
            super(looper);
            playerRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (playerRef.get() == null) {
                return;
            }
            AdVideoPlayerView view = playerRef.get();

            switch (msg.what) {
                // 隐藏第一帧
                case 102:
                    if (DEBUG) {
                        Logger2.debug(TAG, "handleMessage() called with: msg = [" + msg + "]");
                    }
                    view.hideFirstFrame2();
                    break;
                // Sent by postHidePauseFrame.
                case 202:
                    view.hidePauseFrame();
                default:
                    break;
            }
        }
    }

    /**
     * Posted 100 ms after a seek completes while playback is completed or registry-paused; it
     * shows the play button and pauses, so a rewound video waits for a tap. Cancelled at the start
     * of every onSeekComplete and in releaseMediaPlayer.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            showPlayButton();
            pausePlayback();
        }
    };

    /**
     * Forwards every info event to lifeListener before acting on it; only what 2 is handled here,
     * hiding the pre-play overlays immediately, and false is always returned.
     */
    @Override
    public boolean onInfo(MediaInfo mp, int what, int extra) {
        if (null != lifeListener) {
            lifeListener.onPlayerInfo(mediaPlayer, what, extra);
        }
        if (DEBUG) {
            Logger2.debug(TAG, "onInfo() called with: iMediaPlayer = [" + mp + "], what = [" + what + "], extra = [" + extra + "]");
        }
        switch (what) {
            case 2:
                hideFirstFrame2();
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Reached either directly from onInfo or 150 ms later through the handler message posted by
     * resumePlayback.
     */
    private void hideFirstFrame2() {
        if (DEBUG) {
            Logger2.debug(TAG, "hideFirstFrame() called");
        }

        staticHolder.setVisibility(INVISIBLE);
        firstFrameView.setVisibility(INVISIBLE);
    }

    /**
     * Both delayed hides use 150 ms; resumePlayback posts both together.
     */
    private void postHideFirstFrame() {
        Message message = Message.obtain();
        message.what = 102;
        handler.sendMessageDelayed(message, 150L);
    }

    private void postHidePauseFrame() {
        Message message = Message.obtain();
        message.what = 202;
        handler.sendMessageDelayed(message, 150L);
    }

    /**
     * Only interactive views toggle the play button; non-interactive ones keep it INVISIBLE as set
     * in initView.
     */
    private void hidePlayButton() {
        if (interactive) {
            playButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Copies the current contents of the first TextureView child of the player into textureBitmap
     * and puts it in pauseFrameView, which stays invisible until showPauseFrame; called from
     * onHostDetached for hosts other than AdActivity.
     */
    private void captureCurrentFrame() {
        if (mediaPlayer != null) {
            int childCount = mediaPlayer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = mediaPlayer.getChildAt(i);
                if (child instanceof TextureView) {
                    // Allocation happens only when no buffer exists yet; failures such as running
                    // out of memory are caught and logged, leaving textureBitmap null.
                    if (null == textureBitmap) {
                        if (child.getWidth() > 0 && child.getHeight() > 0) {
                            try {
                                textureBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.RGB_565);
                            } catch (Throwable e) {
                                if (DEBUG) {
                                    Logger2.debug(TAG, "initCurrentFrame() called Throwable e:" + e.toString());
                                }
                            }
                        }
                    }
                    // A null result clears the pause image instead of keeping an older snapshot.
                    Bitmap bitmap = ((TextureView) child).getBitmap(textureBitmap);
                    if (null != bitmap) {
                        pauseFrameBitmap = bitmap;
                        pauseFrameView.setImageDrawable(new BitmapDrawable(GlobalAdConfig.getApplication().getResources(), pauseFrameBitmap));
                    } else {
                        pauseFrameView.setImageDrawable(null);
                    }
                    // Only the first TextureView child is used.
                    break;
                }
            }
        }
    }

    /**
     * Shows the first-frame image when VideoUtils returns one for firstFrameUrl; otherwise shows
     * the placeholder only if a default frame is available, else neither overlay.
     */
    private void initFirstFrame2() {
        if (DEBUG) {
            Logger2.debug(TAG, "initFirstFrame() called mVideoFirstFrameUrl = [" + firstFrameUrl + "]");
        }
        Bitmap videoFrame = VideoUtils.getFirstFrame2(firstFrameUrl);
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerView] initFirstFrame(): bitmap is null ? " + (videoFrame == null));
        }
        if (videoFrame != null) {
            staticHolder.setVisibility(INVISIBLE);
            firstFrameView.setVisibility(VISIBLE);
            firstFrameView.setImageBitmap(videoFrame);
        } else {
            firstFrameView.setVisibility(INVISIBLE);
            // 第一帧请求失败，则使用默认帧
            Bitmap defaultFrame = VideoUtils.getDefaultFrame();
            if (defaultFrame != null) {
                if (DEBUG) {
                    Logger2.debug(TAG, "[PlayerTest] splash first frame success!");
                }
                staticHolder.setVisibility(VISIBLE);
            } else {
                if (DEBUG) {
                    Logger2.debug(TAG, "[PlayerTest] Splash first frame failure!");
                }
                staticHolder.setVisibility(INVISIBLE);
            }
        }
    }

    private boolean hasMediaPlayer() {
        return mediaPlayer != null;
    }

    /**
     * Saves the position and drops audio focus and any pending hideControlsTask, but leaves the
     * player object alive; detachMediaPlayer releases it.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            seekPosition = mediaPlayer.getCurrentPosition();
            if (DEBUG) {
                Logger2.debug(TAG, "[PlayerTest] release the player resource");
            }

            abandonAudioFocus();
            removeCallbacks(hideControlsTask);
        }
    }

    private void showPlayButton() {
        if (interactive) {
            playButton.setVisibility(VISIBLE);
        }

    }

    /**
     * Needs a non-empty videoPath and a player. The first call marks the player initialized and
     * starts it only if already prepared, otherwise onPrepared starts it. Later calls pause,
     * restore the first-frame overlay, reapply layout and seek to 0, and onSeekComplete then
     * resumes or shows the play button. Both branches notify lifeListener.
     */
    private void openVideo() {
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] openVideo");
        }

        if (!TextUtils.isEmpty(videoPath) && mediaPlayer != null) {
            completed = false;
            if (!playerInitialized) {
                playerInitialized = true;
                try {
                    if (DEBUG) {
                        Logger2.debug(TAG, "startPlayVideo() called mNormalAdPreparePlay: " + prepared);
                    }
                    // 开播走起
                    if (prepared) {
                        mediaPlayer.start();
                    }
                } catch (Throwable e) {
                    if (DEBUG) {
                        Logger2.error(TAG, "[PlayerTest] Unable to open mVideoPath: " + videoPath + ", e: " + e.toString());
                    }
                }
            } else {
                if (DEBUG) {
                    Logger2.debug(TAG, "[PlayerTest] reset the player view, seek to 0");
                }
                if (mediaPlayer.isPlaying()) {
                    if (DEBUG) {
                        Logger2.debug(TAG, "[PlayerTest] startPlayVideo mtVideoView.isPlaying()");
                    }
                    mediaPlayer.pause();
                }
                // The overlay is restored before the seek and is hidden again by onInfo what 2 or
                // by the next resumePlayback.
                showFirstFrame();
                configureVideoLayout();
                // 跳转到第0秒
                mediaPlayer.seekTo(0);
            }
            if (lifeListener != null) {
                lifeListener.onPlayerCreated(mediaPlayer);
            }
        } else {
            if (DEBUG) {
                Logger2.debug(TAG, "[PlayerTest] mVideoPath null");
            }
        }
    }

    private void abandonAudioFocus() {
        // Passes a null listener and uses the application context's AudioManager.
        final AudioManager am = (AudioManager) appContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.abandonAudioFocus(null);
        }
    }

    @Override
    public void configureVideoLayout() {
        if (mediaPlayer != null && appContext != null) {
            mediaPlayer.setAspectRatioType(appContext, 1);
            mediaPlayer.setDisplaySize(mediaPlayer.getWidth(), mediaPlayer.getHeight());
            mediaPlayer.setLayoutMode(2);
        }
    }

    @Override
    public void onPrepared(MediaInfo mp) {
        if (DEBUG) {
            Logger2.debug(TAG, "onPrepared() called with: mp = [" + mp + "]");
        }

        if (playListener != null) {
            playListener.onVideoPrepared();
        }
        hidePlayButton();
        prepared = true;

        if (DEBUG) {
            Logger2.debug(TAG, "onPrepared() called mInitialized: " + playerInitialized);
        }
        if (playerInitialized) {
            mediaPlayer.start();
            return;
        }
    }

    @Override
    public boolean onCompletion(final MediaInfo mp) {
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] onCompletion");
        }
        seekPosition = 0;
        if (!completed) {
            completed = true;
            AsyncExecutor.execute(TAG, new Runnable() {
                @Override
                public void run() {
                    if (adRequest != null && mp != null) {
                        long duration = mp.getDuration();
                        Map<String, String> map = new HashMap<>(4);
                        map.put("time", TimeFormatter.format(duration / 1000.0));
                        AdEventReporter.reportEvent("playvideo", "2", adData, adRequest, map, adRequest.getAdPositionId(), loadParams);
                    }
                }
            });
        }
        if (interactive && mediaPlayer != null) {
            if (DEBUG) {
                Logger2.debug(TAG, "[PlayerTest] Go back to start, seek 0");
            }
            mediaPlayer.seekTo(0);
        }
        return false;
    }

    @Override
    public void onSeekComplete(MediaInfo iMediaPlayer, boolean success) {
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] onSeekComplete, pos:" + iMediaPlayer.getCurrentPosition());
        }
        removeCallbacks(hideControlsTask);
        if (completed || PlayerStateRegistry.getInstance().getState(String.valueOf(hashCode())).isPaused()) {
            postDelayed(hideControlsTask, 100);
            if (DEBUG) {
                Logger2.debug(TAG, "[PlayerTest] Show Player after 500 mills");
            }
        } else {
            resumePlayback();
            seekPosition = 0;
            if (DEBUG) {
                Logger2.debug(TAG, "[PlayerTest] onSeekComplete resume at pos:" + iMediaPlayer.getCurrentPosition());
            }
        }
    }

    @Override
    public boolean onError(MediaInfo mp, int framework_err, int impl_err) {
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] onError request = " + adRequest);
        }
        AdAnalytics.logAdFailed2(loadParams, 41003);
        //视频删除策略
        if (!TextUtils.isEmpty(videoPath)) {
            File file = new File(videoPath);
            file.delete();
        }
        //重新下载资源项
        if (!TextUtils.isEmpty(resourceUrl)) {
            if (DEBUG) {
                Logger2.debug(TAG, "[PlayerTest] onError  播放失败  mResourceUrl:" + resourceUrl);
            }
            ArrayList<String> resourceUrlList = new ArrayList<>();
            resourceUrlList.add(resourceUrl);
            resourceUrlList.add(firstFrameUrl);
            // The first-frame URL is marked in the cache registry before the download is queued.
            CachedResourceRegistry.markCached(firstFrameUrl);
            final String lruType = (null != loadParams) ? loadParams.getLruType() : "default";
            MaterialCacheUtils.downloadNativeMaterial2(resourceUrlList, lruType);
        }

        return false;
    }

    @Override
    public boolean isPausedByUser() {
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest][PlayerActivityWatchDog] the player paused ? " + paused);
        }

        return paused;
    }

    @Override
    public void logVideoPlay() {
        if (DEBUG) {
            Logger2.info(TAG, "[PlayerTest] logVideoPlay in mMtbAdRequest = [ " + adRequest + "], mtVideoView = [" + mediaPlayer + "], isCompleted = [" + completed + "]");
        }
        if (adRequest != null) {
            final long lTime = seekPosition;
            final Map<String, String> map = new HashMap<>(4);
            if (DEBUG) {
                Logger2.info(TAG, "[PlayerTest] logVideoPlay in lTime = [" + lTime + "]");
            }
            if (0 != lTime && !completed) {
                map.put("time", TimeFormatter.format((double) lTime / 1000));
                AsyncExecutor.execute(TAG, new Runnable() {
                    @Override
                    public void run() {
                        AdEventReporter.reportEvent("playvideo", "2", adData, adRequest, map, adRequest.getAdPositionId(), loadParams);
                    }
                });
            }
        }
    }

    @Override
    public void onHostDetached() {
        boolean wasPaused = paused;
        pausePlayback();
        releaseMediaPlayer();
        paused = wasPaused;
        // Frames are captured only for hosts other than AdActivity.
        if (getContext() != null && !(getContext() instanceof AdActivity)) {
            captureCurrentFrame();
        }
    }

    public boolean isVideoPlaying() {
        // An exception from isPlaying is logged and counted as not playing.
        if (!hasMediaPlayer()) {
            return false;
        }
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] isPlaying");
        }
        try {
            return mediaPlayer.isPlaying();
        } catch (Exception e) {
            Logger2.printStackTrace(e);
            return false;
        }
    }

    /**
     * Notifies lifeListener before releasing, then drops the player; afterwards the methods
     * guarded by hasMediaPlayer do nothing and getSeekPos returns the saved seekPosition.
     */
    private void detachMediaPlayer() {
        if (mediaPlayer != null) {
            if (lifeListener != null) {
                lifeListener.onPlayerDestroyed(mediaPlayer);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void pausePlayback() {
        if (!hasMediaPlayer()) {
            return;
        }
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] pause");
        }
        if (isVideoPlaying()) {
            showPlayButton();
            mediaPlayer.pause();
        }
        paused = true;
    }

    @Override
    public void releasePlayer() {
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] release");
        }
        releaseMediaPlayer();
        detachMediaPlayer();
    }

    @Override
    public void releaseView() {
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] releasePlayerView");
        }
        releasePlayer();
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] onPlayerDisappear mSeekPos : " + seekPosition);
        }
    }

    @Override
    public Bitmap getCurrentFrame() {
        if (DEBUG) {
            Logger2.debug(TAG, "getCurrentFrame() called mPauseFrame: " + (pauseFrameBitmap != null ? pauseFrameBitmap.getByteCount() : -1));
        }
        return pauseFrameBitmap;
    }

    public MTVideoView getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public long getSeekPos() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return seekPosition;
        }
    }

    @Override
    public void restartPlayer() {
        if (playerInitialized) {
            if (DEBUG) {
                Logger2.debug(TAG, "[PlayerTest] restartPlayer restart the player");
            }
            resumeFromHome();
        }
    }

    @Override
    public void resumePlayback() {
        if (!hasMediaPlayer()) {
            return;
        }
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] resume");
        }
        hidePlayButton();
        postHideFirstFrame();
        postHidePauseFrame();

        if (!isVideoPlaying()) {
            completed = false;
            if (DEBUG) {
                Logger2.debug(TAG, "[PlayerTest] not playing,start");
            }
            mediaPlayer.start();
        }
        paused = false;
    }

    @Override
    public void showPauseFrame() {
        if (pauseFrameView != null) {
            pauseFrameView.setVisibility(VISIBLE);
        }
    }

    public void hidePauseFrame() {
        if (pauseFrameView != null) {
            pauseFrameView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void showFirstFrame() {
        boolean hasFirstFrame = firstFrameView.getDrawable() != null;
        if (DEBUG) {
            Logger2.debug(TAG, "showFirstFrame hasFirstFrame == " + hasFirstFrame);
        }
        if (hasFirstFrame) {
            firstFrameView.setVisibility(VISIBLE);
            staticHolder.setVisibility(INVISIBLE);
        } else {
            firstFrameView.setVisibility(INVISIBLE);
            staticHolder.setVisibility(VISIBLE);
        }
    }

    @Override
    public void resumeFromHome() {
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] start begin");
        }

        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] Normal come back from home");
        }

        seekPosition = 0;
        completed = false;
        hidePlayButton();
        openVideo();

    }

    @Override
    public void startAutoPlay() {
        if (DEBUG) {
            Logger2.debug(TAG, "startAuto() called");
        }

        seekPosition = 0;
        completed = false;
        hidePlayButton();

        try {
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setVideoPath(videoPath);

            mediaPlayer.setAutoPlay(false);
            if (DEBUG) {
                Logger2.debug(TAG, "[PlayerTest] start to play the video.");
            }
            mediaPlayer.start();

            mediaPlayer.setAudioVolume(0.0f);
            if (DEBUG) {
                Logger2.debug(TAG, "[PlayerTest] mMediaPlayer startPlayVideo");
            }
        } catch (Exception e) {
            Logger2.printStackTrace(e);
            if (DEBUG) {
                Logger2.error(TAG, "[PlayerTest] Unable to open content: " + videoPath);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mediaPlayer != null) {
            if (null == textureBitmap) {
                if (w > 0 && h > 0) {
                    try {
                        textureBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    } catch (Throwable e) {
                        if (DEBUG) {
                            Logger2.debug(TAG, "onSizeChanged() called Throwable e:" + e.toString());
                        }
                    }
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (DEBUG) {
                        Logger2.debug(TAG, "[PlayerTest] video width = " + w + ", height = " + h);
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.setDisplaySize(w, h);
                        mediaPlayer.onVideoSizeChanged(null, w, h, 0, 0);
                        mediaPlayer.setLayoutMode(2);
                    }
                }
            });
        }
    }

    @Override
    public void setDataSourcePath(@NonNull String path) {
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] setDataSourcePath  path:" + path);
        }
        videoPath = path;
    }

    @Override
    public void setDateSourceUrl(@NonNull String path) {
        if (DEBUG) {
            Logger2.debug(TAG, "[PlayerTest] setDateSourceUrl  path:" + path);
        }
        resourceUrl = path;
    }

    @Override
    public void setMediaPlayerLifeListener(VideoBaseLayout.MediaPlayerLifeListener listener) {
        lifeListener = listener;
        if (lifeListener != null) {
            lifeListener.onPlayerCreated(mediaPlayer);
        }
    }
}

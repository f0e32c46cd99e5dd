/*
 * Turns one still photo into a looping, editable video preview and drives it through two paths:
 * drawn strokes, where play() adds a fluid effect, and templates, where applyMagicEntity() reads
 * template configs and hands staged work to a worker thread. initEditor() must run first. Until
 * face detection finishes and the renderer returns a cover bitmap, most public calls return early
 * because initialized is false. Template work passes through numbered messages on workerHandler:
 * message 6 adds the effect, messages 1, 2, 3, 4 and 7 build masks, fills or pixel images, and
 * message 5 picks the background music and starts the editor. Shared state is currentEntity with
 * pendingEntity as its rollback target, the volatile playState that gates progress handling,
 * bgMusicInfo, and photoInfo, whose duration of 1 marks the idle video-track case.
 */
package com.renvozo.meitupic.modularembellish.magicphoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.media.model.BgMusicInfo;
import com.renvozo.library.media.model.MVSaveInfo;
import com.renvozo.library.media.model.PlayViewInfo;
import com.renvozo.library.media.model.SubtitleInfo;
import com.renvozo.library.media.model.mv.BaseMVInfo;
import com.renvozo.library.media.model.mv.MVInfo;
import com.renvozo.library.media.model.mv.VideoMetadata;
import com.renvozo.library.media.model.startegy.PlayerStrategyInfo;
import com.renvozo.library.uxkit.dialog.SecureAlertDialog;
import com.renvozo.media.mtmvcore.MTMVConfig;
import com.renvozo.media.mtmvcore.MTMVTimeLine;
import com.renvozo.meitupic.meltenor.core.entities.MagicPhotoEntity;
import com.renvozo.meitupic.meltenor.core.utils.ARFeatureSwitch;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.modularembellish.MvMagicPhoto.MvMagicPhotoRenderer;
import com.renvozo.meitupic.modularembellish.MvMagicPhoto.PhotoInfo;
import com.renvozo.meitupic.modularembellish.MvMagicPhoto.PointPairHolder;
import com.renvozo.meitupic.modularembellish.MvMagicPhoto.TimeRangeListener;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.zalvaria.ModelDownloadDialog;
import com.renvozo.meitupic.modularembellish.commen.DistinguishHelper;
import com.renvozo.mtmvcore.application.MTMVCoreApplication;
import com.renvozo.music.MusicDetailPanel;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.music.MusicSelectFragment;
import com.renvozo.music.PlaybackReporter;
import com.renvozo.parse.FilterData;
import com.renvozo.parse.FilterDataHelper;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ActivityUtils;
import com.renvozo.util.AudioFocusHelper;
import com.renvozo.util.MagicPhotoCloudDialog;
import com.renvozo.util.ViewAnimUtils;

import app.async.BackgroundExecutor;
import app.bitmap.BitmapUtil;
import filter.config.FilterConfig;
import filter.config.FilterConfigParser;
import logo2.LogoHelper;
import app.media.timeline2.AbsTimeLineFactory;
import app.media.timeline2.BaseTimeLineEditor;
import app.media.timeline2.MVEditor;
import media.info.MvSaveInfoFactory;
import media.info.PlayViewInfoFactory;
import media.info.PlayerStrategyInfoFactory;
import eh.ApplicationListener;
import eh.AudioSourceConfig;
import player.EffectSourceConfig;
import app.player.listener.OnPlayerPlayListener;
import app.player.dispatch.MVPlayer;
import app.media.timeline.DefaultTimeline;
import utils.NetworkUtils;
import toast.ToastUtil;
import videoeditor2.BitrateCalculator;
import videoeditor2.PlayerWatermarkController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Must be registered as an observer of a Lifecycle so that onStop and onDestroy run. onDestroy is
 * the only place the worker HandlerThread started in the constructor is quit.
 */
public class VideoHelper implements LifecycleObserver {

    private static final String TAG = "MagicPhotoVideoHelper";

    /**
     * Static, so the answer to the cloud agreement dialog outlives any one helper. It is null
     * until the user answers, then TRUE or FALSE. The no-face branch of onEffectAdded only shows
     * its dialog while this is still null.
     */
    private static Boolean sDownloadConfirmed;

    /**
     * Chooses the template path over the stroke path. applyMagicEntity and applyNextPendingEntity
     * only run applySmartTemplateInternal when it is set, and getCurrentMusicId and
     * getCurrentMusicStartTime only consult currentEntity's music when it is set.
     */
    boolean smartTab;
    final ImageView coverView;
    final PlayViewInfo playView;
    /**
     * The photo handed to the constructor. It feeds face detection, the renderer's source image,
     * and every body-mask, inpaint and mosaic request made by the worker.
     */
    Bitmap sourceBitmap;
    private String sourcePath;
    private BgMusicInfo bgMusicInfo;
    @NonNull
    private PhotoInfo photoInfo;
    private final Activity activity;
    private final MusicSelectFragment musicController;
    /**
     * Set when music is picked on the smart tab, and cleared when a template is applied from
     * applyMagicEntity. Message 5 reads it together with shouldRefreshEffect to decide whether a
     * picked track overrides the template's own music.
     */
    boolean musicApplied = false;

    /**
     * Volatile because it is written both from UI-facing calls and from paths posted to other
     * threads. The value 0 means idle or playing. Any positive value makes isProcessing true,
     * which blocks progress callbacks, hideCoverView and the playing check. The shown code sets it
     * to 4, 5, 6, 7, 8, 9 or 10.
     */
    private volatile int playState;

    /**
     * Player position captured by saveProgress or syncMusicProgress. recordProgress hands it to
     * progressTracker, so callers save first and record second.
     */
    private long lastPlaybackPosition;
    @IntRange(from = 0L, to = 100L)
    private int musicVolume = 30;
    /**
     * Three states, consumed once by message 5. TRUE means use pickedMusic for the template, FALSE
     * means no music, and null means follow the template's own music rules. Message 5 resets it to
     * null after use.
     */
    private Boolean sameEffectMusicFlag = null;
    private PlaybackReporter progressTracker = new PlaybackReporter(2);

    private BuiltInMaterialManager templateHelper;

    private final PlayerStrategyInfo playerStrategy;
    private MVEditor mvEditor;
    private final int sourceHeight;
    private final int sourceWidth;

    /**
     * The last stroke list passed to applyEffectItems. switchTab replays it when returning to the
     * stroke tab.
     */
    private ArrayList<DaubAction> effectItems;
    /**
     * Tracks whether strokes are currently on the renderer. play() uses the change from false to
     * true to force a full refresh, and the change back to false to tear the effect down.
     */
    private boolean effectItemsApplied;

    private AudioFocusHelper screenKeeper = null;

    private final OnPlayerPlayListener videoSourceConfig;
    private final EffectSourceConfig effectSourceConfig;
    private final AudioSourceConfig audioSourceConfig;
    private final ApplicationListener editEventListener;
    @Nullable
    private MagicPhotoEntity currentEntity;
    /**
     * The template that was current before the latest applyMagicEntity. applyNextPendingEntity
     * restores it when a download, agreement, network or mask step fails. When it is null, the
     * restore falls back to restoreOriginalBitmap.
     */
    private MagicPhotoEntity pendingEntity;

    @NonNull
    private MvMagicPhotoRenderer magicPhotoEngine;
    private final MaskListener maskListener;
    /**
     * Holds body masks, the background fill and the mosaic bitmap, so that repeated template
     * applications skip the network requests in messages 1, 4 and 7.
     */
    final MagicPhotoCache maskCache;

    /**
     * Built with the screen width from MachineTypeUtil. It produces the resized canvas bitmap and
     * path that applyCanvasChange swaps into photoInfo.
     */
    private final MagicPhotoSizeCache canvasScaler;
    private final HandlerThread workerThread;
    private final Handler workerHandler;

    /**
     * Volatile step marker written through setStage. The shown code stores 1 after a music pick, 2
     * when message 5 starts playback, and 4 after a stroke effect is set up.
     */
    private volatile int stage;
    private final StateListener stateListener;
    private ModelDownloadDialog downloadDialog;
    @Nullable
    private SubtitleInfo subtitleInfo;

    /**
     * True once the fluid effect has finished loading through onEffectsReady. Until then
     * applyEffectItems reloads the effect instead of only updating points. Template switches and
     * resets set it back to false.
     */
    private boolean effectsReady;
    private boolean hasEffectItems;
    /**
     * False when a template is applied from applyMagicEntity or applyNextPendingEntity, and true
     * when switchTab reapplies one. Message 5 passes its negation to onMusicApplied and uses it,
     * together with musicApplied, to keep a user-picked track.
     */
    boolean shouldRefreshEffect = true;

    /**
     * Cover returned by the renderer after setSourceImage. It is shown in coverView whenever the
     * preview is reset, the tab switches or the first template is applied.
     */
    private Bitmap coverBitmap;
    private boolean initialized;
    @Nullable
    private MTFaceData faceData;
    @NonNull
    private ArrayList<ArrayList<PointPairHolder>> maskLists = new ArrayList<>();
    private MusicItemEntity pickedMusic;

    public VideoHelper(
            @NonNull ViewGroup playContainer,
            @NonNull ImageView coverImageView,
            @NonNull String photoPath,
            @NonNull Bitmap cover,
            @NonNull MagicPhotoCache maskCache,
            @NonNull Activity activity,
            @NonNull MusicSelectFragment musicEffectControl,
            @NonNull OnPlayerPlayListener videoSourceConfig,
            @NonNull TimeRangeListener timeRangeListener,
            @NonNull EffectSourceConfig effectSourceConfig,
            @NonNull AudioSourceConfig audioSourceConfig,
            @NonNull MaskListener maskListener,
            @NonNull StateListener stateListener
    ) {
        // The play view is created inside the given container and configured before createMvEditor
        // passes it to the builder.
        playView = PlayViewInfoFactory.createPlayViewInfo(playContainer);
        playView.setBackgroundColor(Color.BLACK);
        playView.setUseImmersiveMode(true);
        playView.setHideNavigationBar(true);
        playView.setPlayViewType(1);
        coverView = coverImageView;
        // Width and height come from the cover bitmap. createMvEditor uses them for the first
        // metadata entry and for the save size.
        sourceWidth = cover.getWidth();
        sourceHeight = cover.getHeight();
        playerStrategy = PlayerStrategyInfoFactory.createPlayerStrategyInfo();
        // Looping playback is why onPlaybackProgress sees trimIn equal to trimOut and seeks back
        // to 0 to count another loop.
        playerStrategy.setLooping(true);
        playerStrategy.setIsNeedFirstFrameBitmap(true);
        playerStrategy.setSavedAutoPrepared(true);
        this.activity = activity;
        sourceBitmap = cover;
        sourcePath = photoPath;
        musicController = musicEffectControl;
        this.videoSourceConfig = videoSourceConfig;
        this.effectSourceConfig = effectSourceConfig;
        this.audioSourceConfig = audioSourceConfig;
        this.maskListener = maskListener;
        this.stateListener = stateListener;
        // When the native application is destroyed the renderer is released. The event callback
        // ignores other events.
        editEventListener = new ApplicationListener() {
            @Override
            public void onApplicationDestroyed() {
                magicPhotoEngine.release();
            }

            @Override
            public void onApplicationEvent() {}
        };

        templateHelper = new BuiltInMaterialManager();
        magicPhotoEngine = new MvMagicPhotoRenderer();
        // Every renderer progress tick is routed through onPlaybackProgress, which forwards it
        // only while the player is neither saving nor processing.
        magicPhotoEngine.setProgressListener((progress, adjustedProgress) -> onPlaybackProgress(timeRangeListener, progress, adjustedProgress));
        this.maskCache = maskCache;
        canvasScaler = new MagicPhotoSizeCache((int) MachineTypeUtil.getSize().width);
        photoInfo = new PhotoInfo();
        photoInfo.setPath(photoPath);
        photoInfo.setTrackType(PhotoInfo.TrackType.TT_VIDEO);
        photoInfo.setThumbnail(cover);
        // A duration of 1 marks the idle case. Until a template or stroke effect sets a real
        // length, isVideoTrack is true and finishPreview, stopPlayback and resumePlayback do
        // nothing.
        photoInfo.setDuration(1L);
        // The thread starts here, not in initEditor, so onDestroy quits it even when
        // initialization never finished.
        workerThread = new HandlerThread("MagicPhotoVideoHelper");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), new MessageHandler());
        screenKeeper = new AudioFocusHelper(activity);
    }

    @NonNull
    public PhotoInfo getPhotoInfo() {
        return photoInfo;
    }

    /**
     * Returns true when the template asks for a resized canvas. It also resets photoInfo's
     * duration from the renderer's beauty intensity in every case. Passing nulls, as the stroke
     * path does, always takes the else branch and restores the source bitmap and path.
     */
    private boolean applyCanvasChange(String needChangeCanvas, String canvasWhRate) {
        // The float is cast to long before multiplying, so a value of 8.5 gives 8000, not 8500.
        long videoTime = (long) magicPhotoEngine.getBeautyIntensity() * 1000L;
        photoInfo.setDuration(videoTime);
        boolean result;
        // Example: needChangeCanvas "1" with canvasWhRate "3,4" resizes to 3 by 4. Needing "0", an
        // empty string, or a rate with no comma takes the else branch. A non-numeric
        // needChangeCanvas, or non-numeric parts of the rate, throws NumberFormatException.
        if (!TextUtils.isEmpty(needChangeCanvas) && Integer.parseInt(needChangeCanvas) != 0
                && !TextUtils.isEmpty(canvasWhRate) && canvasWhRate.split(",").length >= 2
        ) {
            result = true;
            String[] hw = canvasWhRate.split(",");
            PugLog.recordLevel1(TAG, "handlePhotoInfoWithCanvasChange: w=" + hw[0] + " h=" + hw[1]);
            canvasScaler.setSourceSize(Integer.parseInt(hw[0]), Integer.parseInt(hw[1]));
            magicPhotoEngine.setUseSourceBitmap(true);
            photoInfo.setThumbnail(canvasScaler.getOrCreateBitmap());
            photoInfo.setPath(canvasScaler.getPath());
        } else {
            result = false;
            PugLog.recordLevel1(TAG, "handlePhotoInfoWithCanvasChange: no needChangeCanvas");
            magicPhotoEngine.setUseSourceBitmap(false);
            photoInfo.setThumbnail(sourceBitmap);
            photoInfo.setPath(sourcePath);
        }
        return result;
    }

    /**
     * Does nothing before createMvEditor has run or while the editor has no player view. The
     * volume is applied with a 0 ms fade.
     */
    public void setPlaybackVolume(@FloatRange(from = 0.0, to = 1.0) float volume) {
        MVEditor editor = mvEditor;
        if (editor != null && editor.getPlayerView() != null) {
            mvEditor.getPlayerView().setBgMusicVolume(volume, 0L);
        }
    }

    public MusicItemEntity getPickedMusic() {
        return pickedMusic;
    }

    /**
     * faceData is only kept when detection found at least one face, so this means one or more
     * faces.
     */
    public boolean hasFaces() {
        return faceData != null;
    }

    public boolean hasBgMusic() {
        return bgMusicInfo != null;
    }

    /**
     * Sets playState to 10 so isProcessing stays true during setup. It then builds the editor and
     * initializes the renderer with it. Face detection and the cover setup only run once the
     * renderer reports its GL context is ready, and the callback fires from onCoverBitmapReady
     * after that.
     */
    @MainThread
    public void initEditor(@NonNull final SuccessCallback callback) {
        playState = 10;
        MTMVCoreApplication.getInstance().attemptInitAllResource();
        mvEditor = createMvEditor();
        magicPhotoEngine.initialize(mvEditor, activity.getApplicationContext(), ARFeatureSwitch.isArEnabled());
        magicPhotoEngine.onGlReady(() -> detectFaces(callback));
    }

    /**
     * True while photoInfo's duration is still the placeholder 1 set in the constructor. Template
     * and stroke setup overwrite it with milliseconds.
     */
    public boolean isVideoTrack() {
        return photoInfo.getDuration() == 1L;
    }

    public boolean isProcessing() {
        return playState > 0;
    }

    public boolean isState(int playState) {
        return this.playState == playState;
    }

    /**
     * Returns true if any argument equals the current playState. It returns false for no
     * arguments.
     */
    public boolean isAnyState(int... playState) {
        for (int state : playState) {
            if (state == this.playState) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checked in this order so that mvEditor is not touched in the idle or processing cases.
     */
    public boolean isPlayingVideo() {
        return !isVideoTrack() && !isProcessing() && mvEditor.getPlayerControl() != null && mvEditor.getPlayerControl().isPlaying();
    }

    /**
     * Uses cached contours if present. Otherwise it sends message 1 with the detect-only flag, so
     * the worker fetches body masks without starting an effect. The contours come back through
     * onDetectorResult and storeMaskLists, which notifies maskListener.
     */
    public void requestMaskLists() {
        if (!initialized) {
            return;
        }
        if (maskLists.isEmpty()) {
            Message msg = Message.obtain();
            msg.what = 1;
            Bundle data = new Bundle();
            data.putBoolean("IsGetBodyProtectedPoints", true);
            msg.setData(data);
            workerHandler.sendMessage(msg);
        } else {
            maskListener.onMaskListsChanged(maskLists);
        }
    }

    /**
     * Stops the player, then lets the renderer prepare. Its callback, syncMvSize, applies any size
     * change and starts the editor again.
     */
    public void refreshEditor() {
        resetEditor();
        magicPhotoEngine.prepareSave(this::syncMvSize);
    }

    @Nullable
    public MagicPhotoEntity getCurrentEntity() {
        return currentEntity;
    }

    /**
     * Passing null removes background music. Otherwise the track is rebuilt from the entity's
     * download path and start time. Progress is saved and recorded before the switch, so the old
     * track's play time is reported first.
     */
    public void setPickedMusic(@Nullable MusicItemEntity pickedMusicEntity) {
        if (!initialized) {
            return;
        }
        saveProgress();
        recordProgress();
        pickedMusic = pickedMusicEntity;
        if (pickedMusicEntity == null) {
            bgMusicInfo = null;
        } else {
            if (smartTab) {
                musicApplied = true;
            }
            bgMusicInfo = buildBgMusic(pickedMusicEntity);
            // The entity volume is 0 to 100, so 30 becomes 0.3. This runs before setBgMusic, while
            // the old player view may still be in place.
            setPlaybackVolume(pickedMusic.getMusicVolume() / 100.0F);
        }
        mvEditor.setBgMusic(bgMusicInfo);
        setStage(1);
        refreshEditor();
    }

    /**
     * Looks up the entity matching the current music id so progressTracker reports against the
     * right track. It is skipped without background music because getCurrentMusicId reads
     * bgMusicInfo without a null check.
     */
    public void refreshMusicProgress() {
        if (hasBgMusic() && musicController != null) {
            long musicId = getCurrentMusicId();
            syncMusicProgress(musicController.getMusicEntity(musicId));
        }
    }

    /**
     * Both refresh helpers only call refreshEditor. They are posted through
     * BackgroundExecutor.execute from onEffectsReady and applyEffectItems.
     */
    private void refreshPreview() {
        refreshEditor();
    }

    private void refreshPreviewDelayed() {
        refreshEditor();
    }

    /**
     * Returns whether any stroke is visible. The first visible stroke after none sets playState 8
     * and forces a full refresh. Later strokes only move points once the effect is loaded.
     * Removing every stroke clears the renderer, empties the fluid points and pauses playback.
     */
    public boolean play(@NonNull ArrayList<DaubAction> items) {
        if (!initialized) {
            return false;
        }
        boolean hasStroke = hasEffectItems = DaubAction.hasVisibleStroke(items);
        if (hasStroke) {
            boolean needTransition = !effectItemsApplied;
            if (needTransition) {
                playState = 8;
            }
            effectItemsApplied = true;
            applyEffectItems(items, needTransition);
        } else if (effectItemsApplied) {
            effectItemsApplied = false;
            magicPhotoEngine.resetBeautyTrack();
            magicPhotoEngine.clearEffect();
            effectsReady = false;
            magicPhotoEngine.setFluidPoints(new ArrayList<>());
            if (isPlayingVideo()) {
                pauseWithType(8);
            }
        }
        return hasStroke;
    }

    /**
     * Rendering is paused even without a player control, but playState is only changed, and
     * position only saved, when the control exists.
     */
    public void pauseWithType(int pauseOperation) {
        magicPhotoEngine.pauseRendering();
        if (mvEditor.getPlayerControl() != null) {
            saveProgress();
            mvEditor.getPlayerControl().pause();
            playState = pauseOperation;
        }
    }

    /**
     * pickedMusic is stored before play so that the refresh inside applyEffectItems or
     * onEffectsReady builds background music from this entity.
     */
    public void playWithMusic(@NonNull ArrayList<DaubAction> items, @NonNull MusicItemEntity musicEntity) {
        if (!initialized) {
            return;
        }
        pickedMusic = musicEntity;
        play(items);
    }

    /**
     * Skipped in the idle video-track case. The player restarts, but playState only drops to 0,
     * and music progress is only refreshed, when the player is not saving. The screen keeper's
     * focus is requested in every case that passes the first check.
     */
    public void finishPreview() {
        if (isVideoTrack()) {
            return;
        }
        if (mvEditor.getPlayerControl() != null) {
            mvEditor.getPlayerControl().start();
            magicPhotoEngine.enableRendering();
            if (!mvEditor.getPlayerControl().isSaving()) {
                playState = 0;
                refreshMusicProgress();
            }
        }
        if (screenKeeper != null) {
            screenKeeper.requestFocus(true);
        }
    }

    /**
     * With the fluid effect loaded, it updates intensity and points in place. A forced refresh
     * also resets the clip to the renderer's intensity times 1000, rebuilds or clears music,
     * restores the source canvas and updates metadata. When the effect is not loaded, it clears
     * the renderer and adds the fluid filter, and onEffectsReady later performs the same refresh.
     */
    private void applyEffectItems(@NonNull ArrayList<DaubAction> items, boolean forceRefresh) {
        effectItems = items;
        ArrayList points = DaubAction.convertToPixelPoints(items);
        if (effectsReady) {
            magicPhotoEngine.setFluidIntensity(musicVolume);
            magicPhotoEngine.setFluidPoints(points);
            if (forceRefresh) {
                magicPhotoEngine.setBeautyIntensity(10.0F);
                // After setBeautyIntensity(10.0F), the duration becomes 10 times 1000, or 10000.
                photoInfo.setDuration((long) (magicPhotoEngine.getBeautyIntensity() * 1000.0F));
                if (pickedMusic == null) {
                    bgMusicInfo = null;
                    // With no picked track the music panel is stopped. With one, the track is
                    // loaded into the panel so its UI matches bgMusicInfo.
                    BackgroundExecutor.execute(musicController::stopAndShow);
                } else {
                    bgMusicInfo = buildBgMusic(pickedMusic);
                    BackgroundExecutor.execute(this::applyPickedMusicDelayed);
                }
                mvEditor.setBgMusic(bgMusicInfo);
                // Null arguments always restore the source bitmap and path, so a stroke effect
                // never keeps a template's resized canvas.
                applyCanvasChange(null, null);
                updateMvMetadata();
                setStage(4);
                BackgroundExecutor.execute(this::refreshPreviewDelayed);
            }
        } else {
            // resetBeautyTrack and clearEffect remove any template effect before the fluid filter
            // is added. effectsReady stays false until the addEffect callback runs.
            magicPhotoEngine.setBeautyIntensity(10.0F);
            photoInfo.setDuration((long) (magicPhotoEngine.getBeautyIntensity() * 1000.0F));
            magicPhotoEngine.resetBeautyTrack();
            magicPhotoEngine.clearEffect();
            effectsReady = false;
            String fluidPath = templateHelper.getFluidFilterConfigPath();
            magicPhotoEngine.addEffect(fluidPath, () -> onEffectsReady(points));
        }
    }

    /**
     * Out-of-range values are clamped, so -5 becomes 0 and 120 becomes 100. While processing,
     * resumePlayback reprepares the player and sets playState back to 0.
     */
    public void setSpeed(@IntRange(from = 0L, to = 100L) int volume) {
        if (!initialized) {
            return;
        }
        musicVolume = volume;
        if (musicVolume < 0) {
            musicVolume = 0;
        }
        if (musicVolume > 100) {
            musicVolume = 100;
        }
        magicPhotoEngine.setFluidIntensity(musicVolume);
        if (isProcessing()) {
            resumePlayback();
        }
    }

    /**
     * Skipped in the idle video-track case. prepare(false) is called on the player, and playState
     * becomes 0 even when no player control exists.
     */
    @SuppressLint("RestrictedApi")
    public void stopPlayback() {
        if (isVideoTrack()) {
            return;
        }
        if (mvEditor.getPlayerControl() != null) {
            mvEditor.getPlayerControl().prepare(false);
        }
        playState = 0;
    }

    /**
     * The previous template moves to pendingEntity so failures can roll back to it. Playback
     * pauses, or playState is set to 4, before the cover is shown. For the first template or a
     * music-driven call the stored cover is shown. Otherwise the renderer's last frame is fetched
     * and shown while the new template loads. The template itself is only applied on the smart
     * tab.
     */
    public void applyMagicEntity(@NonNull MagicPhotoEntity entity, boolean isMusicEntity) {
        if (!initialized) {
            return;
        }
        saveProgress();
        recordProgress();
        // True when no template was active, so there is no rendered template frame worth showing
        // as a cover.
        boolean hasInitialState = (currentEntity == null);
        pendingEntity = currentEntity;
        currentEntity = entity;
        if (isPlayingVideo()) {
            pauseWithType(4);
        } else {
            playState = 4;
        }
        if (hasInitialState || isMusicEntity) {
            BackgroundExecutor.execute((Runnable) () -> {
                PugLog.recordLevel1(TAG, "applySmartTemplate mCoverImageView setVisible");
                coverView.setImageBitmap(coverBitmap);
                ViewAnimUtils.setVisible(coverView);
                ViewAnimUtils.setInvisible(playView.getPlayViewContainer());
                if (smartTab) {
                    shouldRefreshEffect = false;
                    musicApplied = false;
                    applySmartTemplateInternal(entity);
                }
            });
        } else {
            // Show the last rendered frame as cover while the new template loads
            magicPhotoEngine.getSourceBitmap(new MvMagicPhotoRenderer.MaskBitmapCallback() {
                @Override
                public void complete(Bitmap result) {
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            PugLog.recordLevel1(TAG, "applySmartTemplate getLastEffectBitmap mCoverImageView setVisible");
                            coverView.setImageBitmap(result);
                            ViewAnimUtils.setVisible(coverView);
                            ViewAnimUtils.setInvisible(playView.getPlayViewContainer());
                            if (smartTab) {
                                shouldRefreshEffect = false;
                                musicApplied = false;
                                applySmartTemplateInternal(entity);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Records whether the template should play with the given music. Message 5 reads that flag
     * once and then clears it. A null fallback means the template runs without music. The call
     * always applies the template through the music-entity path of applyMagicEntity.
     */
    public void applySmartTemplateWithMusic(@NonNull MagicPhotoEntity entity, @Nullable MusicItemEntity fallbackEntity) {
        if (!initialized) {
            return;
        }
        if (fallbackEntity == null) {
            sameEffectMusicFlag = Boolean.FALSE;
            PugLog.recordLevel1(TAG, "applySmartTemplateWithSameEffect: materialEntity id=" + entity.getMaterialId() + " sameEffectMusic = null");
        } else {
            sameEffectMusicFlag = Boolean.TRUE;
            pickedMusic = fallbackEntity;
            PugLog.recordLevel1(TAG, "applySmartTemplateWithSameEffect: " + fallbackEntity.toString());
        }
        applyMagicEntity(entity, true);
    }

    /**
     * Reports the position saved last. It is called after saveProgress everywhere in the shown
     * code, so the reported value is current.
     */
    public void recordProgress() {
        progressTracker.finish(lastPlaybackPosition);
    }

    /**
     * The screen keeper is released whether or not setup finished. Without initialization only the
     * worker thread is quit, because mvEditor may not exist. Otherwise the order is: mark not
     * initialized so public calls stop, dismiss the download dialog, quit the worker, stop the
     * player synchronously, then stop the editor.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy() {
        if (screenKeeper != null) {
            screenKeeper.release();
            screenKeeper = null;
        }
        if (!initialized) {
            workerThread.quit();
            return;
        }
        recordProgress();
        playState = 0;
        initialized = false;
        SecureAlertDialog dialog = downloadDialog;
        if (dialog != null) {
            dialog.dismiss();
            downloadDialog = null;
        }
        workerThread.quit();
        if (mvEditor.getPlayerControl() != null) {
            mvEditor.getPlayerControl().stopPlayerSync();
        }
        mvEditor.stop();
    }

    /**
     * Only gives up the screen keeper's focus. Playback state is left as it is.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() {
        if (screenKeeper != null) {
            screenKeeper.abandonFocus();
        }
    }

    /**
     * Clears both the current and pending templates, so no rollback target remains. It removes
     * renderer effects, stops the music panel, pauses with type 9 if playing, stops the player and
     * shows the stored cover. applyNextPendingEntity posts this when there is nothing to roll back
     * to.
     */
    @MainThread
    public void restoreOriginalBitmap() {
        saveProgress();
        recordProgress();
        currentEntity = null;
        pendingEntity = null;
        effectsReady = false;
        coverView.setImageBitmap(coverBitmap);
        magicPhotoEngine.resetBeautyTrack();
        magicPhotoEngine.clearEffect();
        musicController.stopAndShow();
        if (isPlayingVideo()) {
            pauseWithType(9);
        }
        resetEditor();
        PugLog.recordLevel1(TAG, "returnToOriginalBitmap: mCoverImageView setVisible ");
        ViewAnimUtils.setVisible(coverView);
        ViewAnimUtils.setInvisible(playView.getPlayViewContainer());
    }

    /**
     * Updates the saved position and hands the track entity and the player's duration to
     * progressTracker. Nothing changes without a player control.
     */
    public void syncMusicProgress(MusicItemEntity entity) {
        if (mvEditor.getPlayerControl() != null) {
            lastPlaybackPosition = mvEditor.getPlayerControl().getCurrentPosition();
            progressTracker.setPlayInfo(entity, mvEditor.getPlayerControl().getDuration());
        }
    }

    /**
     * Pauses with type 6, or sets playState 5, then grabs the last rendered frame. It stops the
     * player, waits for the renderer to prepare, then saves the video to the given path. The
     * subtitle is appended after each save.
     */
    public void renderSmartCover(@NonNull final String path) {
        if (!initialized) {
            return;
        }
        saveProgress();
        recordProgress();
        if (isPlayingVideo()) {
            pauseWithType(6);
        } else {
            playState = 5;
        }
        magicPhotoEngine.getSourceBitmap(new MvMagicPhotoRenderer.MaskBitmapCallback() {
            @Override
            public void complete(final Bitmap result) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        resetEditor();
                        magicPhotoEngine.prepareSave(() -> postSave(result, path));
                    }

                    private void postSave(final Bitmap last, final String path) {
                        BackgroundExecutor.execute(() -> saveAndUpdate(last, path));
                    }

                    private void saveAndUpdate(Bitmap last, String path) {
                        MVPlayer controller = mvEditor.getPlayerControl();
                        magicPhotoEngine.enableRendering();
                        // When the renderer gave no usable frame, the player's first-frame copy is
                        // used, and without a player control there is no frame at all.
                        if (!BitmapUtil.isValid(last)) {
                            last = controller != null ? controller.getFirstFrameCopy() : null;
                        }
                        // If the player info already has a background saved, it saves straight
                        // away. Otherwise it stores the frame as background first, when both
                        // exist, and saves only if a player control exists.
                        if (mvEditor.getPlayerInfo() != null && mvEditor.getPlayerInfo().isBackgroundSaved() && controller != null) {
                            controller.save(path);
                            updateSubtitle(true);
                        } else {
                            if (mvEditor.getPlayerInfo() != null && last != null) {
                                mvEditor.getPlayerInfo().saveBackground(last);
                            }
                            if (controller != null) {
                                controller.save(path);
                                updateSubtitle(true);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * hasCallback makes the first outcome win. A finished download retries prepareModuleMask. A
     * cancel, or a failed download, asks the listener for a mask when cloudDetect is set and
     * otherwise rolls back the template.
     */
    private void showModuleDownloadDialog(final boolean cloudDetect, @NonNull final Bitmap source, @NonNull final ModuleEnum module,
            @NonNull final BitmapCallback callback) {
        // A dialog left over from an earlier call is reused. Each outcome clears the field so the
        // next call builds a fresh one.
        if (downloadDialog == null) {
            downloadDialog = new ModelDownloadDialog(activity);
        }
        downloadDialog.setCancelable(true);
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setTexts(R.string.magic_photo_detector_module_download_title, R.string.magic_photo_detector_module_download_text);
        // All three detector modules are offered for download whatever module was requested. The
        // retry in onDownloadComplete still uses the requested module.
        downloadDialog.setDownloadParams(new ModuleEnum[] {
                ModuleEnum.MODULE_BODY,
                ModuleEnum.MODULE_HAIR,
                ModuleEnum.MODULE_PIC_SKY
        }, new ModelDownloadDialog.DownloadDialogListener() {
            boolean hasCallback = false;

            @Override
            public void onDownloadFailed() {
                if (!hasCallback) {
                    if (cloudDetect) {
                        maskListener.onMaskRequested();
                    } else {
                        applyNextPendingEntity();
                    }
                }
                hasCallback = true;
                downloadDialog = null;
            }

            @Override
            public void onDownloadClicked() {
                EventReporter.onEvent("sucai_downloadtips_show", "\u4f4d\u7f6e", "\u9b54\u6cd5\u7167\u7247", EventType.AUTO);
            }

            @Override
            public void onDownloadComplete(final boolean success) {
                if (!hasCallback && success) {
                    prepareModuleMask(source, module, cloudDetect, callback);
                    hasCallback = true;
                    downloadDialog = null;
                }
            }

            @Override
            public void onCanceled() {
                hasCallback = true;
                downloadDialog = null;
                if (cloudDetect) {
                    maskListener.onMaskRequested();
                } else {
                    applyNextPendingEntity();
                }
            }
        });
        downloadDialog.show();
        EventReporter.onEvent("sucai_download_click", "\u4f4d\u7f6e", "\u9b54\u6cd5\u7167\u7247", EventType.ACTION);
    }

    public boolean hasEffectItemsApplied() {
        if (!initialized) {
            return false;
        }
        return hasEffectItems;
    }

    /**
     * Stores the marker without other side effects.
     */
    public void setStage(int stageName) {
        stage = stageName;
    }

    @NonNull
    public ArrayList<ArrayList<PointPairHolder>> getMaskLists() {
        return maskLists;
    }

    /**
     * Forwards the flag to the player's setHardwareSave when a player control exists, and
     * otherwise does nothing.
     */
    public void setMusicEnabled(boolean enabled) {
        MVEditor editor = mvEditor;
        if (editor != null && editor.getPlayerControl() != null) {
            mvEditor.getPlayerControl().setHardwareSave(enabled);
        }
    }

    public void setState(int state) {
        playState = state;
    }

    /**
     * Needs non-null bgMusicInfo. Checked in order: the built-in template track returns the
     * template helper's version code, a picked track returns its material id, and on the smart tab
     * the current template's music returns its music id. 0 means no match.
     */
    public long getCurrentMusicId() {
        String musicPath = bgMusicInfo.getMusicPath();
        if (Objects.equals(templateHelper.getLocalMusicPath(), musicPath)) {
            PugLog.recordLevel1(TAG, "getCurrentMusicId: getLocalSmartTemplateMusicId");
            return templateHelper.getVersionCode();
        }
        if (pickedMusic != null && Objects.equals(pickedMusic.getDownloadPath(), musicPath)) {
            PugLog.recordLevel1(TAG, "getCurrentMusicId: mPickedMusicItemEntity.getMaterial_id");
            return pickedMusic.getMaterialId();
        }
        if (smartTab && (currentEntity != null && Objects.equals(currentEntity.getMusicDownLoadPath(), musicPath))) {
            PugLog.recordLevel1(TAG, "getCurrentMusicId: mCurrentMaterialEntity.getMusicId");
            return currentEntity.getMusicId().intValue();
        }
        return 0L;
    }

    public boolean hasSmartEntity() {
        if (!initialized) {
            return false;
        }
        return currentEntity != null;
    }

    /**
     * Needs non-null bgMusicInfo. The built-in track uses the picked entity's start only when its
     * material id equals the template version code. A picked track needs a non-zero material id.
     * Template music needs a non-zero music id and is stored in seconds.
     */
    public long getCurrentMusicStartTime() {
        String musicPath = bgMusicInfo.getMusicPath();
        if (Objects.equals(templateHelper.getLocalMusicPath(), musicPath)) {
            if (pickedMusic != null && Objects.equals(templateHelper.getVersionCode(), pickedMusic.getMaterialId())) {
                return pickedMusic.getStartTime();
            }
            return 0L;
        }
        if (pickedMusic != null && Objects.equals(pickedMusic.getDownloadPath(), musicPath) && pickedMusic.getMaterialId() != 0L) {
            PugLog.recordLevel1(TAG, "getCurrentMusicStartTime: mPickedMusicItemEntity.getStartTime");
            return pickedMusic.getStartTime();
        }
        if (smartTab && (currentEntity != null && Objects.equals(currentEntity.getMusicDownLoadPath(), musicPath) &&
                currentEntity.getMusicId().intValue() != 0)) {
            PugLog.recordLevel1(TAG, "getCurrentMusicStartTime: mCurrentMaterialEntity.getMusicStartAt");
            // Template start is in seconds, so a music start of 3 returns 3000 ms.
            return currentEntity.getMusicStartAt().intValue() * 1000;
        }
        return 0L;
    }

    /**
     * Pauses rendering first so no frame is drawn while the player stops synchronously.
     * refreshEditor and renderSmartCover rely on this before restarting or saving.
     */
    public void resetEditor() {
        magicPhotoEngine.pauseRendering();
        if (mvEditor.getPlayerControl() != null) {
            mvEditor.getPlayerControl().stopPlayerSync();
        }
    }

    public int getSpeed() {
        return musicVolume;
    }

    /**
     * Returns early before initialization, though the log line still records the call. It resets
     * the renderer and shows the stored cover. Entering the smart tab reapplies the current
     * template with shouldRefreshEffect true. Leaving it replays the saved strokes with a forced
     * refresh, but only if visible strokes were recorded.
     */
    public void switchTab(boolean isSmartTab) {
        PugLog.recordLevel1Format(
                TAG,
                "SAM switchTab mInitialized: %b smartTab: %b ",
                initialized,
                isSmartTab
        );
        if (!initialized) {
            return;
        }
        saveProgress();
        recordProgress();
        smartTab = isSmartTab;
        ViewAnimUtils.setInvisible(playView.getPlayViewContainer());
        coverView.setImageBitmap(coverBitmap);
        PugLog.recordLevel1(TAG, "switchTab: mCoverImageView setVisible");
        ViewAnimUtils.setVisible(coverView);
        magicPhotoEngine.resetBeautyTrack();
        magicPhotoEngine.clearEffect();
        effectsReady = false;
        if (isPlayingVideo()) {
            pauseWithType(7);
            PugLog.recordLevel1(TAG, "switchTab: isPlaying pause(PauseType.SwitchTab)");
        }
        // shouldRefreshEffect is set before applying so that message 5 treats this as a reapply
        // and can keep a user-picked track.
        if (isSmartTab) {
            if (currentEntity != null) {
                shouldRefreshEffect = true;
                applySmartTemplateInternal(currentEntity);
            }
        } else if (effectItems != null && hasEffectItems) {
            applyEffectItems(effectItems, true);
        }
    }

    public int getFaceCount() {
        return faceData == null ? 0 : faceData.getFaceCounts();
    }

    /**
     * Without a player control, the earlier position is kept.
     */
    public void saveProgress() {
        if (mvEditor.getPlayerControl() != null) {
            lastPlaybackPosition = mvEditor.getPlayerControl().getCurrentPosition();
        }
    }

    public int getState() {
        return playState;
    }

    /**
     * Marks the loaded entity as not a user recording and reports a template try to the music
     * panel. The flag passed is whether the entity's material id equals the built-in template
     * version code.
     */
    private void setMusicOnPlayer(MusicItemEntity musicEntity) {
        if (musicController != null && musicEntity != null) {
            musicEntity.setUserVoice(false);
            musicController.reportTemplateTry(
                    musicEntity,
                    templateHelper.getVersionCode() == musicEntity.getMaterialId()
            );
        }
    }

    /**
     * Loads the built-in template track into the music panel with start 0. The downloaded entity
     * gets sub-category 0 and the user-voice flag cleared before it is reported.
     */
    private void applyLocalSmartMusic() {
        musicController.updateVolumeUi(false);
        musicController.loadMusic(
                templateHelper.getVersionCode(),
                0.0F,
                new MusicDetailPanel.EmptyDownloadListener() {
                    @Override
                    public void onDownloadSuccess(MusicItemEntity entity) {
                        entity.setSubCaterogyId(0L);
                        entity.setUserVoice(false);
                        setMusicOnPlayer(entity);
                    }
                }
        );
    }

    /**
     * bgMusicInfo is set here on the worker path, and the panel update is posted so its UI matches
     * the track.
     */
    private void applyLocalMusicPath(String musicPath) {
        bgMusicInfo = buildBgMusicFromPath(musicPath, 0);
        BackgroundExecutor.execute(this::applyLocalSmartMusic);
    }

    /**
     * Detection runs on a native copy of the source, which is recycled right after. faceData stays
     * non-null only when at least one face is found. The renderer then receives the source image,
     * and its callback completes initialization through onCoverBitmapReady.
     */
    private void detectFaces(final SuccessCallback successCallback) {
        NativeBitmap detectBitmap = NativeBitmap.createBitmap(sourceBitmap);
        faceData = FaceManagerReflector.detectFace(
                detectBitmap,
                MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA
        );
        if (!detectBitmap.isRecycled()) {
            detectBitmap.recycle();
        }
        magicPhotoEngine.setContourThreshold(0.02F);
        if (faceData != null && faceData.getFaceCounts() > 0) {
            magicPhotoEngine.setFaceData(faceData);
        } else {
            faceData = null;
        }
        magicPhotoEngine.setSourceImage(
                sourceBitmap,
                bitmap -> onCoverBitmapReady(successCallback, bitmap)
        );
    }

    /**
     * Assumes the metadata list has at least one entry. createMvEditor adds exactly one. Both the
     * metadata and the save size follow photoInfo's current thumbnail, and the bitrate is
     * recalculated from the new size and the stored fps.
     */
    private void updateMvMetadata() {
        VideoMetadata videoMetadata = (VideoMetadata) mvEditor.getMVInfo().getMetadata().get(0);
        videoMetadata.setWidth(photoInfo.getThumbnail().getWidth());
        videoMetadata.setHeight(photoInfo.getThumbnail().getHeight());
        MVSaveInfo saveInfo = mvEditor.getMVSaveInfo();
        saveInfo.setOutputWidth(photoInfo.getThumbnail().getWidth());
        saveInfo.setOutputHeight(photoInfo.getThumbnail().getHeight());
        saveInfo.setVideoOutputBitrate(BitrateCalculator.getInstance().calcVideoBitrate(saveInfo.getOutputWidth(),
                saveInfo.getOutputHeight(),
                saveInfo.getFps()
        ));
    }

    /**
     * With needAppend, the subtitle is added or updated before its visibility is set. Without it,
     * visibility is only changed when a subtitle already exists. Nothing happens when no logo is
     * selected.
     */
    public void updateSubtitle(boolean needAppend) {
        if (LogoHelper.isNoLogoSelected()) {
            return;
        }
        if (needAppend) {
            appendSubtitle();
        }
        if (!needAppend && subtitleInfo == null) {
            return;
        }
        BaseTimeLineEditor timeline = mvEditor.getPlayerView();
        if (timeline != null) {
            timeline.updateSubtitleVisibility(subtitleInfo, needAppend);
        }
    }

    /**
     * Repeats the track from the editor's start. The source offset is the entity's start time, and
     * the duration is read from the downloaded file.
     */
    private BgMusicInfo buildBgMusic(@NonNull MusicItemEntity musicEntity) {
        BgMusicInfo info = new BgMusicInfo();
        info.setMusicPath(musicEntity.getDownloadPath());
        info.setRepeat(true);
        info.setDuration(PlayerWatermarkController.getMediaDuration(musicEntity.getDownloadPath()));
        info.setStartTime(0L);
        info.setSourceStartTime(musicEntity.getStartTime());
        return info;
    }

    /**
     * startTime is in milliseconds. Callers pass 0 for the built-in track, or the template's
     * seconds times 1000.
     */
    private BgMusicInfo buildBgMusicFromPath(@NonNull String musicPath, int startTime) {
        BgMusicInfo info = new BgMusicInfo();
        info.setMusicPath(musicPath);
        info.setRepeat(true);
        info.setDuration(PlayerWatermarkController.getMediaDuration(musicPath));
        info.setStartTime(0L);
        info.setSourceStartTime(startTime);
        return info;
    }

    /**
     * initialized is set before the callback so that every gated public method works from inside
     * onSuccess.
     */
    private void onCoverBitmapReady(final SuccessCallback callback, Bitmap bitmap) {
        coverBitmap = bitmap;
        initialized = true;
        callback.onSuccess();
    }

    /**
     * Example: a template with music start 4 builds a track with source offset 4000 ms. The panel
     * update is posted afterward.
     */
    private void applyEntityMusicFromPath() {
        MagicPhotoEntity entity = currentEntity;
        if (entity == null) {
            PugLog.recordLevel4(TAG, "applyCurrentMaterialEntityMusic mCurrentMaterialEntity == null");
            return;
        }
        String musicPath = entity.getMusicDownLoadPath();
        int startTime = currentEntity.getMusicStartAt();
        PugLog.recordLevel1(TAG, "applyCurrentMaterialEntityMusic prepareOnAddMagicPhotoSmartEffect hasDownLoadMusic music=" + musicPath + " startTime=" + startTime);
        bgMusicInfo = buildBgMusicFromPath(musicPath, startTime * 1000);
        BackgroundExecutor.execute(this::applyCurrentMusic);
    }

    /**
     * Re-reads currentEntity when it runs, so a template replaced in between loads that template's
     * music, or nothing if it became null.
     */
    private void applyCurrentMusic() {
        if (currentEntity != null) {
            musicController.updateVolumeUi(false);
            musicController.loadMusic(
                    currentEntity.getMusicId().intValue(),
                    currentEntity.getMusicStartAt().intValue(),
                    new MusicDetailPanel.EmptyDownloadListener() {
                        @Override
                        public void onDownloadSuccess(MusicItemEntity entity) {
                            setMusicOnPlayer(entity);
                        }
                    }
            );
        }
    }

    /**
     * Start time is stored in milliseconds and passed to the panel in seconds, so 15000 becomes
     * 15.0. The later copy behaves the same way.
     */
    private void applyPickedMusic() {
        musicController.updateVolumeUi(false);
        musicController.loadMusic(
                pickedMusic.getMaterialId(),
                pickedMusic.getStartTime() / 1000.0F,
                new MusicDetailPanel.EmptyDownloadListener() {
                    @Override
                    public void onDownloadSuccess(MusicItemEntity entity) {
                        setMusicOnPlayer(entity);
                    }
                }
        );
    }

    private void applyPickedMusicDelayed() {
        musicController.updateVolumeUi(false);
        musicController.loadMusic(
                pickedMusic.getMaterialId(),
                pickedMusic.getStartTime() / 1000.0F,
                new MusicDetailPanel.EmptyDownloadListener() {
                    @Override
                    public void onDownloadSuccess(MusicItemEntity entity) {
                        setMusicOnPlayer(entity);
                    }
                }
        );
    }

    /**
     * Needs a subtitle path from the template helper and a player view. The first call creates the
     * subtitle across the player's full duration. Later calls only refresh its duration.
     */
    private void appendSubtitle() {
        if (LogoHelper.isNoLogoSelected()) {
            return;
        }
        String subPath = templateHelper.getSubtitlePath();
        if (TextUtils.isEmpty(subPath)) {
            return;
        }
        BaseTimeLineEditor editor = mvEditor.getPlayerView();
        if (editor == null) {
            return;
        }
        if (subtitleInfo == null) {
            subtitleInfo = new SubtitleInfo("whatever", subPath, 0L, mvEditor.getPlayerControl().getDuration());
        } else {
            subtitleInfo.setDuration(mvEditor.getPlayerControl().getDuration());
        }
        // The offset scales with the shorter output side. For a 1080 by 1920 output, 1080 times
        // 140 divided by 1556 is about 97.2.
        float offset = Math.min(mvEditor.getMVSaveInfo().getOutputWidth(), mvEditor.getMVSaveInfo().getOutputHeight()) * 140.0F / 1556.0F;
        subtitleInfo.setCenter(offset, offset);
        subtitleInfo.setScale(0.48200515F);
        editor.addOrUpdateSubtitle(subtitleInfo);
    }

    /**
     * The global MV size and metadata only change when the thumbnail size differs, which happens
     * after a canvas change. The editor is started in every case.
     */
    private void syncMvSize() {
        if (MTMVConfig.getMVSizeWidth() != photoInfo.getThumbnail().getWidth()
                || MTMVConfig.getMVSizeHeight() != photoInfo.getThumbnail().getHeight()
        ) {
            updateMvMetadata();
            MTMVConfig.setMVSize(photoInfo.getThumbnail().getWidth(), photoInfo.getThumbnail().getHeight());
        }
        mvEditor.start();
    }

    /**
     * Rolls back to the previous template and tells stateListener which template is now active.
     * With no previous template, the original photo is restored. Otherwise playback pauses and, on
     * the smart tab, the template is reapplied.
     */
    final void applyNextPendingEntity() {
        MagicPhotoEntity entity = currentEntity = pendingEntity;
        pendingEntity = null;
        if (stateListener != null && entity != null) {
            stateListener.onEntityApplied(entity);
        }
        if (currentEntity == null) {
            BackgroundExecutor.execute(this::restoreOriginalBitmap);
        } else {
            if (isPlayingVideo()) {
                pauseWithType(4);
            } else {
                playState = 4;
            }
            if (smartTab) {
                shouldRefreshEffect = false;
                applySmartTemplateInternal(currentEntity);
            }
        }
    }

    /**
     * Shows a toast and rolls back to the previous template when no body was found in the masks.
     */
    private void onBodyMaskFailed() {
        PugLog.recordLevel4(TAG, "setBodyMaskTexture fail status=false fail AndApplyLastSmartTemplate");
        ToastUtil.showResToast(R.string.meitu_app_magic_photo_detector_body_mask_fail_new);
        applyNextPendingEntity();
    }

    /**
     * notify is the detect-only flag. Only requestMaskLists gets a listener callback, and a
     * template application stores the contours silently.
     */
    private void storeMaskLists(boolean notify, ArrayList lists) {
        maskLists.clear();
        maskLists.addAll(lists);
        if (notify) {
            maskListener.onMaskListsChanged(maskLists);
        }
    }

    /**
     * Contours are stored on every outcome. A detect-only request stops there. A failed detection
     * rolls back. A success continues with message 4 for the background fill when the renderer
     * reports a face ready, and otherwise goes straight to message 5.
     */
    private void onDetectorResult(boolean detectOnly, Bundle args, boolean detected) {
        magicPhotoEngine.getMaskContours(contours -> storeMaskLists(detectOnly, contours));
        if (detectOnly) {
            return;
        }
        if (!detected) {
            BackgroundExecutor.execute(this::onBodyMaskFailed);
            return;
        }
        Message msg = Message.obtain();
        msg.setData(args);
        if (magicPhotoEngine.isFaceReady()) {
            msg.what = 4;
        } else {
            msg.what = 5;
        }
        workerHandler.sendMessage(msg);
    }

    /**
     * Checked again when the posted task runs, so a pause or template change in between keeps the
     * cover up.
     */
    private void hideCoverView() {
        if (!isProcessing()) {
            PugLog.recordLevel1(TAG, "VideoHelper: \u7565\u8fc7\u7b2c\u4e00\u5e27\u540e\u5c55\u793a\u89c6\u9891 mCoverImageView setGone");
            ViewAnimUtils.setGone(coverView);
            ViewAnimUtils.setVisible(playView.getPlayViewContainer());
        }
    }

    /**
     * Ignored before the editor exists, while saving, or while processing. trimIn equal to trimOut
     * marks the end of a loop, which is counted and followed by a seek to 0.
     */
    private void onPlaybackProgress(TimeRangeListener listener, long trimIn, long trimOut) {
        MVEditor editor = mvEditor;
        if (editor != null && editor.getPlayerControl() != null && !mvEditor.getPlayerControl().isSaving() && !isProcessing()) {
            listener.onTimeRange(trimIn, trimOut);
            if (trimIn == trimOut) {
                progressTracker.increaseCount();
                mvEditor.getPlayerControl().seekToExact(0L);
            } else if (trimIn > 1L && (coverView.getVisibility() == View.VISIBLE || playView.getPlayViewContainer().getVisibility() != View.VISIBLE)) {
                BackgroundExecutor.execute(this::hideCoverView);
            }
        }
    }

    /**
     * Reads each template setting with a fallback: FaceLift to 0, VideoTime to 10, NeedMultiFace
     * to 0 and BeautyValue to 20. It builds a message 6 carrying the template id and the AR effect
     * path. Without a filter config the message is sent at once. With one, it is sent only after
     * the makeup track is set.
     */
    final void applySmartTemplateInternal(MagicPhotoEntity entity) {
        if (entity == null) {
            return;
        }
        String effectPath = entity.getContentDir();
        String faceLiftPath = templateHelper.getConfigPath(entity, "FaceLift");
        if (TextUtils.isEmpty(faceLiftPath)) {
            magicPhotoEngine.setOpacity(0);
        } else {
            // A non-numeric FaceLift, NeedMultiFace or BeautyValue value throws
            // NumberFormatException.
            magicPhotoEngine.setOpacity(Integer.parseInt(faceLiftPath));
        }
        String videoTimeStr = templateHelper.getConfigPath(entity, "VideoTime");
        if (TextUtils.isEmpty(videoTimeStr)) {
            magicPhotoEngine.setBeautyIntensity(10.0F);
        } else {
            // Set before applyCanvasChange, which reads it back as the clip length. A VideoTime of
            // "8" gives 8000 ms.
            magicPhotoEngine.setBeautyIntensity(Float.parseFloat(videoTimeStr));
        }
        String needMultiFace = templateHelper.getConfigPath(entity, "NeedMultiFace");
        if (TextUtils.isEmpty(needMultiFace)) {
            magicPhotoEngine.setFaceTrackingEnabled(0);
        } else {
            magicPhotoEngine.setFaceTrackingEnabled(Integer.parseInt(needMultiFace));
        }
        String needChangeCanvas = templateHelper.getConfigPath(entity, "NeedChangeCanvas");
        String canvasWhRate = templateHelper.getConfigPath(entity, "CanvasWHRate");
        String beautyTypeStr = templateHelper.getConfigPath(entity, "BeautyValue");
        int beautyType;
        if (!TextUtils.isEmpty(beautyTypeStr)) {
            beautyType = Integer.parseInt(beautyTypeStr);
        } else {
            beautyType = 20;
        }
        String arConfigPath = templateHelper.getConfigPath(entity, "AR");
        final String filterConfigPath = templateHelper.getConfigPath(entity, "Filter");
        // The Id lets messages 5 and 6 drop work for a template that has since been replaced.
        final Message maskMsg = Message.obtain();
        maskMsg.what = 6;
        Bundle bundle = new Bundle();
        bundle.putLong("Id", entity.getMaterialId());
        bundle.putBoolean("IsGetBodyProtectedPoints", false);
        bundle.putString("EffectPath", arConfigPath);
        // The canvas rate travels with the message only when the canvas actually changed.
        if (applyCanvasChange(needChangeCanvas, canvasWhRate)) {
            bundle.putString("CanvasWHRate", canvasWhRate);
        }
        maskMsg.setData(bundle);
        if (filterConfigPath == null) {
            magicPhotoEngine.setBeautyLevel(beautyType);
            workerHandler.sendMessage(maskMsg);
            PugLog.recordLevel1(TAG, "applySmartTemplateInternal: effectPath=" + effectPath + " filterConfigurePath==null");
        } else {
            // The config path is built from the template's content directory and its Filter config
            // string. Only the first parsed filter is used.
            String configPath = entity.getContentDir() + File.separator + templateHelper.readConfigString(entity, "Filter");
            ArrayList<FilterConfig> configs = FilterConfigParser.loadFilters(
                    filterConfigPath,
                    BaseApplication.getApplication().getAssets(),
                    configPath
            );
            if (configs != null && !configs.isEmpty()) {
                FilterConfig config = configs.get(0);
                FilterData filterData = FilterDataHelper.parserFilterData(configPath, filterConfigPath, config.getId());
                // Filter alpha is scaled to percent, so 0.8 becomes 80.
                magicPhotoEngine.setMakeupTrack(
                        config.getId(),
                        filterConfigPath,
                        configPath,
                        (int) (filterData.getFilterAlpha() * 100.0F),
                        beautyType,
                        () -> sendDelayedMessage(maskMsg)
                );
                PugLog.recordLevel1(TAG, "applySmartTemplateInternal: effectPath=" + effectPath + " filterConfigurePath!=null");
            } else {
                magicPhotoEngine.setBeautyLevel(beautyType);
                workerHandler.sendMessage(maskMsg);
                PugLog.recordLevel1(TAG, "applySmartTemplateInternal: filter error");
            }
        }
    }

    /**
     * Runs when the fluid filter finishes loading. It applies the stored intensity and points,
     * then sets or clears music from pickedMusic, restores the source canvas, updates metadata and
     * refreshes the preview.
     */
    private void onEffectsReady(ArrayList points) {
        effectsReady = true;
        magicPhotoEngine.setFluidIntensity(musicVolume);
        magicPhotoEngine.setFluidPoints(points);
        if (pickedMusic == null) {
            bgMusicInfo = null;
            BackgroundExecutor.execute(musicController::stopAndShow);
        } else {
            bgMusicInfo = buildBgMusic(pickedMusic);
            BackgroundExecutor.execute(this::applyPickedMusic);
        }
        mvEditor.setBgMusic(bgMusicInfo);
        applyCanvasChange(null, null);
        updateMvMetadata();
        setStage(4);
        BackgroundExecutor.execute(this::refreshPreview);
    }

    /**
     * Skipped in the idle video-track case. On the main looper stopPlayback runs directly, and
     * otherwise it is posted through BackgroundExecutor.execute.
     */
    @SuppressLint("RestrictedApi")
    private void resumePlayback() {
        if (isVideoTrack()) {
            return;
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            stopPlayback();
        } else {
            BackgroundExecutor.execute(this::stopPlayback);
        }
    }

    /**
     * Hands the masks to the renderer. Its detection result goes to onDetectorResult along with
     * the original bundle, so the Id and effect path reach the next message.
     */
    final void startEffectPreview(ArrayList<Bitmap> bitmaps, boolean detectOnly, Bundle bundle) {
        magicPhotoEngine.setBodyMasks(bitmaps, detected -> onDetectorResult(detectOnly, bundle, detected));
    }

    /**
     * Builds the editor around one video metadata entry for photoInfo's current path at the source
     * size. Saving uses 24 fps and a bitrate calculated from that size. Both hardware save and
     * MediaCodec follow the bitrate calculator's isNotAdaptable flag.
     */
    @MainThread
    private MVEditor createMvEditor() {
        MTMVConfig.setEnableMediaCodec(BitrateCalculator.getInstance().isNotAdaptable());
        MTMVConfig.setEnableCleanPlayerCachedFrame(false);
        BaseMVInfo mvInfo = new MVInfo();
        VideoMetadata data = new VideoMetadata(photoInfo.getPath());
        data.setWidth(sourceWidth);
        data.setHeight(sourceHeight);
        mvInfo.addMetaData(data);
        MVSaveInfo saveInfo = MvSaveInfoFactory.createSaveInfo(sourceWidth, sourceHeight);
        saveInfo.setIsHardWardSave(BitrateCalculator.getInstance().isNotAdaptable());
        saveInfo.setFps(24);
        saveInfo.setVideoOutputBitrate(BitrateCalculator.getInstance().calcVideoBitrate(saveInfo.getOutputWidth(), saveInfo.getOutputHeight(), saveInfo.getFps()));
        MVEditor.Builder builder = new MVEditor.Builder(activity, activity);
        // Background music and track volume start at full, and audio fades in and out over 1000
        // ms. The constructor's listeners are attached here.
        builder.setPlayViewInfo(playView).setMVInfo(mvInfo)
                .setMVSaveInfo(saveInfo).setPlayerStrategyInfo(playerStrategy)
                .setBgMusicVolume(1.0F).setVolume(1.0F).setAudioFadeIn(1000).setAudioFadeOut(1000)
                .addOnPlayerPlayListener(videoSourceConfig).addOnSaveListener(effectSourceConfig)
                .addOnPlayerViewChangedListener(audioSourceConfig).addNativeApplicationListener(editEventListener)
                .setEditorConfig(new AbsTimeLineFactory() {
                    @Override
                    public BaseTimeLineEditor buildTimeLine(@NonNull Context context, @NonNull MVEditor editor) {
                        // photoInfo is read when the editor asks for a timeline, so its current
                        // path, thumbnail and duration shape the clip.
                        MTMVTimeLine timeline = magicPhotoEngine.createTimeline(photoInfo);
                        BaseTimeLineEditor timeLineEditor = new DefaultTimeline(editor);
                        timeLineEditor.setTimeLine(timeline);
                        return timeLineEditor;
                    }
                });
        return builder.build();
    }

    /**
     * Posts the template's message 6 once the makeup track is in place.
     */
    private void sendDelayedMessage(Message msg) {
        workerHandler.sendMessage(msg);
    }

    /**
     * An invalid bitmap fails at once. A module that is not usable and needs downloading opens the
     * download dialog, which retries here after a finished download. Otherwise extraction runs off
     * the main looper. When not detect-only, stateListener.onEffectStart fires first.
     */
    final void prepareModuleMask(@NonNull Bitmap bitmap, ModuleEnum moduleEnum, boolean cloudDetect, @NonNull BitmapCallback bitmapCallback) {
        if (!BitmapUtil.isValid(bitmap)) {
            bitmapCallback.onFailure();
            return;
        }
        if (!moduleEnum.isUsable() && moduleEnum.needPreDownload()) {
            ActivityUtils.runIfAllowed(activity, () -> showModuleDownloadDialog(cloudDetect, bitmap, moduleEnum, bitmapCallback));
            return;
        }
        if (!cloudDetect) {
            if (stateListener != null) {
                stateListener.onEffectStart();
            }
        }
        // On the main looper, extraction moves to BackgroundExecutor.executeAsync. From the worker
        // thread it runs inline, and the callback fires on that thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            BackgroundExecutor.executeAsync(() -> extractMaskForModule(bitmap, moduleEnum, bitmapCallback));
        } else {
            Bitmap mask = ModuleDownloadManager.extractModuleMask(bitmap, moduleEnum);
            if (BitmapUtil.isValid(mask)) {
                if (moduleEnum == ModuleEnum.MODULE_BODY) {
                    HashMap<String, String> params = new HashMap<>(2);
                    params.put("\u5206\u7c7b", "\u672c\u5730");
                    params.put("\u8bc6\u522b", "8888");
                    EventReporter.onEvent("mh_magicphoto_mask", params);
                }
                bitmapCallback.onSuccess(mask);
            } else {
                bitmapCallback.onFailure();
            }
        }
    }

    /**
     * Extracts a mask for the module and reports success or failure to the callback. A valid
     * body-module mask also sends an analytics event.
     */
    private static void extractMaskForModule(Bitmap bitmap, ModuleEnum module, BitmapCallback callback) {
        Bitmap mask = ModuleDownloadManager.extractModuleMask(bitmap, module);
        if (BitmapUtil.isValid(mask)) {
            if (module == ModuleEnum.MODULE_BODY) {
                HashMap<String, String> params = new HashMap<>(2);
                params.put("\u5206\u7c7b", "\u672c\u5730");
                params.put("\u8bc6\u522b", "8888");
                EventReporter.onEvent("mh_magicphoto_mask", params);
            }
            callback.onSuccess(mask);
        } else {
            callback.onFailure();
        }
    }

    /**
     * Runs on workerThread. Each message carries the same bundle keys: Id, EffectPath, the
     * detect-only flag and, sometimes, CanvasWHRate. Message 6 adds the effect, 1, 2, 3, 4 and 7
     * prepare mask or image inputs, and each of those ends by sending message 5, which starts
     * playback.
     */
    final class MessageHandler implements Handler.Callback {
        /**
         * Set while a cloud agreement dialog is open so that a second message 6 does not open
         * another. Every dialog answer clears it.
         */
        private boolean busy = false;

        private MessageHandler() {}

        private void forwardMessage(Message msg) {
            workerHandler.sendMessage(msg);
        }

        /**
         * Inpaints the background behind the body mask. On success the result is cached and set on
         * the renderer before the next message is sent. On failure a toast is shown and the
         * previous template is restored.
         */
        private void requestBackgroundFill(final Message nextMsg, Bitmap bodyMask) {
            DistinguishHelper.inpaintPortrait(sourceBitmap, bodyMask, new DistinguishHelper.DistinguishCallback() {

                private void sendToWorker(final Message newMsg) {
                    workerHandler.sendMessage(newMsg);
                }

                @Override
                public void onSuccess(@NonNull ArrayList<Bitmap> resultBitmap) {
                    PugLog.recordLevel1(TAG, "handleMessage: setBodyMaskFillBitmap getBgFillBitmap from net onSuccess");
                    maskCache.saveBgFill(resultBitmap.get(0));
                    magicPhotoEngine.setBackgroundImage(resultBitmap.get(0), () -> sendToWorker(nextMsg));
                }

                @Override
                public void onFailure(boolean requestFail, int code) {
                    PugLog.recordLevel1(TAG, "handleMessage: setBodyMaskFillBitmap getBgFillBitmap from net onFail requestFail=" + requestFail);
                    ToastUtil.showResToast(R.string.magic_photo_upload_cloud_agreement_process_fail);
                    applyNextPendingEntity();
                }
            });
        }

        /**
         * Loads pickedMusic into the music panel, with its start in seconds, so the panel matches
         * the bgMusicInfo that message 5 just built. The three helpers after it do the same.
         */
        private void reapplyPickedMusic() {
            musicController.updateVolumeUi(false);
            musicController.loadMusic(pickedMusic.getMaterialId(), pickedMusic.getStartTime() / 1000.0F,
                    new MusicDetailPanel.EmptyDownloadListener() {
                        @Override
                        public void onDownloadSuccess(MusicItemEntity entity) {
                            setMusicOnPlayer(entity);
                        }
                    });
        }

        private void reapplyMusicAfterDelay() {
            musicController.updateVolumeUi(false);
            musicController.loadMusic(pickedMusic.getMaterialId(), pickedMusic.getStartTime() / 1000.0F,
                    new MusicDetailPanel.EmptyDownloadListener() {
                        @Override
                        public void onDownloadSuccess(MusicItemEntity entity) {
                            setMusicOnPlayer(entity);
                        }
                    });
        }

        private void reapplyMusicOnFallback() {
            musicController.updateVolumeUi(false);
            musicController.loadMusic(pickedMusic.getMaterialId(), pickedMusic.getStartTime() / 1000.0F,
                    new MusicDetailPanel.EmptyDownloadListener() {
                        @Override
                        public void onDownloadSuccess(MusicItemEntity entity) {
                            setMusicOnPlayer(entity);
                        }
                    });
        }

        private void reapplyMusicLocal() {
            musicController.updateVolumeUi(false);
            musicController.loadMusic(pickedMusic.getMaterialId(), pickedMusic.getStartTime() / 1000.0F,
                    new MusicDetailPanel.EmptyDownloadListener() {
                        @Override
                        public void onDownloadSuccess(MusicItemEntity entity) {
                            setMusicOnPlayer(entity);
                        }
                    });
        }

        /**
         * Decides the next step after message 6 added the effect. The same message 6 is resent
         * after an agreement dialog is accepted. In the face case, a missing network or a declined
         * agreement rolls back. Otherwise the renderer's readiness picks the mask or fill step.
         */
        private void onEffectAdded(Bundle data, String effectPath) {
            final Message message = Message.obtain();
            message.what = 6;
            message.setData(data);
            boolean faceReady = magicPhotoEngine.isFaceReady();
            boolean noAgreementNeeded = !MagicPhotoCloudDialog.shouldShowCloudAgreement(activity);
            // With a face ready, the network is required and the cloud agreement must be accepted
            // before continuing.
            if (faceReady) {
                if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                    ToastUtil.showResToast(R.string.material_center_feedback_error_network);
                    applyNextPendingEntity();
                    return;
                }
                // A second message arriving while the dialog is open is dropped.
                if (!noAgreementNeeded) {
                    if (busy) {
                        return;
                    }
                    busy = true;
                    ActivityUtils.runIfAllowed(activity, () -> MagicPhotoCloudDialog.showCloudAgreementDialog(
                            activity, true,
                            (dialog, which) -> {
                                dialog.dismiss();
                                sDownloadConfirmed = Boolean.FALSE;
                                busy = false;
                                applyNextPendingEntity();
                            },
                            (dialog, which) -> {
                                dialog.dismiss();
                                sDownloadConfirmed = Boolean.TRUE;
                                busy = false;
                                workerHandler.sendMessage(message);
                            }
                    ));
                    return;
                }
            } else if (currentEntity != null && currentEntity.isOnline() &&
                    !noAgreementNeeded && sDownloadConfirmed == null) {
                // Without a face, an online template whose agreement was never answered prompts
                // once. Either answer resends message 6, so work continues.
                String arConfig = templateHelper.getConfigPath(currentEntity, "AR");
                PugLog.recordLevel1Format(TAG, "mCurrentMaterialEntity %d,  arConfigurePath %s , effectPath %s",
                        currentEntity.getMaterialId(), arConfig, effectPath);
                // The prompt only shows when the AR config matches the effect just added. If it
                // does not match, or a dialog is open, this call returns without continuing.
                if (TextUtils.equals(arConfig, effectPath) && !busy) {
                    busy = true;
                    ActivityUtils.runIfAllowed(activity, () -> MagicPhotoCloudDialog.showCloudAgreementDialog(
                            activity, false,
                            (dialog, which) -> {
                                sDownloadConfirmed = Boolean.FALSE;
                                busy = false;
                                workerHandler.sendMessage(message);
                                dialog.dismiss();
                            },
                            (dialog, which) -> {
                                dialog.dismiss();
                                sDownloadConfirmed = Boolean.TRUE;
                                busy = false;
                                workerHandler.sendMessage(message);
                            }
                    ));
                }
                return;
            }
            // Checked in order: head ready goes to the body mask (1), mouth to hair (2), skin to
            // sky (3), face to background fill (4), and pixel to mosaic (7). Anything else goes
            // straight to playback (5). The fill and mosaic routes notify onEffectStart here.
            Message fillMsg = Message.obtain();
            fillMsg.setData(data);
            if (magicPhotoEngine.isHeadReady()) {
                fillMsg.what = 1;
                PugLog.recordLevel1(TAG, "handleMessage: addSmartMagicPhotoEffect setBodyMaskTexture");
            } else if (magicPhotoEngine.isMouthReady()) {
                fillMsg.what = 2;
                PugLog.recordLevel1(TAG, "handleMessage: addSmartMagicPhotoEffect setHairMaskTexture");
            } else if (magicPhotoEngine.isSkinReady()) {
                fillMsg.what = 3;
                PugLog.recordLevel1(TAG, "handleMessage: addSmartMagicPhotoEffect setSkyMaskTexture");
            } else if (faceReady) {
                if (stateListener != null) {
                    stateListener.onEffectStart();
                }
                PugLog.recordLevel1(TAG, "handleMessage: addSmartMagicPhotoEffect setBodyMaskFillBitmap");
                fillMsg.what = 4;
            } else if (magicPhotoEngine.isPixelReady()) {
                fillMsg.what = 7;
                if (stateListener != null) {
                    stateListener.onEffectStart();
                }
                PugLog.recordLevel1(TAG, "handleMessage: addSmartMagicPhotoEffect setPixelize");
            } else {
                fillMsg.what = 5;
                PugLog.recordLevel1(TAG, "handleMessage: addSmartMagicPhotoEffect prepareOnAddMagicPhotoSmartEffect");
            }
            workerHandler.sendMessage(fillMsg);
        }

        /**
         * Every message returns true, so the Handler treats each one as handled, including stale
         * ones.
         */
        @Override
        public boolean handleMessage(Message sourceMsg) {
            Bundle data = sourceMsg.getData();
            final String effectPath = data.getString("EffectPath");
            boolean detectOnly = data.getBoolean("IsGetBodyProtectedPoints");
            long id = data.getLong("Id");
            switch (sourceMsg.what) {
                // Body masks come from the cache or the network only when no agreement prompt is
                // needed and the network is up. Otherwise, or if the network request fails, a
                // local module mask is used instead.
                case 1: {
                    boolean noAgreementNeeded = !MagicPhotoCloudDialog.shouldShowCloudAgreement(activity);
                    boolean networkAvailable = NetworkUtils.isNetworkAvailable(BaseApplication.getApplication());
                    // A detect-only request comes from requestMaskLists. It neither reports an
                    // effect start nor rolls back on failure.
                    if (noAgreementNeeded && networkAvailable) {
                        if (!detectOnly) {
                            stateListener.onEffectStart();
                        }
                        ArrayList<Bitmap> masks = maskCache.getBodyMaskBitmaps();
                        if (masks != null) {
                            PugLog.recordLevel1(TAG, "handleMessage: setBodyMaskTexture detectorFormNet from cache");
                            startEffectPreview(masks, detectOnly, data);
                            break;
                        }
                        PugLog.recordLevel1(TAG, "handleMessage: setBodyMaskTexture detectorFormNet from net");
                        DistinguishHelper.requestHumanMask(sourceBitmap, 5000, 3, new DistinguishHelper.DistinguishCallback() {
                            @Override
                            public void onSuccess(@NonNull ArrayList<Bitmap> bitmaps) {
                                PugLog.recordLevel1(TAG, "handleMessage: setBodyMaskTexture detectorFormNet from net onSuccess setBodyMaskTexture");
                                maskCache.saveBodyMasks(bitmaps);
                                HashMap<String, String> params = new HashMap<>(2);
                                params.put("\u5206\u7c7b", "\u670d\u52a1\u7aef");
                                params.put("\u8bc6\u522b", String.valueOf(bitmaps.size()));
                                EventReporter.onEvent("mh_magicphoto_mask", params);
                                startEffectPreview(bitmaps, detectOnly, data);
                            }

                            @Override
                            public void onFailure(boolean requestFail, int code) {
                                PugLog.recordLevel1(TAG, "handleMessage: setBodyMaskTexture detectorFormNet from net onFail photoDetectorLocal");
                                // The detect-only flag is passed as cloudDetect. If a download
                                // dialog is then cancelled, maskListener.onMaskRequested is called
                                // instead of rolling back.
                                prepareModuleMask(sourceBitmap, ModuleEnum.MODULE_BODY, detectOnly, new BitmapCallback() {
                                    @Override
                                    public void onFailure() {
                                        ToastUtil.showResToast(R.string.magic_photo_upload_cloud_agreement_process_fail);
                                        if (!detectOnly) {
                                            applyNextPendingEntity();
                                        }
                                    }

                                    @Override
                                    public void onSuccess(@NonNull Bitmap mask) {
                                        ArrayList fallbackMasks = new ArrayList<>();
                                        fallbackMasks.add(mask);
                                        startEffectPreview(fallbackMasks, detectOnly, data);
                                    }
                                });
                            }
                        });
                        break;
                    }
                    PugLog.recordLevel1(TAG, "handleMessage: setBodyMaskTexture photoDetector from Local");
                    prepareModuleMask(sourceBitmap, ModuleEnum.MODULE_BODY, detectOnly, new BitmapCallback() {
                        @Override
                        public void onFailure() {
                            ToastUtil.showResToast(R.string.magic_photo_upload_cloud_agreement_process_fail);
                            if (!detectOnly) {
                                applyNextPendingEntity();
                            }
                        }

                        @Override
                        public void onSuccess(@NonNull Bitmap mask) {
                            ArrayList maskList = new ArrayList<>();
                            maskList.add(mask);
                            startEffectPreview(maskList, detectOnly, data);
                        }
                    });
                    break;
                }
                // The hair mask is set on the renderer. When it reports the eye stage ready, the
                // mask fill is calculated before message 5 is sent.
                case 2:
                    prepareModuleMask(sourceBitmap, ModuleEnum.MODULE_HAIR, false, new BitmapCallback() {

                        private void sendToWorker(final Message curMsg) {
                            workerHandler.sendMessage(curMsg);
                        }

                        private void sendWhenReady(final Message curMsg) {
                            if (magicPhotoEngine.isEyeReady()) {
                                magicPhotoEngine.calMaskFill(() -> sendToWorker(curMsg));
                            } else {
                                workerHandler.sendMessage(curMsg);
                            }
                        }

                        @Override
                        public void onFailure() {
                            ToastUtil.showResToast(R.string.magic_photo_upload_cloud_agreement_process_fail);
                            applyNextPendingEntity();
                        }

                        @Override
                        public void onSuccess(@NonNull final Bitmap mask) {
                            Message newMsg = Message.obtain();
                            newMsg.setData(data);
                            newMsg.what = 5;
                            magicPhotoEngine.setHairMaskImage(mask, () -> sendWhenReady(newMsg));
                        }
                    });
                    break;
                // Same as the hair step, but for the sky module. It waits on the renderer's brow
                // stage before calculating the fill.
                case 3:
                    prepareModuleMask(sourceBitmap, ModuleEnum.MODULE_PIC_SKY, false, new BitmapCallback() {

                        private void sendToWorker(final Message curMsg) {
                            workerHandler.sendMessage(curMsg);
                        }

                        private void sendWhenReady(final Message curMsg) {
                            if (magicPhotoEngine.isBrowReady()) {
                                magicPhotoEngine.calMaskFill(() -> sendToWorker(curMsg));
                            } else {
                                workerHandler.sendMessage(curMsg);
                            }
                        }

                        @Override
                        public void onFailure() {
                            ToastUtil.showResToast(R.string.magic_photo_upload_cloud_agreement_process_fail);
                            applyNextPendingEntity();
                        }

                        @Override
                        public void onSuccess(@NonNull final Bitmap mask) {
                            Message fillMsg = Message.obtain();
                            fillMsg.setData(data);
                            fillMsg.what = 5;
                            magicPhotoEngine.setSkyMaskImage(mask, () -> sendWhenReady(fillMsg));
                        }
                    });
                    break;
                // A valid cached background fill is used directly. Otherwise the renderer's body
                // mask is fetched and sent for inpainting through requestBackgroundFill. Both
                // routes end in message 5.
                case 4: {
                    Bitmap cached = maskCache.getBgFillBitmap();
                    final Message nextMsg = Message.obtain();
                    nextMsg.setData(data);
                    nextMsg.what = 5;
                    if (BitmapUtil.isValid(cached)) {
                        PugLog.recordLevel1(TAG, "handleMessage: setBodyMaskFillBitmap getBgFillBitmap from cache");
                        magicPhotoEngine.setBackgroundImage(cached, () -> forwardMessage(nextMsg));
                        break;
                    }
                    PugLog.recordLevel1(TAG, "handleMessage: setBodyMaskFillBitmap getBgFillBitmap from net");
                    magicPhotoEngine.getBodyMaskBitmap(bodyMask -> requestBackgroundFill(nextMsg, bodyMask));
                    break;
                }
                // Only runs for the template that is still current. It sets background music, sets
                // the clip length from the renderer's intensity times 1000, sets stage 2 and
                // starts the editor through syncMvSize.
                case 5:
                    PugLog.recordLevel1(TAG, "handleMessage: prepareOnAddMagicPhotoSmartEffect");
                    if (currentEntity != null && id == currentEntity.getMaterialId()) {
                        // A one-shot request from applySmartTemplateWithMusic takes priority over
                        // the template's own music.
                        if (sameEffectMusicFlag != null) {
                            PugLog.recordLevel1(TAG, "prepareOnAddMagicPhotoSmartEffect: mSmartTemplateSameEffectMusicFlag= " + String.valueOf(sameEffectMusicFlag));
                            if (sameEffectMusicFlag && pickedMusic != null) {
                                PugLog.recordLevel1(TAG, "prepareOnAddMagicPhotoSmartEffect: mPickedMusicItemEntity != null");
                                bgMusicInfo = buildBgMusic(pickedMusic);
                                BackgroundExecutor.execute(this::reapplyPickedMusic);
                                musicApplied = true;
                                stateListener.onMusicApplied(true, !shouldRefreshEffect);
                            } else {
                                bgMusicInfo = null;
                                BackgroundExecutor.execute(musicController::stopAndShow);
                                stateListener.onMusicApplied(false, !shouldRefreshEffect);
                            }
                            sameEffectMusicFlag = null;
                        } else if (!currentEntity.isOnline()) {
                            String localDefaultPath = templateHelper.getLocalMusicPath();
                            if (localDefaultPath == null) {
                                bgMusicInfo = null;
                                BackgroundExecutor.execute(musicController::stopAndShow);
                            } else {
                                // Both conditions hold only when switchTab reapplies a template
                                // after music was picked on the smart tab.
                                if (shouldRefreshEffect && musicApplied) {
                                    if (pickedMusic == null) {
                                        applyLocalMusicPath(localDefaultPath);
                                    } else {
                                        bgMusicInfo = buildBgMusic(pickedMusic);
                                        BackgroundExecutor.execute(this::reapplyMusicAfterDelay);
                                    }
                                } else {
                                    applyLocalMusicPath(localDefaultPath);
                                }
                                stateListener.onMusicApplied(true, !shouldRefreshEffect);
                            }
                        } else if (currentEntity.hasDownLoadMusic()) {
                            // Online templates with downloaded music follow the same rule: a
                            // picked track wins only on a reapply after a pick.
                            if (shouldRefreshEffect && musicApplied) {
                                if (pickedMusic == null) {
                                    applyEntityMusicFromPath();
                                } else {
                                    bgMusicInfo = buildBgMusic(pickedMusic);
                                    BackgroundExecutor.execute(this::reapplyMusicOnFallback);
                                }
                            } else {
                                applyEntityMusicFromPath();
                            }
                            stateListener.onMusicApplied(true, !shouldRefreshEffect);
                        } else {
                            // A template without music still plays a picked track if one exists.
                            if (pickedMusic == null) {
                                PugLog.recordLevel1(TAG, "handleMessage: prepareOnAddMagicPhotoSmartEffect no music");
                                bgMusicInfo = null;
                                BackgroundExecutor.execute(musicController::stopAndShow);
                            } else {
                                PugLog.recordLevel1(TAG, "handleMessage: prepareOnAddMagicPhotoSmartEffect no music but PickedMusicItemEntity");
                                bgMusicInfo = buildBgMusic(pickedMusic);
                                BackgroundExecutor.execute(this::reapplyMusicLocal);
                            }
                            // Reports true only when a track was built.
                            stateListener.onMusicApplied(bgMusicInfo != null, !shouldRefreshEffect);
                        }
                        // Music is set before syncMvSize starts the editor, so the first loop
                        // already plays the chosen track.
                        mvEditor.setBgMusic(bgMusicInfo);
                        photoInfo.setDuration((long) (magicPhotoEngine.getBeautyIntensity() * 1000.0F));
                        setStage(2);
                        syncMvSize();
                        break;
                    }
                    // A stale message is logged and dropped. The newer template's own message 5
                    // will start playback.
                    PugLog.recordLevel3(TAG, "handleMessage:prepareOnAddMagicPhotoSmartEffect \u5f53\u524d\u7d20\u6750\u5df2\u66f4\u6362\uff0c\u5c31\u4e0d\u64ad\u653e\u4e86\uff0c\u7b49\u65b0\u7684\u7d20\u6750\u5e94\u7528 ");
                    return true;
                case 6:
                    PugLog.recordLevel1Format(TAG, "handleMessage: addSmartMagicPhotoEffect materialId=%d mCurrentMaterialEntityid=%d", id, currentEntity == null ? 0L : currentEntity.getMaterialId());
                    // Drop requests for a template that has already been replaced
                    if (currentEntity == null || !Objects.equals(Long.valueOf(currentEntity.getMaterialId()), Long.valueOf(id))) {
                        return true;
                    }
                    // When currentEntity is null the original photo is shown, so the request is
                    // dropped as well.
                    magicPhotoEngine.clearEffect();
                    // The same bundle is passed on, so onEffectAdded and the later messages keep
                    // the template Id for their own checks.
                    magicPhotoEngine.addEffect(effectPath, () -> onEffectAdded(data, effectPath));
                    break;
                // A valid cached mosaic image is used directly. Otherwise it is requested from the
                // service, cached and set on the renderer. A failure shows a toast and rolls back.
                case 7: {
                    Bitmap pixelBitmap = maskCache.getPixelizeBitmap();
                    final Message pixelMsg = Message.obtain();
                    pixelMsg.setData(data);
                    pixelMsg.what = 5;
                    if (BitmapUtil.isValid(pixelBitmap)) {
                        PugLog.recordLevel1(TAG, "handleMessage: setPixelize getPixelizeBitmap from cache");
                        magicPhotoEngine.setPixelImage(pixelBitmap, () -> forwardMessage(pixelMsg));
                        break;
                    }
                    PugLog.recordLevel1(TAG, "handleMessage: setPixelize getPixelizeBitmap from net");
                    DistinguishHelper.applyMosaicStyle(sourceBitmap, new DistinguishHelper.DistinguishCallback() {

                        private void sendToWorker(final Message newMsg) {
                            workerHandler.sendMessage(newMsg);
                        }

                        @Override
                        public void onSuccess(@NonNull ArrayList<Bitmap> pixelizedBitmaps) {
                            PugLog.recordLevel1(TAG, "handleMessage: setPixelize getPixelizeBitmap from net onSuccess");
                            maskCache.savePixelize(pixelizedBitmaps.get(0));
                            magicPhotoEngine.setPixelImage(pixelizedBitmaps.get(0), () -> sendToWorker(pixelMsg));
                        }

                        @Override
                        public void onFailure(boolean requestFail, int code) {
                            PugLog.recordLevel1(TAG, "handleMessage: setPixelize getPixelizeBitmap from net onFail requestFail=" + requestFail);
                            ToastUtil.showResToast(R.string.magic_photo_upload_cloud_agreement_process_fail);
                            applyNextPendingEntity();
                        }
                    });
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * onMaskListsChanged receives the stored contour list after a detect-only request.
     * onMaskRequested is called when a download dialog for a detect-only mask request is cancelled
     * or fails.
     */
    public interface MaskListener {
        void onMaskListsChanged(ArrayList<ArrayList<PointPairHolder>> lists);

        void onMaskRequested();
    }

    /**
     * onEffectStart marks the start of mask or fill work. onEntityApplied reports a rollback
     * target. onMusicApplied reports whether music was set and whether the template was applied
     * fresh rather than reapplied.
     */
    public interface StateListener {
        void onEffectStart();

        void onEntityApplied(@NonNull MagicPhotoEntity entity);

        void onMusicApplied(boolean applied, boolean autoApplied);
    }

    /**
     * Called once from onCoverBitmapReady after initEditor's face detection and cover setup
     * finish.
     */
    public interface SuccessCallback {
        void onSuccess();
    }

    /**
     * Exactly one method is called per prepareModuleMask request that completes. A cancelled
     * download dialog calls neither and instead takes the listener or rollback path.
     */
    interface BitmapCallback {
        void onFailure();

        void onSuccess(@NonNull Bitmap bitmap);
    }
}

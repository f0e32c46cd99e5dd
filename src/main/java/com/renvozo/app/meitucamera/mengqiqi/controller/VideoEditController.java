/*
 * Builds a looping video player on a given container for one video, with optional background
 * music, and can overlay a single image subtitle and save the result to a file. The constructor
 * builds an MVEditor through EditorController, and the shared playerListener auto-starts playback,
 * hides the loading view and forwards save events to the callback given to load. As a lifecycle
 * observer it pauses, resumes and releases the editor alongside the activity. If the constructor
 * returns early, player stays null and play and pause do nothing.
 */
package com.renvozo.app.meitucamera.mengqiqi.controller;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import videoeditor.VideoEditorListenerAdapter;

import videoeditor2.BitrateCalculator;
import videoeditor2.PlayerWatermarkController;

import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.base.lifecycle.SimpleLifecycleObserver;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.media.model.BgMusicInfo;
import com.renvozo.library.media.model.MVSaveInfo;
import com.renvozo.library.media.model.PlayViewInfo;
import com.renvozo.library.media.model.SubtitleInfo;
import com.renvozo.library.media.model.startegy.PlayerStrategyInfo;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.media.mtmvcore.MTMVConfig;
import com.renvozo.media.tools.editor.MTMVVideoEditor;
import com.renvozo.media.tools.editor.VideoEditorFactory;
import com.renvozo.video.editor.player.MTMVPlayerModel;

import media.info.MvInfoFactory;
import media.info.MvSaveInfoFactory;
import media.info.PlayViewInfoFactory;
import media.info.PlayerStrategyInfoFactory;

import editor.EditorController;
import logging.Logger2;
import app.player.dispatch.MVPlayer;
import app.media.timeline2.BaseTimeLineEditor;
import app.media.timeline2.MVEditor;
import storage.FileUtils;
import ui.BitmapUtils;

/**
 * 描述：视频编辑基础控制类，处理与编辑生命周期相关的各种事件
 *
 */

public class VideoEditController extends SimpleLifecycleObserver {
    /**
     * Created before any early return, so it is never null even when the video could not be
     * loaded.
     */
    private EditorController editor;
    private BaseActivity activity;
    private MVPlayer player;
    /**
     * The only subtitle on the timeline: addSubtitle replaces it and removeSubtitle clears it.
     */
    private SubtitleInfo subtitle;

    public VideoEditController(BaseActivity activity, @IdRes int surface, String videoPath, String bgMusicPath, boolean muteVideo) {
        super(activity);
        this.activity = activity;
        this.editor = new EditorController();
        MTMVPlayerModel playerModel = MTMVPlayerModel.create(videoPath);
        // Leaves the editor uninitialised and player null.
        if (playerModel == null) {
            return;
        }
        //视频保存
        MVSaveInfo saveInfo = MvSaveInfoFactory.createSaveInfo(playerModel.getVideoWidth(), playerModel.getVideoHeight());
        // Hardware save and MediaCodec use both follow the same isNotAdaptable flag.
        saveInfo.setIsHardWardSave(BitrateCalculator.getInstance().isNotAdaptable());
        saveInfo.setVideoOutputBitrate(BitrateCalculator.getInstance().getDefaultBitrate());
        MTMVConfig.setEnableMediaCodec(BitrateCalculator.getInstance().isNotAdaptable());
        PlayViewInfo playViewInfo = PlayViewInfoFactory.createPlayViewInfo((ViewGroup) activity.findViewById(surface));
        playViewInfo.setBackgroundColor(Color.rgb(255, 255, 255));
        playViewInfo.setUseImmersiveMode(true);
        playViewInfo.setHideNavigationBar(true);
        //创建播放策略
        PlayerStrategyInfo playerStrategyInfo = PlayerStrategyInfoFactory.createPlayerStrategyInfo();
        playerStrategyInfo.setLooping(true);
        playerStrategyInfo.setIsNeedFirstFrameBitmap(true);
        //创建背景音乐
        BgMusicInfo bgMusicInfo = null;
        // Music is attached only if the file exists; otherwise null goes to the builder. It
        // repeats from time 0, and its duration is read from the file.
        if (FileUtils.isFileExist(bgMusicPath)) {
            bgMusicInfo = new BgMusicInfo();
            bgMusicInfo.setMusicPath(bgMusicPath);
            bgMusicInfo.setRepeat(true);
            bgMusicInfo.setDuration(PlayerWatermarkController.getMediaDuration(bgMusicPath));
            bgMusicInfo.setStartTime(0);
            bgMusicInfo.setSourceStartTime(0);
        }
        // Muting zeroes both the video volume and the background-music volume.
        float volume = muteVideo ? 0f : 1.0f;
        MVEditor.Builder defaultBuilder = new MVEditor.Builder(activity, this.activity);
        defaultBuilder.setPlayViewInfo(playViewInfo)
                .setMVInfo(MvInfoFactory.createMvInfoFromPaths(playerModel.getVideoPathList()))
                .setMVSaveInfo(saveInfo)
                .setPlayerStrategyInfo(playerStrategyInfo)
                .setBgMusic(bgMusicInfo)
                .setBgMusicVolume(volume)
                .setVolume(volume)
                .setAudioFadeIn(1000)
                .setAudioFadeOut(1000)
                .addOnPlayerPlayListener(playerListener)
                .addOnPlayerViewChangedListener(playerListener)
                .addOnSaveListener(playerListener);
        // If the editor fails to initialise, the host activity is finished.
        if (!editor.init(defaultBuilder, this.activity)) {
            this.activity.finish();
            return;
        }
        player = editor.getPlayer();
    }


    /**
     * 添加字幕，已有字幕会先被移除
     */
    public void addSubtitle(String originVideo, String textImagePath, int centerX, int centerY, float textScale, float rotateAngle) {
        //获取视频的缩放比例
        MTMVVideoEditor editor = VideoEditorFactory.obtainFFmpegVideoEditor(BaseApplication.getApplication());
        if (editor.open(originVideo)) {
            double videoDuration = editor.getVideoDuration();
            int videoWidth = editor.getShowWidth();
            editor.getShowHeight();
            editor.close();
            editor.release();
            // Maps screen units to video pixels, taking the preview width as shortSide × 16/27.
            // E.g. 1080 → 640 and video width 720 gives 1.125, so a 200×100 text image at
            // textScale 1 becomes 225×112, and centerX 320 becomes 360.
            float videoScale = videoWidth / (ScreenInfo.getInstance().getShortSide() * 16 / 27.0f);
            int[] originTextSize = BitmapUtils.getBitmapSize(textImagePath);
            int textWidth = (int) (originTextSize[0] * videoScale * textScale);
            int textHeight = (int) (originTextSize[1] * videoScale * textScale);
            float x = centerX * videoScale;
            float y = centerY * videoScale;
            long startTime = 0L;
            // The subtitle spans the whole video; the duration is multiplied by 1000 for the end
            // time.
            long endTime = (long) (videoDuration * 1000);
            BaseTimeLineEditor timeLineEditor = this.editor.getEditor().getTimeLineEditor();
            if (timeLineEditor != null) {
                // The old subtitle is deleted first so that at most one is shown. If the timeline
                // editor is null, nothing changes.
                if (subtitle != null) {
                    timeLineEditor.deleteSubtitle(subtitle);
                }
                subtitle = new SubtitleInfo(textImagePath, null, startTime, endTime);
                subtitle.setTextWidthAndHeight(textWidth, textHeight);
                subtitle.setCenter(x, y);
                subtitle.setRotateAngle(rotateAngle);
                subtitle.setVisible(true);
                timeLineEditor.addOrUpdateSubtitle(subtitle);
            }
        } else {
            Logger2.e("VideoEditController","addSubtitle failed!");
        }
    }

    /**
     * Does nothing unless the editor, its timeline and a subtitle all exist.
     */
    public void removeSubtitle() {
        if (editor.getEditor() != null && editor.getEditor().getTimeLineEditor() != null && subtitle != null) {
            editor.getEditor().getTimeLineEditor().deleteSubtitle(subtitle);
            subtitle = null;
        }
    }

    public EditorController getEditor() {
        return editor;
    }

    /**
     * 暂停
     */
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * 播放
     */
    public void play() {
        if (player != null) {
            player.start();
        }
    }

    /**
     * As a field initializer this runs before the constructor body, so it is already set when
     * passed to the builder.
     */
    @NonNull
    private VideoEditorListenerAdapter playerListener = new VideoEditorListenerAdapter() {
        @Override
        public void onPlayerPrepared() {
            super.onPlayerPrepared();
            // Playback starts as soon as the player is prepared.
            VideoEditController.this.play();
        }

        @Override
        public void onPlayerViewRenderReady() {
            super.onPlayerViewRenderReady();
            if (activity != null) {
                // The loading indicator is hidden once the first render is ready.
                activity.setLoadingVisible(false);
            }
        }

        @Override
        public void onPlayerSaveStart() {
            super.onPlayerSaveStart();
            // The save callbacks go to the listener set by load; if it is null they are ignored.
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        public void onPlayerSaveFailed(int error) {
            super.onPlayerSaveFailed(error);
            if (listener != null) {
                listener.onError();
            }
        }

        @Override
        public void onPlayerSaveComplete() {
            super.onPlayerSaveComplete();
            if (listener != null) {
                listener.onDone();
            }
        }
    };

    private JalroTroSaveController.LoadCallback listener;

    /**
     * The callback is stored before save starts so that every save event reaches it; the volume is
     * applied before saving.
     */
    public void load(String targetPath, boolean muteVideo, JalroTroSaveController.LoadCallback listener) {
        this.listener = listener;
        setVolume(muteVideo ? 0f : 1f);
        editor.save(targetPath);
    }

    public void setVolume(float volume) {
        BaseTimeLineEditor timeLineEditor = this.editor.getEditor().getTimeLineEditor();
        if (timeLineEditor != null) {
            // The same value goes to both the video track and the background music.
            timeLineEditor.setVolume(volume);
            timeLineEditor.setBgMusicVolume(volume, 0);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onPause() {
        if (getEditor() != null) {
            Activity activity = this.activity;
            // The second argument tells the editor whether the activity is still alive, true when
            // it is not finishing.
            getEditor().pause(activity, !activity.isFinishing());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (getEditor() != null) {
            // Releases the editor when the activity is destroyed.
            getEditor().release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getEditor() != null) {
            getEditor().resume();
        }
    }
}

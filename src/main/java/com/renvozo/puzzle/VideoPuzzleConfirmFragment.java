/*
 * Shows a looping preview of a video puzzle described by a statically held VideoPuzzleModel and
 * hands the editing work to an EditorController. newInstance stores the model, onViewCreated finds
 * the player container and creates the controller, and onActivityCreated then builds the editor,
 * so the container and host must exist before initVideoEditor runs. The player, the model's output
 * size and its background music go into an MVEditor builder, and TimelineEffectFactory turns the
 * model's background, foreground and content items into effect plist data and a timeline. onPause
 * and onResume pause the player and restart it, depending on whether it was playing at pause time.
 */
package com.renvozo.puzzle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import videoeditor2.BitrateCalculator;

import com.renvozo.core.mveffect.MvEffectPlistData;
import com.renvozo.core.mveffect.MvEffectTimeline;
import com.renvozo.image_process.VideoPuzzleModel;
import com.renvozo.library.media.model.BgMusicInfo;
import com.renvozo.library.media.model.MVSaveInfo;
import com.renvozo.library.media.model.PlayViewInfo;
import com.renvozo.library.media.model.startegy.PlayerStrategyInfo;
import com.renvozo.media.mtmvcore.MTMVConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ListUtils;

import java.util.List;

import app.media.timeline.DefaultTimeline;
import app.media.timeline2.AbsTimeLineFactory;
import app.media.timeline2.BaseTimeLineEditor;
import app.media.timeline2.MVEditor;
import media.info.MvInfoFactory;
import media.info.MvSaveInfoFactory;
import media.info.PlayViewInfoFactory;
import media.info.PlayerStrategyInfoFactory;
import music.fragment.MusicFragment;
import editor.EditorController;
import files.FileUtils;

public class VideoPuzzleConfirmFragment extends MusicFragment {
    /**
     * Static, so it is shared by every instance: newInstance writes it, and both initVideoEditor
     * and the timeline factory read it. The argument Bundle stays empty, so the model is not
     * restored from arguments.
     */
    public static VideoPuzzleModel puzzleModel;
    /**
     * onPause sets this to true only when the player was not playing, and onResume starts the
     * player only while it is false, then clears it. Starting at false means the first onResume,
     * which has no prior pause, also calls startPlayer.
     */
    private boolean needsResumeEditor = false;

    /**
     * Runs from onViewCreated and assigns the inherited container and host fields, which
     * initVideoEditor reads later from onActivityCreated.
     */
    private void initPlayerView(View view) {
        container =
                (FrameLayout) findView(view, R.id.video_confirm_player_container);

        host = new EditorController();
    }

    /**
     * A second call replaces the static model for every existing instance too, because the model
     * is not stored per fragment.
     */
    public static VideoPuzzleConfirmFragment newInstance(VideoPuzzleModel videoPuzzleModel) {

        VideoPuzzleConfirmFragment fragment = new VideoPuzzleConfirmFragment();
        Bundle args = new Bundle();
        puzzleModel = videoPuzzleModel;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 初始化视频编辑器
     */
    private void initVideoEditor() {
        int width = puzzleModel.getVideoWidth();
        int height = puzzleModel.getVideoHeight();
        PugLog.recordLevel1("VideoPuzzleConfirmFragment", "output videoSize = "
                + width + " * " + height);
        // If either dimension is zero or negative, the activity is finished and no editor or
        // player is created.
        if (width > 0 && height > 0) {
            //设置保存配置项
            MVSaveInfo mvSaveInfo = MvSaveInfoFactory.createSaveInfo(width, height);
            // The same flag drives both the save info and the global MediaCodec switch, so the
            // save setting and the engine config agree.
            boolean isHardWardSave = BitrateCalculator.getInstance().isNotAdaptable();
            mvSaveInfo.setIsHardWardSave(isHardWardSave);
            mvSaveInfo.setVideoOutputBitrate(BitrateCalculator.getInstance().getDefaultBitrate());
            //硬编码配置项
            MTMVConfig.setEnableMediaCodec(isHardWardSave);
            MTMVConfig.setEnableMSAA(true);
            //设置播放器自定配置项
            PlayViewInfo playViewInfo = PlayViewInfoFactory.createPlayViewInfo(container);
            playViewInfo.setBackgroundColor(Color.rgb(255, 255, 255));
            //开启沉浸式体验
            playViewInfo.setUseImmersiveMode(true);
            //隐藏NavigationBar
            playViewInfo.setHideNavigationBar(true);
            //播放器的策略类
            PlayerStrategyInfo playerStrategyInfo = PlayerStrategyInfoFactory.createPlayerStrategyInfo();
            playerStrategyInfo.setLooping(true);
            playerStrategyInfo.setIsNeedFirstFrameBitmap(true);
            String musicPath = puzzleModel.getMusicPath();
            BgMusicInfo musicInfo = null;
            // Music is attached only when the file exists; otherwise setBgMusic receives null. It
            // plays once, starts at timeline time 0 and is read from getMusicStartTime into the
            // source.
            if (FileUtils.exists(musicPath)) {
                musicInfo = new BgMusicInfo();
                musicInfo.setMusicPath(musicPath);
                musicInfo.setRepeat(false);
                musicInfo.setDuration(puzzleModel.getMusicDuration());
                musicInfo.setStartTime(0);
                musicInfo.setSourceStartTime(puzzleModel.getMusicStartTime());
            }

            MVEditor.Builder builder = new MVEditor.Builder(VideoPuzzleConfirmFragment.this.activity, VideoPuzzleConfirmFragment.this);
            builder
                    .setPlayViewInfo(playViewInfo)
                    .setMVInfo(MvInfoFactory.createMvInfoFromPaths(puzzleModel.getVideoPathList()))
                    .setMVSaveInfo(mvSaveInfo)
                    .setPlayerStrategyInfo(playerStrategyInfo)
                    .setBgMusic(musicInfo)
                    .setEditorConfig(new TimelineEffectFactory())
                    .setBgMusicVolume(puzzleModel.getMusicVolume() / 100f)
                    .setVolume(1f)
                    .setAudioFadeIn(0)
                    .setAudioFadeOut(0)
                    .addOnPlayerPlayListener(musicConfig)
                    .addOnPlayerViewChangedListener(musicConfig)
                    .addOnSaveListener(musicConfig);
            // If init fails, the activity is finished and the player field is left unassigned.
            if (!host.init(builder, VideoPuzzleConfirmFragment.this.getAliveActivity())) {
                getAliveActivity().finish();
                return;
            }
            VideoPuzzleConfirmFragment.this.player = host.getPlayer();

        } else {
            PugLog.recordLevel4("VideoPuzzleConfirmFragment", "initVideoEditor videoSize <=0");
            getAliveActivity().finish();
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initVideoEditor();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_puzzle_confirm, container, false);
    }

    @Override
    public void onPause() {
        // Records whether playback should be restarted: the flag ends up false only if the player
        // was playing when paused.
        if (isPlaying()) {
            pausePlayer();
            needsResumeEditor = false;
        } else {
            needsResumeEditor = true;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!needsResumeEditor) {
            // Restarts playback only if it was playing at the last onPause, or if no onPause has
            // happened yet.
            startPlayer();
        }
        needsResumeEditor = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initPlayerView(view);
    }

    /**
     * Returns false; this fragment's onResume and needsResumeEditor decide whether playback
     * restarts.
     */
    @Override
    protected boolean shouldAutoResume() {
        return false;
    }

    /**
     * Returns the controller created in initPlayerView, which is still unset before onViewCreated.
     */
    @Override
    public EditorController getMusicHost() {
        return host;
    }

    /**
     * Passed to the builder through setEditorConfig; buildTimeLine fills the effect data from the
     * static model and wraps the resulting timeline in a DefaultTimeline.
     */
    private class TimelineEffectFactory extends AbsTimeLineFactory {

        @Override
        public BaseTimeLineEditor buildTimeLine(@NonNull Context context,
                                                @NonNull MVEditor mvEditor) {
            MvEffectTimeline mvEffectTimeline = new MvEffectTimeline();
            MvEffectPlistData data = mvEffectTimeline.getEffectPlistData();

            // The total duration is narrowed with an int cast before it is stored.
            data.setDuration((int) puzzleModel.getTotalDuration());
            data.setMvScale(puzzleModel.getScale());

            final VideoPuzzleModel.PuzzleItem backgroundItem = puzzleModel.getBackgroundItem();
            // A type 2 background passes its image field, and every other type passes its path.
            if (backgroundItem.type == 1) {
                data.setBackgroud(backgroundItem.type, backgroundItem.path);
            } else if (backgroundItem.type == 2) {
                data.setBackgroud(backgroundItem.type, backgroundItem.image);
            } else {
                data.setBackgroud(backgroundItem.type, backgroundItem.path);
            }
            // The background rectangle is passed as left, top, width and height.
            data.setBackgroudRect(backgroundItem.resRect.left, backgroundItem.resRect.top,
                    backgroundItem.resRect.width(), backgroundItem.resRect.height());

            List<VideoPuzzleModel.PuzzleItem> foregroundItems = puzzleModel.getForegroundItems();
            if (ListUtils.isNotEmpty(foregroundItems)) {
                for (int index = 0; index < foregroundItems.size(); index++) {
                    VideoPuzzleModel.PuzzleItem item = foregroundItems.get(index);
                    // For types 1 and 2, the image is used when the path is empty and the path
                    // otherwise, and the item's duration is overwritten with the total duration so
                    // it covers the whole puzzle. Other types keep their own duration and path.
                    if (item.type == 1 || item.type == 2) {
                        if (TextUtils.isEmpty(item.path)) {
                            data.setForegroud(index, item.type, item.image);
                        } else {
                            data.setForegroud(index, item.type, item.path);
                        }
                        item.duration = puzzleModel.getTotalDuration();
                    } else {
                        data.setForegroud(index, item.type, item.path);
                    }
                    // Every foreground item starts at time 0 and runs for its (possibly
                    // overwritten) duration, narrowed to int.
                    data.setForegroudTime(index, 0, (int) item.duration);
                    float[] rectFs = rectToFloats(item.resRect);
                    data.setForegroudRect(index, rectFs[0], rectFs[1], rectFs[2], rectFs[3]);
                }
            }

            List<VideoPuzzleModel.PuzzleItem> contentItems = puzzleModel.getContentItems();
            if (ListUtils.isNotEmpty(contentItems)) {
                for (int index = 0; index < contentItems.size(); index++) {
                    VideoPuzzleModel.PuzzleItem item = contentItems.get(index);
                    float[] rectFs = rectToFloats(item.resRect);
                    float[] cutFs = rectToFloats(item.cropRect);

                    // Types 5, 1 and 2 pass their image and are stretched to the total duration.
                    // Any other type passes its path together with its volume and flip flags, and
                    // keeps its own duration.
                    if (item.type == 5 || item.type == 1 || item.type == 2) {
                        data.setVideoInfo(index, item.type, item.image);
                        item.duration = puzzleModel.getTotalDuration();
                    } else {
                        data.setVideoInfo(index, item.type, item.path);
                        data.setVideoVolume(index, item.volume);
                        data.setVideoFlip(index, item.isVerticalFlipped, item.isHorizontalFlipped);
                    }
                    // The start and duration are narrowed to int, and the duration may have been
                    // replaced just above.
                    data.setVideoTime(index, (int) item.start, (int) item.duration);
                    data.setVideoRect(index, rectFs[0], rectFs[1], rectFs[2], rectFs[3]);
                    data.setVideoCut(index, cutFs[0], cutFs[1], cutFs[2], cutFs[3]);
                    data.setVideoIsRepeat(index, item.loop);
                    data.setVideoTranslate(index, item.translateX, item.translateY);
                    float rotate = item.rotate;
                    // Negative angles are shifted by 360; for example, -90 becomes 270.
                    if (rotate < 0) {
                        rotate = 360f + rotate;
                    }
                    data.setVideoAngle(index, rotate);
                    data.setVideoScale(index, item.scale);
                    data.setVideoMaskPath(index, item.maskPath);
                }
            }

            // The effect data filled above belongs to this same MvEffectTimeline, and
            // createEffectTimeline is called only after it is filled. The plist file name is
            // appended directly to getContentDir().
            BaseTimeLineEditor timeLineEditor = new DefaultTimeline(mvEditor);
            timeLineEditor.setTimeLine(mvEffectTimeline
                    .createEffectTimeline(puzzleModel.getContentDir() + "configuration.plist"));
            return timeLineEditor;
        }

        /**
         * Converts a Rect to left, top, width and height; for example, Rect(10, 20, 110, 70) gives
         * [10, 20, 100, 50].
         */
        private float[] rectToFloats (Rect rect) {
            return new float[]{rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top};
        }
    }

}

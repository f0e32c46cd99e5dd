/*
 * Fits a looping video preview to the screen and starts playback, with optional background music,
 * through an EditorController. newInstance stores the player model in the arguments and onCreate
 * reads it back. onViewCreated then runs initViews, which finds the container, creates the
 * controller and sizes the container through applyVideoLayout and applyLayoutParams.
 * onActivityCreated, which the fragment lifecycle calls after onViewCreated, runs startPlayback.
 * That method builds the save, view, strategy and music settings into an MVEditor.Builder and
 * passes it to host.init, so playerModel, container and host must all be set before it runs.
 */
package app.camera.confirm;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.camera.settings.CameraSettings;
import app.media.timeline2.MVEditor;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.widget.PreviewLayoutHelper;
import com.renvozo.library.media.model.BgMusicInfo;
import com.renvozo.library.media.model.MVSaveInfo;
import com.renvozo.library.media.model.PlayViewInfo;
import com.renvozo.library.media.model.startegy.PlayerStrategyInfo;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.media.mtmvcore.MTMVConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.video.editor.player.MTMVPlayerModel;

import media.info.MvInfoFactory;
import media.info.MvSaveInfoFactory;
import media.info.PlayViewInfoFactory;
import media.info.PlayerStrategyInfoFactory;

import music.fragment.MusicFragment;

import videoeditor.VideoEditorListenerAdapter;
import videoeditor2.BitrateCalculator;
import videoeditor2.PlayerWatermarkController;

import util.FileUtils;

import editor.EditorController;

public class LormeRixFragment extends MusicFragment {

    /**
     * Read from the arguments in onCreate; the layout and playback code reads it from then on, so
     * it is only non-null after onCreate.
     */
    @NonNull
    private MTMVPlayerModel playerModel;

    /**
     * Sizes the container so the video keeps its height/width ratio inside a screen of the given
     * size, then places it with applyLayoutParams. Example: a 1080x2400 video on a 1080x2340
     * screen has ratio 2.222 against 2.167, so it fills the height (2340) and its width becomes
     * (int)(2340 / 2.222) = 1053, which is then rounded up to 1054.
     */
    private void applyVideoLayout(int videoWidth, int videoHeight, int screenWidth, int screenHeight) {
        //做好屏幕与视频比例适配
        float videoRatio = videoHeight / (float) videoWidth;
        // Both ratios are height over width, so a larger value means a taller shape.
        float screenRatio = screenHeight / (float) screenWidth;
        //容错，非正值时取 1
        videoRatio = videoRatio <= 0.0 ? 1 : videoRatio;
        // A zero height gives a ratio of 0, which is replaced by 1 so the branch below still gets
        // a usable ratio.
        float fitRatio = screenRatio <= 0.0 ? 1 : screenRatio;

        int videoLayoutWidth, videoLayoutHeight;
        //按照需要以宽铺满或以高铺满
        if (videoRatio > fitRatio) {
            videoLayoutWidth = (int) (screenHeight / videoRatio);
            videoLayoutHeight = screenHeight;
        } else {
            videoLayoutWidth = screenWidth;
            videoLayoutHeight = (int) (screenWidth * videoRatio);
        }

        PugLog.recordLevel1("LormeRixFragment", "videoLayoutWidth = " + videoLayoutWidth);
        PugLog.recordLevel1("LormeRixFragment", "videoLayoutHeight = " + videoLayoutHeight);
        PugLog.recordLevel1("LormeRixFragment", "videoWidth = " + videoWidth);
        PugLog.recordLevel1("LormeRixFragment", "videoHeight = " + videoHeight);
        PugLog.recordLevel1("LormeRixFragment", "videoRatio = " + videoRatio);
        PugLog.recordLevel1("LormeRixFragment", "screenRatio = " + screenRatio);

        //奇数转换成偶数
        if ((videoLayoutWidth % 2) == 1) {
            videoLayoutWidth += 1;
        }
        if ((videoLayoutHeight % 2) == 1) {
            videoLayoutHeight += 1;
        }

        PugLog.recordLevel1("LormeRixFragment", "DeviceUtils.getScreenWidth() = " + ScreenInfo.getInstance().getShortSide());
        PugLog.recordLevel1("LormeRixFragment", "DeviceUtils.getScreenHeight() = " + ScreenInfo.getInstance().getLongSide());

        // The cast requires the container to sit in a RelativeLayout. The same params object is
        // changed by applyLayoutParams and then set again, which makes the view lay itself out
        // anew.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
        layoutParams.height = videoLayoutHeight;
        layoutParams.width = videoLayoutWidth;
        applyLayoutParams(layoutParams, videoRatio, playerModel.isFromImport());
        container.setLayoutParams(layoutParams);
    }

    /**
     * Builds the player from playerModel and the container, so initViews must have sized the
     * container and created host first.
     */
    private void startPlayback() {
        MVSaveInfo mvSaveInfo = MvSaveInfoFactory.createSaveInfo(playerModel.getVideoWidth(),
                playerModel.getVideoHeight());

        // The same flag goes to both the save info and the global MTMVConfig setting, so saving
        // and playback use the same codec choice.
        boolean mediaCodec = BitrateCalculator.getInstance().isNotAdaptable();
        mvSaveInfo.setIsHardWardSave(mediaCodec);

        MTMVConfig.setEnableMediaCodec(mediaCodec);

        int calcBitrate = BitrateCalculator.getInstance().calcVideoBitrate(playerModel.getVideoWidth(),
                playerModel.getVideoHeight(),
                playerModel.getFps());

        // The output frame rate is capped at 60 and truncated to an int: 120 becomes 60 and 29.97
        // becomes 29.
        int fyfps = 60;
        if (playerModel.getFps() <= 60.0f) {
            fyfps = (int) playerModel.getFps();
        }
        mvSaveInfo.setVideoOutputBitrate(calcBitrate);
        mvSaveInfo.setFps(fyfps);

        PugLog.recordLevel1("LormeRixFragment", "input fps = " + playerModel.getFps());
        PugLog.recordLevel1("LormeRixFragment", "input size = " + playerModel.getVideoWidth() + " * " + playerModel.getVideoHeight());
        PugLog.recordLevel1("LormeRixFragment", "input bitrate = " + playerModel.getOriginalVideoBitrate());
        PugLog.recordLevel1("LormeRixFragment", "output fps = " + fyfps);
        PugLog.recordLevel1("LormeRixFragment", "output bitrate = " + calcBitrate);

        // The view info wraps the container that applyVideoLayout has already sized.
        PlayViewInfo playViewInfo = PlayViewInfoFactory.createPlayViewInfo(container);
        playViewInfo.setBackgroundColor(Color.rgb(0, 0, 0));

        //沉浸式全屏，隐藏虚拟导航栏
        playViewInfo.setUseImmersiveMode(true);
        playViewInfo.setHideNavigationBar(true);

        PlayerStrategyInfo playerStrategyInfo = PlayerStrategyInfoFactory.createPlayerStrategyInfo();
        playerStrategyInfo.setLooping(true);
        playerStrategyInfo.setIsNeedFirstFrameBitmap(true);

        // Background music is added only when the music file exists; otherwise null is passed to
        // setBgMusic. When present, the music repeats from time 0 for the file's full duration.
        BgMusicInfo musicInfo = null;
        if (FileUtils.exists(playerModel.getMusicPath())) {
            musicInfo = new BgMusicInfo();
            musicInfo.setMusicPath(playerModel.getMusicPath());
            musicInfo.setRepeat(true);
            musicInfo.setDuration(PlayerWatermarkController.getMediaDuration(playerModel.getMusicPath()));
            musicInfo.setStartTime(0);
            musicInfo.setSourceStartTime(0);
        }

        // Volumes in the model are percentages, so 80 becomes 0.8. One musicConfig object receives
        // the play, view-change and save events, so it is whatever setMusicConfig last stored when
        // this runs.
        MVEditor.Builder builder = new MVEditor.Builder(activity, this);
        builder.setPlayViewInfo(playViewInfo)
                .setMVInfo(MvInfoFactory.createMvInfoFromPaths(playerModel.getVideoPathList()))
                .setMVSaveInfo(mvSaveInfo)
                .setPlayerStrategyInfo(playerStrategyInfo)
                .setBgMusic(musicInfo)
                .setBgMusicVolume(playerModel.getMusicVolume() / 100.0f)
                .setVolume(playerModel.getVoiceVolume() / 100.0f)
                .setAudioFadeIn(1000)
                .setAudioFadeOut(1000)
                .addOnPlayerPlayListener(musicConfig)
                .addOnPlayerViewChangedListener(musicConfig)
                .addOnSaveListener(musicConfig);

        // If init fails, the host activity is closed and player stays unset. player is assigned
        // only after a successful init.
        boolean success = host.init(builder, getHostActivity());
        if (!success) {
            getHostActivity().finish();
            return;
        }
        this.player = host.getPlayer();
    }

    /**
     * Uses the screen's short side as the width and its long side as the height, so the layout
     * assumes portrait. A new EditorController is made each time the view is created.
     */
    private void initViews(View view) {
        container = (FrameLayout) findView(view, R.id.video_confirm_player_container);
        host = new EditorController();

        applyVideoLayout(playerModel.getVideoWidth(), playerModel.getVideoHeight(),
                ScreenInfo.getInstance().getShortSide(),
                ScreenInfo.getInstance().getLongSide());
    }

    /**
     * The key must match the one read in onCreate.
     */
    public static LormeRixFragment newInstance(MTMVPlayerModel videoModel) {
        LormeRixFragment fragment = new LormeRixFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_player_model", videoModel);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Sorts the video into one of five placements and sets margins and rules for it. Imported
     * videos are matched by ratio within 0.01 of the screen's long/short ratio, 1:1 or 4:3.
     * Recorded videos follow the camera's preview ratio setting. If that setting is none of 1:1,
     * 4:3 or 16:9, no flag is set and only the centering rule is cleared.
     */
    private void applyLayoutParams(RelativeLayout.LayoutParams videoLlp, float videoRatio, boolean isFromImport) {
        boolean isTypeFullScreen = false, a_1_1 = false, a_4_3 = false, a_16_14 = false, a_full_1_1 = false;
        //视频高宽比是否小于 1
        boolean isPortrait = videoRatio < 1.0;
        //是否是全面屏
        boolean fullScreenRatio = ScreenInfo.isLongScreen;

        //导入视频
        if (isFromImport) {
            // Checked in this order, so a screen whose own ratio is within 0.01 of 1 or 4/3 is
            // classed as full screen first.
            if (Math.abs(videoRatio - ScreenInfo.getInstance().getLongSide() * 1.0f / ScreenInfo.getInstance().getShortSide()) < 0.01f) {
                //全面屏
                isTypeFullScreen = true;
            } else if (Math.abs(videoRatio - 1.0f) < 0.01f) {
                //1：1
                a_1_1 = true;
            } else if (Math.abs(videoRatio - 4f / 3f) < 0.01f) {
                //4：3
                a_4_3 = true;
            } else {
                if (fullScreenRatio) {
                    a_16_14 = true;
                } else {
                    a_full_1_1 = true;
                }
            }
        } else {
            //Setting设置
            float previewRatio = CameraSettings.ratioConfig.getValue();
            // These are exact float comparisons, so the setting must hold these same values.
            boolean ratioIs4_3 = previewRatio == 4 / 3f;
            boolean ratioIs16_9 = previewRatio == 16 / 9f;
            boolean ratioIs1_1 = previewRatio == 1f;

            if (ratioIs1_1) {
                a_1_1 = true;
            } else if (ratioIs4_3) {
                // A preview ratio of 4:3 with a landscape-shaped video (height/width under 1) gets
                // the 4:3 placement. A portrait video goes to the 14:9 area on long screens and to
                // the 4:3 area otherwise.
                if (isPortrait) {
                    if (fullScreenRatio) {
                        a_16_14 = true;
                    } else {
                        a_full_1_1 = true;
                    }
                } else {
                    a_4_3 = true;
                }
            } else if (ratioIs16_9) {
                if (isPortrait) {
                    if (fullScreenRatio) {
                        a_16_14 = true;
                    } else {
                        a_full_1_1 = true;
                    }
                } else {
                    isTypeFullScreen = true;
                }
            }
        }

        //先清除居中规则
        videoLlp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        if (a_1_1) {//1:1
            videoLlp.topMargin = PreviewLayoutHelper.squareOffset;
            // The bottom menu height is used as the bottom margin only when the square offset is
            // 0.
            videoLlp.bottomMargin = videoLlp.topMargin == 0 ? PreviewLayoutHelper.bottomMenuHeight : 0;
            videoLlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (a_4_3) {//4:3
            videoLlp.topMargin = PreviewLayoutHelper.fourThreeOffset;
            videoLlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (a_full_1_1) {//按 4:3 区域排布
            // Places the video inside a 4:3 area at the top. With a short side of 1080 the area is
            // 1440 tall: a 1.5 ratio video sits at the top with bottom margin long - 1440, e.g.
            // 480 on 1920. A 1:1 video is pushed down by (1440 - 1080) / 2 = 180.
            if (videoRatio > 1.3333334f) {
                videoLlp.topMargin = 0;
                videoLlp.bottomMargin = (int) (ScreenInfo.getInstance().getLongSide() - ScreenInfo.getInstance().getShortSide() * 1.3333334f);
            } else {
                videoLlp.topMargin = ((int) (ScreenInfo.getInstance().getShortSide() * 1.3333334f) - (int) (ScreenInfo.getInstance().getShortSide() * videoRatio)) / 2;
            }
            videoLlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (a_16_14) {//按 14:9 区域排布
            // Same as above with a 14:9 area. With a short side of 1080 that area is 1680 tall, so
            // a 16:9 video gets bottom margin 2340 - 1680 = 660 on a 2340 screen, and a 4:3 video
            // gets top margin (1680 - 1440) / 2 = 120.
            if (videoRatio > 14.0f / 9.0f) {
                videoLlp.topMargin = 0;
                videoLlp.bottomMargin = (int) (ScreenInfo.getInstance().getLongSide() - ScreenInfo.getInstance().getShortSide() * 14.0f / 9.0f);
            } else {
                videoLlp.topMargin = ((int) (ScreenInfo.getInstance().getShortSide() * 14.0f / 9.0f) - (int) (ScreenInfo.getInstance().getShortSide() * videoRatio)) / 2;
            }
            videoLlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (isTypeFullScreen) {//全面屏
            videoLlp.topMargin = 0;
            videoLlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
    }

    /**
     * Playback does not resume by itself while the model marks the music fragment as open.
     */
    @Override
    protected boolean shouldAutoResume() {
        return !playerModel.isMusicFragmentOpen();
    }

    /**
     * Stored here and registered as the player listener in startPlayback.
     */
    @Override
    public void setMusicConfig(@NonNull VideoEditorListenerAdapter adapter) {
        musicConfig = adapter;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        startPlayback();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is assumed non-null, which holds when the fragment is made by
        // newInstance.
        playerModel = (MTMVPlayerModel) getArguments().getSerializable("bundle_player_model");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to its
        // container itself.
        View view = inflater.inflate(R.layout.fragment_video_confirm, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    /**
     * Null until onViewCreated has run initViews.
     */
    @Override
    public EditorController getMusicHost() {
        return host;
    }
}

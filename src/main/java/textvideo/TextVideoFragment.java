/*
 * Hosts a text-video preview. It reads a background image path, an original-sound path, background
 * music and sentence data from its arguments. It then builds a looping editor whose timeline plays
 * the background as one clip, timed to the original sound's duration, with that sound added as a
 * music track and the background music layered on top. Setup is split across the lifecycle:
 * onCreate reads arguments, onViewCreated creates the controller and finds the video container,
 * and onActivityCreated builds the player, which needs both. Public methods change the music,
 * volumes, background, template and sentences on the live editor, and some of them re-prepare the
 * player on a background thread.
 */
package textvideo;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import videoeditor2.BitrateCalculator;
import videoeditor2.PlayerWatermarkController;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.text.video.bean.AudioSentenceBean;
import com.renvozo.core.mveffect.MvTimeline;
import com.renvozo.core.mvtexteffect.VideoInfo;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.editor.texteffect.tools.TextEffectUtils;
import com.renvozo.library.media.model.BgMusicInfo;
import com.renvozo.library.media.model.MVSaveInfo;
import com.renvozo.library.media.model.PlayViewInfo;
import com.renvozo.library.media.model.WaterMarkInfo;
import com.renvozo.library.media.model.startegy.PlayerStrategyInfo;
import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.media.mtmvcore.MTMVGroup;
import com.renvozo.media.mtmvcore.MTMVTimeLine;
import com.renvozo.media.mtmvcore.MTMVTrack;
import com.renvozo.util.ListUtils;
import com.renvozo.util.StoragePaths;
import com.renvozo.util.WatermarkDrawer;
import com.renvozo.video.editor.widget.VideoContainerParentLayout;

import java.util.ArrayList;
import java.util.List;

import app.async.BackgroundExecutor;
import app.media.timeline.DefaultTimeline;
import app.media.timeline2.AbsTimeLineFactory;
import app.media.timeline2.BaseTimeLineEditor;
import app.media.timeline2.MVEditor;
import media.info.MvInfoFactory;
import media.info.MvSaveInfoFactory;
import media.info.PlayViewInfoFactory;
import media.info.PlayerStrategyInfoFactory;
import music.fragment.MusicFragment;
import ui.BitmapUtils;
import files.FileUtils;
import logging.Logger2;
import editor.EditorController;

public class TextVideoFragment extends MusicFragment {

    /**
     * Assigned in onCreate only when arguments exist, then cleared and refilled in place by
     * updateAudioSentences.
     */
    @NonNull
    private List<Object> audioSentenceObjects;
    /**
     * Background image used as the single video clip; buildTimeLine turns null into an empty
     * string, and updateBackground replaces it.
     */
    private String backgroundPath;
    /**
     * Audio whose length sets videoDurationMs and which is added as a music track to the first
     * timeline group when the file exists.
     */
    private String originalSoundPath;
    /**
     * Set from arguments, then rewritten by loadTemplateConfig to the template directory plus
     * configuration.plist.
     */
    private String templatePath;
    /**
     * Milliseconds measured from originalSoundPath when the timeline is built; getVideoDuration
     * returns 0 before that.
     */
    private int videoDurationMs;
    /**
     * Set when a pause arrives while the player is already stopped, so the next resume that is not
     * skipped leaves it stopped; that resume also clears it.
     */
    private boolean resumeDeferred = false;
    /**
     * Number of upcoming onPause and onResume calls to ignore; each ignored call uses up one.
     */
    private int pendingPauseSkips = 0;
    private List<AudioSentenceBean> audioSentences;
    private VideoContainerParentLayout videoContainerLayout;

    /**
     * Returns a new ArrayList on every call, so callers can copy its contents into
     * audioSentenceObjects without sharing it.
     */
    private List<Object> convertAudioSentences(List<AudioSentenceBean> beans) {
        ArrayList<Object> result = new ArrayList<>();
        if (ListUtils.isNotEmpty(beans)) {
            int count = beans.size();
            // sentences are read but nothing is added to the result
            for (int i = 0; i < count; i++) {
                AudioSentenceBean bean = beans.get(i);
            }
        }
        return result;
    }

    @Nullable
    private BgMusicInfo createBgmInfo(String audioPath) {
        if (FileUtils.exists(audioPath)) {
            BgMusicInfo info = new BgMusicInfo();
            info.setMusicPath(audioPath);
            info.setRepeat(true);
            info.setDuration(PlayerWatermarkController.getMediaDuration(audioPath));
            info.setStartTime(0L);
            info.setSourceStartTime(0L);
            return info;
        }
        return null;
    }

    /**
     * Walks host, then its editor, and returns null at the first missing link so the volume
     * setters can log instead of throwing.
     */
    private BaseTimeLineEditor getTimeLineEditor() {
        if (host != null && host.getEditor() != null) {
            return host.getEditor().getTimeLineEditor();
        }
        return null;
    }

    private void setupMvPlayer() {
        // Output is requested as 540 by 960; the watermark position below uses the dimensions the
        // save info reports back.
        MVSaveInfo saveInfo = MvSaveInfoFactory.createSaveInfo(540, 960);
        saveInfo.setIsHardWardSave(BitrateCalculator.getInstance().isNotAdaptable());
        PlayViewInfo playViewInfo = PlayViewInfoFactory.createPlayViewInfo(container);
        playViewInfo.setBackgroundColor(Color.rgb(255, 255, 255));
        playViewInfo.setUseImmersiveMode(true);
        playViewInfo.setHideNavigationBar(true);
        PlayerStrategyInfo strategyInfo = PlayerStrategyInfoFactory.createPlayerStrategyInfo();
        strategyInfo.setLooping(true);
        strategyInfo.setIsNeedFirstFrameBitmap(true);
        // Unlike onCreate, this does not check getArguments() for null, so the fragment must have
        // been created with arguments.
        String audioPath = getArguments().getString("KEY_BGM_PATH");
        BgMusicInfo bgmInfo = createBgmInfo(audioPath);
        Application app = BaseApplication.getApplication();
        Bitmap watermarkBitmap = WatermarkDrawer.createWatermarkBitmap(app,
                saveInfo.getOutputWidth(), saveInfo.getOutputHeight());
        // Stays null, so the editor gets no watermark, when the bitmap is invalid or cannot be
        // saved as PNG.
        WaterMarkInfo watermarkInfo = null;
        if (BitmapUtils.isValid(watermarkBitmap)) {
            String watermarkPath = StoragePaths.getWatermarkPath();
            if (BitmapUtils.saveBitmap(watermarkBitmap, watermarkPath, Bitmap.CompressFormat.PNG)) {
                watermarkInfo = new WaterMarkInfo();
                watermarkInfo.setImagePath(watermarkPath);
                watermarkInfo.setWidth(watermarkBitmap.getWidth());
                watermarkInfo.setHeight(watermarkBitmap.getHeight());
                // Created hidden; setWatermarkVisible shows it later.
                watermarkInfo.setVisible(false);
                watermarkInfo.setIsAlphaPremultiplied(true);
                // Centers the bitmap so its bottom-right corner meets the frame's: with a 540 by
                // 960 output and a 100 by 40 bitmap, the center is (490, 940).
                watermarkInfo.setCenter(
                        saveInfo.getOutputWidth() - watermarkBitmap.getWidth() / 2.0F,
                        saveInfo.getOutputHeight() - watermarkBitmap.getHeight() / 2.0F);
            }
        }
        MVEditor.Builder builder = new MVEditor.Builder(activity, this);
        builder.setPlayViewInfo(playViewInfo)
                .setMVInfo(MvInfoFactory.createMvInfo(backgroundPath))
                .setMVSaveInfo(saveInfo)
                .setPlayerStrategyInfo(strategyInfo)
                .setBgMusic(bgmInfo)
                .setEditorConfig(new TimelineFactory())
                .setWaterMark(watermarkInfo)
                .setVolume(1.0F)
                .setBgMusicVolume(1.0F)
                .setAudioFadeIn(1000)
                .setAudioFadeOut(1000)
                .addOnPlayerPlayListener(musicConfig)
                .addOnSaveListener(musicConfig)
                .addOnPlayerViewChangedListener(musicConfig);
        // If the controller cannot initialise the editor, the whole activity is closed and player
        // is never assigned.
        if (!host.init(builder, getHostActivity())) {
            getHostActivity().finish();
            return;
        }
        // The player goes to the container layout only after a successful init.
        player = host.getPlayer();
        videoContainerLayout.setMVPlayer(player);
    }

    private void initViews(View view) {
        // Must run before setupMvPlayer, which reads container and host; onViewCreated comes
        // before onActivityCreated in the fragment lifecycle, so that order holds.
        videoContainerLayout = (VideoContainerParentLayout) findView(view, R.id.video_container);
        container = videoContainerLayout.getVideoContainer();
        host = new EditorController();
    }

    /**
     * Packs the five inputs under the keys that onCreate and setupMvPlayer read back.
     */
    public static TextVideoFragment newInstance(String bgPath, ArrayList<AudioSentenceBean> sentences,
                                                 String originalSoundPath, String bgmPath, String templatePath) {
        TextVideoFragment fragment = new TextVideoFragment();
        Bundle args = new Bundle();
        args.putString("KEY_BG_PATH", bgPath);
        args.putParcelableArrayList("KEY_AUDIO_SENTENCE", sentences);
        args.putString("KEY_ORIGINAL_SOUND_PATH", originalSoundPath);
        args.putString("KEY_BGM_PATH", bgmPath);
        args.putString("KEY_TEMPLATE", templatePath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on BackgroundExecutor and returns at once. The order is: new music info, both volumes,
     * a synchronous stop, clearing the timeline's music when the file is missing, reapplying edit
     * info, then prepare. The stop comes first so the player is idle while its timeline is
     * rewritten.
     */
    public void applyAudioSettings(String audioPath, float originalVolume, float bgmVolume) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            @SuppressLint("RestrictedApi")
            public void run() {
                if (host != null) {
                    MVEditor editor = host.getEditor();
                    BgMusicInfo bgmInfo = createBgmInfo(audioPath);
                    editor.setBgMusic(bgmInfo);
                    app.media.timeline2.BaseTimeLineEditor timeLineEditor = editor.getTimeLineEditor();
                    setBgMusicVolume(bgmVolume);
                    setOriginalVolume(originalVolume);
                    host.getPlayer().stopPlayerSync();
                    // With no file at audioPath, the timeline's music is set to null, so the
                    // previous track is dropped from playback.
                    if (bgmInfo == null) {
                        timeLineEditor.getTimeLine().setBgm(null);
                    }
                    host.getEditor().getTimeLineEditor().applyEditInfo();
                    host.getPlayer().prepare(true);
                }
            }
        });
    }

    /**
     * Does nothing for null, for an unchanged path, or before the editor and its timeline exist.
     * backgroundPath itself must be non-null here, because equals is called on it first.
     */
    public void updateBackground(String newBgPath) {
        if (newBgPath != null && !backgroundPath.equals(newBgPath) && host != null
                && host.getEditor() != null && host.getEditor().getTimeLineEditor() != null) {
            backgroundPath = newBgPath;
            MvTimeline.changeBackgroud(host.getEditor().getTimeLineEditor().getTimeLine(), backgroundPath);
        }
    }

    /**
     * templateDir is joined to the file name with no separator, so it needs a trailing one: "a/t/"
     * gives "a/t/configuration.plist". The path is stored even when the editor is not ready. The
     * player is only stopped and re-prepared, on a background thread, when the editor, its
     * timeline and the player control all exist.
     */
    public void loadTemplateConfig(String templateDir) {
        if (host != null) {
            templatePath = templateDir + "configuration.plist";
            if (host.getEditor() != null && host.getEditor().getTimeLineEditor() != null) {
                BaseTimeLineEditor timeline = host.getEditor().getTimeLineEditor();
                MTMVTimeLine mvTimeline = timeline.getTimeLine();
                if (mvTimeline != null && host.getEditor().getPlayerControl() != null) {
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        @SuppressLint("RestrictedApi")
                        public void run() {
                            host.getEditor().getPlayerControl().stopPlayerSync();
                            host.getEditor().getPlayerControl().prepare(true);
                        }
                    });
                }
            }
        }
    }

    public int getVideoDuration() {
        return videoDurationMs;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupMvPlayer();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the text effect utilities an application context before any view or editor is
        // created.
        TextEffectUtils.setAppContext(BaseApplication.getApplication());
        if (getArguments() != null) {
            backgroundPath = getArguments().getString("KEY_BG_PATH");
            originalSoundPath = getArguments().getString("KEY_ORIGINAL_SOUND_PATH");
            templatePath = getArguments().getString("KEY_TEMPLATE");
            audioSentences = getArguments().getParcelableArrayList("KEY_AUDIO_SENTENCE");
            audioSentenceObjects = convertAudioSentences(audioSentences);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_fragment_text_video, container, false);
    }

    @Override
    protected boolean shouldAutoResume() {
        return false;
    }

    @Override
    public void onPause() {
        // A skipped pause leaves resumeDeferred untouched.
        if (pendingPauseSkips > 0) {
            pendingPauseSkips--;
        } else if (isPlaying()) {
            pausePlayer();
            resumeDeferred = false;
        } else {
            resumeDeferred = true;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The skip check runs after super.onResume, so the base class still sees every resume.
        if (pendingPauseSkips > 0) {
            pendingPauseSkips--;
            return;
        }
        if (!resumeDeferred) {
            startPlayer();
        }
        resumeDeferred = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Applies through the timeline editor; before the editor exists, the call is only logged and
     * the value is lost.
     */
    public void setBgMusicVolume(float volume) {
        BaseTimeLineEditor editor = getTimeLineEditor();
        if (editor != null) {
            editor.setBgMusicVolume(volume, 0L);
        } else {
            Logger2.e("TextVideoFragment", "setBgMusicVolume ==> timeLineEditor == null");
        }
    }

    /**
     * Each skip is consumed by one onPause or one onResume.
     */
    public void setPendingPauseSkips(int skips) {
        pendingPauseSkips = skips;
    }

    @Override
    public EditorController getMusicHost() {
        return host;
    }

    /**
     * Sets the editor volume and also the first timeline group's volume; that group holds the
     * background clip and the original-sound track added in buildTimeLine.
     */
    public void setOriginalVolume(float volume) {
        BaseTimeLineEditor editor = getTimeLineEditor();
        if (editor != null) {
            editor.setVolume(volume);
            MTMVTimeLine mvTimeline = editor.getTimeLine();
            MTMVGroup[] groups = mvTimeline.getGroups();
            if (groups != null && groups.length > 0) {
                groups[0].setVolume(volume);
            }
        } else {
            Logger2.e("TextVideoFragment", "setOriginalVolume ==> timeLineEditor == null");
        }
    }

    /**
     * Requires audioSentences to be non-null, which holds only when arguments were present in
     * onCreate. Both lists are refilled in place, then the editor is started; nothing happens
     * before host exists.
     */
    public void updateAudioSentences(List<AudioSentenceBean> newSentences) {
        if (host != null) {
            audioSentences.clear();
            audioSentences.addAll(newSentences);
            List<Object> converted = convertAudioSentences(newSentences);
            audioSentenceObjects.clear();
            audioSentenceObjects.addAll(converted);
            if (host.getEditor() != null) {
                host.getEditor().start();
            }
        }
    }

    /**
     * Has an effect only when setupMvPlayer managed to save a watermark; the changed info is
     * written back to the editor.
     */
    public void setWatermarkVisible(boolean visible) {
        MVEditor editor = getMusicHost().getEditor();
        if (editor != null) {
            WaterMarkInfo watermarkInfo = editor.getWaterMark();
            if (watermarkInfo != null) {
                watermarkInfo.setVisible(visible);
                editor.setWaterMark(watermarkInfo);
            }
        }
    }

    /**
     * Builds the single-clip timeline the editor plays, and as side effects writes backgroundPath
     * and videoDurationMs on the enclosing fragment.
     */
    private class TimelineFactory extends AbsTimeLineFactory {
        @Override
        public BaseTimeLineEditor buildTimeLine(@NonNull Context context, @NonNull MVEditor editor) {
            List<VideoInfo> videoInfos = new ArrayList<>();
            VideoInfo videoInfo = new VideoInfo();
            // Null becomes an empty string, which also keeps the equals call in updateBackground
            // from failing.
            backgroundPath = (backgroundPath == null) ? "" : backgroundPath;
            videoInfo.setVideoFilePath(backgroundPath);
            // The clip length comes from the original-sound file, not the background image, so the
            // image shows from 0 to videoDurationMs.
            videoDurationMs = PlayerWatermarkController.getMediaDuration(originalSoundPath);
            videoInfo.setVideoTime(0, videoDurationMs);
            videoInfo.setFileType(1);
            videoInfos.add(videoInfo);
            BaseTimeLineEditor defaultTimeline = new DefaultTimeline(editor);
            MTMVTimeLine mvTimeline = MvTimeline.createTimeline(videoInfos);
            // Without an original-sound file, the timeline holds only the background clip.
            if (FileUtils.exists(originalSoundPath)) {
                MTMVGroup[] groups = mvTimeline.getGroups();
                if (groups != null && groups.length > 0) {
                    MTMVGroup group = groups[0];
                    MTITrack musicTrack = MTMVTrack.CreateMusicTrack(originalSoundPath, 0L, videoDurationMs, 0L);
                    group.addTrack(musicTrack);
                    musicTrack.release();
                    group.refresh();
                }
            }
            defaultTimeline.setTimeLine(mvTimeline);
            return defaultTimeline;
        }
    }
}

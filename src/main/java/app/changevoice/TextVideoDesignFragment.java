/*
 * Runs the editing screen for a text-to-video clip: it builds a player timeline from a background
 * (colour or image), a recorded or generated voice track and timed subtitle lines, then lets the
 * user change template, background, music, volumes and voice before exporting and publishing.
 * Lifecycle callbacks create the editor host, then initPlayer gives it a TimelineFactory, which
 * rebuilds the whole timeline from the fragment's fields whenever resetTimeline restarts the
 * editor. Template, text and recording results update shared fields such as subtitleLines,
 * audioSentences, voicePath and backgroundPath, and then either rebuild the timeline or patch it
 * in place. Export runs in this order: openEditor sets the output path, PlayerEventListener embeds
 * metadata, a cover frame is saved, and finishEditing reports stats and opens the publish screen.
 */
package app.changevoice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.renvozo.analyticswrapper.FeedEventReporter;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.textVideo.TextVideoEditActivity;
import com.renvozo.app.text.TextCropBgActivity;
import com.renvozo.app.text.TextDesignFragment;
import com.renvozo.app.text.TextDesignView;
import com.renvozo.app.text.pic.bean.TextVideoSameEffectBean;
import com.renvozo.app.text.video.SoundRecordingActivity;
import com.renvozo.app.text.video.bean.AudioSentenceBean;
import com.renvozo.bean.text.TextBackground;
import com.renvozo.bean.text.TextBaseTemplate;
import com.renvozo.bean.text.TextDesignItem;
import com.renvozo.bean.textpic.TextPicData;
import com.renvozo.bean.textpic.TextPicRatio;
import com.renvozo.bean.textvideo.TextVideoTemplate;
import com.renvozo.core.mveffect.MvTimeline;
import com.renvozo.core.mvtexteffect.MvTextEffectTemplate;
import com.renvozo.core.mvtexteffect.TextInfo;
import com.renvozo.core.mvtexteffect.VideoInfo;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.editor.texteffect.tools.TextEffectUtils;
import com.renvozo.library.media.model.BgMusicInfo;
import com.renvozo.library.media.model.MVSaveInfo;
import com.renvozo.library.media.model.PlayViewInfo;
import com.renvozo.library.media.model.WaterMarkInfo;
import com.renvozo.library.media.model.startegy.PlayerStrategyInfo;
import com.renvozo.library.uxkit.dialog.CommonProgressDialog;
import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.media.mtmvcore.MTMVGroup;
import com.renvozo.media.mtmvcore.MTMVTimeLine;
import com.renvozo.media.mtmvcore.MTMVTrack;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.mtcommunity.publish.VideoMetadataHelper;
import com.renvozo.music.MusicDownloader;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.music.MusicSelectFragment;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ChineseCharUtils;
import com.renvozo.util.ListUtils;
import com.renvozo.util.StoragePaths;
import com.renvozo.util.WatermarkDrawer;
import com.renvozo.video.editor.widget.VideoContainerParentLayout;

import app.async.BackgroundExecutor;
import app.bridge.CommunityLauncher;
import app.effect.CoverFrameUtils;
import app.media.timeline.DefaultTimeline;
import app.media.timeline2.AbsTimeLineFactory;
import app.media.timeline2.BaseTimeLineEditor;
import app.media.timeline2.MVEditor;
import app.prefs.PreferenceUtils;
import app.stats.StatItem;
import app.window.StatusBarUtils2;
import app.window.WindowInsetsUtils;
import ui.BitmapUtils;
import clickutil.RapidActionGuard;
import editor.EditorController;
import logging.Logger2;
import media.info.MvInfoFactory;
import media.info.MvSaveInfoFactory;
import media.info.PlayViewInfoFactory;
import media.info.PlayerStrategyInfoFactory;
import music.fragment.MusicFragment;
import notch.NotchUtil;
import text.TextPresenter;
import report2.EditDetailReporter;
import storage.FileUtils;
import storage.StorageUtil;
import videoeditor.VideoEditorListenerAdapter;
import videoeditor2.BitrateCalculator;
import videoeditor2.ExportSession;
import videoeditor2.PlayerWatermarkController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文字成片的设计页<br/>
 * 音乐、音量、配音
 */
public class TextVideoDesignFragment extends MusicFragment implements TextDesignFragment.ChildFragmentCallback, View.OnClickListener, ChangeVoicePanel.PanelListener {
    /**
     * Bundle keys written by newInstance; onCreate reads back the sound path and sentence list.
     */
    private static final String KEY_AUDIO_SENTENCE = "KEY_AUDIO_SENTENCE";
    private static final String KEY_ORIGINAL_SOUND_PATH = "KEY_ORIGINAL_SOUND_PATH";
    private static final String KEY_BG_PATH = "KEY_BG_PATH";
    public static final String KEY_TEMPLATE = "KEY_TEMPLATE";
    private static final String KEY_TIPS_SHOWN_TIME = "KEY_TIPS_SHOWN_TIME";
    private static final String FRAGMENT_MUSIC_SELECTOR_TAG = "MusicSelectFragment";
    private static final String TAG = "TextVideoFragment";
    private TextDesignView designView;
    private boolean activityCreated;
    private ImageView change_sound_iv;
    private TextView recordingTipsView;
    /**
     * Placeholder lines shown before the user records or types anything; joinSubtitles and onClick
     * recognise them by reference, not by content.
     */
    private String[] defaultSubtitles = new String[]{"点击上方录音", "普通话", "越标准", "识别越准确哦", "生成后", "可修改", "文字和背景图", "快来制作你的", "动态文字吧"};
    /**
     * 是否已经显示过tip
     */
    private static boolean tipsShown = false;
    /**
     * 背景的路径
     */
    private String backgroundPath;
    /**
     * 配音路径, 输出的路径, 封面路径, 原始配音路径
     */
    private String voicePath, outputPath, coverPath, originalVoicePath;
    /**
     * 背景 ID, 模板ID
     */
    private long backgroundId, templateId;
    /**
     * Text animation effect id taken from the current template and passed to TextInfo in
     * buildTextInfo.
     */
    private int effectId;
    private MusicItemEntity selectedMusic;
    private String voiceName; // 回传的音色的名字

    /**
     * dirty marks unsaved changes and is what canExit reports; resumeMusic is set in onPause when
     * the player was already paused, so onResume does not restart it.
     */
    private boolean dirty, resumeMusic = false;
    /**
     * Counts how many upcoming onPause/onResume calls must skip player handling while a child
     * screen is open; each call uses up one.
     */
    private int pendingResults = 0;
    /**
     * Volumes are stored as percentages and divided by 100 before reaching the editor, so 50
     * becomes 0.5.
     */
    private int musicVolume = 50, voiceVolume = 100;
    /**
     * Keeps onCreate from re-reading the arguments and replacing the listener if it runs again on
     * the same instance.
     */
    private boolean firstCreate = true;
    /**
     * Timeline length: the voice file's duration when one exists, otherwise the character count
     * times 275 from totalDuration.
     */
    private int durationMs;
    /**
     * True when the music panel was opened while playback was running, so a volume change from the
     * panel restarts the player.
     */
    private boolean musicPanelShown;
    private VideoContainerParentLayout videoContainerLayout;
    /**
     * Current subtitle lines, one per timed text item; either defaultSubtitles, lines split from
     * user text, server-formatted lines or recognised sentence texts.
     */
    private String[] subtitleLines;
    /**
     * Lines last returned by the formatting request; matchesAlternate reuses them when the same
     * text comes back, so the request is not repeated.
     */
    private String[] alternateLines;
    /**
     * User text as passed to onTemplateApply, punctuation kept; cleared when recording or
     * text-editing results replace the subtitles.
     */
    private String rawText;
    /**
     * Per-item readiness flags from confirmItem; a null array counts as all ready.
     */
    private boolean[] readyFlags;
    /**
     * Recognised sentences with start and end times; when present they drive subtitle timing
     * instead of the per-character estimate.
     */
    private List<AudioSentenceBean> audioSentences;
    private String fontPath;
    private int[] textColors;
    /**
     * Set while the fragment is hidden so the next onTemplateApply reapplies even when the
     * template id is unchanged.
     */
    private boolean skipSameEffect;

    private ImageView speakIcon;
    private ImageView mPlayIcon;
    private AudioManager mAudioManager = (AudioManager) BaseApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = (int focusChange) -> onAudioFocusChange(focusChange);
    /**
     * While false, onPause keeps audio focus; onClick clears it before opening child screens and
     * onResume sets it back.
     */
    private boolean mResumeFocus = true;
    private TextPresenter textPresenter;
    private CommonProgressDialog progressDialog;
    /**
     * Set when progress must be shown before the fragment is attached; onCreate then shows it and
     * clears the flag.
     */
    private boolean pendingProgress;
    /**
     * One-shot flag that makes the next checkVoiceChanged keep the voice file instead of deleting
     * it.
     */
    private boolean ignoreVoiceChange;
    private MusicSelectFragment musicFragment;
    private TextVideoTemplate template;
    private View mMaskView;
    @Nullable
    private ChangeVoicePanel voicePanel;
    /**
     * Background chosen during confirmItem; TimelineFactory uses it at the next build and then
     * clears it.
     */
    private TextBackground pendingBackground;
    /**
     * Receives events from the music selection panel; only applying music and changing volume have
     * effects here.
     */
    private MusicSelectFragment.MusicSelectListener musicCallback = new MusicSelectFragment.MusicSelectListener() {
        @Override
        public void onNoMusic() {

        }

        @Override
        public void onMusicApplied(MusicItemEntity musicItemEntity) {
            applyMusic(musicItemEntity, false);
        }

        @Override
        public void onVolumeChanged(int musicVolume, int voiceVolume) {
            TextVideoDesignFragment.this.onVolumeChanged(musicVolume, voiceVolume);
            if (musicPanelShown) {
                startPlayer();
            }
        }

        @Override
        public FragmentManager getFragmentManager() {
            FragmentActivity activity = getActivity();
            return activity != null ? activity.getSupportFragmentManager() : null;
        }

        @Override
        public void onClose() {

        }

        @Override
        public void onMusicPlay(MusicItemEntity musicItemEntity, MusicSelectFragment.VolumeTimeSource volumeTimeSource) {

        }

        @Override
        public void onPositionChanged(MusicSelectFragment.VolumeTimeSource volumeTimeSource) {

        }

        @Override
        public void onMusicCleared(@Nullable MusicItemEntity musicItemEntity) {

        }
    };

    /**
     * Takes the chosen music's two volumes as the new percentages, shows progress and swaps the
     * background track on a worker thread. The voice percentage becomes the original-track volume
     * and the music percentage the background volume, for example 80 becomes 0.8.
     */
    private void applyMusic(MusicItemEntity m, boolean isFromUnite) {
        m.getMaterialId();
        musicVolume = m.getMusicVolume();
        voiceVolume = m.getOriginalVolume();
        playItem(m);
        selectedMusic = m;
        showProcessing();
        applyMusicTrack(m.getDownloadPath(), voiceVolume / 100f, musicVolume / 100f, m.getStartTime());
        dirty = true;
    }

    /**
     * Returns false as soon as any flag is false, so confirmItem waits until every item is ready.
     */
    private boolean allReady() {
        if (readyFlags == null) {
            return true;
        }
        for (boolean flag : readyFlags) {
            if (!flag) {
                return false;
            }
        }
        return true;
    }

    private boolean isTextEdited() {
        if (TextUtils.isEmpty(rawText)) {
            return false;
        }
        String subtitleText = joinSubtitles();
        if (TextUtils.isEmpty(subtitleText)) {
            return true;
        }
        // True only when the raw text, with punctuation and whitespace removed, equals the joined
        // subtitle lines. getText then returns the raw text with its original punctuation.
        return normalizeText(ChineseCharUtils.removePunctuation(rawText)).equals(normalizeText(subtitleText));
    }

    /**
     * Removes all whitespace and every Unicode punctuation character, so "a, b" and "ab" compare
     * equal.
     */
    private String normalizeText(String s) {
        return s.replaceAll("\\s+", "").replaceAll("\\p{P}", "");
    }

    /**
     * 判断是否是中英文的混合文字,并且一行的长度超过过12个字符
     */
    private boolean isLineTooLong(String[] lines) {
        for (String line : lines) {
            if (line.length() + ChineseCharUtils.countChineseChars(line) > 12) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts downloading the music of a same-effect configuration and returns true, so the
     * download callback rather than confirmItem clears the loading indicator. It returns false for
     * a null item, a zero id and one specific excluded id.
     */
    private boolean applySameEffectMusic(TextVideoSameEffectBean item) {
        if (item == null) {
            return false;
        }
        long materialId = item.getMusicId();
        if (materialId == 0 || materialId == 20039000L) {
            return false;
        }

        if (musicFragment == null) {
            ensureMusicFragment();
        }
        // The download callbacks clear the design view's loading state on success and on error; on
        // success the configuration's music volume is copied onto the entity before applyMusic
        // reads it.
        musicFragment.loadMusic(materialId, 0, new MusicDownloader.DownloadCallback() {
            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloadProgress(MusicItemEntity m, int progress) {

            }

            @Override
            public void onDownloadSuccess(final MusicItemEntity m) {
                designView.updateLoadingAsync(false, true, 0);
                m.setMusicVolume(item.getMusicVolume());
                applyMusic(m, true);
            }

            @Override
            public void onDownloadError(boolean isMD5Error) {
                designView.updateLoadingAsync(false, true, 0);
            }
        });
        return true;
    }

    /**
     * Makes sure a music selection fragment exists without showing it. A fragment already
     * registered under the tag is reused as it is; a new one is placed into the music container
     * and hidden straight away, so showMusicPanel only has to show it.
     */
    private void ensureMusicFragment() {
        if (musicFragment == null) {
            Fragment prevMusicFragment = getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_MUSIC_SELECTOR_TAG);
            if (prevMusicFragment == null) {
                musicFragment = MusicSelectFragment.newInstance(1, durationMs, musicCallback);
            } else {
                musicFragment = (MusicSelectFragment) prevMusicFragment;
                return;
            }
            if (musicFragment == null) {
                return;
            }
            FragmentTransaction musicTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            musicTransaction.replace(R.id.fl_music_container, musicFragment, FRAGMENT_MUSIC_SELECTOR_TAG).hide(musicFragment);
            // commitAllowingStateLoss lets this run even after state has been saved, accepting
            // that the transaction may be lost on restore.
            musicTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Builds evenly timed sentences from the subtitle lines for the text editing screen, at 275
     * per character: lines "ab" and "cde" give 0–550 and 550–1375. A null subtitleLines is first
     * replaced by the placeholders, which changes the field.
     */
    private List<AudioSentenceBean> buildDefaultSentences() {
        List<AudioSentenceBean> bean = new ArrayList<>();
        if (subtitleLines == null) {
            subtitleLines = defaultSubtitles;
        }
        int len = 0;
        for (int i = 0; i < subtitleLines.length; i++) {
            long sTime = 275 * len;
            len += subtitleLines[i].length();
            long eTime = 275 * len;
            AudioSentenceBean audioSentenceBean = new AudioSentenceBean();
            audioSentenceBean.setsTime(sTime);
            audioSentenceBean.seteTime(eTime);
            audioSentenceBean.setText(subtitleLines[i]);
            bean.add(audioSentenceBean);
        }
        return bean;
    }

    /**
     * Produces {"formula_info":{"text_video":{...}}} describing music, volumes, template,
     * background and content; the content is null while the placeholders are shown, and music_id
     * is 0 when no music is chosen.
     */
    private String buildFormulaJson() {
        JsonObject textVideo = new JsonObject();
        textVideo.addProperty("music_id", selectedMusic == null ? 0 : selectedMusic.getMaterialId());
        textVideo.addProperty("music_volume", musicVolume);
        textVideo.addProperty("voice_volume", voiceVolume);
        textVideo.addProperty("alpha", 1);
        textVideo.addProperty("material_id", templateId);
        textVideo.addProperty("background_id", backgroundId);
        textVideo.addProperty("type", 6);
        textVideo.addProperty("subcategory_id", 0);
        textVideo.addProperty("content", joinSubtitles());
        JsonObject textVideoJson = new JsonObject();
        textVideoJson.add("text_video", textVideo);
        JsonObject formulaInfo = new JsonObject();
        formulaInfo.add("formula_info", textVideoJson);
        return formulaInfo.toString();
    }

    /**
     * Caps the text at 72 characters that are not line breaks, counting only the first character
     * of the system line separator as a break. With 80 characters and no breaks the loop stops at
     * index 72 and keeps substring(0, 72), trimmed; shorter text is returned unchanged.
     */
    private String truncateText(String text) {
        if (text.length() > 24 * 3) {
            char[] chars = text.toCharArray();
            int count = 0;
            int currIndex = 0;
            char newline = System.lineSeparator().charAt(0);
            for (int value : chars) {
                if (value != newline) {
                    count++;
                }
                currIndex++;
                if (count >= 24 * 3) {
                    break;
                }
            }
            if (currIndex < text.length()) {
                text = text.substring(0, currIndex).trim();
            }
        }
        return text;
    }

    /**
     * Drops the current voice: checkVoiceChanged deletes its file unless suppressed, both paths
     * are nulled and the sentence list is cleared in place.
     */
    private void clearAudioSentences() {
        checkVoiceChanged();
        originalVoicePath = voicePath = null;
        if (audioSentences != null) {
            audioSentences.clear();
        }
    }

    /**
     * Builds the timed text for the effect template, leaving out empty entries so the indexes stay
     * contiguous. Without sentences it times subtitleLines at 275 per character, so "ab", "",
     * "cde" gives two items, 0–550 and 550–1375; with sentences it copies their recorded times.
     * subtitleLines must be non-null when there are no sentences.
     */
    private TextInfo buildTextInfo() {
        int sizeLen = 0, minSize = 275;
        int count;
        int wordIndex;
        TextInfo textInfo;
        if (ListUtils.isEmpty(audioSentences)) {
            count = 0;
            for (String line : subtitleLines) {
                if (TextUtils.isEmpty(line)) {
                    count++;
                }
            }
            textInfo = new TextInfo(subtitleLines.length - count);
            wordIndex = 0;
            for (String line : subtitleLines) {
                if (!TextUtils.isEmpty(line)) {
                    long sTime = sizeLen * minSize;
                    sizeLen += line.length();
                    long eTime = sizeLen * minSize;
                    textInfo.setTextTime(wordIndex, (int) sTime, (int) eTime);
                    textInfo.setText(wordIndex, line);
                    wordIndex++;
                }
            }
        } else {
            count = 0;
            for (AudioSentenceBean sentence : audioSentences) {
                if (TextUtils.isEmpty(sentence.getText())) {
                    count++;
                }
            }
            textInfo = new TextInfo(audioSentences.size() - count);
            wordIndex = 0;
            for (AudioSentenceBean sentence : audioSentences) {
                if (!TextUtils.isEmpty(sentence.getText())) {
                    long sTime = sentence.getsTime();
                    long eTime = sentence.geteTime();
                    textInfo.setTextTime(wordIndex, (int) sTime, (int) eTime);
                    textInfo.setText(wordIndex, sentence.getText());
                    wordIndex++;
                }
            }
        }
        // Effect, font and colours come from the current template; the font is set only when a
        // path exists and the colours only after parseTextColors has run.
        textInfo.setEffectID(effectId);
        if (!TextUtils.isEmpty(fontPath)) {
            textInfo.setTypeface(fontPath);
        }
        if (textColors != null) {
            textInfo.setTextColor(textColors);
        }
        return textInfo;
    }

    @Nullable
    private BgMusicInfo buildBgMusicInfo(String musicPath) {
        BgMusicInfo bgMusicInfo = null;
        if (FileUtils.exists(musicPath)) {
            bgMusicInfo = new BgMusicInfo();
            bgMusicInfo.setMusicPath(musicPath);
            bgMusicInfo.setRepeat(true);
            bgMusicInfo.setDuration(PlayerWatermarkController.getMediaDuration(musicPath));
            bgMusicInfo.setStartTime(0);
            bgMusicInfo.setSourceStartTime(0);
        }
        return bgMusicInfo;
    }

    private String joinSubtitles() {
        // Compares by reference on purpose: the placeholder lines count as "no user text" only
        // while subtitleLines is the defaultSubtitles array itself, so a copy with the same
        // content would be joined and published. Returns null for the placeholders, so they never
        // reach publish content, the formula JSON or getText.
        if (subtitleLines == defaultSubtitles || subtitleLines == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int lineIndex = 0; lineIndex < subtitleLines.length; lineIndex++) {
            sb.append(subtitleLines[lineIndex]);
            if (lineIndex + 1 < subtitleLines.length) {
                sb.append(System.lineSeparator());
            }
        }
        return sb.toString();
    }

    /**
     * Sums the lengths of all lines and multiplies by 275, for example 5 characters give 1375;
     * every line must be non-null.
     */
    private int totalDuration() {
        int index = 0;
        for (String line : subtitleLines) {
            index += line.length();
        }
        return index * 275;
    }

    /**
     * Builds the full timeline from the fragment's current fields each time the editor starts, so
     * template, voice and background changes show up only after a rebuild through resetTimeline.
     */
    private class TimelineFactory extends AbsTimeLineFactory {
        @Override
        public BaseTimeLineEditor buildTimeLine(@NonNull Context context, @NonNull MVEditor editor) {
            List<VideoInfo> videoInfos = new ArrayList<>();
            VideoInfo videoInfo = new VideoInfo();
            // A null path becomes empty; a pending background from confirmItem then overrides it
            // and is used only once.
            backgroundPath = backgroundPath == null ? "" : backgroundPath;
            if (pendingBackground != null) {
                backgroundPath = pendingBackground.getBackgroundRectPath();
                pendingBackground = null;
            }
            // A path that Color.parseColor accepts becomes a solid-colour clip (type 6), for
            // example "#FF0000" gives 255, 0, 0; otherwise parseColor throws
            // IllegalArgumentException and the string is used as an image file (type 1).
            try {
                int color = Color.parseColor(backgroundPath);
                int rValue = Color.red(color);
                int gValue = Color.green(color);
                int bValue = Color.blue(color);
                videoInfo.setVideoColor(rValue, gValue, bValue);
                videoInfo.setFileType(6);
            } catch (IllegalArgumentException e) {
                videoInfo.setVideoFilePath(backgroundPath);
                videoInfo.setFileType(1);
            }
            // Duration must be fixed before the clip time and the text effect are set: the voice
            // file's length when it exists, otherwise the character-based estimate.
            if (FileUtils.exists(voicePath)) {
                durationMs = PlayerWatermarkController.getMediaDuration(voicePath);
            } else {
                durationMs = totalDuration();
            }
            videoInfo.setVideoTime(0, durationMs);
            videoInfos.add(videoInfo);
            BaseTimeLineEditor baseTimeLineEditor = new DefaultTimeline(editor);
            MTMVTimeLine timeline = MvTimeline.createTimeline(videoInfos);
            MvTextEffectTemplate.createTextEffectTemplate(timeline, buildTextInfo());

            // The voice recording is added as a music track to the first group; setOriginalVolume
            // later changes the volume of that same group.
            if (FileUtils.exists(voicePath)) {
                MTMVGroup mtmvGroup[] = timeline.getGroups();
                if (mtmvGroup != null && mtmvGroup.length > 0) {
                    MTMVGroup mtmvGroup0 = mtmvGroup[0];
                    MTITrack mtiTrack = MTMVTrack.CreateMusicTrack(voicePath, 0, durationMs, 0);
                    mtmvGroup0.addTrack(mtiTrack);
                    // The local track reference is released once the group holds it, and
                    // refreshTracks makes the group pick up the new track.
                    mtiTrack.release();
                    mtmvGroup0.refreshTracks();
                }
            }
            baseTimeLineEditor.setTimeLine(timeline);
            return baseTimeLineEditor;
        }
    }

    /**
     * Returns null until the host has an editor, so the volume setters log an error instead of
     * acting.
     */
    private BaseTimeLineEditor getTimeLineEditor() {
        if (host != null && host.getEditor() != null) {
            return host.getEditor().getPlayerView();
        }
        return null;
    }

    /**
     * Returns true when the music fragment exists and its dismissAndApply call reports true, which
     * lets onBackPressed consume the back press.
     */
    private boolean isMusicPanelShowing() {
        return musicFragment != null && musicFragment.dismissAndApply();
    }

    /**
     * Hides the recording tip the first time the speak button is pressed and adds one to the
     * stored count that showTipsIfNeeded checks.
     */
    private void hideTipsOnce() {
        if (!tipsShown) {
            tipsShown = true;
            if (recordingTipsView.getVisibility() == View.VISIBLE) {
                recordingTipsView.setVisibility(View.GONE);
                int intWithDefault = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), KEY_TIPS_SHOWN_TIME, 0);
                PreferenceUtils.putInt2(BaseApplication.getApplication(), KEY_TIPS_SHOWN_TIME, ++intWithDefault);
            }
        }
    }

    public void setBgMusicVolume(float bgMusicVolume) {
        BaseTimeLineEditor baseTimeLineEditor = getTimeLineEditor();
        if (baseTimeLineEditor != null) {
            baseTimeLineEditor.setBgMusicVolume(bgMusicVolume, 0L);
        } else {
            Logger2.error(TAG, "setBgMusicVolume ==> timeLineEditor == null");
        }
    }

    @Override
    public void attachHost(TextDesignView designView) {
        this.designView = designView;
    }

    /**
     * Fills textColors from the template: an empty list gives a single white entry, and any entry
     * that cannot be parsed becomes white while the others keep their place.
     */
    private void parseTextColors(TextVideoTemplate textVideoTemplate) {
        List<String> templateColors = textVideoTemplate.getTextColor();
        if (ListUtils.isEmpty(templateColors)) {
            textColors = new int[1];
            textColors[0] = Color.WHITE;
            return;
        }
        textColors = new int[templateColors.size()];
        for (int i = 0; i < templateColors.size(); i++) {
            String color = templateColors.get(i);
            try {
                textColors[i] = Color.parseColor(color);
            } catch (Exception ex) {
                textColors[i] = Color.WHITE;
            }
        }
    }

    @SuppressLint("RestrictedApi")
    public void applyMusicTrack(final String bgMusicPath, final float originVolume, final float musicVolume, final long musicSelectPosition) {
        BackgroundExecutor.execute(() -> applyBgMusic(bgMusicPath, musicSelectPosition, musicVolume, originVolume));
    }

    /**
     * Configures the editor for a looping 540x960 preview whose timeline comes from
     * TimelineFactory, with background music, volumes, one-second audio fades, a hidden watermark
     * and the player listener. It needs the host from bindViews and is called from
     * onActivityCreated; if host.init fails the activity is finished.
     */
    private void initPlayer() {
        MVSaveInfo mvSaveInfo = MvSaveInfoFactory.createSaveInfo(540, 960);
        mvSaveInfo.setIsHardWardSave(BitrateCalculator.getInstance().isNotAdaptable());
        PlayViewInfo playViewInfo = PlayViewInfoFactory.createPlayViewInfo(container);
        playViewInfo.setPlayViewType(1);
        playViewInfo.setBackgroundColor(Color.BLACK);
        playViewInfo.setUseImmersiveMode(true);
        playViewInfo.setHideNavigationBar(true);
        PlayerStrategyInfo playerStrategyInfo = PlayerStrategyInfoFactory.createPlayerStrategyInfo();
        playerStrategyInfo.setLooping(true);
        playerStrategyInfo.setIsNeedFirstFrameBitmap(true);
        String bgMusic = selectedMusic != null ? selectedMusic.getDownloadPath() : "";
        BgMusicInfo bgMusicInfo = buildBgMusicInfo(bgMusic);
        WaterMarkInfo waterMarkInfo = null;
        Bitmap waterMarkBitmap = WatermarkDrawer.createWatermarkBitmap(BaseApplication.getApplication(), mvSaveInfo.getOutputWidth(), mvSaveInfo.getOutputHeight());
        if (BitmapUtils.isAvailable(waterMarkBitmap)) {
            String waterMarkImagePath = StoragePaths.getWatermarkPath();
            boolean b = BitmapUtils.saveBitmap(waterMarkBitmap, waterMarkImagePath, Bitmap.CompressFormat.PNG);
            if (b) {
                waterMarkInfo = new WaterMarkInfo();
                waterMarkInfo.setImagePath(waterMarkImagePath);
                waterMarkInfo.setWidth(waterMarkBitmap.getWidth());
                waterMarkInfo.setHeight(waterMarkBitmap.getHeight());
                waterMarkInfo.setVisible(false);
                waterMarkInfo.setIsAlphaPremultiplied(true);
                // The center sits half a bitmap in from the bottom-right corner, so the watermark
                // touches that corner: a 100x40 bitmap on 540x960 gives center (490, 940).
                waterMarkInfo.setCenter(mvSaveInfo.getOutputWidth() - waterMarkBitmap.getWidth() / 2f, mvSaveInfo.getOutputHeight() - waterMarkBitmap.getHeight() / 2f);
            }
        }
        MVEditor.Builder builder = new MVEditor.Builder(getActivity(), this);
        builder.setPlayViewInfo(playViewInfo);
        builder.setMVInfo(MvInfoFactory.createMvInfo(backgroundPath));
        builder.setMVSaveInfo(mvSaveInfo);
        builder.setPlayerStrategyInfo(playerStrategyInfo);
        builder.setBgMusic(bgMusicInfo);
        builder.setEditorConfig(new TimelineFactory());
        builder.setWaterMark(waterMarkInfo);
        builder.setBgMusicVolume(musicVolume / 100f);
        builder.setVolume(voiceVolume / 100f);
        builder.setAudioFadeIn(1000);
        builder.setAudioFadeOut(1000);
        builder.addOnPlayerPlayListener(musicConfig);
        builder.addOnPlayerViewChangedListener(musicConfig);
        builder.addOnSaveListener(musicConfig);
        if (!host.init(builder, getActivity())) {
            getActivity().finish();
            return;
        }
        player = host.getPlayer();
        videoContainerLayout.setMVPlayer(player);
    }

    @Override
    public void applyBackground(TextBackground textBackground) {

    }

    /**
     * 切换背景
     */
    public void setBackgroundPath(String backgroundPath) {
        if (this.backgroundPath != null && (backgroundPath == null || this.backgroundPath.equals(backgroundPath)) || host == null || host.getEditor() == null || host.getEditor().getPlayerView() == null) {
            return;
        }
        dirty = true;
        this.backgroundPath = backgroundPath;
        try {
            int color = Color.parseColor(this.backgroundPath);
            int rValue = Color.red(color);
            int gValue = Color.green(color);
            int bValue = Color.blue(color);
            MvTimeline.changeBackgroud(host.getEditor().getPlayerView().getTimeLine(), rValue, gValue, bValue);
        } catch (IllegalArgumentException e) {
            MvTimeline.changeBackgroud(host.getEditor().getPlayerView().getTimeLine(), this.backgroundPath);
        }
    }

    /**
     * Packs the background path, recognised sentences, recorded sound path and template index into
     * the arguments; onCreate reads the sound path and the sentences on first creation.
     */
    public static TextVideoDesignFragment newInstance(String bgPath, ArrayList<AudioSentenceBean> count, String originalSoundPath, int index) {
        TextVideoDesignFragment fragment = new TextVideoDesignFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_BG_PATH, bgPath);
        bundle.putParcelableArrayList(KEY_AUDIO_SENTENCE, count);
        bundle.putString(KEY_ORIGINAL_SOUND_PATH, originalSoundPath);
        bundle.putInt(KEY_TEMPLATE, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Asks the server to reformat the joined subtitle lines and then applies the template either
     * way. On success the returned "content" is split into lines, stored as alternateLines and
     * used as subtitleLines; a failed request or unreadable JSON keeps the current lines. Progress
     * is shown now if attached, otherwise deferred to onCreate.
     */
    private void requestTextFromServer(TextBaseTemplate textTemplate) {
        if (textPresenter == null) {
            textPresenter = new TextPresenter();
        }
        if (isAdded()) {
            showProcessing();
        } else {
            pendingProgress = true;
        }
        textPresenter.requestFormattedText(joinSubtitles(), new BaseResponseCallback<String>() {
            @Override
            public void handleResponseFailure(ResponseBean r) {
                super.handleResponseFailure(r);
                postToUi(() -> applyTemplateOnFailure(textTemplate));
            }

            @Override
            public void handleResponseSuccess(String result, boolean fromCache) {
                super.handleResponseSuccess(result, fromCache);
                postToUi(() -> applyTemplateOnSuccess(result, textTemplate));
            }

            private void applyTemplateOnFailure(TextBaseTemplate template) {
                applyTemplate(template, true);
            }

            private void applyTemplateOnSuccess(String result, TextBaseTemplate textTemplate) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String text = jsonObject.optString("content");
                    if (!TextUtils.isEmpty(text)) {
                        alternateLines = text.split(System.lineSeparator());
                        subtitleLines = alternateLines;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                applyTemplate(textTemplate, true);
            }
        });
    }

    /**
     * Compares the text with the concatenated alternate lines after both are normalised, so
     * differences in whitespace or punctuation do not matter.
     */
    private boolean matchesAlternate(String text) {
        if (alternateLines == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : alternateLines) {
            sb.append(line);
        }
        String a = normalizeText(sb.toString());
        String b = normalizeText(text);
        return b.equals(a);
    }

    @Override
    public void onTemplateChosen(TextBaseTemplate t) {
    }

    @SuppressLint("RestrictedApi")
    public void applyTemplate(TextBaseTemplate tb, boolean isFromUnite) {
        PugLog.recordLevel1("TextVideoDesignFragment", "changeTemplate ");
        if (!(tb instanceof TextVideoTemplate)) {
            return;
        }
        boolean chooseSame = templateId == tb.getId();
        template = (TextVideoTemplate) tb;
        // Only a different template resets the background to the template's own and releases the
        // player; picking the same template keeps the user's background.
        if (!chooseSame) {
            backgroundId = 0L;
            backgroundPath = template.getBackgroundPath();
            savePositionAndRelease();
        }
        templateId = template.getId();
        fontPath = template.getFontPath();
        parseTextColors(template);
        effectId = template.getEffectTypeId();

        if(tb.mFragmentIsHidden){
            return;
        }
        if (activityCreated) {
            if (isFromUnite) {
                resetTimeline();
                if (musicFragment != null) {
                    musicFragment.reportTemplateTry(selectedMusic, false);
                }
            } else {
                if (host.getEditor() == null || host.getEditor().getPlayerView() == null || host.getEditor().getPlayerView().getTimeLine() == null ||
                        host.getEditor().getPlayerControl() == null) {
                    return;
                }
                showProcessing();
                final MTMVTimeLine timeLine = host.getEditor().getPlayerView().getTimeLine();
                BackgroundExecutor.execute(() -> applyTextTemplate(timeLine));
            }
        }
    }

    /**
     * Runs on a worker thread. It sets the new background music (or none), applies both volumes,
     * stops the player, clears the timeline's music when there is none, applies the edit info and
     * prepares the player again. The player is stopped synchronously so the timeline is not
     * changed during playback.
     */
    private void applyBgMusic(String bgMusic, long mMusicSelectPosition, float musicVolume, float originVolume) {
        if (host == null) {
            return;
        }
        MVEditor mvEditor = host.getEditor();
        BgMusicInfo bgMusicInfo = buildBgMusicInfo(bgMusic);
        if (bgMusicInfo != null) {
            bgMusicInfo.setSourceStartTime(mMusicSelectPosition);
        }
        mvEditor.setBgMusic(bgMusicInfo);
        BaseTimeLineEditor baseTimeLineEditor = mvEditor.getPlayerView();
        if (baseTimeLineEditor == null) {
            return;
        }
        setBgMusicVolume(musicVolume);
        setOriginalVolume(originVolume);
        host.getPlayer().stopPlayerSync();
        if (bgMusicInfo == null) {
            baseTimeLineEditor.getTimeLine().setBgm(null);
        }
        host.getEditor().getPlayerView().applyEditInfo();
        host.getPlayer().prepare(true);
    }

    /**
     * Swaps only the text effect on the given timeline, stopping the player first and preparing it
     * again afterwards, without rebuilding the clip or tracks.
     */
    private void applyTextTemplate(MTMVTimeLine timeline) {
        host.getEditor().getPlayerControl().stopPlayerSync();
        MvTextEffectTemplate.createTextEffectTemplate(timeline, buildTextInfo());
        host.getEditor().getPlayerControl().prepare(true);
    }

    /**
     * Sets the editor volume and also the volume of group 0, where TimelineFactory puts the voice
     * track.
     */
    public void setOriginalVolume(float value) {
        BaseTimeLineEditor baseTimeLineEditor = getTimeLineEditor();
        if (baseTimeLineEditor != null) {
            baseTimeLineEditor.setVolume(value);
            MTMVGroup[] mtmvGroup = baseTimeLineEditor.getTimeLine().getGroups();
            if (mtmvGroup != null && mtmvGroup.length > 0) {
                mtmvGroup[0].setVolume(value);
            }
        } else {
            Logger2.error(TAG, "setOriginalVolume ==> timeLineEditor == null");
        }
    }

    /**
     * Element-by-element equality; it returns false if either array is null, even when both are.
     */
    private boolean sameArray(String[] a, String[] b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0, len = a.length; i < len; i++) {
            if (!a[i].equals(b[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports stats, marks the publish type and opens the publish screen with the exported video,
     * the cover, the 540x960 size, the player duration, the subtitle text, the formula JSON and
     * the music, then finishes the hosting activity.
     */
    private void submitResult() {
        if (selectedMusic != null && !selectedMusic.isMute()) {
            String.valueOf(selectedMusic.getMaterialId());
        }
        reportStats();
        PublishStore.INSTANCE.setPublishType(12);
        CommunityLauncher.openPublishForVideo(getActivity(), outputPath, coverPath, 540, 960, getMusicHost().getPlayer().getDuration(), null, joinSubtitles(), 1, buildFormulaJson(), null, selectedMusic, null, false);
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Final export step, posted to the UI thread by saveCover: reports the save and music choice,
     * opens publishing and dismisses progress.
     */
    private void finishEditing() {
        FeedEventReporter.reportTextVideoSave(getDurationMs());
        if (selectedMusic != null) {
            if (musicFragment != null) {
                MusicSelectFragment.reportMusicSave(selectedMusic, 1);
            }
        }
        submitResult();
        onRefresh();
    }

    /**
     * Clears the detail reporter and queues one event per chosen option. backgroundId -1, which
     * setText sets, is reported with a fixed value, and 0 reports nothing. The voice name is sent
     * only when the current voice differs from the original recording. Duration is rounded to
     * whole seconds, so 2600 ms is sent as 3.
     */
    private void reportStats() {
        EditDetailReporter instance = EditDetailReporter.getInstance();
        instance.clear();
        if (backgroundId == -1) {
            instance.addEvent(new StatItem("06035046", "9999"));
        } else if (backgroundId != 0L){
            instance.addEvent(new StatItem("06035046", String.valueOf(backgroundId)));
        }
        if (templateId != 0L) {
            new StatItem("06035050", String.valueOf(templateId)).report();
        }
        if (selectedMusic != null) {
            instance.addEvent(new StatItem("06035047", String.valueOf(selectedMusic.getMaterialId())));
        }
        if (FileUtils.exists(originalVoicePath)) {
            instance.addEvent(new StatItem("06035048", "ok"));
        }
        boolean b = !TextUtils.equals(voicePath, originalVoicePath) && !TextUtils.isEmpty(voicePath);
        if (b && !TextUtils.isEmpty(voiceName)) {
            instance.addEvent(new StatItem("06035058", voiceName));
        }
        int seconds = Math.round(durationMs / 1000.0f);
        instance.addEvent(new StatItem("07042", String.valueOf(seconds)));
    }

    /**
     * Runs on a worker thread after metadata is written. It reads the frame at time 0 of the
     * exported file, whose path is the page name set in openEditor, saves it as the cover and then
     * finishes on the UI thread; if the host or the file is missing it returns without publishing.
     */
    private void saveCover() {
        if (getHostActivity() == null) {
            return;
        }
        if (!FileUtils.exists(getPageName())) {
            return;
        }
        Bitmap bitmap = CoverFrameUtils.getCoverFrameQuiet(getPageName(), 0);
        saveCoverBitmap(bitmap);
        postToUi(this::finishEditing);
    }

    /**
     * The previous temporary cover is deleted before writing, and coverPath changes only when the
     * bitmap is usable, so a failed frame leaves the earlier path in place.
     */
    private void saveCoverBitmap(Bitmap bitmap) {
        if (BitmapUtils.isAvailable(bitmap)) {
            Context context = BaseApplication.getApplication();
            coverPath = StorageUtil.getFilePath(context, "coverTemp.cover");
            FileUtils.delete(coverPath);
            BitmapUtils.saveBitmap(bitmap, coverPath, Bitmap.CompressFormat.JPEG);
        }
    }

    private void scheduleMusicUpdate() {
        BackgroundExecutor.execute(this::saveCover);
    }

    private void showProcessing() {
        showLoading(getResources().getString(com.renvozo.framework.R.string.processing));
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Opens the music selection panel from the bottom. It pauses playback and remembers whether it
     * was running, so volume changes can restart it. The original-sound option is enabled only
     * when the recorded voice file exists; an existing fragment is shown, otherwise it is added.
     */
    private void showMusicPanel() {
        if (getPlayer() != null) {
            musicPanelShown = isPlaying();
            if (musicPanelShown) {
                pausePlayer();
                musicPanelShown = true;
            }
        } else {
            musicPanelShown = false;
        }
        // Like ensureMusicFragment, this reuses a fragment already registered under the tag.
        if (musicFragment == null) {
            Fragment prevMusicFragment = getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_MUSIC_SELECTOR_TAG);
            if (prevMusicFragment == null) {
                musicFragment = MusicSelectFragment.newInstance(1, durationMs, musicCallback);
            } else {
                musicFragment = (MusicSelectFragment) prevMusicFragment;
            }
        }
        musicFragment.setOriginalEnabled(FileUtils.exists(originalVoicePath));
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_from_bottom_with_accelerate, 0);
        if (!musicFragment.isAdded()) {
            transaction.add(R.id.fl_music_container, musicFragment, FRAGMENT_MUSIC_SELECTOR_TAG);
        } else {
            transaction.show(musicFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the recording tip centered above the speak icon while the stored count is below 3, and
     * otherwise marks tips as shown for the rest of the process. Example: icon left 300, width 60
     * and tip width 200 give a left margin of 300 + 30 − 100 = 230. Views must already be laid out
     * for the widths to be real.
     */
    private void showTipsIfNeeded() {
        if (!tipsShown && recordingTipsView.getVisibility() != View.VISIBLE) {
            int intWithDefault = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), KEY_TIPS_SHOWN_TIME, 0);
            if (intWithDefault < 3) {
                int speakIconX = speakIcon.getLeft();
                int speakIconWidth = speakIcon.getWidth();
                int recordingTipsViewWidth = recordingTipsView.getWidth();
                int leftMargin = speakIconX + speakIconWidth / 2 - recordingTipsViewWidth / 2;
                FrameLayout.LayoutParams manyLayoutParams = (FrameLayout.LayoutParams) recordingTipsView.getLayoutParams();
                manyLayoutParams.leftMargin = leftMargin;
                recordingTipsView.setLayoutParams(manyLayoutParams);
                recordingTipsView.setVisibility(View.VISIBLE);
            } else {
                tipsShown = true;
            }
        }
    }

    /**
     * The icon is in colour only while a voice file exists, showing that voice changing is
     * available.
     */
    private void updateChangeSoundIcon() {
        if (change_sound_iv == null) {
            return;
        }
        if (FileUtils.exists(voicePath)) {
            change_sound_iv.setImageResource(R.drawable.meitu_text_design_change_sound_ic);
        } else {
            change_sound_iv.setImageResource(R.drawable.meitu_text_design_change_sound_ic_gray);
        }
    }

    /**
     * Replaces the subtitle lines with the sentence texts, one line per sentence; a null or empty
     * list leaves the current lines unchanged.
     */
    private void setSubtitles(List<AudioSentenceBean> soundText) {
        if (!ListUtils.isEmpty(soundText)) {
            subtitleLines = new String[soundText.size()];
            for (int index = 0; index < soundText.size(); index++) {
                AudioSentenceBean text = soundText.get(index);
                subtitleLines[index] = text.getText();
            }
        }
    }

    /**
     * Player callbacks that drive the export sequence and the start of playback once the timeline
     * is prepared.
     */
    public class PlayerEventListener extends VideoEditorListenerAdapter {

        @Override
        public void onPlayerSaveFailed(int a) {
            super.onPlayerSaveFailed(a);
            onRefresh();
        }

        @Override
        public void onPlayerSaveStart() {
            super.onPlayerSaveStart();
            // The watermark is turned on only for the duration of a save, so it appears in the
            // exported file but not in the preview.
            setWatermarkVisible(true);
            showProcessing();
        }

        /**
         * Called once the music metadata has been written: the watermark is hidden again and the
         * cover is saved on a worker thread, which leads on to publishing.
         */
        private void onMetadataWritten(int result) {
            PugLog.recordLevel1(TAG, "writeMusicMetadataToVideoFiles result " + result);
            setWatermarkVisible(false);
            scheduleMusicUpdate();
        }

        @Override
        public void onPlayerSaveComplete() {
            super.onPlayerSaveComplete();
            if (getHostActivity() == null) {
                return;
            }
            VideoMetadataHelper.embedMusicMetadata(getPageName(), this::onMetadataWritten, selectedMusic); // 嵌入元数据
        }

        @Override
        public void onPlayerViewRenderReady() {
            super.onPlayerViewRenderReady();
            Logger2.debug("weigan palyerlisten onPlayerViewRenderReady ");
            if (mMaskView != null && mMaskView.getVisibility() != View.GONE) {
                mMaskView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPlayerProgress(long startMs, long durationMs) {
            super.onPlayerProgress(startMs, durationMs);
        }

        /**
         * After each preparation, for example after resetTimeline, this restores music and
         * playback, makes sure the music fragment exists, dismisses progress and may show the
         * recording tip.
         */
        @Override
        public void onPlayerPrepared() {
            super.onPlayerPrepared();
            playItem(selectedMusic);
            startPlayer();
            ensureMusicFragment();
            onRefresh();
            if (mPlayIcon != null) {
                mPlayIcon.setVisibility(View.VISIBLE);
            }
            showTipsIfNeeded();
            Logger2.debug("weigan palyerlisten onPlayerPrepared ");
        }

        @Override
        public void onPlayEnd() {
            super.onPlayEnd();
            Logger2.debug("weigan palyerlisten onPlayEnd ");
            handlePlayEnd();
        }

        @Override
        public void onPlayStart() {
            super.onPlayStart();
            Logger2.debug("weigan palyerlisten onPlayStart ");
        }
    }

    /**
     * Restarts the editor, which rebuilds the timeline from the current fields; the progress shown
     * here is dismissed by onRefresh, which onPlayerPrepared calls.
     */
    private void resetTimeline() {
        showProcessing();
        if (host.getEditor() != null) {
            host.getEditor().start();
        }
    }

    @Override
    public void confirmItem(TextDesignItem mvFxConfig, final TextBackground background, final Object extraData, boolean[] readyFlagsParam, boolean skipCover) {
        PugLog.recordLevel1("TextVideoDesignFragment", "applyInitData");
        readyFlags = readyFlagsParam;
        if (allReady()) {
            String subtitle = null;
            TextVideoSameEffectBean effectConfig = null;
            if (extraData instanceof TextVideoSameEffectBean) {
                effectConfig = (TextVideoSameEffectBean) extraData;
                subtitle = effectConfig.getContent();
            }
            onTemplateApply(mvFxConfig.getTemplate(), subtitle, false);
            if (background != null) {
                pendingBackground = background;
            }
            if (!applySameEffectMusic(effectConfig)) {
                designView.updateLoadingAsync(false, true, 0);
            }
        }
    }

    /**
     * Updates the editor's watermark visibility and writes the info back; it does nothing when
     * there is no editor or no watermark.
     */
    public void setWatermarkVisible(boolean isAble) {
        MVEditor eidtor = getMusicHost().getEditor();
        if (eidtor != null) {
            WaterMarkInfo waterMarkInfo = eidtor.getWaterMark();
            if (waterMarkInfo != null) {
                waterMarkInfo.setVisible(isAble);
                eidtor.setWaterMark(waterMarkInfo);
            }
        }
    }

    @Override
    protected boolean shouldAutoResume() {
        return false;
    }

    @Override
    public int saveState(String movePath, String pkgName, int formulaType, int musicLikeCount, long musicDuration) {
        return 0;
    }

    @Override
    public void onRefresh() {
        postToUi(this::dismissProgress);
    }

    public int getDurationMs() {
        return durationMs;
    }

    @Override
    public EditorController getMusicHost() {
        return host;
    }

    @Override
    public void showLoading(@NonNull String message) {
        if (getHostActivity() == null) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        try {
            if (progressDialog == null) {
                progressDialog = new CommonProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setMessage(message);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Music volume changes count only when music is selected; each changed value marks the work
     * dirty and goes to the editor as a 0–1 fraction.
     */
    private void onVolumeChanged(int newMusic, int newVoice) {
        if (musicVolume != newMusic && selectedMusic != null) {
            dirty = true;
            musicVolume = newMusic;
            setBgMusicVolume((musicVolume * 1f) / 100);
        }
        if (voiceVolume != newVoice) {
            dirty = true;
            voiceVolume = newVoice;
            setOriginalVolume((voiceVolume * 1f) / 100);
        }
    }

    @Override
    public String getText() {
        if (isTextEdited()) {
            return rawText;
        }
        return joinSubtitles();
    }

    @Override
    public void onTemplateApply(final TextBaseTemplate tb, final String content, boolean skipCover) {
        PugLog.recordLevel1("TextVideoDesignFragment", "applyTemplate");
        long templateId = tb.getId();
        if (this.templateId != templateId || skipSameEffect) {
            skipSameEffect = false;
            // skipCover true means this apply does not count as an unsaved change.
            dirty = !skipCover;
            rawText = content;
            String safeContent = TextUtils.isEmpty(content) ? null : ChineseCharUtils.removePunctuation(content);
            if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(safeContent)) {
                String[] safeSubtitles = truncateText(safeContent).split(System.lineSeparator());
                if (FileUtils.exists(voicePath) && !sameArray(subtitleLines, safeSubtitles)) {
                    clearAudioSentences();
                }
                subtitleLines = safeSubtitles;
                // Lines that are too long are replaced by server-formatted lines, reused from
                // alternateLines when the same text was formatted before.
                if (isLineTooLong(subtitleLines)) {
                    if (matchesAlternate(safeContent)) {
                        subtitleLines = alternateLines;
                        applyTemplate(tb, true);
                    } else {
                        requestTextFromServer(tb);
                    }
                } else {
                    applyTemplate(tb, true);
                }
            } else {
                subtitleLines = defaultSubtitles;
                clearAudioSentences();
                applyTemplate(tb, true);
            }
        } else {
            Logger2.debug("same effect click");
        }
    }

    @Override
    public void onBackgroundSelected(final TextBackground data) {
        // Stores the id for reporting and switches the background on the live timeline.
        backgroundId = data.getId();
        setBackgroundPath(data.getBackgroundRectPath());
        data.isCustomBackground();
    }

    @Override
    public void setText(String content) {
        // Marks the background as user-defined, which reportStats reports with its own value.
        backgroundId = -1;
    }

    @Override
    public void onImageResult(Fragment target, Uri imagePath, int requestCode) {
        // Two pending results make the onPause and onResume around the crop screen skip player
        // handling.
        pendingResults = 2;
        TextCropBgActivity.launch(null, target, TextPicRatio.RATIO_9_16, imagePath, requestCode);
    }

    @Override
    public boolean canExit(TextPicData picData) {
        // Returns dirty, which turns true after template, background, music, volume or
        // returned-result changes.
        return dirty;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void showError(String errorMsg) {
        designView.showPendingText(errorMsg);
    }

    @Override
    public void setPanelOpen(boolean opened) {

    }

    @Override
    public void onPanelVisibilityChanged(boolean visible) {
        PugLog.recordLevel1Format(TAG, "onPanelVisibleChanged visible=%s", visible);
        if (visible) {
            if (isPlaying()) {
                pausePlayer();
            }
        } else {
            if (!isPlaying()) {
                startPlayer();
            }
        }
    }

    @Override
    public void openEditor(View pendingView, final Parcelable extra, String opaqueState) {
        if (FileUtils.exists(voicePath) || durationMs >= 1375) {
            savePositionAndRelease();
            outputPath = ExportSession.generateVideoPath();
            setPageName(outputPath);
            if (!TextUtils.equals(voicePath, originalVoicePath)) {
                TextUtils.isEmpty(voicePath);
            }
        } else {
            designView.showToastRes(R.string.meitu_text_video_text_too_short_msg);

        }
    }

    /**
     * Keeps the current voice file through the next checkVoiceChanged call, which would otherwise
     * delete it.
     */
    public void suppressVoiceReload() {
        ignoreVoiceChange = true;
    }

    @Override
    public void onPanelResult(boolean global, String soundPath, String callbackName) {
        PugLog.recordLevel1Format(TAG, "onPanelResult apply=%s voicePath=%s vcn=%s", global, soundPath, callbackName);
        if (global) {
            this.voiceName = callbackName;
            voicePath = soundPath;
            resetTimeline();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (isMusicPanelShowing()) {
            return true;
        }
        if (designView == null) {
            return false;
        }
        return designView.onExitConfirm();
    }

    @Override
    public void onClick(View v) {
        // RapidActionGuard drops repeated taps, so a double tap cannot open two child screens.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.meitu_text_design_music_iv) {
            showMusicPanel();
        } else if (id == R.id.meitu_text_design_speak_iv) {
            hideTipsOnce();
            String content = null;
            // Recording starts with the current lines joined by line breaks, or with no text while
            // the placeholders are shown; request code 109 matches onActivityResult.
            if (subtitleLines != null && subtitleLines != defaultSubtitles) {
                int maxIndex = subtitleLines.length - 1;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < subtitleLines.length; i++) {
                    sb.append(subtitleLines[i]);
                    if (i != maxIndex) {
                        sb.append(System.lineSeparator());
                    }
                }
                content = sb.toString();
            }
            SoundRecordingActivity.start2(this, content, 109);
            mResumeFocus = false;
        } else if (id == R.id.meitu_text_design_change_sound_iv) {
            boolean showEntry;
            if (FileUtils.exists(voicePath)) {
                FragmentActivity activity = getActivity();
                // The voice panel is created once; showEntry is true only on the call that creates
                // it.
                if (activity != null && voicePanel == null) {
                    voicePanel = new ChangeVoicePanel(activity);
                    voicePanel.setListener(this);
                    showEntry = true;
                } else {
                    showEntry = false;
                }
                if (voicePanel != null) {
                    voicePanel.showPanel(voicePath, originalVoicePath, showEntry);
                }
            } else {
                designView.showToastRes(R.string.meitu_text__change_voice_msg);
            }
            mResumeFocus = false;
        } else if (id == R.id.video_container) {
            // Text editing receives the recognised sentences, or placeholder timing built from the
            // lines when there are none.
            List<AudioSentenceBean> sentences = ListUtils.isEmpty(audioSentences) ? buildDefaultSentences() : audioSentences;
            mResumeFocus = false;
            TextVideoEditActivity.startFromFragment(this, voicePath, sentences);
        } else if (id == R.id.meitu_text_design_play_ic) {
            if (isPlaying()) {
                pausePlayer();
            } else {
                startPlayer();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextEffectUtils.setAppContext(BaseApplication.getApplication());
        PugLog.recordLevel1(TAG, "onCreate");
        if (firstCreate && getArguments() != null) { // 获取传递参数，音频地址和语音识别结果
            originalVoicePath = voicePath = getArguments().getString(KEY_ORIGINAL_SOUND_PATH);
            audioSentences = getArguments().getParcelableArrayList(KEY_AUDIO_SENTENCE);
            musicConfig = new PlayerEventListener();
            firstCreate = false;
        }
        if (pendingProgress) {
            showProcessing();
            pendingProgress = false;
        }
    }

    /**
     * Audio focus changes are received but have no effect.
     */
    private static void onAudioFocusChange(int focusChange) {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_fragment_text_video, container, false);
    }

    /**
     * Finds the video container and creates the editor host; this must happen before initPlayer in
     * onActivityCreated uses host and container.
     */
    private void bindViews(View view) {
        videoContainerLayout = (VideoContainerParentLayout) findView(view, R.id.video_container);
        container = videoContainerLayout.getVideoContainer();
        host = new EditorController();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PugLog.recordLevel1(TAG, "onViewCreated");
        bindViews(view);
        view.findViewById(R.id.meitu_text_design_music_iv).setOnClickListener(this);
        change_sound_iv = view.findViewById(R.id.meitu_text_design_change_sound_iv);
        change_sound_iv.setOnClickListener(this);
        view.findViewById(R.id.video_container).setOnClickListener(this);
        speakIcon = view.findViewById(R.id.meitu_text_design_speak_iv);
        speakIcon.setOnClickListener(this);
        recordingTipsView = view.findViewById(R.id.tv_recording_tips);
        mPlayIcon = view.findViewById(R.id.meitu_text_design_play_ic);
        mPlayIcon.setOnClickListener(this);
        videoContainerLayout.setPlayerIndicatorView(mPlayIcon);
        mMaskView = view.findViewById(R.id.videoMaskView);
        // On devices with a notch the top bar gets status bar insets and the tip is moved down by
        // the status bar height, so both stay below the cutout.
        if (NotchUtil.hasNotch()) {
            WindowInsetsUtils.fitStatusBar((ViewGroup) view.findViewById(R.id.top_container));
            final ViewGroup.LayoutParams layoutParams = recordingTipsView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                final int statusBar = StatusBarUtils2.getStatusBarHeight();
                marginLayoutParams.topMargin += statusBar;
                recordingTipsView.setLayoutParams(marginLayoutParams);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PugLog.recordLevel1(TAG, "onActivityCreated");
        activityCreated = true;
        initPlayer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        dirty = true;
        if (requestCode == 109) {
            checkVoiceChanged();
            voicePath = originalVoicePath = data.getStringExtra("RESULT_FILE_PATH");
            ArrayList<AudioSentenceBean> sentences = data.getParcelableArrayListExtra("RESULT_AUDIO_SENTIENCE");
            audioSentences = sentences;
            // One extra pending result makes the next onResume return early, leaving playback to
            // the rebuild started below.
            pendingResults++;
            setSubtitles(sentences);
            updateChangeSoundIcon();
            rawText = null;
            alternateLines = null;
            resetTimeline();
        } else if (requestCode == 88 && data != null && data.hasExtra("KEY_INPUT_TEXT")) {
            ArrayList<AudioSentenceBean> sentences = data.getParcelableArrayListExtra("KEY_INPUT_TEXT");
            if (FileUtils.exists(voicePath)) {
                audioSentences = sentences;
            }
            setSubtitles(sentences);
            rawText = null;
            alternateLines = null;
            resetTimeline();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        PugLog.recordLevel1("TextVideoDesignFragment", "onHiddenChanged hidden: " + hidden);
        if (hidden) {
            savePositionAndRelease();
            skipSameEffect = true;
            pausePlayer();
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        } else {
            mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingResults > 0) {
            pendingResults--;
            return;
        }
        if (!resumeMusic) {
            startPlayer();
        }
        resumeMusic = false;
        updateChangeSoundIcon();
        if (!isHidden()) {
            mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        mResumeFocus = true;
    }

    @Override
    public void onPause() {
        if (pendingResults > 0) {
            pendingResults--;
        } else {
            if (isPlaying()) {
                pausePlayer();
                resumeMusic = false;
            } else {
                resumeMusic = true;
            }
        }
        ChangeVoicePanel panel = voicePanel;
        if (panel != null) {
            panel.onPagePause();
        }
        // Focus is kept when leaving for a child screen started from onClick, which cleared
        // mResumeFocus.
        if (mResumeFocus) mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (voicePanel != null) {
            voicePanel.releaseBlurAsync();
            voicePanel = null;
        }
        checkVoiceChanged();
        if (mMaskView != null) {
            mMaskView.setVisibility(View.INVISIBLE);
        }
        PugLog.recordLevel1(TAG, "onSaveInstanceState");
    }

    /**
     * Deletes the current voice file unless suppressVoiceReload set the one-shot flag, which this
     * call clears. Callers use it before voicePath is replaced or dropped.
     */
    private void checkVoiceChanged() {
        if (ignoreVoiceChange) {
            ignoreVoiceChange = false;
            return;
        }
        if (FileUtils.exists(voicePath)) {
            FileUtils.delete(voicePath);
            updateChangeSoundIcon();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_MUSIC_PATH", 239);
        PugLog.recordLevel1(TAG, "onSaveInstanceState");
    }
}

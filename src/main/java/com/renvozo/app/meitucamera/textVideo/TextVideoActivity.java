/*
 * Screen for editing a video made from a list of spoken sentences: it receives the sentences
 * through an intent and hosts a TextVideoFragment that plays, restyles and saves the video. The
 * bottom tabs change the text in another activity, the template and background through
 * TextVideoSelectorController, and the music through a slide-in FragmentMusicSelector. Edits are
 * sent to the fragment, and the chosen ids and volumes are kept in fields for the publish formula.
 * Next step generates an output path and stores it both here and as the fragment's page name.
 * ExportListener then reacts to the fragment's save callbacks, either finishing with a toast or,
 * in testing mode, taking a cover frame on a background thread and opening the community publish
 * page.
 */
package com.renvozo.app.meitucamera.textVideo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.renvozo.analyticswrapper.FeedEventReporter;
import com.renvozo.analyticswrapper.PageStatisticsObserver;
import com.renvozo.app.meitucamera.FragmentMusicSelector;
import com.renvozo.app.meitucamera.FragmentSoundRecording;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.text.TextCropBgActivity;
import com.renvozo.app.text.video.bean.AudioSentenceBean;
import com.renvozo.bean.textpic.TextPicRatio;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.dialog.CommonProgressDialog;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraMusic;
import com.renvozo.meitupic.meltenor.core.entities.TextVideoBackground;
import com.renvozo.meitupic.meltenor.core.entities.TextVideoTemplate;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.ActivityStateUtils;

import ui.BitmapUtils;
import clickutil.RapidActionGuard;
import app.bridge.CommunityLauncher;
import editor.EditorController;
import app.async.BackgroundExecutor;
import videoeditor2.ExportSession;
import files.FileUtils;
import storage.StorageUtil;
import app.effect.CoverFrameUtils;
import media.MediaUtils;
import music.fragment.MusicFragment;
import app.player.dispatch.MVPlayer;
import textvideo.TextVideoFragment;
import textvideo.TextVideoSelectorController;
import toast.ToastUtil;
import videoeditor.VideoEditorListenerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文字转视频 编辑页
 */
public class TextVideoActivity extends AbsWebviewH5Activity implements View.OnClickListener,
        TextVideoBackgroundFragment.Callback2, TextVideoTemplateFragment.OnTemplateSelectListener {

    public static void start(Context context, List<AudioSentenceBean> audioSentences) {
        Intent intent = new Intent(context, TextVideoActivity.class);
        intent.putParcelableArrayListExtra("KEY_INPUT_TEXT", (ArrayList<? extends Parcelable>) audioSentences);
        context.startActivity(intent);
    }
    /**
     * Read only by templateClickListener: at 0 its taps are ignored, and at 2 they only show a
     * toast.
     */
    private int mode = 0;

    private ArrayList<AudioSentenceBean> audioSentences;
    private String resultPath;

    private TextVideoFragment textVideoFragment;
    private String coverPath;
    //进度条
    private CommonProgressDialog progressDialog;

    //底部文字、模板、音乐栏
    private FragmentMusicSelector musicSelector;
    /**
     * Records whether the player was playing when the music selector opened; onResume refreshes it
     * too.
     */
    private boolean wasPlaying;
    private TextView textIcon;
    private TextView modelIcon;
    private TextView musicIcon;
    private View musicLine;
    private View modelLine;
    private TextVideoSelectorController panelController;
    //当前选中音乐
    private MaterialEntity selectedMusic = CameraMusic.NONE_COMMUNITY_MUSIC;
    //背景图片
    private TextView backgroundIcon;
    private View backgroundLine;
    private int[] modelPicIds = {R.drawable.meitu_text_video_model_pic_one, R.drawable.meitu_text_video_model_pic_two, R.drawable.meitu_text_video_model_pic_three};
    /**
     * Ignores rapid repeat taps first, then applies the mode rules before any template config is
     * loaded.
     */
    private View.OnClickListener templateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (RapidActionGuard.isRapidTap()) {
                return;
            }
            if (mode == 0) {
                return;
            }
            if (mode == 2) {
                ToastUtil.showShortToast("\u8fd9\u4e2a\u6a21\u677f\u5e95\u5c42\u8fd8\u6ca1\u6709\u63d0\u4f9b");
                return;
            }
            // mode is set to 0 before the branch below, so the first configuration path is the one
            // passed to loadTemplateConfig.
            mode = 0;
            if (textVideoFragment != null) {
                String configPath = null;
                if (mode == 0) {
                    configPath = "assets/MelteNor/2201/220110001/configuration.plist";
                } else if (mode == 1) {
                    configPath = "assets/MelteNor/2201/220110999/configuration.plist";
                }
                if (!TextUtils.isEmpty(configPath)) {
                    textVideoFragment.loadTemplateConfig(configPath);
                }
            }
        }
    };
    private int selectedColor;
    private int unselectedColor;
    /**
     * Template material id, written as material_id in the publish formula.
     */
    private long materialId;
    /**
     * Written as background_id in the formula: 0 after onCreate or a template change, the material
     * id for a listed background, -1 after a cropped custom image.
     */
    private long backgroundId;

    @Override
    public void onMaterialsChanged() {
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_video);
        // If the extra is absent, audioSentences stays null and is passed to the fragment as null.
        if (getIntent() != null && getIntent().hasExtra("KEY_INPUT_TEXT")) {
            audioSentences = getIntent().getParcelableArrayListExtra("KEY_INPUT_TEXT");
        }
        backgroundId = 0;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback restarts on resume only while the music selector is absent or hidden, so it
        // does not play under an open selector.
        if (getPlayer() != null && (musicSelector == null || musicSelector.isHidden())) {
            getPlayer().start();
        }

        if (getPlayer() != null) {
            // Taken after the start call above, so it reflects the state right after resuming.
            wasPlaying = getPlayer().isPlaying();
        }
    }

    private void initViews() {
        selectedColor = getResources().getColor(R.color.color_fd4965);
        unselectedColor = getResources().getColor(R.color.color_2c2e30);
        //底部工具栏
        findViewById(R.id.fl_text).setOnClickListener(this);
        findViewById(R.id.fl_model).setOnClickListener(this);
        findViewById(R.id.fl_music).setOnClickListener(this);
        findViewById(R.id.fl_background).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);

        findViewById(R.id.tv_next_step).setOnClickListener(this);

        textIcon = findViewById(R.id.tv_icon_text);
        modelIcon = findViewById(R.id.tv_icon_model);
        musicIcon = findViewById(R.id.tv_icon_music);
        backgroundIcon = findViewById(R.id.tv_icon_background);

        modelLine = findViewById(R.id.line_model);
        musicLine = findViewById(R.id.line_music);
        backgroundLine = findViewById(R.id.line_background);

        // Created before initFragment, because the template and background callbacks use it to
        // refresh the selector.
        panelController = new TextVideoSelectorController(this);
        initFragment();
    }

    private void initFragment() {
        //视频编辑Fragment
        textVideoFragment = (TextVideoFragment) getSupportFragmentManager().findFragmentByTag("TextVideoFragment");
        if (textVideoFragment == null) {
            textVideoFragment = TextVideoFragment.newInstance("", audioSentences, FragmentSoundRecording.TEMP_FILE_PATH
                    , "", "assets/MelteNor/2201/220110001/configuration.plist");
        }
        // Set on both reused and new fragments, so save and player callbacks reach this activity
        // instance.
        textVideoFragment.setMusicConfig(new ExportListener());

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.fragment_container, textVideoFragment, "TextVideoFragment");
        // Allowing state loss lets the commit go through without throwing if the activity state
        // has already been saved.
        trans.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.fl_text) {
            TextVideoEditActivity.startFromActivity(this, FragmentSoundRecording.TEMP_FILE_PATH, audioSentences);
        } else if (id == R.id.fl_model) {
            setTabSelected(backgroundIcon, false);
            setTabSelected(modelIcon, true);
            modelLine.setVisibility(View.VISIBLE);
            backgroundLine.setVisibility(View.INVISIBLE);
            panelController.showTemplateSelector();
        } else if (id == R.id.fl_music) {
            showMusicSelector();
        } else if (id == R.id.fl_background) {
            setTabSelected(backgroundIcon, true);
            setTabSelected(modelIcon, false);
            modelLine.setVisibility(View.INVISIBLE);
            backgroundLine.setVisibility(View.VISIBLE);
            panelController.showBackgroundSelector();
        } else if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_next_step) {
            if (selectedMusic.getMaterialId() != 22029000L) {
                String.valueOf(selectedMusic.getMaterialId());
            }
            // Each tap of next step creates a fresh output path, so a second export does not reuse
            // the first file.
            setResultPath(ExportSession.generateVideoPath());
        }
    }

    /**
     * The selected tab is drawn bold in the accent colour, and the unselected tab is drawn in the
     * normal weight and the grey colour.
     */
    private void setTabSelected(TextView tab, boolean selected) {
        if (selected) {
            tab.setTextColor(selectedColor);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            tab.setTextColor(unselectedColor);
            tab.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Receives the fragment's player and save events and ties them to this screen's progress
     * dialog, watermark and exit flow.
     */
    public class ExportListener extends VideoEditorListenerAdapter {

        @Override
        public void onPlayerProgress(long position, long duration) {
            super.onPlayerProgress(position, duration);
        }

        @Override
        public void onPlayerPrepared() {
            super.onPlayerPrepared();
            // stopPlayback calls start(), so a newly prepared player begins playing and the
            // progress dialog from a template or music change is closed.
            stopPlayback();
            dismissProgress();
        }

        @Override
        public void onPlayerViewRenderReady() {
            super.onPlayerViewRenderReady();

        }

        @Override
        public void onPlayerSaveStart() {
            super.onPlayerSaveStart();
            // The watermark is shown only while the video is being saved and is hidden again on
            // completion.
            if (textVideoFragment != null) {
                textVideoFragment.setWatermarkVisible(true);
            }
            showProcessing();
        }

        @Override
        public void onPlayerSaveFailed(int reason) {
            super.onPlayerSaveFailed(reason);
            // The failure reason is not examined; the dialog is simply closed so the screen can be
            // used again.
            dismissProgress();
        }

        @Override
        public void onPlayerSaveComplete() {
            super.onPlayerSaveComplete();
            // The save can finish after the activity is gone; returning early avoids touching
            // views or finishing a dead screen.
            if (!ActivityStateUtils.isAlive(TextVideoActivity.this)) {
                return;
            }
            if (textVideoFragment != null) {
                textVideoFragment.setWatermarkVisible(false);
            }
            // In testing mode the progress dialog stays open until exportAfterCover dismisses it
            // after the publish page opens.
            if (AppConfig.isTestingEnabled()) {
                exportAfterCoverAsync();
                return;
            }
            ToastUtil.showResToast(R.string.meitu_camera__pic_saved_to_album);
            // Scanning registers the saved file with the media store so it appears in the gallery.
            MediaUtils.scanMedia(resultPath);
            dismissProgress();
            TextVideoActivity.this.finish();
        }
    }

    private void exportAfterCoverAsync() {
        // Extracting a frame and writing a JPEG block, so this work runs off the main thread.
        BackgroundExecutor.execute(this::generateCover);
    }

    private void generateCover() {
        // The fragment's page name holds the output path set by setResultPath; if that file does
        // not exist, neither the cover nor the publish step runs.
        if (getSecureContextForUI() == null) {
            return;
        }
        MusicFragment fragment = textVideoFragment;
        if (fragment != null && FileUtils.exists(fragment.getPageName())) {
            //获取视频封面
            Bitmap coverFrame = CoverFrameUtils.getCoverFrameQuiet(textVideoFragment.getPageName(), 0);
            saveCover(coverFrame);
            // The publish page has to be opened on the UI thread, so control hops back after the
            // cover is written.
            securelyRunOnUiThread(() -> {
                exportAfterCover();
            });
        }
    }

    private void exportAfterCover() {
        if (textVideoFragment != null) {
            // Reports the video duration before the publish page opens; the dialog is dismissed
            // only after exportVideo returns.
            FeedEventReporter.reportSharePublishClickCountLong(textVideoFragment.getVideoDuration());
        }
        exportVideo();
        dismissProgress();
    }

    /**
     * Despite its name, this starts the player when one exists.
     */
    private void stopPlayback() {
        if (getPlayer() != null) {
            getPlayer().start();
        }
    }

    private void stopPlaybackQuietly() {
        stopPlayback();
    }

    /**
     * Uses a fixed temp name, so each export overwrites the previous cover; if the bitmap is
     * unusable, coverPath keeps its earlier value, which may be null.
     */
    private void saveCover(Bitmap cover) {
        if (BitmapUtils.isAvailable(cover)) {
            coverPath = StorageUtil.getTempFilePath(BaseApplication.getApplication(), "coverTemp.cover");
            FileUtils.prepareFile(coverPath);
            BitmapUtils.save(cover, coverPath, Bitmap.CompressFormat.JPEG);
        }
    }

    @Override
    public void onBackgroundChosen(TextVideoBackground bg) {
        // The background and its id change only when the fragment exists, so the formula id never
        // refers to a background that was not applied.
        if (textVideoFragment != null) {
            textVideoFragment.updateBackground(bg.getBackgroundFilePath());
            backgroundId = bg.getMaterialId();
        }
    }

    /**
     * Handles three request codes: 88 returns edited sentences, 56 returns a picked image to crop,
     * and 57 returns the cropped background path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 88 && data != null && data.hasExtra("KEY_INPUT_TEXT")) {
            audioSentences = data.getParcelableArrayListExtra("KEY_INPUT_TEXT");
            textVideoFragment.updateAudioSentences(audioSentences);
        }
        //裁剪背景
        if (requestCode == 56) {
            if (data != null && getSecureContextForUI() != null) {
                if (data.getData() != null) {
                    cropBackground(data.getData());
                } else if (data.getBooleanExtra("key_take_photo_in_album", false)) {
                    String path = data.getStringExtra("key_take_photo_in_album_result_path");
                    if (!TextUtils.isEmpty(path)) {
                        Uri uri = Uri.fromFile(new File(path));
                        cropBackground(uri);
                    }
                }
            }

        } else if (requestCode == 57 && data.hasExtra("CROP_IMAGE_RESULT")) {
            String cropBg = data.getStringExtra("CROP_IMAGE_RESULT");
            if (textVideoFragment != null) {
                textVideoFragment.updateBackground(cropBg);
                if (panelController != null) {
                    panelController.refreshBackgroundSelector();
                }
                // -1 marks a user-cropped background in the publish formula, as opposed to 0 for a
                // template background or a listed material id.
                backgroundId = -1;
            }
        }
    }

    /**
     * 裁剪背景图
     *
     * @param imageUri 输入图片
     */
    private void cropBackground(Uri imageUri) {
        if (textVideoFragment != null) {
            // Hands the fragment a pending count of 2 before the crop screen takes over.
            textVideoFragment.setPendingPauseSkips(2);
        }
        // A 9:16 crop matches the 540x960 size passed to the publish page, because 540/960 = 9/16.
        TextCropBgActivity.launch(this, null, TextPicRatio.RATIO_9_16, imageUri, 57);
    }

    @Override
    public void onBackPressed() {
        // An open music selector takes the back press first; the exit confirmation appears only
        // when no selector is showing.
        if (closeMusicSelector()) {
            return;
        }
        new CommonAlertDialog.Builder(TextVideoActivity.this)
                .setMessage(R.string.meitu_text_pic_back_confirm_message)
                .setNegativeButton(R.string.option_no, null)
                .setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextVideoActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

    public void dismissProgress() {
        // Posted to the UI thread so it can be called from player and save callbacks whatever
        // thread they run on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

    }

    public void showProcessing() {
        showProgress(getResources().getString(com.renvozo.framework.R.string.processing));
    }

    private void showProgress(String msg) {
        try {
            // Showing a dialog on a finishing or destroyed activity fails, so both states are
            // skipped.
            if (isFinishing()) return;
            if (isDestroyed()) {
                return;
            }
            // A single non-cancelable dialog is created on first use and then reused.
            if (progressDialog == null) {
                progressDialog = new CommonProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            // A call made while the dialog is already showing keeps the old message; any exception
            // is printed and swallowed.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setMessage(msg);
                progressDialog.setDialogStyle(0);
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTemplateSelected(TextVideoTemplate template) {
        if (textVideoFragment != null) {
            // An online template's bg.png is appended directly to its file path, so that path must
            // end with a separator; offline templates use the bundled asset.
            String path = template.isOnline() ? (template.getTemplateFilePath() + "bg.png") : "assets/MelteNor/2203/220310001/bg.png";
            // The dialog opened here is closed through dismissProgress, for example when
            // onPlayerPrepared fires.
            showProcessing();
            textVideoFragment.updateBackground(path);
            textVideoFragment.loadTemplateConfig(template.getTemplateFilePath());

            if (panelController != null) {
                panelController.refreshBackgroundSelector();
            }
            materialId = template.getMaterialId();
            // The background now comes from the template, so the separate background id is reset
            // to 0.
            backgroundId = 0;
        }
    }

    /**
     * Produces {"formula_info":{"text_video":{...}}}, where both volumes are integers from 0 to
     * 100 and background_id follows the 0, id or -1 rule.
     */
    private String buildFormulaJson() {
        JsonObject textVideo = new JsonObject();
        textVideo.addProperty("music_id", selectedMusic.getMaterialId());
        textVideo.addProperty("music_volume", musicVolumeValue);
        textVideo.addProperty("voice_volume", voiceVolumeValue);
        textVideo.addProperty("alpha", 1);
        textVideo.addProperty("material_id", materialId);
        textVideo.addProperty("background_id", backgroundId);
        textVideo.addProperty("type", 6);
        //所有文字视频该参数为0
        textVideo.addProperty("subcategory_id", 0);

        JsonObject formulaInfo = new JsonObject();
        formulaInfo.add("text_video", textVideo);

        JsonObject formula = new JsonObject();
        formula.add("formula_info", formulaInfo);
        return formula.toString();
    }

    private void exportVideo() {
        if (getSecureContextForUI() == null) {
            return;
        }

        // The publish type is set on the shared store before the publish page opens.
        PublishStore.INSTANCE.setPublishType(12);
        CommunityLauncher
                .openPublishForVideo(TextVideoActivity.this, resultPath, coverPath, 540, 960,
                        textVideoFragment.getMusicHost().getPlayer().getDuration(), null, joinSentences(), 1,
                        buildFormulaJson(), null, null, null, false);
    }


    /**
     * Adds a line separator only between sentences, so "a", "b", "c" becomes three lines with no
     * trailing break, and an empty list gives "".
     */
    public String joinSentences() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0, count = audioSentences.size(); i < count; i++) {
            AudioSentenceBean audioSentenceBean = audioSentences.get(i);
            builder.append(audioSentenceBean.getText());
            if (i + 1 < count) {
                builder.append(System.lineSeparator());
            }
        }
        return builder.toString();
    }

    //音乐
    private void showMusicSelector() {
        // Remembers whether the video was playing and pauses it while the selector covers the
        // screen.
        if (null != getPlayer()) {
            wasPlaying = getPlayer().isPlaying();
            if (wasPlaying) {
                getPlayer().pause();
                wasPlaying = true;
            }
        } else {
            wasPlaying = false;
        }

        // The callback is attached only to a newly created selector; a selector found by tag keeps
        // whatever callback it already had.
        if (musicSelector == null) {
            musicSelector = (FragmentMusicSelector) getSupportFragmentManager().findFragmentByTag("FragmentMusicSelector");
            if (musicSelector == null) {
                musicSelector = FragmentMusicSelector.newInstance();
                musicSelector.setCallback(new FragmentMusicSelector.MusicSelectorCallback() {
                    @Override
                    public void onMusicApplied(MaterialEntity music, int musicVolume, int recordVolume) {
                        if (music.getMaterialId() != 22029000L) {
                            String.valueOf(music.getMaterialId());
                        }
                        TextVideoActivity.this.musicVolumeValue = musicVolume;
                        TextVideoActivity.this.voiceVolumeValue = recordVolume;
                        selectedMusic = music;
                        // The applied music must be a CameraMusic, or this cast throws a
                        // ClassCastException.
                        CameraMusic selectMusic = (CameraMusic) music;
                        if (textVideoFragment != null) {
                            showProcessing();
                            // Volumes come in as 0 to 100 and are scaled to 0 to 1 (80 becomes
                            // 0.8); the recording volume is passed before the music volume.
                            textVideoFragment.applyAudioSettings(selectMusic.getMaterialFileUrl(), (recordVolume / 100.0f), (musicVolume / 100.0f));
                        }
                    }

                    @Override
                    public void onDismissRequested() {
                        syncVolumes();
                        // Playback restarts only when no progress dialog is showing, so it does
                        // not resume while a music change is still being processed.
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            stopPlaybackQuietly();
                        }
                    }
                });

            }
        }
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.setCustomAnimations(R.anim.top_up_slow, R.anim.top_down_slow, R.anim.top_up_slow, R.anim.top_down_slow);
        // The first opening adds the selector over the whole content view, and later openings only
        // show it again.
        if (!musicSelector.isAdded()) {
            tx.add(android.R.id.content, musicSelector, "FragmentMusicSelector");
        } else {
            tx.show(musicSelector);
        }
        tx.commitAllowingStateLoss();
        // Page tracking started here is stopped in closeMusicSelector.
        PageStatisticsObserver.startTrackingPage(this, "music_choice_hw", 0);
    }

    private EditorController getEditorSession() {
        // Returns null when either the fragment or its host is missing, and getPlayer passes that
        // null on, so callers check for it.
        return textVideoFragment != null ? textVideoFragment.getMusicHost() : null;
    }

    public MVPlayer getPlayer() {
        return getEditorSession() != null ? getEditorSession().getPlayer() : null;
    }

    /**
     * Returns true only when a visible selector was closed, which lets onBackPressed consume the
     * press.
     */
    private boolean closeMusicSelector() {
        if (musicSelector != null && !musicSelector.isHidden()) {
            PageStatisticsObserver.stopTrackingPage(this, "music_choice_hw");
            musicSelector.closeSelector();
            stopPlaybackQuietly();
            syncVolumes();
            return true;
        }
        return false;
    }

    /**
     * Pushes only the volumes that changed; for example, music moving from 100 to 60 calls
     * setBgMusicVolume(0.6).
     */
    private void syncVolumes() {
        if (textVideoFragment == null || musicSelector == null) {
            return;
        }
        int musicVolume = musicSelector.getMusicVolume();
        int voiceVolume = musicSelector.getVoiceVolume();

        if (musicVolumeValue != musicVolume) {
            musicVolumeValue = musicVolume;
            textVideoFragment.setBgMusicVolume(musicVolume * 1.0F / 100.0F);
        }

        if (voiceVolumeValue != voiceVolume) {
            voiceVolumeValue = voiceVolume;
            textVideoFragment.setOriginalVolume(voiceVolume * 1.0F / 100.0F);
        }
    }

    private void setResultPath(String resultPath) {
        MusicFragment fragment = textVideoFragment;
        // Without a fragment, resultPath keeps its old value, because the fragment's page name is
        // where generateCover later looks for the file.
        if (fragment != null) {
            fragment.setPageName(resultPath);
            this.resultPath = resultPath;
        }
    }


    /**
     * 100 means full volume, which becomes a factor of 1.0 when sent to the fragment.
     */
    private int musicVolumeValue = 100;
    private int voiceVolumeValue = 100;
}

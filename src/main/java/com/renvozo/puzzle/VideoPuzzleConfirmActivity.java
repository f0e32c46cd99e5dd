/*
 * Previews a finished video puzzle inside a hosted fragment, gives it play, pause and seek
 * controls, and exports it to a file whose paths are returned to the caller. start() hands over
 * the model through a static field. onCreate reads the intent flags, builds the views and attaches
 * the fragment. The fragment's editor controller supplies the player, and the inner PlayerCallback
 * receives its events. Preparation sets the duration and audio fades, render-ready produces a
 * cover, and the save callbacks drive the progress dialog, the failure handling, the metadata
 * embedding and the media scan. Once the scan completes, the activity sets its result and
 * finishes. In save-direct mode the screen shows only the video, and the export starts by itself
 * once the cover has been produced.
 */
package com.renvozo.puzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.image_process.VideoPuzzleModel;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.SaveProgressDialog;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.mtcommunity.publish.VideoMetadataHelper;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.music.PlaybackReporter;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ActivityStateUtils;
import com.renvozo.util.AudioFocusHelper;

import analytics.AnalyticsUtil;
import app.async.BackgroundExecutor;
import ui.BitmapUtils;
import editor.EditorController;
import app.effect.CoverFrameUtils;
import app.effect.MediaUtils2;
import logging.Logger2;
import notch.ActivityCallbacks;
import app.player.dispatch.MVPlayer;
import storage.FileUtils;
import storage.StorageUtil;
import app.media.timeline2.BaseTimeLineEditor;
import toast.ToastUtil;
import videoeditor.VideoEditorListenerAdapter;
import videoeditor2.ExportSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoPuzzleConfirmActivity extends BaseActivity implements View.OnClickListener, ActivityCallbacks {

    private static final String TAG = "VideoPuzzleConfirmActivity";
    /**
     * Lets initFragment find a fragment that survived recreation, so it is reused instead of a
     * second one being added.
     */
    private static final String FRAGMENT_TAG = "VideoPuzzleConfirmFragment";
    /**
     * Handed over through this static field by start() rather than the Intent; onDestroy clears
     * it unless the activity is recreated, and onCreate finishes at once when it is null.
     */
    public static VideoPuzzleModel videoPuzzleModel = null;
    /**
     * The caller receives the result of this screen under this request code.
     */
    private static final int REQUEST_CODE = 256;

    /**
     * Chooses the output path scheme in saveVideo.
     */
    private boolean fromAlbum;
    private VideoPuzzleConfirmFragment confirmFragment;
    protected WaitingDialog waitingDialog;
    private String videoPath;
    /**
     * Set only when saveCoverImage gets a usable bitmap; the existence checks on it decide whether
     * a cover still has to be produced.
     */
    private String coverPath;
    /**
     * When true, every control except the video is hidden, playback does not auto-start, and the
     * export begins after the cover is saved.
     */
    private boolean saveDirect = false;

    private SaveProgressDialog saveProgressDialog;
    private AudioFocusHelper lifecycleHelper = null;
    private ImageView playButton;
    private TextView currentTimeView;
    private TextView durationView;
    private SeekBar seekBar;

    /**
     * Created only when not in save-direct mode, so every use is null-checked.
     */
    private PlaybackReporter musicTrack;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Allows dismissal from save callbacks that may arrive after the activity state has been
     * saved.
     */
    private void dismissSaveProgressDialog() {
        if (saveProgressDialog != null) {
            saveProgressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Rounds to the nearest whole second before splitting. 61500 ms becomes 61.5 s and rounds to
     * 62, giving "01:02". 3725000 ms gives 3725 s, shown as "01:02:05". 499 ms rounds down to
     * "00:00".
     */
    public static String formatDuration(long millis) {
        int seconds = Math.round(millis / 1000f);
        int remainingSeconds = seconds % 60;
        int minutes = (seconds / 60) % 60;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, remainingSeconds);
        } else {
            return String.format(Locale.US, "%02d:%02d", minutes, remainingSeconds);
        }
    }

    /**
     * Returns null until initFragment has assigned the fragment, which is why getPlayer and its
     * callers all check for null.
     */
    private EditorController getEditorController() {
        return confirmFragment != null ? confirmFragment.getMusicHost() : null;
    }

    /**
     * The waiting dialog shown here is dismissed in onPlayerPrepared outside save-direct mode, or
     * in onDestroy otherwise.
     */
    private void initFragment() {
        showDefaultWaitingDialog();
        confirmFragment = (VideoPuzzleConfirmFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (confirmFragment == null) {
            confirmFragment = VideoPuzzleConfirmFragment.newInstance(videoPuzzleModel);
        }
        // A new callback is attached even to a reused fragment, so that events reach this activity
        // instance rather than a destroyed one.
        confirmFragment.setMusicConfig(new PlayerCallback());
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        beginTransaction.replace(com.renvozo.app.meitucamera.R.id.fragment_container, confirmFragment, FRAGMENT_TAG);
        beginTransaction.commitAllowingStateLoss();
    }

    private void initViews() {
        // Hides every sibling of the fragment container, leaving only the video visible during a
        // direct save.
        if (saveDirect) {
            ViewGroup group = findViewById(R.id.layout_video_puzzle);
            for(int i = 0; i < group.getChildCount(); i++){
                View child = group.getChildAt(i);
                if(child.getId() == R.id.fragment_container) continue;
                child.setVisibility(View.GONE);
            }
        }
        findViewById(R.id.fragment_container).setOnClickListener(this);
        findViewById(R.id.btn_video_puzzle_close).setOnClickListener(this);
        findViewById(R.id.tv_save_share).setOnClickListener(this);
        playButton = findViewById(R.id.btn_player_trigger);
        currentTimeView = findViewById(R.id.tv_video_current);
        durationView = findViewById(R.id.tv_video_duration);
        seekBar = findViewById(R.id.seekbar_video);

        playButton.setOnClickListener(this);
        // Starts from the model's total duration in milliseconds; onPlayerPrepared replaces it
        // with the timeline duration when that is positive.
        seekBar.setMax((int) videoPuzzleModel.getTotalDuration());
        durationView.setText(formatDuration(videoPuzzleModel.getTotalDuration()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers whether playback was running when a drag began, so that releasing the drag
            // resumes only in that case.
            private boolean wasPlayingBeforeSeek = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from updateProgress would otherwise seek the
                // player back to its own position.
                if (fromUser) {
                    MVPlayer player = getPlayer();
                    if (player != null) {
                        // Seeks coarsely to a key frame while dragging; endTouchSeek then lands on
                        // the exact released position.
                        player.seekToKeyFrame(progress);
                    }
                    updateProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                MVPlayer player = getPlayer();
                if (player != null) {
                    wasPlayingBeforeSeek = player.isPlaying();
                    player.beginTouchSeek();
                    player.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MVPlayer player = getPlayer();
                if (player != null) {
                    player.endTouchSeek(seekBar.getProgress());
                    if (wasPlayingBeforeSeek) {
                        player.start();
                        wasPlayingBeforeSeek = false;
                    }
                }
            }
        });
    }

    /**
     * Runs when the save progress dialog is cancelled. It stops the player synchronously and,
     * outside save-direct mode, rewinds to 0 for the preview.
     */
    private void resumePlayback() {
        getPlayer().stopPlayerSync();
        if (!saveDirect) {
            getPlayer().prepareSeekTo(0, true);
        }
        AnalyticsUtil.reportMoveSaveClickNo();
    }

    public static String createOutputVideoPath() {
        // File names resolve only to the second, so two saves within the same second share a name.
        String format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String path = ActivityPuzzle.creativeDirectory;
        files.FileUtils.ensureDirectory(path);
        // The directory string is concatenated directly with the file name, so it must end with a
        // separator.
        return path + "MV_" + format + ".mp4";
    }

    /**
     * The result is set only after the media scan completes, so the caller receives the content
     * URI along with both paths.
     */
    private void notifySaveFinished() {
        PugLog.recordLevel1(TAG, "onVideoSaved " + videoPath + " " + FileUtils.exists(videoPath));
        MediaUtils2.scanMediaWithClient(videoPath, new MediaScannerConnection.MediaScannerConnectionClient() {
            public void onMediaScannerConnected() {
            }

            public void onScanCompleted(String path, Uri uri) {
                Intent intent = new Intent();
                intent.putExtra("result_puzzle_video_path", videoPath);
                intent.putExtra("result_puzzle_cover_path", coverPath);
                intent.putExtra("result_puzzle_video_uri", uri);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * The path is stored before the export starts, because the failure, retry and completion
     * callbacks all read videoPath.
     */
    private void saveVideo() {
        videoPath = fromAlbum ? createOutputVideoPath() : ExportSession.generateVideoPath();
        setVideoSource(videoPath);
    }

    /**
     * Uses one fixed cache name, so each cover replaces the previous one. An unusable bitmap
     * leaves coverPath as it was.
     */
    private void saveCoverImage(Bitmap coverImage) {
        if (BitmapUtils.isAvailable(coverImage)) {
            coverPath = StorageUtil.getCacheFilePath(BaseApplication.getApplication(), "coverTemp.cover");
            FileUtils.delete(coverPath);
            BitmapUtils.saveBitmap(coverImage, coverPath, Bitmap.CompressFormat.JPEG );
        }
    }

    /**
     * The model goes through the static field rather than the intent; only the flag and the music
     * entity travel as extras.
     */
    public static void start(Activity activity, VideoPuzzleModel videoPuzzleModel, boolean fromAlbum, MusicItemEntity musicItemEntity) {
        Intent intent = new Intent(activity, VideoPuzzleConfirmActivity.class);
        intent.putExtra("edit_from_xiaomi_album", fromAlbum);
        intent.putExtra("extra_key_music", musicItemEntity);
        VideoPuzzleConfirmActivity.videoPuzzleModel = videoPuzzleModel;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Does nothing when no usable UI context remains. Otherwise the export starts, and its
     * progress comes back through the PlayerCallback save events.
     */
    private void setVideoSource(final String uri) {
        if (getSecureContextForUI() == null) {
            return;
        }
        EditorController editController = getEditorController();
        if (editController != null) {
            editController.save(uri);
        }
    }

    @SuppressLint("RestrictedApi")
    private void showSaveProgressDialog() {
        if (saveProgressDialog == null) {
            saveProgressDialog = SaveProgressDialog.newInstance(true);
        }
        // Set on each show because the dialog instance is reused across saves.
        saveProgressDialog.setOnCancelListener(this::resumePlayback);
        saveProgressDialog.show(getSupportFragmentManager(), "VideoSaveProgressDialog");
        AnalyticsUtil.reportSaveProgressShow();
    }

    private void togglePlayback() {
        MVPlayer player = getPlayer();
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
        }
    }

    /**
     * Shared by player progress events and by user drags on the seek bar.
     */
    private void updateProgress(long progress) {
        if (seekBar != null) {
            seekBar.setProgress((int) progress);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatDuration(progress));
        }
    }

    protected void dismissWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    public MVPlayer getPlayer() {
        return getEditorController() != null ? getEditorController().getPlayer() : null;
    }

    protected boolean isWaitingDialogShowing() {
        return waitingDialog != null && waitingDialog.isShowing();
    }

    /**
     * A dialog that is already showing is left untouched, message included. Cancelling is disabled
     * on every call, and the delay is passed on to showDelayed.
     */
    protected void showWaitingDialog(String message, long delay) {
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialog(this);
            waitingDialog.setCancelable(false);
            waitingDialog.setCanceledOnTouchOutside(false);
        } else {
            waitingDialog.setCancelable(false);
        }
        if (waitingDialog != null && !isWaitingDialogShowing()) {
            if (!TextUtils.isEmpty(message)) {
                waitingDialog.setMessage(message);
            }
            waitingDialog.showDelayed(delay);
        }
    }

    public void startPlayer() {
        if (getPlayer() != null) {
            getPlayer().start();
        }
    }

    @Override
    public void finish() {
        MVPlayer player = getPlayer();
        if (player != null && musicTrack != null) {
            musicTrack.finish(player.getCurrentPosition());
        }
        super.finish();
    }

    protected void showDefaultWaitingDialog() {
        showWaitingDialog(null, 0);
    }

    @Override
    public void onClick(View v) {
        // Taps arriving within 300 ms of the previous click are ignored, preventing double saves
        // or double toggles.
        if (BaseActivity.isWithinClickInterval(300L)) {
            return;
        }
        if (v.getId() == R.id.btn_video_puzzle_close) {
            finish();
        } else if (v.getId() == R.id.tv_save_share) {
            saveVideo();
            AnalyticsUtil.reportSaveClick();
        } else if (v.getId() == R.id.btn_player_trigger || v.getId() == R.id.fragment_container) {
            togglePlayback();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_puzzle_confirm);
        fromAlbum = getIntent().getBooleanExtra("edit_from_xiaomi_album", false);
        // After a process restart the static field is empty, so there is nothing to preview and
        // the screen closes at once.
        if (videoPuzzleModel == null) {
            Logger2.e(TAG, "sVideoPuzzleModel == null");
            finish();
            return;
        } else {
            saveDirect = videoPuzzleModel.isSaveDirect();
            if (!saveDirect) {
                musicTrack = new PlaybackReporter(3);
                musicTrack.setPlayInfo((MusicItemEntity) getIntent().getSerializableExtra("extra_key_music"), videoPuzzleModel.getTotalDuration());
            }
        }
        // Created before the views; audio focus is requested in onStart.
        lifecycleHelper = new AudioFocusHelper(this);
        initViews();
        initFragment();
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        // Kept for the activity recreated after a configuration change, which reads it in onCreate.
        if (!isChangingConfigurations()) {
            videoPuzzleModel = null;
        }
        dismissWaitingDialog();
        dismissSaveProgressDialog();
        // Clearing the listener prevents a late cancel from calling resumePlayback on a destroyed
        // activity.
        if (saveProgressDialog != null) {
            saveProgressDialog.setOnCancelListener(null);
            saveProgressDialog = null;
        }
        if (lifecycleHelper != null) {
            lifecycleHelper.release();
            lifecycleHelper = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (lifecycleHelper != null) {
            lifecycleHelper.requestFocus(true);
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * Receives player and export events from the fragment's editor. initFragment assigns a fresh
     * instance each time the fragment is attached.
     */
    public class PlayerCallback extends VideoEditorListenerAdapter {
        private long saveStartTime = 0;

        /**
         * Falls back to a frame taken from the exported file when no cover exists yet, then
         * returns the result and closes the progress dialog.
         */
        private void onMetadataWritten(int success) {
            PugLog.recordLevel1(TAG, "writeMusicMetadataToVideoFiles result " + success);
            if (!FileUtils.exists(coverPath)) {
                Bitmap bitmap = CoverFrameUtils.getCoverFrameQuiet(videoPath, -1);
                saveCoverImage(bitmap);
            }
            notifySaveFinished();
            dismissSaveProgressDialog();
        }

        private void updateSaveProgress(long progress, long max) {
            if (!ActivityStateUtils.isActivityAlive(VideoPuzzleConfirmActivity.this)) {
                return;
            }
            // Multiplies before dividing so integer division does not truncate to 0. For example,
            // 250 of 1000 gives 25.
            long currentProgress = 100 * progress / max;
            if (saveProgressDialog != null) {
                saveProgressDialog.setProgress((int) currentProgress);
            }
        }

        /**
         * Runs on a background thread started from onPlayerViewRenderReady. In save-direct mode it
         * starts the export only after the cover is written, so the cover is ready for the result.
         */
        private void generateCover() {
            final MVPlayer player = getPlayer();
            Bitmap bitmap = player.getFirstFrameCopy();
            saveCoverImage(bitmap);
            if (saveDirect) {
                saveVideo();
            }
        }

        @Override
        public void onPlayerProgress(long progress, long max) {
            super.onPlayerProgress(progress, max);
            updateProgress(progress);
        }

        @Override
        public void onPlayerPrepared() {
            super.onPlayerPrepared();
            if (!saveDirect) {
                dismissWaitingDialog();
                startPlayer();
            }
            // Without a timeline there is no reliable duration, so the model's duration stays on
            // the seek bar and no fades are applied.
            if (getEditorController() == null || getEditorController().getEditor().getTimeLineEditor() == null || getEditorController().getEditor().getTimeLineEditor().getTimeLine() == null) {
                return;
            }
            BaseTimeLineEditor timeLineEditor = getEditorController().getEditor().getTimeLineEditor();
            long duration = timeLineEditor.getTimeLine().getDuration();
            if (seekBar != null && durationView != null && duration > 0) {
                seekBar.setMax((int) duration);
                durationView.setText(formatDuration(duration));
                // Only timelines of at least 3000 ms get a 1000 ms fade in and fade out. A 2500 ms
                // video gets none, while a 5000 ms one keeps 3000 ms at full volume.
                if (duration >= 3000) {
                    timeLineEditor.setAudioFadeOut(1000);
                    timeLineEditor.setAudioFadeIn(1000);
                }
            }
        }

        @Override
        public void onPlayPause() {
            super.onPlayPause();
            if (playButton != null) {
                playButton.setImageResource(R.drawable.meitu_puzzle_video_state_start);
            }
        }

        @Override
        public void onPlayerViewRenderReady() {
            super.onPlayerViewRenderReady();
            // Skips generation when a cover has already been saved during this activity's life.
            if (!FileUtils.exists(coverPath)) {
                BackgroundExecutor.execute(() -> generateCover());
            }
        }

        @Override
        public void onPlayerSaveProgressUpdate(long progress, long max) {
            super.onPlayerSaveProgressUpdate(progress, max);
            // Moved onto the UI thread because it updates the progress dialog.
            securelyRunOnUiThread(() -> updateSaveProgress(progress, max));
        }

        @Override
        public void onPlayEnd(){
            super.onPlayEnd();
            if (musicTrack != null) {
                musicTrack.increaseCount();
            }
        }

        @Override
        public void onPlayerSaveStart() {
            super.onPlayerSaveStart();
            showSaveProgressDialog();
            // Start point for the elapsed time reported in onPlayerSaveComplete.
            saveStartTime = System.currentTimeMillis();
        }

        @Override
        public void onPlayStart() {
            super.onPlayStart();
            if (playButton != null) {
                playButton.setImageResource(R.drawable.meitu_puzzle_video_state_pause);
            }
        }

        @Override
        public void onPlayerSaveFailed(int errorCode) {
            super.onPlayerSaveFailed(errorCode);
            PugLog.recordLevel4(TAG, "onPlayerSaveFailed v = " + errorCode);
            // 65537: retry the save without hardware encoding
            if (errorCode == 65537) {
                if (getEditorController() != null) {
                    MVPlayer player = getEditorController().getPlayer();
                    if (player != null) {
                        player.setHardwareSave(false);
                    }
                    // The retry writes to the same videoPath and reuses the open progress dialog.
                    setVideoSource(videoPath);
                }
                MediaUtils2.reportDeviceMode();
            } else {
                // Any other code deletes the partial file. A direct save closes the screen, while
                // the preview is stopped and rewound to its start.
                PugLog.recordLevel4(TAG, "onPlayerSaveFailed errorCode = " + errorCode + " deleteFile = " + FileUtils.delete(videoPath));
                dismissSaveProgressDialog();
                if (saveDirect) {
                    finish();
                } else {
                    getPlayer().stopPlayerSync();
                    getPlayer().prepareSeekTo(0, true);
                }
            }
        }

        @Override
        public void onPlayerSaveComplete() {
            super.onPlayerSaveComplete();
            final long consumeTime = System.currentTimeMillis() - saveStartTime;
            // Shows the export time in milliseconds only when AppConfig.isNotRestricted() allows
            // it.
            if (AppConfig.isNotRestricted()) {
                ToastUtil.showLongToast("保存耗时：" + consumeTime + "ms");
            }
            // Embeds the music chosen in the intent; onMetadataWritten receives the result and
            // completes the save flow.
            VideoMetadataHelper.embedMusicMetadata(videoPath, (result)-> onMetadataWritten(result), (MusicItemEntity) getIntent().getSerializableExtra("extra_key_music"));
        }
    }
}

/*
 * Lets the user pick a video frame as a cover, and returns the chosen time, the video path and a
 * saved JPEG of the frame. onCreate takes the start time, the path and a player model from saved
 * state or the intent. It works out the trimmed duration, sets up the cover bar and starts a muted
 * video view, which seeks to the start time once prepared. The cover bar pulls up to eight
 * thumbnails through getBitmapAt, and these are cached by slot. Dragging the bar seeks the video.
 * The finish button runs saveCoverTask on a background thread, which extracts a full-size frame,
 * saves it to a fixed file, and posts the result back on the UI thread. One waiting dialog covers
 * both the initial load and the save.
 */
package com.renvozo.app.video.cover;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.video.cover.widget.ChooseCoverBar;
import com.renvozo.library.analytics.TeemoPageInfo;
import com.renvozo.library.analytics.annotation.TeemoPageIgnore;
import com.renvozo.library.analytics.sdk.observer.param.EventParam;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.media.tools.editor.MTMVVideoEditor;
import com.renvozo.media.tools.editor.MVEditorTool;
import com.renvozo.media.tools.editor.VideoEditorFactory;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtplayer.MediaInfo;
import com.renvozo.mtplayer.widget.MTVideoView;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ActivityStateUtils;
import com.renvozo.video.editor.player.MTMVPlayerModel;

import toast.ToastUtil;
import app.file.FileUtils;
import app.async.BackgroundExecutor;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import ui.BitmapUtils;
import storage.StorageUtil;

@TeemoPageIgnore
public class SetCoverActivity extends FragmentActivity implements ChooseCoverBar.IChooseVideoSectionBar, MediaInfo.OnCompletionListener, MediaInfo.OnErrorListener, MediaInfo.PlayerListener, MediaInfo.OnInfoListener, MediaInfo.OnSeekCompleteListener, TeemoPageInfo {

    /**
     * A progress equal to this value maps straight to thumbnail slot 0.
     */
    public static final int DEFAULT_TIME = 0;

    private MTVideoView videoView;

    private String videoPath;
    private int videoDuration;
    /**
     * -1 means no start time was passed in, and onCreate replaces it with 0. After that, only user
     * drags change it, and it is written to saved state.
     */
    private int timeAt = -1;

    private ChooseCoverBar coverBar;

    protected WaitingDialog waitingDialog;

    protected MTMVPlayerModel playerModel;

    /**
     * Maps thumbnail slots to frames. Keys are clamped to 0 to 7, so it holds at most eight
     * bitmaps.
     */
    private ConcurrentHashMap<Integer, Bitmap> frameCache = new ConcurrentHashMap<>();

    /**
     * Extracts the frame at progress plus the cut start, sized to the video view. It returns null
     * if extraction fails or if the frame, shrunk to 80x80, matches a newly created blank bitmap
     * of that size.
     */
    private Bitmap getValidFrame(int progress) {
        Bitmap result = getFrameWithSize(videoPath, progress + playerModel.getCutStartTime(),
                videoView.getVideoWith(), videoView.getVideoHeight());
        int matchSize = 80;
        Bitmap completelyNothing = Bitmap.createBitmap(matchSize, matchSize, Bitmap.Config.ARGB_8888);
        if (result == null) {
            return null;
        }

        // sameAs only matches bitmaps of the same dimensions, so the frame is shrunk to the
        // reference size before the comparison.
        Bitmap resultScaled = Bitmap.createScaledBitmap(result, matchSize, matchSize, false);
        boolean erasMatch = resultScaled.sameAs(completelyNothing);
        PugLog.log("SetCoverActivity", "completelyNothing = " + erasMatch);

        if (erasMatch) {
            return null;
        }
        return result;
    }

    /**
     * Sizes the video view to fit the video inside the screen, treating the long side as available
     * height. Given a long side of 1920 and a short side of 1080, screenRatio is 1.78. A 720x1440
     * video has a ratio of 2.0, which is larger, so the view becomes 960x1920. A 1080x1920 video
     * has an equal ratio and takes the else branch, giving 1080x1920.
     */
    private void adjustVideoLayout() {
        int screenWidth = ScreenInfo.getInstance().getLongSide();
        int screenHeight = ScreenInfo.getInstance().getShortSide();
        int videoHeight = playerModel.getVideoHeight();
        int videoWidth = playerModel.getVideoWidth();
        boolean isFormImport = playerModel.isFromImport();

        int width;
        int height;

        float screenRatio = (float) screenWidth / screenHeight;
        float videoRatio = (float) videoHeight / videoWidth;
        // A ratio that is not positive is replaced by 1, so the sizing below still yields a square
        // fit.
        screenRatio = screenRatio <= 0 ? 1f : screenRatio;
        videoRatio = videoRatio <= 0 ? 1f : videoRatio;

        if (videoRatio > screenRatio) {  //以高为重,宽适配好,不会被裁剪
            width = (int) (screenWidth / videoRatio);
            height = screenWidth;
        } else {
            width = screenHeight;
            height = (int) (screenHeight * videoRatio);  //以宽为重,高适配好,不会被裁剪
        }

        // Near a 16:9 ratio, and for videos not imported, the view is widened or heightened until
        // the short side is covered, so it may overflow the screen. For example, a ratio of 1.85
        // first gives 1037x1920. Since 1037 is less than 1080, it becomes 1080x1998.
        if (Math.abs(videoRatio - (16f / 9)) < 0.1f && !isFormImport) {
            if (width < screenHeight) {
                width = screenHeight;
                height = (int) (screenHeight * videoRatio);
            } else if (height < screenWidth) {
                width = (int) (screenWidth / videoRatio);
                height = screenWidth;
            }
        }

        // 宽高取偶数
        if (width % 2 == 1) {
            width = width + 1;
        }
        if (height % 2 == 1) {
            height = height + 1;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(layoutParams);
    }

    /**
     * Listeners are attached before the path is set, so preparation and seek callbacks are not
     * missed. The waiting dialog shown here is dismissed in onSeekComplete, after onPrepared has
     * sought to timeAt.
     */
    private void initVideoView() {
        videoView = this.findViewById(R.id.mt_video_view);
        videoView.setLayoutMode(1);
        adjustVideoLayout();
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnInfoListener(this);
        videoView.setOnSeekCompleteListener(this);

        showWaitingDialog();
        videoView.setVideoPath(videoPath);
        videoView.setAudioVolume(0.0f);
        videoView.setLooping(false);
        videoView.setAutoPlay(true);
        videoView.start();
    }

    private void onFinishClick(View v) {
        startSaveCover();
    }

    /**
     * A showing dialog acts as a busy flag, so taps during loading or an ongoing save are ignored.
     * The dialog is created in initVideoView during onCreate, before any tap can arrive. It is
     * made non-cancelable so that Back cannot dismiss it mid-save.
     */
    private void startSaveCover() {
        if (waitingDialog.isShowing()) {
            return;
        }
        waitingDialog.setCancelable(false);
        waitingDialog.show();
        BackgroundExecutor.execute(saveCoverTask);
    }

    /**
     * Returns the time and the video path without a cover path.
     */
    private void finishWithTime(final int timeSet) {
        Intent intent = new Intent();
        intent.putExtra("COVER_SET_TIME", timeSet);
        intent.putExtra("CONCAT_VIDEO_PATH", videoPath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the selection time, the video path and the saved cover file's path as an OK result,
     * then closes the page.
     */
    private void finishWithCover(final int timeSet, String coverPath) {
        Intent intent = new Intent();
        intent.putExtra("COVER_SET_TIME", timeSet);
        intent.putExtra("CONCAT_VIDEO_PATH", videoPath);
        intent.putExtra("COVER_PATH", coverPath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * A duration of -1 shows a read-failure toast and finishes the page, and the bar gets no
     * length.
     */
    private void initCoverBar() {
        if (videoDuration == -1) {
            ToastUtil.showResToast(R.string.meitu_video__read_cover_failed);
            finish();
            return;
        }
        coverBar.setVideoLen(videoDuration);
    }

    @ExportedMethod
    public static Intent createIntent(Activity origin, Intent intent) {
        intent.setClass(origin, SetCoverActivity.class);
        return intent;
    }

    @ExportedMethod
    public static void startSetCoverActivity(Activity activity, long timeAt, String videoPath, int requestCode) {
        EventReporter.onEvent("video_coverclick");
        Intent intent = new Intent(activity, SetCoverActivity.class);
        intent.putExtra("EXTRA_COVER_TIME_AT", timeAt);
        intent.putExtra("CONCAT_VIDEO_PATH", videoPath);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public Bitmap getBitmapAt(int progress) {
        if(isFinishing()) {
            return null;
        }
        int index = DEFAULT_TIME;
        if (progress != DEFAULT_TIME) {
            float gap = videoDuration / 7f;
            index = Math.round(progress / gap);
        }
        if (index > 7) {
            index = 7;
        }
        float gap = videoDuration / 7f;
        long timeAt = (long) (index * gap);
        return getCachedFrame(index, timeAt);
    }

    /**
     * A cached frame is reused unless it is missing or recycled. Only non-null results are stored,
     * so a failed extraction is tried again on the next request.
     */
    private Bitmap getCachedFrame(int index, long millisecond) {
        index = index < 0 ? 0 : (index > 7 ? 7 : index);
        Bitmap bitmap = frameCache.get(index);
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = getFrameAtTime(videoPath, millisecond + playerModel.getCutStartTime());
            if (frameCache != null && bitmap != null) {
                frameCache.put(index, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Returns null for a missing file. Otherwise it tries a 150x150 extraction through the FFmpeg
     * editor and falls back to MVEditorTool at the same size.
     */
    public static Bitmap getFrameAtTime(String videoPath, long microSeconds) {
        if (!util.FileUtils.isFileExist(videoPath)) {
            return null;
        }
        Bitmap bitmap = getThumbnail(videoPath, microSeconds);
        if (bitmap == null) {
            //失败时用MVEditorTool获取视频缩略帧
            bitmap = MVEditorTool.getFrameThumbAtPos(videoPath, microSeconds, 150, 150, false);
        }
        return bitmap;
    }

    /**
     * Same fallback chain as getFrameAtTime, but at the requested size.
     */
    public static Bitmap getFrameWithSize(String videoPath, long microSeconds, int width, int height) {
        if (!util.FileUtils.isFileExist(videoPath)) {
            return null;
        }
        Bitmap bitmap = null;
        bitmap = extractFrame(videoPath, microSeconds, width, height);

        if (bitmap == null) {
            bitmap = MVEditorTool.getFrameThumbAtPos(videoPath, microSeconds, width, height, false);
        }

        return bitmap;
    }

    private static Bitmap getThumbnail(String videoPath, long microSeconds) {
        int edge = 150;
        return extractFrame(videoPath, microSeconds, edge, edge);
    }

    /**
     * Being static and synchronized, only one editor instance is open at a time across all
     * threads. The position is divided by 1000 before the lookup, so 3000 becomes 3.0. Any
     * exception is printed and gives null. The editor is closed and released after each call,
     * whether or not extraction succeeded.
     */
    synchronized private static Bitmap extractFrame(String videoPath, long microSeconds, int width, int height) {
        Bitmap result = null;
        MTMVVideoEditor mMTMVVideoEditor = VideoEditorFactory.obtainFFmpegVideoEditor(BaseApplication.getApplication());
        try {
            mMTMVVideoEditor.open(videoPath);
            Bitmap bitmap = mMTMVVideoEditor.getVideoBitmap(microSeconds / 1000f);
            Bitmap thumb = BitmapUtils.scaleBitmap(bitmap, width, height, false, true);
            result = thumb;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mMTMVVideoEditor.close();
                mMTMVVideoEditor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Every save uses this same path, so a new cover replaces the previous one. getCoverDir
     * creates the folder if needed.
     */
    public String getCoverFilePath() {
        return getCoverDir("publishCoverTemp") + File.separator + "coverTemp" + ".cover";
    }

    @Override
    public void onCoverLoadStart() {

    }

    @Override
    public void onCoverBitmapChanged(Bitmap bitmap) {

    }

    /**
     * Runs off the main thread through BackgroundExecutor, and all dialog and result work is
     * posted back to the UI thread.
     */
    private Runnable saveCoverTask = new Runnable() {

        private void dismissDialog() {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
            }
        }

        private void onCoverSaved(int timeAt, String coverPath) {
            final Activity activity = SetCoverActivity.this;
            // If the page has been destroyed while the frame was being saved, no result is set.
            if (!ActivityStateUtils.isActivityAlive(activity)) {  //界面销毁后,不执行回调相关
                return;
            }
            if (waitingDialog != null) {
                waitingDialog.dismiss();
            }
            finishWithCover(timeAt, coverPath);
        }

        @Override
        public void run() {
            // Stops early if the page is already finishing or destroyed.
            final Activity activity = getSecureContextForUI();
            if(activity == null){
                return;
            }
            final int progress = coverBar.getCurrentProgress();
            Bitmap cover = getValidFrame(progress);
            if (cover == null) {
                PugLog.d("SetCoverActivity", "获取封面失败 重试一次");
                // The retry uses getFrameWithSize directly, so it skips the blank-frame check. It
                // runs only when progress - 1 is above 0, so a progress of 0 or 1 fails at once.
                int tmpProgress = progress - 1;
                if (tmpProgress > 0) {
                    cover = getFrameWithSize(videoPath, tmpProgress + playerModel.getCutStartTime(), videoView.getVideoWith(), videoView.getVideoHeight());
                }

                if (cover == null) {
                    PugLog.d("SetCoverActivity", "获取封面失败 重试也失败");
                    // On failure the dialog is closed and the page stays open, so the user can try
                    // again.
                    runOnUiThread(this::dismissDialog);
                    return;
                }
            }
            PugLog.d("SetCoverActivity", "timeAt :" + progress);
            String coverPath = getCoverFilePath();
            // Any older cover file is deleted first. If the JPEG write fails, the dialog is closed
            // and the page stays open.
            FileUtils.deletePath(coverPath);
            if (!BitmapUtils.saveBitmap(cover, coverPath, Bitmap.CompressFormat.JPEG)) {
                runOnUiThread(this::dismissDialog);
                return;
            }
            // The page is checked again, because extraction and writing may take long enough for
            // it to close in the meantime.
            Activity secureContextForUI = getSecureContextForUI();
            if(secureContextForUI != null){
                secureContextForUI.runOnUiThread(() -> onCoverSaved(progress, coverPath));
            }

        }
    };

    @Override
    public void onPrepared(MediaInfo mediaInfo) {
        // A negative timeAt seeks to 0. The seek completion then dismisses the loading dialog.
        videoView.seekTo((long) (timeAt >= 0 ? timeAt : 0));
    }

    /**
     * Joins the app storage directory with fileName and creates the folder if it is missing. A
     * failed mkdirs is ignored.
     */
    public String getCoverDir(String fileName) {
        String filePath = StorageUtil.getStorageDir(BaseApplication.getApplication()) + File.separator + fileName;
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return filePath;
    }

    protected boolean isDialogShowing() {
        return waitingDialog != null && waitingDialog.isShowing();
    }

    public void resetCoverBar() {
        coverBar.reloadCovers();
    }

    @Override
    public void onSeekComplete(MediaInfo mp, boolean isAutoPlay) {
        dismissWaitingDialog();
    }

    /**
     * Returns null once the page is finishing or destroyed, which tells the background task not to
     * touch the UI.
     */
    public Activity getSecureContextForUI() {
        if (this.isFinishing()) {
            return null;
        }
        if (this.isDestroyed()) {
            return null;
        }
        return this;
    }

    /**
     * The dialog is created on first use and can be cancelled with Back while loading.
     * startSaveCover later makes the same instance non-cancelable, and nothing here sets it back.
     */
    protected void showWaitingDialog() {
        if(waitingDialog == null){
            waitingDialog = new WaitingDialog(this);
            waitingDialog.setCancelable(true);
            waitingDialog.setCanceledOnTouchOutside(false);
        }
        if (waitingDialog != null && !isDialogShowing()) {
            waitingDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back has already finished the page as cancelled, so the caller keeps its cover; this
        // later result is not delivered.
        finishWithTime(-1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_video__set_cover_activity);

        // A restored state takes priority. If no model was restored, the intent's model is used,
        // and if that is missing too, one is built from the path.
        if (savedInstanceState != null) {
            playerModel = (MTMVPlayerModel) savedInstanceState.getSerializable("key_player_model");
            timeAt = savedInstanceState.getInt("key_time_at", -1);
            videoPath = savedInstanceState.getString("key_concat_video_path");
        } else {
            Intent intent = getIntent();
            // A missing extra reads as -1.
            timeAt = (int) intent.getLongExtra("EXTRA_COVER_TIME_AT", -1);
            videoPath = intent.getStringExtra("CONCAT_VIDEO_PATH");
        }

        if (playerModel == null) {
            playerModel = (MTMVPlayerModel) getIntent().getSerializableExtra("player_model");
        }

        //未传入时根据视频路径创建PlayerModel
        if (playerModel == null) {
            playerModel = MTMVPlayerModel.create(videoPath);
            if (playerModel == null) {
                ToastUtil.showResToast(R.string.video_read_wrong);
                this.finish();
                return;
            }
        }

        findViewById(R.id.set_cover_finish).setOnClickListener(v -> onFinishClick(v));

        coverBar = (ChooseCoverBar) this.findViewById(R.id.choose_cover_bar);
        coverBar.setIChooseVideoSectionBar(this);

        // The duration is the trimmed length, so a cut from 2000 to 9000 gives 7000. A zero-length
        // cut falls back to the full video duration.
        videoDuration = (int) (playerModel.getCutEndTime() - playerModel.getCutStartTime());
        if (videoDuration == 0) {
            videoDuration = (int) playerModel.getVideoDuration();
        }

        initCoverBar();

        // A given time places the bar there. Otherwise the bar stays at its default and timeAt
        // becomes 0.
        if (timeAt != -1) {
            coverBar.setProgress(videoDuration, timeAt);
        } else {
            timeAt = 0;
        }
        resetCoverBar();

        initVideoView();
    }

    /**
     * Closes the dialog and stops playback, so neither outlives the page.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissWaitingDialog();
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    /**
     * Keeps timeAt, the path and the model, so onCreate can rebuild the page without the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("key_time_at", timeAt);
        outState.putString("key_concat_video_path", videoPath);
        if (playerModel != null) {
            outState.putSerializable("key_player_model", playerModel);
        }
    }

    protected void dismissWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    @Override
    public void onProgressChanged(int progress, boolean user) {
        if (user) {
            timeAt = progress;
            videoView.seekTo(progress);
        } else {
            videoView.seekTo(progress);
        }
    }

    @Override
    public boolean onError(MediaInfo mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onInfo(MediaInfo mp, int what, int extra) {
        if (what == 2) {
            videoView.pause();
        }
        return false;
    }

    @Override
    public boolean onCompletion(MediaInfo mp) {

        return false;
    }

    @Override
    @NonNull
    public String getTeemoPageName() {
        return "video_cover_set_page";
    }

    @Override
    public EventParam.Param[] getTeemoPageStartParams() {
        return new EventParam.Param[0];
    }

    @Override
    public EventParam.Param[] getTeemoPageStopParams() {
        return new EventParam.Param[0];
    }
}

/*
 * Runs a hold-to-record voice screen: pressing the Lottie button checks microphone permission,
 * starts an ExtAudioRecorder writing to TEMP_FILE_PATH, and posts two repeating runnables that
 * drive the wave line and a 15-second countdown. Dragging upward past a threshold arms
 * cancellation, and releasing decides between discarding, rejecting a too-short take, or stopping
 * and uploading. stopRecording is the single exit point that resets the UI, removes both runnables
 * and releases the recorder. The upload result arrives in sentenceCallback, which hides the
 * progress dialog and either opens the text video screen with the recognised sentences or shows an
 * error toast.
 */
package com.renvozo.app.meitucamera;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.renvozo.analyticswrapper.PageTracker;
import com.renvozo.app.meitucamera.textVideo.TextVideoActivity;
import com.renvozo.app.meitucamera.widget.WaveLineView;
import com.renvozo.app.text.video.bean.AudioSentenceBean;
import com.renvozo.app.text.video.recording.ExtAudioRecorder;
import com.renvozo.app.text.video.recording.FailRecorder;
import com.renvozo.app.text.video.recording.RecordConfig;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.context.SimplePermissionResultAdapter;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.dialog.CommonProgressDialog;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback;
import app.file.FileUtils;
import upload.AudioSentenceUploader;
import toast.ToastUtil;
import display.DensityUtils;
import utils.NetworkUtils;

import java.text.DecimalFormat;
import java.util.List;

public class FragmentSoundRecording extends BaseCameraFragment {

    /**
     * Computed once when the class loads; every take overwrites this one file, and uploadRecording
     * reads it back, so a new press replaces the previous recording.
     */
    public static final String TEMP_FILE_PATH = FileUtils.getExternalCachePath(BaseApplication.getApplication())
        + "/.sound_temp.wav";

    /**
     * Built lazily by initRecorder on the first press that has permission, then shared by the
     * touch listener, both runnables and stopRecording, which releases it after each take.
     */
    private ExtAudioRecorder recorder;
    private View cancelView;
    private ImageView cancelIcon;
    private TextView tipsView;
    private TextView tipsLongTouchView;
    private TextView countDownView;
    private WaveLineView waveLineView;
    private LottieComposition normalComposition, pressComposition;
    private LottieAnimationView recordingAnimation;
    /**
     * Set only once the recorder has confirmed RECORDING; both the one-second minimum check and
     * the countdown measure from it.
     */
    private long recordStartTime;
    private CommonProgressDialog progressDialog;
    private VisualizerHelper visualizerHelper;
    private AudioSentenceUploader audioSentenceUploader = new AudioSentenceUploader();
    /**
     * Receives the upload result; both branches move their work onto the UI thread through
     * runOnUiThreadSafely before touching dialogs or views.
     */
    private PagerResponseCallback<AudioSentenceBean> sentenceCallback = new PagerResponseCallback<AudioSentenceBean>() {
        @Override
        public void onPageResult(final List<AudioSentenceBean> sentences, boolean isLast, boolean isError,
            boolean isCache) {
            super.onPageResult(sentences, isLast, isError, isCache);
            runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    // A null or empty sentence list only closes the dialog, leaving the user on
                    // this screen with no message.
                    if (sentences == null || sentences.isEmpty()) {
                        return;
                    }
                    //启动下一页面成功统计
                    PageTracker.getInstance().setOutSegments("video", "0");
                    // Hands the recognised sentences to the next screen, using the host activity
                    // as the launching context.
                    TextVideoActivity.start(getHostActivity(), sentences);
                }
            });
        }

        @Override
        public void handleResponseFailure(final ResponseBean response) {
            super.handleResponseFailure(response);
            runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    // When the server sends no message text, the generic network error string is
                    // shown instead.
                    if (TextUtils.isEmpty(response.getMsg())) {
                        ToastUtil.showResToast(R.string.community_net_error);
                    } else {
                        ToastUtil.showShortToast(response.getMsg());
                    }
                }
            });
        }
    };

    private void initViews(View container) {
        cancelIcon = (ImageView) container.findViewById(R.id.iv_cancel);
        cancelView = container.findViewById(R.id.v_cancel);
        tipsView = (TextView) container.findViewById(R.id.tv_tips);
        tipsLongTouchView = (TextView) container.findViewById(R.id.tv_tips_long_touch);
        countDownView = (TextView) container.findViewById(R.id.tv_count_down);
        waveLineView = (WaveLineView) container.findViewById(R.id.wave_line_view);
        // Starting the wave at volume 0 keeps it flat until volumeUpdater feeds real amplitudes.
        waveLineView.setVolume(0);
        waveLineView.startWave();
        recordingAnimation = (LottieAnimationView) container.findViewById(R.id.lav_recording);

        // The helper keeps the same temp path the recorder writes to.
        visualizerHelper = new VisualizerHelper(getLifecycle(), TEMP_FILE_PATH);

        loadLottieAnimations();
    }

    private void loadLottieAnimations() {
        // Both compositions are loaded synchronously during view setup, so they are ready before
        // the first touch swaps between them.
        normalComposition = (LottieComposition) LottieCompositionFactory.fromAssetSync(getContext(), "lottie/sound_recording_normal.json").getValue();
        pressComposition = (LottieComposition) LottieCompositionFactory.fromAssetSync(getContext(), "lottie/sound_recording_press.json").getValue();
    }

    private void initRecorder() {
        ExtAudioRecorder.RecordCallback callback = new ExtAudioRecorder.RecordCallback() {
            @Override
            public void onRecorderFailure(FailRecorder recorder) {
                handleRecorderCallback(recorder);
            }
        };

        // Every recorder failure is routed to handleRecorderCallback through this callback; the
        // sample rate is 8000 Hz.
        RecordConfig config = new RecordConfig.RecordConfigBuilder()
                .setCallback(callback)
                .setSampleRate(8000)
                .setEncoding(2)
                .setEnabled(true)
            .build();

        recorder = new ExtAudioRecorder(config);

    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private static void handleRecorderCallback(FailRecorder recorder) {
    }

    private void bindTouchListener(View container) {
        recordingAnimation.setOnTouchListener(touchListener);
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Both distances are given in dp and converted to pixels once: 40 dp of upward drag
        // cancels, and the button lifts by at most 80 dp.
        private final int cancelThreshold = DensityUtils.dipToPx(40);
        private final int maxTranslation = DensityUtils.dipToPx(80);
        private float startY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The listener always returns true so the view keeps receiving MOVE and UP events for
            // the whole gesture.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED) {
                        recordingAnimation.setComposition(pressComposition);
                        recordingAnimation.setRepeatCount(0);
                        recordingAnimation.playAnimation();
                        tipsView.setText(R.string.meitu_camera_tip_scrool_up_cancel);
                        tipsView.setVisibility(View.VISIBLE);
                        tipsLongTouchView.setVisibility(View.INVISIBLE);
                        waveLineView.setVisibility(View.VISIBLE);
                        waveLineView.setVolume(0);
                        waveLineView.startWave();
                        startY = event.getRawY();
                        if (recorder == null) {
                            initRecorder();
                        }
                        recorder.setOutputFile(TEMP_FILE_PATH);
                        recorder.prepare();
                        recorder.start();
                        // If start did not bring the recorder into RECORDING, stopRecording(true)
                        // restores the idle UI and cancels, and the break skips posting the
                        // timers.
                        if (recorder.getState() != ExtAudioRecorder.State.RECORDING) {
                            stopRecording(true);
                            break;
                        }
                        recordStartTime = System.currentTimeMillis();
                        // Both runnables repost themselves until stopRecording removes them.
                        waveLineView.post(volumeUpdater);
                        countDownView.setVisibility(View.VISIBLE);
                        countDownView.post(countDownRunnable);
                    } else {
                        // Without permission this press records nothing; the user has to press
                        // again once access is granted.
                        String[] per = {Manifest.permission.RECORD_AUDIO};
                        // Marks the microphone as required and swaps the rationale text for the
                        // duration of this request; each result callback below clears the flag,
                        // and onDestroy restores the default text.
                        PermissionCompatActivity.setIsRequiredPermission(Manifest.permission.RECORD_AUDIO, true);
                        PermissionCompatActivity.changePermissionContent(R.string.microphone_permission, R.string.request_permission_content_alert_microphone_text_recording);
                        ((PermissionCompatActivity) getHostActivity()).checkPermission(per, new SimplePermissionResultAdapter() {

                            @Override
                            public void onPermissionsResult(@NonNull String[] permissions,
                                                            @NonNull int[] grantResults) {
                                super.onPermissionsResult(permissions, grantResults);
                                PermissionCompatActivity.setIsRequiredPermission(Manifest.permission.RECORD_AUDIO, false);
                            }

                            @Override
                            public boolean onPermissionDenied(@NonNull final String[] permissions) {
                                boolean showRationale = super.onPermissionDenied(permissions);
                                return showRationale;
                            }

                            @Override
                            public boolean shouldHandleDenied() {
                                PermissionCompatActivity.setIsRequiredPermission(Manifest.permission.RECORD_AUDIO, false);
                                return false;
                            }

                            @Override
                            public void onAllRequiredPermissionsGranted(@NonNull String[] grantedPermissions) {
                                super.onAllRequiredPermissionsGranted(grantedPermissions);
                                PermissionCompatActivity.setIsRequiredPermission(Manifest.permission.RECORD_AUDIO, false);
                            }

                            @Override
                            public void onAllGranted(@NonNull String[] grantedPermissions) {
                                PermissionCompatActivity.setIsRequiredPermission(Manifest.permission.RECORD_AUDIO, false);
                            }
                        });
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only acts while the recorder reports RECORDING, so releasing after a press
                    // that never started recording does nothing.
                    if (recorder != null && recorder.getState() == ExtAudioRecorder.State.RECORDING) {
                        // Screen y grows downward, so a positive delta means the finger moved up;
                        // for example, a start at 1000 px and a release at 940 px gives 60 px,
                        // which cancels whenever 40 dp is fewer than 60 px.
                        float cancelDeltaY = startY - event.getRawY();
                        if (cancelDeltaY > cancelThreshold) {
                            stopRecording(true);
                        } else if (System.currentTimeMillis() - recordStartTime < 1000) {
                            stopRecording(true);
                            ToastUtil.showResToast(R.string.meitu_camera_recording_time_too_short);
                        } else {
                            stopRecording(false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (recorder != null && recorder.getState() == ExtAudioRecorder.State.RECORDING) {
                        float deltaY = startY - event.getRawY();
                        // The first 20 px of upward drag are measured in raw pixels, not dp, and
                        // are ignored, so small finger jitter does not switch the UI into the
                        // cancel state.
                        if (deltaY > 20) {
                            // Past the threshold the screen shows the cancel look (icon, warning
                            // colour, release-to-cancel text); between 20 px and the threshold it
                            // keeps the slide-up hint.
                            if (deltaY > cancelThreshold) {
                                cancelIcon.setVisibility(View.VISIBLE);
                                waveLineView.setVisibility(View.GONE);
                                tipsView.setTextColor(getResources().getColor(R.color.watermelon));
                                tipsView.setText(R.string.meitu_camera_tip_move_up_cancel);
                            } else {
                                cancelIcon.setVisibility(View.GONE);
                                waveLineView.setVisibility(View.VISIBLE);
                                tipsView.setTextColor(getResources().getColor(R.color.color_lightBlueGrey));
                                tipsView.setText(R.string.meitu_camera_tip_scrool_up_cancel);
                            }

                            cancelView.setVisibility(View.VISIBLE);
                            countDownView.setVisibility(View.GONE);

                            // A negative translation moves the button up with the finger; a 60 px
                            // drag lifts it 60 px, and a 120 px drag is capped at maxTranslation.
                            recordingAnimation.setTranslationY(-Math.min(deltaY, maxTranslation));
                        } else {
                            // Sliding back within 20 px restores the plain recording look and
                            // snaps the button back into place.
                            cancelIcon.setVisibility(View.GONE);
                            waveLineView.setVisibility(View.VISIBLE);
                            cancelView.setVisibility(View.GONE);
                            countDownView.setVisibility(View.VISIBLE);
                            recordingAnimation.setTranslationY(0);
                        }
                    }

            }
            return true;
        }

    };


    /**
     * Each call returns a fresh instance; the annotation exposes this factory to code that cannot
     * reference the class directly.
     */
    @ExportedMethod
    public static Fragment getSoundRecordingFragment() {
        return new FragmentSoundRecording();
    }

    private void uploadRecording() {
        boolean available = NetworkUtils
            .isNetworkAvailable(getContext().getApplicationContext());

        // When offline, nothing is uploaded; Retry calls this method again and so re-checks the
        // network, and Give up only closes the dialog, leaving the temp file in place.
        if (!available) {
            ToastUtil.showResToast(R.string.community_net_error);
            new CommonAlertDialog.Builder(getContext())
                .setMessage(R.string.meitu_camera_text_video_recording_failue)
                .setNegativeButton(R.string.meitu_camera__do_give_up,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                            int which) {
                            dialog.dismiss();
                        }
                    })
                .setPositiveButton(R.string.meitu_camera__retry,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                            int which) {
                            dialog.dismiss();
                            uploadRecording();
                        }
                    }).create().show();
            return;
        }
        // The dialog cannot be cancelled, and it stays up until sentenceCallback hides it on
        // either success or failure.
        showProgressDialog();
        // Uploads whatever TEMP_FILE_PATH holds at this moment; the sentences heard open the text video.
        audioSentenceUploader.upload(TEMP_FILE_PATH, sentenceCallback);
    }

    /**
     * Called on release, after a failed start, and by the countdown at 15 s. The UI is reset and
     * both runnables are removed before the recorder is touched, so no further ticks read it, and
     * release runs after either stop or cancel.
     */
    private void stopRecording(boolean cancel) {
        recordingAnimation.setComposition(normalComposition);
        recordingAnimation.setRepeatCount(LottieDrawable.INFINITE);
        recordingAnimation.resumeAnimation();
        recordingAnimation.setTranslationY(0);
        tipsView.setVisibility(View.GONE);
        waveLineView.setVisibility(View.GONE);
        tipsLongTouchView.setVisibility(View.VISIBLE);

        waveLineView.removeCallbacks(volumeUpdater);
        waveLineView.setVolume(0);
        waveLineView.stopWave();
        countDownView.removeCallbacks(countDownRunnable);
        countDownView.setVisibility(View.INVISIBLE);

        cancelIcon.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);

        if (!cancel) {
            // stop runs before uploadRecording, so the recording has ended before the temp file is
            // read.
            recorder.stop();
            uploadRecording();
        } else {
            recorder.cancel();
        }
        recorder.release();
    }

    /**
     * Goes through runOnUiThreadSafely so it can be called from any thread.
     */
    public void hideProgressDialog() {
        runOnUiThreadSafely(() -> dismissProgressDialog());
    }

    public void showProgressDialog() {
        // The dialog is created once and reused; it cannot be cancelled by the back key or an
        // outside touch while an upload is in flight.
        if (progressDialog == null) {
            progressDialog = new CommonProgressDialog(getContext());
            progressDialog.setCancelable(false);
            progressDialog.setDialogStyle(0);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_camera__fragment_sound_text_recording, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts back the default microphone rationale that the recording press replaced.
        PermissionCompatActivity.changePermissionContent(R.string.microphone_permission, R.string.request_permission_content_alert_microphone);
        waveLineView.release();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because bindTouchListener attaches to recordingAnimation,
        // which only exists after initViews.
        initViews(view);
        bindTouchListener(view);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // This callback can arrive before onViewCreated, when the views are not yet bound.
        if (waveLineView == null) {
            return;
        }
        // A visible long-touch hint means the screen is idle, so the wave stays hidden; it is
        // shown and restarted only when the fragment becomes visible in the middle of a recording.
        if (hidden || (tipsLongTouchView.getVisibility() == View.VISIBLE)) {
            waveLineView.setVisibility(View.GONE);
            return;
        } else {
            waveLineView.setVisibility(View.VISIBLE);
            waveLineView.startWave();
        }
    }


    private Runnable volumeUpdater = new Runnable() {
        @Override
        public void run() {
            // Scales the peak amplitude to a percent of 32767 and then to a wave volume of 10 + 3
            // × percent; for example, 16384 gives 1638400 / 32767 = 50 in integer maths, so the
            // volume becomes 160.
            int maxAmplitude = recorder.getMaxAmplitude() * 100 / 32767;
            waveLineView.setVolume(10 + maxAmplitude * 3);
            // Reposts every 100 ms until stopRecording removes it.
            waveLineView.postDelayed(volumeUpdater, 100);
        }
    };

    private Runnable countDownRunnable = new Runnable() {
        // Pads the remaining seconds to two digits, so 3 is shown as "03".
        DecimalFormat formatter = new DecimalFormat("00");

        @Override
        public void run() {
            // The elapsed milliseconds are cast first and then divided, giving whole seconds that
            // round down; 12.7 s becomes 12.
            int duration = (int) (System.currentTimeMillis() - recordStartTime) / 1000;
            // At 15 s the take is stopped and uploaded automatically, and since nothing is
            // reposted, the chain ends.
            if (duration >= 15) {
                stopRecording(false);
            } else {
                // Remaining seconds: at 12 s elapsed this is 3, which turns the text red and reads
                // "-00:03".
                int day = 15 - duration;
                if (day <= 3) {
                    countDownView.setTextColor(getResources().getColor(R.color.watermelon));
                } else {
                    countDownView.setTextColor(getResources().getColor(R.color.color_pinkishGrey));
                }
                countDownView.setText("-00:" + formatter.format(day));
                // Ticks every 500 ms, so the shown second changes at most half a second late.
                countDownView.postDelayed(countDownRunnable, 500);
            }

        }
    };

    /**
     * A non-static inner class, so its listeners can reach the fragment's waveLineView.
     */
    public class VisualizerHelper {

        private String filePath;
        private Visualizer visualizer;
        Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                int samplingRate) {
                // A sample of -128 is skipped; any other byte is shifted by 128 into 1..255 and
                // scaled to a percent, so 0 maps to 128 and then to 50. Each non-zero percent is
                // applied in turn, so the last sample in the buffer sets the final volume.
                for (byte b : bytes) {
                    if (b == ((byte) -128)) {
                        continue;
                    }
                    int value = (int) (b) + 128;
                    int percent = value * 100 / 256;
                    if (percent != 0) {
                        waveLineView.setVolume(percent);
                    }
                }
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

            }
        };

        private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // When playback finishes, the wave is flattened and waveform capture is switched
                // off.
                waveLineView.setVolume(0);
                visualizer.setEnabled(false);
            }
        };

        /**
         * Only the file path is kept.
         */
        public VisualizerHelper(Lifecycle lifecycle, String filePath) {
            this.filePath = filePath;
        }

    }
}

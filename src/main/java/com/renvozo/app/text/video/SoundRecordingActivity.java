/*
 * Records a short spoken clip while the user holds a button, shown beside a swipeable stack of
 * text cards for the user to read aloud. onCreate puts the text passed by start2 as the first
 * card, builds a temporary WAV path with a timestamp, finds the views, asks the uploader for more
 * cards and attaches the touch listener. A press starts the recorder and a 20-second countdown. On
 * release, a finger more than 30dp above its start point cancels, a hold under one second cancels
 * with a prompt, and anything else finishes the recording. The card list is one shared instance
 * that the adapter and the swipe callback both hold, and the recorder is released in onDestroy.
 */
package com.renvozo.app.text.video;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.text.video.bean.TitleContentBean;
import com.renvozo.app.text.video.widght.RippleView;
import com.renvozo.app.text.video.widght.cardswipe.CardLayoutManager;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.context.SimplePermissionResultAdapter;
import com.renvozo.library.uxkit.dialog.CommonProgressDialog;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback;

import adapter.TextItemAdapter;
import notch.NotchUtil;
import display.DensityUtils;
import app.window.WindowInsetsUtils;
import upload.AudioSentenceUploader;
import app.file.FileUtils;
import swipe.CardSwipeCallback;
import app.material.feedback.TipBar;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 录音界面
 *
 */
public class SoundRecordingActivity extends PermissionCompatActivity implements CentralController {

    /**
     * The path is filled with the current milliseconds in onCreate, so each screen instance writes
     * its own file in the external cache, for example ".sound_temp_12345.wav".
     */
    private static final String TEMP_FILE_FORMAT = FileUtils.getExternalCachePath(BaseApplication.getApplication()) + "/.sound_temp_%s.wav";

    private RecyclerView recyclerView;
    private TextItemAdapter adapter;
    /**
     * The adapter and CardSwipeCallback receive this same list, so adding items here and then
     * notifying the adapter changes the cards on screen.
     */
    private List<TitleContentBean> textItems = new LinkedList<>();

    private View recordingView;
    private View cancelView;
    private ImageView recordingIcon;
    private TextView tipsText;
    private TextView tipsTouchText;
    private TextView countDownText; // 倒计时间
    private RippleView rippleView;
    /**
     * Wall-clock milliseconds taken when recording starts; the countdown and the too-short check
     * on release both subtract from it.
     */
    private long recordStartTime;
    private TipBar statePrompt;
    private CommonProgressDialog progressDialog;
    private String recordFilePath;

    private Handler uiHandler;

    /**
     * Created when the field is set; the ACTION_DOWN handler creates a new one if this is null.
     */
    private AudioSentenceUploader recorder = new AudioSentenceUploader();

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The gradient runs from the record view's measured width to the ripple's measured height, so
     * it only works after layout; initView therefore calls it through rippleView.post.
     */
    private void applyRippleGradient() {
        Shader recordShader = new LinearGradient(recordingView.getMeasuredWidth(), 0, 0, rippleView.getMeasuredHeight(), new int[]{0xCCFF1383, 0xCCFF5F3E}, null, Shader.TileMode.CLAMP);
        rippleView.setShader(recordShader);
    }

    private void initListeners() {
        recordingView.setOnTouchListener(touchListener);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * On a recorder error, dismisses any progress dialog, shows the error prompt, and resets the
     * UI through stopRecording(true), which also cancels the recording.
     */
    private AudioSentenceUploader.UploadCallback recorderCallback = new AudioSentenceUploader.UploadCallback() {
        @Override
        public void onRecordError() {
            hideProgressDialog();
            showToast(R.string.meitu_camera_text_video_record_error_toast_new);
            stopRecording(true);
        }
    };

    private void showToast(@StringRes int string) {
        showPrompt(getString(string));
    }

    /**
     * The TipBar is created on first use and reused for every later prompt, from both string
     * resources and server messages.
     */
    private void showPrompt(String content) {
        if (statePrompt == null) {
            statePrompt = new TipBar<>(this, R.id.state_prompt, false);
        }
        statePrompt.showText(content);
    }

    /**
     * The extra key must match the one read in onCreate; a non-empty lastText becomes the first
     * card.
     */
    public static void start2(Fragment fragment, String lastText, int requestCodee) {
        final Intent intent = new Intent(fragment.getContext(), SoundRecordingActivity.class);
        intent.putExtra("last_recording_text", lastText);
        fragment.startActivityForResult(intent, requestCodee);
    }

    /**
     * Posts itself again every 500 ms. Polling at half-second steps keeps the whole-second display
     * from skipping a value. Example: 7.3 s elapsed gives costTime 7 and shows "-00:13"; at 20 s
     * the recording is finished and kept, not cancelled.
     */
    private Runnable countDownRunnable = new Runnable() {
        DecimalFormat formatter = new DecimalFormat("00");

        @Override
        public void run() {
            int costTime = (int) (System.currentTimeMillis() - recordStartTime) / 1000;
            if (costTime >= 20) {
                stopRecording(false);
            } else {
                countDownText.setText("-00:" + formatter.format(20 - costTime));
                countDownText.postDelayed(this, 500);
            }
        }
    };

    /**
     * Puts every recording widget back to its idle state and removes any pending countdown tick,
     * so no countdown runs after a stop. It then keeps the recording (cancel false) or discards
     * it. The countdown, the touch release and the error callback all call it.
     */
    private void stopRecording(boolean cancel) {
        recordingIcon.setScaleX(1);
        recordingIcon.setScaleY(1);
        rippleView.stopRipple();
        recordingView.setTranslationY(0);
        tipsText.setVisibility(View.VISIBLE);
        tipsTouchText.setVisibility(View.INVISIBLE);
        countDownText.removeCallbacks(countDownRunnable);
        countDownText.setVisibility(View.INVISIBLE);
        cancelView.setVisibility(View.INVISIBLE);
        if (!cancel) {
            recorder.finishRecording();
        } else {
            recorder.cancelRecording();
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Both thresholds are converted from dp to pixels once, when the listener is created.
        private final int cancelDistance = DensityUtils.dp2px(30);
        private final int maxTranslateY = DensityUtils.dp2px(62);

        // Raw screen Y at ACTION_DOWN; later moves measure startY minus the current Y, so a
        // positive value means the finger moved up.
        private float startY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Recording starts only when the microphone permission is already granted.
                    // Otherwise the press asks for permission and returns true, so the gesture is
                    // consumed but nothing is recorded, and the user must press again after
                    // granting.
                    if (ContextCompat.checkSelfPermission(SoundRecordingActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        tipsText.setVisibility(View.INVISIBLE);
                        tipsTouchText.setVisibility(View.VISIBLE);
                        tipsTouchText.setText(R.string.meitu_camera_tip_scrool_up_cancel);
                        recordingIcon.animate().scaleY(1.2f).scaleX(1.2f).setDuration(500).start();
                        startY = event.getRawY();
                        if (recorder == null) {
                            recorder = new AudioSentenceUploader();
                        }
                        recorder.startRecording(SoundRecordingActivity.this, recordFilePath, recorderCallback);
                        recordStartTime = System.currentTimeMillis();
                        countDownText.setVisibility(View.VISIBLE);
                        countDownText.post(countDownRunnable);
                        rippleView.startRipple();

                    } else {
                        String[] needCheckedPermission = new String[]{Manifest.permission.RECORD_AUDIO};
                        // The microphone is marked as required only while this request is open;
                        // each callback below clears the flag again.
                        setIsRequiredPermission(Manifest.permission.RECORD_AUDIO, true);
                        PermissionCompatActivity.changePermissionContent(R.string.microphone_permission, R.string.request_permission_content_alert_microphone_text_recording);
                        checkPermission(needCheckedPermission, new SimplePermissionResultAdapter() {
                            @Override
                            public void onPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
                                super.onPermissionsResult(permissions, grantResults);
                                setIsRequiredPermission(Manifest.permission.RECORD_AUDIO, false);
                            }


                            @Override
                            public boolean onPermissionDenied(@NonNull String[] permissions) {
                                return super.onPermissionDenied(permissions);
                            }

                            @Override
                            public boolean shouldHandleDenied() {
                                setIsRequiredPermission(Manifest.permission.RECORD_AUDIO, false);
                                return false;
                            }

                            @Override
                            public void onAllRequiredPermissionsGranted(@NonNull String[] permissions) {
                                super.onAllRequiredPermissionsGranted(permissions);
                                setIsRequiredPermission(Manifest.permission.RECORD_AUDIO, false);

                            }

                            @Override
                            public void onAllGranted(@NonNull String[] permissions) {
                                setIsRequiredPermission(Manifest.permission.RECORD_AUDIO, false);
                            }
                        });
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves are ignored unless recording is running, for example after a press
                    // that only asked for permission.
                    if (recorder != null && recorder.isRecording()) {
                        double translationY = startY - event.getRawY();
                        // Example: a finger 25 px up stops the ripple, shows the cancel view and
                        // lifts the record view 25 px. Past cancelDistance the tip changes to the
                        // release-to-cancel text, and the lift stops at maxTranslateY. At 20 px or
                        // less the normal state comes back. This 20 is raw pixels, while the other
                        // two limits are in dp.
                        if (translationY > 20) {
                            rippleView.stopRipple();
                            if (translationY > cancelDistance) {
                                tipsTouchText.setText(R.string.meitu_camera_tip_move_up_cancel);
                            } else {
                                tipsTouchText.setText(R.string.meitu_camera_tip_scrool_up_cancel);
                            }
                            cancelView.setVisibility(View.VISIBLE);
                            recordingView.setTranslationY((float) -Math.min(translationY, maxTranslateY));
                        } else {
                            rippleView.startRipple();
                            cancelView.setVisibility(View.INVISIBLE);
                            recordingView.setTranslationY(0);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (recorder != null && recorder.isRecording()) {
                        // Uses the same distance rule as ACTION_MOVE, so the cancel tip shown
                        // during the drag matches what happens on release.
                        boolean cancel = (startY - event.getRawY()) > cancelDistance;
                        if (cancel) {
                            stopRecording(true);
                        } else {
                            // A press held under 1000 ms is thrown away and a too-short prompt is
                            // shown, even when the finger did not slide up.
                            if ((System.currentTimeMillis() - recordStartTime) < 1000) {
                                stopRecording(true);
                                showToast(R.string.meitu_camera_recording_time_too_short);
                            } else {
                                stopRecording(false);
                            }
                        }
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * The adapter is set on the RecyclerView only here, on success or on failure, so the cards
     * appear once the response arrives, whatever its result.
     */
    private void initData() {
        recorder.loadTextItems(new PagerResponseCallback<TitleContentBean>() {

            @Override
            public void onPageResult(List<TitleContentBean> datas, boolean hasMore, boolean overTime, boolean fromCache) {
                super.onPageResult(datas, hasMore, overTime, fromCache);
                if (datas != null) {
                    // Shuffles the returned list in place, then keeps at most the first 20 items
                    // as a subList view.
                    Collections.shuffle(datas);
                    if (datas.size() > 20) {
                        datas = datas.subList(0, 20);
                    }
                }
                final List<TitleContentBean> pageItems = datas;
                // The list change and the adapter update are posted to the UI thread, so the
                // shared list is not changed while the RecyclerView may be reading it.
                securelyRunOnUiThread(() -> {
                    if (pageItems != null && !pageItems.isEmpty()) {
                        textItems.addAll(pageItems);
                    }
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                });
            }

            @Override
            public void handleResponseFailure(final ResponseBean responseBean) {
                super.handleResponseFailure(responseBean);
                securelyRunOnUiThread(() -> {
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // A non-empty server message is shown as it is; otherwise the generic network
                    // error text is used.
                    if (responseBean != null && !TextUtils.isEmpty(responseBean.getMsg())) {
                        showPrompt(responseBean.getMsg());
                    } else {
                        showToast(R.string.community_net_error);
                    }
                });
            }
        });
    }

    /**
     * Must run before initListeners, which uses recordingView. The touch helper and
     * CardLayoutManager are set up here, but the adapter is only set later in initData.
     */
    private void initView() {
        if (NotchUtil.hasNotch()) {
            WindowInsetsUtils.setTopMarginToStatusBar(findViewById(R.id.state_prompt));
        }
        cancelView = findViewById(R.id.v_cancel);
        tipsText = findViewById(R.id.tv_tips);
        tipsTouchText = findViewById(R.id.tv_tips_touch);
        countDownText = findViewById(R.id.tv_count_down);
        recordingView = findViewById(R.id.recording_view);
        recordingIcon = findViewById(R.id.iv_recording);
        rippleView = findViewById(R.id.ripple_view);
        // Posted so the gradient is built after the views are measured; measured sizes are zero
        // before layout.
        rippleView.post(this::applyRippleGradient);
        recyclerView = findViewById(R.id.rv_card);
        adapter = new TextItemAdapter(textItems);
        CardSwipeCallback callback = new CardSwipeCallback<>(adapter, textItems);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        CardLayoutManager layoutManager = new CardLayoutManager(recyclerView, touchHelper);
        touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void runOnUi(Runnable runnable) {

    }

    public void hideProgressDialog() {
        securelyRunOnUiThread(this::dismissProgressDialog);
    }

    @Override
    public void setUiDelay(long delayMillis) {

    }

    @Override
    public void setUiEnabled(boolean enable) {

    }

    /**
     * Creates a main-looper Handler on first call and returns the same one afterwards; onDestroy
     * clears its pending messages.
     */
    @Override
    public Handler getUiHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    @Override
    public boolean isAutoCloseActivity() {
        // Returns false, so this screen tells the controller it does not close itself
        // automatically.
        return false;
    }

    /**
     * The order matters: the content view comes first, the first card is added before initView
     * gives the list to the adapter, and recordFilePath is set before any press can start
     * recording.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_text_pic_activity_sound_recording);
        if (getIntent() != null) {
            final String lastText = getIntent().getStringExtra("last_recording_text");
            if (!TextUtils.isEmpty(lastText)) {
                TitleContentBean titleContentBean = new TitleContentBean();
                titleContentBean.title = getString(R.string.meitu_text_say_what_you_write);
                titleContentBean.content = lastText;
                textItems.add(titleContentBean);
            }
        }
        // The current time in milliseconds fills the %s in TEMP_FILE_FORMAT.
        recordFilePath = String.format(TEMP_FILE_FORMAT, System.currentTimeMillis());
        Debug.debug("jdoe RecognizerResult " + recordFilePath);
        initView();
        initData();
        initListeners();
    }

    /**
     * Releases the recorder and removes pending messages from the lazily created handler, if one
     * was made.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            recorder.release();
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

}

/*
 * Runs a face-slimming editor with two modes. In manual mode, a drag on SlimFaceView becomes
 * normalized start and end points plus a radius, and ManualSlimOp applies them. In auto mode, a
 * seek-bar strength is applied to each detected face through AutoSlimOp. Each edit runs in a
 * background runnable or a progress-dialog task that appends the op to the procedure's pipeline,
 * copies the processed bitmap into currentBitmap, then sends message 1 to UiHandler to refresh the
 * view and undo buttons. Per-face strengths live in faceIntensityMap, keyed by face index.
 * isBusy() blocks new work while a dialog, save or finish is pending.
 */
package com.renvozo.meitupic.modularbeautify;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.TempBitmapStore;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.common.BitmapCache;
import com.renvozo.event.TimeEvent;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.modularbeautify.remold.FaceChooseDialog;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.BitmapRecycleUtil;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.util.FaceDataManager;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.view.ChooseThumbView;

import app.bitmap.BitmapUtil;
import app.launch.TipsLauncher;
import app.stats.StackStatGroup;
import app.ui.handler.WeakActivityHandler;
import app.bridge.ModuleBridge;
import analytics.AnalyticsUtil;
import app.async.BackgroundExecutor;
import org.greenrobot.eventbus.EventBus;
import toast.ToastUtil;
import constants.FileConstants;
import logging.Logger2;
import screen.ScreenConfig;
import ui.BitmapUtils;
import config.ConfigStore;
import processor.ProcessorState;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 瘦脸瘦身
 */
public class SlimFaceActivity extends MTImageProcessActivity implements View.OnClickListener, SlimFaceView.OnSlimFaceListener {
    private SlimFaceView slimFaceView;
    private ChooseThumbView penSizeThumb;
    private TextView nameText;

    private View undoButton;
    private View contrastButton;

    private SeekBar intensitySeekBar;
    private ViewGroup manualLayout;
    private ViewGroup autoLayout;

    private PopupWindow tipPopup;
    private TextView tipText = null;

    private RadioGroup modeRadioGroup;
    private OperateMode operateMode;

    /**
     * Points at the pipeline's ORIGINAL state under a fresh random id made in createProcedure.
     * setPreviewActive loads it through Glide for the before/after comparison.
     */
    private ProcessorState originalSource;
    private MteDict mteDict;

    private Bitmap currentBitmap;
    private MtprogressDialog progressDialog7;

    /**
     * Static, so the value is shared by every instance and read through getPenSize. The initial 50
     * is replaced as soon as initData calls setPenSize(2). The value is in pixels because
     * setPenSize multiplies by screen density.
     */
    private static int penSize = 50;

    /**
     * When true, setProcessedImage leaves currentBitmap and the view alone, so a later pipeline
     * callback cannot replace the cached image already shown.
     */
    private boolean bitmapFromCache = false;  //判断大图是否已经加载完毕，避免从缓存中加在和处理后大图覆盖
    private boolean previewReady2 = false;
    /**
     * Gates the compare preview: a Glide result that arrives after the finger is lifted is ignored
     * because this flag is false by then.
     */
    private boolean previewActive = false;

    private boolean saving = false;
    private boolean finishing = false;
    /**
     * Set by applyProcess after a manual stroke. The next switch to auto mode then moves the seek
     * bar back to 0 once and clears the flag.
     */
    private boolean resetProgressPending = false;  //进入手动模式重置进度条
    /**
     * Becomes true the first time a default strength (30 or 50) is chosen, in restoreIntensityUi
     * or on the first face pick. Until then saveResult reports strength 0.
     */
    private boolean intensityInitialized = false;  //强度是否根据瘦脸标识初始化过了
    private boolean manualToastShown = false;      //手动模式 是否已经吐司过了

    /**
     * Seek-bar progress for the currently selected face. It is reset to 0 by manual strokes, undo
     * and clearIntensities.
     */
    private int intensity = 0;        //记录强度

    private ArrayList<RectF> faceRects = new ArrayList<>();    //人脸区域
    /**
     * Face index to seek-bar progress. applyFaceIntensities replays every entry except
     * selectedFaceIndex, so faces keep their own strength while another face is edited.
     */
    private HashMap<Integer, Integer> faceIntensityMap;       //不同人脸强度
    private int selectedFaceIndex = 0;  //瘦脸图标 已选人脸索引

    private int faceCount = 0;            //人脸个数
    private ImageView chooseFaceButton;   //多人脸时右上角选中功能按钮
    private FaceChooseDialog faceChooseDialog;  //多人脸下 选择人脸的dialog

    /**
     * Used with toastIntervalMs to throttle the no-face toast: with the default 3500 ms, a second
     * auto attempt 2 s later shows nothing.
     */
    private long lastToastTime = 0L;          //上次吐司时间
    public long toastIntervalMs = 3500L;     //吐司间隔时间

    /*第一次自动模式处理后，自动模式不再重新查特征点*/
    private boolean firstAutoRun = true;
    /**
     * Every handler message lands on the main thread. 0 refits the image, 1 shows a processing
     * result and refreshes undo, 2 checks the manual radio button.
     */
    private final Handler uiHandler = new UiHandler(this);

    /**
     * A single instance of each op is reconfigured before each use. configure(values) returns the
     * same object, so the call can be chained straight into appendProcess or configure(pipeline).
     */
    private AutoSlimOp autoOp = new AutoSlimOp();
    private ManualSlimOp manualOp = new ManualSlimOp();

    @Override
    public ImageProcessProcedure createProcedure() {
        // The flag starts at 2048 only when FileConstants reports the image key available, and
        // 0x85 is always OR-ed in. For example, an available key gives 2048 | 0x85 = 2181,
        // otherwise 0x85 = 133.
        String imageKey = FileConstants.imageKey;
        int flag = FileConstants.isAvailable(imageKey) ? 2048 : 0;
        flag |= 0x85;

        ImageProcessProcedure procedure = new ImageProcessProcedure("美容-瘦脸瘦身",
                imageKey,
                flag,
                5,
                true);
        // Built here, next to the procedure whose pipeline it wraps. setPreviewActive checks it
        // for null before loading.
        originalSource = new ProcessorState(procedure.mProcessPipeline, ImageState.ORIGINAL,
                UUID.randomUUID().toString());
        return procedure;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger2.debug("SlimFaceActivity", "SlimFaceActivity onCreate");
        mteDict = ConfigStore.loadConfig("美容-瘦脸瘦身");

        setContentView(R.layout.meitu_slim__activity_slim_face);
        ButtonLayoutHelper.applyFullLayout(getWindow().getDecorView());
        // Order matters: initData needs the views from bindViews, and initView posts a radio-group
        // check that only has an effect once bindListeners has installed modeChangeListener.
        bindViews();
        initData();
        bindListeners();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The view drops its bitmap before currentBitmap is recycled, so it never draws a recycled
        // bitmap.
        slimFaceView.setBitmap(null);
        slimFaceView = null;

        BitmapCache.setImage(null);
        BitmapRecycleUtil.recycleBitmap(currentBitmap);

        if (processProcedure != null) {
            processProcedure.destroy(isFinishing());
        }

        if (progressDialog7 != null) {
            progressDialog7.dismissDialog();
            progressDialog7 = null;
        }

        // The shared temp-bitmap store and selected face index are reset, so the next editor
        // session starts clean at face 0.
        TempBitmapStore.getInstance().clear();
        FaceDataManager.getInstance().setSelectedFaceIndex(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (processProcedure != null) {
            processProcedure.saveInstanceState(outState);
        }
    }

    @Override
    public void onClick(View v) {
        // Confirm records processed size, then runs saveResult. saveResult itself returns early
        // while busy, so repeated taps do not start a second save.
        if (v.getId() == R.id.btn_ok) {//确认保存
            ImageProcessMonitor.Companion.getInstance().recordProcessedSize("瘦脸瘦身-C++", processProcedure);
            saveResult();
            EventBus.getDefault().post(new TimeEvent(204L));

        } else if (v.getId() == R.id.btn_cancel) {//取消
            tryFinish();
            EventReporter.onEvent("mr_slimmingno");

        } else if (v.getId() == R.id.btn_help) {
            openHelp();

        } else if (v.getId() == R.id.btn_undo) {
            undo();

        } else if (v.getId() == R.id.btn_choose_face) {  //多人脸
            EventReporter.onEvent("mr_facechangeclic", "分类", "瘦脸瘦身");
            refreshFaces();
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like Cancel. Returning true consumes the key, so the default back handling
        // never runs and tryFinish's busy check is not bypassed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            tryFinish();
            EventReporter.onEvent("mr_slimmingno");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSlimUpdate(final float startX, final float startY, final float endX, final float endY,
            final float scale) {
        // Coordinates are normalized to the image, so the stroke must start inside 0..1 on both
        // axes. The end point is not range-checked.
        if (startX < 0 || startY < 0 || startX > 1 || startY > 1) {
            return;
        }

        // The radius is the pen size in pixels divided by the view zoom. For example, penSize 150
        // at scale 2 gives 75, keeping the on-screen brush the same size. The final 10 becomes
        // ManualSlimOp's strength.
        final float[] params = new float[]{
                startX,
                startY,
                endX,
                endY,
                penSize / scale,
                10.f
        };

        // While a save, finish or auto-adjust dialog is pending, the stroke is dropped instead of
        // queued.
        if (isBusy()) {
            return;
        }

        showProgress(true);
        // The view switches to a software layer while processing. Message 1 from applyProcess
        // switches it back to hardware.
        slimFaceView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (operateMode == OperateMode.MANUAL) {
            // In manual mode this pushes -1 onto statGroup. undo later pops one entry, so the push
            // and pop counts stay paired.
            logIntensity();
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                applyProcess(params);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The current view matrix is kept in the shared ImageMatrixHelper so the zoom and pan can
        // be read back later.
        Matrix matrix = slimFaceView.getBitmapMatrix();
        if (matrix != null) {
            ImageMatrixHelper.getInstance().setMatrix(matrix);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the finishing flag, so a later back or cancel press is not blocked by isBusy
        // after the activity returns to the foreground.
        finishing = false;
    }

    private void initData() {
        faceIntensityMap = new HashMap<>();

        // Reuses an already-decoded bitmap from the shared cache. If none is valid, currentBitmap
        // stays null and setProcessedImage fills it when the pipeline delivers.
        if (BitmapUtil.isValid(BitmapCache.getImage())) {
            currentBitmap = BitmapCache.getImage();
            bitmapFromCache = true;
        }

        if (BitmapUtils.isUsable(currentBitmap)) {
            slimFaceView.setImage(currentBitmap, true);
            // Fitting needs the view's measured size, so it waits for the first global layout and
            // removes the listener so it runs once.
            slimFaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    slimFaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    Matrix viewMatrix = ImageMatrixHelper.getInstance()
                            .computeFitMatrix(slimFaceView.getWidth(), slimFaceView.getHeight(),
                                    currentBitmap.getWidth(), currentBitmap.getHeight());
                    if (viewMatrix != null) {
                        float[] value = new float[9];
                        float before = slimFaceView.getFitScale();
                        // A zero fit scale would make the ratio below divide by zero, so fitting
                        // is skipped. Otherwise the ratio is passed on, e.g. fit 0.5 over before
                        // 0.25 gives onScaleUpdated(2).
                        if (before == 0f) return;
                        viewMatrix.getValues(value);
                        slimFaceView.setBitmapMatrix(viewMatrix);
                        slimFaceView.onScaleUpdated(value[0] / before);
                    }
                }
            });
        }

        updateUndoState();

        nameText.setText(getResources().getString(R.string.meitu_slim__main_shoulian_rect));
        // Thumb position 2 gives (15*2+20) = 50 dp, i.e. 150 px at density 3. The thumb is moved
        // to the same position so the UI matches.
        setPenSize(2);
        penSizeThumb.setPosition(2);

        // The strength popup is created once and reused by seekBarListener.
        if (tipPopup == null) {
            View view = View.inflate(this, R.layout.seekbar_tip_content, null);
            tipText = view.findViewById(R.id.pop_text);
            tipPopup = new SecurePopupWindow(view, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }
    }

    //此初始化view的方法 必须放在bindListeners之后
    private void initView() {
        // Checking radio_two through the handler defers it until after onCreate returns. The check
        // then fires modeChangeListener, which calls enterManualMode. Without a radio group,
        // manual mode is entered directly.
        if (modeRadioGroup != null) {
            Message msg = uiHandler.obtainMessage(2);
            uiHandler.sendMessage(msg);
        } else {
            enterManualMode();
        }
    }

    private void bindViews() {
        nameText = findViewById(R.id.txt_name);
        slimFaceView = findViewById(R.id.imageview_shoulian);
        undoButton = findViewById(R.id.btn_undo);
        penSizeThumb = findViewById(R.id.sb_penSize);
        intensitySeekBar = (SeekBar) findViewById(R.id.seekbar_intensity);
        manualLayout = (ViewGroup) findViewById(R.id.layout_manual);
        autoLayout = (ViewGroup) findViewById(R.id.layout_auto);
        contrastButton = findViewById(R.id.pic_contrast);

        nameText = (TextView) findViewById(R.id.txt_name);
        slimFaceView = (SlimFaceView) findViewById(R.id.imageview_shoulian);
        undoButton = findViewById(R.id.btn_undo);
        penSizeThumb = findViewById(R.id.sb_penSize);
        // The bottom tab stub is inflated before the radio group is looked up just below.
        ViewStub vs_bottom_tab = (ViewStub) findViewById(R.id.layout_bottom_operation_two_tab);
        vs_bottom_tab.inflate();
        modeRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        intensitySeekBar = (SeekBar) findViewById(R.id.seekbar_intensity);
        manualLayout = (ViewGroup) findViewById(R.id.layout_manual);
        autoLayout = (ViewGroup) findViewById(R.id.layout_auto);
        contrastButton = findViewById(R.id.pic_contrast);
        /*多人脸 按钮id为btn_choose_face*/
        chooseFaceButton = (ImageView) findViewById(R.id.btn_choose_face);
        chooseFaceButton.setOnClickListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_help).setOnClickListener(this);
        findViewById(R.id.btn_undo).setOnClickListener(this);

        findViewById(R.id.pic_contrast).setOnTouchListener(new ContrastTouchListener());
        penSizeThumb.setOnCheckedPositionListener(new PenSizeListener());

        SlimFaceListener slimFaceListener = new SlimFaceListener(this, slimFaceView);
        // A long press shows the original only in auto mode. In manual mode the same finger is
        // drawing a stroke.
        slimFaceListener.setListener(new SlimFaceListener.OnSlimStateListener() {
            @Override
            public void onLongPress() {
                if (operateMode == OperateMode.AUTO) {
                    if (contrastButton != null) {
                        contrastButton.setPressed(true);
                    }
                    setPreviewActive(true);
                }
            }

            @Override
            public void onTouchUp() {
                // The processed image is restored only while a preview is active.
                if (operateMode == OperateMode.AUTO && previewActive) {
                    if (contrastButton != null) {
                        contrastButton.setPressed(false);
                    }
                    setPreviewActive(false);
                }
            }
        });
        // The same view gets both the gesture listener and the slim callback. Strokes arrive in
        // onSlimUpdate; long press and release come through slimFaceListener.
        slimFaceView.setOnTouchListener(slimFaceListener);
        slimFaceView.setOnSlimFaceListener(this);//自定义回调 监听手指初始和移动操作

        if (modeRadioGroup != null) {
            modeRadioGroup.setOnCheckedChangeListener(modeChangeListener);
        }
        intensitySeekBar.setOnSeekBarChangeListener(seekBarListener);

        /*拦截屏幕外部或者滑块区域触摸事件*/
        autoLayout.setOnTouchListener(blockTouchListener);
        manualLayout.setOnTouchListener(blockTouchListener);
    }

    private boolean isBusy() {
        // Every async entry point checks this first. progressDialog7 is non-null exactly while a
        // save or auto-adjust task is running.
        return isFinishing() || progressDialog7 != null || saving || finishing;
    }

    private void saveResult() {
        if (isBusy()) {
            return;
        }

        ModuleBridge.appsFlyerStatistics(this, "mr_slimmingyes");
        // The strength is reported only after a default has been chosen, otherwise 0.
        AnalyticsUtil.reportSlimmingYes(BeautyFileManager.getInstance().isAvailable(), intensityInitialized ? intensitySeekBar.getProgress() : 0L);
        progressDialog7 = new MtprogressDialog(SlimFaceActivity.this, false) {
            @Override
            public void runTask() {
                // runTask returns early if a save is already under way.
                if (saving) return;
                boolean failed = false;
                try {
                    // Work is committed only when the pipeline differs from the original. With no
                    // change, nothing is written but the activity still finishes, since failed
                    // stays false.
                    if (processProcedure != null && processProcedure.hasValidProcessFromOriginal()) {
                        saving = true;
                        commitStatistics();
                        MTExifUserCommentManager manager = new MTExifUserCommentManager();
                        // Marks the saved image's comment as slimmed. When that image is opened
                        // again, hasThinFaceFlag reads the mark and the default strength becomes
                        // 30 instead of 50.
                        manager.setIsChangeThinFace(true);
                        processProcedure.mProcessPipeline.pipeline_comment(ImageState.PROCESSED, manager, true);
                        processProcedure.appendImageProcessedState(256);
                        commitResult(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On an exception the activity stays open. The finally block still clears the
                    // dialog and the saving flag, so the user can retry.
                    failed = true;
                } finally {
                    //耗时统计
                    ImageProcessMonitor.Companion.getInstance().recordAction("瘦脸瘦身-C++", null, null, processProcedure);
                    progressDialog7.dismissDialog();
                    progressDialog7 = null;
                    if (!failed) {
                        finish();  //手动停止当前 activity
                    }
                    saving = false;
                }
            }
        };
        progressDialog7.show();
    }

    //提交统计
    private void commitStatistics() {
        statGroup.flush();
    }

    /*判断是否包含已经调整过得人脸*/
    public boolean hasAdjustedFace() {
        // Entries of 0, created when a face is only selected, do not count. A face is adjusted
        // only when its stored progress is above 0.
        if (faceIntensityMap != null) {
            for (Integer intensity : faceIntensityMap.values()) {
                if (intensity > 0) return true;
            }
        }
        return false;
    }

    /*单独应用 别的人脸的 强度*/
    private void applyFaceIntensities() {
        if (processProcedure != null) {
            // Starts from the pipeline state under the manual-slim stash tag, which applyProcess,
            // undo and setProcessedImage refresh. Each other face's strength is then reapplied on
            // top.
            processProcedure.mProcessPipeline.fromStash("process_tag_shape_manual_slim_face");  //只保留手动
            for (Map.Entry<Integer, Integer> integerEntry : faceIntensityMap.entrySet()) {
                if (integerEntry.getKey() == selectedFaceIndex) continue; //已选人脸不纳入应用
                // Progress is scaled by the seek-bar max and rounded to one decimal. With a max of
                // 100, 37 becomes 0.4. new BigDecimal(float) keeps the float's exact binary value,
                // so 35 gives 0.3499999…, which rounds to 0.3.
                float input = (float) integerEntry.getValue() / intensitySeekBar.getMax();
                BigDecimal bd = new BigDecimal(input);
                float formatNumber = bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                // Other faces go directly to the pipeline through configure(pipeline), not through
                // appendProcessForAdjust like the selected face.
                autoOp.configure(formatNumber, integerEntry.getKey()).configure(processProcedure.mProcessPipeline);  //处理其他人脸
            }
        }
    }

    //View的touch事件,会拦截后面view的触摸事件,防止滑动区域点击穿透
    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener blockTouchListener = (v, event) -> true;

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
            // Only user drags show the popup, so programmatic setProgress calls (undo, face
            // switches, defaults) stay silent.
            if (arg2) {
                //显示强度值
                BeautySeekBarUtils.showProgressPopupValue(tipPopup, tipText, arg0);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The strength is applied once per drag, on release, instead of on every progress
            // tick.
            applyIntensity(seekBar);
            BeautySeekBarUtils.dismissPopup(tipPopup);
        }
    };

    private final RadioGroup.OnCheckedChangeListener modeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            final RadioButton radioButton = group.findViewById(checkedId);
            // A radio change also fires for the button that was unchecked, and that call is
            // ignored.
            if (radioButton != null && !radioButton.isChecked()) return;

            if (checkedId == R.id.radio_one) {
                if (!hasFace()) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastToastTime > toastIntervalMs) {
                        ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                                getString(R.string.meitu_beauty__auto_fail));
                        lastToastTime = currentTime;
                    }
                    // Falling back to radio_two re-enters this listener and runs enterManualMode.
                    group.check(R.id.radio_two);
                    chooseFaceButton.setVisibility(View.GONE);
                    return;
                }
                // On the first auto entry, refreshFaces runs, which may show the face chooser.
                // Later entries only re-read the stored face data and rebuild rects through
                // detectFaces.
                if (firstAutoRun) { //第一次自动模式处理后，自动模式不再重新查特征点
                    refreshFaces();
                    firstAutoRun = false;
                } else { //重新检查人脸
                    MTFaceData faceData = FaceDataManager.getInstance().getFaceData();
                    if (faceData == null) {
                        chooseFaceButton.setVisibility(View.GONE);
                        return;
                    }
                    faceCount = faceData.getFaceCounts();
                    if (faceCount > 1) {   //自动模式下 多人脸显示按钮
                        chooseFaceButton.setVisibility(View.VISIBLE);
                    } else {
                        chooseFaceButton.setVisibility(View.GONE);
                    }
                    detectFaces();
                }
                operateMode = OperateMode.AUTO;
                slimFaceView.setOperateEnable(false);
                manualLayout.setVisibility(View.GONE);
                autoLayout.setVisibility(View.VISIBLE);

                // 从手动调整切换回来, 需要恢复瘦脸进度条和档位的显示
                if (!intensityInitialized) {
                    // On the first entry a default strength is chosen and applied. Its
                    // check(radio_one) targets the button that is already checked, and RadioGroup
                    // ignores checking the current id, so this listener does not recurse.
                    restoreIntensityUi();
                } else {
                    intensitySeekBar.setEnabled(true);
                    if (resetProgressPending) {
                        //工具条视觉上归位
                        intensitySeekBar.setProgress(0);
                        resetProgressPending = false;
                    }
                }
            } else if (checkedId == R.id.radio_two) {
                chooseFaceButton.setVisibility(View.GONE);
                enterManualMode();
            }
        }
    };

    /*改变强度*/
    private void applyIntensity(SeekBar seekBar) {
        if (!hasFace()) { //没有检测到人脸
            return;
        }

        // For example, progress 30 of 100 becomes 0.3 and is applied to the selected face after
        // the other faces are replayed.
        intensity = seekBar.getProgress();
        float input = (float) intensity / seekBar.getMax();
        BigDecimal bd = new BigDecimal(input);
        float formatNumber = bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        applyIntensityAsync(formatNumber);
    }

    private void tryFinish() {
        if (isBusy()) {
            return;
        }

        // The flag makes repeated cancel or back presses call finish only once until onResume
        // clears it.
        if (!finishing) {
            finishing = true;
            finish();
        }
    }

    private void openHelp() {
        TipsLauncher.showTips(this, 1602);
    }

    /*多人脸重新检测特征点*/
    private void refreshFaces() {
        // The chooser button is hidden first and shown again only when more than one face is
        // found, or later from the chooser callbacks.
        chooseFaceButton.setVisibility(View.GONE);

        MTFaceData mtFaceData = processProcedure.mProcessPipeline.getFaceData();
        if (mtFaceData == null) return;

        final Bitmap bitmap = currentBitmap;
        // Without a usable bitmap the faces cannot be mapped to image size, so only the button and
        // a seek-bar reset are handled.
        if (!BitmapUtils.isUsable(bitmap)) {
            if (mtFaceData.getFaceCounts() > 1) {
                chooseFaceButton.setVisibility(View.VISIBLE);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetIntensity();
                    }
                });
            }
            return;
        }

        int faceW = BitmapUtils.isUsable(bitmap) ? bitmap.getWidth() : 1;
        int faceH = BitmapUtils.isUsable(bitmap) ? bitmap.getHeight() : 1;

        faceCount = mtFaceData.getFaceCounts();

        // Face data is published to the shared FaceDataManager with the bitmap's size. hasFace,
        // buildFaceRects and refreshFaceIntensity all read it from there.
        FaceDataManager.getInstance().setFaceData(mtFaceData, faceW, faceH);
        FaceDataManager.getInstance().updateFaceRects();

        // A single face needs no chooser. For several faces the view is refit so the chooser rects
        // line up before the dialog opens.
        if (faceCount > 1) {
            slimFaceView.fitToView(false, true, 0f, false);
            slimFaceView.invalidate();
            showFaceChooser();
        }
    }

    /*检测人脸*/
    private void detectFaces() {
        // Same face publishing as refreshFaces, but multi-face rects are built without opening the
        // chooser.
        MTFaceData mtFaceData = processProcedure.mProcessPipeline.getFaceData();
        if (mtFaceData == null) return;

        final Bitmap bitmap = currentBitmap;
        if (!BitmapUtils.isUsable(bitmap)) {
            if (mtFaceData.getFaceCounts() > 1) {
                chooseFaceButton.setVisibility(View.VISIBLE);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetIntensityDelayed();
                    }
                });
            }
            return;
        }

        int faceW = BitmapUtils.isUsable(bitmap) ? bitmap.getWidth() : 1;
        int faceH = BitmapUtils.isUsable(bitmap) ? bitmap.getHeight() : 1;

        faceCount = mtFaceData.getFaceCounts();

        FaceDataManager.getInstance().setFaceData(mtFaceData, faceW, faceH);
        FaceDataManager.getInstance().updateFaceRects();

        if (faceCount > 1) {
            buildFaceRects();
        }
    }

    /*多人脸选择工具*/
    private void showFaceChooser() {
        // A dialog restored by tag, e.g. after recreation, is reused and given the listener again.
        // Otherwise a new one is built from faceRects.
        buildFaceRects();
        if (faceChooseDialog == null) {
            faceChooseDialog = (FaceChooseDialog) getSupportFragmentManager()
                    .findFragmentByTag("MultiFacesChooseDialogFragment");
        }
        if (faceChooseDialog != null) {
            faceChooseDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
            faceChooseDialog.setListener(faceChooseListener);
        } else {
            faceChooseDialog = FaceChooseDialog.newInstance(faceRects);
            faceChooseDialog.setListener(faceChooseListener);
            faceChooseDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
        }
    }

    /*构建多人脸数据*/
    private void buildFaceRects() {
        // The rects are filled only while the list is empty, so they are computed once per
        // activity. Null rects are skipped, so the list can hold fewer than faceCount entries.
        if (faceRects == null || faceRects.isEmpty()) {
            for (int i = 0; i < faceCount; i++) {
                RectF rectF = FaceDataManager.getInstance().getFaceRect(i);
                if (rectF != null) {
                    faceRects.add(slimFaceView.scaleRectToBitmap(rectF));
                }
            }
        }
    }

    private void undo() {
        // A successful undo pops the matching statGroup entry, reads the new processed image, and
        // refreshes the manual-slim stash from it.
        if (processProcedure != null && processProcedure.undo()) {
            statGroup.pop();
            final NativeBitmap processedImage = processProcedure.mProcessPipeline.processed();
            processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_slim_face");

            if (com.renvozo.image_process.BitmapUtil.isBitmapValid(processedImage)) {
                // A bitmap cached under the native image's hash is preferred. Otherwise a bitmap
                // is taken from the native image.
                currentBitmap = TempBitmapStore.getInstance().takeBitmap(processedImage.hashCode());
                if (!BitmapUtil.isValid(currentBitmap)) {
                    currentBitmap = processedImage.getImage();
                }
                // Undo clears every face's stored strength and the seek bar, since the remaining
                // steps may no longer match them.
                applySeekBar();
                Message message = Message.obtain();
                message.what = 1;
                uiHandler.sendMessage(message);
            }
        }
    }

    private void updateUndoState() {
        // Both buttons are enabled while undo is possible. Otherwise the contrast button follows
        // !canUndoToOriginal and undo is disabled.
        if (processProcedure != null && processProcedure.canUndo()) {
            contrastButton.setEnabled(true);
            undoButton.setEnabled(true);
        } else {
            contrastButton.setEnabled(processProcedure != null && !processProcedure.canUndoToOriginal());
            undoButton.setEnabled(false);
        }
    }

    private void restoreIntensityUi(){
        // The default is 30 when the original image is already marked as slimmed, else 50. Auto
        // mode is checked only when a face exists.
        intensitySeekBar.setProgress(hasThinFaceFlag() ? 30 : 50);
        modeRadioGroup.check(hasFace() ? R.id.radio_one : R.id.radio_two);
        applyIntensity(intensitySeekBar);
        intensityInitialized = true;
        resetProgressPending = false;
    }

    private void applySeekBar() {
        intensity = 0;

        // reset所有人脸强度
        clearIntensities();
        intensitySeekBar.setProgress(0);
    }

    //自动算法
    private class AutoSlimOp implements PipelineCallback {
        /**
         * A strength of -1 means not configured, and configure(pipeline) then does nothing. It
         * also needs the config dictionary loaded in onCreate.
         */
        float strength = -1;
        int faceIndex = 0;

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline !=null && strength != -1 && mteDict != null) {
                pipeline.pipeline_autoSlimFace(mteDict.dictForKey("自动"), strength, faceIndex);
            }
        }

        AutoSlimOp configure(float v, int index) {
            faceIndex = index;
            strength = v;
            return this;
        }
    }

    //手动算法
    private class ManualSlimOp implements PipelineCallback {
        /**
         * Only the two points are checked before applying. strength and radius come together with
         * them from configure(values).
         */
        PointF startPoint = null;
        PointF endPoint = null;
        float strength = -1;
        float radius = -1;

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline != null && startPoint != null && endPoint != null) {
                pipeline.pipeline_manualSlimFace(startPoint, endPoint, strength, radius);
            }
        }

        ManualSlimOp configure(PointF ptStart, PointF ptEnd, float strengthIn, float radiusIn) {
            startPoint = ptStart;
            endPoint = ptEnd;
            strength = strengthIn;
            radius = radiusIn;
            return this;
        }
    }

    private void applyIntensityAsync(final float formatNumber)
    {
        // The dialog is created only when idle, and its non-null reference itself makes isBusy
        // true until the finally block.
        if (isBusy()) return;

        progressDialog7 = new MtprogressDialog(SlimFaceActivity.this, false) {
            @Override
            public void runTask() {
                try {
                    if (processProcedure != null) {
                        applyFaceIntensities();   //应用别的人脸强度
                        // Other faces are replayed first, then the selected face is appended as an
                        // adjustable step. currentBitmap is updated only when that append
                        // succeeds.
                        if (processProcedure.appendProcessForAdjust(autoOp.configure(formatNumber, selectedFaceIndex))) {
                            currentBitmap = processProcedure.mProcessPipeline.processed().getImage();
                            logIntensity();          //统计执行上报
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Message 1 and the dialog reset run even after an exception, so the view and
                    // undo state are refreshed and isBusy clears.
                    Message message = new Message();
                    message.what = 1;
                    uiHandler.sendMessage(message);
                    progressDialog7.dismissDialog();
                    progressDialog7 = null;
                }
            }
        };
        progressDialog7.show();
    }

    private void resetIntensity() {
        intensitySeekBar.setProgress(0);
    }

    private void resetIntensityDelayed() {
       // Calls resetIntensity directly, with no delay.
       resetIntensity();
    }

    public void clearIntensities() {
        // Every face's strength is dropped, so the next applyFaceIntensities replays nothing for
        // other faces.
        faceIntensityMap.clear();
        intensity = 0;
    }

    /*显示选择的人脸框*/
    private void refreshFaceIntensity(int index) {
        // Frames the chosen face using the rect stored in FaceDataManager.
        slimFaceView.fitRect(FaceDataManager.getInstance().getFaceRect(index));  //显示选择的人脸框
        slimFaceView.invalidate();
    }

    private void logIntensity() {
        // Manual steps are logged as -1, auto steps as the seek-bar progress.
        int logIntensity = operateMode == OperateMode.MANUAL ? -1 : intensity;
        statGroup.push(logIntensity);
    }

    private final FaceChooseDialog.FaceChooseCallback faceChooseListener = new FaceChooseDialog.FaceChooseCallback() {
        @Override
        public void onFaceSelected(int faceIndex) {
            // Trace for a first pick of face 1 with no slim mark: selectedFaceIndex=1 and
            // intensity=50, map[1] is set to 0 then 50, the bar shows 50, and the strength is
            // applied. Picking face 0 next stores map[0]=0 and keeps map[1]=50, so the bar shows 0
            // and face 1's 50 is replayed.
            if (!intensityInitialized) {     //未初始化强度 先初始化
                selectedFaceIndex = faceIndex;
                intensityInitialized = true;
                intensity = hasThinFaceFlag() ? 30 : 50;
            }

            // 更新当前人脸数据
            FaceDataManager.getInstance().setSelectedFaceIndex(faceIndex);
            if (faceIntensityMap.get(faceIndex) == null) { //新的强度为空, 默认为0
                faceIntensityMap.put(faceIndex, 0);
            }

            //更新原人脸的强度进faceIntensityMap
            faceIntensityMap.put(selectedFaceIndex, intensity);

            // 加载现在人脸的强度
            intensity = faceIntensityMap.get(faceIndex);  //取跳转后人脸原来的强度

            // 更新seekbar
            intensitySeekBar.setProgress(intensity);

            refreshFaceIntensity(faceIndex);                 //显示当前人脸框
            chooseFaceButton.setVisibility(View.VISIBLE);

            selectedFaceIndex = faceIndex;

            //有调整过的人脸时 立即应用强度
            if (hasAdjustedFace()) {
                applyIntensity(intensitySeekBar);
            }

            // Allows dismissing even after state is saved.
            faceChooseDialog.dismissAllowingStateLoss();
        }

        @Override
        public void onCancel() {                            //取消选择
            // The button is shown again so the user can reopen the chooser. Strength is
            // initialized here only if no face was ever picked.
            chooseFaceButton.setVisibility(View.VISIBLE);
            // 未初始化强度时 初始化强度UI
            if (!intensityInitialized) {
                restoreIntensityUi();
            }
        }
    };


    /*初始化进度条强度, 有瘦脸标识强度为30，没有则为50*/
    private boolean hasThinFaceFlag() {
        // The original image's comment is parsed as JSON. A missing or unparsable comment gives
        // null and therefore false.
        String md5 = processProcedure.mProcessPipeline.fetchComment(ImageState.ORIGINAL);
        MTExifUserCommentManager manager = MTExifUserCommentManager.readExifUserCommentInfoFromJson(md5);
        return manager != null && manager.getIsChangeThinFace();
    }

    /**
     * Uses the shared count that refreshFaces and detectFaces update through setFaceData.
     */
    private boolean hasFace() {
        return FaceDataManager.getInstance().getFaceCount() >= 1; // 没有检测到人的, 不提供自动按钮
    }

    /**
     * Holds the activity weakly, so pending messages do not keep a destroyed activity alive.
     */
    private final static class UiHandler extends WeakActivityHandler<SlimFaceActivity> {
        public UiHandler(SlimFaceActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(SlimFaceActivity activity, Message msg) {
            switch (msg.what) {
                case 0: // 适配预览
                    activity.slimFaceView.setImage(activity.currentBitmap, true);
                    activity.slimFaceView.setShowStart(false);
                    activity.slimFaceView.setShowEnd(false);
                    activity.slimFaceView.invalidate();
                    break;
                case 1: // 处理结果应用到预览
                    activity.slimFaceView.setImage(activity.currentBitmap, false);
                    activity.slimFaceView.setShowStart(false);
                    activity.slimFaceView.setShowEnd(false);
                    // Restores the hardware layer that onSlimUpdate switched to software for
                    // processing.
                    activity.slimFaceView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    activity.slimFaceView.invalidate();
                    activity.updateUndoState();
                    break;
                case 2: // 切换到手动模式
                    activity.modeRadioGroup.check(R.id.radio_two);
                    break;
            }
        }
    }

    private void refreshView() {
        // Hides the progress shown by onSlimUpdate.
        showProgress(false);
    }

    /**
     * Runs on a BackgroundExecutor thread. params hold start x, y, end x, y, radius, strength, in
     * the order built in onSlimUpdate.
     */
    private void applyProcess(final float[] params) {
        try {
            if (processProcedure != null) {
                //添加算法接口
                if (processProcedure.appendProcess(manualOp.configure(new PointF(params[0], params[1]), new PointF(params[2], params[3]), params[4], params[5]))) {
                    currentBitmap = processProcedure.mProcessPipeline.processed().getImage();
                    // After a successful stroke the stash under the manual-slim tag is refreshed,
                    // so later auto adjustments replay on top of this stroke.
                    processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_slim_face");
                }
            }
            /*手动模式时 进度条还原默认0*/
            if (operateMode == OperateMode.MANUAL) {
                // A manual stroke clears all face strengths, and the seek bar is zeroed on the
                // next switch to auto.
                resetProgressPending = true;
                intensity = 0;         //计算手动强度=0
                clearIntensities();   //清除所有人脸强度 还原为最初阶段的状态
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // UI work is handed to the main thread in finally, so the view, layer and progress
            // recover even when processing throws.
            Message message = new Message();
            message.what = 1;
            uiHandler.sendMessage(message);
            SlimFaceActivity.this.securelyRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            });
        }
    }


    public static int getPenSize() {
        return penSize;
    }

    private void setPenSize(float f) {
        // Pen size is (15f + 20) dp in pixels. Thumb positions 0 to 4 give 20 to 80 dp, and at
        // density 3, f=2 gives 150.
        penSize = (int) ((15 * f + 20) * ScreenConfig.density);
        Logger2.debug("gwtest", "f:" + f + ",mPenSize:" + penSize);
        slimFaceView.invalidate();
    }

    private void setPreviewActive(boolean active) {
        previewActive = active;
        // The original is loaded without a disk cache. Its callback shows it only if the preview
        // is still active when loading finishes.
        if (active && originalSource != null) {
            Glide.with(this).load(originalSource)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                            if (resource instanceof BitmapDrawable && previewActive) {
                                slimFaceView.setImage(((BitmapDrawable) resource).getBitmap(), false);
                                slimFaceView.invalidate();
                                previewReady2 = true;
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            super.onLoadCleared(placeholder);
                            // When Glide clears the load, the view's bitmap is set to null
                            // silently.
                            slimFaceView.setBitmapSilently(null, false);
                        }
                    });
        } else if (BitmapUtils.isUsable(currentBitmap)) {
            slimFaceView.setImage(currentBitmap, false);
            slimFaceView.invalidate();
            previewReady2 = false;
        }
    }

    private void enterManualMode() {
        // The hint toast is shown only on the first entry into manual mode.
        if (!manualToastShown) {
            showCenterToast(getString(R.string.meitu_slim__can_be_slim_face));//第一次 提示可以瘦脸
            manualToastShown = true;
        }
        operateMode = OperateMode.MANUAL;
        slimFaceView.setOperateEnable(true);
        autoLayout.setVisibility(View.GONE);
        manualLayout.setVisibility(View.VISIBLE);
    }

    /**
     * touch contrast button
     */
    private class ContrastTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (processProcedure != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPreviewActive(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    setPreviewActive(false);
                }
            }
            // Returning false lets the button handle the touch itself after the preview toggle.
            return false;
        }
    }

    private class PenSizeListener implements ChooseThumbView.PositionChangeListener {
        private void hidePenPreview() {
            if (slimFaceView == null) {
                return;
            }

            slimFaceView.showCenter = false;
            slimFaceView.invalidate();
        }

        @Override
        public void onPositionScrolled(float f) {
            if (slimFaceView == null) {
                return;
            }

            slimFaceView.showCenter = true;
            // Scroll positions are multiplied by 4 before sizing, so with f=0.5 the size is that
            // of position 2, 50 dp.
            setPenSize(f * 4);
        }

        @Override
        public void onPositionSelected(int index) {
            if (slimFaceView == null) {
                return;
            }

            slimFaceView.showCenter = true;
            setPenSize((float) (index));
        }

        @Override
        public void onStop() {
            if (slimFaceView == null) {
                return;
            }

            // The center brush preview stays visible for 100 ms after the thumb stops, then is
            // hidden.
            slimFaceView.postDelayed(this::hidePenPreview, 100);
        }
    }

    @Override
    protected void setProcessedImage(Bitmap bmp) {
        super.setProcessedImage(bmp);

        // The processed bitmap is used only when the image did not already come from BitmapCache,
        // and the refit is posted so the view has its size first.
        if (!bitmapFromCache) {
            if (processProcedure != null && com.renvozo.image_process.BitmapUtil.isBitmapValid(processProcedure.getProcessedImage())) {
                currentBitmap = processProcedure.getProcessedImage().getImage();
                slimFaceView.setImage(currentBitmap, true);
                slimFaceView.post(SlimFaceActivity.this::fitBitmapMatrix);
            }
        }

        if (processProcedure != null) {
            // The manual-slim stash is refreshed from the first processed state, so
            // applyFaceIntensities has a base even before any manual stroke.
            processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_slim_face");
        }
    }

    private void fitBitmapMatrix() {
        if (slimFaceView != null) {
            // Calls onSizeChanged with the current size before fitting, then uses the same
            // fit-scale ratio as initData's layout listener.
            slimFaceView.onSizeChanged(slimFaceView.getWidth(), slimFaceView.getHeight(), 0, 0);
            Matrix viewMatrix = ImageMatrixHelper.getInstance()
                    .computeFitMatrix(slimFaceView.getWidth(), slimFaceView.getHeight(),
                            currentBitmap.getWidth(), currentBitmap.getHeight());
            if (viewMatrix != null) {
                float[] value = new float[9];
                viewMatrix.getValues(value);
                float before = slimFaceView.getFitScale();
                if (before == 0f) return;
                slimFaceView.setBitmapMatrix(viewMatrix);
                slimFaceView.onScaleUpdated(value[0] / before);
            }
            slimFaceView.invalidate();
        }
    }

    /**
     * Each stroke or auto adjustment pushes a value, undo pops one, and commitStatistics flushes
     * them on save.
     */
    StackStatGroup statGroup = new StackStatGroup("03020033", "03020032");
}

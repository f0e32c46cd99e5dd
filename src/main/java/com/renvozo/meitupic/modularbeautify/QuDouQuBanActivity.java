/*
 * Runs a photo editor that removes spots and acne in two modes: an automatic pass per detected
 * face, toggled by a switch, and a manual brush whose painted mask comes back through
 * onMaskUpdated. Each edit runs inside an MtprogressDialog task that changes the
 * ImageProcessProcedure pipeline and replaces currentBitmap, then sends handler message 1, which
 * reloads MagnifierView and refreshes the undo and contrast buttons. After every manual stroke,
 * undo and initial load, the pipeline state is stashed under one tag. Each automatic pass first
 * restores that stash and replays the faces whose switch is on, so manual strokes and per-face
 * automatic results stack without repeating. Switch states live in switchStates keyed by face
 * index, and FaceDataManager holds the shared face data and rectangles. onCreate must call
 * findViews, initData, bindListeners and initView in that order, because each step uses views or
 * listeners set up by the one before.
 */
package com.renvozo.meitupic.modularbeautify;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.processor.FaceFeatureProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.event.TimeEvent;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.TempBitmapStore;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.meltenor.module.ModulePaths;
import com.renvozo.meitupic.modularbeautify.remold.FaceChooseDialog;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.FaceDataManager;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.view.ChooseThumbView;
import com.mt.mtxx.mtxx.beauty.BeautyModularAdHelper;

import config.ConfigStore;
import processor.ProcessorState;

import app.bitmap.BitmapUtil;
import app.callback5.ValueListener;
import events.EventDispatcher;
import constants.FileConstants;
import app.ui.handler.WeakActivityHandler;
import app.launch.TipsLauncher;
import app.stats.StackStatGroup;
import toast.ToastUtil;
import ui.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements QuDouListener so MagnifierView can hand each finished brush mask to onMaskUpdated,
 * and OnClickListener for the bottom buttons.
 */
public class QuDouQuBanActivity extends MTImageProcessActivity implements View.OnClickListener, MagnifierView.QuDouListener {

    private MagnifierView magnifierView;
    private TextView nameText;
    private ChooseThumbView thumbView;
    private View undoButton;
    private ImageView chooseFaceButton;
    private View contrastButton;
    private RadioGroup modeRadioGroup;
    private SwitchCompat autoSwitch;
    private ViewGroup manualLayout;
    private ViewGroup autoLayout;
    private BeautyFileBean beautyFileBean;
    /**
     * Image shown in the magnifier. It is replaced after every pipeline step and undo, loaded into
     * the view by handler messages, and recycled in onDestroy.
     */
    private Bitmap currentBitmap;
    /**
     * Built in createProcedure from the pipeline's original state; Glide loads it when the user
     * holds to compare with the original.
     */
    private ProcessorState originalImage;
    /**
     * Config loaded in onCreate; AutoSpotProvider passes its "自动" sub-dictionary to the automatic
     * removal call.
     */
    private MteDict mteDict;
    /**
     * The save, automatic and manual tasks all reuse this one dialog field; handler message 1 and
     * onDestroy dismiss whichever dialog it holds.
     */
    private MtprogressDialog progressDialog4;
    /**
     * Automatic switch state per face index. It is cleared after a manual stroke or an undo, so
     * every face starts switched off again.
     */
    private HashMap<Integer, Boolean> switchStates;

    private FaceChooseDialog multiFacesDialog;
    private BeautyModularAdHelper beautyAdHelper;

    /**
     * Throttles the "auto failed" toast to one per toastIntervalMs. Starting at 0 means the first
     * failure always shows; failures at 5000 and 7000 ms show only the first.
     */
    private long lastToastTime = 0;
    public long toastIntervalMs = 3500;
    /**
     * True only once Glide has actually put the original into the view, so a release before the
     * load finishes only needs to clear longPressing.
     */
    private boolean previewShown = false; // 长短按切换标志
    /**
     * Whether a compare is still wanted; the Glide callback checks it so an original that arrives
     * after release is not shown.
     */
    private boolean longPressing = false;
    /**
     * The save task sets this only while committing, and clears it after finish.
     */
    private boolean saving = false;
    /**
     * Set by requestFinish and cleared in onResume; isBusy uses it to block new tasks.
     */
    private boolean finishRequested = false;
    /**
     * Set by a manual stroke in manual mode. While true, the switch listener ignores changes;
     * returning to the auto tab then turns the switch off without running a pass, and clears this
     * flag.
     */
    private boolean manualChanged = false;
    /**
     * Ensures the manual-mode hint toast appears only once per screen.
     */
    private boolean toastShown = false;
    // 程序中改变开关状态时跳过一次回调
    private boolean ignoreCheckChange = false;
    // 是否应用过第一次的人脸默认数据
    private boolean autoProcessed = false;
    /**
     * True when BitmapCache supplied the start image; setProcessedImage then keeps that image
     * instead of loading the procedure's.
     */
    private boolean bubblesLoaded = false;

    /**
     * Face rectangles in bitmap coordinates for the chooser dialog; filled only while empty, so
     * the first set collected is reused.
     */
    private ArrayList<RectF> faceRects = new ArrayList<>();
    // 当前选中的人脸索引
    private int selectedIndex = 0;
    private int faceCount = 0;
    /**
     * Stays null until a tab is chosen; the long-press and contrast paths act only in AUTO.
     */
    private OperateMode operateMode;
    //是否是第一次一键去斑，因为这时候需要去检测faceCount了
    private boolean firstAuto = true;
    //是否响应switch的check改变事件监听器，程序中异步改变switch的check时关闭(程序中使用switch.setChecked())，用户一般状况下使用不关闭
    private boolean checkListenerEnabled = true;
    //是否在选择人脸数据
    private boolean choosingFace = false;
    /**
     * Stays null unless computeFaceMask produced a mask from the beauty file; passed to every
     * automatic removal call.
     */
    private NativeBitmap faceFeatureMask = null;

    private CompoundButton.OnCheckedChangeListener switchListener = this::onSwitchCheckedChanged;

    /**
     * Runs an automatic pass only for user changes. ignoreCheckChange is reset on every call, so
     * setting it skips exactly one callback, while checkListenerEnabled stays off until reset
     * explicitly.
     */
    private void onSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!manualChanged && !ignoreCheckChange && checkListenerEnabled) {
            switchStates.put(selectedIndex, isChecked);
            runAutoProcess(isChecked);
        }
        ignoreCheckChange = false;
    }

    /**
     * Tab listener: radio_one is the automatic mode and needs at least one face; radio_two is the
     * manual brush.
     */
    private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton button = (RadioButton) group.findViewById(checkedId);
            //程序改变不响应
            if (button != null && !button.isChecked()) {
                return;
            }
            PugLog.recordLevel1("dev", "onCheckedChanged " + checkedId);
            if (checkedId == R.id.radio_one) {
                if (hasFaces()) {
                    // The first entry runs detectFaces, which may open the face chooser; later
                    // entries reuse the face data already in FaceDataManager.
                    if (firstAuto) {
                        detectFaces();
                        firstAuto = false;
                    } else {
                        MTFaceData data = FaceDataManager.getInstance().getFaceData();
                        if (data == null) {
                            chooseFaceButton.setVisibility(View.GONE);
                            return;
                        }
                        faceCount = data.getFaceCounts();
                        if (faceCount > 1) {
                            chooseFaceButton.setVisibility(View.VISIBLE);
                        } else {
                            chooseFaceButton.setVisibility(View.GONE);
                        }
                        refreshFaceData();
                    }
                    operateMode = OperateMode.AUTO;
                    magnifierView.setOperateEnable(false);
                    manualLayout.setVisibility(View.GONE);
                    autoLayout.setVisibility(View.VISIBLE);
                    // The first entry without an open chooser runs the initial pass. Otherwise the
                    // switch is re-enabled, and after manual strokes it is unchecked while
                    // manualChanged still makes the listener ignore that change, so no pass runs.
                    if (!autoProcessed && !choosingFace) {
                        runFirstAutoProcess();
                    } else {
                        autoSwitch.setEnabled(true);
                        if (manualChanged) {
                            autoSwitch.setChecked(false);
                            manualChanged = false;
                        }
                    }
                } else {
                    long now = System.currentTimeMillis();
                    // 限制失败提示的弹出频率
                    if (now - lastToastTime > toastIntervalMs) {
                        ToastUtil.showToastWithContext(BaseApplication.getApplication(), getString(R.string.meitu_beauty__auto_fail));
                        lastToastTime = now;
                    }
                    // Checking radio_two fires this listener again and enters manual mode.
                    group.check(R.id.radio_two);
                    chooseFaceButton.setVisibility(View.GONE);
                }
            } else if (checkedId == R.id.radio_two) {
                chooseFaceButton.setVisibility(View.GONE);
                enterManualMode();
            }
        }
    };

    /**
     * Handles message 0 (load with true), message 1 (reload after a task) and message 2 (select
     * the manual tab) through a weak reference to the activity.
     */
    private Handler handler = new ActivityHandler(this);
    /**
     * Each provider is one reused instance; withIndex and withSpot change its fields and return
     * it, so each call sets the values for the next configure.
     */
    private AutoSpotProvider spotParamsProvider = new AutoSpotProvider();
    private ManualSpotProvider manualSpotProvider = new ManualSpotProvider();

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener touchListener = QuDouQuBanActivity::consumeTouch;

    private FaceChooseDialog.FaceChooseCallback dialogCallback = new FaceChooseDialog.FaceChooseCallback() {
        @Override
        public void onCancel() {
            // A cancel with no automatic pass yet still runs the initial pass on the current
            // selectedIndex.
            chooseFaceButton.setVisibility(View.VISIBLE);
            choosingFace = false;
            if (!autoProcessed) {
                runFirstAutoProcess();
            }
        }

        @Override
        public void onFaceSelected(int index) {
            // The first pick sets the index before checking the switch, so the listener stores and
            // processes the chosen face rather than face 0.
            if (!autoProcessed) {
                selectedIndex = index;
                autoProcessed = true;
                autoSwitch.setChecked(true);
            }
            FaceDataManager.getInstance().setSelectedIndex(index);
            // Saves the current switch state under the old index, then reads the new face's state.
            // Example: moving from face 0 (on) to a new face 1 stores 1→false and 0→true, turns
            // the switch off, and runs no pass.
            if (switchStates.get(index) == null) {
                switchStates.put(index, false);
            }
            switchStates.put(selectedIndex, autoSwitch.isChecked());
            boolean state = switchStates.get(index);
            // Turns the listener off so restoring the switch does not start a pass; a pass runs
            // explicitly below, and only when the restored state is on.
            checkListenerEnabled = false;
            autoSwitch.setChecked(state);
            selectedIndex = index;
            showFaceRect(index);
            chooseFaceButton.setVisibility(View.VISIBLE);
            choosingFace = false;
            checkListenerEnabled = true;
            if (state) {
                runAutoProcess(state);
            }
            multiFacesDialog.dismissAllowingStateLoss();
        }
    };

    /**
     * Fits the bitmap to the view and passes values[0] (the matrix's x-scale) divided by the
     * view's fit scale to onScaleUpdated. For example, 0.5 / 0.5 gives 1. A zero fit scale returns
     * early, which avoids dividing by zero.
     */
    private void fitMagnifierMatrix() {
        // Calls the view's size handling with its current size before the fit scale is read.
        magnifierView.onSizeChanged(magnifierView.getWidth(), magnifierView.getHeight(), 0, 0);
        Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(magnifierView.getWidth(), magnifierView.getHeight(), currentBitmap.getWidth(), currentBitmap.getHeight());
        if (null != matrix) {
            float[] values = new float[9];
            matrix.getValues(values);
            float fitScale = magnifierView.getFitScale();
            if (fitScale == 0) {
                //不执行 Matrix 变换
                return;
            }
            magnifierView.setBitmapMatrix(matrix);
            magnifierView.setMaskMatrix(matrix);
            magnifierView.onScaleUpdated(values[0] / fitScale);
        }
        magnifierView.invalidate();
    }

    private void uncheckSwitch() {
        autoSwitch.setChecked(false);
    }

    /**
     * Restores the pipeline to the stashed manual state, then replays automatic removal for every
     * other face whose switch is on. The selected face is left to runAutoProcess, so turning one
     * face off removes only that face's result.
     */
    private void applyManualSpots() {
        if (processProcedure != null) {
            processProcedure.mProcessPipeline.fromStash("process_tag_shape_manual_remove_spots");
            // 重新应用其它已开启一键祛斑的人脸
            for (Map.Entry<Integer, Boolean> entry : switchStates.entrySet()) {
                if (entry.getKey() != selectedIndex && entry.getValue()) {
                    spotParamsProvider.withIndex(entry.getKey()).configure(processProcedure.mProcessPipeline);
                }
            }
        }
    }

    /**
     * runAutoProcess and onMaskUpdated push a level, undoEdit pops it, and saving flushes the
     * stack.
     */
    StackStatGroup statistics = new StackStatGroup("03021033","03021032");
    /**
     * 1 when the last automatic toggle was on and 0 when off; submitStatistics replaces it with -1
     * in manual mode.
     */
    private int autoLevel = 0;
    private void finishStatistics() {
        statistics.flush();
    }

    /**
     * Registers the pipeline's face data with FaceDataManager, scaled to the current image, and
     * collects rectangles when there is more than one face. Unlike detectFaces it opens no chooser
     * and does not refit the view.
     */
    private void refreshFaceData() {
        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        if (faceData == null) {
            return;
        }
        final Bitmap image = currentBitmap;

        if (!BitmapUtils.isAvailable(image)) {
            // Without a usable bitmap, the only action for several faces is to show the chooser
            // button and post turning the switch off.
            if (faceData.getFaceCounts() > 1) {
                chooseFaceButton.setVisibility(View.VISIBLE);
                handler.post(() -> uncheckSwitch());
            }
            return;
        }

        int imageWidth = BitmapUtils.isAvailable(image) ? image.getWidth() : 1;
        int imageHeight = BitmapUtils.isAvailable(image) ? image.getHeight() : 1;

        faceCount = faceData.getFaceCounts();
        FaceDataManager.getInstance().setFaceData(faceData, imageWidth, imageHeight);
        FaceDataManager.getInstance().prepare();
        if (faceCount > 1) {
            collectFaceRects();
        }
    }

    /**
     * Needs the views from findViews. The long-press callback below reacts only in AUTO mode.
     */
    private void bindListeners() {
        undoButton.setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_help).setOnClickListener(this);

        thumbView.setOnCheckedPositionListener(new ThumbSizeListener());
        magnifierView.setOnQuDouListener(this);

        magnifierView.setLongPressCallback(new MagnifierListener.MagnifierCallback() {
            @Override
            public void onTouchEnd() {
                if (operateMode != OperateMode.AUTO) {
                    return;
                }
                // Restores only when the original is actually on screen. A press released before
                // the load landed only drops that load.
                if (previewShown) {
                    if (contrastButton != null) {
                        contrastButton.setPressed(false);
                    }
                    setPreviewOriginal(false);
                } else {
                    longPressing = false;
                }
            }

            @Override
            public void onLongPress() {
                if (operateMode != OperateMode.AUTO) {
                    return;
                }
                if (contrastButton != null) {
                    contrastButton.setPressed(true);
                }
                setPreviewOriginal(true);
            }
        });

        contrastButton.setOnTouchListener(new ContrastTouchListener());
        if (null != modeRadioGroup) {
            modeRadioGroup.setOnCheckedChangeListener(radioListener);
        }
        autoSwitch.setOnCheckedChangeListener(switchListener);
        autoLayout.setOnTouchListener(touchListener);
        manualLayout.setOnTouchListener(touchListener);
    }

    /**
     * Undo is enabled only when the procedure can undo. With nothing to undo, contrast stays
     * enabled only if canUndoToOriginal returns false; with no procedure both buttons are
     * disabled.
     */
    private void updateUndoState() {
        if (processProcedure != null && processProcedure.canUndo()) {
            contrastButton.setEnabled(true);
            undoButton.setEnabled(true);
        } else {
            contrastButton.setEnabled(processProcedure != null && !processProcedure.canUndoToOriginal());
            undoButton.setEnabled(false);
        }
    }

    /**
     * choosingFace stays true until the dialog reports back, which keeps the tab listener from
     * starting the initial pass meanwhile. A fragment already registered under the tag is reused,
     * and the callback is attached in both cases.
     */
    private void showMultiFacesDialog() {
        choosingFace = true;
        collectFaceRects();
        if (multiFacesDialog == null) {
            multiFacesDialog = (FaceChooseDialog) getSupportFragmentManager().findFragmentByTag("MultiFacesChooseDialogFragment");
        }
        if (multiFacesDialog != null) {
            multiFacesDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
            multiFacesDialog.setListener(dialogCallback);
        } else {
            multiFacesDialog = FaceChooseDialog.newInstance(faceRects);
            multiFacesDialog.setListener(dialogCallback);
            multiFacesDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
        }
    }

    private void submitStatistics() {
        int level = autoLevel;
        if (operateMode == OperateMode.MANUAL) {
            level = -1;
        }
        statistics.push(level);
    }

    /**
     * Maps slider values 0–1 to a brush of 12–24 px: 0 gives 12, 0.5 gives 18 and 1 gives 24.
     */
    private void setBrushRadius(float value) {
        magnifierView.penSize = (int) (12 * value + 12);
        magnifierView.invalidate();
    }

    /**
     * Passing true loads originalImage through Glide with no disk cache and shows it only if
     * longPressing is still true when it arrives. Passing false, or a null originalImage, shows
     * currentBitmap again and clears previewShown.
     */
    private void setPreviewOriginal(boolean useOriginal) {
        longPressing = useOriginal;
        if (useOriginal && originalImage != null) {
            Glide.with(this)
                    .load(originalImage)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                            if (resource instanceof BitmapDrawable && longPressing) {
                                Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                magnifierView.loadBitmap(bitmap, false);
                                magnifierView.invalidate();
                                previewShown = true;
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            super.onLoadCleared(placeholder);
                            magnifierView.setBitmapSilently(null, false);
                        }
                    });
        } else {
            if (BitmapUtils.isAvailable(currentBitmap)) {
                magnifierView.loadBitmap(currentBitmap, false);
                magnifierView.invalidate();
                previewShown = false;
            }
        }
    }

    @Override
    public void onMaskUpdated(final Bitmap bitmap) {
        if (isBusy()) {
            return;
        }
        if (operateMode == OperateMode.MANUAL) {
            submitStatistics();
        }
        progressDialog4 = new MtprogressDialog(QuDouQuBanActivity.this, false) {
            @Override
            public void runTask() {
                try {
                    if (processProcedure != null) {
                        if (processProcedure.appendProcess(manualSpotProvider.withSpot(bitmap, 150, 20), true)) {
                            currentBitmap = processProcedure.mProcessPipeline.processed().getImage();
                            processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_remove_spots");
                        }
                    }

                    magnifierView.clearMask();
                    if (operateMode == OperateMode.MANUAL) {
                        manualChanged = true;
                        switchStates.clear();
                    }
                    autoSwitch.setChecked(false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Posts message 1 even after an exception, so the view and undo buttons are
                    // refreshed and the dialog is dismissed either way.
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    dismissDialog();
                }
            }
        };
        progressDialog4.show();
    }

    /**
     * Converts each face rectangle from FaceDataManager into bitmap coordinates through the
     * magnifier. Null rectangles are skipped, and nothing is added if the list already has
     * entries.
     */
    private void collectFaceRects() {
        if (faceRects == null || faceRects.isEmpty()) {
            for (int i = 0; i < faceCount; i++) {
                RectF offsetRect = FaceDataManager.getInstance().getFaceRect(i);
                if (offsetRect != null) {
                    RectF rect = magnifierView.scaleRectToBitmap(offsetRect);
                    faceRects.add(rect);
                }
            }
        }
    }

    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Hides the chooser button, registers face data for the current image and, with more than one
     * face, refits the view and opens the chooser. It does nothing when the pipeline has no face
     * data.
     */
    private void detectFaces() {
        chooseFaceButton.setVisibility(View.GONE);
        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        if (faceData == null) {
            return;
        }
        final Bitmap image = currentBitmap;
        if (!BitmapUtils.isAvailable(image)) {
            if (faceData.getFaceCounts() > 1) {
                chooseFaceButton.setVisibility(View.VISIBLE);
                handler.post(() -> uncheckSwitchAfterFaces());
            }
            return;
        }

        int imageWidth = BitmapUtils.isAvailable(image) ? image.getWidth() : 1;
        int imageHeight = BitmapUtils.isAvailable(image) ? image.getHeight() : 1;
        faceCount = faceData.getFaceCounts();
        FaceDataManager.getInstance().setFaceData(faceData, imageWidth, imageHeight);
        FaceDataManager.getInstance().prepare();
        if (faceCount > 1) {
            magnifierView.fitToView(false, true, 0, false);
            magnifierView.invalidate();
            showMultiFacesDialog();
        }
    }

    /**
     * Reads the count from the shared FaceDataManager, not from the pipeline, so it reflects
     * whatever face data was last registered there.
     */
    private boolean hasFaces() {
        return FaceDataManager.getInstance().getFaceCount() >= 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mteDict = ConfigStore.load("美容-祛斑祛痘");
        setContentView(R.layout.meitu_acne__activity_beauty_qudou);
        ButtonLayoutHelper.applyFullLayout(getWindow().getDecorView());
        findViews();
        initData();
        bindListeners();
        initView();
        beautyAdHelper = BeautyModularAdHelper.attach(this);
    }

    /**
     * Starts the module download with a listener that ignores its callbacks, then loads the start
     * image and sets the brush and undo state.
     */
    private void initData() {
        ModuleDownloadManager.getInstance().startDownload(new ValueListener() {
            @Override
            public void onIndexChanged(int index) {
            }

            @Override
            public void onToggled(boolean on) {

            }
        }, new ModuleEnum[]{ModuleEnum.MODULE_AR_3D_V2});

        switchStates = new HashMap<>();

        // Using the cached image sets bubblesLoaded, so setProcessedImage will not replace it
        // later.
        if (BitmapUtil.isValid(BitmapCache.getImage())) {
            currentBitmap = BitmapCache.getImage();
            bubblesLoaded = true;
        }
        if (BitmapUtils.isAvailable(currentBitmap)) {
            magnifierView.loadBitmap(currentBitmap, true);
            // The fit matrix needs the view's measured size, so it is applied on the first layout
            // pass; the listener removes itself to run once.
            magnifierView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    magnifierView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(magnifierView.getWidth(),
                            magnifierView.getHeight(), currentBitmap.getWidth(), currentBitmap.getHeight());
                    if (null != matrix) {
                        float[] values = new float[9];
                        float fitScale = magnifierView.getFitScale();
                        if (fitScale == 0) {
                            return; // 不执行 Matrix 变换
                        }
                        matrix.getValues(values);
                        magnifierView.setBitmapMatrix(matrix);
                        magnifierView.setMaskMatrix(matrix);
                        magnifierView.onScaleUpdated((values[0]) / fitScale);
                    }
                }
            });
        }
        nameText.setText(getResources().getString(R.string.meitu_acne__main_qudou_size));
        // The brush starts at 12 px before the slider is moved to position 2.
        setBrushRadius(0.0f);
        thumbView.setPosition(2);
        updateUndoState();
    }

    /**
     * With a tab group, message 2 checks radio_two after onCreate returns, which runs the tab
     * listener into manual mode; without one, manual mode is entered directly.
     */
    private void initView() {
        if (null != modeRadioGroup) {
            Message message = handler.obtainMessage(2);
            handler.sendMessage(message);
        } else {
            enterManualMode();
        }
    }

    private boolean isBusy() {
        return isFinishing() || saving || finishRequested;
    }

    /**
     * Finishes at most once while the screen is not busy; onResume clears finishRequested again.
     */
    private void requestFinish() {
        if (isBusy()) {
            return;
        }
        if (!finishRequested) {
            finishRequested = true;
            finish();
        }
    }

    private void showHelp() {
        TipsLauncher.openTipsActivity(QuDouQuBanActivity.this, 1601, 5);
    }

    /**
     * 保存图片并退出页面
     * */
    private void saveAndFinish() {
        if (isBusy()) {
            return;
        }
        progressDialog4 = new MtprogressDialog(QuDouQuBanActivity.this, false) {
            @Override
            public void runTask() {
                if (saving) {
                    return;
                }
                ImageProcessMonitor.Companion.getInstance().recordProcessedSize("祛斑祛痘", processProcedure);
                try {
                    if (processProcedure != null && processProcedure.hasValidProcessFromOriginal()) {
                        saving = true;
                        processProcedure.appendImageProcessedState(128);
                        commitResult(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ImageProcessMonitor.Companion.getInstance().recordAction("祛斑祛痘", null, null, processProcedure);
                    dismissDialog();
                    progressDialog4 = null;
                    finishStatistics();
                    EventReporter.onEvent("mr_acneyes","美颜档案",BeautyFileManager.getInstance().isAvailable() ? "开" : "关");
                    finish();
                    saving = false;
                }
            }
        };
        progressDialog4.show();
    }


    /**
     * 撤销操作
     * */
    private void undoEdit() {
        if (processProcedure != null && processProcedure.undo()) {
            statistics.pop();
            NativeBitmap bitmap = processProcedure.mProcessPipeline.processed();
            processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_remove_spots");
            if (com.renvozo.image_process.BitmapUtil.isBitmapValid(bitmap)) {
                currentBitmap = TempBitmapStore.getInstance().takeBitmap(bitmap.hashCode());
                if (!BitmapUtil.isValid(currentBitmap)) {
                    currentBitmap = bitmap.getImage();
                }
                switchStates.clear();
                // ignoreCheckChange makes the listener skip this one change, so unchecking after
                // an undo starts no automatic pass.
                if (autoSwitch.isChecked()) {
                    ignoreCheckChange = true;
                    autoSwitch.setChecked(false);
                }
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    }

    private void showFaceRect(int index) {
        magnifierView.fitRect(FaceDataManager.getInstance().getFaceRect(index));
        magnifierView.invalidate();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            saveAndFinish();
            EventDispatcher.getInstance().post(new TimeEvent(203L));
        } else if (id == R.id.btn_cancel) {
            requestFinish();
            EventReporter.onEvent("mr_acneno");
        } else if (id == R.id.btn_help) {
            showHelp();
        } else if (id == R.id.btn_undo) {
            undoEdit();
        } else if (id == R.id.btn_choose_face) {
            EventReporter.onEvent("mr_facechangeclic","分类", "祛斑祛痘");
            detectFaces();
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        int flag = 0;
        String name = "美容-祛斑祛痘";
        String path = FileConstants.PROCESS_PATH;
        if (FileConstants.isValidPath(path)) {
            flag = flag | 2048;
        }
        flag = flag | 0x85;
        ImageProcessProcedure procedure = new ImageProcessProcedure(name, path, flag, 5, true);
        originalImage = new ProcessorState(procedure.mProcessPipeline, ImageState.ORIGINAL, UUID.randomUUID().toString());
        return procedure;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        magnifierView.loadBitmap(null, false);
        magnifierView = null;
        BitmapCache.setImage(null);
        com.renvozo.util.BitmapUtil.recycleBitmap(currentBitmap);
        if (null != processProcedure) {
            processProcedure.destroy(isFinishing());
        }
        if (null != progressDialog4) {
            progressDialog4.dismissDialog();
            progressDialog4 = null;
        }
        TempBitmapStore.getInstance().clear();
        FaceDataManager.getInstance().setSelectedIndex(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            requestFinish();
            EventReporter.onEvent("mr_acneno");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Matrix matrix = magnifierView.getBitmapMatrix();
        if (null != matrix) {
            ImageMatrixHelper.getInstance().setMatrix(matrix);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        finishRequested = false;
    }

    /**
     * 应用自动祛斑
     * */
    private void runAutoProcess(final boolean autoChecked) {
        PugLog.recordLevel1("dev", "autoProcess " + autoChecked);
        if (isBusy()) {
            return;
        }
        progressDialog4 = new MtprogressDialog(QuDouQuBanActivity.this, false) {
            @Override
            public void runTask() {
                try {
                    if (processProcedure != null) {
                        applyManualSpots();
                        autoLevel = autoChecked ? 1 : 0;
                        submitStatistics();
                        if (autoChecked) {
                            if (processProcedure.appendProcessForAdjust(spotParamsProvider.withIndex(selectedIndex))) {
                                currentBitmap = processProcedure.mProcessPipeline.processed().getImage();
                            }
                        } else  {
                            currentBitmap = processProcedure.mProcessPipeline.processed().getImage();
                        }
                    }
                    magnifierView.clearMask();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    dismissDialog();
                }
            }
        };
        progressDialog4.show();
    }

    /**
     * Enables brushing on the magnifier and swaps the bottom layouts; the hint toast shows on the
     * first entry only.
     */
    private void enterManualMode() {
        if (!toastShown) {
            showCenterToast(getString(R.string.meitu_acne__can_be_qu_dou_ban));
            toastShown = true;
        }
        operateMode = OperateMode.MANUAL;
        magnifierView.setOperateEnable(true);
        autoLayout.setVisibility(View.GONE);
        manualLayout.setVisibility(View.VISIBLE);
    }


    /**
     * The stub is inflated before the later lookups so views from its layout can be found.
     */
    private void findViews() {
        nameText = findViewById(R.id.txt_name);
        magnifierView = findViewById(R.id.img_photo);
        magnifierView.setScaleCallback(this::onMagnifierScale);
        thumbView = findViewById(R.id.sb_penSize);
        undoButton = findViewById(R.id.btn_undo);
        chooseFaceButton = findViewById(R.id.btn_choose_face);
        chooseFaceButton.setOnClickListener(this);
        ((ViewStub) findViewById(R.id.layout_bottom_operation_two_tab)).inflate();
        modeRadioGroup = findViewById(R.id.radiogroup);
        autoSwitch = findViewById(R.id.tglbtn_yijianqudou);
        manualLayout = findViewById(R.id.layout_manual);
        autoLayout = findViewById(R.id.layout_auto);
        contrastButton = findViewById(R.id.pic_contrast);
    }

    /**
     * Hides the ad whenever the magnifier reports a scale change.
     */
    private void onMagnifierScale() {
        BeautyModularAdHelper helper = beautyAdHelper;
        if (helper != null) {
            helper.hideAd();
        }
    }

    /**
     * Checks the switch only when faces exist, which starts a pass on selectedIndex through the
     * listener. It then selects the matching tab and sets autoProcessed so the initial pass is not
     * repeated.
     */
    private void runFirstAutoProcess() {
        PugLog.recordLevel1("dev", "firstAutoProcess");
        manualChanged = false;
        autoSwitch.setChecked(hasFaces());
        modeRadioGroup.check(hasFaces() ? R.id.radio_one : R.id.radio_two);
        autoProcessed = true;
    }

    private void uncheckSwitchAfterFaces() {
        autoSwitch.setChecked(false);
    }

    @Override
    protected void setProcessedImage(Bitmap bitmap) {
        super.setProcessedImage(bitmap);
        if (!bubblesLoaded && processProcedure != null && com.renvozo.image_process.BitmapUtil.isBitmapValid(processProcedure.getProcessedImage())) {
            currentBitmap = processProcedure.getProcessedImage().getImage();
            magnifierView.loadBitmap(currentBitmap, true);
            magnifierView.post(() -> fitMagnifierMatrix());
        }
        if (processProcedure != null) {
            processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_remove_spots");
        }
        computeFaceMask(NativeBitmap.createBitmap(currentBitmap));
    }

    /**
     * Builds faceFeatureMask only when the beauty file is available, has status "1" and a valid
     * mask, and the pipeline has at least one face with features. It works on a copy of the mask
     * and uses only the first face's points and bounds; any early return leaves the previous mask.
     */
    private void computeFaceMask(NativeBitmap nativeBitmap) {
        beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
        NativeBitmap beautyFileMask = null;
        if (BeautyFileManager.getInstance().isAvailable() && beautyFileBean != null && "1".equals(beautyFileBean.getStatus())
                && com.renvozo.image_process.BitmapUtil.isBitmapValid(beautyFileBean.getMaskNativeBitmap())) {
            beautyFileMask = beautyFileBean.getMaskNativeBitmap().copy();
        }
        if (!com.renvozo.image_process.BitmapUtil.isBitmapValid(beautyFileMask)) { return; }
        if (!com.renvozo.image_process.BitmapUtil.isBitmapValid(nativeBitmap)) {
            return;
        }

        float[] faceCoefficient = parseFloatArray(beautyFileBean.getFace_coefficient());
        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        if (faceData == null || faceData.getFaceCounts() == 0) { return; }
        EffectFaceData tmp_data = FaceUtil.toEffectFaceData(faceData);

        String modelPath = ModulePaths.rootPath + File.separator + "3DFaceModels";

        ArrayList<MTFaceFeature> facesFeature = faceData.getFaceFeautures();
        if (facesFeature == null || facesFeature.size() == 0) {
            return;
        }
        MTFaceFeature feature = facesFeature.get(0);
        List faces = Arrays.asList(feature.facePoints);

        faceFeatureMask = FaceFeatureProcessor.processUserFaceFeatureMaskWithJudge(beautyFileMask, nativeBitmap,
                faceCoefficient, tmp_data, 0, new ArrayList<>(faces),
                feature.faceBounds, modelPath, "model/mtskin", BaseApplication.getApplication().getAssets());
    }

    /**
     * Strips brackets and splits on commas; "[0.5, 1.2]" gives {0.5f, 1.2f}, because
     * Float.parseFloat trims spaces. "[]" becomes one empty element, on which Float.parseFloat
     * throws NumberFormatException.
     */
    public float[] parseFloatArray(String array) {
        array = array.replace("[", "").replace("]", "");
        String[] subArray = array.split(",");
        float[] data = new float[subArray.length];
        for (int j = 0; j < subArray.length; j++) {
            data[j] = Float.parseFloat(subArray[j]);
        }
        return data;
    }

    /**
     * Handled on the main looper through a weak reference to the activity. Only message 1 also
     * refreshes the undo state and dismisses the current dialog.
     */
    private static final class ActivityHandler extends WeakActivityHandler<QuDouQuBanActivity> {
        public ActivityHandler(QuDouQuBanActivity act) {
            super(act);
        }

        @Override
        protected void handleActivityMessage(QuDouQuBanActivity activity, Message msg) {
            switch (msg.what) {
                case 0:
                    activity.magnifierView.loadBitmap(activity.currentBitmap, true);
                    activity.magnifierView.invalidate();
                    break;
                case 1:
                    activity.magnifierView.loadBitmap(activity.currentBitmap, false);
                    activity.magnifierView.invalidate();
                    activity.updateUndoState();
                    if (activity.progressDialog4 != null) {
                        activity.progressDialog4.dismissDialog();
                    }
                    break;
                case 2:
                    activity.modeRadioGroup.check(R.id.radio_two);
                    break;
            }
        }
    }


    /**
     * Skips removal when there is no pipeline or no config; index stays at whatever withIndex last
     * set.
     */
    private class AutoSpotProvider implements PipelineCallback {
        int index = 0;
        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline != null && mteDict != null) {
                pipeline.pipeline_autoRemoveSpotsExper(mteDict.dictForKey("自动"), index, faceFeatureMask);
            }
        }

        AutoSpotProvider withIndex(int index) {
            this.index = index;
            return this;
        }
    }

    /**
     * -1 means no position set; removal runs only with a usable spot bitmap and both coordinates
     * set.
     */
    private class ManualSpotProvider implements PipelineCallback {
        Bitmap spotBitmap = null;
        int spotX = -1;
        int spotY = -1;

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline == null) {
                return;
            }
            if (!BitmapUtils.isAvailable(spotBitmap)) {
                return;
            }
            if (spotX != -1 && spotY != -1) {
                pipeline.pipeline_manualRemoveSpots(spotBitmap, spotX, spotY);
            }
        }

        ManualSpotProvider withSpot(Bitmap spot, int x, int y) {
            this.spotBitmap = spot;
            this.spotX = x;
            this.spotY = y;
            return this;
        }
    }

    /**
     * Sets the magnifier's centered flag while the brush is resized and clears it 100 ms after the
     * drag stops. A selected position p becomes p/4 before scaling, so position 2 gives 18 px.
     */
    private class ThumbSizeListener implements ChooseThumbView.PositionChangeListener {
        @Override
        public void onPositionScrolled(float scale) {
            if (magnifierView != null) {
                magnifierView.centered = true;
                setBrushRadius(scale);
            }
        }

        @Override
        public void onStop() {
            if (magnifierView != null) {
                magnifierView.postDelayed(() -> hideMagnifierHighlight(), 100);
            }
        }

        // 画笔大小调整结束 100ms 后调用
        private void hideMagnifierHighlight() {
            magnifierView.centered = false;
            magnifierView.invalidate();
        }

        @Override
        public void onPositionSelected(int position) {
            if (magnifierView != null) {
                magnifierView.centered = true;
                setBrushRadius(position / 4.0F);
            }
        }
    }

    /**
     * Shows the original on press and restores it on up or cancel, only while a procedure exists.
     * Returning false lets the button's own touch handling run as well.
     */
    private class ContrastTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (processProcedure != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPreviewOriginal(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    setPreviewOriginal(false);
                }
            }
            return false;
        }
    }
}

/*
 * Runs the hairline-adjust editing screen: it loads the photo, sets up three segmentation models
 * in the background, detects faces, precomputes a hair warp for the selected face and lets a
 * slider set its strength. Control runs onCreate, then startFaceLoading, then initModels on a
 * background thread, then MSG_LOAD_IMAGE on the main-thread handler, then loadInputAndDetectFaces,
 * initHairData and preProcessHair. The background result of preProcessHair comes back through the
 * handler, which refreshes the view and enables the slider. Background work and the UI share
 * editBitmap, the masks and intensityMap, while segment runs and releases share segmentLock. On
 * confirm the edited bitmap is handed to the calling procedure, and analytics are reported for
 * each selected face.
 */
package com.renvozo.meitupic.modularbeautify;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.photosegment.MTPhotoSegment;
import com.renvozo.core.processor.MThairwarpProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.WaitingBarrier;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.core.utils.ARFeatureSwitch;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.modularbeautify.makeup.MultiFaceView;
import com.renvozo.meitupic.modularbeautify.remold.FaceChooseDialog;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.FaceDataManager;
import com.renvozo.util.ImageMatrixHelper;

import toast.ToastUtil;
import app.launch.TipsLauncher;
import app.bitmap.BitmapUtil;
import app.bitmap.FaceDetector;
import kr.ProcedureConstants;
import report2.EditDetailReporter;
import events.EventDispatcher;
import app.stats.ListStatItem;
import ui.BitmapUtils;
import display.DensityUtils;
import app.async.BackgroundExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 美容-发际线页面
 */
public class HairActivity extends MTImageProcessActivity implements
        MultiFaceView.OnTouchBitmapListener,
        View.OnClickListener {

    /**
     * Taken from FaceDataManager at start, or from FaceDetector once detection succeeds when
     * nothing was cached; null means no face data is available yet.
     */
    private MTFaceData faceData;//人脸数据
    private MultiFaceView faceView;//imageView
    private Bitmap originalBitmap;//bitmap
    private NativeBitmap nativeBitmap;//原图nativeBitmap
    /**
     * Starts as an immutable ARGB_8888 copy of the preview bitmap and is replaced, not modified,
     * by each non-null background preprocess or warp result, which the handler then shows.
     */
    private Bitmap editBitmap;//可编辑的bitmap
    private WaitingBarrier waitingBarrier;//加载框

    /**
     * Set from faceData in setupFaceData; the choose-face button only acts when this is above one.
     */
    private int faceCount;//人脸数量
    /**
     * Face rectangles in bitmap coordinates, filled once by collectFaceRects and handed to a newly
     * created face dialog.
     */
    private ArrayList<RectF> faceRects = new ArrayList<>();//选择人脸不需要实时获取人脸数据，点击时获取一次即可
    private boolean newFace;
    /**
     * Indices of faces the user has selected; face 0 is added in initHairData, and the report
     * methods only count intensities stored under these keys.
     */
    private final Set<Integer> adjustedFaces = new HashSet<>();//记录选择过的脸部

    public MTPhotoSegment halfBodySegment; //半身分割
    public MTPhotoSegment skinSegment; //皮肤分割
    private MTPhotoSegment hairSegment; //头发分割
    /**
     * Held by every run helper and by releaseSegments, so onDestroy cannot release a model while a
     * background thread is running it, and any run after release returns null.
     */
    private final Object segmentLock = new Object(); //分割运行与释放共用的锁
    /**
     * Keys 0 to 9, rebuilt by initIntensityMap; values are slider positions that are divided by
     * 100 before reaching the processor.
     */
    private Map<Integer, IntensityValue> intensityMap;//脸部系数表
    private IntensityValue defaultIntensity;//用于记录默认的脸部系数
    private View chooseFaceButton;//选择人脸按钮
    private SeekBar intensitySeekBar;
    /**
     * Recreated by each preProcessHair call that passes its checks; slider warps go to whichever
     * instance the latest call created.
     */
    private MThairwarpProcessor hairwarpProcessor;//发际线效果处理器
    private View contrastView;
    /**
     * The three masks are computed on the first preprocess and kept, so later face switches reuse
     * them instead of running segmentation again.
     */
    private Bitmap skinMask;
    private Bitmap halfBodyMask;
    private Bitmap hairMask;
    /**
     * Static, and set by initSegments to show whether OpenGL was initialized; onDestroy tears
     * OpenGL down only when it is true.
     */
    public static boolean eglEnabled;
    private EffectFaceData effectFaceData;//效果处理用的人脸数据

    private TextView intensityText;
    private SecurePopupWindow tipPopup;
    private TextView tipText;
    /**
     * Timestamps used only for the timing log lines.
     */
    private long startTime;//记录页面开始的时间
    private long segmentEndTime;

    private long hairDataStartTime;

    private static String SKIN_MODEL_PATH = ModuleEnum.MODULE_SKIN_DETECT.getModulePath();
    private static String HAIR_MODEL_PATH = ModuleEnum.MODULE_HAIR.getModulePath();
    private static String HALF_BODY_MODEL_PATH = ModuleEnum.MODULE_HALF_BODY.getModulePath();

    /**
     * Message codes for handler; MSG_PRE_PROCESS_DONE and MSG_WARP_DONE are handled the same way.
     */
    private static int MSG_LOAD_IMAGE = 3;
    private static int MSG_PRE_PROCESS_DONE = -1;
    private static int MSG_WARP_DONE = 2;

    private FaceChooseDialog faceChooseDialog;

    private void showHelp() {
        TipsLauncher.showTips(this, 1710);
    }

    /**
     * Reports run first so both analytics calls see the final intensityMap, and the result is set
     * before finish so the caller can receive it.
     */
    private void saveAndFinish() {
        reportAdjustedIntensity();//埋点
        reportIntensityEvent();//新版埋点
        returnResult();
        finish();
    }

    /**
     * Sends one mr_hairyes event for each selected face, carrying that face's slider value;
     * unselected faces are skipped even though intensityMap holds ten entries.
     */
    private void reportAdjustedIntensity() {
        if (intensityMap == null || intensityMap.size() == 0) {
            return;
        }

        for (Map.Entry<Integer, IntensityValue> entry : intensityMap.entrySet()) {
            if (entry == null || !adjustedFaces.contains(entry.getKey())) continue;
            IntensityValue value = entry.getValue();
            HashMap<String, String> map = new HashMap<>();
            map.put("滑杆值", value.getValue() + "");
            EventReporter.onEvent("mr_hairyes", map);
        }
    }

    /**
     * 搜集人脸数据
     */
    private void collectFaceRects() {
        // Returns once the list has been filled, so the rectangles are computed only the first
        // time the dialog opens.
        if (faceRects == null || !faceRects.isEmpty()) {
            return;
        }
        for (int i = 0; i < faceCount; i++) {
            RectF rect = FaceDataManager.getInstance().getFaceRect(i);
            if (rect != null) {
                // Converts the manager's rectangle into bitmap coordinates through the view, the
                // space the face dialog works in.
                faceRects.add(i, faceView.scaleRectToBitmap(rect));
            }
        }
    }

    /**
     * 初始化原图片
     */
    private void loadOriginalBitmap() {
        // If the cache holds no usable image, nativeBitmap stays null and loadInputAndDetectFaces
        // later takes its fallback path.
        originalBitmap = BitmapCache.getImage();
        if (BitmapUtil.isValid(originalBitmap)) {
            nativeBitmap = NativeBitmap.createBitmap(originalBitmap);
            faceView.setBitmapSilently(originalBitmap, true);
            faceView.setOnTouchBitmapInterface(this);
            // A separate copy, so processing results replace editBitmap while originalBitmap stays
            // available for the contrast view.
            editBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /**
     * 初始化人脸数据
     */
    private void setupFaceData() {
        //人脸识别需要的数据是宽高,需要使用原图;
        int imgWidth = BitmapUtils.isUsable(originalBitmap) ? originalBitmap.getWidth() : 1;
        // Falls back to 1×1 when the bitmap is unusable, so FaceDataManager is not given a zero
        // size from here.
        int imgHeight = BitmapUtils.isUsable(originalBitmap) ? originalBitmap.getHeight() : 1;

        if (faceData != null) {
            faceCount = faceData.getFaceCounts();
            // The listener fits the image to the view on layout when there is one face or none;
            // with several faces it stays registered and does nothing.
            faceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (faceCount <= 1) {
                        // Removed before fitting so the fit runs only on the first layout pass.
                        faceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        PugLog.recordLevel4("HairActivity", "width:" + faceView.getWidth()
                                + " height:" + faceView.getHeight()
                                + " bitmapWidth:" + faceView.getBitmapWidth()
                                + " bitmapheight:" + faceView.getBitmapHeight());
                        Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(faceView.getWidth(), faceView.getHeight(), faceView.getBitmapWidth(), faceView.getBitmapHeight());
                        // A null matrix leaves the view's current transform in place, and the
                        // listener is already removed.
                        if (matrix != null) {
                            faceView.setBitmapMatrix(matrix);
                            faceView.fitToView(false, false, 0f, true);
                            faceView.invalidate();
                        }
                    }
                }
            });

            // Uses the original bitmap's size, as the comment above requires; initHairData calls
            // this before preProcessHair and before any face switch can ask for rectangles.
            FaceDataManager.getInstance().initFaceData(faceData, imgWidth, imgHeight);
            FaceDataManager.getInstance().prepareFaceData();

        } else {
            // Without face data only the loading barrier is hidden; initHairData still goes on to
            // preProcessHair.
            showLoading(false);
        }
    }

    /**
     * 加载并检测人脸
     */
    private void loadInputAndDetectFaces() {
        // Runs on the main thread from MSG_LOAD_IMAGE; it takes the detection path when either the
        // image or the face data is missing, and with both present it goes straight to
        // initHairData.
        if (!com.renvozo.image_process.BitmapUtil.isValid(nativeBitmap) || faceData == null) {
            Intent intent = getIntent();
            if (intent != null) {
                String processId = intent.getStringExtra("extra_process_source_procedure_id");
                String cachePathAsOriginal = intent.getStringExtra("extra_cache_path_as_original");
                HashMap<String, WeakReference<ImageProcessProcedure>> weakCache = BitmapCache.weakProcedureCache;
                // The procedure cache holds weak references, so the procedure may already be
                // collected; its processed output is the preferred input.
                WeakReference<ImageProcessProcedure> ref = weakCache.get(processId);
                if (ref != null && ref.get() != null) {
                    nativeBitmap = ref.get().mProcessPipeline.processed();
                } else {
                    // Drops the stale key, then falls back to loading the cached original path if
                    // the intent supplied one.
                    weakCache.remove(processId);
                    if (cachePathAsOriginal != null) { // 降级读原图
                        nativeBitmap = CacheIndex.create(cachePathAsOriginal).loadNativeBitmap();
                    }
                }
            }
            // loadInputBitmap finishes the activity itself if nativeBitmap is still invalid at
            // this point.
            loadInputBitmap();
            if (com.renvozo.image_process.BitmapUtil.isValid(nativeBitmap)) {
                // Detection is asynchronous; both callbacks post back to the UI thread because
                // they touch views and activity state.
                FaceDetector.getInstance().detectFacesAsync(nativeBitmap, new FaceDetector.FaceDetectCallback() {
                    @Override
                    public void onNoFace() {
                        runOnUiThread(() -> onLoadFailed());
                    }

                    @Override
                    public void onFaceDetected(int faceCount) {
                        runOnUiThread(() -> onFaceCountReady(faceCount));
                    }

                    private void onLoadFailed() {
                        showLoading(false);
                        ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.load_pic_failed_restart_app));
                        finish();
                    }

                    private void onFaceCountReady(int faceCount) {
                        EventReporter.onEvent("mr_facecnt", "人脸数", String.valueOf(faceCount));
                        // The detector's data becomes the shared face data before initHairData,
                        // which reads it through faceData and FaceDataManager.
                        faceData = FaceDetector.getInstance().getFaceData();
                        FaceDataManager.getInstance().setFaceData(faceData);
                        initHairData(); //开启分割
                        showLoading(false);
                    }
                });

            } else {
                showLoading(false);
                // When loadInputBitmap has already called finish, isFinishing is true, so the
                // second toast and finish are skipped.
                if (!isFinishing()) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.load_pic_failed_restart_app));
                    finish();
                }
            }
        } else {
            initHairData();
        }
    }

    /**
     * 初始化发际线数据
     */
    private void initHairData(){
        // Order matters: intensityMap must exist before preProcessHair reads the current face's
        // value, and setupFaceData sets faceCount and FaceDataManager before a face can be
        // switched.
        hairDataStartTime = System.currentTimeMillis();
        PugLog.recordLevel4("HairActivity", "initStartHairDataTime:" + (hairDataStartTime - segmentEndTime));
        initIntensityMap();
        setupFaceData();
        // Face 0 is the first face edited, so it counts as selected for reporting from the start.
        adjustedFaces.add(0);
        newFace = true;
        preProcessHair();
    }

    /**
     * 生成分割图并在后台预处理发际线效果，完成后通知Handler展示
     */
    private void preProcessHair() {
        PugLog.recordLevel4("HairActivity", "开始生成三张黑白图耗时:" + (System.currentTimeMillis() - hairDataStartTime));
        // Does nothing when the bitmap or the skin or half-body model is missing, for example when
        // initModels did not create the segments; the loading barrier is then left as it is.
        if (editBitmap == null || skinSegment == null || halfBodySegment == null) {
            return;
        }
        PugLog.recordLevel1("HairActivity", "MThairwarpProcessor#Create");
        hairwarpProcessor = new MThairwarpProcessor();

        // Converted once and reused on later face switches.
        if (effectFaceData == null && faceData != null) {
            effectFaceData = FaceUtil.toEffectFaceData(faceData);
        }

        final IntensityValue intensity = intensityMap.get(faceIndex);
        // A zero intensity needs no waiting, so the barrier is hidden at once; otherwise it stays
        // until the handler receives MSG_PRE_PROCESS_DONE.
        if (intensity != null && intensity.getValue() == 0) {
            showLoading(false);
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Each mask is made only if absent; the run helpers return null once
                // releaseSegments has run.
                if (skinMask == null) {
                    skinMask = runSkinSegment(editBitmap, 0, true);
                }
                if (halfBodyMask == null) {
                    halfBodyMask = runHalfBodySegment(editBitmap, 0, true);
                }
                if (hairMask == null) {
                    hairMask = runHairSegment(editBitmap, 0, true);
                }

                // Stops when the activity was destroyed in the meantime, since faceView is then
                // null, or when a required mask could not be produced.
                if (faceView == null || halfBodyMask == null || hairMask == null) {
                    return;
                }

                // Scales the stored intensity to a fraction: a value of 35 becomes 35 / 100f =
                // 0.35f.
                Bitmap bitmap = hairwarpProcessor.nPreProcess(editBitmap, halfBodyMask, hairMask, skinMask, effectFaceData, faceIndex, intensity.getValue()/(float)100);

                if (bitmap != null) {
                    // Only a non-null result replaces editBitmap and triggers the message;
                    // otherwise the view keeps its previous image.
                    editBitmap = bitmap;
                    // 发送消息
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_PRE_PROCESS_DONE);
                    }
                }
            }
        });
    }

    /**
     * Called on every global layout pass of intensityText, because the listener added in onCreate
     * stays registered.
     */
    private void onIntensityTextLayout() {
        showTip(intensityText);
    }

    /**
     * 加载原始分辨率的bitpmap
     */
    private void loadInputBitmap() {
        // Invalid input ends the activity with the load-failure toast.
        if (!com.renvozo.image_process.BitmapUtil.isValid(nativeBitmap)) {
            ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.load_pic_failed_restart_app));
            finish();
            return;
        }
        //设置Preview的bitmap基准
        if (BitmapUtil.isValid(BitmapCache.getImage())) {
            originalBitmap = BitmapCache.getImage();
        } else {
            originalBitmap = nativeBitmap.getImage();
        }

        editBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, false);  //可编辑的bitmap
        faceView.setBitmapAndInvalidate(originalBitmap, true);
        faceView.setOnTouchBitmapInterface(this);
    }

    /**
     * Holds segmentLock for the whole run and returns null if the model has already been released.
     */
    private Bitmap runHalfBodySegment(Bitmap input, int frameCount, boolean newFed) {
        synchronized (segmentLock) {
            return halfBodySegment == null ? null : halfBodySegment.Run(input, frameCount, newFed);
        }
    }

    private Bitmap runHairSegment(Bitmap input, int frameCount, boolean newFed) {
        synchronized (segmentLock) {
            return hairSegment == null ? null : hairSegment.Run(input, frameCount, newFed);
        }
    }

    private Bitmap runSkinSegment(Bitmap input, int frameCount, boolean newFed) {
        synchronized (segmentLock) {
            return skinSegment == null ? null : skinSegment.Run(input, frameCount, newFed);
        }
    }

    /**
     * 后台加载模型
     */
    private void startFaceLoading() {
        // The barrier is shown on the main thread before model loading moves to the background;
        // preProcessHair or the handler dismisses it later.
        showLoading(true);
        //加载模型，使用后台接管的子线程
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                initModels();
            }
        });
    }

    private void recycleNativeBitmap(NativeBitmap bitmap) {
        // Recycles only a live bitmap, so a null or already recycled one is ignored.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

    }

    /**
     * Releases and nulls each model under segmentLock, so it waits for any running segmentation to
     * finish first.
     */
    private void releaseSegments() {
        synchronized (segmentLock) {
            if (halfBodySegment != null) {
                halfBodySegment.release();
                halfBodySegment = null;
            }
            if (skinSegment != null) {
                skinSegment.release();
                skinSegment = null;
            }
            if (hairSegment != null) {
                hairSegment.release();
                hairSegment = null;
            }
        }
    }

    /**
     * Collects the slider values of all selected faces into one stat item, unlike
     * reportAdjustedIntensity, which sends one event per face.
     */
    private void reportIntensityEvent() {

        if (intensityMap == null || intensityMap.size() == 0) {
            return;
        }

        ListStatItem statItem = new ListStatItem("03048");

        for (Map.Entry<Integer, IntensityValue> entry : intensityMap.entrySet()) {
            if (entry == null || !adjustedFaces.contains(entry.getKey())) continue;

            IntensityValue value = entry.getValue();
            statItem.getItems().add(value.getValue() + "");
        }

        EditDetailReporter.getInstance().addEvent(statItem);
    }

    private void returnResult() {
        // Wraps the current editBitmap, which holds the latest preprocess or warp result.
        NativeBitmap generatedCacheBitmap = NativeBitmap.createBitmap();
        generatedCacheBitmap.setImage(editBitmap);

        Intent recvIntent = getIntent();
        HashMap<String, WeakReference<ImageProcessProcedure>> weakCache = BitmapCache.weakProcedureCache;
        String processId = recvIntent.getStringExtra("extra_process_source_procedure_id");
        WeakReference<ImageProcessProcedure> ref = weakCache.get(processId);
        // A result is set only while the calling procedure is still reachable through the weak
        // cache; otherwise the activity finishes with no result set.
        if (ref != null && ref.get() != null) {
            ImageProcessProcedure procedure = ref.get();
            procedure.accept(generatedCacheBitmap);
            Intent intent = new Intent();
            intent.putExtra("extra_process_source_procedure_id", procedure.getProcedureId());
            setResult(RESULT_OK, intent);
        }
    }

    private void showChooseFaceDialog() {
        // Runs first because a newly created dialog receives faceRects when it is constructed.
        collectFaceRects();
        if (faceChooseDialog == null) {
            // Reuses a dialog already registered under this tag and reattaches the callback before
            // or after showing it.
            faceChooseDialog = (FaceChooseDialog) getSupportFragmentManager().findFragmentByTag("MultiFacesChooseDialogFragment");
        }
        if (faceChooseDialog != null) {
            faceChooseDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
            faceChooseDialog.setListener(faceChooseCallback);
        } else {
            faceChooseDialog = FaceChooseDialog.newInstance(faceRects);
            faceChooseDialog.setListener(faceChooseCallback);
            faceChooseDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
        }
    }


    private void showTip(View anchor) {
        // Nothing is shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        EditHairTipsHelper helper = new EditHairTipsHelper(this);
        // A null anchor shows nothing.
        if (anchor != null) {
            // 总体偏移位置取决于 需要显示的contentview 宽高一半 与被依赖遮罩的view的差值
            int offsetX = -(helper.getContentWidth() - anchor.getMeasuredWidth()) / 2;
            // Lifts the tip above the anchor by the tip height, plus the anchor height, plus a 5dp
            // gap.
            int offsetY = -(helper.getContentHeight() + anchor.getMeasuredHeight() + DensityUtils.dip2px(5f));
            helper.show(anchor, offsetX, offsetY, 3000);
        }
    }

    private void initData() {
        // defaultIntensity must exist before initHairData copies it into intensityMap.
        defaultIntensity = new IntensityValue();
        faceData = FaceDataManager.getInstance().getFaceData();
        // Needs faceView, which is why onCreate calls initView before this.
        loadOriginalBitmap();
    }

    private void initView() {
        faceView = (MultiFaceView) findViewById(R.id.img_photo);
        findViewById(R.id.layout_auto).setBackgroundColor(getResources().getColor(R.color.meitu_beauty__while));

        faceView.setDoubleClick(true);

        faceView.setOnTouchBitmapInterface(this);

        chooseFaceButton = findViewById(R.id.btn_choose_face);
        chooseFaceButton.setOnClickListener(this);
        // Hidden at start; only the face dialog callbacks make it visible again.
        chooseFaceButton.setVisibility(View.GONE);

        intensitySeekBar = (SeekBar) findViewById(R.id.seekbar_intensity);
        intensitySeekBar.setProgress(0);

        intensitySeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        // The slider and the contrast button stay disabled until the handler first shows a
        // processed bitmap.
        intensitySeekBar.setEnabled(false);

        contrastView = findViewById(R.id.constrast_iv);
        contrastView.setOnTouchListener(new ContrastTouchListener());
        contrastView.setEnabled(false);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_help).setOnClickListener(this);

        intensityText = (TextView) findViewById(R.id.tv_intensity);
        intensityText.setText(R.string.meitu_hair__module_hair_increament);

        // The popup that shows the live slider value is built once and reused by the seek bar
        // listener.
        if (tipPopup == null) {

            View contentView = View.inflate(this, R.layout.seekbar_tip_content, null);
            tipText = (TextView) contentView.findViewById(R.id.pop_text);
            tipPopup = new SecurePopupWindow(contentView, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }
    }

    /**
     * Synchronized so the lazily created barrier is made only once; hiding does nothing if it was
     * never created.
     */
    private synchronized void showLoading(boolean show) {
        if (show) {
            if (waitingBarrier == null) {
                waitingBarrier = new WaitingBarrier(this);
            }
            waitingBarrier.show();
        } else {
            if (waitingBarrier != null) {
                waitingBarrier.dismissWhenIdle();
            }
        }
    }

    /**
     * 未调整强度的，需要将未调整的上报一个
     *
     */
    private void reportNoAdjust() {

        if (intensityMap == null || intensityMap.size() == 0) {
            return;
        }

        HashMap<String, String> map = new HashMap<>();

        int value = 0;
        for (Map.Entry<Integer, IntensityValue> entry : intensityMap.entrySet()) {
            if (entry == null || !adjustedFaces.contains(entry.getKey())) continue;
            // Sums the selected faces' values, so any non-zero slider marks the session as
            // adjusted: values 0 and 40 for faces 0 and 2 sum to 40, which reports the adjusted
            // label.
            value += entry.getValue().getValue();
        }

        if (value > 0) {
            //代表有某个滑杆不为0
            map.put("发际线滑杆", "调整");
        } else {
            map.put("发际线滑杆", "未调整");
        }

        EventReporter.onEvent("mr_hairno", map);

    }

    private boolean hasIntensity(Map<Integer, IntensityValue> list, int index) {
        // True only when the map exists and has an entry for the index; since initIntensityMap
        // fills keys 0 to 9 only, larger indices fail.
        return list != null && list.get(index) != null;
    }

    /**
     * 每次进入页面都需要初始化脸部系数表，key:脸序号, value 系数
     */
    @SuppressLint("HashMapInitialCapacity")
    public void initIntensityMap() {
        intensityMap = new HashMap<>();
        for (int i = 0; i < 10; i++) {
            // Each face gets its own copy of defaultIntensity, so values are kept separately under
            // each key.
            intensityMap.put(i, defaultIntensity.copy());
        }
    }

    /**
     * 初始化半身、皮肤、头发分割
     */
    public void initSegments() {
        int eglVersion = 0;
        // 初始化opengl
        if (eglEnabled = ARFeatureSwitch.isOpenGlEnabled()) {
            MTPhotoSegment.EglInit();
            eglVersion = 1;
        }

        long t = System.currentTimeMillis();
        PugLog.recordLevel4("HairActivity", "initSegmentStart:" + (t - startTime));
        // Runs on the background thread from initModels; the run helpers treat a null field as not
        // loaded or already released.
        halfBodySegment = new MTPhotoSegment(HALF_BODY_MODEL_PATH, eglVersion, BaseApplication.getApplication().getAssets(), BaseApplication.getApplication().getBaseContext());
        skinSegment = new MTPhotoSegment(SKIN_MODEL_PATH, eglVersion, BaseApplication.getApplication().getAssets(), BaseApplication.getApplication().getBaseContext());
        hairSegment = new MTPhotoSegment(HAIR_MODEL_PATH, eglVersion, BaseApplication.getApplication().getAssets(), BaseApplication.getApplication().getBaseContext());
        segmentEndTime = System.currentTimeMillis();
        PugLog.recordLevel4("HairActivity", "initSegmentEnd:" + (segmentEndTime - t));
    }

    /**
     * 初始化模型
     */
    public void initModels() {

        // All three model modules must be usable; otherwise the user is told and the activity
        // finishes.
        if (ModuleEnum.MODULE_HALF_BODY.isUsable() &&
                ModuleEnum.MODULE_HAIR.isUsable() &&
                ModuleEnum.MODULE_SKIN_DETECT.isUsable()) {
            initSegments();
        } else {
            ToastUtil.showResToast(R.string.meitu_beauty__hair_model_nodown);
            finish();
        }
        // Posted in both branches while the handler exists, which moves image loading back to the
        // main thread.
        if (handler!=null) {
            handler.sendEmptyMessage(MSG_LOAD_IMAGE);
        }
    }


    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_LOAD_IMAGE) {
                loadInputAndDetectFaces();
            } else if (msg.what == MSG_PRE_PROCESS_DONE || msg.what == MSG_WARP_DONE){

                // Both background results arrive here: the new editBitmap is shown, the barrier is
                // dropped and the slider is restored to the current face's stored value.
                if (faceView != null){
                    faceView.setBitmapAndInvalidate(editBitmap, false);
                    faceView.invalidate();
                }
                contrastView.setEnabled(true);
                showLoading(false);

                if (intensityMap != null && intensityMap.size() > 0){
                    //更新当前脸的滑杆值
                    IntensityValue strength = intensityMap.get(faceIndex);
                    if (intensitySeekBar != null) {
                        intensitySeekBar.setEnabled(true);
                        intensitySeekBar.setProgress(strength == null ? 0 : strength.getValue());
                    }
                    if (contrastView != null) {
                        // The contrast button is visible only when the current face has a positive
                        // intensity.
                        contrastView.setVisibility(strength == null || strength.getValue() <= 0 ? View.INVISIBLE : View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Index of the face being edited and the key into intensityMap; only onFaceSelected changes
     * it.
     */
    protected int faceIndex = 0; //脸部序号

    //主要是处理脸部切换监听
    private FaceChooseDialog.FaceChooseCallback faceChooseCallback = new FaceChooseDialog.FaceChooseCallback() {

        @Override
        public void onCancel() {
            // Cancelling keeps the current face and brings back the choose button that onClick
            // hid.
            newFace = true;
            chooseFaceButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFaceSelected(int newFaceIndex) {
            //每次换脸都需要进行脸型数据更新。
            newFace = true;
            //更新选中的脸ID
            FaceDataManager.getInstance().selectFace(newFaceIndex);

            //切脸
            if (!hasIntensity(intensityMap, newFaceIndex)) {
                // An index with no intensity entry returns before zooming, leaving faceIndex and
                // the dialog as they are.
                return;
            }

            // Zooms the view onto the chosen face before preprocessing runs again for it.
            faceView.fitRect(FaceDataManager.getInstance().getFaceRect(newFaceIndex));
            faceView.invalidate();

            faceIndex = newFaceIndex;
            adjustedFaces.add(faceIndex); //记录选择过的脸
            chooseFaceButton.setVisibility(View.VISIBLE);

            // Recomputes the warp for the new face, reusing the cached masks and effectFaceData.
            preProcessHair();

            faceChooseDialog.dismissAllowingStateLoss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startTime = System.currentTimeMillis();
        PugLog.recordLevel4("HairActivity", "start:" + startTime);
        EventReporter.onEvent("mr_hair");
        setContentView(R.layout.activity_hair);
        // Registered here and unregistered in onDestroy.
        EventDispatcher.getInstance().register(this);
        //初始化View
        initView();
        // initView must run first because loadOriginalBitmap writes into faceView.
        initData();
        // Model loading starts only after the original bitmap is loaded into editBitmap, which
        // preProcessHair needs.
        startFaceLoading();

        intensityText.getViewTreeObserver().addOnGlobalLayoutListener(() -> onIntensityTextLayout());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventDispatcher.getInstance().unregister(this);
        // Released under segmentLock, so a segmentation still running in the background finishes
        // first.
        releaseSegments();
        if (eglEnabled) {
            MTPhotoSegment.EglUninit();
        }

        originalBitmap = null;
        halfBodyMask = null;
        hairMask = null;
        skinMask = null;
        editBitmap = null;

        effectFaceData = null;
        recycleNativeBitmap(nativeBitmap);

        faceView = null;

        // Pending messages are dropped and handler is nulled; background workers check it before
        // posting, so a late result is discarded.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        hairwarpProcessor = null;

        //如果Activity Finished,则回收BitmapCache占用的Bitmap.
        if (isFinishing()) {
            // When finishing for good, the shared cached image is cleared.
            BitmapCache.setImage(null);
            if (faceView != null) {
                faceView.recycle();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back reports the no-adjust event and closes without returning a result; the key
            // event is consumed.
            reportNoAdjust(); //埋点需要区分是否点击确定/取消
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the current zoom matrix, anchor and fit scale into the shared ImageMatrixHelper.
        Matrix bitmapMatrix = faceView.getBitmapMatrix();
        float fitScale = faceView.getFitScale();
        if (bitmapMatrix != null) {
            ImageMatrixHelper.getInstance()
                    .setMatrix(bitmapMatrix)
                    .setOffset(faceView.getAnchorX(), faceView.getAnchorY())
                    .setScale(fitScale);
        }
    }

    private class ContrastTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pressing shows the original and releasing or a cancel shows the edited bitmap; other
            // actions leave the display as it is.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    faceView.setBitmapAndInvalidate(originalBitmap, false);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    faceView.setBitmapAndInvalidate(editBitmap, false);
                    break;
                default:
                    break;
            }
            // Returns false so the view's own touch handling still runs.
            return false;
        }
    }

    @Override
    public void onTouchBitmap(boolean currentState) {
        // Ignored until the view and both bitmaps exist; true shows the original, false shows the
        // edited bitmap.
        if (faceView != null && originalBitmap != null && editBitmap != null) {

            if (currentState) {
                faceView.setBitmapAndInvalidate(originalBitmap, false);
            } else {
                faceView.setBitmapAndInvalidate(editBitmap, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_choose_face) {
            // Switching faces only applies with more than one face; contrast is disabled and the
            // view is zoomed out before the dialog opens.
            if (faceCount > 1) {
                contrastView.setEnabled(false);//切脸时,对比按钮变灰
                faceView.fitToView(false, true, 0f, false);
                faceView.invalidate();
                showChooseFaceDialog();
                chooseFaceButton.setVisibility(View.GONE);
            }

        } else if (v.getId() == R.id.btn_cancel) {
            // Cancel reports the no-adjust event and leaves without setting a result.
            reportNoAdjust(); //点取消也需要上报，用于区分
            finish();

        } else if (v.getId() == R.id.btn_ok) {
            saveAndFinish();

        } else if (v.getId() == R.id.btn_help) {
            showHelp();
        }
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isFinishing()) {
                return;
            }
            // Only user drags update the value popup; the handler's programmatic setProgress does
            // not.
            if (fromUser) {
                BeautySeekBarUtils.showProgressPopupValue(tipPopup, tipText, seekBar);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The value is committed only when the drag ends, not on every progress change.
            tipPopup.dismiss();
            showLoading(true);
            // 生成bitmap显示
            if (editBitmap != null) {
                contrastView.setEnabled(true);
                final int progress = seekBar.getProgress();
                // The new value is stored for the current face before the warp starts.
                intensityMap.get(faceIndex).setValue(progress);
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Warps at the slider fraction, so progress 60 becomes 0.6f, at the
                        // current bitmap's size; a null result keeps the previous editBitmap, but
                        // MSG_WARP_DONE is still sent so the barrier is dismissed.
                        Bitmap bitmap = hairwarpProcessor.nDpWarpProcess(progress/(float)100, editBitmap.getWidth(), editBitmap.getHeight());
                        if (bitmap != null) {
                            editBitmap = bitmap;
                        }

                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_WARP_DONE);
                        }

                        intensityMap.get(faceIndex).setValue(progress);
                    }
                });
            }
        }
    };

    @Nullable
    @Override
    public ImageProcessProcedure createProcedure() {
        return new ImageProcessProcedure("美容-发际线", ProcedureConstants.HAIR, 128, 0, false);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }
}

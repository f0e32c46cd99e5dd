/*
 * Picks an automatic enhancement for the photo held by the inherited image-process procedure and
 * lets the user tune its strength before saving. After the parent hands over the processed image
 * through setProcessedImage, the code reads face and EXIF data and may render a face-shaped frame
 * through BeautyEffect. processInBackground then maps the pipeline's image classification to a
 * list entry and shows its preview. A preview is a processed bitmap drawn at an alpha equal to the
 * chosen intensity over a ground bitmap, so the seek bar changes the blend without reprocessing.
 * Picking another entry reprocesses the preview off the UI thread; confirming runs full-size
 * processing through PipelineProcessor and commits, while the busy and autoProcessing flags hold
 * off input during these jobs.
 */
package com.renvozo.meitupic.modularembellish;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ExifPipelineCallback;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.library.uxkit.widget.icon.IconView;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.entities.FaceEntity;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.mtxx.views.AlphaImageView;
import com.renvozo.util.ActivityStateUtils;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.util.ImageMatrixHelper;
import app.async.BackgroundExecutor;
import beauty.render.BeautyEffect;
import ui.BitmapUtils;
import display.DensityUtils;
import constants.FileConstants;
import app.ui.handler.WeakActivityHandler;
import logging.Logger2;
import app.material.MaterialDataControl;
import recycler.RecyclerViewUtils;
import report2.EditDetailReporter;
import app.stats.MergeStatItem;
import toast.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 自动美化界面
 */
public class AutoMeihuaActivity extends MTImageProcessActivity implements
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        AlphaImageView.TouchBitmapListener,
        BeautyEffect.FrameListener {
    /**
     * Face-shaped copy of the image used only for list position 6 when faces were detected. Once
     * usable it replaces originalBitmap as the ground bitmap. It is built only while not yet
     * usable, so later selections of position 6 reuse it.
     */
    private Bitmap beautyBitmap;
    private AlphaImageView photoView = null;
    /**
     * Unprocessed preview drawn under the processed layer. It comes from BitmapCache at start and
     * is then refreshed from the procedure's preview-original image after each preview update.
     */
    private Bitmap originalBitmap;
    private RecyclerView filterList = null;
    /**
     * Strength for each list position in the range 0 to 1, used both as the overlay alpha and as
     * the strength passed on save. initViews sizes it to the item count plus one, and
     * applyPresetIntensities refills it from one of the tables below.
     */
    private float[] intensities = null;

    private FilterClickListener itemClickListener = new AutoMeihuaActivity.FilterClickListener();

    /**
     * Tables indexed by list position; position 0 is 0 in every table. This one is used when no
     * EXIF preset applies.
     */
    private float[] defaultIntensities =
            new float[]{0f, 0.85f, 0.90f, 1.0f, 0.90f, 0.7f, 0.8f, 0.80f, 1.0f, 1f, 1f};

    /**
     * Used when the EXIF comment records sharpening; it differs from the default table only at
     * position 4 (0.6 instead of 0.90).
     */
    private float[] sharpenIntensities =
            new float[]{0f, 0.85f, 0.90f, 1.0f, 0.6f, 0.7f, 0.8f, 0.80f, 1.0f, 1f, 1f};
    /**
     * Used when the EXIF comment records filter use with a filter count of at most one.
     */
    private float[] filterIntensities =
            new float[]{0f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f};
    /**
     * Used when the EXIF comment records more than one filter.
     */
    private float[] multiFilterIntensities =
            new float[]{0f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f};

    private View contrastButton = null;


    private TextView popupText;
    private PopupWindow seekPopup;
    private SeekBar intensitySeekBar;

    private ArrayList<FilterItem> filters = null;
    private Resources resources = null;

    private FilterAdapter filterAdapter;
    /**
     * Stays true until applyFilterPreview shows the first automatic result; while it is true,
     * showProgress ignores every request.
     */
    private boolean firstLoad = true;
    /**
     * Set when a filter click, save or exit starts, and checked so that further clicks are
     * dropped. MainHandler clears it after a preview job's message, the jobs clear it on failure,
     * and exit or a successful save leave it set because the activity finishes.
     */
    private volatile boolean busy = false;
    /**
     * True while the initial automatic processing runs in the background.
     */
    private volatile boolean autoProcessing = false;
    /**
     * List position currently shown; indexes filters, intensities and the statistics id switch.
     */
    private int selectedIndex = 0;
    /**
     * True when BitmapCache supplied a usable image at start; setProcessedImage then keeps that
     * image instead of taking the procedure's preview original.
     */
    private boolean hasPresetBitmap = false;

    /**
     * Renderer whose output frames arrive through onFrame; face mode hands it face data and a face
     * entity.
     */
    private BeautyEffect faceEditor;
    private MTSurfaceView surfaceView;
    /**
     * True when a matched face with an enabled beauty file exists; rendering then goes through
     * faceEditor, and its output is stored in rawBitmap.
     */
    private boolean isFaceMode = false;
    /**
     * Frame rendered by faceEditor in face mode; it is the source for beautyBitmap and for filter
     * type 2 in PipelineProcessor.
     */
    private NativeBitmap rawBitmap = null;


    /**
     * Single reusable callback. Each caller sets its fields through configure(int, float, boolean)
     * right before passing it to the procedure, so it always reflects the latest request.
     */
    private PipelineProcessor pipelineProcessor = new PipelineProcessor();

    /**
     * Receives completion codes from background jobs and applies them through
     * handleActivityMessage; the activity is held through WeakActivityHandler.
     */
    private Handler mainHandler = new MainHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_auto_velnedor__black_main);

        ButtonLayoutHelper.applyDeviceLayout(getWindow().getDecorView());

        // Must run before updateSeekBar, which reads the seek bar and intensity array created
        // here.
        initViews();
        updateSeekBar();
        // Kept for FilterAdapter, which resolves icon resource ids from it when binding.
        resources = getResources();

        // Shows any cached image at once, before processing delivers a result.
        loadPreviewBitmap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the shared cached image reference when the screen goes away.
        BitmapCache.setImage(null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hands the view's current screen matrix to the shared ImageMatrixHelper; nothing is
        // stored when the view reports none.
        Matrix matrix = photoView.getMatrixScreen();
        if (matrix != null) {
            ImageMatrixHelper.getInstance().setMatrix(matrix);
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        return new ImageProcessProcedure("智能优化", FileConstants.previewImage, 1184, 0, true, true);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like cancel, so no result is committed.
        exitWithoutSaving();
    }

    @Override
    public synchronized void onClick(View v) {
        int id = v.getId();
        // OK saves and cancel discards; both return early while busy is set.
        if (id == R.id.btn_ok) {
            confirmAndSave();
        } else if (id == R.id.btn_cancel) {
            exitWithoutSaving();
        }
    }

    /**
     * 初始化视图和变量
     */
    private void initViews() {
        surfaceView = findViewById(R.id.img_surface);
        // The surface is cleared to opaque black below, and it is hidden once the first frame
        // arrives or face mode is skipped.
        faceEditor = new BeautyEffect(surfaceView, false, false, false, true);
        faceEditor.setFrameListener(this);
        surfaceView.setBackgroundColor(0, 0, 0, 255);

        TextView textView = findViewById(R.id.tv_tab);
        textView.setText(R.string.auto_meihua_title);

        photoView = findViewById(R.id.img_photo);
        filterList = findViewById(R.id.list_view);
        filterList.setItemViewCacheSize(1);
        MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setScrollSpeed(500f);
        // Turns off change animations so the notifyItemChanged calls made on selection redraw
        // items without a cross-fade.
        if (filterList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) filterList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        filterList.setLayoutManager(layoutManager);

        intensitySeekBar = findViewById(R.id.seekbar_intensity);
        intensitySeekBar.setOnSeekBarChangeListener(this);
        // Created once; the popup shows the seek bar value while the user drags.
        if (seekPopup == null) {
            @SuppressLint("InflateParams") View popupView = View.inflate(this, R.layout.seekbar_tip_content, null);
            popupText = popupView.findViewById(R.id.pop_text);
            seekPopup = new SecurePopupWindow(popupView,
                    BeautySeekBarUtils.thumbWidth,
                    BeautySeekBarUtils.popupOffsetY);
        }
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        contrastButton = findViewById(R.id.btn_contrast);
        // A touch listener rather than a click listener so that press and release can each toggle
        // compare mode.
        contrastButton.setOnTouchListener((view, motionEvent) -> onContrastTouch(view, motionEvent));

        photoView.setOnTouchBitmapInterface(this);

        // Must precede creation of the adapter, which keeps a reference to this same list.
        loadFilterList(R.xml.meitu_auto_velnedor__plist);
        filterAdapter = new FilterAdapter(filters, 0);

        // One slot per list entry plus one; the copy takes exactly that many values from
        // defaultIntensities.
        intensities = new float[filterAdapter.getItemCount() + 1];
        System.arraycopy(defaultIntensities, 0, intensities, 0, intensities.length);

        filterList.setAdapter(filterAdapter);
    }

    /**
     * 设置比较模式
     *
     * @param isCompare true为比较模式
     */
    private void setCompareMode(boolean isCompare) {
        // Swaps the ground bitmap between the original and the current base, then refits the
        // matrix. Each time the helper is seeded with the view's current bitmap matrix before
        // fitting.
        Bitmap targetBitmap;
        Matrix matrix;
        if (isCompare) {
            // Compare mode shows the original and passes true to setShouldHide.
            targetBitmap = originalBitmap;

            photoView.setShouldHide(true);
            photoView.setGroundBitmap(targetBitmap);
            matrix = ImageMatrixHelper.getInstance().setMatrix(photoView.getBitmapMatrix())
                    .computeFitMatrix(photoView.getWidth()
                            , photoView.getHeight()
                            , targetBitmap.getWidth()
                            , targetBitmap.getHeight());
            photoView.setBitmapMatrix(matrix);
            photoView.invalidate();
            return;
        }
        // Outside compare mode, the same rule as in the previews applies: beautyBitmap at position
        // 6 when usable, otherwise the original.
        targetBitmap = selectedIndex == 6 && BitmapUtils.isUsable(beautyBitmap) ? beautyBitmap : originalBitmap;

        photoView.setShouldHide(false);

        photoView.setGroundBitmap(targetBitmap);
        matrix = ImageMatrixHelper.getInstance().setMatrix(photoView.getBitmapMatrix())
                .computeFitMatrix(photoView.getWidth()
                        , photoView.getHeight()
                        , targetBitmap.getWidth()
                        , targetBitmap.getHeight());
        photoView.setBitmapMatrix(matrix);
        photoView.invalidate();

    }

    /**
     * 选择对应的美容效果
     *
     * @param postion 所选择的效果位置
     */
    private void selectFilter(int postion) {
        // Only reached from FilterClickListener with busy already set. busy is cleared when
        // applyPreviewInBackground's message reaches MainHandler.
        filterAdapter.setSelectedPosition(postion);
        RecyclerViewUtils.smoothScrollToCenter(filterList.getLayoutManager(), filterList, postion);

        // The holder is looked up before the notify calls so that the badge of the visible item
        // can be hidden afterwards.
        FilterViewHolder vh = (FilterViewHolder) filterList.findViewHolderForAdapterPosition(postion);
        // Notifies the old position while selectedIndex still holds it, then the new one, so that
        // both items rebind with the right selection state.
        filterAdapter.notifyItemChanged(selectedIndex);
        filterAdapter.notifyItemChanged(postion);
        selectedIndex = postion;

        // Reports the new position's id, because selectedIndex was updated just above.
        EventReporter.onEvent("mh_autobuttonclick", "点击", getFilterStatisticsId());

        // Runs asynchronously. updateSeekBar below uses the stored intensity and does not wait for
        // the preview.
        applyPreviewInBackground();

        updateSeekBar();

        if (vh != null) {
            vh.newBadge.setVisibility(View.INVISIBLE);
        }

        markClickedFilter();
    }

    /**
     * 退出界面, 不保存效果
     */
    private void exitWithoutSaving() {
        // Also prevents a double finish; busy stays set because the activity is closing.
        if (busy) {
            return;
        }
        busy = true;
        EventReporter.onEvent("mh_autono");
        finish();
    }

    /**
     * 保存效果并退出
     */
    private void confirmAndSave() {
        // Ignored while a preview job is running.
        if (busy) {
            return;
        }

        HashMap<String, String> params = new HashMap<>(4);
        params.put("美颜档案", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");
        String statisticsId = getFilterStatisticsId();
        params.put("优化类型", statisticsId);
        // Truncated percentage; for example, 0.5 gives 50.
        int intensity = (int) (intensities[selectedIndex] * 100);
        params.put("透明度", String.valueOf(intensity));
        params.put("识别类别", String.valueOf(processProcedure.mProcessPipeline.getImageClassification()));
        EventReporter.onEvent("mh_autoyes", params);

        final FilterItem item = filterAdapter.filters.get(selectedIndex);
        // Type 0 is treated as no effect here and in applyPreviewInBackground, so saving it simply
        // exits (which also sends the cancel event).
        if (item == null || item.filterType == 0) {
            exitWithoutSaving();
            return;
        }

        if (intensity > 0) {
            // The id and percentage are joined by a backspace character; for example, position 3
            // at 0.5 gives "303\b50".
            String logValue = statisticsId + "\b" + intensity;
            EditDetailReporter.getInstance().addEvent(new MergeStatItem("02004", logValue));
        }

        // Stays set on success because the activity finishes; only the exception path clears it.
        busy = true;
        (new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                try {
                    if (processProcedure != null) {
                        ImageProcessMonitor.Companion.getInstance().recordProcessedSize("智能优化", processProcedure);
                        // At zero strength there is nothing to apply, so the image is marked
                        // unprocessed. The exception is position 6 with faces, whose shape result
                        // still counts.
                        if (intensities[selectedIndex] == 0 && !(selectedIndex == 6 && processProcedure.mProcessPipeline.getFaceCount() > 0)) {
                            processProcedure.setImageProcessed(false, false);
                        } else {
                            // Full-size run at the chosen strength with the cache off, unlike the
                            // previews, which process at 1.0 and blend by alpha.
                            processProcedure.adjustProcess(
                                    pipelineProcessor
                                            .configure(item.filterType, intensities[selectedIndex], false));
                        }

                        // Commits only when the procedure reports a valid change from the
                        // original; the activity finishes either way.
                        if (processProcedure.hasValidProcessFromOriginal()) {
                            commitResult(null);
                            ImageProcessMonitor.Companion.getInstance().recordAction("智能优化", statisticsId, null, processProcedure);
                        }
                    }

                    // finish is posted to the UI thread because runTask runs off it.
                    runOnUiThread(this::finishActivity);
                } catch (final Exception e) {
                    busy = false;
                    Logger2.logError(e);
                }
            }

            private void finishActivity() {
                AutoMeihuaActivity.this.finish();
            }
        }).show();
    }

    /**
     * 计算美颜效果
     */
    private void scheduleUpdate() {
        // Set before dispatch so that filter clicks are refused until applyFilterPreview or a
        // failure path clears it.
        autoProcessing = true;
        BackgroundExecutor.execute(this::processInBackground);
    }

    /**
     * 初始化图片内容
     */
    private void loadPreviewBitmap() {
        if (BitmapUtils.isUsable(BitmapCache.getImage())) {
            originalBitmap = BitmapCache.getImage();
            hasPresetBitmap = true;
            photoView.setGroundBitmap(BitmapCache.getImage());
            photoView.setBitmapAndInvalidate(BitmapCache.getImage(), true);
            // Fitting waits for the first layout because the view's width and height are zero
            // before that. The listener removes itself, so it fits only once.
            photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    photoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    final Matrix matrix = ImageMatrixHelper.getInstance()
                            .computeFitMatrix(photoView.getWidth()
                                    , photoView.getHeight()
                                    , originalBitmap.getWidth()
                                    , originalBitmap.getHeight());
                    if (matrix != null) {
                        photoView.setBitmapMatrix(matrix);
                        photoView.invalidate();
                    }
                }
            });
        }
    }

    /**
     * Downscales beautyBitmap to the size getScaleInfo derives from the original image and the
     * screen size. It scales only when both dimensions exceed the target, so a bitmap smaller in
     * either dimension is never resized.
     */
    private void scaleBeautyBitmap() {
        if (BitmapUtils.isValid(beautyBitmap)) {
            final int[] scaleInfo = BitmapUtil.getScaleInfo(processProcedure.getOriginalImage(), DensityUtils.getScreenWidth(), DensityUtils.getScreenHeight());
            final int newWidth = scaleInfo[0];
            final int newHeight = scaleInfo[1];
            if (newWidth > 0 && newHeight > 0 && beautyBitmap.getWidth() > newWidth && beautyBitmap.getHeight() > newHeight) {
                beautyBitmap = Bitmap.createScaledBitmap(beautyBitmap, newWidth, newHeight, false);
            }
        }
    }

    @Override
    protected void setProcessedImage(Bitmap bitmap) {
        // Override of the parent's image hook and the start of the automatic flow; the later steps
        // depend on the procedure's face data.
        super.setProcessedImage(bitmap);

        // Without a preset bitmap, the procedure's preview original becomes the displayed base.
        if (!hasPresetBitmap && processProcedure != null && BitmapUtil.isBitmapValid(processProcedure.getProcessedImage())) {
            originalBitmap = processProcedure.getPreviewOriginalImage().getImage();
            photoView.setBitmapAndInvalidate(originalBitmap, true);
            photoView.setGroundBitmap(originalBitmap);

            // Posted so that fitting runs after the view has laid out with the new bitmap.
            photoView.post(this::fitBitmapMatrix);//初始化, 该view需要适配
        }

        // With no usable base image there is nothing to show, so the screen closes.
        if (!BitmapUtils.isUsable(originalBitmap)) {
            finish();
            return;
        }
        // Must be set before applyPresetIntensities and before the face data is chosen below.
        isFaceMode = isFaceBeautyEnabled();

        applyPresetIntensities();

        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        if (isFaceMode) {
            // Face mode gives the renderer only the matched face, at the index BeautyFileManager
            // reports, and renders over originalBitmap.
            int faceIndex = BeautyFileManager.getInstance().getMatchIndex();
            MTFaceData targetFaceData = new MTFaceData();
            ArrayList<MTFaceFeature> targetFeatures = new ArrayList<>();
            targetFeatures.add(faceData.getFaceFeautures().get(faceIndex));
            targetFaceData.setFeatures(targetFeatures);
            faceEditor.setFaceData(targetFaceData);
            faceEditor.setBitmapSource(originalBitmap);
            surfaceView.requestChange();
        } else {
            // Without face mode, the renderer gets every detected face.
            faceEditor.setFaceData(faceData);
        }
        // Leads either to a rendered frame through onFrame or straight to scheduleUpdate.
        applyFaceOrFilter();
    }

    /**
     * 从原图预览中更新展示
     */
    private void applyPreviewInBackground() {
        (new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                Message m;
                try {
                    if (processProcedure != null) {
                        // Preview-size run at full strength 1.0 with the cache on. The stored
                        // strength is applied afterwards as alpha, so returning to an entry can
                        // load its cached result.
                        processProcedure.adjustProcessOnPreview(
                                pipelineProcessor
                                        .configure(filterAdapter.filters.get(selectedIndex).filterType, 1.0f, true));

                        // Builds beautyBitmap once for position 6 with faces. In face mode it
                        // copies the rendered frame, otherwise the original; it then downscales
                        // the copy and reshapes it with the face data and inter points.
                        if (selectedIndex == 6
                                && processProcedure.mProcessPipeline.getFaceCount() > 0
                                && BitmapUtils.isValid(originalBitmap)
                                && !BitmapUtils.isUsable(beautyBitmap)) {
                            if (isFaceMode) {
                                beautyBitmap = rawBitmap.getImage().copy(Bitmap.Config.ARGB_8888, true);
                            } else {
                                beautyBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                            scaleBeautyBitmap();
                            ImageProcessPipeline.scenarioBeautyShape(beautyBitmap,
                                    processProcedure.mProcessPipeline.getFaceData(),
                                    processProcedure.mProcessPipeline.getInterPoint(), !isFaceMode);
                        }

                        // Type 0 marks the preview as unprocessed.
                        if (filterAdapter.filters.get(selectedIndex).filterType == 0) {
                            processProcedure.setImageProcessed(false, true);
                        }
                    }

                    runOnUiThread(this::updateImageOnUi);
                    // Code 0 tells MainHandler that the job finished, which clears busy.
                    m = mainHandler.obtainMessage(0);
                    // When no message can be obtained, busy is cleared here so the list does not
                    // stay locked.
                    if (m == null) {
                        busy = false;
                        return;
                    }
                } catch (OutOfMemoryError e) {
                    m = mainHandler.obtainMessage(-1);
                    if (m == null) {
                        busy = false;
                        return;
                    }
                } catch (Throwable th) {
                    busy = false;
                    throw th;
                }
                m.sendToTarget();
            }

            private void updateImageOnUi() {
                Bitmap processedBitmap = processProcedure.getPreviewProcessedImage().getImage();
                originalBitmap = processProcedure.getPreviewOriginalImage().getImage();

                if (BitmapUtils.isUsable(processedBitmap) && BitmapUtils.isUsable(originalBitmap)) {
                    // The current matrix is copied before the bitmap swap and used as the helper's
                    // starting matrix for the fit.
                    final Matrix originMatrix = new Matrix();
                    originMatrix.set(photoView.getBitmapMatrix());

                    photoView.setBitmapAndInvalidate(processedBitmap, true);
                    // Reapplies this position's stored strength as the overlay alpha.
                    photoView.setBitmapAlpha(intensities[selectedIndex]);
                    photoView.setGroundBitmap(selectedIndex == 6 && BitmapUtils.isUsable(beautyBitmap) ? beautyBitmap : originalBitmap);//原图

                    final Matrix matrix = ImageMatrixHelper.getInstance()
                            .setMatrix(originMatrix)
                            .computeFitMatrix(photoView.getWidth()
                                    , photoView.getHeight()
                                    , processedBitmap.getWidth()
                                    , processedBitmap.getHeight());
                    //保证切换后, 预览位置保持不变
                    photoView.setBitmapMatrix(matrix);
                    photoView.invalidate();
                }
            }
        }).show();
    }

    /**
     * 获取某类型美颜效果所对应的统计Id
     *
     * @return 美颜类型的统计Id
     */
    private String getFilterStatisticsId() {
        // Derived from the list position, not from FilterItem.statisticsId. Positions 1 to 7 give
        // "301" to "307", and every other position, including 0, gives "300"; for example,
        // position 3 gives "303".
        String eventId = "300";
        switch (selectedIndex) {
            case 1:
                eventId = "301";
                break;
            case 2:
                eventId = "302";
                break;
            case 3:
                eventId = "303";
                break;
            case 4:
                eventId = "304";
                break;
            case 5:
                eventId = "305";
                break;
            case 6:
                eventId = "306";
                break;
            case 7:
                eventId = "307";
                break;
            default:
                break;
        }
        return eventId;
    }

    /**
     * 根据图片EXIF中的预设值初始化各效果强度
     */
    private void applyPresetIntensities() {
        boolean applied = false;
        // Parses the JSON user comment read from the image's EXIF through the parent's
        // getExifComment.
        final MTExifUserCommentManager commentManager = MTExifUserCommentManager.readExifUserCommentInfoFromJson(getExifComment());
        if (commentManager != null) {
            // If the image was already filtered, the 0.3 table is used when more than one filter
            // is recorded and the 0.5 table otherwise.
            if (commentManager.getIsUseFilter()) {
                if (commentManager.getFilterCount() > 1) {
                    System.arraycopy(multiFilterIntensities, 0, intensities, 0, intensities.length);
                } else {
                    System.arraycopy(filterIntensities, 0, intensities, 0, intensities.length);
                }
                applied = true;
            } else {
                BeautyFileBean beauyBean;
                // With face beauty enabled, the beauty file's value is parsed as a float into
                // position 6.
                if (isFaceBeautyEnabled() && (beauyBean = BeautyFileManager.getInstance().getBeautyFileBean()) != null) {
                    float intensity = Float.parseFloat(beauyBean.getBeauty_value());
                    intensities[6] = intensity;
                    applied = true;
                }
                if (commentManager.getIsSharpen()) {
                    System.arraycopy(sharpenIntensities, 0, intensities, 0, intensities.length);
                    applied = true;
                }
            }
        }
        // With no comment, or nothing matched, the defaults are used.
        if (!applied) {
            System.arraycopy(defaultIntensities, 0, intensities, 0, intensities.length);
        }
    }

    /**
     * 初始化滤镜列表
     *
     * @param xmlResId 配置列表的XML资源ID
     */
    private void loadFilterList(int xmlResId) {
        // The list is reused and cleared, so repeated calls do not duplicate entries.
        if (filters == null) {
            filters = new ArrayList<>(9);
        } else {
            filters.clear();
        }
        final XmlResourceParser parser = getResources().getXml(xmlResId);
        FilterItem item;
        try {
            // Pull-parse loop: each filter start tag becomes one item in document order, so the
            // XML order defines the list positions.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("filter")) {
                    item = new FilterItem();
                    item.name = parser.getAttributeValue(null, "name");
                    item.thumb = parser.getAttributeValue(null, "thumb");
                    // The filterIndex attribute becomes filterType, the value PipelineProcessor
                    // and the type checks use.
                    item.filterType = Integer.valueOf(parser.getAttributeValue(null, "filterIndex"));
                    item.statisticsId = parser.getAttributeValue(null, "statisticsId");
                    filters.add(item);
                }
                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The parser is closed on every path.
            parser.close();
        }
    }

    /**
     * 将选择的美容效果标记为已点击
     */
    private void markClickedFilter() {
        // Stores true under the entry's filterType as text (type 4 gives "4") in the
        // "automeihua_new_click" preferences; apply writes asynchronously.
        if (filterAdapter != null && selectedIndex >= 0 && selectedIndex < filterAdapter.getItemCount()) {
            getSharedPreferences("automeihua_new_click", 0).edit()
                    .putBoolean(filterAdapter.filters.get(selectedIndex).filterType + "", true)
                    .apply();
        }
    }

    /**
     * 更新对应效果的组件状态
     *
     * @param holder 数据
     * @param enable 状态
     */
    private void updateItemSelection(FilterViewHolder holder, boolean enable) {
        if (holder == null) {
            return;
        }
        // The icon is reset from the resolved iconRes on each bind, because holders are recycled.
        holder.icon.setIconRes(holder.iconRes);
        holder.icon.setSelected(enable);
        holder.title.setSelected(enable);
    }

    /**
     * 更新seek条状态
     */
    private void updateSeekBar() {
        if (intensitySeekBar == null) {
            return;
        }
        // Position 0 has no seek bar; other positions show the stored strength as a percentage.
        if (selectedIndex > 0) {
            intensitySeekBar.setProgress((int) (intensities[selectedIndex] * 100));
            intensitySeekBar.setVisibility(View.VISIBLE);
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
        }
        updateContrastButton();
    }

    /**
     * 判断是否存在开启的脸型
     * @return true 可以进行脸型编辑
     */
    private boolean isFaceBeautyEnabled() {
        // True only when faces were detected, BeautyFileManager reports a face match, and the
        // beauty file's status is "1".
        final MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        if (faceData != null && processProcedure != null && processProcedure.mProcessPipeline != null
                && faceData.getFaceCounts() != 0) {
            final BeautyFileBean beauyBean = BeautyFileManager.getInstance().getBeautyFileBean();
            if (BeautyFileManager.getInstance().isFaceMatched() && beauyBean != null
                    && "1".equals(beauyBean.getStatus())) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 更新原图对比按钮状态
     */
    private void updateContrastButton() {
        if (selectedIndex == 0) {
            contrastButton.setEnabled(false);
        } else {
            // Enabled only when there is something to compare: a non-zero strength, or position 6
            // with a usable shape bitmap.
            contrastButton.setEnabled(intensities[selectedIndex] > 0 || (selectedIndex == 6 && BitmapUtils.isUsable(beautyBitmap)));
        }
    }

    @Override
    public void showProgress(boolean cancelable) {
        // Only non-cancelable requests pass to the parent, and only after the first automatic
        // preview.
        if (!cancelable && !firstLoad) {
            super.showProgress(false);
        }
    }

    /**
     * 原图对比按钮的事件监听方法
     * 按下时, 显示原图
     * 松开时, 显示预览图
     *
     * @param button    按钮View
     * @param mvEvent     触摸事件
     * @return UI是否消费该事件
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean onContrastTouch(View button, MotionEvent mvEvent) {
        // performClick keeps accessibility click handling for the touch listener.
        button.performClick();
        if (mvEvent.getAction() == MotionEvent.ACTION_DOWN) {
            setCompareMode(true);
        }
        if (mvEvent.getAction() == MotionEvent.ACTION_UP) {
            setCompareMode(false);
        }
        // Returns false, so the touch is not consumed.
        return false;
    }

    /**
     * 适配原图到相应的View中
     */
    private void fitBitmapMatrix() {
        final Matrix matrix = ImageMatrixHelper.getInstance()
                .computeFitMatrix(photoView.getWidth()
                        , photoView.getHeight()
                        , originalBitmap.getWidth()
                        , originalBitmap.getHeight());
        // A null fit leaves the view unchanged.
        if (matrix != null) {
            photoView.setBitmapMatrix(matrix);
            photoView.invalidate();
        }
    }

    /**
     * 通过算法返回的值找到与之对应关联的美颜效果
     *
     * @param classification 算法返回的值
     * @return 对应美颜效果的类型, 无对应时为-1
     */
    @IntRange(from = -1, to = 7)
    private int mapClassificationToFilter(int classification) {
        // Classification 3 gives filter type 2, 2 and 4 both give 4, and unlisted values give -1,
        // which makes processInBackground fall back to a default position.
        switch (classification) {
            case 1:
                return 7;
            case 2:
            case 4:
                return 4;
            case 3:
                return 2;
            case 5:
                return 6;
            case 6:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * 接收脸型渲染结果并开始计算效果
     *
     * @param bitmap 渲染后的图片
     */
    private void onBitmapReady(Bitmap bitmap) {
        if (!ActivityStateUtils.isActive(this)) {
            return;
        }
        // An unusable frame schedules nothing, so the flow waits for another frame.
        if (BitmapUtils.isUsable(bitmap)) {
            surfaceView.setVisibility(View.GONE);
            // The frame is wrapped as rawBitmap, which PipelineProcessor and the beautyBitmap
            // builders read.
            rawBitmap = NativeBitmap.createBitmap(bitmap);
            scheduleUpdate();
        }
    }

    /**
     * 展示计算后的效果预览
     */
    private void applyFilterPreview(int index) {
        // Cleared before the activity check so the flag never stays set after the job ends.
        autoProcessing = false;
        if (!ActivityStateUtils.isActive(this)) {
            return;
        }
        selectedIndex = index;


        final Bitmap processedBitmap = processProcedure.getPreviewProcessedImage().getImage();
        originalBitmap = processProcedure.getPreviewOriginalImage().getImage();

        if (BitmapUtils.isUsable(processedBitmap) && BitmapUtils.isUsable(originalBitmap)) {
            photoView.setBitmapAndInvalidate(processedBitmap, true);
            photoView.setBitmapAlpha(intensities[selectedIndex]);
            // Position 6 uses the shape bitmap as ground when usable, otherwise the original.
            photoView.setGroundBitmap(index == 6 && BitmapUtils.isUsable(beautyBitmap) ? beautyBitmap : originalBitmap);//原图

            final Matrix matrix = ImageMatrixHelper.getInstance()
                    .computeFitMatrix(photoView.getWidth(), photoView.getHeight(),
                            processedBitmap.getWidth(), processedBitmap.getHeight());
            photoView.setBitmapMatrix(matrix);
            photoView.invalidate();
            updateSeekBar();
            // A full refresh, because both the old and the new selection can differ from what is
            // bound.
            filterAdapter.setSelectedPosition(selectedIndex);
            filterAdapter.notifyDataSetChanged();
            filterList.scrollToPosition(selectedIndex);
            // Cleared only when both bitmaps were usable; until then showProgress keeps ignoring
            // requests.
            firstLoad = false;
        }
        showProgress(false);
    }

    /**
     * 后台计算图片最优效果对应数据
     */
    private void processInBackground() {
        if (!ActivityStateUtils.isActive(this)) {
            autoProcessing = false;
            return;
        }
        Message m;
        try {
            int filterType = mapClassificationToFilter(processProcedure.mProcessPipeline.getImageClassification());
            int filterIndex = filterType;
            if (filterIndex < 0) {
                // An unmapped classification falls back to position 6 when faces exist, otherwise
                // 1, used directly as a list position.
                filterIndex = processProcedure.mProcessPipeline.getFaceCount() > 0 ? 6 : 1;
            }
            // 将效果类型换算为列表中的位置
            if (filterType != -1) {
                for (int index = 0; index < filters.size(); index++) {
                    if (filters.get(index).filterType == filterType) {
                        filterIndex = index;
                        break;
                    }
                }
            }
            if (processProcedure != null) {
                // Same preview settings as a manual selection: strength 1 with the cache on.
                processProcedure.adjustProcessOnPreview(
                        pipelineProcessor
                                .configure(filters.get(filterIndex).filterType, 1f, true));
                // Builds beautyBitmap the same way as applyPreviewInBackground when the chosen
                // position is 6 and faces exist.
                if (filterIndex == 6
                        && processProcedure.mProcessPipeline.getFaceCount() > 0
                        && BitmapUtils.isValid(originalBitmap)
                        && !BitmapUtils.isUsable(beautyBitmap)) {
                    if (isFaceMode) {
                        beautyBitmap = rawBitmap.getImage().copy(Bitmap.Config.ARGB_8888, true);
                    } else {
                        beautyBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    scaleBeautyBitmap();

                    ImageProcessPipeline.scenarioBeautyShape(beautyBitmap,
                            processProcedure.mProcessPipeline.getFaceData(),
                            processProcedure.mProcessPipeline.getInterPoint(), !isFaceMode);
                }
            }


            // Copied into an effectively final local for the lambda.
            int targetIndex = filterIndex;
            runOnUiThread(() -> applyFilterPreview(targetIndex));
            return;
        } catch (OutOfMemoryError e) {
            autoProcessing = false;
            m = mainHandler.obtainMessage(-1);
            if (m == null) {
                return;
            }
        } catch (Throwable th) {
            autoProcessing = false;
            throw th;
        }
        m.sendToTarget();
    }

    /**
     * Applies the scaleBeautyBitmap size rule to a NativeBitmap. It returns a new scaled bitmap,
     * the source itself when no downscale is needed, or null when the source is invalid, so
     * callers compare the result with the source before recycling.
     */
    private NativeBitmap scaleBitmapToOriginal(final NativeBitmap source) {
        if (BitmapUtil.isBitmapValid(source)) {
            final int[] scaleInfo = BitmapUtil.getScaleInfo(processProcedure.getOriginalImage(), DensityUtils.getScreenWidth(), DensityUtils.getScreenHeight());
            final int newWidth = scaleInfo[0];
            final int newHeight = scaleInfo[1];
            if (newWidth > 0 && newHeight > 0 && source.getWidth() > newWidth && source.getHeight() > newHeight) {
                return source.scale(newWidth, newHeight);
            }
            return source;
        }
        return null;
    }

    @Override
    public void onFrame(Bitmap bitmap) {
        // Frames from BeautyEffect are moved to the UI thread before onBitmapReady touches views.
        if (!ActivityStateUtils.isActive(this)) {
            return;
        }
        securelyRunOnUiThread(() -> onBitmapReady(bitmap));
    }

    private void hideSurfaceAndRefresh() {
        surfaceView.setVisibility(View.GONE);
        // Shared continuation for the paths without a renderer frame.
        scheduleUpdate();
    }

    public void applyFaceOrFilter() {
        BeautyFileBean beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
        if (isFaceMode) {
            // The face material id and alpha come from the beauty file; the entity is queried
            // under Category.CAMERA_FACE.
            int id = Integer.parseInt(beautyFileBean.getFace_object());
            FaceEntity entity = (FaceEntity) MaterialDataControl.queryMaterialEntity(Category.CAMERA_FACE, id);
            if (entity != null) {
                entity.initExtraFieldsIfNeed();
                entity.setAllAlpha(Float.parseFloat(beautyFileBean.getFace_value()) + "");
                faceEditor.setFaceEntity(entity);
                // Asks for a frame, which continues through onFrame, onBitmapReady and
                // scheduleUpdate.
                faceEditor.requestFrameIfIdle(false);
            } else {
                // Without the material, face mode is dropped and processing continues without the
                // renderer.
                isFaceMode = false;
                securelyRunOnUiThread(this::hideSurfaceAndRefresh);
            }
        } else {
            securelyRunOnUiThread(this::hideSurfaceAndRefresh);
        }
    }

    @Override
    public void onBitmapTouch(boolean touchIn) {
        // Touching the photo itself also toggles compare mode, matching the contrast button.
        if (touchIn) {
            setCompareMode(true);
        } else {
            setCompareMode(false);
        }
    }

    /**
     * 更新主线程消息
     */
    private static class MainHandler extends WeakActivityHandler<AutoMeihuaActivity> {
        public MainHandler(AutoMeihuaActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(AutoMeihuaActivity activity, Message msg) {
            // Codes: -1 failure toast, 0 job done, 128 resyncs the adapter selection, 129 does
            // nothing, and anything else goes to the base handler.
            switch (msg.what) {
                case -1:
                    // 图片处理失败
                    ToastUtil.showResToast(R.string.meitu_auto_velnedor__img_process_error);
                    break;
                case 0:
                    // 图片处理完成
                    break;
                case 128:
                    activity.filterAdapter.setSelectedPosition(activity.selectedIndex);
                    break;
                case 129:
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
            // busy is cleared after every code, which re-enables filter clicks and saving.
            activity.busy = false;
        }
    }

    /**
     * 强度滑杆事件监听
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * 强度滑杆事件监听
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (isFinishing()) {
            return;
        }
        // Only user drags change strength; the programmatic setProgress in updateSeekBar is
        // ignored here.
        if (fromUser) {
            BeautySeekBarUtils.showProgressPopupValue(seekPopup, popupText, seekBar);
            try {
                // For example, progress 35 gives 0.35, applied at once as alpha without
                // reprocessing.
                intensities[selectedIndex] = progress * 1.0f / 100;
                photoView.setBitmapAlpha(intensities[selectedIndex]);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 强度滑杆事件监听
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekPopup.dismiss();
        // Re-evaluated after the drag, because a strength of zero disables comparison.
        updateContrastButton();
    }

    /**
     * 图像处理类
     */
    private class PipelineProcessor implements ExifPipelineCallback {
        /**
         * A value of -1 in filterType or intensity means not configured, and configure(pipe) then
         * does nothing.
         */
        int filterType = -1;
        float intensity = -1;
        boolean useCache = false;

        /**
         * Results keyed by filterType, stored on each uncached run and reused only when useCache
         * is true, which the preview calls set.
         */
        SparseArray<CacheIndex> cacheMap = new SparseArray<>();

        @Override
        public void configure(final ImageProcessPipeline pipe) {
            if (!ActivityStateUtils.isActive(AutoMeihuaActivity.this)) {
                return;
            }

            if (pipe == null || filterType == -1 || intensity == -1) {
                return;
            }
            CacheIndex cache = cacheMap.get(filterType);
            if (useCache && cache != null && cache.isCached()) {
                // A cached result replaces the pipeline content with the stored bitmap and face
                // data instead of recomputing.
                pipe.pipeline_replace(cache.loadNativeBitmap(), cache.loadFaceData());
            } else {
                if (isFaceMode) {
                    // Face mode needs a valid rendered frame and returns without processing
                    // otherwise.
                    if (!BitmapUtil.isBitmapValid(rawBitmap)) {
                        return;
                    }
                    // For type 2 in face mode, a downscaled copy of the rendered frame is appended
                    // as both processed states, so that beautification starts from the
                    // face-rendered image.
                    if (filterType == 2) {
                        final NativeBitmap copy = rawBitmap.copy();
                        final NativeBitmap source = scaleBitmapToOriginal(copy);
                        // A scaled result is a separate bitmap, so the unused copy is recycled;
                        // when nothing was scaled, the copy is the source and is kept.
                        if (source != copy) {
                            copy.recycle();
                        }
                        processProcedure.mProcessPipeline.pipeline_append(ImageState.PREVIEW_PROCESSED, source);
                        processProcedure.mProcessPipeline.pipeline_append(ImageState.PROCESSED, source);
                    }
                    // The result is cached under the pipeline's cache directory with the name
                    // "AutoMeihuaActivity" plus the type, such as "AutoMeihuaActivity4".
                    CacheIndex newCache = pipe.pipeline_scenarioBeautify(filterType, intensity, !isFaceMode)
                            .cacheCurrent(pipe.getCacheDir() + File.separator + "AutoMeihuaActivity" + filterType, true);
                    cacheMap.put(filterType, newCache);
                    if (filterType == 2) {
                        processProcedure.mProcessPipeline.pipeline_copyTo(ImageState.PROCESSED);
                    }
                } else {
                    CacheIndex newCache = pipe.pipeline_scenarioBeautify(filterType, intensity, !isFaceMode)
                            .cacheCurrent(pipe.getCacheDir() + File.separator + "AutoMeihuaActivity" + filterType, true);
                    cacheMap.put(filterType, newCache);
                }
            }
        }

        @Override
        public MTExifUserCommentManager createExifCommentManager(ImageProcessPipeline processPipeline) {
            final MTExifUserCommentManager commentManager = new MTExifUserCommentManager();
            // Type 2 with faces sets the face flags, and with positive strength also stores that
            // strength as the beauty value with a count of 1.
            if (filterType == 2 && processPipeline.getFaceCount() > 0) {
                commentManager.setIsChangeThinFace(true);
                commentManager.setIsReduceBlackEyes(true);
                if (intensity > 0) {
                    commentManager.setIsOldBeauty(true);
                    commentManager.setOldBeautyValue(intensity);
                    commentManager.setOldBeautyCount(1);
                }
            }
            // With positive strength, filter use is recorded with count 1; for example, type 3 at
            // 0.8 also sets sharpen and stores 0.8.
            if (intensity > 0) {
                if (filterType == 3 || filterType == 5) {
                    commentManager.setIsSharpen(true);
                }
                commentManager.setIsUseFilter(true);
                commentManager.setFilterCount(1);
                commentManager.setFilterValue(intensity);
            }
            return commentManager;
        }

        /**
         * Returns this so that the call can be passed straight to the procedure's adjust methods.
         */
        PipelineProcessor configure(int filter, float intensity, boolean useFilterCache) {
            this.filterType = filter;
            this.intensity = intensity;
            this.useCache = useFilterCache;
            return this;
        }

    }

    /**
     * 滤镜填充适配
     */
    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {
        /**
         * The same list object the activity filled in loadFilterList.
         */
        private ArrayList<FilterItem> filters;
        private int selectedPosition;

        FilterAdapter(ArrayList<FilterItem> filters, int selected) {
            this.filters = filters;
            selectedPosition = selected;
        }

        @Override
        public int getItemCount() {
            if (filters == null) {
                return 0;
            }
            return filters.size();
        }

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, int postion) {
            final FilterItem filter = filters.get(postion);

            // The thumb text names a string resource that holds the icon; it is resolved to an id
            // at bind time.
            holder.iconRes = resources.getIdentifier(filter.thumb, "string", getPackageName());
            holder.title.setText(filter.name);
            if (filter.isNew) {
                holder.newBadge.setText(getText(R.string.meitu_velnedor__txt_new));
                ViewCompat.setBackground(holder.newBadge, getResources().getDrawable(R.drawable.meitu_velnedor__bg_new));
                holder.newBadge.setVisibility(View.VISIBLE);
            } else {
                holder.newBadge.setVisibility(View.INVISIBLE);
            }
            // Selection is drawn from the adapter's selectedPosition, which callers must update
            // before notifying.
            updateItemSelection(holder, postion == selectedPosition);

        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            final View v = LayoutInflater.from(AutoMeihuaActivity.this)
                    .inflate(R.layout.meitu_auto_velnedor__black_filter_item,
                            viewGroup,
                            false);
            FilterViewHolder filterViewHolder = new FilterViewHolder(v);
            filterViewHolder.icon = (IconView) v.findViewById(R.id.galleryImage);
            filterViewHolder.title = (TextView) v.findViewById(R.id.galleryText);
            filterViewHolder.newBadge = (TextView) v.findViewById(R.id.txt_view_new);

            return filterViewHolder;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }
    }

    /**
     * 滤镜项视图
     */
    private class FilterViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private IconView icon;
        private TextView newBadge;
        private int iconRes;

        FilterViewHolder(View item) {
            super(item);
            // Every holder shares the one itemClickListener, which finds the position from the
            // view.
            item.setOnClickListener(itemClickListener);
        }
    }

    /**
     * 滤镜点击事件处理
     */
    private class FilterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final int position = filterList.getChildAdapterPosition(v);
            // Clicks are dropped during any job, on the already selected item, and for views no
            // longer bound to a position.
            if (!busy && !autoProcessing && selectedIndex != position && position != RecyclerView.NO_POSITION) {
                busy = true;
                selectFilter(position);
            }
        }
    }

    /**
     * 滤镜对象
     */
    private class FilterItem {

        public String name = null;
        public String thumb = null;
        /**
         * -1 until it is set from the XML filterIndex attribute.
         */
        public int filterType = -1;
        public boolean isNew = false;
        public String statisticsId = null;
    }
}

/*
 * Runs a skin-smoothing edit on one photo inside an Android activity, with an automatic slider
 * mode and a manual brush mode. loadInitialState picks the source image and starting strength from
 * a live ImageProcessProcedure, found through the intent's procedure id in
 * BitmapCache.weakProcedureCache, or else from intent extras. It then hands the image to a
 * SkinBeautyController that renders it on the GL surface. Slider drags, brush strokes and mode
 * switches go to that controller, and the rendered bitmap is cached in an ImageCacheManager for
 * recovery after each change. Confirming writes the result either into the live procedure or into
 * a new cache file returned through setResult. The volatile flags processing and exiting stop a
 * cancel from running during a save and stop a second exit.
 */
package com.renvozo.meitupic.modularbeautify.buffing;

import android.content.Intent;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.event.TimeEvent;
import com.renvozo.image_process.ImageCacheManager;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.library.opengl.listener.MTGLBaseListener;
import com.renvozo.library.opengl.widget.MagnifierFrameView;
import com.renvozo.library.opengl.widget.UpShowView;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.codingUtil.Matrix4Util;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.modularbeautify.OperateMode;
import com.renvozo.meitupic.modularbeautify.R;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.view.ChooseThumbView;
import com.mt.mtxx.mtxx.beauty.BeautyModularAdHelper;

import app.async.BackgroundExecutor;
import display.DensityUtils;
import app.edit.AbsHandController;
import app.edit.SkinBeautyController;
import app.launch.TipsLauncher;
import notch.ActivityCallbacks;
import app.prefs.PreferenceUtils;
import org.greenrobot.eventbus.EventBus;
import render.GLRenderer;
import scrawl.ScrawlListener;
import app.stats.StackStatGroup;
import constants.FileConstants;
import toast.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 美颜 磨皮主界面
 */
public class ActivityBuffing extends AbsRedirectModuleActivity implements View.OnClickListener, ActivityCallbacks  {

    private static final String TAG = "ActivityBuffing";
    /**
     * Surface the controller renders into; its size and projection matrix drive the fit done in
     * applyPreviewBitmap and the matrix captured in onPause.
     */
    private MTGLSurfaceView glSurfaceView;

    private ImageView levelIcon;
    private TextView levelText;

    /** 保存等耗时操作 */
    private volatile boolean processing;

    /** 取消退出 */
    private volatile boolean exiting;

    /**
     * Starts as AUTO to match radio_one, which onCreate checks; updateButtons enables undo only
     * while this is MANUAL.
     */
    private OperateMode mode = OperateMode.AUTO;

    /** 使用弹框 */
    private PopupWindow tipPopup;
    /**
     * Text inside tipPopup that BeautySeekBarUtils fills with the slider value during a drag.
     */
    private TextView tipText;
    /**
     * Auto-mode strength slider; every consumer divides its progress by 100 before passing it to
     * the controller, so 50 becomes 0.5.
     */
    private SeekBar intensitySeekBar;

    /**
     * Created at the end of onCreate; onCanvasTouch hides its ad once a move gesture changes the
     * zoom.
     */
    private BeautyModularAdHelper adHelper;

    /** 是否已经用过画笔 */
    private boolean scrawled;
    /** 是否使用过自动 */
    private boolean autoApplied;

    /**
     * manualLayout and autoLayout are swapped by radioListener so that only the panel for the
     * current mode is visible.
     */
    private View manualLayout;
    private View autoLayout;

    /**
     * Holds rendered bitmaps under the recovery cache directory; saveRecoveryResult hands its
     * cache index back to the caller, and undoEdit passes it to the controller.
     */
    private ImageCacheManager imageProcessor;

    /**
     * Compare button; holding it shows the original image, and a long press on the canvas in auto
     * mode sets its pressed state as well.
     */
    private View contrastView;

    /**
     * Ensures the manual-mode tip toast appears at most once for each activity instance.
     */
    private boolean tipShown = false;

    /**
     * imageWidth and imageHeight default to 1 and are replaced with the source bitmap's size
     * before applyPreviewBitmap runs, so the fit math never divides by a zero image size.
     */
    private float imageWidth = 1f;
    private float imageHeight = 1f;

    /**
     * 来源图片的 EXIF 的 UserComment 字段
     */
    private String exifComment = null;

    /**
     * Created in onCreate before updateLevelView and loadInitialState, which both dereference it;
     * most methods here use it without a null check.
     */
    private AbsHandController processor;

    /**
     * Starting strength in percent; loadInitialState may replace the default 50 using the source
     * EXIF comment or the beauty file.
     */
    private int intensity = 50;

    /**
     * Brush-size preview that ThumbPenListener shows while the size picker moves and hides 100 ms
     * after it stops.
     */
    private UpShowView upShowView;


    /**
     * Brush alpha for each level, indexed by level; the array length also bounds the level cycle
     * in onClick.
     */
    private float[] levelValues = new float[]{
            0.4f, 0.6f, 1
    };
    /**
     * Index 0 to 2 into levelValues; onCreate restores it from preferences with 1 as the default,
     * and confirmAndSave stores it back.
     */
    private int level = 0;
    /**
     * GL scale recorded right after the fit in onRenderReady; a move that changes the scale by
     * more than 0.01 from it counts as a zoom.
     */
    private float lastScale = 1;
    /**
     * Labels of the levels actually used for brushing; a set, so confirmAndSave reports each level
     * once however many strokes used it.
     */
    private HashSet<String> usedLevels = new HashSet<>();


    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags apply a strength; the setProgress calls in applyIntensity and
            // loadInitialState arrive with fromUser false and do not re-render here.
            if (!isFinishing() && fromUser) {
                BeautySeekBarUtils.showProgressPopupValue(tipPopup, tipText, seekBar);
                PugLog.recordLevel1(TAG, "onProgressChanged: " + progress);
                if (processor != null) {
                    reportIntensity(progress);
                    // Progress 75, for example, reaches the controller as 0.75.
                    processor.applyIntensity(progress / 100f);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the value popup closes, the undo and compare buttons refresh, and the new
            // rendered bitmap is cached on a background thread.
            tipPopup.dismiss();
            updateButtons();
            BackgroundExecutor.execute(this::cacheRenderedBitmap);
        }

        private void cacheRenderedBitmap() {
            imageProcessor.cacheBitmap(processor.getRenderedBitmap());
        }
    };

    private final RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton button = group.findViewById(checkedId);
            // A button that has just become unchecked is ignored, so only the newly selected mode
            // is handled.
            if (button != null && !button.isChecked()) {
                return;
            }
            // Switches that arrive within 400 ms of the previous click are dropped before any mode
            // state changes.
            if (isWithinClickInterval(400L)) {
                return;
            }
            if (checkedId == R.id.radio_one) {
                mode = OperateMode.AUTO;

                // Re-renders the auto effect at the stored intensity field; applyIntensity also
                // moves the slider to that value.
                applyIntensity(intensity);

                manualLayout.setVisibility(View.GONE);
                autoLayout.setVisibility(View.VISIBLE);
            } else if (checkedId == R.id.radio_two) {
                showManualTip();

                processor.setListener(null);
                // If auto smoothing has already changed the image, showAutoProgress saves that
                // state and autoApplied records it for reportUsage. Otherwise the current state is
                // only committed.
                if (processor.isEdited()) {
                    // 备份目前编辑过的图。开启手动，可以恢复编辑信息
                    showAutoProgress();
                    autoApplied = true;
                } else {
                    showManualProgress();
                }


                mode = OperateMode.MANUAL;
                autoLayout.setVisibility(View.GONE);
                manualLayout.setVisibility(View.VISIBLE);

                showLevelHint();
            }
        }
    };

    /**
     * Brush callbacks from the controller; they track stroke use and keep the undo button and
     * recovery cache current.
     */
    private ScrawlListener scrawlListener = new ScrawlListener() {

        @Override
        public void onScrawlStarted() {
            PugLog.recordLevel1(TAG, "scrawlStart");
            if (!scrawled) {
                scrawled = true;
            }
        }

        @Override
        public void onScrawlUp() {
            // Maps level 0 and 1 to their own labels and every other value to the third label,
            // matching the label logic in onClick.
            String levelName = level == 0 ? "轻度" : level == 1 ? "中度" : "重度";
            usedLevels.add(levelName);
            PugLog.recordLevel1(TAG, "scrawlUp");
            // Pushes -1, outside the 0 to 100 slider range, so each stroke leaves an analytics
            // entry that undoEdit's pop can remove.
            reportIntensity(-1);
        }

        @Override
        public void onScrawlCleared() {

        }

        @Override
        public void onScrawlFinished() {
            updateButtons();
            // When a GL error is pending, isGlNoError has already finished the activity with the
            // recovery result, so no new bitmap is cached.
            if (isGlNoError()) {
                BackgroundExecutor.execute(this::cacheRenderedBitmap);
            }
        }

        private void cacheRenderedBitmap() {
            imageProcessor.cacheBitmap(processor.getRenderedBitmap());
        }

        @Override
        public void onZoomStarted() {
            PugLog.recordLevel1(TAG, "start zoom");
        }

    };

    /**
     * Stack of strength values and stroke markers: reportIntensity pushes, undoEdit pops, and
     * startStatistics flushes when a save begins.
     */
    StackStatGroup analytics = new StackStatGroup("03017033", "03017032");

    /**
     * Commits the controller's current state under a blocking progress dialog; the completion
     * callback posts updateButtons to the UI thread because it touches views.
     */
    private void showManualProgress() {
        new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                if (processor != null) {
                    processor.commit(() -> refreshButtonsOnUi());
                }
            }

            private void refreshButtonsOnUi() {
                runOnUiThread(ActivityBuffing.this::updateButtons);
            }
        }.show();
    }

    /**
     * Saves the auto-mode edit before manual brushing starts. Once the save completes, the buttons
     * refresh on the UI thread and the rendered result is cached for recovery.
     */
    private void showAutoProgress() {
        new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                if (processor != null) {
                    processor.save(() -> finishAutoProgress());
                }
            }

            private void finishAutoProgress() {
                runOnUiThread(ActivityBuffing.this::updateButtons);
                imageProcessor.cacheBitmap(processor.getRenderedBitmap());
            }
        }.show();
    }


    /**
     * True while the activity is finishing, a save is running or an exit has begun;
     * cancelAndFinish does nothing in any of these cases.
     */
    private boolean isBusy() {
        return isFinishing() || processing || exiting;
    }

    /**
     * Pushes the alpha of the current level to the controller and updates the level icon and
     * label; isInit true, used from onCreate, suppresses the toast.
     */
    private void updateLevelView(boolean isInit) {
        float alpha = levelValues[level];
        // Level 1, for example, sets alpha 0.6, and level 2 sets 1.
        processor.getController().setLevelAlpha(alpha);

        switch (level) {
            case 0:
                levelIcon.setBackgroundResource(R.drawable.meitu_smooth__level_slight);
                levelText.setText(getString(R.string.meitu_smooth__level_slight));
                if (!isInit) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), getString(R.string.meitu_smooth__level_prefix)
                            + getString(R.string.meitu_smooth__level_slight));
                }
                break;
            case 1:
                levelIcon.setBackgroundResource(R.drawable.meitu_smooth__level_general);
                levelText.setText(getString(R.string.meitu_smooth__level_general));
                if (!isInit) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), getString(R.string.meitu_smooth__level_prefix)
                            + getString(R.string.meitu_smooth__level_general));
                }
                break;
            case 2:
                levelIcon.setBackgroundResource(R.drawable.meitu_smooth__level_extreme);
                levelText.setText(getString(R.string.meitu_smooth__level_extreme));
                if (!isInit) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), getString(R.string.meitu_smooth__level_prefix)
                            + getString(R.string.meitu_smooth__level_extreme));
                }
                break;
        }
    }

    /**
     * Reads the pending GL error flag. On any error it logs the code in hex, returns the recovery
     * cache through finishWithRecovery and reports false.
     */
    private boolean isGlNoError() {
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR) {
            PugLog.recordLevel4(TAG, ": glError 0x" + Integer.toHexString(glError));
            finishWithRecovery();
            return false;
        }
        PugLog.recordLevel1(TAG, " gl no error");
        return true;
    }


    /**
     * Does nothing unless the controller is rendering. The preview runs inside the dialog task and
     * posts updateButtons when done, and setProgress then moves the slider without re-triggering
     * the listener.
     */
    private void applyIntensity(final int progress) {
        if (processor == null || !processor.isRendering()) {
            return;
        }
        MtprogressDialog dialog = new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                reportIntensity(progress);
                processor.preview(progress / 100f, () -> refreshButtonsOnUi());
            }

            private void refreshButtonsOnUi() {
                runOnUiThread(ActivityBuffing.this::updateButtons);
            }
        };
        dialog.show();
        intensitySeekBar.setProgress(progress);
    }

    private void applyStrength(float progress) {
        // Maps a 0 to 1 position to a brush size of 15 to 25 dp in pixels; position 2 of the
        // picker, set in onCreate, gives 2 / 4 = 0.5 and therefore 20 dp.
        float reversedIntensity = DensityUtils.dp2px(10 * progress + 15);
        processor.setIntensity(reversedIntensity);
    }


    /**
     * Leaves without setting a result. exiting is set before finish, so a repeated back press or
     * cancel click makes no second call.
     */
    private void cancelAndFinish() {
        if (isBusy()) {
            return;
        }
        if (!exiting) {
            exiting = true;
            processor.resetNativeStack();
            finish();
        }
    }

    private void openHelp() {
        TipsLauncher.showTips(this, 1701);
    }

    /**
     * Reports usage and level events and saves the chosen level. It then either writes the edited
     * image back or, with no edit or adjustment, exits the same way as cancel.
     */
    private void confirmAndSave() {
        reportUsage();

        // One event for each distinct level used while brushing, taken from usedLevels.
        for (String level : usedLevels) {
            EventReporter.onEvent("mr_smoothused", "强度", level);
        }

        PreferenceUtils.putInt2(BaseApplication.getApplication(), "key_smooth_last_select_level", level);

        if (processor.isEdited() || processor.isAdjusted()) {
            new MtprogressDialog(this, false) {
                @Override
                public void runTask() {
                    // Guards against a second save task running while one is already in progress.
                    if (processing) {
                        return;
                    }
                    ImageProcessMonitor.Companion.getInstance().recordProcessedSize("磨皮", null);
                    try {
                        startStatistics();
                        processing = true;
                        NativeBitmap image = processor.getCurrentBitmap();
                        // The EXIF record marks the image as smoothed once, at slider progress /
                        // 100; loadInitialState reads these same fields when the image is opened
                        // again.
                        MTExifUserCommentManager mtExifManager = new MTExifUserCommentManager();
                        mtExifManager.setIsOldBeauty(true);
                        mtExifManager.setOldBeautyCount(1);
                        if (intensitySeekBar != null) {
                            mtExifManager.setOldBeautyValue(intensitySeekBar.getProgress() / 100F);
                        }

                        String procedureId = getIntent().getStringExtra("extra_process_source_procedure_id");
                        WeakReference<ImageProcessProcedure> procedureRef = BitmapCache.weakProcedureCache.get(procedureId);
                        // When the procedure is still alive, the image and EXIF data go straight
                        // into it and the result is RESULT_OK with no data.
                        if (procedureRef != null && procedureRef.get() != null) {
                            // 最优异步实施
                            ImageProcessProcedure procedure = procedureRef.get();
                            procedure.accept(image, mtExifManager);
                            procedure.appendImageProcessedState(8);

                            ActivityBuffing.this.setResult(RESULT_OK);

                            // 处理第一步性能统计
                            ImageProcessMonitor.Companion.getInstance().recordAction("磨皮", null, null, procedure);
                        } else {
                            // 稍微延时方案
                            BitmapCache.weakProcedureCache.remove(procedureId);
                            // Otherwise a stale map entry is removed, and only a launch that
                            // supplied an original cache path gets a result. The image is written
                            // to a new cache file with merged EXIF data and returned as an extra.
                            if (getIntent().getStringExtra("extra_cache_path_as_original") != null) {
                                // 备份数据
                                String cachePath = FileConstants.PROCESS_CACHE_DIR + File.separator + "美容-磨皮_" + ImageState.PROCESSED.name();
                                CacheIndex index = CacheIndex.createDelegated(cachePath);
                                index.setExifComment(MTExifUserCommentManager.parseExifInfoFromManager(exifComment, mtExifManager));
                                index.cache(image);
                                index.appendProcessedState(8);
                                Intent intent = new Intent();

                                // 代理备份输出数据
                                intent.putExtra("extra_cache_path_as_process_result", index);
                                ActivityBuffing.this.setResult(RESULT_OK, intent);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The dialog closes and the activity finishes whether or not the save
                        // threw; processing is cleared last.
                        dismissDialog();
                        ActivityBuffing.this.finish();
                        processing = false;
                    }
                }
            }.show();
        } else {
            cancelAndFinish();
        }
    }


    /**
     * Undoes the last controller step using the cache manager, drops the matching analytics entry
     * and refreshes the buttons.
     */
    private void undoEdit() {
        processor.undoWithCallback(imageProcessor);
        analytics.pop();
        updateButtons();
    }

    private void showManualTip() {
        if (!tipShown) {
            showCenterToast(getString(R.string.meitu_smooth__buffing_manual_tips));
            tipShown = true;
        }
    }

    /**
     * Records a strength value, or -1 for a stroke, on the analytics stack; nothing is sent until
     * the stack is flushed.
     */
    private void reportIntensity(int progress) {
        analytics.push(progress);
    }

    /**
     * Sorts the session into a usage mode. Brushing plus a saved auto state counts as mixed,
     * either one alone counts as that mode, and an edit without either flag counts as auto-only.
     * No edit or adjustment at all counts as unused.
     */
    private void reportUsage() {
        HashMap<String, String> params = new HashMap<>(8);
        if (processor.isEdited() || processor.isAdjusted()) {
            if (scrawled && autoApplied) {
                params.put("使用模式", "手动加自动");
            } else if (!scrawled && autoApplied) {
                params.put("使用模式", "纯自动");
            } else if (scrawled) {
                params.put("使用模式", "纯手动");
            } else if (processor.isEdited()) {
                params.put("使用模式", "纯自动");
            } else {
                params.put("使用模式", "都不用");
            }
        } else {
            params.put("使用模式", "都不用");
        }
        // The slider value and whether the beauty file is available are reported alongside the
        // mode.
        if (intensitySeekBar != null) {
            params.put("滑竿值", String.valueOf(intensitySeekBar.getProgress()));
        }
        boolean isBeautyFileUsable = BeautyFileManager.getInstance().isAvailable();
        params.put("美颜档案", isBeautyFileUsable ? "开" : "关");
        EventReporter.onEvent("mr_smoothyes", params);
    }

    /**
     * Undo is enabled only in manual mode when the controller can step back; compare is enabled
     * once the image differs from the original.
     */
    private void updateButtons() {
        findViewById(R.id.btn_undo).setEnabled(OperateMode.MANUAL == mode && processor.canUndo());
        findViewById(R.id.pic_contrast).setEnabled(processor.isEdited() || processor.isAdjusted());
    }

    /**
     * Uses the same lookup as loadSourceBitmap: the live procedure's last EXIF comment if the weak
     * reference still holds one, otherwise the intent's original EXIF extra.
     */
    private String getSourceExifComment() {
        String procedureId = getIntent().getStringExtra("extra_process_source_procedure_id");
        WeakReference<ImageProcessProcedure> procedureRef = BitmapCache.weakProcedureCache.get(procedureId);
        if (procedureRef != null && procedureRef.get() != null) {
            return procedureRef.get().getLastProcessedImageExifComment();
        } else {
            BitmapCache.weakProcedureCache.remove(procedureId);
            return getIntent().getStringExtra("extra_exif_comment_as_original");
        }
    }

    /**
     * Returns the live procedure's processed image, or loads the image from the intent's original
     * cache path. It returns null when neither is present, and loadInitialState then finishes.
     */
    private NativeBitmap loadSourceBitmap() {
        String procedureId = getIntent().getStringExtra("extra_process_source_procedure_id");
        WeakReference<ImageProcessProcedure> procedureRef = BitmapCache.weakProcedureCache.get(procedureId);
        if (procedureRef != null && procedureRef.get() != null) {
            return procedureRef.get().mProcessPipeline.processed();
        } else {
            BitmapCache.weakProcedureCache.remove(procedureId);
            String cachePath = getIntent().getStringExtra("extra_cache_path_as_original");
            if (cachePath != null) {
                CacheIndex index = CacheIndex.create(cachePath);
                return index.loadNativeBitmap();
            }
        }
        return null;
    }

    /**
     * Used on a GL error so the caller still receives the last cached render.
     */
    private void finishWithRecovery() {
        saveRecoveryResult();
        finish();
    }

    /**
     * Returns an intent carrying the cached index under the plan-B extra, and sets it as an OK
     * result, only when a cached bitmap exists. Otherwise it returns null and leaves the result
     * unchanged.
     */
    protected Intent saveRecoveryResult() {
        if (imageProcessor != null) {
            CacheIndex result = imageProcessor.getCacheIndex();
            if (result != null && result.isCached()) {
                result.turnToDelegated();
                PugLog.recordLevel1(TAG, "## commit recover: " + result.getCachePath());
                Intent intent = new Intent();

                // 代理备份输出数据
                intent.putExtra("extra_cache_path_as_process_plan_b", result);
                setResult(RESULT_OK, intent);
                return intent;
            }
        }
        return null;
    }


    /**
     * Passes the source to the controller. When rendering is ready, the 2D fit matrix for the
     * image is copied into the GL projection's scale and translation.
     */
    private void applyPreviewBitmap(NativeBitmap sourceBitmap) {
        processor.setSourceBitmap(sourceBitmap, new GLRenderer.RenderListener() {
            @Override
            public void onRenderReady() {

                Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(glSurfaceView.getWidth(),
                        glSurfaceView.getHeight(),
                        imageWidth,
                        imageHeight);
                if (matrix != null) {
                    float scale = ImageMatrixHelper.getInstance().getScale();
                    float[] matrix9 = new float[9];
                    matrix.getValues(matrix9);
                    // For each axis the offset is converted from pixels to normalised device
                    // units: pixel difference × 2 / view size, with Y negated because GL's Y axis
                    // points up. A view 1080×1920 and image 1000×1000 with fit scale 1.08 and
                    // MTRANS_Y 420 gives absTranY 420 and tranY 0.
                    float absTranX = Math.abs((imageWidth * matrix9[Matrix.MSCALE_X] - glSurfaceView.getWidth()) / 2);
                    float tranX = absTranX - Math.abs(matrix9[Matrix.MTRANS_X]);
                    tranX *= 2;
                    tranX /= glSurfaceView.getWidth();


                    float absTranY = Math.abs((imageHeight * matrix9[Matrix.MSCALE_Y] - glSurfaceView.getHeight()) / 2);
                    float tranY = absTranY - Math.abs(matrix9[Matrix.MTRANS_Y]);
                    tranY *= 2;
                    tranY /= glSurfaceView.getHeight();
                    tranY = -tranY;

                    float[] projectionMatrix = glSurfaceView.getProjectionMatrix();
                    PugLog.recordLevel1("tranX", tranX + "");
                    // Scale is divided by the helper's base scale so that the projection holds the
                    // scale relative to it.
                    Matrix4Util.setScaleX(projectionMatrix, matrix9[Matrix.MSCALE_X] / scale);
                    Matrix4Util.setScaleY(projectionMatrix, matrix9[Matrix.MSCALE_Y] / scale);
                    Matrix4Util.setTranslateX(projectionMatrix, tranX);
                    Matrix4Util.setTranslateY(projectionMatrix, tranY);

                    glSurfaceView.syncProjectionMatrix();
                    // Stores the post-fit scale that onCanvasTouch compares against to spot a
                    // zoom.
                    lastScale = glSurfaceView.getScale();
                }
            }

            @Override
            public void onRenderStart() {
            }

            @Override
            public void onRenderEnd() {
            }
        });
    }

    /**
     * Press shows the original image, and release or cancel restores the processed one. Returning
     * true consumes the whole gesture.
     */
    private boolean onContrastTouch(View v, MotionEvent motionEvent) {
        v.performClick();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                processor.restoreOriginal();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                processor.restoreNative();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Feeds the long-press detector. When the finger lifts in auto mode, the compare state that
     * onLongPress may have set is undone. Returning false lets the GL listener go on handling pan,
     * zoom and brushing.
     */
    private boolean onCanvasTouch(GestureDetector gestureDetector, View v, MotionEvent motionEvent) {
        v.performClick();

        gestureDetector.onTouchEvent(motionEvent);

        if ((motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL
                || motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
                && mode == OperateMode.AUTO) {
            if (contrastView != null) {
                contrastView.setPressed(false);
            }
            processor.restoreNative();
        }
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (adHelper != null) {
                // Only a scale change larger than 0.01 hides the ad, so a plain pan leaves it
                // visible.
                if (Math.abs(glSurfaceView.getScale() - lastScale) > 0.01f) {
                    adHelper.hideAd();
                }
            }
        }
        return false;
    }

    /**
     * Shows the tip anchored at the horizontal centre of the level button for 3000 ms.
     */
    private static void showTipAt(ChangeLevelTipsHelper tips, View currentLevel) {
        tips.show(currentLevel, currentLevel.getWidth() / 2, 3000);
    }

    /**
     * Starting strength rules: an empty comment keeps 50. An image smoothed once with stored value
     * 0.4 gives 30, with 0.7 gives 10, and one smoothed twice gives 10. Without a stored value, or
     * without the old-beauty mark, a matched beauty file with status "1" and value 0.6 gives 60.
     */
    private void loadInitialState() {
        if (!TextUtils.isEmpty(exifComment = getSourceExifComment())) {
            MTExifUserCommentManager manager = MTExifUserCommentManager.readExifUserCommentInfoFromJson(exifComment);
            if (manager != null) {
                if (manager.getIsOldBeauty()) {
                    List<Float> old = manager.getOldBeautyValue();
                    if (manager.getOldBeautyCount() <= 1) {
                        if (old == null || old.isEmpty()) {
                            BeautyFileBean beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
                            if (BeautyFileManager.getInstance().isFaceMatched()
                                    && beautyFileBean != null
                                    && "1".equals(beautyFileBean.getStatus())) {
                                intensity = (int) (Float.parseFloat(beautyFileBean.getBeauty_value()) * 100);
                            }
                        } else {
                            if (old.get(0) <= 0.5f) {
                                intensity = 30; //低 回显30层的磨皮值
                            } else {
                                intensity = 10; //默认 回显10层的磨皮值
                            }
                        }
                    } else {
                        intensity = 10; //默认 回显10层的磨皮值
                    }
                } else {
                    BeautyFileBean beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
                    if (BeautyFileManager.getInstance().isFaceMatched()
                            && beautyFileBean != null
                            && "1".equals(beautyFileBean.getStatus())) {
                        intensity = (int) (Float.parseFloat(beautyFileBean.getBeauty_value()) * 100);
                    }
                }
            }
        }

        // Sets the slider before loading; fromUser is false, so this does not render.
        intensitySeekBar.setProgress(intensity);

        NativeBitmap sourceBitmap = loadSourceBitmap();

        // The real size is stored before the background fit runs, so onRenderReady never sees the
        // defaults of 1.
        if (sourceBitmap != null) {
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();

            // The source is handed to the controller on a background thread while the dialog task
            // starts the chosen mode.
            BackgroundExecutor.execute(() -> applyPreviewBitmap(sourceBitmap));

            new MtprogressDialog(this, false) {
                @Override
                public void runTask() {
                    long startTime = SystemClock.currentThreadTimeMillis();
                    reportIntensity(intensity);
                    // The intensity is converted to a 0 to 1 fraction, so 50 becomes 0.5.
                    processor.startMode(mode, intensity * 1.0f / 100);
                    PugLog.recordLevel1(TAG, "load data time :" + (SystemClock.currentThreadTimeMillis() - startTime));
                    runOnUiThread(this::onLoadDone);
                }

                // After loading, the buttons refresh on the UI thread and the first render is
                // queued to the recovery cache in the background.
                private void onLoadDone() {
                    updateButtons();
                    BackgroundExecutor.execute(this::cacheRenderedPreview);
                }

                private void cacheRenderedPreview() {
                    imageProcessor.queueCache(processor.getRenderedBitmap(), true);
                }

            }.show();
        } else {
            PugLog.recordLevel4(TAG, "fail to load preview bitmap");
            finish();
        }
    }

    /**
     * Sends and clears the stacked strength records when a save begins.
     */
    private void startStatistics() {
        analytics.flush();
    }


    /**
     * Shows the level tip only while ChangeLevelTipsHelper allows it, and marks it shown once it
     * appears. The show is posted 250 ms later and uses the anchor's width at that moment.
     */
    private void showLevelHint() {
        if (ChangeLevelTipsHelper.shouldShowTips()) {
            ChangeLevelTipsHelper tips = new ChangeLevelTipsHelper(this);
            tips.setListener(new ChangeLevelTipsHelper.ChangeLevelTipsListener() {
                @Override
                public void onShow() {
                    PugLog.recordLevel1(TAG, "onShow");
                    ChangeLevelTipsHelper.markTipsShown();
                }

                @Override
                public void onDismiss() {
                    PugLog.recordLevel1(TAG, "onDismiss");
                }
            });
            final View currentLevel = findViewById(R.id.current_level_ll);
            if (currentLevel != null) {
                currentLevel.postDelayed(() -> showTipAt(tips, currentLevel), 250L);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_ok) {
            confirmAndSave();
            EventBus.getDefault().post(new TimeEvent(211L));
        } else if (id == R.id.btn_cancel) {
            cancelAndFinish();
            EventReporter.onEvent("mr_smoothno");
        } else if (id == R.id.btn_help) {
            openHelp();
        } else if (id == R.id.btn_undo) {
            undoEdit();
        } else if (id == R.id.current_level_ll) {
            // Cycles through the levels, so level 2 becomes (2 + 1) % 3 = 0.
            level = (level + 1) % levelValues.length;

            EventReporter.onEvent("mr_smoothchoose", "强度", level == 0 ? "轻度" : level == 1 ? "中度" : "重度");

            updateLevelView(false);
        }
    }

    /**
     * Maps brush-size picker input to applyStrength: discrete positions are divided by 4, while
     * scroll values are passed through as they are.
     */
    private class ThumbPenListener implements ChooseThumbView.PositionChangeListener {

        @Override
        public void onPositionSelected(int position) {
            PugLog.recordLevel1(TAG, "onClick: " + position);
            applyStrength(position / 4.0f);

            upShowView.show();
        }

        @Override
        public void onPositionScrolled(float value) {
            PugLog.recordLevel1(TAG, "onMoveValue: " + value);
            applyStrength(value);
            upShowView.show();
        }

        @Override
        public void onStop() {
            // Keeps the size preview visible for 100 ms after the picker stops.
            upShowView.postDelayed(this::hidePreview, 100);
        }

        private void hidePreview() {
            upShowView.hide();

        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views and the controller must exist before updateLevelView and
        // loadInitialState dereference them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.meitu_smooth__activity_beauty_buffing);
        ButtonLayoutHelper.applyFullLayout(getWindow().getDecorView());
        findViewById(R.id.btn_undo).setEnabled(false);
        findViewById(R.id.pic_contrast).setEnabled(false);

        intensitySeekBar = findViewById(R.id.seekbar_intensity);
        intensitySeekBar.setOnSeekBarChangeListener(seekBarListener);

        manualLayout = findViewById(R.id.layout_manual);
        autoLayout = findViewById(R.id.layout_auto);

        levelIcon = findViewById(R.id.current_level_iv);
        levelText = findViewById(R.id.current_level_tv);
        findViewById(R.id.current_level_ll).setOnClickListener(this);
        findViewById(R.id.current_level_ll).setVisibility(View.VISIBLE);

        findViewById(R.id.btn_help).setOnClickListener(this);
        findViewById(R.id.btn_undo).setOnClickListener(this);

        contrastView = findViewById(R.id.pic_contrast);
        contrastView.setOnTouchListener(ActivityBuffing.this::onContrastTouch);

        ChooseThumbView paintSeekBar = findViewById(R.id.sb_penSize);
        paintSeekBar.setPosition(2);
        paintSeekBar.setOnCheckedPositionListener(new ThumbPenListener());

        // The slider popup is built only once, with its size and offset taken from
        // BeautySeekBarUtils.
        if (tipPopup == null) {
            View contentText = View.inflate(this, R.layout.seekbar_tip_content, null);
            tipText =  contentText.findViewById(R.id.pop_text);
            tipPopup = new SecurePopupWindow(contentText, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }

        MagnifierFrameView magnifierFrameView = findViewById(R.id.magnifier_frame_view);

        glSurfaceView = findViewById(R.id.img_photo);
        upShowView = findViewById(R.id.up_show_view);
        processor = new SkinBeautyController();
        processor.initView(this, glSurfaceView, upShowView, magnifierFrameView, scrawlListener);
        imageProcessor = new ImageCacheManager(FileConstants.RECOVERY_CACHE_DIR);

        // Restores the last confirmed level; 1 is the middle entry of levelValues.
        level = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "key_smooth_last_select_level", 1);

        updateLevelView(true);

        // Double tap, a 50× zoom limit and the long-press compare gesture are set up only when the
        // controller exposes a GL listener.
        MTGLBaseListener listener = processor.getListener();
        if (listener != null) {
            listener.enableDoubleTap();
            listener.setMaxScale(50);
            GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);
                    // In auto mode, a long press on the canvas shows the original image until
                    // onCanvasTouch sees the finger lift.
                    if (mode == OperateMode.AUTO) {
                        if (contrastView != null) {
                            contrastView.setPressed(true);
                        }
                        processor.restoreOriginal();
                    }
                }
            });

            listener.setExternalTouchListener((v, event) -> onCanvasTouch(gestureDetector, v, event));
        }
        RadioGroup radioGroup = findViewById(R.id.radiogroup);
        // radio_one is checked before the listener is attached, so the initial check does not run
        // radioListener.
        radioGroup.check(R.id.radio_one);
        radioGroup.setOnCheckedChangeListener(radioListener);

        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        // Loading starts only after every view and listener that it and its callbacks touch is in
        // place.
        loadInitialState();

        adHelper = BeautyModularAdHelper.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imageProcessor != null) {
            imageProcessor.releaseAll();
        }
        if (processor != null) {
            processor.reset();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled exactly like the cancel button and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventReporter.onEvent("mr_smoothno");
            cancelAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Matrix savedMatrix = new Matrix();

        ImageMatrixHelper.getInstance().computeFitMatrixFromValues(savedMatrix,
                glSurfaceView.getProjectionMatrix(),
                glSurfaceView.getWidth(),
                glSurfaceView.getHeight(),
                imageWidth,
                imageHeight).setMatrix(savedMatrix);

    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }
}

/*
 * Runs a one-tap beautify screen: the image is shown on a GL surface, and the user picks an effect
 * from a horizontal list, a strength level from a radio group and an intensity from a seek bar.
 * Startup goes through onCreate, which loads the gender-specific parameter dictionaries and builds
 * the views, and then through setProcessedImage. setProcessedImage reads the first face's gender,
 * picks defaults, builds an optional face mask and starts processAsync(1). processAsync runs spot
 * removal (cached in a pipeline stash), bright eyes, dark-circle removal and contrast inside a
 * progress dialog task, then hands the result to the BeautyEffect engine and sets surfaceReady;
 * the render callback hides the before-image once the next frame is drawn. Level changes rerun
 * processAsync(3), while effect and slider changes only reconfigure the engine; confirming pulls
 * the rendered bitmap back from the surface, appends it with an EXIF user comment and commits it.
 */
package com.renvozo.meitupic.modularbeautify;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.processor.FaceFeatureProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.effect.MTAutoBeautifySurfaceView;
import com.renvozo.event.TimeEvent;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;

import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.codingUtil.Matrix4Util;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.framework.pushagent.widget.OperateAdDialog;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.meltenor.module.ModulePaths;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.BitmapRecycler;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.util.FaceDataManager;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.view.MultiFaceView;
import com.mt.mtxx.mtxx.beauty.BeautyModularAdHelper;
import app.bridge.ModuleBridge;
import config.ConfigStore;
import constants.FileConstants;
import events.EventDispatcher;
import app.bitmap.BitmapUtil;
import app.callback5.ValueListener;
import recycler.RecyclerViewUtils;
import beauty.render.BeautyEffect;
import app.stats.MergeStatItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 一键美颜界面
 */
public class SmartBeautifyActivity extends MTImageProcessActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        RadioGroup.OnCheckedChangeListener, OperateAdDialog.OperateAdEventCallback, MTAutoBeautifySurfaceView.TouchBitmapListener {

    private static final String TIP = "SmartBeautifyActivity";
    /**
     * Assigned in initLevelAndFilters before the adapter is attached; FilterAdapter looks up
     * thumbnail drawables through it, so it must be set before any item binds.
     */
    private Resources resources;
    /**
     * 滤镜适配
     */
    private FilterAdapter filterAdapter;
    private RadioGroup levelRadioGroup;
    private SeekBar intensitySeekBar;
    /**
     * Tip popup that shows the slider value while the user drags; it is created once in initViews
     * and dismissed when tracking stops.
     */
    private PopupWindow previewPopup;
    private TextView popupText;
    private View contrastButton;
    /**
     * Index into filterList of the chosen effect; it is -1 until initLevelAndFilters calls
     * selectFilter(0), and processAsync reads filterList at this index.
     */
    private int selectedPosition = -1;
    /**
     * filterIndex of the chosen item, not its list position; confirmAndProcess reports it and
     * applyConfiguration compares it against specific ids.
     */
    private int selectedEffectId = 0;
    /**
     * Before-image: the cached BitmapCache image when that is valid, otherwise the processed image
     * taken in setProcessedImage; it feeds the comparison view and the native copy used for the
     * face mask.
     */
    private Bitmap originalBitmap = null;
    /**
     * Native copy of originalBitmap made in setProcessedImage for applyFaceMask; the previous copy
     * is recycled before each new one, and the last one in onDestroy.
     */
    private NativeBitmap sourceNativeBitmap = null;
    private Bitmap previewBitmap = null;
    private MTAutoBeautifySurfaceView surfaceView = null;
    private RecyclerView effectRecyclerView = null;
    /**
     * Guards against finishing twice and against starting new work: cancelAndFinish and
     * confirmAndProcess set it, and it is cleared when a processAsync task ends or a save task
     * completes; thumbnail taps are ignored while it is true.
     */
    private boolean finishing = false;
    private ArrayList<FilterItem> filterList = null;
    /**
     * Step parameters keyed by step name; applyBrightEyes, applyContrastAndBlackEye and
     * processAsync pass sub-dictionaries of it to the pipeline.
     */
    private MteDict effectDict;
    /**
     * Per-gender strength tables; maleFace picks which one every strength getter reads, so
     * maleFace must be final before any of the getters run.
     */
    private MteDict maleEffectParams;
    private MteDict femaleEffectParams;
    /**
     * Render-side effect engine built on surfaceView in initViews; it holds the source image, face
     * data, AR configuration, filter and strength settings, and redraws on request.
     */
    private BeautyEffect beautifyEngine;
    /**
     * Defaults to general; it can be restored from saved state, lowered for already-smoothed
     * images, reset by gender in updateFromFaceData, or set from typeId.
     */
    private CosmeticLevel cosmeticLevel = CosmeticLevel.LEVEL_GENERAL;
    /**
     * True when the before-image came from BitmapCache; in that case setProcessedImage keeps it
     * instead of using the processed image.
     */
    private boolean hasOriginalPreview = false;
    /**
     * 处理结果已交给渲染器，首帧绘制后隐藏预览图
     */
    private volatile boolean surfaceReady = false;
    /**
     * Non-null while a processing or saving dialog task runs; onCheckedChanged uses this to refuse
     * level changes in the meantime.
     */
    private MtprogressDialog progressDialog8;
    private MultiFaceView previewView;
    /**
     * One-shot latch counted down by runPipelineAndComment, on which runPipelineSync waits for the
     * surface bitmap callback; it starts at one and is never replaced.
     */
    private CountDownLatch pipelineLatch = new CountDownLatch(1);
    /**
     * Stays true until the first frame drawn after surfaceReady is set; while it is true,
     * confirmAndProcess closes the screen without saving.
     */
    private volatile boolean pendingFirstRender = true;
    /**
     * Gender of the first detected face, set in updateFromFaceData; it stays false when no face is
     * found.
     */
    private boolean maleFace = false;
    // 是否按人脸性别使用默认等级
    private boolean useDefaultLevel = true;
    /**
     * Cleared when the EXIF comment shows a filter was applied before; while it is true,
     * updateFromFaceData overwrites every item's intensity with gender-based defaults.
     */
    private boolean useDefaultIntensity = true;
    /**
     * Size of the before-image in pixels; every fit-matrix calculation uses it, so it must be set
     * before the surface or the comparison view is fitted.
     */
    private int imageWidth;
    private int imageHeight;
    // 素材包
    private BeautyFileBean beautyFileBean;
    //人脸mask 纹理
    private NativeBitmap faceMask = null;

    // 一键美颜广告
    private BeautyModularAdHelper adHelper;

    /**
     * Renderer callbacks: when the surface is created, the GL image is refitted and the
     * before-image matrix is synced; on each frame, the callback checks whether the before-image
     * can now be hidden.
     */
    private MTRenderer.RenderComplete renderCallback = new MTRenderer.RenderComplete() {
        @Override
        public void onSurfaceCreated() {
            PugLog.recordLevel1("PictureData", "render ## surface created");
            // The surface's change matrix is written first, then the preview-matrix update that
            // reads it is queued through securelyRunOnUiThread.
            fitImageToView(surfaceView.getWidth(), surfaceView.getHeight());
            securelyRunOnUiThread(this::updateMatrixAfterRender);
        }

        @Override
        public void onDrawFrame() {
            PugLog.recordLevel1("PictureData", "render ## onDrawFrame");
            // Only the first frame after processAsync sets surfaceReady hides the before-image, so
            // it stays on screen until processed content has actually been drawn; later frames do
            // nothing here.
            if (surfaceReady && pendingFirstRender) {
                pendingFirstRender = false;
                // View.post runs the visibility change on the UI thread.
                surfaceView.post(this::hidePreview);
            }
        }

        @Override
        public void onSurfaceDestroyed() {
            PugLog.recordLevel1("PictureData", "render ## surface destroyed");
        }

        private void hidePreview() {
            previewView.setVisibility(View.GONE);
        }

        private void updateMatrixAfterRender() {
            updatePreviewMatrix(surfaceView.getWidth(), surfaceView.getHeight());
        }
    };

    private ThumbClickListener thumbClickListener = new ThumbClickListener();

    /**
     * Idempotent finish: the first call sets finishing and calls finish(), and every later call
     * returns at once.
     */
    private void cancelAndFinish() {
        if (finishing) {
            return;
        }
        finishing = true;
        finish();
    }

    /**
     * Returns the shaping multiplier for a level from the current gender's dictionary, read under
     * the low, medium or high key; any other level uses the medium key. Every other strength in
     * this class is multiplied by this value.
     */
    private float getLevelStrength(CosmeticLevel level) {
        switch (level) {
            case LEVEL_SLIGHT:
                return (maleFace ? maleEffectParams : femaleEffectParams).floatValueForKey("低-美型");
            case LEVEL_EXTREME:
                return (maleFace ? maleEffectParams : femaleEffectParams).floatValueForKey("高-美型");
            case LEVEL_GENERAL:
            default:
                return (maleFace ? maleEffectParams : femaleEffectParams).floatValueForKey("中-美型");
        }
    }

    /**
     * Turns a bracketed comma list into floats by removing every '[' and ']' and splitting on
     * commas, e.g. "[1.0,0.5]" gives {1.0f, 0.5f}. An empty list such as "[]" leaves one empty
     * piece, which Float.parseFloat rejects with NumberFormatException; a null argument throws
     * NullPointerException.
     */
    public float[] parseFloatArray(String faceCoefficient) {
        String a = faceCoefficient.replace("[", "");
        String b = a.replace("]", "");
        String[] strings = b.split(",");
        float[] floats = new float[strings.length];
        for (int i = 0; i < strings.length; i++) {
            floats[i] = Float.parseFloat(strings[i]);
        }
        return floats;
    }


    /**
     * 套装化妆脸型处理
     */
    private void applyFaceMask(final NativeBitmap sourceBitmap) {
        //获取素材包
        beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();

        // Works on a copy of the package mask, and only when the face matched, the package status
        // is "1" and the mask is valid; the package's own bitmap is therefore never handed to the
        // processor or recycled here.
        NativeBitmap maskNativeBitmap = null;
        if (BeautyFileManager.getInstance().isFaceMatched() && beautyFileBean != null && "1".equals(beautyFileBean.getStatus()) && com.renvozo.image_process.BitmapUtil.isValid(beautyFileBean.getMaskNativeBitmap())) {
            maskNativeBitmap = beautyFileBean.getMaskNativeBitmap().copy();
        }
        if (maskNativeBitmap == null) {
            return;
        }

        // The coefficients arrive from the package as a bracketed string; see parseFloatArray.
        float[] face_coefficient = parseFloatArray(beautyFileBean.getFace_coefficient());

        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();

        // Without face data the copy is recycled and faceMask keeps whatever value it had before.
        if (faceData == null) {
            com.renvozo.image_process.BitmapUtil.recycleBitmap(maskNativeBitmap);
            return;
        }

        EffectFaceData effectFaceData = FaceUtil.toEffectFaceData(faceData);

        String fileName = ModulePaths.rootPath + File.separator + "3DFaceModels";
        // Only the first detected face shapes the mask.
        MTFaceFeature mtFaceFeature = faceData.getFaceFeautures().get(0);

        List<PointF> facefeatures = Arrays.asList(mtFaceFeature.facePoints);
        // The processor combines the mask with the before-image, the coefficients and the face's
        // points and bounds, and loads its models from the 3DFaceModels folder under the module
        // root and from the app assets.
        faceMask = FaceFeatureProcessor.processUserFaceFeatureMaskWithJudge(maskNativeBitmap, sourceBitmap,
                face_coefficient, effectFaceData,
                0, new ArrayList<>(facefeatures), mtFaceFeature.faceBounds,
                fileName, "model/mtskin", BaseApplication.getApplication().getAssets());
        // The processor may return the copy itself, so the copy is recycled only when a different
        // bitmap comes back; this keeps faceMask from pointing at a recycled bitmap.
        if (faceMask != maskNativeBitmap) {
            com.renvozo.image_process.BitmapUtil.recycleBitmap(maskNativeBitmap);
        }
    }

    /**
     * Each skin strength is scaled by the level multiplier and sent to the engine as a whole
     * percentage. For example, a smoothing value of 0.5 with a multiplier of 0.8 gives 0.4 and
     * setSkinAlpha(40); the int cast truncates, so 0.399 becomes 39. The filter intensity set here
     * is the multiplier alone, and applyIntensity replaces it whenever the slider moves.
     */
    public void applyBeautyParams() {
        float snowAlpha = getSmoothStrength();
        float whitenStrength = getWhitenStrength();
        float blurStrength = getSharpenStrength();
        float levelStrength = getLevelStrength(cosmeticLevel);

        snowAlpha *= levelStrength;
        whitenStrength *= levelStrength;
        blurStrength *= levelStrength;

        beautifyEngine.setSkinAlpha((int) (snowAlpha * 100));
        beautifyEngine.setWhitenLevel((int) (whitenStrength * 100));
        beautifyEngine.setSmoothLevel((int) (blurStrength * 100));
        beautifyEngine.setFilterIntensity((int) (levelStrength * 100));
    }

    /**
     * Adds the bright-eye step with the gender's bright-eye strength times the level multiplier;
     * it does nothing when the pipeline or the step dictionary is missing.
     */
    public void applyBrightEyes(ImageProcessPipeline pipeline) {
        if (pipeline == null || effectDict == null) {
            return;
        }
        float levelStrength = getLevelStrength(cosmeticLevel);
        float brightStrength = (maleFace ? maleEffectParams : femaleEffectParams).floatValueForKey("亮眼程度");
        brightStrength *= levelStrength;
        pipeline.pipeline_autoBrightEye(effectDict.dictForKey("亮眼"), brightStrength);
    }

    /**
     * Adds dark-circle removal and then contrast, both scaled by the level multiplier; the call
     * order here is the order the two steps are added to the pipeline.
     */
    public void applyContrastAndBlackEye(ImageProcessPipeline pipeline) {
        if (pipeline == null || effectDict == null) {
            return;
        }
        float levelStrength = getLevelStrength(cosmeticLevel);
        float blackEyeStrength = getDarkCircleStrength();
        float contrastStrength = (maleFace ? maleEffectParams : femaleEffectParams).floatValueForKey("对比度程度");

        blackEyeStrength *= levelStrength;
        contrastStrength *= levelStrength;
        pipeline.pipeline_autoRemoveBlackEye(effectDict.dictForKey("祛黑眼圈"), blackEyeStrength);
        pipeline.pipeline_autoContrast(contrastStrength);
    }

    /**
     * These four getters return the unscaled strength for the current gender; callers apply the
     * level multiplier themselves.
     */
    private float getDarkCircleStrength() {
        return (maleFace ? maleEffectParams : femaleEffectParams).floatValueForKey("祛黑眼圈程度");
    }

    private float getSharpenStrength() {
        return (maleFace ? maleEffectParams : femaleEffectParams).floatValueForKey("锐化程度");
    }

    private float getSmoothStrength() {
        return (maleFace ? maleEffectParams : femaleEffectParams).floatValueForKey("磨皮程度");
    }

    private float getWhitenStrength() {
        return (maleFace ? maleEffectParams : femaleEffectParams).floatValueForKey("美白程度");
    }

    /**
     * Reports the chosen effect, level, slider value and first-face gender. It then either closes
     * at once, when nothing processed has been drawn yet, or saves inside a progress dialog task
     * that always finishes the activity.
     */
    private void confirmAndProcess() {
        if (finishing) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();

        ModuleBridge.appsFlyerStatistics(this, "mr_retouchyes");

        // Falls back to 100 when the slider is missing.
        int smoothVal = intensitySeekBar == null ? 100 : intensitySeekBar.getProgress();

        HashMap<String, String> map = new HashMap<>();
        map.put("滑竿值", smoothVal + "");
        map.put("一键美颜效果", selectedEffectId + "");

        // The stat value is the effect id, the level label and the slider value joined by
        // backspace characters, e.g. id 1250 at the general level with slider 80 gives
        // "1250\b中\b80".
        stringBuilder.append(selectedEffectId).append("\b");
        switch (cosmeticLevel) {
            case LEVEL_SLIGHT:
                map.put("一键美颜程度", "低");
                stringBuilder.append("低");
                break;
            case LEVEL_GENERAL:
                map.put("一键美颜程度", "中");
                stringBuilder.append("中");
                break;
            case LEVEL_EXTREME:
                map.put("一键美颜程度", "高");
                stringBuilder.append("高");
                break;
            default:
                break;
        }
        stringBuilder.append("\b").append(smoothVal);

        new MergeStatItem("03016", stringBuilder.toString()).report();

        // 性别分类
        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        String genderValue = "未知";

        if (faceData != null) {
            List<MTFaceFeature> mtFaceFeautures = faceData.getFaceFeautures();
            if (mtFaceFeautures != null && mtFaceFeautures.size() != 0) {
                MTFaceFeature mtFaceFeature = mtFaceFeautures.get(0);
                FaceUtil.MTGender gender = FaceUtil.getGender(mtFaceFeature);
                // Any gender other than MALE gets the female label; with no face the unknown label
                // stays.
                genderValue = (FaceUtil.MTGender.MALE == gender) ? "男" : "女";
            }
        }

        map.put("分类", genderValue);

        EventReporter.onEvent("mr_retouchyes", map);

        // No frame has been drawn since processing finished, so there is no rendered result to
        // save and the screen just closes.
        if (pendingFirstRender) {
            cancelAndFinish();
            return;
        }

        // Set before the dialog opens so that thumbnail taps and a second confirm are ignored
        // while saving.
        finishing = true;
        progressDialog8 = new MtprogressDialog(SmartBeautifyActivity.this, false) {
            @Override
            public void runTask() {
                try {
                    // Blocks until the surface bitmap has been appended to the pipeline and
                    // commented.
                    runPipelineSync();

                    // The state flag is added after the new image is in the pipeline and before
                    // commitResult reads it.
                    processProcedure.appendImageProcessedState(64);

                    commitResult(null);
                } catch (Exception e) {
                    PugLog.recordThrowable(TIP, e);
                } finally {
                    // The finally block runs even when saving threw, so the action is always
                    // recorded and the activity always closes.
                    ImageProcessMonitor.Companion.getInstance().recordAction("一键美颜", selectedEffectId + "", null, processProcedure);
                    progressDialog8.dismissDialog();
                    progressDialog8 = null;
                    finish();
                    finishing = false;
                }
            }
        };
        progressDialog8.show();
    }

    /**
     * Asks the surface for its current rendered bitmap, then waits on pipelineLatch until the
     * callback has run runPipelineAndComment. An interrupt ends the wait early and only prints the
     * stack trace. The latch counts down once, so a second call in the same activity does not
     * wait.
     */
    public void runPipelineSync() {
        surfaceView.getNativeBitmap((bitmap) -> runPipelineAndComment(bitmap));
        try {
            pipelineLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the AR configuration for the face's gender and, only for female faces with effect id
     * 1277 or 1278, that effect's makeup material; every other case clears the material, so
     * switching effects removes it.
     */
    private void applyConfiguration() {
        String configuration = maleFace ? "auto_beautify_male_configuration.plist" : "auto_beautify_female_configuration.plist";
        beautifyEngine.scheduleArConfig(configuration);
        if (!maleFace && 
                (selectedEffectId == 1277 || selectedEffectId == 1278)) {

            String filterConfig = "AutoBeautifyFilter/" + selectedEffectId + "/makeup/configuration.plist";
            beautifyEngine.setArMaterial(filterConfig);
        } else {
            beautifyEngine.setArMaterial(null);
        }
    }

    /**
     * Runs in the surface's bitmap callback: it returns the pipeline to the processed state,
     * appends the rendered bitmap with the current EXIF comment, and then records what was applied
     * in a new user comment.
     */
    private void runPipelineAndComment(NativeBitmap input) {
        ImageProcessPipeline pipeline = processProcedure.mProcessPipeline;
        pipeline.pipeline_to_state(ImageState.PROCESSED);

        pipeline.pipeline_append(ImageState.PROCESSED, input, null, null, getExifComment());

        float levelStrength = getLevelStrength(cosmeticLevel);
        float snowStrength = getSmoothStrength();
        float blackEyeStrength = getDarkCircleStrength();

        MTExifUserCommentManager userCommentManager = new MTExifUserCommentManager();

        // Dark-circle removal is recorded only when its scaled strength is positive and at least
        // one face exists.
        if (blackEyeStrength * levelStrength > 0 && pipeline.getFaceCount() > 0) {
            userCommentManager.setIsReduceBlackEyes(true);
        }

        // The stored smoothing value is the scaled strength, e.g. 0.5 × 0.8 = 0.4.
        snowStrength *= levelStrength;
        if (snowStrength > 0) {
            userCommentManager.setIsOldBeauty(true);
            userCommentManager.setOldBeautyValue(snowStrength);
            userCommentManager.setOldBeautyCount(1);
        }

        // Face shaping and bright eyes are recorded whenever a face exists, without checking their
        // strengths.
        if (pipeline.getFaceCount() > 0) {
            userCommentManager.setIsChangeThinFace(true);
            userCommentManager.setIsChangeEyeLift(true);
            userCommentManager.setIsBrightEyes(true);
        }

        // Intensity is stored as a fraction, e.g. a slider value of 80 is stored as 0.8; a value
        // of zero records no filter.
        if (filterAdapter.getSelectedValue() > 0) {
            userCommentManager.setIsUseFilter(true);
            userCommentManager.setFilterCount(1);
            userCommentManager.setFilterValue((float) filterAdapter.getSelectedValue() / 100);
        }

        pipeline.pipeline_comment(userCommentManager, true);

        // runPipelineSync is released only after the comment has been written.
        pipelineLatch.countDown();
    }

    /**
     * Press-and-hold comparison: a down event shows the before-image, and up or cancel hides it.
     * The listener returns false so the event is not consumed, and it does nothing before a
     * procedure exists.
     */
    private class ContrastTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            if (processProcedure == null) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setContrastPressed(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setContrastPressed(false);
            }
            return false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the level lets initLevelAndFilters restore it and keeps the gender defaults from
        // overwriting it.
        outState.putSerializable("smart_beauty_level", cosmeticLevel);
    }

    /**
     * Must run before any strength getter is called; each getter picks between the two
     * dictionaries through maleFace on every call.
     */
    private void loadEffectParams() {
        effectDict = ConfigStore.getDict("美容-一键美颜");

        maleEffectParams = ConfigStore.getPlistDict("auto_beautify_male_effect_param.plist");
        femaleEffectParams = ConfigStore.getPlistDict("auto_beautify_female_effect_param.plist");
    }

    /**
     * Builds the item list from XML. If the image's EXIF comment says a filter was already
     * applied, every item's intensity drops to 40, or to 20 when more than one filter was applied,
     * and the gender defaults can no longer replace it. The adapter starts with index 1 selected,
     * which initLevelAndFilters replaces with 0.
     */
    private void loadFilterList() {
        loadFiltersFromXml(R.xml.meitu_autobeautify__plist);
        MTExifUserCommentManager mtExifUserCommentManager = MTExifUserCommentManager.readExifUserCommentInfoFromJson(getExifComment());
        if (mtExifUserCommentManager != null && mtExifUserCommentManager.getIsUseFilter()) {
            useDefaultIntensity = false;
            int count = mtExifUserCommentManager.getFilterCount();
            for (FilterItem filterItem : filterList) {
                filterItem.intensity = (count > 1 ? 20 : 40);
            }
        }
        filterAdapter = new FilterAdapter(filterList, 1);
    }

    /**
     * Restores or chooses the level, checks the matching radio button, builds the effect list,
     * selects its first item and sets up the before-image. These programmatic checks reach
     * onCheckedChanged, which acts only on a pressed button.
     */
    private void initLevelAndFilters(Bundle savedInstanceState) {
        // Starts the AR module download with a listener that ignores progress and completion.
        ModuleDownloadManager.getInstance().startDownload(new ValueListener() {
            @Override
            public void onIndexChanged(int newIndex) {

            }

            @Override
            public void onToggled(boolean complete) {
            }
        }, new ModuleEnum[]{ModuleEnum.MODULE_AR_3D_V2});
        if (savedInstanceState != null) {
            // Restored from onSaveInstanceState; useDefaultLevel is cleared so
            // updateFromFaceData keeps it.
            cosmeticLevel = (CosmeticLevel) savedInstanceState.get("smart_beauty_level");
            useDefaultLevel = false;
        } else {

            MTExifUserCommentManager mtExifUserCommentManager = MTExifUserCommentManager.readExifUserCommentInfoFromJson(getExifComment());
            // 已做过磨皮的图片默认使用低等级
            if (mtExifUserCommentManager != null && mtExifUserCommentManager.getIsOldBeauty()) {
                cosmeticLevel = CosmeticLevel.LEVEL_SLIGHT;
                // Keeps updateFromFaceData from replacing this level.
                useDefaultLevel = false;
            }
        }

        switch (cosmeticLevel) {
            case LEVEL_SLIGHT:
                levelRadioGroup.check(R.id.radio_one);
                break;
            case LEVEL_GENERAL:
                levelRadioGroup.check(R.id.radio_two);
                break;
            case LEVEL_EXTREME:
                levelRadioGroup.check(R.id.radio_three);
                break;
            default:
                levelRadioGroup.check(R.id.radio_two);
                break;
        }

        // FilterAdapter.onBindViewHolder needs this, so it is set before the adapter is attached.
        resources = getResources();

        loadFilterList();
        effectRecyclerView.setAdapter(filterAdapter);
        // The selection moves to the first item, and the slider shows that item's intensity.
        selectFilter(0);
        intensitySeekBar.setProgress(filterAdapter.getSelectedValue());

        // A valid cached image becomes the before-image; otherwise setProcessedImage supplies one
        // later.
        if (BitmapUtil.isValid(BitmapCache.getImage())) {
            originalBitmap = BitmapCache.getImage();
            hasOriginalPreview = true;
        }

        if (BitmapUtil.isValid(originalBitmap)) {
            PugLog.recordLevel1("PictureData", "set original preview bitmap");
            previewView.setBitmap(originalBitmap, false, true);
            setPreviewBitmap(originalBitmap);
            imageWidth = originalBitmap.getWidth();
            imageHeight = originalBitmap.getHeight();
            // Fits once after the first layout, when the preview has real dimensions; the listener
            // removes itself so later layouts do not refit.
            previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    previewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    fitImageToView(previewView.getWidth(), previewView.getHeight());
                    updatePreviewMatrix(previewView.getWidth(), previewView.getHeight());
                }
            });
        }
    }

    /**
     * Finds the views and wires the listeners. The BeautyEffect engine must exist before the seek
     * bar is set to 80, because that change already calls onProgressChanged and applyIntensity;
     * filterAdapter is still null at that point, so no item is updated.
     */
    private void initViews() {
        levelRadioGroup = ((RadioGroup) findViewById(R.id.radiogroup));
        previewView = (MultiFaceView) findViewById(R.id.photo_preview_view_with_filter);
        previewView.setIsCanTouch(false);
        surfaceView = findViewById(R.id.img_photo);
        surfaceView.setOnTouchBitmapInterface(this);
        surfaceView.setBackgroundColor(44, 46, 48, 255);
        // Scaling the surface refreshes the ad; refreshAd tolerates the helper not being attached
        // yet.
        surfaceView.setScaleCallback(SmartBeautifyActivity.this::refreshAd);
        beautifyEngine = new BeautyEffect(surfaceView, true, true, true, true);
        surfaceView.setRenderComplete(renderCallback);

        effectRecyclerView = findViewById(R.id.smart_beautify_listview);
        effectRecyclerView.setItemViewCacheSize(1);
        effectRecyclerView.setSaveEnabled(false);

        MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);

        layoutManager.setSmoothScrollSpeed(500);
        if (effectRecyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) effectRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        effectRecyclerView.setLayoutManager(layoutManager);

        View contrast = findViewById(R.id.btn_beauty_contrast);
        contrast.setOnTouchListener(new ContrastTouchListener());
        contrastButton = contrast;

        ((RadioGroup) findViewById(R.id.radiogroup)).setOnCheckedChangeListener(this);

        intensitySeekBar = (SeekBar) findViewById(R.id.seekbar_intensity);
        intensitySeekBar.setOnSeekBarChangeListener(this);
        intensitySeekBar.setProgress(80);

        // Built only once.
        if (previewPopup == null) {
            View tipContent = View.inflate(this, R.layout.seekbar_tip_content, null);
            popupText = (TextView) tipContent.findViewById(R.id.pop_text);
            previewPopup = new SecurePopupWindow(tipContent, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }
    }

    private void bindButtons() {
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    /**
     * Refits the surface image and then realigns the before-image to it.
     */
    private void fitPreviewToSurface() {
        fitImageToView(surfaceView.getWidth(), surfaceView.getHeight());
        updatePreviewMatrix(surfaceView.getWidth(), surfaceView.getHeight());
    }

    /**
     * Builds a bitmap matrix from the surface's current change matrix, the view size and the image
     * size, so the before-image sits exactly where the GL image is drawn, including after zoom.
     */
    private void updatePreviewMatrix(int viewWidth, int viewHeight) {
        Matrix matrix = new Matrix();
        ImageMatrixHelper.getInstance().computeFitMatrixFromValues(matrix, surfaceView.getHandleChangeMatrix(), viewWidth, viewHeight, imageWidth, imageHeight);
        previewView.setBitmapMatrix(matrix);
        previewView.invalidate();
    }


    /**
     * Pressed: aligns the before-image to the current surface transform and shows it over the
     * surface. Released: hides it and clears the engine's extra texture.
     */
    private void setContrastPressed(boolean pressed) {
        if (pressed) {
            Matrix matrix = new Matrix();
            ImageMatrixHelper.getInstance().computeFitMatrixFromValues(matrix, surfaceView.getHandleChangeMatrix(), surfaceView.getWidth(), surfaceView.getHeight(), imageWidth, imageHeight);
            previewView.setBitmapMatrix(matrix);
            previewView.setVisibility(View.VISIBLE);
        } else {
            previewView.setVisibility(View.GONE);
            beautifyEngine.clearExtraTexture();
        }
    }

    /**
     * Rebuilds the processed image inside a progress dialog task: spot removal (reused from the
     * stash when present), optionally a fresh base image, bright eyes, dark circles and contrast.
     * It then sets the engine source, strengths and filter, and finally marks surfaceReady. Any
     * early return or exception leaves surfaceReady unchanged.
     */
    private void processAsync(final int loadIndex) {
        progressDialog8 = new MtprogressDialog(SmartBeautifyActivity.this, false) {
            @Override
            public void runTask() {
                try {
                    ImageProcessPipeline pipeline = processProcedure.mProcessPipeline;

                    // Spot removal is computed once and kept in a named stash; later runs reuse it
                    // instead of recomputing.
                    NativeBitmap spotBitmap = pipeline.fetchStash("process_tag_remove_spot");
                    if (!com.renvozo.image_process.BitmapUtil.isValid(spotBitmap)) {

                        pipeline.pipeline_to_state(ImageState.PROCESSED);

                        // applyFaceMask built faceMask before the first run; it is null without a
                        // matched mask.
                        pipeline.pipeline_autoRemoveSpots(effectDict.dictForKey("祛斑祛痘"), faceMask);

                        // Stashes the spot result; if the stash is still invalid afterwards, the
                        // task ends without setting surfaceReady.
                        pipeline.pipeline_stash_apply("process_tag_remove_spot");
                        spotBitmap = pipeline.fetchStash("process_tag_remove_spot");
                        if (!com.renvozo.image_process.BitmapUtil.isValid(spotBitmap)) {
                            return;
                        }
                    }
                    // With loadIndex 3, a copy of the stashed spot-removed image becomes the new
                    // processed state, so the eye and contrast steps below start again from it
                    // rather than from the previous level's output; with 1 the current state is
                    // used.
                    if (loadIndex == 3) {
                        pipeline.pipeline_append(ImageState.PROCESSED, spotBitmap.copy(), null, null, null);
                    }
                    pipeline.pipeline_to_state(ImageState.PROCESSED);

                    applyBrightEyes(pipeline);
                    applyContrastAndBlackEye(pipeline);

                    // The pipeline's processed image becomes the engine source; an invalid image
                    // ends the task.
                    NativeBitmap nativeBitmap = processProcedure.getProcessedImage();
                    if (com.renvozo.image_process.BitmapUtil.isValid(nativeBitmap)) {
                        setProcessedBitmap(nativeBitmap);
                    } else {
                        return;
                    }
                    // Strengths and the filter are applied after the source so they act on the new
                    // image; surfaceReady is set last, which lets the next drawn frame hide the
                    // before-image.
                    applyBeautyParams();

                    applyFilterAndSkinCareOnPicturePreviewImpl(filterList.get(selectedPosition));
                    surfaceReady = true;
                } catch (Exception e) {
                    PugLog.recordThrowable(TIP, e);
                } finally {
                    // Runs on every exit path, so the radio group and the thumbnails unlock even
                    // after a failure.
                    finishing = false;
                    progressDialog8.dismissDialog();
                    progressDialog8 = null;
                }
            }
        };
        progressDialog8.show();
    }

    /**
     * Keeps the activity's and the adapter's selected index in sync, and rebinds every item so
     * only the new one shows the selection frame.
     */
    private void selectFilter(int newIndex) {
        selectedPosition = newIndex;
        filterAdapter.setSelectedPosition(newIndex);
        filterAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Confirm saves through confirmAndProcess; cancel reports and closes without saving.
        if (viewId == R.id.btn_ok) {
            ImageProcessMonitor.Companion.getInstance().recordProcessedSize("一键美颜", processProcedure);
            confirmAndProcess();
            EventDispatcher.getInstance().dispatch(new TimeEvent(201L));
        } else if (viewId == R.id.btn_cancel) {
            EventReporter.onEvent("mr_retouchno");
            cancelAndFinish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.meitu_autobeautify__activity_smartbeautify);

        ButtonLayoutHelper.applyDeviceLayout(getWindow().getDecorView());
        ButtonLayoutHelper.doubleControlBarMargin(getWindow().getDecorView());

        loadEffectParams();
        initViews();
        initLevelAndFilters(savedInstanceState);
        bindButtons();

        // selectedPosition is 0 here, so this is the first item's id.
        selectedEffectId = filterAdapter.filters.get(selectedPosition).filterIndex;

        adHelper = BeautyModularAdHelper.attach(this);

    }

    /**
     * Applies the effect's config from AutoBeautifyFilter/<filterIndex> with the item's own
     * intensity, e.g. index 1250 reads AutoBeautifyFilter/1250/filterConfig.plist, and then
     * requests a frame if the engine is idle. It returns without work when no UI context is
     * available or the item is null.
     */
    private void applyFilterAndSkinCareOnPicturePreviewImpl(FilterItem item) {
        if (getSecureContextForUI() == null) {
            return;
        }
        if (item != null) {

            PugLog.recordLevel1("PictureData", "applyFilterAndSkinCareOnPicturePreviewImpl");

            String subitemPrefix = "AutoBeautifyFilter/" + item.filterIndex;

            if (subitemPrefix.endsWith("/")) {
                subitemPrefix = subitemPrefix.substring(0, subitemPrefix.length() - 1);
            }

            // The gender configuration and the makeup material are refreshed first because they
            // depend on the current effect id.
            applyConfiguration();

            beautifyEngine.applyFilterData(item.filterIndex, 0, subitemPrefix + File.separator + "filterConfig.plist", subitemPrefix, item.intensity);
            beautifyEngine.requestFrameIfIdle(false);

            PugLog.recordLevel1("PictureData", "applyEffectTexture");
        }
    }


    /**
     * Acts only when the button is pressed, so programmatic checks never rerun processing.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkId) {
        View radioItem = findViewById(checkId);
        if (radioItem != null && radioItem.isPressed()) {
            // While a dialog task runs, the tap is undone by re-checking the current level's
            // button.
            if (progressDialog8 != null) {
                switch (cosmeticLevel) {
                    case LEVEL_SLIGHT:
                        group.check(R.id.radio_one);
                        break;
                    case LEVEL_GENERAL:
                        group.check(R.id.radio_two);
                        break;
                    case LEVEL_EXTREME:
                        group.check(R.id.radio_three);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (checkId == R.id.radio_one) {
                cosmeticLevel = CosmeticLevel.LEVEL_SLIGHT;
            } else if (checkId == R.id.radio_two) {
                cosmeticLevel = CosmeticLevel.LEVEL_GENERAL;
            } else if (checkId == R.id.radio_three) {
                cosmeticLevel = CosmeticLevel.LEVEL_EXTREME;
            }
            // Index 3 reuses the stashed spot result as the base image for the new level.
            processAsync(3);
        }
    }

    /**
     * 填充一键美颜列表
     * 解析xml文件数据源
     *
     * @param xmlId xml文件id
     */
    private void loadFiltersFromXml(int xmlId) {
        if (filterList == null) {
            filterList = new ArrayList<>(10);
        } else {
            filterList.clear();
        }

        // Every <filter> start tag adds an item filled from its name, filterIndex, thumb and
        // isNewFilter attributes; other attributes are ignored. A missing attribute leaves the
        // FilterItem default (filterIndex -1, intensity 80), and a non-integer filterIndex becomes
        // 0.
        XmlResourceParser parser = getResources().getXml(xmlId);
        int eventType;
        try {
            eventType = parser.getEventType();
            FilterItem currentItem = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("filter")) {
                        currentItem = new FilterItem();
                        int attrcount = parser.getAttributeCount();
                        for (int i = 0; i < attrcount; i++) {
                            if (parser.getAttributeName(i).equals("name")) {
                                currentItem.filterName = parser.getAttributeValue(i);
                            } else if (parser.getAttributeName(i).equals("filterIndex")) {
                                currentItem.filterIndex = parser.getAttributeIntValue(i, 0);
                            } else if (parser.getAttributeName(i).equals("thumb")) {
                                currentItem.thumbName = parser.getAttributeValue(i);
                            } else if (parser.getAttributeName(i).equals("isNewFilter")) {
                                currentItem.isNewFilter = parser.getAttributeBooleanValue(i, false);
                            }
                        }
                        filterList.add(currentItem);
                    }
                }
                parser.next();
                eventType = parser.getEventType();
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse error, the items read so far stay in the list.
            e.printStackTrace();
        } finally {
            // The parser is closed on every path.
            parser.close();
        }
    }

    @Override
    public void onDestroy() {
        try {
            BitmapCache.setImage(null);
            com.renvozo.image_process.BitmapUtil.recycleBitmap(sourceNativeBitmap);
            BitmapRecycler.recycle(previewBitmap);
            BitmapRecycler.recycle(originalBitmap);
            if (progressDialog8 != null) {
                progressDialog8.dismissDialog();
                progressDialog8 = null;
            }
            System.gc();
        } catch (Exception e) {
            PugLog.recordThrowable(TIP, e);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventReporter.onEvent("mr_retouchno");
            finish();
            return true;
        }

        if (keyCode != KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Matrix currentPreviewMatrix = new Matrix();
        ImageMatrixHelper.getInstance()
                .computeFitMatrixFromValues(currentPreviewMatrix, surfaceView.getHandleChangeMatrix(), surfaceView.getWidth(), surfaceView.getHeight(), imageWidth, imageHeight)
                .setMatrix(currentPreviewMatrix);

        if (isFinishing()
                && surfaceView != null) {
            surfaceView.releaseGL();
        }

        BitmapCache.setImage(null);
        FaceDataManager.getInstance().setMode(0);
    }

    @Override
    protected void setProcessedImage(Bitmap processedImage) {
        super.setProcessedImage(processedImage);

        // Without a cached before-image, the first valid processed image takes its place and
        // supplies the image size.
        if (!hasOriginalPreview && processProcedure != null && com.renvozo.image_process.BitmapUtil.isValid(processProcedure.getProcessedImage())) {
            NativeBitmap procImage = processProcedure.getProcessedImage();
            originalBitmap = procImage.getImage();
            imageWidth = procImage.getWidth();
            imageHeight = procImage.getHeight();
            if (BitmapUtil.isValid(originalBitmap)) {
                previewView.setBitmap(originalBitmap, false, true);
            }
            setProcessedBitmap(procImage);
            // When the shared helper's matrix is not identity, a refit is queued on the surface so
            // it runs after the surface is laid out.
            if (!ImageMatrixHelper.getInstance().isIdentity()) {
                surfaceView.post(this::fitPreviewToSurface);
            }
        }

        if (processProcedure != null) {
            // The engine needs face data before processing; the procedure does not refresh it
            // automatically (see createProcedure).
            beautifyEngine.setFaceData(processProcedure.mProcessPipeline.getFaceData());
        }

        // Sets maleFace and the gender defaults before any strength is read below.
        updateFromFaceData();

        // The selection moves to the matching material, together with its id and intensity.
        if (materialIds != null && materialIds.length > 0) {
            for (int i = 0; i < filterList.size(); i++) {
                // Only the first material id is matched; with no match, the selection stays where
                // it was.
                if (filterList.get(i).filterIndex == materialIds[0]) {
                    selectFilter(i);
                    selectedEffectId = filterList.get(i).filterIndex;
                    intensitySeekBar.setProgress(filterAdapter.getSelectedValue());
                    break;
                }
            }
        }

        // typeId 0, 1, 2 checks slight, general, extreme; -1 and other values keep the
        // current choice. These checks come from code, so cosmeticLevel is set here as well.
        switch (typeId) {
            case -1:
                break;
            case 0:
                levelRadioGroup.check(R.id.radio_one);
                cosmeticLevel = CosmeticLevel.LEVEL_SLIGHT;
                break;
            case 1:
                levelRadioGroup.check(R.id.radio_two);
                cosmeticLevel = CosmeticLevel.LEVEL_GENERAL;
                break;
            case 2:
                levelRadioGroup.check(R.id.radio_three);
                cosmeticLevel = CosmeticLevel.LEVEL_EXTREME;
                break;
            default:
                break;
        }
        // The face mask is built from the before-image before the first run reads it.
        com.renvozo.image_process.BitmapUtil.recycleBitmap(sourceNativeBitmap);
        // A fresh native copy of the before-image each time; the old one was recycled just above.
        sourceNativeBitmap = NativeBitmap.createBitmap(originalBitmap);
        applyFaceMask(sourceNativeBitmap);
        // The configuration depends on maleFace and the selected effect, and both are final at
        // this point.
        applyConfiguration();
        // Index 1 starts from the pipeline's current processed state without appending the stashed
        // copy.
        processAsync(1);

        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        String genderValue = "未知";
        if (faceData != null) {
            List<MTFaceFeature> mtFaceFeautures = faceData.getFaceFeautures();
            if (mtFaceFeautures != null && mtFaceFeautures.size() != 0) {
                MTFaceFeature mtFaceFeature = mtFaceFeautures.get(0);
                FaceUtil.MTGender gender = FaceUtil.getGender(mtFaceFeature);
                genderValue = (FaceUtil.MTGender.MALE == gender) ? "男" : "女";
            }
        }

        // The entry event carries the first face's gender label, or the unknown label when no face
        // is found.
        EventReporter.onEvent("mr_retouchenter", "分类", genderValue);
    }

    /**
     * Runs for user drags and programmatic changes alike. The value is stored on the selected
     * item, sent to the engine as filter intensity, and sent as a fraction of the maximum for
     * beauty intensity, e.g. 60 of 100 gives 0.6; the popup appears only for user drags.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!isFinishing() && fromUser) {
            BeautySeekBarUtils.showProgressPopupValue(previewPopup, popupText, seekBar);
        }
        if (filterAdapter != null) {
            filterAdapter.setSelectedValue(progress);
        }
        applyIntensity(progress);

        beautifyEngine.setBeautyIntensity((float) progress / (float) seekBar.getMax());
    }

    /**
     * Sets the engine's filter intensity straight from the slider value and requests a redraw.
     */
    public void applyIntensity(int intensity) {
        beautifyEngine.setFilterIntensity(intensity);
        beautifyEngine.requestFrame();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Hides the value popup once the drag ends.
        if (previewPopup != null && previewPopup.isShowing()) {
            previewPopup.dismiss();
        }
    }

    /**
     * Writes the fit of the image into the surface's change matrix. Scale is taken relative to the
     * helper's last scale, and offsets are converted from pixels into units where the full view
     * spans 2, with the Y sign flipped; the method returns without changes when no fit matrix is
     * available.
     */
    private void fitImageToView(int viewWidth, int viewHeight) {
        surfaceView.setScaleMax(50);
        ImageMatrixHelper imageMatrixHelper = ImageMatrixHelper.getInstance();
        Matrix fit = imageMatrixHelper.computeFitMatrix(viewWidth, viewHeight, imageWidth, imageHeight);
        if (fit == null) {
            return;
        }
        float lastScale = ImageMatrixHelper.getInstance().getScale();
        float[] values = new float[9];
        fit.getValues(values);
        // Example: for a fit with scale 1 and translation (0, 250), a 1000×500 image in a
        // 1000×1000 view gives deltaX = (|0/2| − 0)·2/1000 = 0 and deltaY = −(|(500−1000)/2| −
        // 250)·2/1000 = 0, so a centred fit gets no offset.
        float deltaX = (Math.abs((imageWidth * values[Matrix.MSCALE_X] - viewWidth) / 2f) - Math.abs(values[Matrix.MTRANS_X])) * 2f / viewWidth;
        float deltaY = -(Math.abs((imageHeight * values[Matrix.MSCALE_Y] - viewHeight) / 2f) - Math.abs(values[Matrix.MTRANS_Y])) * 2f / viewHeight;
        Matrix4Util.setScaleX(surfaceView.getHandleChangeMatrix(), values[Matrix.MSCALE_X] / lastScale);
        Matrix4Util.setScaleY(surfaceView.getHandleChangeMatrix(), values[Matrix.MSCALE_Y] / lastScale);
        Matrix4Util.setTranslateX(surfaceView.getHandleChangeMatrix(), deltaX);
        Matrix4Util.setTranslateY(surfaceView.getHandleChangeMatrix(), deltaY);
        surfaceView.requestChange();
        // The resulting X scale becomes the surface's starting scale; setScaleMax(50) above caps
        // the zoom.
        surfaceView.setInitScale(surfaceView.getHandleChangeMatrix()[Matrix.MSCALE_X]);
    }

    /**
     * The engine takes a Java bitmap for the first preview and a native bitmap for processed
     * results.
     */
    private void setPreviewBitmap(Bitmap bitmap) {
        beautifyEngine.setBitmapSource(bitmap);
    }

    private void setProcessedBitmap(NativeBitmap nativeBitmap) {
        beautifyEngine.setNativeBitmapSource(nativeBitmap);
    }

    /**
     * Changing the progress calls onProgressChanged, which writes the same value back to the
     * selected item and redraws.
     */
    private void setIntensityProgress(int intensity) {
        intensitySeekBar.setProgress(intensity);
    }

    /**
     * Returns the intent and closes. When nothing has been processed from the original, it
     * finishes at most once without touching the pipeline; otherwise it runs the same save as
     * confirmAndProcess inside a dialog task, without the stats and the state flag.
     */
    private void finishWithResult(Intent intent) {
        if (!processProcedure.hasValidProcessFromOriginal()) {
            if (!finishing) {
                finishing = true;
                if (intent != null) {
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
            return;
        }

        progressDialog8 = new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                try {
                    runPipelineSync();
                    commitResult(null);
                } catch (Exception e) {
                    PugLog.recordThrowable(TIP, e);
                } finally {
                    progressDialog8.dismissDialog();
                    progressDialog8 = null;
                    if (intent != null) {
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                    finishing = false;
                }
            }
        };
        progressDialog8.show();
    }

    @Override
    public void showProgressWithDelay(long delay) {
    }

    @Override
    public boolean shouldSkip(long subModularId) {
        return subModularId == 11L || subModularId == 12L;
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * 推广广告位跳转
     *
     * @param parentId    模块id
     * @param modularData 子模块id
     */
    @Override
    public void reportEvent(long parentId, long modularData) {
        PugLog.recordLevel1(TIP, "onRedirect");

        if (parentId == 12L && modularData == 201L) {
            return;
        }

        Intent data = getIntent();
        if (data == null) {
            data = new Intent();
        }
        data.putExtra("modular_id", parentId);
        data.putExtra("sub_modular_id", modularData);

        finishWithResult(data);
    }

    /**
     * Declaration order matches typeId 0, 1, 2 and radio_one, radio_two, radio_three; each level
     * picks the low, medium or high key in getLevelStrength, and putSerializable stores it in the
     * saved state.
     */
    public enum CosmeticLevel {
        LEVEL_SLIGHT,
        LEVEL_GENERAL,
        LEVEL_EXTREME
    }

    /**
     * One effect read from the XML list; intensity is that effect's own slider value, so it
     * survives switching to another effect and back.
     */
    private class FilterItem {
        /**
         * 滤镜名字
         */
        public String filterName = null;
        /**
         * 滤镜缩略图资源名字
         */
        public String thumbName = null;
        /**
         * 滤镜强度
         */
        int intensity = 80;
        /**
         * 滤镜索引index
         */
        int filterIndex = -1;

        /**
         * 是否是新的滤镜（true表示显示new）
         */
        boolean isNewFilter = false;
    }

    /**
     * Binds FilterItem thumbnails with a selection frame around one item, and stores the slider
     * value on the selected item.
     */
    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

        private ArrayList<FilterItem> filters;

        /**
         * Index of the highlighted item, or -1 for none; it is not range-checked, so it must be a
         * valid position in filters.
         */
        private int selectedIndex;

        FilterAdapter(ArrayList<FilterItem> data, int selectedIndex) {
            this.filters = data;
            this.selectedIndex = selectedIndex;
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_autobeautify__effect_thumbnail_item, parent, false);
            FilterViewHolder holder = new FilterViewHolder(itemView);
            holder.thumbnailView = itemView.findViewById(R.id.beautify_thumbnail_image);
            holder.nameView = (TextView) itemView.findViewById(R.id.filter_name);
            holder.newBadgeView = (TextView) itemView.findViewById(R.id.text_view_new);
            holder.podiumView = itemView.findViewById(R.id.box_podium);
            holder.innerWrapper = itemView.findViewById(R.id.image_inner_wrapper);
            holder.outerBox = itemView.findViewById(R.id.image_outer_box);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
            // 当前选中的滤镜显示红色底座和边框，其他不显示
            if (position == selectedIndex) {
                holder.podiumView.setVisibility(View.VISIBLE);
                holder.podiumView.setBackgroundColor(getResources().getColor(R.color.primary_red));
                holder.newBadgeView.setVisibility(View.INVISIBLE);
                holder.innerWrapper.setBackgroundColor(getResources().getColor(R.color.primary_red));
                // Selected items get padding on all four sides and sit at the top of the cell;
                // unselected ones have no bottom padding and sit at the bottom, so the selected
                // one appears raised.
                int framePadding = getResources().getDimensionPixelSize(R.dimen.image_wrapper_frame_width);
                holder.innerWrapper.setPadding(framePadding, framePadding, framePadding, framePadding);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.outerBox.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                holder.outerBox.setLayoutParams(params);
            } else {
                holder.podiumView.setVisibility(View.INVISIBLE);
                holder.podiumView.setBackgroundColor(Color.TRANSPARENT);
                holder.innerWrapper.setBackgroundColor(Color.TRANSPARENT);
                int framePadding = getResources().getDimensionPixelSize(R.dimen.image_wrapper_frame_width);
                holder.innerWrapper.setPadding(framePadding, framePadding, framePadding, 0);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.outerBox.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                holder.outerBox.setLayoutParams(params);
            }

            // Every view is reset above for each position, so recycled holders never keep an old
            // selection; getIdentifier returns 0 for an unknown thumbnail name.
            if (position < filters.size()) {
                FilterItem item = filters.get(position);
                int resId = resources.getIdentifier(item.thumbName, "drawable", getPackageName());
                holder.thumbnailView.setImageResource(resId);
                holder.nameView.setText(item.filterName);
                if (item.isNewFilter) {
                    holder.newBadgeView.setVisibility(View.VISIBLE);
                } else {
                    holder.newBadgeView.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Always returns true; the caller must rebind afterwards, as selectFilter does.
         */
        boolean setSelectedPosition(int position) {
            selectedIndex = position;
            return true;
        }

        /**
         * Ignored when nothing is selected.
         */
        void setSelectedValue(int value) {
            if (filters != null && selectedIndex != -1) {
                filters.get(selectedIndex).intensity = value;
            }
        }

        /**
         * Returns 80 when there is no list or no selection, matching the FilterItem default.
         */
        int getSelectedValue() {
            if (filters == null || selectedIndex == -1) {
                return 80;
            }
            return filters.get(selectedIndex).intensity;
        }

        @Override
        public int getItemCount() {
            return filters == null ? 0 : filters.size();
        }
    }

    private class FilterViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailView;
        private TextView nameView;
        private TextView newBadgeView;
        private View podiumView;
        private View innerWrapper;
        private RelativeLayout outerBox;

        /**
         * All holders share one click listener, which works out the position from the view.
         */
        FilterViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(thumbClickListener);
        }
    }

    /**
     * Switches the effect on the engine only; the pipeline is not rerun for an effect change.
     */
    private class ThumbClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = effectRecyclerView.getChildAdapterPosition(v);
            // NO_POSITION (-1), a pending finish, or a tap on the already-selected item ends the
            // click.
            if (position < 0 || finishing || selectedPosition == position) {
                return;
            }
            FilterItem item = filterAdapter.filters.get(position);

            selectedEffectId = item.filterIndex;
            selectedPosition = position;
            selectFilter(selectedPosition);

            v.setSelected(true);
            RecyclerViewUtils.scrollToPosition(effectRecyclerView.getLayoutManager(), effectRecyclerView, selectedPosition);
            applyFilterAndSkinCareOnPicturePreviewImpl(item);
            // The slider jumps to this item's stored intensity, which also pushes that value to
            // the engine.
            setIntensityProgress(item.intensity);
        }
    }

    @Override
    public void onTouchStateChanged(boolean isTouch) {
        if (isTouch) {
            if (contrastButton != null) {
                contrastButton.setPressed(true);
            }
            setContrastPressed(true);
        } else {
            if (contrastButton != null) {
                contrastButton.setPressed(false);
            }
            setContrastPressed(false);
        }
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        ImageProcessProcedure procedure = new ImageProcessProcedure("美容-一键美颜", FileConstants.subPhotoPath, 130, 0, true);
        procedure.setPipelineAutoUpdateFaceData(false);
        procedure.mProcessPipeline.setFunctionWithGenderDetection(true);
        return procedure;
    }

    /**
     * 刷新一键美颜广告
     */
    private void refreshAd() {
        if (adHelper != null) {
            adHelper.resumeAd();
        }
    }

    /**
     * 根据人脸性别更新默认美颜等级和滤镜强度
     */
    private void updateFromFaceData() {
        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        if (faceData != null && faceData.getFaceCounts() > 0) {
            List<MTFaceFeature> mtFaceFeautures = faceData.getFaceFeautures();
            if (mtFaceFeautures != null && mtFaceFeautures.size() != 0) {
                MTFaceFeature mtFaceFeature = mtFaceFeautures.get(0);
                FaceUtil.MTGender gender = FaceUtil.getGender(mtFaceFeature);
                maleFace = FaceUtil.MTGender.MALE == gender;
            }
        }
        // Without an earlier choice, male faces start at slight and all others at general.
        if (useDefaultLevel) {
            if (maleFace) {
                levelRadioGroup.check(R.id.radio_one);
                cosmeticLevel = CosmeticLevel.LEVEL_SLIGHT;
            } else {
                levelRadioGroup.check(R.id.radio_two);
                cosmeticLevel = CosmeticLevel.LEVEL_GENERAL;
            }
        }

        if (useDefaultIntensity) {
            // Example: id 1314 gets 80 for a male face and 60 otherwise, 1320 and 1472 get 60,
            // 1250 gets 70, 1476 gets 40, and every other id gets 80.
            for (FilterItem filterItem : filterList) {
                int filterIndex = filterItem.filterIndex;
                if (filterIndex == 1314) {
                    filterItem.intensity = maleFace ? 80 : 60;
                } else {
                    filterItem.intensity = 80;
                }

                // This second chain overrides the first for these ids; 1314 matches none of them,
                // so its gender value stands.
                if (filterIndex == 1320 || filterIndex == 1472) {
                    filterItem.intensity = 60;
                } else if (filterIndex == 1250) {
                    filterItem.intensity = 70;
                } else if (filterIndex == 1476) {
                    filterItem.intensity = 40;
                }
            }
            // Rebinds the list and moves the slider to the selected item's new value.
            filterAdapter.notifyDataSetChanged();
            intensitySeekBar.setProgress(filterAdapter.getSelectedValue());
        }
    }
}

/*
 * Runs the filter step of image editing, where the user picks a filter, previews it, then confirms
 * or cancels. onCreate restores the source image classification and builds the views.
 * initFragments then wires a FilterPreviewController, a FilterParamController and two selector
 * fragments, and presets beauty intensity and filter alpha from the image's EXIF comment or the
 * stored beauty profile. The selector fragment takes the preview controller as its material
 * callback and the parameter controller as its filter callback. Confirm applies the current
 * sticker, and FilterHandler messages lead to applyFilterSticker, which commits the image, stores
 * picker and recipe data, records the last filter and reports stats before finishing.
 */
package com.renvozo.meitupic.modularembellish.filter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import app.bitmap.BitmapUtil;
import app.bridge.ModuleBridge;
import constants.FileConstants;
import display.DensityUtils;
import app.ui.handler.WeakActivityHandler;
import logging.Logger2;
import app.material.AddressableMaterial;
import app.material.MaterialDataControl;
import navigation.MaterialNavigation;
import report2.EditDetailReporter;
import app.camera.settings.CameraSettings;
import app.stats.MergeStatItem;
import app.stats.StatGroup;
import app.stats.StatItem;
import app.material.feedback.TipBar;

import com.renvozo.album2.picker.FormulaInfoBean;
import com.renvozo.album2.picker.PickerHelper;
import com.renvozo.album2.picker.PickerInfoBean;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.common.BitmapCache;
import com.renvozo.common.ConfigFlags;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.TopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.communitypop.CommunityRecommendTipManager;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import account.eventbus.AccountSdkFacade;
import com.renvozo.util.BeautyFileManager;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 滤镜功能处理Activity
 */
public class ActivityFilter extends MTImageProcessActivity implements CentralController, View.OnClickListener {
    /**
     * Main filter list fragment, found by tag or created in initFragments; onActivityResult reads
     * it again by tag.
     */
    private FilterSelectorFragment beautyFragment;
    /**
     * Sub-filter panel; updateSubFilter checks it for null before forwarding a sticker.
     */
    @Nullable
    private SubFilterFragment subBeautyFragment;
    /**
     * Created in onCreate from the saved state and asked to save its own state in
     * onSaveInstanceState; it may be null, hence the check there.
     */
    private CommunityRecommendTipManager recommendTipManager;
    /**
     * 美颜档案
     */
    private BeautyFileBean beautyBean;

    /**
     * 美颜档案数据使用标记
     */
    private boolean beautyApplied = false;

    /**
     * 是否是老美颜
     */
    private boolean isOldBeauty = false;
    /**
     * 状态管理
     */
    private TipBar statePromptHelper;
    /**
     * Both controllers are built in initFragments and released through destroy in onDestroy;
     * filterPresenter also releases resources on each onPause.
     */
    private FilterPreviewController filterPresenter;
    private FilterParamController uxHelper;

    /**
     * Path of the source image from the intent; applyFilterSticker copies its picker info to a
     * result that has none.
     */
    private String cachePath;
    private TextView tabView;

    /**
     * Handler bound to this activity through WeakActivityHandler; getUiHandler returns it, and
     * FilterHandler handles the preview-controller and material-fragment message codes.
     */
    private final FilterHandler uiHandler = new FilterHandler(this);

    /**
     * Builds the statistics key for a sticker: a material with more than one inner AR item gets
     * its 1-based inner index appended, e.g. id 123 with 3 inner items and index 0 gives "123.1",
     * while a single-item material gives "123".
     */
    private String buildStickerKey(CameraSticker sticker) {
        return sticker.getInnerARCount() > 1 ? sticker.getMaterialId()
                + "." + (sticker.getInnerARIndex() + 1) : String.valueOf(sticker.getMaterialId());
    }

    @ExportedMethod
    public static void startFilterActivity(Activity activityContext, Intent intent, int requestCode) {
        // Retargets the caller's intent at this activity, so the extras the caller put in it
        // (cache path, state flag, source procedure id) reach onCreate.
        intent.setClass(activityContext, ActivityFilter.class);
        activityContext.startActivityForResult(intent, requestCode);
    }

    private void initViews() {
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        tabView = (TextView) findViewById(R.id.tv_tab);
        tabView.setOnClickListener(this);
        // Starts empty; the name listener set in initFragments fills it when the selected filter's
        // name changes.
        tabView.setText("");
    }

    private void initFragments() {

        statePromptHelper = new TipBar(this, R.id.state_prompt);

        filterPresenter = new FilterPreviewController(this, processProcedure);

        // In asynchronous mode the cached bitmap is shown first, which may be null (see
        // getValidBitmap). If the display image is not ready yet, the activity waits on the
        // controller's condition; otherwise the processed image replaces the cached one at once.
        if (processProcedure.isModeAsyncInitialize()) {
            filterPresenter.onBitmapReady(getValidBitmap());
            if (!isPreviewReady()) {
                // 等待展示图初始化完成
                setWaitLock(filterPresenter.newCondition("condition__display_image_initialized"),
                        filterPresenter.getConditionCoordinateLock());
            } else {
                filterPresenter.onBitmapReady(getProcessedImage2());
            }
        } else {
            filterPresenter.onBitmapReady(getProcessedImage2());
        }

        final String popName = FilterPreviewController.class.getSimpleName();

        // Groups the parameter panel with the filter name, state prompt and contrast button under
        // one name for FilterParamController; only the parameter panel is wrapped with true.
        WrappedUi wrappedUi = new WrappedUi(popName).wrapUi(findViewById(R.id.rl_adjustable_params), true)
                .wrapUi(findViewById(R.id.tv_show_filter_name), false)
                .wrapUi(findViewById(R.id.state_prompt), false)
                .wrapUi(findViewById(R.id.btn_contrast), false);

        uxHelper = new FilterParamController(this, wrappedUi);
        uxHelper.setAlphaPanel(filterPresenter);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Fragments are looked up by tag first, so a recreated activity reuses the restored
        // instances instead of adding duplicates; one transaction adds whichever are missing.
        beautyFragment =
                (FilterSelectorFragment) getSupportFragmentManager().findFragmentByTag("FragmentBeautyFilterSelector");
        if (beautyFragment == null) {
            beautyFragment = FilterSelectorFragment.newInstance();
            ft.add(R.id.fl_fragment_filter_list, beautyFragment, "FragmentBeautyFilterSelector");
        }

        subBeautyFragment = (SubFilterFragment) getSupportFragmentManager()
                .findFragmentByTag("FragmentSubBeautyFilterSelector");
        if (subBeautyFragment == null) {
            subBeautyFragment = SubFilterFragment.newInstance();
            ft.replace(R.id.fl_container_sub_filter, subBeautyFragment, "FragmentSubBeautyFilterSelector");
            ft.show(subBeautyFragment);
        }
        final Intent extraFromIntent = getIntent();
        final int state =
                extraFromIntent.getIntExtra("extra_processed_state_flag_as_original", 0);
        // Bit 0 of the state flag marks an earlier filter use, e.g. state 3 gives true and state 2
        // gives false.
        final boolean hasUsedFilter = (state & 1) != 0;//是否使用过滤镜
        beautyFragment.setUseSuggestion(hasUsedFilter);
        textListener = new FilterSelectorFragment.FilterNameListener() {
            @Override
            public void onCodeNameChanged(String name) {
                tabView.setText(name);
            }
        };
        beautyFragment.setCodeNameListener(textListener);
        // commitNow runs the transaction immediately, so the fragments are added before the
        // intensity, alpha and callback calls below; state loss is tolerated if the state was
        // already saved.
        ft.commitNowAllowingStateLoss();

        // Beauty intensity and filter alpha presets come from the JSON in the image's EXIF user
        // comment; with a null manager neither preset is applied here.
        MTExifUserCommentManager userCommentManager =
                MTExifUserCommentManager.readExifUserCommentInfoFromJson(getExifComment());

        if (userCommentManager != null) {
            if (userCommentManager.getIsOldBeauty()) {
                List<Float> oldBeautyValue = userCommentManager.getOldBeautyValue();

                // Old-beauty images: more than one earlier pass gives 0; a single pass gives 0 if
                // its first value is above 0.5 and 10 otherwise; no values gives 10. E.g. count 1
                // with first value 0.3 gives 10.
                if (userCommentManager.getOldBeautyCount() > 1) {
                    beautyFragment.setBeautyIntensity(0);
                } else if (oldBeautyValue != null
                        && !oldBeautyValue.isEmpty()) {
                    if (oldBeautyValue.get(0) > 0.5f) {
                        beautyFragment.setBeautyIntensity(0);
                    } else {
                        beautyFragment.setBeautyIntensity(10);
                    }
                } else {
                    beautyFragment.setBeautyIntensity(10);
                }

                // A single old-beauty pass combined with an earlier filter is overridden to 0
                // whenever the first value is positive, so the 0.3 example above ends at 0 when a
                // filter was used.
                if (userCommentManager.getOldBeautyCount() <= 1 && userCommentManager.getIsUseFilter()) {
                    if (oldBeautyValue != null
                            && !oldBeautyValue.isEmpty()
                            && oldBeautyValue.get(0) > 0) {
                        beautyFragment.setBeautyIntensity(0);
                    }
                }
                isOldBeauty = true;
            } else {
                isOldBeauty = false;
                // Newer images use the stored beauty profile only when the face matches and the
                // status is "1". The value is scaled by 100, e.g. "0.5" gives intensity 50, and
                // beautyApplied lets setProcessedImage reapply it once faces are found.
                beautyBean = BeautyFileManager.getInstance().getBeautyFileBean();
                if (BeautyFileManager.getInstance().isFaceMatched()) {
                    if (beautyBean != null) {
                        if ("1".equals(beautyBean.getStatus())) {
                            beautyFragment.setBeautyIntensity((int) (Float.parseFloat(beautyBean.getBeauty_value()) * 100.0F));
                            beautyApplied = true;
                        }
                    }
                }
            }

            // Filter alpha preset: 30 after more than one earlier filter pass, 50 otherwise.
            if (userCommentManager.getIsUseFilter()) {
                if (userCommentManager.getFilterCount() > 1) {
                    beautyFragment.setFilterAlpha(30);
                } else {
                    beautyFragment.setFilterAlpha(50);
                }
            }
        }

        // Callbacks are wired after all presets, and the preview controller passes flings to the
        // selector fragment.
        beautyFragment.setMaterialCallback(filterPresenter);
        beautyFragment.setFilterCallback(uxHelper);
        filterPresenter.setFlingListener(beautyFragment);
    }

    /**
     * Name listener created in initFragments that copies the selected filter's name into the tab
     * text.
     */
    FilterSelectorFragment.FilterNameListener textListener;

    /**
     * Queues one stat group with two items. The first is a merged count keyed by material id,
     * subcategory id and sub-filter alpha joined with a backspace character, e.g. 123, 456 and 80
     * give "123\b456\b80". The second is a beauty-slider item whose value is set only when
     * beautyAlpha is positive.
     */
    private void reportBeautyStat(int subFilterAlpha, int beautyAlpha, CameraSticker sticker) {
        long subCategoryId = sticker.getSubCategoryId();
        String key = sticker.getMaterialId() + "\b" + subCategoryId + "\b" + subFilterAlpha;
        StatGroup statGroup = new StatGroup("02007019");

        List<StatItem> events = statGroup.getChildren();
        StatItem tempCount = new MergeStatItem("02007019", key);
        events.add(tempCount);

        StatItem beautyParam = new MergeStatItem("02007018", "");
        if (beautyAlpha > 0) {
            beautyParam.setValue("" + beautyAlpha);
        }
        events.add(beautyParam);
        EditDetailReporter.getInstance().addEvent(statGroup);
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        return new ImageProcessProcedure("美化-特效",
                FileConstants.FILTER_MODULE, 1184,
                0, true)
                .setNeedPresupposedInitialFaceCount(true)
                .setIgnorePreviewCost(false);
    }

    @Override
    protected void setProcessedImage(Bitmap image) {
        super.setProcessedImage(image);

        // Null until initFragments has run, so an image delivered before then only reaches the
        // base class.
        if (filterPresenter != null) {
            filterPresenter.onBitmapReady(image);
        }
        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        FilterSelectorFragment selectorFragment =
                (FilterSelectorFragment) getSupportFragmentManager().findFragmentByTag("FragmentBeautyFilterSelector");

        // The else branch runs only when no face was found, the selector fragment exists and its
        // intensity is -1; the intensity is then set to 0.
        if ((faceData != null && faceData.getFaceCounts() >= 1)
                || selectorFragment == null || selectorFragment.getBeautyIntensity() != -1) {
            boolean acquiredFace = faceData != null && faceData.getFaceCounts() > 0;
            // With a face, a matched beauty profile is reapplied at its scaled value; otherwise,
            // for a newer image whose first face is detected as male, the intensity is set to 5.
            if (acquiredFace) {
                if (beautyApplied) {
                    beautyFragment.setBeautyIntensity((int) (Float.parseFloat(beautyBean.getBeauty_value()) * 100.0F));
                } else if (!isOldBeauty && selectorFragment != null
                        && FaceUtil.getGender(faceData.getFaceFeautures().get(0)) == FaceUtil.MTGender.MALE) {
                    selectorFragment.setBeautyIntensity(5);
                }
            }
        } else {
            selectorFragment.setBeautyIntensity(0);
        }
    }

    @Override
    public void setUiDelay(final long delay) {
        // Posts the progress change to the UI thread, so callers may invoke it from any thread;
        // setUiEnabled does the same.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressWithDelay(delay);
            }
        });
    }

    @Override
    public void setUiEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(enabled);
            }
        });
    }

    @Override
    public void runOnUi(Runnable runnable) {
    }

    public FilterSelectorFragment getBeautyFragment() {
        return beautyFragment;
    }

    /**
     * Returns the shared cached image only when BitmapUtil accepts it, and null otherwise.
     */
    public Bitmap getValidBitmap() {
        Bitmap candidateBitmap = null;
        if (BitmapUtil.isValid(BitmapCache.getImage())) {
            candidateBitmap = BitmapCache.getImage();
        }
        return candidateBitmap;
    }

    @Override
    public void handleMaterialNavigation(@NonNull MaterialNavigation navigation) {
        long categoryId = navigation.categoryId;
        long[] materialIds = navigation.materialIds;
        // Only a navigation that names specific materials is checked. When their category needs
        // login and no user is logged in, the ids are dropped before the base class gets the
        // navigation.
        if (materialIds != null && materialIds.length != 0) {
            boolean loginRequired = MaterialDataControl.needLogin(categoryId);
            // 未登录时不定位到需要登录的素材
            if (!AccountSdkFacade.isLoggedIn() && loginRequired) {
                navigation.materialIds = null;
            }
        }
        super.handleMaterialNavigation(navigation);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_cancel) {
            // Cancel commits the filter preference as false first, then ignores the click without
            // finishing while processing.
            if (CameraSettings.beautyFilterEnabled.getBoolean()) {
                CameraSettings.meihuaFilterPref.commit(false);
            }
            if (filterPresenter != null && filterPresenter.isProcessing()) {
                return;//正在处理时不响应点击
            }
            EventReporter.onEvent("mh_effectsno");
            finish();
        } else if (id == R.id.btn_ok) {
            // Confirm is ignored while the controller is absent or still processing.
            if (filterPresenter == null || filterPresenter.isProcessing()) {
                return;
            }
            ImageProcessMonitor.Companion.getInstance().recordProcessedSize("滤镜",
                    processProcedure);
            ModuleBridge.appsFlyerStatistics(this, "mh_effectsyes");

            // With a valid result from the preview, the current sticker is applied and the filter
            // preferences are reset. This branch does not finish; that is left to
            // applyFilterSticker or recoverOrFinish through FilterHandler.
            if (processProcedure != null && processProcedure.hasValidProcessFromPreview()) {
                if (filterPresenter != null) {
                    CameraSticker sticker = filterPresenter.getCurrentSticker();
                    if (sticker != null) {
                        filterPresenter.applyFilter(sticker);
                        CameraSettings.meihuaFilterPref.reset();
                        CameraSettings.beautyFilterEnabled.set(true);
                    }
                }
            } else {
                // Without a valid preview result nothing is committed; only the material id that
                // the code reports as 原图 is logged before finishing.
                MaterialEntity currentSticker = filterPresenter.getCurrentSticker();
                // 选中"原图"时的统计
                if (null != currentSticker && currentSticker.getMaterialId() == 2007601000L) {
                    HashMap<String, String> filterInfo = new HashMap<>(16);

                    filterInfo.put("应用特效(6.0后)", "原图");
                    filterInfo.put("特效滑竿值(6.0后)", "无");
                    filterInfo.put("美颜滑竿值(6.0后)", "无");
                    filterInfo.put("识别类别", String.valueOf(processProcedure.mProcessPipeline.getImageClassification()));
                    BeautyFileManager beautyFileMgr = BeautyFileManager.getInstance();
                    filterInfo.put("美颜档案", beautyFileMgr.isAvailable() ? "开" : "关");

                    EventReporter.onEvent("mh_effectsyes", filterInfo);
                }
                finish();
            }
        } else if (id == R.id.tv_tab) {
            // Tapping the filter name scrolls the list back to the selected item.
            beautyFragment.scrollToSelected();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the source procedure's classification is already in the
        // holder while the base activity sets up.
        restoreImageClassification();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.meitu_filters__black_activity_filter);

        final Intent intent = getIntent();
        // Read before initFragments and used later by applyFilterSticker.
        cachePath = intent.getStringExtra("extra_cache_path_as_original");

        initViews();
        initFragments();

        // 初始化推荐布局
        recommendTipManager = CommunityRecommendTipManager.createTipIfNeeded(this,
                R.drawable.meitu_beautify_recommend_tip_icon,
                "filter",
                savedInstanceState,
                (ViewGroup) findViewById(R.id.filter_container));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (statePromptHelper != null) {
            statePromptHelper.destroy();
        }

        if (filterPresenter != null) {
            filterPresenter.destroy();
        }

        if (uxHelper != null) {
            uxHelper.destroy();
        }

        // Clears the shared cached image and sets the classification holder back to -1 once this
        // screen is destroyed.
        BitmapCache.setImage(null);
        FilterImageClassificationHolder.reset();
    }

    /**
     * 更新滤镜信息
     */
    private void applyFilterSticker(CameraSticker sticker) {
        // A null sticker leaves nothing to apply, so the activity recovers or finishes instead.
        if (sticker == null) {
            recoverOrFinish();
            return;
        }

        final Intent extraFromIntent = getIntent();
        final int state = extraFromIntent.getIntExtra("extra_processed_state_flag_as_original", 0);
        final boolean hasUsedFilter = (state & 1) != 0;//是否使用过滤镜
        // Marks processed state 1 when a filter was used earlier or when a non-original sticker
        // carries a positive beauty intensity.
        if (hasUsedFilter || (sticker.getMaterialId() != 2007601000L
                && sticker.getActuallyUsedBeautyIntensity() > 0)) {
            processProcedure.appendImageProcessedState(1);
        }

        // 主题信息
        Bundle args = new Bundle(2);
        // Topic and filter name are attached before commitResult, so they are part of the
        // procedure's data when the result is committed.
        args.putSerializable("image_process_extra__material",
                new TopicEntity().processTopicScheme(sticker.getTopicScheme()));
        args.putString("image_process_extra__filter_name", sticker.getMaterialName());
        processProcedure.appendExtraData(args);

        // commitResult fills this list with result paths; only the first path is used below.
        List<String> resultPathList = new ArrayList<>();
        commitResult(resultPathList);

        if (resultPathList.size() > 0) {
            // If the result has no picker info, the source path's info is cloned so the two
            // entries do not share one object; without source info, a fresh bean with an empty
            // formula is used.
            boolean isNull = PickerHelper.getPickerInfo(resultPathList.get(0)) == null;
            if (isNull) {
                PickerInfoBean cachePickerInfo = PickerHelper.getPickerInfo(cachePath);

                if (null != cachePickerInfo) {
                    cachePickerInfo = (PickerInfoBean) cachePickerInfo.clone();
                } else {
                    cachePickerInfo = new PickerInfoBean();
                    FormulaInfoBean formulaInfoBean = new FormulaInfoBean();
                    cachePickerInfo.setFormula_info(formulaInfoBean);
                }

                PickerHelper.setPickerInfo(resultPathList.get(0), cachePickerInfo);
            }

            // The recipe is saved unless the intent flags the edit as coming from the external
            // album.
            boolean isXiaoMiAlbum = getIntent().getBooleanExtra("edit_from_xiaomi_album", false);
            if (!isXiaoMiAlbum) {
                //不是xiaomi进来的编辑不保存配方
                PickerHelper.saveFilter(resultPathList.get(0), sticker);
            }
        }

        HashMap<String, String> filterInfo = new HashMap<>(16);
        // A non-original sticker becomes the remembered last filter and gets full slider stats;
        // the original gets placeholder values.
        if (sticker.getMaterialId() != 2007601000L) {
            LastFilterSetting.lastFilterSetting.set(new AddressableMaterial(Category.FILTER.getCategoryId(),
                    sticker.getSubCategoryId(), sticker.getMaterialId(), sticker.getInnerARIndex()));
            filterInfo.put("应用特效(6.0后)", buildStickerKey(sticker));
            int subFilterAlpha = sticker.getSubFilterAlpha();
            filterInfo.put("特效滑竿值(6.0后)", String.valueOf(subFilterAlpha));
            int beautyAlpha = sticker.getBeautyAlpha();
            filterInfo.put("美颜滑竿值(6.0后)", String.valueOf(beautyAlpha));
            filterInfo.put("识别类别", String.valueOf(processProcedure.mProcessPipeline.getImageClassification()));
            //单次应用特效stat
            reportBeautyStat(subFilterAlpha, beautyAlpha, sticker);
        } else {
            filterInfo.put("应用特效(6.0后)", "原图");
            filterInfo.put("特效滑竿值(6.0后)", "无");
            filterInfo.put("美颜滑竿值(6.0后)", "无");
            filterInfo.put("识别类别", String.valueOf(processProcedure.mProcessPipeline.getImageClassification()));
        }

        BeautyFileManager beautyFileMgr = BeautyFileManager.getInstance();
        filterInfo.put("美颜档案", beautyFileMgr.isAvailable() ? "开" : "关");
        EventReporter.onEvent("mh_effectsyes", filterInfo);

        ImageProcessMonitor.Companion.getInstance().recordAction("滤镜", buildStickerKey(sticker), null, processProcedure);

        finish();
    }

    /* 沿用来源处理流程的图片分类结果 */
    private void restoreImageClassification() {
        // Finds the source procedure through a weak reference by the id in the intent; if it is
        // absent or was collected, the holder keeps its prior value.
        String processId = getIntent().getStringExtra("extra_process_source_procedure_id");
        Reference<ImageProcessProcedure> procedureReference =
                BitmapCache.weakProcedureCache.get(processId);
        ImageProcessProcedure sourceProcedure = procedureReference != null ? procedureReference.get() : null;
        if (null != sourceProcedure) {
            int sceneId = sourceProcedure.mProcessPipeline.getImageClassification();

            FilterImageClassificationHolder.setImageClassification(sceneId);
        }
    }

    public void updateSubFilter(CameraSticker sticker) {
        if (subBeautyFragment == null) {
            return;
        }
        subBeautyFragment.updateSticker(sticker);
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    protected boolean shouldSkipPreview() {
        // Scales the original image to the screen size; a preview of info[0] by info[1] is
        // generated only when info[2] is non-zero, and the method always returns true.
        int[] info = com.renvozo.image_process.BitmapUtil.getScaleInfo(processProcedure.getOriginalImage(), DensityUtils.getScreenWidth(),
                DensityUtils
                        .getScreenHeight());
        if (info[2] != 0) {
            processProcedure.generatePreview(info[0], info[1]);
        }
        return true;
    }

    /**
     * Holds the activity weakly through WeakActivityHandler and routes controller and fragment
     * messages to it.
     */
    private static class FilterHandler extends WeakActivityHandler<ActivityFilter> {
        public FilterHandler(ActivityFilter activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ActivityFilter activity, Message msg) {

            // The failure and applied messages both end the screen; an applied message whose obj
            // is not a CameraSticker is ignored.
            if (msg.what == FilterPreviewController.MSG_PROCESS_FAILED) {
                activity.recoverOrFinish();

            } else if (msg.what == FilterPreviewController.MSG_FILTER_APPLIED) {
                if (msg.obj instanceof CameraSticker) {
                    activity.applyFilterSticker((CameraSticker) msg.obj);
                }
            } else if (msg.what == FilterPreviewController.MSG_PREVIEW_READY) {
                // When the preview is ready and the activity is still alive, the mini-program
                // dialog may be shown unless ConfigFlags.enabled is set; the log line runs either
                // way.
                if (!activity.isFinishing() && !activity.isDestroyed()
                        && !ConfigFlags.enabled) {
                    MiniProgramDialogHelper.showIfNeeded(activity);
                }
                Logger2.debug("ActivityFilter", "Message not cared.");
            } else if (msg.what == BaseMaterialFragment.UI_MESSAGE_WHAT && activity.statePromptHelper != null) {
                // arg1 > 0 selects the online-missing text, otherwise the inline one.
                activity.statePromptHelper.show(msg.arg1 > 0 ? R.string.material_online_missed
                        : R.string.material_inline_missed);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // For request 376, the returned subcategory and material ids go to the selector
                // fragment, which is read again by tag in case the instance changed.
                case 376:
                    long categoryId = data.getLongExtra(
                            "extra_function_sub_category_id", 0L);
                    long[] extraIds = data.getLongArrayExtra(
                            "extra_function_material_ids");
                    beautyFragment = (FilterSelectorFragment) getSupportFragmentManager()
                            .findFragmentByTag("FragmentBeautyFilterSelector");
                    if (beautyFragment != null) {
                        beautyFragment.applyMaterialSelection(categoryId, extraIds);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with an empty back stack is consumed while processing or while the package intro
        // shows, hiding the intro. Otherwise it behaves like the cancel button. Menu is always
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if ((filterPresenter != null && filterPresenter.isProcessing())
                    || beautyFragment.isPackageIntroShowing()) {
                if (beautyFragment.isPackageIntroShowing()) {
                    beautyFragment.hidePackageIntro();
                }
                return true;
            }
            if (CameraSettings.beautyFilterEnabled.getBoolean()) {
                CameraSettings.meihuaFilterPref.commit(false);
            }
            EventReporter.onEvent("mh_effectsno");
            finish();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (filterPresenter != null) {
            // Passes isFinishing() so the controller can tell a final pause from a temporary one.
            filterPresenter.releaseResources(isFinishing());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The saved state is handed back to createTipIfNeeded in onCreate.
        if (recommendTipManager != null) {
            recommendTipManager.saveState(outState);
        }
    }
}

/*
 * Runs the photo-frame editing screen. It feeds the procedure's image into a
 * FramePreviewController, hosts a FrameSelectorFragment that lists frame materials, and keeps a
 * three-tab bottom bar (poster, simple, colorful) in step with that fragment in both directions.
 * Tab changes switch the fragment's category and the color picker, and the fragment calls back
 * through onRedirectCategory, onCategoryStateChanged and setUiDelay. On confirm, a modified
 * pipeline saves and its result returns to uiHandler as MSG_SAVE_BITMAP. applyPatchedWorld then
 * runs reportMaterialApplied on a background thread, which commits the result, reports analytics
 * and posts MSG_FINISH_ACTIVITY. onCreate must run initViews before initFrameFragment, and both
 * before any fragment callback touches the tab buttons.
 */
package com.renvozo.meitupic.modularembellish.frame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.async.BackgroundExecutor;
import app.bridge.ModuleBridge;
import app.material.MaterialDataControl;

import ui.BitmapUtils;

import event.AppEventBus;

import clickutil.RapidActionGuard;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.BitmapCache;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.widget.DotRadioButton;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.TopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.PatchedWorldEntity;
import com.renvozo.meitupic.meltenor.core.entities.PosterEntity;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorld;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PosterPhotoPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.TextPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.VisualPatch;
import com.renvozo.meitupic.meltenor.core.frame.simple_frame.SimpleFrame;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.communitypop.CommunityRecommendTipManager;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;

import constants.FileConstants;


import app.xml.WeatherFormatter;

import app.ui.handler.WeakActivityHandler;

import java.util.HashMap;
import java.util.LinkedList;

import app.location.LocationProvider;

import logging.Logger2;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.material.feedback.TipBar;

import report2.EditDetailReporter;


import app.stats.MergeStatItem;

import am.StickerEditListener;

import app.weather.WeatherEvent;

/**
 * Frame相框主Activity
 */
public class ActivityFrame extends MTImageProcessActivity
        implements CentralController, View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        StickerEditListener, FrameSelectorFragment.FrameChangeListener {

    /**
     * Message code that the handler answers by passing false to setUiEnabled and finishing. Only
     * reportMaterialApplied posts it, once its result and analytics are done.
     */
    public static final int MSG_FINISH_ACTIVITY = AbsUIController.allocateUniqueMessageWhat();

    /**
     * 默认使用海报边框
     */
    private static final int DEFAULT_FRAME_BUTTON_ID = R.id.rb_poster_frame;
    /**
     * Tag used to look up an existing fragment after recreation, so a restored fragment is reused
     * instead of a second one being added.
     */
    private static final String FRAGMENT_TAG = FrameSelectorFragment.class.getSimpleName();

    /**
     * Receives messages from the pipeline and the fragment and dispatches them in
     * handleActivityMessage, which is given the activity.
     */
    private final MessageHandler uiHandler = new MessageHandler(this);
    /**
     * Id of the checked tab. initFrameFragment uses it to pick the fragment's first subcategory,
     * and onCheckedChanged and onRedirectCategory update it.
     */
    private int selectedFrameButtonId = DEFAULT_FRAME_BUTTON_ID;

    private TipBar statePrompt;
    private FramePreviewController pipeline;
    private FrameSelectorFragment frameFragment;

    /**
     * When true, the next tab change asks the material selector to refresh its selection and then
     * clears the flag.
     */
    private boolean pendingRefresh = false;

    // 底部菜单
    private RadioGroup bottomMenu;
    private DotRadioButton posterButton;
    private DotRadioButton simpleButton;
    private DotRadioButton colorfulButton;

    /**
     * Stays null when createTipIfNeeded returns null, so onSaveInstanceState checks it first.
     */
    private CommunityRecommendTipManager communityTipManager;

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * Routes pipeline results (failure, saved entity, preview updated), the fragment's
     * missing-material notice and the finish request to activity methods.
     */
    private static class MessageHandler extends WeakActivityHandler<ActivityFrame> {

        public MessageHandler(ActivityFrame activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ActivityFrame activity, Message msg) {
            // A failed process falls back to recoverOrFinish.
            if (msg.what == FramePreviewController.MSG_PROCESS_FAILED) {
                activity.recoverOrFinish();
            } else if (msg.what == FramePreviewController.MSG_SAVE_BITMAP) {
                Object saveData = msg.obj;
                if (saveData != null && saveData instanceof PatchedWorldEntity) {
                    // Any other payload type is ignored, and the screen stays as it is.
                    activity.applyPatchedWorld((PatchedWorldEntity) saveData);
                }
            } else if (msg.what == FramePreviewController.MSG_UPDATE_PREVIEW) {
                Logger2.debug("ActivityFrame", "frame process success");
            } else if (msg.what == BaseMaterialFragment.UI_MESSAGE_WHAT) {
                // 素材缺失提示
                if (activity.statePrompt != null) {
                    // arg1 selects the message: for example, arg1 = 1 shows the online-missed text
                    // and arg1 = 0 shows the inline-missed text.
                    activity.statePrompt.show(msg.arg1 > 0 ?
                            R.string.material_online_missed : R.string.material_inline_missed);
                }
            } else if (msg.what == MSG_FINISH_ACTIVITY) {
                // The progress state is switched off before finish runs.
                activity.setUiEnabled(false);
                activity.finish();
            }
        }
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        return new ImageProcessProcedure("边框", FileConstants.PROCEDURE_DIR, 160, 0, true);
    }

    @Override
    protected boolean shouldSkipPreview() {
        // 按最大2500边长生成预览图
        int[] sizeW_H = BitmapUtil.getScaleInfo(processProcedure.getOriginalImage(), 2500, 2500);
        processProcedure.generatePreview(sizeW_H[0], sizeW_H[1]);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For this request code, location updates stop and the fragment reapplies its current
            // material with true.
            case 1028:
                LocationProvider.getInstance().stopLocationUpdates();
                if (frameFragment != null) {
                    frameFragment.reapplyMaterial(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Used when the user confirms without a saved change. It sends the same event name as
     * reportMaterialApplied, but with only the original-image entry. The B+ prefixed name is used
     * when isFromThirdBeautyPlus is true.
     */
    private void reportFrameEvent() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("原图", "原图");
        if (isFromThirdBeautyPlus()) {
            EventReporter.onEvent("B+_mh_framesyes", hashMap);
        } else {
            EventReporter.onEvent("mh_framesyes", hashMap);
        }
    }

    /**
     * Maps a frame material id to its bottom tab. 0 falls back to the default poster tab, and any
     * other unknown id returns -1, which onRedirectCategory treats as "leave the tabs alone".
     */
    private int getButtonIdForFrame(long frameId) {
        // Example: 1001 returns the simple tab and 1002 the colorful tab, while 5000 returns -1.
        if (frameId == 0L) {
            return DEFAULT_FRAME_BUTTON_ID;
        } else if (frameId == 1009L) {
            return R.id.rb_poster_frame;
        } else if (frameId == 1001L) {
            return R.id.rb_simple_frame;
        } else if (frameId == 1002L) {
            return R.id.rb_colorful_frame;
        } else {
            return -1;
        }
    }

    // 初始化View
    private void initViews() {
        // Cancel and confirm both go to onClick.
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        // The group listener is attached before a tab is checked, so the check below reaches
        // onCheckedChanged. At that point frameFragment and pipeline are still null, so no
        // category switch or color-picker call happens yet.
        bottomMenu = findViewById(R.id.frame_bottom_menu);
        bottomMenu.setOnCheckedChangeListener(this);

        posterButton = bottomMenu.findViewById(R.id.rb_poster_frame);
        simpleButton = bottomMenu.findViewById(R.id.rb_simple_frame);
        colorfulButton = bottomMenu.findViewById(R.id.rb_colorful_frame);

        ((RadioButton) findViewById(selectedFrameButtonId)).setChecked(true);
    }

    /**
     * 初始化边框图选择Fragment
     */
    private void initFrameFragment() {
        // Created first so it can be handed to the fragment's panel animator at the end of this
        // method.
        statePrompt = new TipBar<>(this, R.id.state_prompt);

        pipeline = new FramePreviewController<>(this, processProcedure);
        // In async mode, when the preview is not ready, the pipeline starts from the cached bitmap
        // (which may be null) and the screen waits on the pipeline's named condition. A later
        // setProcessedImage replaces that source with the real image.
        if (processProcedure.isModeAsyncInitialize()) {
            if (!isPreviewReady()) {
                pipeline.setSourceBitmap(getCachedBitmap());
                setWaitLock(pipeline.newCondition("condition__display_image_initialized"),
                        pipeline.getConditionCoordinateLock());
            } else {
                pipeline.setSourceBitmap(getProcessedImage2());
            }
        } else {
            pipeline.setSourceBitmap(getProcessedImage2());
        }

        // 初始化Fragment
        frameFragment = (FrameSelectorFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Only a newly created fragment gets arguments and is added. A restored one keeps the
        // arguments it already had.
        if (frameFragment == null) {
            frameFragment = new FrameSelectorFragment();
            Bundle extras = new Bundle();
            extras.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
            extras.putLong("long_arg_key_involved_sub_module",
                    SubModule.FRAME.getSubModuleId());

            // The subcategory follows the checked tab. For example, with rb_simple_frame checked,
            // the fragment opens on FRAME_SIMPLE's default subcategory. Any other id keeps the
            // poster default.
            long subCategoryId = Category.FRAME_POSTER.getDefaultSubCategoryId();
            if (selectedFrameButtonId == R.id.rb_simple_frame) {
                subCategoryId = Category.FRAME_SIMPLE.getDefaultSubCategoryId();
            } else if (selectedFrameButtonId == R.id.rb_colorful_frame) {
                subCategoryId = Category.FRAME_COLOR.getDefaultSubCategoryId();
            } else if (selectedFrameButtonId == R.id.rb_poster_frame) {
                subCategoryId = Category.FRAME_POSTER.getDefaultSubCategoryId();
            }
            extras.putLong("arg_key_initial_selected_subcategory_id",
                    subCategoryId);

            frameFragment.setArguments(extras);

            // commitAllowingStateLoss lets the transaction go through even after state has been
            // saved, at the cost of it not being kept in that saved state.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_fragment_frame_list, frameFragment, FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
        // Runs for both new and reused fragments, so the fragment always edits this activity's
        // current pipeline and reports to its statePrompt.
        frameFragment.setEditor(pipeline);
        frameFragment.panelAnimator.callback = statePrompt;
    }

    /**
     * Shows or hides the progress state with no message text.
     */
    private void showPrompt(boolean show) {
        showProgressWithMessage(show, null);
    }

    /**
     * Hands the frame id to the base class's delayed progress display.
     */
    private void selectFrame(long frameId) {
        showProgressWithDelay(frameId);
    }

    /**
     * 更新海报边框分类的新素材标记
     */
    private static void showPosterCategory() {
        // Clears the poster category's new flag. onCheckedChanged runs it on BackgroundExecutor.
        MaterialDataControl.setSubCategoryNewFlag(Category.FRAME_POSTER.getCategoryId(), false);
    }

    /**
     * 更新简单边框分类的新素材标记
     */
    private static void showSimpleCategory() {
        MaterialDataControl.setSubCategoryNewFlag(Category.FRAME_SIMPLE.getCategoryId(), false);
    }

    /**
     * 更新炫彩边框分类的新素材标记
     */
    private static void showColorCategory() {
        MaterialDataControl.setSubCategoryNewFlag(Category.FRAME_COLOR.getCategoryId(), false);
    }

    /**
     * Runs on a background thread started by applyPatchedWorld. It first stores the entity's
     * processed topic scheme as extra data and commits the result, then builds one analytics map
     * describing the applied material, and finally posts the finish message.
     */
    private void reportMaterialApplied(PatchedWorldEntity patchedWorldEntity) {
        // ====== 保存Bitmap及数据 ======
        Bundle retBundle = new Bundle(1);
        retBundle.putSerializable(
                "image_process_extra__material", new TopicEntity().processTopicScheme(patchedWorldEntity.getTopicScheme()));
        processProcedure.appendExtraData(retBundle);
        commitResult(null);
        // ===========================

        HashMap<String, String> hashMap = new HashMap<>();
        // With no selected material, both the key and the value stay as the original-image label.
        MaterialEntity materialEntity = frameFragment.getMaterialSelector().getSelectedMaterial();
        String materialIdStr = "原图";
        String parentCategoryName = "原图";
        if (materialEntity != null) {
            materialIdStr = String.valueOf(materialEntity.getMaterialId());
            Category category = Category.getCategoryBySubCategory(materialEntity.getSubCategoryId());
            reportCategoryUsage(materialEntity.getMaterialId(), category);

            switch (category) {
                case FRAME_POSTER:
                    parentCategoryName = "海报边框";
                    // The cast is reached only when the material's subcategory resolves to
                    // FRAME_POSTER.
                    PatchedWorld patchedWorld = ((PosterEntity) materialEntity).getPatchedWorld();
                    LinkedList<VisualPatch> patchList;
                    // The text flag reads "是" when at least one text patch was edited and "否" when
                    // text patches exist but none was edited. It reads "无" when there is no text
                    // patch, no patch list or no patched world.
                    if (patchedWorld != null && (patchList = patchedWorld.getLayeredPatches()) != null) {
                        boolean hasText = false;
                        boolean isModifiedText = false;
                        for (VisualPatch visualPatch : patchList) {
                            if (visualPatch instanceof TextPatch) {
                                hasText = true;
                                TextPatch textPatch = (TextPatch) visualPatch;
                                if (textPatch.hasEdit()) {
                                    isModifiedText = true;
                                }
                            }
                        }
                        if (hasText) {
                            hashMap.put("是否更改文案", isModifiedText ? "是" : "否");
                        } else {
                            hashMap.put("是否更改文案", "无");
                        }
                    } else {
                        hashMap.put("是否更改文案", "无");
                    }
                    break;
                case FRAME_SIMPLE:
                    parentCategoryName = "简单边框";
                    break;
                case FRAME_COLOR:
                    parentCategoryName = "炫彩边框";
                    break;
                // Materials outside the three frame categories are reported the same way as no
                // material.
                default:
                    materialIdStr = "原图";
                    parentCategoryName = "原图";
                    break;
            }
            // Only for this material id, the map also carries the pipeline's selected color as a
            // hex string.
            if (materialEntity.getMaterialId() == 10099000L) {
                hashMap.put("颜色", pipeline.getSelectedColorHex());
            }

            // This second pass looks at the saved entity's patched world, not the selected
            // material's, and skips SimpleFrame worlds.
            PatchedWorld patchedWorld = patchedWorldEntity.getPatchedWorld();
            if (patchedWorld != null && !SimpleFrame.class.isInstance(patchedWorld)) {
                LinkedList<VisualPatch> patchList = patchedWorld.getLayeredPatches();
                boolean hasBitmap = false;
                boolean isNoFilter = false;
                // hasBitmap becomes true at the first photo patch with a non-empty filter path. If
                // that patch has its filter enabled, isNoFilter is set and the loop stops, which
                // maps to "滤镜"; otherwise the value is "原图".
                for (int i = 0; i < patchList.size(); i++) {
                    VisualPatch visualPatch = patchList.get(i);
                    if (visualPatch instanceof PosterPhotoPatch) {
                        PosterPhotoPatch posterPhotoPatch = (PosterPhotoPatch) visualPatch;
                        if (!TextUtils.isEmpty(posterPhotoPatch.getFilterFilePath())) {
                            hasBitmap = true;
                            if (posterPhotoPatch.isFilterEnabled()) {
                                isNoFilter = true;
                                break;
                            }
                        }
                    }
                }
                if (hasBitmap) {
                    hashMap.put("分类", isNoFilter ? "滤镜" : "原图");
                }
            }
        }
        // The category name is the key and the material id is the value. For example, simple frame
        // 1234 gives {"简单边框": "1234"}, and no material gives {"原图": "原图"}.
        hashMap.put(parentCategoryName, materialIdStr);
        if (isFromThirdBeautyPlus()) {
            EventReporter.onEvent("B+_mh_framesyes", hashMap);
        } else {
            EventReporter.onEvent("mh_framesyes", hashMap);
        }
        // Finishing is posted through uiHandler rather than called from this background thread.
        uiHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
        ImageProcessMonitor.Companion.getInstance().recordAction("边框", materialIdStr, null, processProcedure);
    }

    /**
     * 更新海报边框分类的新素材标记
     */
    private static void showPosterCategoryOnLoad() {
        MaterialDataControl.setSubCategoryNewFlag(Category.FRAME_POSTER.getCategoryId(), false);
    }

    /**
     * 更新简单边框分类的新素材标记
     */
    private static void showSimpleCategoryOnLoad() {
        MaterialDataControl.setSubCategoryNewFlag(Category.FRAME_SIMPLE.getCategoryId(), false);
    }

    /**
     * 更新炫彩边框分类的新素材标记
     */
    private static void showColorCategoryOnLoad() {
        MaterialDataControl.setSubCategoryNewFlag(Category.FRAME_COLOR.getCategoryId(), false);
    }

    /**
     * Records a merged stat only for the three frame categories. For example, material 1234 in a
     * category whose id is 7 gives extraInfo "1234\b7", with a backspace character as the
     * separator.
     */
    private void reportCategoryUsage(Long materialId, Category category) {
        if (category == Category.FRAME_POSTER
                || category == Category.FRAME_SIMPLE
                || category == Category.FRAME_COLOR) {
            String extraInfo = materialId + "\b" + category.getCategoryId();
            EditDetailReporter.getInstance()
                    .addEvent(new MergeStatItem("02008", extraInfo));
        }
    }

    /**
     * A null entity goes straight to recoverOrFinish on the calling thread. A non-null one is
     * reported on a background thread.
     */
    private void applyPatchedWorld(final PatchedWorldEntity patchedWorldEntity) {
        if (patchedWorldEntity != null) {
            BackgroundExecutor.execute(() -> reportMaterialApplied(patchedWorldEntity));
        } else {
            recoverOrFinish();
        }
    }

    @Override
    public void runOnUi(Runnable runnable) {

    }

    @Override
    protected void setProcessedImage(Bitmap processedImage) {
        // The pipeline can still be null when this runs before initFrameFragment. In that case
        // only the base class stores the image.
        super.setProcessedImage(processedImage);
        if (pipeline != null) {
            pipeline.setSourceBitmap(processedImage);
        }
    }

    @Override
    public void onRedirectCategory(long materialId) {
        // For example, material 1002 maps to the colorful tab. Checking it fires onCheckedChanged,
        // which switches the fragment's category and hides the color picker.
        int checkButtonId = getButtonIdForFrame(materialId);
        if (checkButtonId != -1) {
            if (checkButtonId != selectedFrameButtonId) {
                selectedFrameButtonId = checkButtonId;
            }
            if (bottomMenu != null) {
                bottomMenu.check(checkButtonId);
            }
        }
    }

    @Override
    public void setUiDelay(final long frameId) {
        // The frame selection is moved onto the UI thread, so callers may use any thread.
        runOnUiThread(() -> selectFrame(frameId));
    }

    @Override
    protected void onBackStackEmpty() {
        super.onBackStackEmpty();
        if (isFromThirdBeautyPlus()) {
            EventReporter.onEvent("B+_mh_framesno");
        } else {
            EventReporter.onEvent("mh_framesno");
        }
    }

    @Override
    public void setUiEnabled(final boolean enabled) {
        // The flag is passed to showPrompt on the UI thread: true shows the progress state and
        // false hides it.
        runOnUiThread(() -> showPrompt(enabled));
    }

    @Override
    public void onExitConfirmed() {
        onBackStackEmpty();
        finish();
    }

    @Override
    public void onCategoryStateChanged(boolean isPosterNew, boolean isSimpleNew, boolean isColorNew) {
        // 新增显示红点
        posterButton.setShowSmallDot(isPosterNew && !posterButton.isChecked());
        simpleButton.setShowSmallDot(isSimpleNew && !simpleButton.isChecked());
        colorfulButton.setShowSmallDot(isColorNew && !colorfulButton.isChecked());

        if (isPosterNew && posterButton.isChecked()) {
            BackgroundExecutor.execute(ActivityFrame::showPosterCategoryOnLoad);
        } else if (isSimpleNew && simpleButton.isChecked()) {
            BackgroundExecutor.execute(ActivityFrame::showSimpleCategoryOnLoad);
        } else if (isColorNew && colorfulButton.isChecked()) {
            BackgroundExecutor.execute(ActivityFrame::showColorCategoryOnLoad);
        }
    }

    /**
     * 获取缓存图
     *
     * @return 缓存图，无效时返回null
     */
    public Bitmap getCachedBitmap() {
        // An invalid cache entry returns null, so the pipeline can start with a null source in
        // async mode.
        return BitmapUtils.isValid(BitmapCache.getImage()) ? BitmapCache.getImage() : null;
    }

    /**
     * UI线程Handler
     */
    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * 底部选项卡切换事件
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ignores callbacks for a missing view or an unchecked button. For example, clearing the
        // group reports an id with no matching button.
        DotRadioButton button = group.findViewById(checkedId);
        if (button == null || !button.isChecked()) {
            return;
        }
        if (checkedId == R.id.rb_poster_frame) {
            // isPressed separates user taps from programmatic checks, so the click event is sent
            // only for taps.
            if (button.isPressed()) {
                EventReporter.onEvent("mh_framebuttonsclick", "点击", "海报边框");
            }
            selectedFrameButtonId = checkedId;
            if (frameFragment != null) {
                frameFragment.getMaterialSelector().switchCategory(Category.FRAME_POSTER, true);
            }
            if (pipeline != null) {
                // Only the poster tab may show the color picker. The other two tabs hide it.
                pipeline.showColorPickerIfNeeded();
            }
            // 如果显示小红点，更新显示状态
            if (button.isShowSmallDot()) {
                BackgroundExecutor.execute(ActivityFrame::showPosterCategory);
            }
        } else if (checkedId == R.id.rb_simple_frame) {
            if (button.isPressed()) {
                EventReporter.onEvent("mh_framebuttonsclick", "点击", "简单边框");
            }
            selectedFrameButtonId = checkedId;
            if (frameFragment != null) {
                frameFragment.getMaterialSelector().switchCategory(Category.FRAME_SIMPLE, true);
            }
            if (pipeline != null) {
                pipeline.hideColorPicker();
            }
            // 如果显示小红点，更新显示状态
            if (button.isShowSmallDot()) {
                BackgroundExecutor.execute(ActivityFrame::showSimpleCategory);
            }
        } else if (checkedId == R.id.rb_colorful_frame) {
            if (button.isPressed()) {
                EventReporter.onEvent("mh_framebuttonsclick", "点击", "炫彩边框");
            }
            selectedFrameButtonId = checkedId;
            if (frameFragment != null) {
                frameFragment.getMaterialSelector().switchCategory(Category.FRAME_COLOR, true);
            }
            if (pipeline != null) {
                pipeline.hideColorPicker();
            }
            // 如果显示小红点，更新显示状态
            if (button.isShowSmallDot()) {
                BackgroundExecutor.execute(ActivityFrame::showColorCategory);
            }
        }

        // Runs after whichever category switch happened above.
        if (pendingRefresh && frameFragment != null) {
            frameFragment.getMaterialSelector().refreshSelection();
            pendingRefresh = false;
        }

        // The checked tab's dot is always removed, even when its flag was not cleared.
        button.setShowSmallDot(false);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped before any button is handled.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.btn_cancel) {
            // Cancel is ignored while the pipeline is applying a frame.
            if (pipeline != null && pipeline.isApplying()) {
                return;
            }
            // When handleBackWithConfirm returns false, the exit happens at once. Otherwise
            // nothing more is done here.
            if (!handleBackWithConfirm()) {
                onExitConfirmed();
            }
        } else if (id == R.id.btn_ok) {
            if (pipeline == null || pipeline.isApplying()) {
                return;
            }
            ImageProcessMonitor.Companion.getInstance().recordProcessedSize("边框", processProcedure);
            ModuleBridge.appsFlyerStatistics(this, "mh_framesyes");

            // With no selected material, the original-image event is sent and the screen closes
            // without saving.
            if (frameFragment == null
                    || (frameFragment.getMaterialSelector().getSelectedMaterial()) == null) {
                reportFrameEvent();
                finish();
                return;
            }

            Category category = frameFragment.getMaterialSelector().getSelectedCategory();

            // Only a modified pipeline saves, and only with a non-null entity. The save's outcome
            // comes back to uiHandler as MSG_SAVE_BITMAP, which leads to applyPatchedWorld.
            if (frameFragment != null
                    && processProcedure != null
                    && pipeline != null
                    && pipeline.isModified()) {
                PatchedWorldEntity patchedWorldEntity = pipeline.getPatchedWorldEntity();
                if (patchedWorldEntity != null) {
                    pipeline.save(patchedWorldEntity);
                }
            } else {
                reportFrameEvent();
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_frames__activity_frame);
        // Views come first: onCategoryStateChanged and onCheckedChanged use the buttons that
        // initViews assigns.
        initViews();
        initFrameFragment();
        // savedInstanceState lets the tip manager restore what onSaveInstanceState stored.
        communityTipManager = CommunityRecommendTipManager.createTipIfNeeded(this, R.drawable.meitu_beautify_recommend_tip_icon, "frame", savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the tip bar and the pipeline, then requests a garbage collection.
        if (statePrompt != null) {
            statePrompt.destroy();
        }
        if (pipeline != null) {
            pipeline.destroy();
        }
        System.gc();
    }

    /**
     * Delivered on the main thread, and only between onResume and onPause while registered. A
     * non-null weather updates the formatter, and the fragment reapplies its material with false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WeatherEvent weatherEvent) {
        Logger2.debug("gwtest", "onWeatherEvent callback");
        if (weatherEvent != null && weatherEvent.weather != null) {
            WeatherFormatter.getInstance().setWeather(weatherEvent.weather);
            if (frameFragment != null) {
                frameFragment.reapplyMaterial(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while no fragment is on the back stack and the pipeline is applying.
        // Menu is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                if (pipeline != null && pipeline.isApplying()) {
                    return true;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registration follows pause and resume, and isRegistered keeps each side from running
        // twice.
        if (AppEventBus.getDefault().isRegistered(this)) {
            AppEventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AppEventBus.getDefault().isRegistered(this)) {
            AppEventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the tip manager's state so onCreate can pass it back through createTipIfNeeded.
        if (communityTipManager != null) {
            communityTipManager.saveState(outState);
        }
    }

    /**
     * 边框是否已修改
     */
    @Override
    public boolean isFinishAllowed() {
        // True only when the procedure and pipeline exist and the pipeline reports a change.
        return processProcedure != null && pipeline != null && pipeline.isModified();
    }
}

/*
 * Runs a mosaic brush editor: the user paints or erases a mosaic effect over the image in an
 * MTXXGLSurfaceView, picks pens from a MosaicSelectorFragment and picks a brush size on a
 * five-step thumb slider. Callbacks from the GL view drive pen application, cursor display and the
 * undo/redo buttons. Parallel stacks record each stroke's material id and protect mode, so usage
 * can be reported on save. The portrait and background protect modes need a detected face and a
 * mask model, which is extracted or downloaded the first time one is chosen; its preview then
 * fades in through delayed handler messages. Saving replaces the pipeline image on a background
 * task and then finishes the activity through the handler.
 */
package com.renvozo.meitupic.modularembellish.pen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.obvavik.IMtPenCallback;
import com.renvozo.core.obvavik.ObvaVikJNIConfig;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.glide.MyAppGlideModule;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.widget.DotRadioButton;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.framework.pushagent.helper.MaterialTipsPopup;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.TopicEntity;
import com.renvozo.meitupic.meltenor.core.entities.MosaicPen;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.ProtectTipsPopup;
import com.renvozo.meitupic.modularembellish.zalvaria.ModelDownloadDialog;
import com.renvozo.meitupic.modularembellish.communitypop.CommunityRecommendTipManager;
import com.renvozo.meitupic.modularembellish.pen.view.MTXXGLSurfaceView;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.mtxx.global.config.AppPaths;
import com.renvozo.util.ActivityStateUtils;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.view.ChooseThumbView;
import com.renvozo.view.RoundMagnifierFrameView;
import com.renvozo.pug.core.PugLog;

import app.async.BackgroundExecutor;
import app.bridge.ModuleBridge;
import app.material.MaterialDataControl;
import app.material.feedback.TipBar;
import app.stats.SetStatGroup;
import app.ui.handler.WeakActivityHandler;
import analytics.AnalyticsUtil;
import mm.MosaicButtonsAnimator;
import am.StickerEditListener;
import frame.GlideRequestsFactory;
import mosaic.MosaicPenHelper;
import constants.FileConstants;
import ui.BitmapUtils;
import report2.EditDetailReporter;
import toast.ToastUtil;
import vi.AppConfigWriter;
import display.DensityUtils;

import java.util.HashSet;
import java.util.Stack;

/**
 * Implements the GL view's pen callbacks, the mode radio group listener and the selector
 * fragment's callbacks. Most of its state is read and written on the UI thread through
 * securelyRunOnUiThread.
 */
public class IMGMosaicActivity extends MTImageProcessActivity
        implements View.OnClickListener, CentralController,
        IMtPenCallback, RadioGroup.OnCheckedChangeListener,
        StickerEditListener, MosaicSelectorFragment.Callback2 {

    /**
     * The module whose mask drives both protect modes; applyProtectMode checks its usability and
     * download state, and its mask is extracted from the original image.
     */
    private static final ModuleEnum protectModule = ModuleEnum.MODULE_BODY;
    /**
     * Set by onSurfaceChanged and read by onPenSelected. It is volatile because the surface
     * callbacks post their work with securelyRunOnUiThread, so they may arrive off the UI thread.
     */
    private volatile boolean surfaceReady;
    /**
     * Holds a pen chosen before the surface was ready; applyPendingPen consumes it and clears it
     * to null.
     */
    private volatile MosaicPen pendingPen;
    /**
     * Kept so onDestroy can dismiss it. The download listener sets it to null after a terminal
     * event, so the next showModelDownload creates a fresh dialog.
     */
    private ModelDownloadDialog downloadDialog;
    private MTXXGLSurfaceView glView;

    /**
     * Becomes true once a protect mask has been handed to glView and is never reset, so later
     * protect-mode changes skip extraction and download.
     */
    private boolean moduleReady = false;

    /**
     * Static, so the centre hint in showUserHintOnce appears once while the class stays loaded,
     * not once per activity instance.
     */
    private static boolean userHintShown = false;

    /**
     * Start time of the current mask fade-in, set by flashMaskPreview; the handler's message 108
     * measures elapsed time from it.
     */
    private long lastDrawTime = 0;

    // 记录画笔大小，画笔模式时使用此数据
    private float bigPenSize = 0.4f;

    // 记录橡皮擦大小，橡皮擦模式时使用此数据
    private float smallPenSize = 0.81f;

    /**
     * Slider step (0 to 4) restored when paint mode is entered. The default 1 matches bigPenSize
     * 0.4, the value ThumbSizeListener maps step 1 to.
     */
    private int paintSizeIndex = 1;

    /**
     * Slider step restored for the eraser. The default 3 matches smallPenSize 0.81, the value for
     * step 3 in ThumbSizeListener.
     */
    private int eraserSizeIndex = 3;

    /**
     * Mirrors the checked radio button. onRedirectCategory may set it before the group exists, and
     * initViews checks it; setCurrentPen reads it to tell eraser mode from paint mode.
     */
    private int checkedModeId = R.id.rbtn_paint;

    private RoundMagnifierFrameView magnifierView;

    /**
     * Pen in effect for new strokes; null means eraser. onScrawlCancelled records its id after
     * each stroke.
     */
    private MosaicPen currentPen = null;

    /* 是否已使用/试用画笔，用来做统计 */
    private boolean penTried = false;

    /* 使用统计用的素材id */
    private final Stack<String> undoMaterials = new Stack<>();
    /**
     * Parallel to undoMaterials and always moved with it in undo and redo. pushUndoState clears
     * it, so a new stroke drops any redo history.
     */
    private final Stack<String> redoMaterials = new Stack<>();

    /**
     * Protect mode in effect for each recorded stroke, kept in step with undoMaterials;
     * reportMosaicUsage reads whatever remains after undos.
     */
    private final Stack<PROTECT_MODES> undoModes = new Stack<>();
    private final Stack<PROTECT_MODES> redoModes = new Stack<>();

    /* 处理消息 */
    private final UiHandler handler = new UiHandler(this);

    /* 画笔选择器 */
    private MosaicSelectorFragment mosaicSelector;

    /* 是否有覆盖图 */
    private boolean hasCoverImage = false;

    private View protectContainer = null;
    private ImageView penIconView;
    private ImageView coverView;

    // 底部滑动菜单容器
    private MosaicButtonsAnimator bottomSlideLayout;

    // 保护模式菜单
    private ScrollMenu scrollMenu;
    /**
     * Fixed order PORTRAIT, BACKGROUND, NONE, filled in initData. syncProtectMenu maps protectMode
     * to an index in this order.
     */
    private final ScrollMenu.Labeled[] protectOptions = new ScrollMenu.Labeled[3];
    private TextView protectStateText;
    private ImageView protectIcon;
    /**
     * Current protect state. It changes only in applyProtectModeNow and in the menu listener, and
     * pushUndoState snapshots it with each stroke.
     */
    private PROTECT_MODES protectMode = PROTECT_MODES.NONE;
    private DotRadioButton paintRadioButton;

    private View buttonsContainer;
    private RadioGroup modeRadioGroup;
    private View undoButton;
    private View redoButton;

    // 拖动笔刷时隐藏 buttonContainer
    private boolean touching = false;

    private ChooseThumbView penThumbView;
    private TipBar<?> statePrompt;

    private boolean showProtectTips = false;

    private CommunityRecommendTipManager communityTipManager;

    // 是否需要显示一条提示，提示用户点击素材库更多素材按钮
    private boolean showFirstHint = false;

    // 记录使用了哪些素材
    private HashSet<String> materialIds2;

    // 记录使用素材的颜色ID
    private HashSet<String> topicIds;

    /**
     * Collects used material ids and protect-mode labels for EditDetailReporter; it is filled only
     * in reportMosaicUsage.
     */
    private SetStatGroup usageStats = new SetStatGroup();

    /**
     * Menu item that pairs a label with a protect mode. The scroll menu only receives these, so
     * syncProtectMenu and menuListener can cast items back to read mode.
     */
    private static class LocalLabeled implements ScrollMenu.Labeled {
        private String text;
        private PROTECT_MODES mode;

        public LocalLabeled(String text, PROTECT_MODES mode) {
            this.text = text;
            this.mode = mode;
        }

        @Override
        public String getText() {
            return text;
        }
    }

    /**
     * Receives its activity through handleActivityMessage rather than holding a direct field.
     * Message 107 finishes the activity after a save, and 108 steps the mask fade-in.
     */
    private static final class UiHandler extends WeakActivityHandler<IMGMosaicActivity> {

        UiHandler(IMGMosaicActivity host) {
            super(host);
        }

        @Override
        protected void handleActivityMessage(IMGMosaicActivity mosaicActivity, Message msg) {
            // Sent by dismissSavingDialog 10 ms after a successful save: it logs, finishes, then
            // records the action against the still-reachable procedure.
            if (msg.what == 107) {
                PugLog.recordLevel1("IMGMosaicActivity", "On ok click[finish]");
                mosaicActivity.finish();
                ImageProcessMonitor.Companion.getInstance().recordAction("马赛克", null, null, mosaicActivity.processProcedure);
            } else if (msg.what == BaseMaterialFragment.UI_MESSAGE_WHAT) {
                // The selector posts this; a positive arg1 picks the online-missing message, zero
                // or less the built-in one.
                if (mosaicActivity.statePrompt != null) {
                    mosaicActivity.statePrompt.show(
                            msg.arg1 > 0 ? R.string.material_online_missed : R.string.material_inline_missed);
                }
            } else if (msg.what == 108) {
                // 开始蒙层渐显动画
                if (mosaicActivity.isFinishing()) return;
                // Alpha grows linearly with elapsed time up to 127 over 2000 ms; for example, 1000
                // ms elapsed gives 1000 * 127 / 2000 = 63.5, cast to 63. The handler re-posts
                // itself every 100 ms until 2000 ms pass, then restores alpha 127 and stops mask
                // rendering. A zero or negative duration stops the loop without touching the mask.
                long duration = System.currentTimeMillis() - mosaicActivity.lastDrawTime;
                // 大于两秒，停止蒙层显示
                if (duration > 2000) {
                    mosaicActivity.glView.setMosaicMaskColor(253, 73, 101, 127);
                    mosaicActivity.glView.setIsRenderMask(false);
                } else if (duration > 0) {
                    // 显示渐显蒙层
                    float percent = duration * 127f / 2000;
                    mosaicActivity.glView.setMosaicMaskColor(253, 73, 101, (int) percent);
                    mosaicActivity.handler.sendEmptyMessageDelayed(108, 100);
                }
            }
        }
    }

    /**
     * Records one stroke's material id and the current protect mode together, so undoing a stroke
     * moves both entries. Any redo history is discarded, as in a normal undo model.
     */
    private void pushUndoState(String materialId) {
        undoMaterials.add(materialId);
        redoMaterials.clear();

        undoModes.add(protectMode);
        redoModes.clear();
    }

    /**
     * 切换到橡皮擦模式
     */
    private void switchToEraser() {
        // Hides the pen menu first, because the selector's items are disabled in eraser mode.
        if (bottomSlideLayout.isVisible()) {
            bottomSlideLayout.hide();
        }
        // Restores the eraser's own slider step, so paint and eraser each keep their size; for
        // example, step 3 gives setPenSize(0.75).
        penThumbView.setPosition(eraserSizeIndex);
        glView.setPenSize(eraserSizeIndex / 4f);
        // A null pen marks eraser mode; setCurrentPen still applies it because checkedModeId is no
        // longer the paint button.
        setCurrentPen(null);
    }

    /**
     * 切换到画笔模式
     */
    private void switchToPaint() {
        // Restores the paint step and reapplies whatever material the selector currently has
        // selected.
        penThumbView.setPosition(paintSizeIndex);
        glView.setPenSize(paintSizeIndex / 4f);
        setCurrentPen((MosaicPen) mosaicSelector.getMaterialSelector().getSelectedMaterial());
    }

    /**
     * Codes 0 and 103 select paint mode. Any other code returns -1, which onRedirectCategory ignores.
     */
    private int functionCodeToModeId(long code) {
        if (code == 0) return R.id.rbtn_paint;
        if (code == 103) return R.id.rbtn_paint;
        return -1;
    }


    /**
     * Looks the fragment up by tag first, so after a recreation the restored instance is reused
     * instead of a second one being added. commitAllowingStateLoss lets the add go ahead even if
     * state has already been saved.
     */
    private void initMosaicSelector() {
        mosaicSelector = (MosaicSelectorFragment)
                getSupportFragmentManager().findFragmentByTag("FragmentMosaicSelector");

        // 避免重复add fragment
        if (mosaicSelector == null) { //还未添加过
            mosaicSelector = (MosaicSelectorFragment) MosaicSelectorFragment.newInstance();
            // Only a newly created fragment gets the prompt wired as its panel animator callback;
            // a restored one keeps whatever it already has.
            mosaicSelector.panelAnimator.callback = statePrompt;

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fl_fragment_mosaic_list, mosaicSelector, "FragmentMosaicSelector")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Must run before setContentView in onCreate, so the native pen engine is set up, with the
     * template directory plus a trailing slash, before the GL view is inflated.
     */
    private void initPenEngine() {
        ObvaVikJNIConfig.instance().ndkInit(this, AppPaths.getTemplateDirectory() + "/");
    }

    /**
     * Wires every view. setUiEnabled(true) here shows the loading indicator, which
     * setProcessedImage hides once the image is in.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        setUiEnabled(true);
        statePrompt = new TipBar<>(this, R.id.state_prompt);

        coverView = (ImageView) findViewById(R.id.img_cover_view);
        // Until the GL background is ready, the cover bitmap, taken from BitmapCache if valid,
        // sits above the GL view and swallows touches.
        coverView.setOnTouchListener((v, event) -> onCoverTouch(v, event));
        if (BitmapUtils.isValid(BitmapCache.getImage())) {
            coverView.setImageBitmap(BitmapCache.getImage());
            hasCoverImage = true;
        }

        glView = (MTXXGLSurfaceView) findViewById(R.id.img_photo);
        magnifierView = (RoundMagnifierFrameView) findViewById(R.id.magnifier_frame_view);
        magnifierView.setRoundValue(5);
        glView.setCursorEnabled(true);
        glView.setBackgroundColor(46, 47, 48, 255);
        glView.setCallback(this);
        glView.setMagnifierView(magnifierView);
        glView.requestRenderToView();

        penThumbView = (ChooseThumbView) findViewById(R.id.paint_widget);
        penThumbView.setOnCheckedPositionListener(new ThumbSizeListener());
        // Step 1 matches the default paintSizeIndex, since paint is the mode checked first.
        penThumbView.setPosition(1);

        penIconView = (ImageView) findViewById(R.id.imgv_mosaic_icon);
        penIconView.setOnClickListener(this);

        scrollMenu = (ScrollMenu) findViewById(R.id.mosaic_scroll_menu);
        scrollMenu.setMenuListener(menuListener);

        // This local shadows the field of the same name; showProtectTips looks the view up again
        // itself.
        View protectContainer = findViewById(R.id.ll_protect_container);
        protectContainer.setOnClickListener(this);
        // A touch here opens the protect menu directly, and later move events are fed to the menu
        // too.
        protectContainer.setOnTouchListener((v, event) -> onProtectTouch(v, event));
        protectStateText = (TextView) protectContainer.findViewById(R.id.tv_mosaic_protect_state);
        protectIcon = (ImageView) protectContainer.findViewById(R.id.imgv_mosaic_protect_icon);

        if (!AppConfigWriter.isProtectIconEnabled()) {
            protectIcon.setVisibility(View.GONE);
        }

        buttonsContainer = findViewById(R.id.ll_buttons_container2);
        // The animator fades the selector list and slides the thumb slider, pen icon and protect
        // container together, anchored to the buttons row. The list starts INVISIBLE until the
        // first toggle in setProcessedImage.
        bottomSlideLayout = new MosaicButtonsAnimator();
        View mosaicMenu = findViewById(R.id.fl_fragment_mosaic_list);
        mosaicMenu.setVisibility(View.INVISIBLE);
        bottomSlideLayout.setVisibilityViews(new View[]{mosaicMenu});
        bottomSlideLayout.setTranslatedViews(new View[]{penThumbView, penIconView, protectContainer});
        bottomSlideLayout.setAnchorView(buttonsContainer);
        penIconView.addOnLayoutChangeListener((v, left, top, right, bottom,
                                               oldLeft, oldTop, oldRight, oldBottom) ->
                onProtectLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        );

        // The divider's height sets the hidden offset; a change in its bottom triggers a recompute
        // of the slide distance.
        findViewById(R.id.v_bc).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onDividerLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        modeRadioGroup = (RadioGroup) findViewById(R.id.rg_layout);
        modeRadioGroup.setOnCheckedChangeListener(this);
        // Checking here fires onCheckedChanged. mosaicSelector has not been created yet at this
        // point, because onCreate calls initMosaicSelector after initViews.
        modeRadioGroup.check(checkedModeId);

        paintRadioButton = (DotRadioButton) findViewById(R.id.rbtn_paint);

        undoButton = findViewById(R.id.btn_undo);
        undoButton.setOnClickListener(this);
        // Both start disabled; refreshUndoRedoButtons enables them from the GL view's history
        // after each touch and undo/redo.
        undoButton.setEnabled(false);

        redoButton = findViewById(R.id.btn_redo);
        redoButton.setOnClickListener(this);
        redoButton.setEnabled(false);

        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    /**
     * Skips the update when finishing, because applyProtectModeNow may post it from the mask
     * extraction task after the activity is closing. Any mode other than PORTRAIT is shown as
     * background protection.
     */
    private void updateProtectLabel(PROTECT_MODES targetMode) {
        if (isFinishing()) {
            return;
        }
        if (targetMode == PROTECT_MODES.PORTRAIT) {
            // 人像保护
            protectStateText.setText(R.string.meitu_mosaic__protect_state_fg);
            protectIcon.setImageResource(R.drawable.meitu_mosaic__mosaic_protect_icon_fg);
            EventReporter.onEvent("mh_mosaicportrait_click", "分类", "人像保护");
        } else {
            // 背景保护
            protectStateText.setText(R.string.meitu_mosaic__protect_state_bg);
            protectIcon.setImageResource(R.drawable.meitu_mosaic__mosaic_protect_icon_bg);
            EventReporter.onEvent("mh_mosaicportrait_click", "分类", "背景保护");
        }
    }

    /**
     * 显示/隐藏加载中进度条
     */
    private void showLoading(boolean show) {
        showProgress(show);
    }

    /**
     * Forwards the function code as the delay argument of showProgressWithDelay, whose override
     * here has an empty body.
     */
    private void handleFunctionCodeUi(long functionCode) {
        showProgressWithDelay(functionCode);
    }

    // 根据分隔线位置重新计算菜单的平移距离
    private void updateMenuPosition() {
        // Slide distance is the gap from the pen icon's bottom to the divider's top, less a 5 dp
        // margin, and never negative. For example, with the divider top at 1500 px, the icon
        // bottom at 1300 px and 5 dp = 15 px, it is 185.
        int animAmount = findViewById(R.id.divider).getTop() - penIconView.getBottom() - DensityUtils.dp2px(5.0F);
        bottomSlideLayout.setAnimAmount(Math.max(animAmount, 0));
        // The animators are built again with the new amount; views are moved to match the slider's
        // current state, so a layout change does not leave them at a stale offset.
        bottomSlideLayout.clearAnimators();
        if (bottomSlideLayout.isVisible()) {
            for (View view : bottomSlideLayout.getTranslatedViews()) {
                view.setTranslationY(bottomSlideLayout.getAnimAmount());
            }
        } else {
            for (View view : bottomSlideLayout.getTranslatedViews()) {
                view.setTranslationY(0.0F);
            }
        }
    }

    /**
     * A positive height becomes the negative translation used when the panel is hidden. The slide
     * distance is recomputed only when the divider's bottom actually moved, after the next frame
     * via post.
     */
    private void onDividerLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (v.getHeight() > 0) {
            bottomSlideLayout.setHiddenTranslateY(-v.getHeight());
        }
        if (v.getHeight() != 0 && oldBottom != 0 && bottom != oldBottom) {
            penIconView.post(this::updateMenuPosition);
        }
    }

    /**
     * Returning true consumes the touch so nothing under the cover reacts while the engine has no
     * background. Once it has one, the cover is removed and the touch passes through.
     */
    private boolean onCoverTouch(View v, MotionEvent event) {
        // 引擎预览窗口显示，覆盖图消失；否则，覆盖图一直显示
        if (glView != null && glView.isBackgroundReady()) {
            v.setVisibility(View.GONE);
            return false;
        }
        return true;
    }

    /**
     * Face detection is checked only on ACTION_DOWN. With no detected face a toast is shown and
     * the menu stays closed; otherwise the menu is synced to protectMode, receives the down event,
     * and any running fade is stopped with the mask reset to alpha 127. Returning false in every
     * branch leaves the container's own click handling intact.
     */
    private boolean onProtectTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (coverView.getVisibility() == View.VISIBLE) {
                coverView.setVisibility(View.GONE);
            }
            MTFaceData detector = processProcedure.mProcessPipeline.getFaceData();
            if (detector == null || detector.getFaceCounts() < 1) {
                ToastUtil.showToastWithContext(this, getString(R.string.meitu_mosaic__unable_to_detect_face));
                EventReporter.onEvent("mh_mosaicportrait_click", "分类", "识别失败");
                return false;
            }
            syncProtectMenu();
            scrollMenu.onTouchEvent(event);
            cancelMaskFlash();
            glView.setIsRenderMask(false);
            glView.setMosaicMaskColor(253, 73, 101, 127);
        } else if (scrollMenu != null && scrollMenu.getVisibility() == View.VISIBLE) {
            scrollMenu.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Same distance as updateMenuPosition, but it uses the new bottom passed in for the pen icon
     * and does not reposition views.
     */
    private void onProtectLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
        bottomSlideLayout.setAnimAmount(Math.max(findViewById(R.id.divider).getTop()
                - bottom - DensityUtils.dp2px(5.0F), 0));
    }

    private void refreshGlView() {
        glView.hideCursor();
    }

    /**
     * Runs after each finished stroke. A pen stroke always pushes an undo entry with the pen's id.
     * An eraser stroke pushes one only while the eraser id is not yet in materialIds2, so only the
     * first eraser stroke is recorded. The first stroke with a newly selected pen also fires the
     * try event, because onPenSelected clears penTried.
     */
    private void onScrawlCancelled() {
        refreshUndoRedoButtons();
        final String materialId;
        if (currentPen != null) {
            materialId = currentPen.getMaterialId() + "";
            pushUndoState(materialId);
            materialIds2.add(materialId);
            // 记录所用渐变颜色ID
            if (currentPen.getMaterialId() == 10070130L) {
                if (mosaicSelector != null) {
                    String topicIdp = mosaicSelector.getColorHexString();
                    if (!TextUtils.isEmpty(topicIdp)) {
                        topicIds.add(topicIdp);
                    }
                }
            }

            if (!penTried) {
                EventReporter.onEvent("mh_mosaictry", "素材ID", materialId);
                penTried = true;
            }
        } else if (!materialIds2.contains("橡皮擦")) {
            materialId = "橡皮擦";
            materialIds2.add(materialId);
            pushUndoState(materialId);
        }

        glView.hideCursor();
    }

    /**
     * Clears the mosaic category's new-material flag; callers run it on BackgroundExecutor.
     */
    private static void reportMosaicCategory() {
        MaterialDataControl.setSubCategoryNewFlag(Category.MOSAIC.getCategoryId(), false);
    }

    /**
     * Posted 300 ms after the image is set, and shown only when the pipeline reports at least one
     * face.
     */
    private void showProtectTipsIfFace() {
        if (isFinishing()) return;

        MTFaceData detector = processProcedure.mProcessPipeline.getFaceData();
        if (detector == null || detector.getFaceCounts() <= 0) return;

        showProtectTips();
    }

    // 数据保存
    private void saveProcessedImage(NativeBitmap nativeBitmap, MosaicPen lastMosaicPen) {
        // Runs on BackgroundExecutor. It replaces the processed state with the GL result, attaches
        // the last pen's topic data if there is a pen, and commits. Any exception is logged and
        // turns the finally block into the failure path. If processProcedure is null, nothing is
        // written but the success path still runs, and that path finishes the activity.
        boolean failed = false;
        try {
            if (processProcedure != null) {
                PugLog.recordLevel1("IMGMosaicActivity", "On ok click[pipeline_to_state__fast]");
                processProcedure.mProcessPipeline.pipeline_to_state__fast(ImageState.PROCESSED)
                        .pipeline_replace(nativeBitmap, null);
                PugLog.recordLevel1("IMGMosaicActivity", "On ok click[lastMosaicPen:]" + lastMosaicPen);
                if (lastMosaicPen != null) {
                    Bundle bundle = new Bundle(1);
                    bundle.putParcelable("image_process_extra__material",
                            new TopicEntity().processTopicScheme(lastMosaicPen.getTopicScheme()));

                    processProcedure.appendExtraData(bundle);
                }
                PugLog.recordLevel1("IMGMosaicActivity", "On ok click[commitProcessedImage]");
                commitResult(null);
            }
        } catch (Exception e) {
            PugLog.recordThrowable("IMGMosaicActivity", e);
            failed = true;
        } finally {
            PugLog.recordLevel1("IMGMosaicActivity", "On ok click[finally]");
            if (failed) {
                securelyRunOnUiThread(this::onSaveFailed);
            } else {
                securelyRunOnUiThread(this::dismissSavingDialog);
            }
        }
    }

    /**
     * Hides the progress shown by showSavingDialog and shows a long low-memory toast; the activity
     * stays open.
     */
    private void onSaveFailed() {
        showProgress(false);
        ToastUtil.showLongToast(getString(R.string.meitu_app__low_raw));
    }

    /**
     * Called from the GL view's save callback. It shows progress on the UI thread, then does the
     * pipeline work off it.
     */
    private void saveNativeBitmap(MosaicPen lastMosaicPen, NativeBitmap nativeBitmap) {
        PugLog.recordLevel1("IMGMosaicActivity", "On ok click[save2NativeBitmap:]" + nativeBitmap);
        securelyRunOnUiThread(this::showSavingDialog);
        BackgroundExecutor.execute(() -> saveProcessedImage(nativeBitmap, lastMosaicPen));
    }

    private void showSavingDialog() {
        showProgress(true);
    }

    /**
     * Hides progress, then lets message 107 finish the activity 10 ms later.
     */
    private void dismissSavingDialog() {
        PugLog.recordLevel1("IMGMosaicActivity", "On ok click[blockUserInteractionImpl false]");
        showProgress(false);
        handler.sendEmptyMessageDelayed(107, 10);
    }

    private void onRedoDone() {
        securelyRunOnUiThread(this::refreshUndoRedoButtons);
    }

    /**
     * Reads the volatile field once and clears it before applying, so a pen is applied once even
     * if this is posted more than once.
     */
    private void applyPendingPen() {
        MosaicPen pen = pendingPen;
        if (pen != null) {
            pendingPen = null;
            setCurrentPen(pen);
        }
    }

    @Override
    public void onMaterialsChanged() {
        // Nothing
    }

    /**
     * The dot shows only for new materials while the paint tab is not checked; if the tab is
     * already checked, the new flag is cleared in the background instead.
     */
    @Override
    public void onNewMaterialsStateChanged(boolean yes) {
        paintRadioButton.setShowSmallDot(yes && !paintRadioButton.isChecked());
        if (yes && paintRadioButton.isChecked()) {
            BackgroundExecutor.execute(IMGMosaicActivity::reportMosaicCategory);
        }
    }

    @Override
    public void runOnUi(Runnable runnable) {
        // Nothing
    }

    /**
     * 设置图像背景
     *
     * @param bitmap 待显示的图像背景
     */
    @Override
    protected void setProcessedImage(Bitmap bitmap) {
        // Returns early once the activity is dead; all the UI steps below need live views.
        super.setProcessedImage(bitmap);

        if (!ActivityStateUtils.isActivityAlive(this)) {
            return;
        }

        // Falls back to the processed image for the cover only when no cached bitmap was found in
        // initViews.
        if (!hasCoverImage) {
            if (processProcedure != null && BitmapUtil.isBitmapValid(
                    processProcedure.getProcessedImage()))
                coverView.setImageBitmap(processProcedure.getProcessedImage().getImage());
        }
        glView.setBackgroundImage(processProcedure);

        // Reapplies the selected pen now that the GL view has a background, then toggles the pen
        // menu open and hides the loading indicator.
        mosaicSelector.applySelectedMaterial();

        bottomSlideLayout.toggle();
        if (scrollMenu != null)
            scrollMenu.bringToFront();
        setUiEnabled(false);
        handler.postDelayed(this::showProtectTipsIfFace, 300);
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        // Names the procedure for the monitor and passes the image size limit; the other arguments
        // are library parameters.
        return new ImageProcessProcedure("美化-马赛克", FileConstants.IMAGE_SIZE_LIMIT,
                128, 0, true);
    }

    // 画笔颜色改变回调
    @Override
    public void onColorChanged(int color) {
        // Passes the colour split into channels. White shows the pen's thumbnail on the icon; any
        // other colour shows a flat swatch of that colour.
        glView.setMtPenColor(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
        if (color == Color.WHITE) {
            if (mosaicSelector != null) {
                final MosaicPen mosaic = (MosaicPen) mosaicSelector.getMaterialSelector().getSelectedMaterial();
                if (mosaic != null) {
                    showPenThumbnail(mosaic);
                }
            }
        } else {
            penIconView.setImageDrawable(new ColorDrawable(color));
        }
    }

    @Override
    public Handler getUiHandler() {
        return handler;
    }

    /**
     * 点击返回
     */
    @Override
    public void onBackPressed() {
        // Back first closes the open protect menu and only otherwise leaves through the base
        // behaviour.
        if (scrollMenu.getVisibility() == View.VISIBLE) {
            scrollMenu.setVisibility(View.INVISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Like the other GL callbacks, both of these post their work to the UI thread because they
     * touch views.
     */
    @Override
    public void onCancelDrawing() {
        PugLog.recordLevel1("IMGMosaicActivity", "onCancelDrawing");
        securelyRunOnUiThread(this::refreshGlView);
    }

    @Override
    public void onCancelScrawlOperate() {
        PugLog.recordLevel1("IMGMosaicActivity", "onCancelScrawlOperate");
        securelyRunOnUiThread(this::onScrawlCancelled);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stored before branching so setCurrentPen, called from switchToPaint or switchToEraser,
        // sees the new mode.
        checkedModeId = checkedId;
        if (checkedId == R.id.rbtn_paint) {
            if (paintRadioButton.isShowSmallDot()) {
                BackgroundExecutor.execute(IMGMosaicActivity::reportMosaicCategory);
            }
            paintRadioButton.setShowSmallDot(false);

            switchToPaint();
            mosaicSelector.setItemsEnabled(true);
            // For this material id, re-entering paint mode resets the selector to its default
            // colour.
            if (currentPen != null && currentPen.getMaterialId() == 10070130L) {
                if (mosaicSelector != null) {
                    mosaicSelector.applyDefaultColor();
                }
            }
        } else if (checkedId == R.id.rbtn_eraser) {
            switchToEraser();
            // Pen items are disabled in eraser mode so tapping one cannot silently replace the
            // eraser.
            mosaicSelector.setItemsEnabled(false);
        }
    }

    /**
     * 控件点击事件
     */
    @Override
    public void onClick(View v) {
        // The ok and pen-icon buttons ignore taps within 400 ms of a previous click. Ok disables
        // itself only around saveMosaic, whose save work then continues asynchronously.
        int id = v.getId();
        if (id == R.id.btn_ok) {
            if (AbsRedirectModuleActivity.isWithinClickInterval(400L)) {
                PugLog.recordLevel1("IMGMosaicActivity", "On ok click[isProcessing]");
                return;
            }

            PugLog.recordLevel1("IMGMosaicActivity", "On ok click[v.isEnabled:]" + v.isEnabled());
            if (v.isEnabled()) {
                ImageProcessMonitor.Companion.getInstance()
                        .recordProcessedSize("马赛克", processProcedure);
                v.setEnabled(false);
                saveMosaic();
                v.setEnabled(true);
            }
        } else if (id == R.id.btn_cancel) {
            // When the base class does not handle the back press, for example by showing a
            // confirmation, the exit goes ahead at once.
            if (!handleBackWithConfirm()) {
                onExitConfirmed();
            }
        } else if (id == R.id.imgv_mosaic_icon) {
            if (AbsRedirectModuleActivity.isWithinClickInterval(400L)) {
                return;
            }
            bottomSlideLayout.toggle();
            scrollMenu.bringToFront();
        } else if (id == R.id.btn_undo) {
            undo();
        } else if (id == R.id.btn_redo) {
            redo();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the engine is initialized before layout inflation, views before initData,
        // and the selector fragment after the views it is wired to.
        super.onCreate(savedInstanceState);
        initPenEngine();
        setContentView(R.layout.meitu_mosaic__activity_mosaic);
        ButtonLayoutHelper.applyDeviceLayout(getWindow().getDecorView());

        initViews();
        initData();
        initMosaicSelector();

        // The tip manager, possibly null when no tip is needed, also listens to pen movement on
        // the GL view.
        communityTipManager = CommunityRecommendTipManager.createTipIfNeeded(this, R.drawable.meitu_beautify_recommend_tip_icon, "mosaic", savedInstanceState);
        glView.setPenPositionChangedListener(communityTipManager);
    }

    /**
     * The dialog is dismissed before super.onDestroy; the cached cover bitmap is then cleared so
     * it is not shown again, and the menu listener is detached.
     */
    @Override
    protected void onDestroy() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }

        super.onDestroy();
        if (statePrompt != null) {
            statePrompt.destroy();
        }
        BitmapCache.setImage(null);	//取消保存 Bitmap

        if (scrollMenu != null) {
            scrollMenu.setMenuListener(null);
            scrollMenu = null;
            menuListener = null;
        }
    }

    /**
     * GL resources are released only when finishing; a temporary pause just requests a redraw.
     * Either way the mask is reset to alpha 127, hidden, and any pending fade step is removed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            if (glView != null) {
                glView.releaseGL();
            }
        } else {
            if (glView != null) {
                glView.requestRenderToView();
            }
        }

        if (glView != null) {
            glView.setMosaicMaskColor(253, 73, 101, 127);
            glView.setIsRenderMask(false);
        }
        cancelMaskFlash();
    }


    @Override
    protected void onResume() {
        super.onResume();
        glView.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (communityTipManager != null) {
            communityTipManager.saveState(outState);
        }
    }

    /**
     * Marks the surface ready; a pen chosen before this point is applied now on the UI thread.
     */
    @Override
    public void onSurfaceChanged() {
        PugLog.recordLevel1("IMGMosaicActivity", "onSurfaceChanged");
        surfaceReady = true;
        if (pendingPen != null) {
            securelyRunOnUiThread(this::applyPendingPen);
        }
    }

    @Override
    public void onSurfaceCreated() {
        PugLog.recordLevel1("IMGMosaicActivity", "onSurfaceCreated");
        securelyRunOnUiThread(this::showUserHintOnce);
    }

    /**
     * A new stroke closes the pen menu, shows the cursor, stops any mask fade and hides the
     * undo/redo row while touching is true.
     */
    @Override
    public void onTouchBegan() {
        PugLog.recordLevel1("IMGMosaicActivity", "onTouchBegan");
        bottomSlideLayout.hide();
        glView.showCursor();
        glView.setIsRenderMask(false);
        glView.setMosaicMaskColor(253, 73, 101, 127);
        cancelMaskFlash();
        touching = true;
        refreshUndoRedoButtons();
    }

    @Override
    public void onTouchEnd() {
        touching = false;
        refreshUndoRedoButtons();
    }

    @Override
    public void onColorPickerShown(boolean visible) {
        bottomSlideLayout.setHighPosition(visible);
    }

    /**
     * Reports true only when the GL view exists and reports that it has been operated.
     */
    @Override
    public boolean isFinishAllowed() {
        return glView != null && glView.getIsOperated();
    }

    /**
     * Ignores a repeat within 400 ms so the exit event is not reported twice.
     */
    @Override
    public void onExitConfirmed() {
        if (AbsRedirectModuleActivity.isWithinClickInterval(400L)) {
            return;
        }
        onBackStackEmpty();
        finish();
    }

    @Override
    protected void onBackStackEmpty() {
        super.onBackStackEmpty();
        EventReporter.onEvent(isFromThirdBeautyPlus() ?
                "B+_mh_mosaicno" : "mh_mosaicno");
    }

    /**
     * An unknown code maps to -1 and changes nothing. A known one is stored before checking the
     * button, so initViews picks it up if the group is not built yet.
     */
    @Override
    public void onRedirectCategory(long functionCode) {
        PugLog.recordLevel1("IMGMosaicActivity", "### Function code: " + functionCode);
        int modeId = functionCodeToModeId(functionCode);
        if (modeId != -1) {
            checkedModeId = modeId;
            if (modeRadioGroup != null) {
                modeRadioGroup.check(modeId);
            }
        }
    }

    @Override
    public void setUiDelay(long functionCode) {
        runOnUiThread(() -> handleFunctionCodeUi(functionCode));
    }

    @Override
    public synchronized void showProgressWithDelay(long delayMillis) {
    }

    /**
     * One-shot: returns the flag from initFaceFlags once, then false on every later call.
     */
    @Override
    public boolean shouldShowMoreMaterialTips() {
        boolean shouldShow = showFirstHint;
        showFirstHint = false;
        return shouldShow;
    }

    /**
     * Forces the paint tab. That check fires onCheckedChanged, which applies the selector's
     * selected material; penTried is cleared so the next stroke reports a try event for this pen.
     */
    @Override
    public void onPenSelected(MosaicPen mosaicPen) {
        PugLog.recordLevel1("IMGMosaicActivity", "onApplyMosaic");
        if (modeRadioGroup.getCheckedRadioButtonId() != R.id.rbtn_paint) {
            ((RadioButton) modeRadioGroup.findViewById(R.id.rbtn_paint)).setChecked(true);
        }
        showPenThumbnail(mosaicPen);
        penTried = false;

        // Before the surface is ready the pen cannot be applied, so it waits in pendingPen.
        // onSurfaceChanged picks it up from there, unless the surface became ready meanwhile.
        if (surfaceReady) {
            setCurrentPen(mosaicPen);
        } else {
            pendingPen = mosaicPen;
            if (surfaceReady) {
                applyPendingPen();
            }
        }
    }

    /**
     * Loads a 36 dp square thumbnail with no disk cache and a blank placeholder and error image.
     * Online pens load their path as is; built-in ones go through the asset prefix. It does
     * nothing if no secure UI context is available.
     */
    private void showPenThumbnail(MosaicPen mosaicPen) {
        Activity activity = getSecureContextForUI();
        if (activity == null) return;

        final int penSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                getResources().getDisplayMetrics());
        if (mosaicPen.isOnline()) {
            GlideRequestsFactory.with(activity)
                    .load(mosaicPen.getSmallThumbnailPath())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.bg_nothing)
                    .error(R.drawable.bg_nothing)
                    .override(penSize, penSize)
                    .into(penIconView);
        } else {
            GlideRequestsFactory.with(activity)
                    .load((MyAppGlideModule.withAssetPrefix(mosaicPen.getSmallThumbnailPath())))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.bg_nothing)
                    .error(R.drawable.bg_nothing)
                    .override(penSize, penSize)
                    .into(penIconView);
        }
    }

    /**
     * The two usage sets are created or emptied here so reporting counts only materials used in
     * this session.
     */
    private void initData() {
        initFaceFlags();

        if (materialIds2 == null) {
            materialIds2 = new HashSet<>();
        } else {
            materialIds2.clear();
        }

        if (topicIds == null) {
            topicIds = new HashSet<>();
        } else {
            topicIds.clear();
        }

        protectOptions[0] = new LocalLabeled(getString(R.string.meitu_mosaic__protect_state_fg), PROTECT_MODES.PORTRAIT);
        protectOptions[1] = new LocalLabeled(getString(R.string.meitu_mosaic__protect_state_bg), PROTECT_MODES.BACKGROUND);
        protectOptions[2] = new LocalLabeled(getString(R.string.meitu_mosaic__protect_state_none), PROTECT_MODES.NONE);
    }

    /**
     * 应用新的人像保护模式
     *
     * @param targetMode 目标模式
     */
    private void applyProtectMode(PROTECT_MODES targetMode) {
        // Three paths. If a mask is already loaded, the mode applies at once. If the module is
        // unusable and needs a pre-download, the download dialog runs, and on success calls this
        // method again. Otherwise the mask is extracted from the original image under a progress
        // dialog.
        if (moduleReady) {
            applyProtectModeNow(targetMode);
        } else if (!protectModule.isUsable() && protectModule.needPreDownload()) {
            // 需要下载
            showModelDownload(new ModuleEnum[]{
                    protectModule
            }, targetMode);
        } else {
            // 不需要下载，只需要提取
            new MtprogressDialog(this, false) {

                private void showLowRawMessage() {
                    if (IMGMosaicActivity.this.isFinishing()) {
                        return;
                    }
                    ToastUtil.showLongToast(IMGMosaicActivity.this.getString(R.string.meitu_app__low_raw));
                }

                @Override
                public void runTask() {
                    try {
                        // A null or recycled result is treated as running out of memory for a
                        // large image.
                        NativeBitmap modelBits = ModuleDownloadManager.extractMask(processProcedure.getOriginalImage(), protectModule);
                        if (modelBits != null && !modelBits.isRecycled()) {
                            // If the activity finishes during extraction, the mask is recycled
                            // here because it will not reach glView.
                            if (IMGMosaicActivity.this.isFinishing()) {
                                modelBits.recycle();
                                return;
                            }
                            // The GL view gets the mask plus a callback that recycles it, so
                            // glView decides when it is freed.
                            glView.setMosaicMaskData(modelBits, () -> modelBits.recycle());
                            moduleReady = true;
                            applyProtectModeNow(targetMode);
                        } else {
                            // 此时modelBits空，说明图片过大，内存不足
                            securelyRunOnUiThread(this::showLowRawMessage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        securelyRunOnUiThread(this::showLowRawMessage);
                    }
                }
            }.show();
        }
    }

    /**
     * Maps PORTRAIT to mask type 1 and anything else to 2; the menu uses 0 for no protection. The
     * fade starts before protectMode changes, and the label update is posted because this can run
     * from the extraction task.
     */
    private void applyProtectModeNow(PROTECT_MODES targetMode) {
        glView.setMosaicMaskType(
                targetMode == PROTECT_MODES.PORTRAIT ? 1 : 2
        );

        flashMaskPreview();
        protectMode = targetMode;
        securelyRunOnUiThread(() -> updateProtectLabel(targetMode));
    }

    /**
     * 保存马赛克图片
     */
    private void saveMosaic() {
        // 统计数据
        PugLog.recordLevel1("IMGMosaicActivity", "On ok click[appsFlyerStatistics]");
        // Usage events fire even when nothing was drawn.
        ModuleBridge.appsFlyerStatistics(this, "mh_mosaicyes");
        EventReporter.onEvent(isFromThirdBeautyPlus() ?
                "B+_mh_mosaicyes" : "mh_mosaicyes");

        // Every recorded material except this one is reported with no colour. This one is reported
        // once per recorded colour, so it produces no event if topicIds is empty.
        if (materialIds2 != null && !materialIds2.isEmpty()) {
            final String eventName = isFromThirdBeautyPlus() ?
                    "B+_mh_mosaicused" : "mh_mosaicused";
            for (String matId : materialIds2) {
                if (!TextUtils.isEmpty(matId)) {
                    if (TextUtils.equals(matId, String.valueOf(10070130L))) {
                        // 渐变
                        if (matId.equals(String.valueOf(10070130L))) {
                            for (String topicIdp : topicIds) {
                                AnalyticsUtil.reportEventWithColor(eventName,
                                        matId,
                                        topicIdp);
                            }
                        }
                    } else {
                        // 不带颜色
                        AnalyticsUtil.reportEventWithColor(eventName,
                                matId,
                                "无");
                    }
                }
            }
            reportMosaicUsage();
        }


        // 没修改
        PugLog.recordLevel1("IMGMosaicActivity", "On ok click[mGLView.getIsOperated:]"
                + glView.getIsOperated());
        // With no strokes left, for example after undoing everything, the activity finishes
        // without writing to the pipeline; otherwise the GL bitmap is read back and saved with the
        // currently selected pen.
        if (glView.strokeCount <= 0) {
            finish();
        } else {
            //保存马赛克图片
            final MosaicPen lastMosaicPen = (MosaicPen) mosaicSelector.getMaterialSelector().getSelectedMaterial();
            glView.save2NativeBitmap(finalBitmap -> saveNativeBitmap(lastMosaicPen, finalBitmap));
        }
    }

    /**
     * 重做
     */
    private void redo() {
        // strokeCount and the two parallel stacks change right away, while the button refresh
        // waits for glView's callback. Each stack moves only when it is not empty.
        glView.redo(() -> onRedoDone());
        glView.strokeCount++;
        if (!redoMaterials.isEmpty()) {
            undoMaterials.add(redoMaterials.pop());
        }
        if (!redoModes.isEmpty()) {
            undoModes.add(redoModes.pop());
        }
    }

    /**
     * 处理异步回调
     */
    private void onUndoDone() {
        securelyRunOnUiThread(this::refreshUndoRedoButtons);
    }

    /**
     * 撤销
     */
    private void undo() {
        // Mirrors redo: the last material and mode move to the redo stacks, so reportMosaicUsage
        // no longer counts an undone stroke.
        glView.undo(() -> onUndoDone());
        glView.strokeCount--;
        if (!undoMaterials.isEmpty()) {
            redoMaterials.add(undoMaterials.pop());
        }
        if (!undoModes.isEmpty()) {
            redoModes.add(undoModes.pop());
        }
    }

    /**
     * The row is hidden during a stroke and when neither undo nor redo is available, and shown
     * otherwise. Visibility changes only when it differs, and the enabled states always follow
     * glView.
     */
    private void refreshUndoRedoButtons() {
        // buttonsContainer显示状态更新
        boolean canUndo = glView.isCanUndo();
        boolean canRedo = glView.isCanRedo();


        if (touching || !(canUndo || canRedo)) {
            // 正在触摸或undo/redo都不可用，不显示
            if (buttonsContainer.getVisibility() == View.VISIBLE) {
                buttonsContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            if (buttonsContainer.getVisibility() != View.VISIBLE) {
                buttonsContainer.setVisibility(View.VISIBLE);
            }
        }

        // undo/redo状态更新
        undoButton.setEnabled(canUndo);
        redoButton.setEnabled(canRedo);

    }

    /**
     * The material hint is suppressed whenever the protect tips will be shown, so at most one of
     * the two appears.
     */
    private void initFaceFlags() {
        showProtectTips = ProtectTipsPopup.shouldShowTips();
        showFirstHint = !showProtectTips && MaterialTipsPopup.shouldShow();
    }

    /**
     * Adds every still-undone stroke's material except the eraser's, plus one label per protect
     * mode used; NONE adds no label. Because the sets deduplicate, ten portrait strokes still add
     * one label.
     */
    private void reportMosaicUsage() {
        final HashSet<String> idSet = usageStats.getIdSet();
        idSet.addAll(undoMaterials);
        idSet.remove("橡皮擦");
        for (PROTECT_MODES mode : undoModes) {
            switch (mode) {
                case PORTRAIT:
                    usageStats.getAltIdSet().add("人像保护");
                    break;
                case BACKGROUND:
                    usageStats.getAltIdSet().add("背景保护");
                    break;
            }
        }
        EditDetailReporter.getInstance().addEvent(usageStats);
    }

    /**
     * Stores the pen unconditionally but pushes it to glView only for a real pen or in eraser
     * mode; in paint mode a null pen leaves the engine's current pen in place. Paint size is
     * passed as the big size and eraser size as the small one.
     */
    private void setCurrentPen(MosaicPen mosaicPen) {
        currentPen = mosaicPen;
        if (mosaicPen != null || checkedModeId != R.id.rbtn_paint) {
            MosaicPenHelper.applyPen(mosaicPen, glView, smallPenSize, bigPenSize);
        }
    }

    /**
     * Reuses an existing dialog, which can be cancelled by back but not by an outside touch. The
     * listener's handled flag lets only the first terminal event act: after a cancel or failure, a
     * later success does nothing, and a failure after success shows no toast.
     */
    private void showModelDownload(final ModuleEnum[] modules, final PROTECT_MODES targetMode) {
        if (downloadDialog == null) {
            downloadDialog = new ModelDownloadDialog(this);
        }

        downloadDialog.setCancelable(true);
        downloadDialog.setCanceledOnTouchOutside(false);

        downloadDialog.setTexts(R.string.meitu_mosaic__module_download_title,
                R.string.mosaic_detector_module_download_text);

        downloadDialog.setDownloadParams(modules, new ModelDownloadDialog.DownloadDialogListener() {
            boolean handled = false;

            private void applyModeIfActive(PROTECT_MODES targetMode) {
                if (!isFinishing()) {
                    applyProtectMode(targetMode);
                }
            }

            @Override
            public void onDownloadFailed() {
                if (!handled) {
                    ToastUtil.showResToast(R.string.download_fail);
                }
                handled = true;
                downloadDialog = null;
            }

            @Override
            public void onDownloadClicked() {
                EventReporter.onEvent("sucai_downloadtips_show", "位置", "马赛克", EventType.AUTO);
            }

            @Override
            public void onDownloadComplete(boolean success) {
                if (!handled && success) {
                    // Re-enters applyProtectMode on the UI thread; the module should now be
                    // usable, so it goes on to extraction.
                    securelyRunOnUiThread(() -> applyModeIfActive(targetMode));
                    handled = true;
                    downloadDialog = null;
                }
            }

            @Override
            public void onCanceled() {
                handled = true;
                downloadDialog = null;
            }
        });

        downloadDialog.show();
        EventReporter.onEvent("sucai_download_click", "位置", "马赛克", EventType.ACTION);
    }

    /**
     * Finds protectMode's index in the fixed option order, for example NONE gives 2. Index 0 stays
     * the fallback, though every mode has an option. The menu is told its touches come from
     * outside, since onProtectTouch forwards them.
     */
    private void syncProtectMenu() {
        int checked = 0;
        for (int i = 0; i < protectOptions.length; i++) {
            if (protectMode == ((LocalLabeled) protectOptions[i]).mode) {
                checked = i;
                break;
            }
        }
        scrollMenu.setItems(protectOptions, checked);
        scrollMenu.setIsTouchEventFromOutside(true);
    }

    /**
     * Choosing the current mode just replays the fade. Coming from NONE goes through
     * applyProtectMode, which may need to extract or download the mask. Switching directly between
     * portrait and background only changes the mask type, since the mask is already loaded.
     */
    private ScrollMenu.MenuListener menuListener = new ScrollMenu.MenuListener() {
        @Override
        public void onItemSelected(int position, ScrollMenu.Labeled item) {
            switch (((LocalLabeled) item).mode) {
                case NONE:
                    EventReporter.onEvent("mh_mosaicportrait_click", "分类", "保护关闭");
                    if (protectMode != PROTECT_MODES.NONE) {
                        glView.setMosaicMaskType(0);
                        glView.setIsRenderMask(false);
                        cancelMaskFlash();
                        protectMode = PROTECT_MODES.NONE;
                        protectStateText.setText(R.string.meitu_mosaic__protect_state_none);
                        protectIcon.setImageResource(R.drawable.meitu_mosaic__mosaic_protect_icon_none);
                    }
                    break;
                case PORTRAIT:
                    if (protectMode == PROTECT_MODES.PORTRAIT) {
                        flashMaskPreview();
                        EventReporter.onEvent("mh_mosaicportrait_click", "分类", "人像保护");
                    } else if (protectMode == PROTECT_MODES.NONE) {
                        applyProtectMode(PROTECT_MODES.PORTRAIT);
                    } else {
                        glView.setMosaicMaskType(1);
                        flashMaskPreview();
                        protectMode = PROTECT_MODES.PORTRAIT;
                        protectStateText.setText(R.string.meitu_mosaic__protect_state_fg);
                        protectIcon.setImageResource(R.drawable.meitu_mosaic__mosaic_protect_icon_fg);
                        EventReporter.onEvent("mh_mosaicportrait_click", "分类", "人像保护");
                    }
                    break;
                case BACKGROUND:
                    if (protectMode == PROTECT_MODES.BACKGROUND) {
                        flashMaskPreview();
                        EventReporter.onEvent("mh_mosaicportrait_click", "分类", "背景保护");
                    } else if (protectMode == PROTECT_MODES.NONE) {
                        applyProtectMode(PROTECT_MODES.BACKGROUND);
                    } else {
                        glView.setMosaicMaskType(2);
                        flashMaskPreview();
                        protectMode = PROTECT_MODES.BACKGROUND;
                        protectStateText.setText(R.string.meitu_mosaic__protect_state_bg);
                        protectIcon.setImageResource(R.drawable.meitu_mosaic__mosaic_protect_icon_bg);
                        EventReporter.onEvent("mh_mosaicportrait_click", "分类", "背景保护");
                    }
                    break;
            }
        }

        @Override
        public void onMenuHidden() {

        }
    };

    /**
     * One-shot: the flag clears only once the popup has actually been shown. The vertical offset
     * puts the popup at the container's top relative to the divider, shifted by the current slide
     * distance.
     */
    private void showProtectTips() {
        if (!showProtectTips) {
            return;
        }
        if (protectContainer == null) {
            protectContainer = findViewById(R.id.ll_protect_container);
        }
        View divider = findViewById(R.id.divider);
        if (protectContainer != null && divider != null) {
            ProtectTipsPopup popup = new ProtectTipsPopup(this, R.string.meitu_mosaic__protect_tips);
            popup.showAtAnchor(divider,
                    protectContainer.getLeft(),
                    -(divider.getTop() - protectContainer.getTop()) + bottomSlideLayout.getAnimAmount(),
                    3000
            );
            showProtectTips = false;
        }
    }

    private void showUserHintOnce() {
        if (!userHintShown) {
            userHintShown = true;
            showCenterToast(getString(R.string.meitu_mosaic__user_hint));
        }
    }

    /**
     * 渐显蒙层，总时长2秒
     */
    private void flashMaskPreview() {
        // Restarts the fade from alpha 10. Any earlier pending step is removed first, so only one
        // 108 loop runs at a time.
        lastDrawTime = System.currentTimeMillis();
        handler.removeMessages(108);
        glView.setMosaicMaskColor(253, 73, 101, 10);
        glView.setIsRenderMask(true);
        handler.sendEmptyMessageDelayed(108, 100);
    }

    /**
     * Only stops future fade steps; callers reset the mask colour and visibility themselves.
     */
    private void cancelMaskFlash() {
        handler.removeMessages(108);
    }

    /**
     * Always posted to the UI thread; true shows the loading indicator and false hides it.
     */
    @Override
    public void setUiEnabled(boolean enabled) {
        runOnUiThread(() -> showLoading(enabled));
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * Maps slider steps 0 to 4 to engine pen sizes 0.2, 0.4, 0.61, 0.81 and 1.02, while the cursor
     * preview uses step / 4, for example step 2 gives 0.5. The size is saved to the paint or
     * eraser slot according to the checked button, so each mode keeps its own.
     */
    private class ThumbSizeListener implements ChooseThumbView.PositionChangeListener {

        @Override
        public void onPositionSelected(int position) {
            glView.setPenSize(position / 4f);

            final boolean drawMode = modeRadioGroup.getCheckedRadioButtonId() == R.id.rbtn_paint;

            float penScreenSize = 0.2f;
            switch (position) {
                case 0:
                    penScreenSize = 0.2f;
                    break;
                case 1:
                    penScreenSize = 0.4f;
                    break;
                case 2:
                    penScreenSize = 0.61f;
                    break;
                case 3:
                    penScreenSize = 0.81f;
                    break;
                case 4:
                    penScreenSize = 1.02f;
                    break;
            }
            if (drawMode) {
                bigPenSize = penScreenSize;
                paintSizeIndex = position;
            } else {
                smallPenSize = penScreenSize;
                eraserSizeIndex = position;
            }
            glView.setMtPenSize(penScreenSize);

            glView.showCursor();
        }

        @Override
        public void onPositionScrolled(float size) {
            // During a drag only the cursor preview follows the continuous size; the engine pen
            // size changes on release, in onPositionSelected.
            glView.setPenSize(size);
            glView.showCursor();
        }

        @Override
        public void onStop() {
            // Hides the cursor 100 ms after the drag stops, so the final size stays visible
            // briefly.
            glView.postDelayed(this::refreshPreview, 100);
        }

        private void refreshPreview() {
            glView.hideCursor();
        }
    }

    /**
     * Declaration order matters nowhere; the mask type numbers are assigned explicitly in
     * applyProtectModeNow and the menu listener.
     */
    private enum PROTECT_MODES {
        NONE, PORTRAIT, BACKGROUND
    }
}

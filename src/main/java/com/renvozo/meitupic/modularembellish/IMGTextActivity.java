package com.renvozo.meitupic.modularembellish;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.renvozo.album2.picker.FormulaInfoBean;
import com.renvozo.album2.picker.MaterialBean;
import com.renvozo.album2.picker.PickerHelper;
import com.renvozo.album2.picker.PickerInfoBean;
import com.renvozo.album2.util.SpUtils;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.BitmapCache;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.FieldCopier;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.widget.DotRadioButton;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.DownloadEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextUtils;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextView;
import com.renvozo.meitupic.meltenor.data.Resource;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.modularembellish.communitypop.CommunityRecommendTipManager;
import com.renvozo.meitupic.modularembellish.text.FontDeleteFragment;
import com.renvozo.meitupic.modularembellish.text.FragmentStickerPieceEditor;
import com.renvozo.meitupic.modularembellish.text.HorizontalFontMenuFragment;
import com.renvozo.meitupic.modularembellish.text.RecentStickerFragment;
import com.renvozo.meitupic.modularembellish.text.RecentStickers;
import com.renvozo.meitupic.modularembellish.text.TextBubbleMenuFragment;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.global.config.AppPaths;
import com.renvozo.util.ButtonLayoutHelper;

import app.async.BackgroundExecutor;
import app.bitmap.BitmapUtil;
import app.bridge.CommunityLauncher;
import app.bridge.ModuleBridge;
import constants.FileConstants;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import editor.overlay.DragBackButtonManager;
import editor.overlay.FeedTipView;
import app.util3.FileUtils;
import app.font.FontListRepository;
import app.font.FontUtils;
import app.font.TypefaceLoader;
import app.ui.handler.WeakActivityHandler;
import app.location.LocationProvider;
import logging.Logger2;
import app.material.MaterialDataControl;
import app.stats.MergeStatItem;
import am.StickerEditListener;
import kn.StickerAnalyticsListener;
import app.xml.WeatherFormatter;
import app.material.feedback.TipBar;
import toast.ToastUtil;
import app.weather.WeatherEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;

public class IMGTextActivity extends MTImageProcessActivity implements CentralController,
        RadioGroup.OnCheckedChangeListener, View.OnClickListener,
        TextBubbleMenuFragment.BubbleMenuListener,
        FragmentStickerPieceEditor.EditorListener,
        TextBubbleMenuFragment.ContainerProvider,
        StickerEntity.StickerFactoryUser,
        StickerEditListener,
        FragmentStickerPieceEditor.StyleChangeListener, TextBubbleMenuFragment.MenuHost, StickerAnalyticsListener {

    private static final int DEFAULT_TAB_ID = R.id.tab_watermark;
    private static long lastClickTime;  // time stamp for click event filter
    private static final int FONT_DELETE_FRAME_HEIGHT = BaseApplication.getApplication()
            .getResources().getDimensionPixelOffset(R.dimen.font_delete_frame_height);

    private final Handler uiHandler = new UiHandler(this);
    private String pickerPath;
    private final EventSubscriber eventSubscriber = new EventSubscriber();
    public static String defaultInputText;
    public static TextEntity activeTextEntity;
    public static boolean fromPicker = false;
    /** When set, a text material picked in the menus is selected but not applied at once. */
    public static boolean disableAutoApply = false;

    private TextBubbleMenuFragment waterMarkFragment;
    private HorizontalFontMenuFragment fontFragment;
    private FontDeleteFragment fontDeleteFragment;
    private FragmentStickerPieceEditor stickerPieceEditor;
    /** container of the recent watermark button */
    private ViewGroup recentContainer;
    private TipBar statePrompt;
    private StickerTextView stickerView;
    private FeedTipView communityTip;
    private CommunityRecommendTipManager communityTipManager;
    private FrameLayout bottomDeleteLayout;
    private RadioButton fontTab;
    private DotRadioButton bubbleTab;
    private DotRadioButton watermarkTab;
    private RadioGroup stickerGroup;

    private FontListRepository viewModel;

    int checkedIndex = 0;
    /**
     * Set when a function code switches to another tab; the selection is cleared the next time
     * the category menu is shown.
     */
    private boolean tabChangedPending = false;
    private int currentTabId = DEFAULT_TAB_ID;
    private boolean firstSelection = true;

    private static void clearWaterMarkFlag() {
        MaterialDataControl.setSubCategoryNewFlag(Category.WORD_WATER_MARK.getCategoryId(), false);
    }

    private static void clearBubbleFlag() {
        MaterialDataControl.setSubCategoryNewFlag(Category.WORD_BUBBLE.getCategoryId(), false);
    }

    private void updateTabDots(boolean showWm, boolean showBubble) {
        watermarkTab.setShowSmallDot(showWm && !watermarkTab.isChecked());
        bubbleTab.setShowSmallDot(showBubble && !bubbleTab.isChecked());

        // 标签已选中时，直接清除对应的新素材标记。
        if (showWm && watermarkTab.isChecked()) {
            BackgroundExecutor.execute(IMGTextActivity::clearWaterMarkFlag);
        } else if (showBubble && bubbleTab.isChecked()) {
            BackgroundExecutor.execute(IMGTextActivity::clearBubbleFlag);
        }
    }

    private void reportTextConfirm() {
        if (isFromThirdBeautyPlus()) {
            EventReporter.onEvent("B+_mh_textyes");
        } else {
            EventReporter.onEvent("mh_textyes", "来源", fromPicker ? "相机" : "美化");
        }
    }

    private void reportMaterialSources() {
        if (fromPicker) {
            return;
        }

        StringBuilder bubblePay = new StringBuilder();
        StringBuilder wmPay = new StringBuilder();

        ArrayList<TextEntity> textEntities = stickerView.getTextEntities();
        for (TextEntity entity : textEntities) {
            StringBuilder str = null;
            String id = String.valueOf(entity.getMaterialId());
            String category = String.valueOf(entity.getCategoryId());
            switch (category) {
                case "1013":
                    if ("10139000".equals(id)) {
                        if (entity.userOptEditableTextPieces.size() > 0 && entity.userOptEditableTextPieces.get(0).text != null) {
                            id = "无";
                        } else {
                            break;
                        }
                    }
                    str = wmPay;
                    break;
                case "1011":
                    str = bubblePay;
                    break;
            }

            if (str == null) {
                continue;
            }

            //分别统计字体
            List<TextEntity.AreaTextEntity> pieces = entity.userOptEditableTextPieces;
            if (pieces != null && !pieces.isEmpty()) {
                List<String> fontNames = new ArrayList<>();
                for (TextEntity.AreaTextEntity i : entity.userOptEditableTextPieces) {
                    boolean needDef = false;
                    String fontName = i.fontName;

                    Resource<List<FontEntity>> fonts = viewModel.getFontsLiveData().getValue();
                    if (fonts != null && fonts.data != null) {
                        int pos = FontUtils.indexOfFont(fonts.data, i.fontName);
                        if (pos >= 0) {
                            FontEntity fontEntity = fonts.data.get(pos);
                            // 未下载完成的在线字体按默认字体统计
                            needDef = fontEntity.isOnline()
                                    && fontEntity.getDownloadStatus() != 2;
                        }
                    }

                    //默认字体或者系统字体
                    if (TextUtils.isEmpty(fontName) || needDef || fontName.equals("SystemFont")) {
                        fontName = "默认字体";
                    }
                    if (!fontNames.contains(fontName)) {
                        fontNames.add(fontName);
                        str.append(id).append("\b").append(fontName).append("\u0007");
                    }
                }
            }
        }

        reportSourceStats(wmPay, "02012022");
        reportSourceStats(bubblePay, "02012023");
    }

    private void reportSourceStats(StringBuilder builder, String eventId) {
        if (builder.length() > 0) {
            // 去掉末尾的分隔符
            builder.delete(builder.length() - 1, builder.length());
            new MergeStatItem(eventId, builder.toString()).report();
        }
    }

    /**
     * 将最近面板重置，清除选中。
     */
    private void resetRecentMenu(TextBubbleMenuFragment recentFragment) {
        if (recentFragment == null) {
            return;
        }

        recentFragment.getMaterialSelector().clearSelection();
    }

    private boolean checkMaterialUsable(@Nullable TextBubbleMenuFragment fragment, @NonNull TextEntity entity) {
        if (fragment != null) {
            return fragment.isMaterialUsable(entity);
        } else {
            return false;
        }
    }

    private void saveFormulaBubbles(String originalPath) {
        if (getIntent().getBooleanExtra("edit_from_xiaomi_album", false)) {
            return;
        }

        PickerInfoBean pickerInfoBean = PickerHelper.getPickerInfo(originalPath);
        PickerInfoBean pick = null;
        if (pickerInfoBean == null) {
            pick = PickerHelper.getPickerInfo(pickerPath);
            if (pick != null) {
                pickerInfoBean = (PickerInfoBean) pick.clone();
            } else {
                pickerInfoBean = new PickerInfoBean();
                pickerInfoBean.setFormula_info(new FormulaInfoBean());
            }
            PickerHelper.setPickerInfo(originalPath, pickerInfoBean);
        }

        FormulaInfoBean pickerFormulaBean = pickerInfoBean.getFormula_info();

        if (fromPicker) {
            //先清空
            PickerHelper.recycleMaskBitmap(pick);
            List<MaterialBean> cachedBubbles = new ArrayList<MaterialBean>();
            for (int i = pickerInfoBean.getBubbleStartPos(); i < pickerFormulaBean.getBubble().size(); i++) {
                cachedBubbles.add(pickerFormulaBean.getBubble().get(i));
            }
            pickerFormulaBean.getBubble().removeAll(cachedBubbles);
        }
        for (int i = 0; i < stickerView.getTextEntities().size(); i++) {
            TextEntity textEntity = stickerView.getTextEntities().get(i);
            if (textEntity.backgroundImagePath == null && textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0 && TextUtils.isEmpty(textEntity.userOptEditableTextPieces.get(0).text)) {
                continue;//水印无数据时，跳过
            }

            ArrayList<DragImageView.DragImageEntity> dragImageEntities = stickerView.getDragImageEntities();
            if (i >= dragImageEntities.size()) {
                continue;
            }
            DragImageView.DragImageEntity dragImageEntity = dragImageEntities.get(i);

            if (stickerView.srcImageRect != null) {
                //转换中心点 (贴图相对现实出的中心点/图片实际宽高)
                dragImageEntity.mDragImageCenterPoint.x = (dragImageEntity.mDragImageCenterPoint.x - stickerView.srcImageRect.left) / stickerView.srcImageRect.width();
                dragImageEntity.mDragImageCenterPoint.y = (dragImageEntity.mDragImageCenterPoint.y - stickerView.srcImageRect.top) / stickerView.srcImageRect.height();

                MaterialBean mb = new MaterialBean();
                int materialType = dragImageEntity.materialType <= 0 ? 2 : dragImageEntity.materialType;
                PickerHelper.fillMaterialBean(materialType, mb, textEntity, dragImageEntity, dragImageEntity.mDragMask, stickerView.srcImageRect.width());
                pickerFormulaBean.getBubble().add(mb);
            }
        }
    }

    public void resetTabIfWatermark() {
        if (currentTabId == R.id.tab_watermark) {
            selectTab(View.VISIBLE);
        }
    }

    public static synchronized boolean isDoubleClick() {
        final boolean back = (System.currentTimeMillis() - lastClickTime) < 400;

        lastClickTime = System.currentTimeMillis();

        return back;
    }

    private void openStickerEditor(int pos, boolean isDoodle) {
        StickerEntity entity = null;
        final int size = stickerView.getTextEntities().size();
        if (stickerView != null && size > 0) {
            // 选择最后一个图元进行更改属性。
            entity = stickerView.getTextEntities().get(size - 1);
        }
        if (entity == null || entity.editableTextPieces == null || entity.editableTextPieces.size() <= 0) {
            return;
        }

        hideRecentMenu();
        selectTab(View.INVISIBLE);

        if (isDoodle) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mVibrator.vibrate(10);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        stickerPieceEditor = (FragmentStickerPieceEditor) getSupportFragmentManager()
                .findFragmentByTag("fragemnt_tag_sticker_eidtor");
        if (pos < 0) {
            pos = 0;
        }
        if (stickerPieceEditor == null) {
            stickerPieceEditor = FragmentStickerPieceEditor.newInstance(pos, true, "textEdit");
            transaction.replace(R.id.frame_text_preview, stickerPieceEditor,
                    "fragemnt_tag_sticker_eidtor");
        } else {
            stickerPieceEditor.setCurrentPieceIndex(pos);
            transaction.show(stickerPieceEditor);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commitAllowingStateLoss();
        if (communityTip != null) {
            communityTip.hide();
        }
        if (communityTipManager != null) {
            communityTipManager.hide();
        }
    }

    /**
     * Show {@link TextBubbleMenuFragment} for given {@code cat}.
     * <p>
     * This will create a new {@link TextBubbleMenuFragment} instance if this is called
     * first ever.
     * </p>
     */
    private void showCategoryFragment(Category cat) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (waterMarkFragment == null) {
            waterMarkFragment = (TextBubbleMenuFragment) getSupportFragmentManager().findFragmentByTag("waterMark");
        }

        Fragment mFont = waterMarkFragment;

        if (mFont == null) {
            waterMarkFragment = TextBubbleMenuFragment.newInstance(SubModule.WORD.getSubModuleId(), cat.getDefaultSubCategoryId(), true);
            waterMarkFragment.panelAnimator.callback = statePrompt;
            ft.add(R.id.bottom_sub_men, waterMarkFragment, "waterMark");
        } else {
            if (mFont.isHidden()) {
                ft.show(waterMarkFragment);
            }
            waterMarkFragment.getMaterialSelector().switchCategory(cat, true);
        }

        if (tabChangedPending) {
            waterMarkFragment.getMaterialSelector().clearSelection();
            tabChangedPending = false;
        }

        mFont = fontFragment;
        if (mFont == null) {
            fontFragment = (HorizontalFontMenuFragment) getSupportFragmentManager()
                    .findFragmentByTag("fragment_tag_font");
        }

        mFont = fontFragment;
        if (mFont != null) {
            ft.hide(mFont);
        }

        ft.commitAllowingStateLoss();
        waterMarkFragment.refreshNewIndicator();
    }

    private void applyInitialFontColor(int color) {
        if (fontFragment != null) {
            fontFragment.setInitialPickerColor(color);
        }
    }

    @Override
    public void onColorChanged(int dragViewPosition, int newInitColor) {
        applyInitialFontColor(newInitColor);
        selectedColor = newInitColor;
    }

    private void captureTypeLastPosition() {
        if (stickerView == null) {
            return;
        }

        lastMaterialId = -1;
        stickerView.initCurrentTypeLastPosition();
        if (stickerView.mCurrentTypeLastPosition >= 0) {
            lastMaterialId = stickerView.getTextEntities().get(stickerView.mCurrentTypeLastPosition).getMaterialId();
        }
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        final RadioButton checked = (RadioButton) group.findViewById(checkedId);
        // 只处理被选中的一方
        if (checked != null && !checked.isChecked()) {
            return;
        }
        if (checkedId == R.id.styled_text_sticker) {
            showCategoryFragment(Category.WORD_BUBBLE);
            currentTabId = checkedId;
            selectTab(View.INVISIBLE);
            if (firstSelection) {
                firstSelection = false;
            } else {
                HashMap<String, String> logParams = new HashMap<>();
                logParams.put("来源", fromPicker ? "相机" : "美化");
                logParams.put("点击", "会话气泡");
                EventReporter.onEvent("mh_textsubbuttonclick", logParams);
            }

            if (bubbleTab.isShowSmallDot()) {
                BackgroundExecutor.execute(IMGTextActivity::clearBubbleFlagAsync);
            }
            bubbleTab.setShowSmallDot(false);
        } else if (checkedId == R.id.tab_watermark) {
            showCategoryFragment(Category.WORD_WATER_MARK);
            currentTabId = checkedId;
            selectTab(View.VISIBLE);
            if (firstSelection) {
                firstSelection = false;
            } else {
                HashMap<String, String> logParams = new HashMap<>();
                logParams.put("来源", fromPicker ? "相机" : "美化");
                logParams.put("点击", "水印");
                EventReporter.onEvent("mh_textsubbuttonclick", logParams);
            }

            if (watermarkTab.isShowSmallDot()) {
                BackgroundExecutor.execute(IMGTextActivity::clearWaterMarkFlagAsync);
            }
            watermarkTab.setShowSmallDot(false);
        } else if (checkedId == R.id.tab_font) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Fragment fragment = fontFragment;

            if (fragment == null) {
                fontFragment = (HorizontalFontMenuFragment) getSupportFragmentManager()
                        .findFragmentByTag("fragment_tag_font");
            }

            fragment = fontFragment;

            if (fragment == null) {
                fontFragment = new HorizontalFontMenuFragment();
                Bundle args = new Bundle();
                args.putInt("sp_key_horizontal_text_color_picker_init_color",
                        selectedColor);

                TextEntity textEntity = stickerView.getCurrentTextEntity();
                if (textEntity != null) {
                    args.putBoolean("sp_key_horizontal_text_show_color_bg", StickerTextUtils.needsPinyin(textEntity));
                }
                String fontName = null;
                if (textEntity != null && textEntity.userOptEditableTextPieces.size() > textEntity.lastEditingTextPieceIndex) {
                    fontName = textEntity.userOptEditableTextPieces
                            .get(textEntity.lastEditingTextPieceIndex).fontName;
                }
                args.putString("ARG_KEY_INIT_FONT_NAME", fontName);
                fontFragment.setArguments(args);
                ft.add(R.id.bottom_sub_men, fontFragment, "fragment_tag_font");
            } else if (fragment.isHidden()) {
                ft.show(fontFragment);
            }

            currentTabId = checkedId;

            Fragment cat = waterMarkFragment;
            if (cat == null) {
                waterMarkFragment = (TextBubbleMenuFragment) getSupportFragmentManager()
                        .findFragmentByTag("waterMark");
            }

            cat = waterMarkFragment;
            if (cat != null) {
                ft.hide(cat);
            }
            ft.commitAllowingStateLoss();
            selectTab(View.INVISIBLE);
            if (firstSelection) {
                firstSelection = false;
            } else {
                HashMap<String, String> logParams = new HashMap<>();
                logParams.put("来源", fromPicker ? "相机" : "美化");
                logParams.put("点击", "字体");
                EventReporter.onEvent("mh_textsubbuttonclick", logParams);
            }
        }
    }

    @Override
    public void selectTab(int vis) {
        if (recentContainer != null) {
            if (vis != View.VISIBLE) {
                recentContainer.setVisibility(vis);
            } else if (watermarkTab != null && watermarkTab.isChecked()
                    && RecentStickers.countRecentStickers() > 0) {
                // 只有水印标签且存在最近水印时才显示
                recentContainer.setVisibility(vis);
            }
        }
    }

    @Override
    public void setRecentClickListener(View.OnClickListener listener) {
        if (recentContainer != null) {
            recentContainer.setOnClickListener(listener);
        }
    }

    public void hideRecentMenu() {
        if (waterMarkFragment != null) {
            waterMarkFragment.hideRecentFragment();
        }
    }

    public Bitmap getCachedBitmap() {
        if (BitmapUtil.isValid(BitmapCache.getImage())) {
            return BitmapCache.getImage();
        }
        return null;
    }

    public TipBar getStatePrompt() {
        return statePrompt;
    }

    @Override
    public void onDownloadedFonts(@NonNull List<FontEntity> fontDeleteboxList) {
        findViewById(R.id.img_text_control_view_mask).setVisibility(View.VISIBLE);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fontDeleteFragment == null) {
            fontDeleteFragment = (FontDeleteFragment) getSupportFragmentManager().findFragmentByTag("FontDeleteFragment");
        }
        if (fontDeleteFragment == null) {
            fontDeleteFragment = new FontDeleteFragment();
            transaction.add(R.id.bottom_delete_font_layout, fontDeleteFragment, "FontDeleteFragment");
        }
        transaction.commitAllowingStateLoss();
        fontDeleteFragment.setFonts(fontDeleteboxList);
        slideAnimator.start();
    }

    public void hideTextMask() {
        View mask = findViewById(R.id.img_text_control_view_mask);
        if (mask.getVisibility() == View.VISIBLE) {
            mask.setVisibility(View.GONE);
            slideAnimator.reverse();
        }
    }


    private ValueAnimator slideAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);

    private void updateToolbarTranslation(ValueAnimator valueAnimator) {
        float value = (float) valueAnimator.getAnimatedValue();
        bottomDeleteLayout.setTranslationY(FONT_DELETE_FRAME_HEIGHT
                - (value * FONT_DELETE_FRAME_HEIGHT));
    }

    private long lastMaterialId = -1;
    private boolean bubblesLoaded = false;
    private int selectedColor = -1;

    @Override
    public void onMaterialApplied(Fragment entrance, TextEntity entity) {
        Logger2.debug("gwtest", "onStyledTextStickerItemClick: " + entity.getMaterialId());

        if (lastMaterialId == entity.getMaterialId()) {
            if (waterMarkFragment != null && waterMarkFragment.isMaterialApplied()) {
                return;
            }
        }
        lastMaterialId = entity.getMaterialId();

        TextEntity currentEntity = stickerView.getCurrentTextEntity();

        if (currentEntity != null && currentEntity.getMaterialId() == entity.getMaterialId()) {
            stickerView.setSelectedMode(true);
        }
        applyEntityToFragment(entrance, entity);

        if (waterMarkFragment != null) {
            waterMarkFragment.updateVisibleState(true);
        }

    }

    public void applyEntityToFragment(Fragment entrance, TextEntity entity) {
        IMGTextActivity.this.applyEntity(entrance, entity, false);
    }

    @Override
    public void onRedirectCategory(long functionCode) {
        Logger2.debug("IMGTextActivity", "### Function code: " + functionCode);
        int newTabId = functionCodeToTabId(functionCode);
        if (newTabId != -1) {
            if (newTabId != currentTabId) {
                tabChangedPending = true;
            }
            currentTabId = newTabId;
            if (stickerGroup != null) {
                stickerGroup.check(newTabId);
            }
        }
    }

    private int functionCodeToTabId(long code) {
        if (code == 0) {
            return DEFAULT_TAB_ID;
        } else if (code == 1011) {
            return R.id.styled_text_sticker;
        } else if (code == 1013) {
            return R.id.tab_watermark;
        } else if (code == 109) {
            return DEFAULT_TAB_ID;
        } else {
            return -1;
        }
    }

    @Override
    public void setUiDelay(final long delay) {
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
    public void runOnUi(final Runnable task) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1028:
                LocationProvider.getInstance().stopLocationUpdates();
                if (waterMarkFragment != null) {
                    waterMarkFragment.applyLocationMaterial();
                }
                break;
        }
    }

    @Override
    public void onWatermarkStateChanged(boolean showWm, boolean showChatBubble) {
        securelyRunOnUiThread(() -> updateTabDots(showWm, showChatBubble));
    }

    @Override
    public void onBackPressed() {
        stickerPieceEditor = (FragmentStickerPieceEditor) getSupportFragmentManager()
                .findFragmentByTag("fragemnt_tag_sticker_eidtor");
        if (findViewById(R.id.img_text_control_view_mask).getVisibility() == View.VISIBLE) {
            hideTextMask();
        } else if (stickerPieceEditor == null || stickerPieceEditor.isHidden()) {
            RecentStickerFragment recentStickerFragment = (RecentStickerFragment) getSupportFragmentManager()
                    .findFragmentByTag("fragment_tag_recent_water_mark");
            if (recentStickerFragment == null || recentStickerFragment.isHidden()) {
                if (fromPicker && removedMaterialIds.size() > 0) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    super.onBackPressed();
                }
            } else {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(recentStickerFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                fragmentTransaction.commitAllowingStateLoss();
                selectTab(View.VISIBLE);
            }
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(stickerPieceEditor);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.commitAllowingStateLoss();
            if (communityTip != null) {
                communityTip.show();
            }
            if (communityTipManager != null) {
                communityTipManager.show();
            }
        }
        if (communityTip != null) {
            FeedTipView.setSuppressed(false);
        }
    }

    @Override
    public void onExitConfirmed() {
        onBackStackEmpty();
        FileUtils.deleteDirectoryContents(AppPaths.getTemplateDirectory() + "/style");
        if (fromPicker && removedMaterialIds.size() > 0) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onBackStackEmpty() {
        super.onBackStackEmpty();
        if (isFromThirdBeautyPlus()) {
            EventReporter.onEvent("B+_mh_textno");
        } else {
            HashMap<String, String> temp = new HashMap<>();
            temp.put("来源", fromPicker ? "相机" : "美化");
            EventReporter.onEvent("mh_textno", temp);
        }
    }

    @Override
    protected void setProcessedImage(Bitmap image) {
        super.setProcessedImage(image);

        if (stickerView == null || stickerView.applyBitmap(image)) {
            if (fromPicker) {
                try {
                    // lock ui until picker bubbles loaded
                    setUiEnabled(true);
                    loadPickerBubbles();
                } finally {
                    setUiEnabled(false);
                }
            }
        } else {
            toastOnUIThread(getString(R.string.load_pic_failed_restart_app));
            finish();
        }
    }

    public void loadPickerBubbles() {
        if (bubblesLoaded) {
            return;
        }

        MaterialBean mb;
        if (PickerHelper.getPickerInfo(pickerPath) != null) {
            List<MaterialBean> pickerMaterials = PickerHelper.getPickerInfo(pickerPath).getFormula_info().getBubble();
            for (int i = PickerHelper.getPickerInfo(pickerPath).getBubbleStartPos(); i < pickerMaterials.size(); i++) {
                mb = pickerMaterials.get(i);

                MaterialEntity entity;
                if (mb.getSubcategory_id() == 10127777) {
                    entity = CustomizedStickerHelper.createCutoutHelper().findEntity(mb.getMaterial_id());
                } else {
                    entity = MaterialDataControl.queryMaterialEntity(Category.getCategory(mb.getCategory_id()), mb.getMaterial_id());
                }

                if (PickerHelper.isMaterialAvailable(entity)) {
                    applyPickerBean((TextEntity) entity, mb);
                }
            }
            stickerView.initCurrentTypeLastPosition();
            stickerView.postInvalidate();
        }
        bubblesLoaded = true;
    }

    private void applyPickerBean(TextEntity entity, MaterialBean bean) {
        if (entity == null) {
            return;
        }
        entity.initExtraParamsIfNeed();
        //编辑水印或者气泡时，设置默认文字
        if (entity.backgroundImagePath == null && entity.editableTextPieces != null && entity.userOptEditableTextPieces != null && entity.userOptEditableTextPieces.size() > 0) {
            entity.userOptEditableTextPieces.get(0).defaultText = defaultInputText;
            stickerView.setNeedHorizontalFlipControlImage(false);
        } else {
            stickerView.setNeedHorizontalFlipControlImage(true);
        }
        stickerView.setNeedLeftBottomControlImage(true);

        TextEntity textEntity = (TextEntity) entity.clone();
        textEntity.resetUserOptTempParams();
        Bitmap background = textEntity.backgroundBitmap;
        if (background != null && !background.isRecycled()) {
            // 先用蒙版擦除背景，再按配方透明度绘回
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFlags(3);
            paint.setFilterBitmap(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            Bitmap masked = textEntity.backgroundBitmap.copy(textEntity.backgroundBitmap.getConfig(), true);
            Canvas maskCanvas = new Canvas(masked);
            if (bean.getMaskBitmap() != null) {
                maskCanvas.drawBitmap(bean.getMaskBitmap(), 0.0f, 0.0f, paint);
            }
            if (!textEntity.backgroundBitmap.isMutable()) {
                textEntity.backgroundBitmap = textEntity.backgroundBitmap.copy(textEntity.backgroundBitmap.getConfig(), true);
            }
            Canvas canvas = new Canvas(textEntity.backgroundBitmap);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setAlpha((int) (bean.getAlpha() * 255.0f));
            canvas.drawBitmap(masked, 0.0f, 0.0f, paint);
        }

        int size = stickerView.getDragImageEntities().size();
        stickerView.getTextEntities().add(textEntity);
        stickerView.setTextEntity(textEntity);
        activeTextEntity = textEntity;
        PickerHelper.fillTextEntity(textEntity, null, bean, 0.0f);
        if (textEntity.getCategoryId() != Category.STICKER.getCategoryId()) {
            StickerTextUtils.getInstance().applyTextEntity(textEntity, "", false, false);
        }
        stickerView.updateDragImage(true, true);
        int newSize = stickerView.getDragImageEntities().size();
        if (newSize == size) {
            // 未生成拖拽图元时，撤回刚加入的文字
            stickerView.getTextEntities().remove(size);
            if (size > 0) {
                activeTextEntity = stickerView.getTextEntities().get(size - 1);
            } else {
                activeTextEntity = null;
            }
            stickerView.setTextEntity(activeTextEntity);
            return;
        }

        DragImageView.DragImageEntity dragImageEntity = stickerView.getDragImageEntities().get(newSize - 1);
        RectF srcImageRect = stickerView.srcImageRect;
        if (srcImageRect != null) {
            // 中心点由相对值还原为显示坐标
            dragImageEntity.mDragImageCenterPoint.x = srcImageRect.left + srcImageRect.width() * bean.getCenter_x();
            dragImageEntity.mDragImageCenterPoint.y = srcImageRect.top + srcImageRect.height() * bean.getCenter_y();
            PickerHelper.fillTextEntity(textEntity, dragImageEntity, bean, srcImageRect.width());
            stickerView.updateMatrix(dragImageEntity);
        }

        if (textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {
            StickerEntity.InnerPiece piece = textEntity.userOptEditableTextPieces.get(0);
            if (piece == null) {
                return;
            }

            String fontName = piece.fontName;

            viewModel.getMessageLiveData().setValue(fontName);

            if (fontFragment != null) {
                fontFragment.setInitialPickerColor(textEntity.userOptEditableTextPieces.get(0).textColor);
            }

            lastTextColor = textEntity.userOptEditableTextPieces.get(0).textColor;
            selectedColor = textEntity.userOptEditableTextPieces.get(0).textColor;
        }
    }

    @Override
    public TextEntity getEditingEntity() {
        return stickerView != null ? stickerView.getCurrentTextEntity() : null;
    }

    @Override
    public TextEntity getSticker() {
        return stickerView != null ? stickerView.getCurrentTextEntity() : null;
    }

    @Override
    public void onFinish(boolean shown) {
    }

    @Override
    public void onEditorHidden() {
        stickerView.updatePreviewImage(false);
        resetTabIfWatermark();
        TextEntity mTextEntity = getEditingEntity();
        if (mTextEntity != null) {
            int size = mTextEntity.userOptEditableTextPieces.size();
            int currentEditingTextPieceIndex = mTextEntity.lastEditingTextPieceIndex;
            if (size > currentEditingTextPieceIndex) {
                StickerEntity.InnerPiece userOpt = mTextEntity.userOptEditableTextPieces
                        .get(currentEditingTextPieceIndex);
                selectedColor = userOpt.textColor;
                if (fontFragment != null) {
                    fontFragment.applyPickerColor(selectedColor);
                    fontFragment.onSelectionStateChanged(StickerTextUtils.hasEditablePieces(mTextEntity),
                            userOpt.mDrawBg);
                }
            }
        }
        if (communityTip != null) {
            communityTip.show();
        }
        if (communityTipManager != null) {
            communityTipManager.show();
        }
    }

    private static void checkButton(RadioButton btn) {
        btn.setChecked(true);
    }

    @Override
    public void onAlphaChanged(int position) {
    }

    @Override
    public synchronized void onClick(View v) {
        if (isDoubleClick()) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.btn_ok) {
            ImageProcessMonitor.Companion.getInstance().recordProcessedSize("文字", processProcedure);

            reportMaterialSources();

            ModuleBridge.appsFlyerStatistics(IMGTextActivity.this, "mh_textyes");

            reportTextConfirm();

            ArrayList<TextEntity> textEntities = stickerView.getTextEntities();
            Iterator<TextEntity> it = textEntities.iterator();

            while (it.hasNext()) {
                TextEntity entity = it.next();
                String id = String.valueOf(entity.getMaterialId());

                HashMap<String, String> temp = new HashMap<>();

                String category = String.valueOf(entity.getCategoryId());
                switch (category) {
                    case "1013":
                        if ("10139000".equals(id)) {
                            if (entity.userOptEditableTextPieces.size() > 0 && entity.userOptEditableTextPieces.get(0).text != null) {
                                id = "无";
                            } else {
                                break;
                            }
                        }
                        temp.put("水印", id);
                        break;
                    case "1011":
                        temp.put("会话气泡", id);
                        break;
                }

                List<TextEntity.AreaTextEntity> userOptEditableTextPieces = entity.userOptEditableTextPieces;
                if (userOptEditableTextPieces != null && (userOptEditableTextPieces.size() > 1
                        || userOptEditableTextPieces.size() <= 0 || entity.backgroundImagePath != null
                        || !TextUtils.isEmpty(entity.userOptEditableTextPieces.get(0).text))) {
                    for (int i = 0; i < userOptEditableTextPieces.size(); i++) {
                        TextEntity.AreaTextEntity st = userOptEditableTextPieces.get(i);

                        HashMap<String, String> t = new HashMap<>();
                        if (st != null) {
                            String fontName = st.fontName;

                            boolean needDef = false;
                            Resource<List<FontEntity>> fonts = viewModel.getFontsLiveData().getValue();
                            if (fonts != null && fonts.data != null) {
                                int pos = FontUtils.indexOfFont(fonts.data, st.fontName);
                                if (pos >= 0) {
                                    FontEntity fontEntity = fonts.data.get(pos);
                                    needDef = fontEntity.isOnline()
                                            && fontEntity.getDownloadStatus() != 2;
                                }
                            }

                            //默认字体或者系统字体
                            if (TextUtils.isEmpty(fontName) || needDef || fontName.equals("SystemFont")) {
                                fontName = "默认字体";
                            }

                            t.put("字体", fontName);

                            if (st.textColor == lastTextColor) {
                                t.put("颜色", "默认");
                            } else {
                                t.put("颜色", "非默认");
                            }
                            if (st.isBold) {
                                t.put("粗体", "开");
                            } else {
                                t.put("粗体", "关");
                            }
                            if (st.showShadow) {
                                t.put("阴影", "开");
                            } else {
                                t.put("阴影", "关");
                            }

                            t.put("透明度", String.valueOf(st.textAlpha));

                            t.put("文字方向", st.isVerticalText ? "竖向" : "横向");

                            boolean canTurnOnPinyin = StickerTextUtils.hasEditablePieces(entity) && !entity.userOptEditableTextPieces.get(0).isVerticalText && StickerTextUtils.needsPinyin(entity);
                            t.put("拼音", !canTurnOnPinyin ? "无" : st.mIsNeedShowPinyin ? "开" : "关");

                            String bg;
                            if (st.mDrawBg && st.mBgPaint != null) {
                                bg = String.format("#%06X", (0xFFFFFF & st.mBgPaint.getColor()));
                            } else {
                                bg = "无";
                            }
                            t.put("背景", bg);

                            String[] aligns = st.isVerticalText ? new String[]{"居顶", "居中", "居底"} : new String[]{"居左", "居中", "居右"};
                            int currentAlign = st.isVerticalText ? st.verticalAlign : st.align;
                            t.put("对齐方式", aligns[Math.min(aligns.length - 1, currentAlign)]);

                            t.put("描边", st.textStrokeWidth > 0 ? "开" : "关");
                            t.put("来源", fromPicker ? "相机" : "美化");
                        }

                        //聊天气泡或水印
                        t.putAll(temp);
                        EventReporter.onEvent("mh_textsource&font", t);
                    }
                }
            }

            List<TextEntity> entities = stickerView != null ? stickerView.getTextEntities() : null;
            boolean isEmpty = true;
            if (entities != null) {
                for (int i = 0; i < entities.size(); i++) {
                    TextEntity entity = entities.get(i);
                    if (entity.type == 1) {
                        continue;
                    }
                    if (entity.backgroundImagePath != null || !entity.isEditableContentEmpty()) {
                        isEmpty = false;
                    }

                    entity.setUserPreFieldsToDefault();
                    HashMap<String, String> map = new HashMap<>();

                    entity.setUserInputTextFromDefaultIfEmpty();
                    String id = String.valueOf(entity.resID);
                    String materialPrefix = null;
                    if (id.length() >= 4) {
                        materialPrefix = id.substring(0, 4);
                    }

                    if (String.valueOf(1013L).equals(materialPrefix) && waterMarkFragment != null) {
                        //本次是否无水印编辑
                        boolean wmNotEdit = entity.backgroundImagePath == null;
                        StickerEntity stickerEntity = new StickerEntity(entity);
                        FieldCopier.copyFields(entity, stickerEntity, MaterialEntity.class);
                        FieldCopier.copyFields(entity, stickerEntity, DownloadEntity.class);
                        boolean isDefaultWm = false;
                        try {
                            boolean isNearestWm = entity.backgroundImagePath != null && entity.isContentChange()
                                    || entity.backgroundImagePath == null && !entity.isEditableContentEmpty();
                            if (isNearestWm && RecentStickers.addRecentSticker(stickerEntity)) {
                                isDefaultWm = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (wmNotEdit) {
                            if (isDefaultWm) {
                                map.put("是否生成最近水印", "是");
                            } else if (!entity.isEditableContentEmpty()) {
                                map.put("是否生成最近水印", "否");
                            } else {
                                map.put("是否生成最近水印", "无");
                            }
                            if (entity.isEditableContentEmpty()) {
                                map.put("水印", "无（未编辑无效果）");
                            } else {
                                map.put("水印", "无（有编辑文字）");
                            }

                        } else {
                            if (isDefaultWm) {
                                map.put("是否生成最近水印", "是");
                                map.put("水印", String.valueOf(entity.getMaterialId()));
                            } else {
                                map.put("是否生成最近水印", "否");
                                map.put("水印", String.valueOf(entity.getMaterialId()));
                            }
                        }
                    } else {
                        if (entity.getCategoryId() == Category.WORD_BUBBLE.getCategoryId()) {
                            map.put("会话气泡", String.valueOf(entity.getMaterialId()));
                        }
                    }
                    map.put("来源", fromPicker ? "相机" : "美化");
                    EventReporter.onEvent("mh_textapply", map);
                }
            }
            if (fromPicker) {
                saveFormulaBubbles(pickerPath);
                setResult(RESULT_OK);
                finish();
            } else if (stickerView == null || stickerView.getCurrentTextEntity() == null || stickerView.getTextEntities().size() == 0) {
                setResult(RESULT_OK, commitResult(null));
                finish();
            } else if (isEmpty) {
                finish();
            } else {
                saveAndFinish();
            }
        } else if (viewId == R.id.btn_cancel) {
            if (handleBackWithConfirm()) {
                return;
            }

            onExitConfirmed();
        } else if (viewId == R.id.main_view) {
            hideRecentMenu();
        }
    }

    private static void clearBubbleFlagAsync() {
        MaterialDataControl.setSubCategoryNewFlag(Category.WORD_BUBBLE.getCategoryId(), false);
    }

    private static void clearWaterMarkFlagAsync() {
        MaterialDataControl.setSubCategoryNewFlag(Category.WORD_WATER_MARK.getCategoryId(), false);
    }

    public class EventSubscriber {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDownloadFontEventMainThread(DownloadEntity entity) {
            if (!(entity instanceof FontEntity)) {
                return;
            }
            // 只处理未下载的在线字体，使用它的文字换回列表首项字体
            if (!((FontEntity) entity).isOnline() || entity.getDownloadStatus() != 0) {
                return;
            }

            if (viewModel.getFontsLiveData().getValue() == null || viewModel.getFontsLiveData().getValue().data == null) {
                return;
            }
            if (viewModel.getMessageLiveData().getValue() == null) {
                return;
            }

            List<FontEntity> fontEntities = viewModel.getFontsLiveData().getValue().data;
            if (fontEntities.indexOf(entity) < 0) {
                return;
            }
            long fontId = ((FontEntity) entity).getFontId();
            FontEntity defFont = fontEntities.get(0);
            ArrayList<TextEntity> textEntities = stickerView.getTextEntities();
            int size = textEntities.size();
            SparseBooleanArray indexes = new SparseBooleanArray();
            for (int i = 0; i < size; i++) {
                TextEntity textEntity = textEntities.get(i);
                if (textEntity != null && textEntity.editableTextPieces != null && textEntity.editableTextPieces.size() > 0 && textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {
                    for (int j = 0; j < textEntity.userOptEditableTextPieces.size(); j++) {
                        StickerEntity.InnerPiece piece = textEntity.userOptEditableTextPieces.get(j);
                        if (piece != null && piece.fontId == fontId) {
                            piece.fontName = defFont.getFontName();
                            piece.fontId = defFont.getFontId();
                            piece.ttfName = defFont.getTtfName();
                            StickerTextUtils.getInstance().setPieceTypeface(textEntity, j,
                                    TextUtils.isEmpty(defFont.getFontPath()) ?
                                            TypefaceLoader.getTypeface(defFont.getFontName(), true) :
                                            TypefaceLoader.getTypefaceOrDefault(defFont.getFontPath()));

                            indexes.put(i, true);
                        }
                    }
                }
            }

            if (indexes.size() > 0) {
                stickerView.refreshDragImages(indexes);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(MaterialEntity entity) {
            if (entity != null) {
                if (entity.getDownloadStatus() == 2) {
                    removedMaterialIds.remove(entity.getMaterialId());
                }
                if (entity.getDownloadStatus() == -1 && stickerView != null) {
                    List<Integer> arr = new ArrayList<>();

                    int index = 0;
                    int i = 0;
                    for (MaterialEntity textEntity : stickerView.getTextEntities()) {
                        if (textEntity.getMaterialId() == entity.getMaterialId()) {
                            arr.add(i);
                        }
                        i++;
                    }

                    // 每删除一个，后面的下标前移一位
                    for (int position : arr) {
                        stickerView.removeEntityAt(position - index);
                        index++;
                    }

                    if (arr.size() > 0) {
                        removedMaterialIds.add(entity.getMaterialId());
                    }
                    stickerView.removeCachedBitmap((TextEntity) entity);
                    stickerView.postInvalidate();
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(WeatherEvent weatherEvent) {
            Logger2.debug("mtlocation", "onWeatherEvent callback");
            if (isFinishing() || fromPicker || weatherEvent == null) {
                return;
            }
            if (weatherEvent.weather != null) {
                WeatherFormatter.getInstance().setWeather(weatherEvent.weather);

                TextEntity entity = IMGTextActivity.this.stickerView != null
                        ? IMGTextActivity.this.stickerView.getCurrentTextEntity() : null;
                if (IMGTextActivity.this.stickerView == null
                        || entity == null
                        || entity.backgroundImagePath == null) {
                    return;
                }
                ArrayList<StickerEntity.InnerPiece> unList = entity.uneditableTextPieces;
                if (unList != null) {
                    for (StickerEntity.InnerPiece mEntity : unList) {
                        mEntity.setDefaultShowText(null);
                    }
                }

                ArrayList<StickerEntity.InnerPiece> editList = entity.editableTextPieces;
                if (editList != null) {
                    for (StickerEntity.InnerPiece mEntity : editList) {
                        mEntity.setDefaultShowText(null);
                    }
                }

                activeTextEntity = entity;
                List<TextEntity.AreaTextEntity> areaList = entity.userOptEditableTextPieces;

                if (areaList != null && areaList.size() > 0) {

                    IMGTextActivity.this.stickerView.removeCachedBitmap(entity);

                    if (fromPicker) {
                        entity.resetUserOptTempParams();
                        IMGTextActivity.this.stickerView.updatePreviewImage(false);
                    } else {
                        IMGTextActivity.this.stickerView.postUpdateDragImage(IMGTextActivity.this.isPreviewReady(), IMGTextActivity.this.getDivideUxChecker(), entity, false);
                    }
                }
            }
        }
    }

    private static final class UiHandler extends WeakActivityHandler<IMGTextActivity> {
        public UiHandler(IMGTextActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(IMGTextActivity activity, Message msg) {
            if (msg.what == BaseMaterialFragment.UI_MESSAGE_WHAT && activity.statePrompt != null) {
                activity.statePrompt.show(msg.arg1 > 0 ?
                        R.string.material_online_missed : R.string.material_inline_missed);
            }
        }
    }

    private void saveAndFinish() {
        new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                Intent i = null;
                try {
                    final TextEntity entity = stickerView != null ? stickerView.getCurrentTextEntity() : null;
                    if (entity != null && stickerView != null && !stickerView.saveToProcedure(entity)) {
                        IMGTextActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showResToast(R.string.account_save_failed);
                            }
                        });

                    }
                    ArrayList<String> selectiveRecords = new ArrayList<String>();
                    if (stickerView != null) {
                        i = commitResult(selectiveRecords);
                    }
                    if (selectiveRecords.size() > 0) {
                        saveFormulaBubbles(selectiveRecords.get(0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ImageProcessMonitor.Companion.getInstance().recordAction("文字", null, null, processProcedure);
                    dismissDialog();
                    IMGTextActivity.this.setResult(RESULT_OK, i);
                    IMGTextActivity.this.finish();
                }
            }
        }.show();

    }

    private int lastTextColor;

    public void setEntityDrawBg(boolean drawBg) {
        if (stickerView == null) {
            return;
        }
        TextEntity entity = stickerView.getCurrentTextEntity();
        if (entity != null && entity.userOptEditableTextPieces != null) {
            for (int i = 0; i < entity.userOptEditableTextPieces.size(); i++) {
                StickerEntity.InnerPiece piece = entity.userOptEditableTextPieces.get(i);
                if (piece != null) {
                    piece.mDrawBg = drawBg;
                }
            }
            stickerView.updatePreviewImage(false);
        }
    }

    @Override
    public void onFontSelected(@NonNull FontEntity fontEntity) {
        TextEntity textEntity = stickerView != null ? stickerView.getCurrentTextEntity() : null;
        if (textEntity == null && waterMarkFragment != null) {
            long currentSubCategoryId = waterMarkFragment.getMaterialSelector().getSelectedSubCategoryId();
            long currentMaterialId = waterMarkFragment.getMaterialSelector().getSelectedMaterialId();
            waterMarkFragment.applyMaterial(waterMarkFragment.getMaterialSelector().findMaterialById(currentMaterialId));
            textEntity = stickerView != null ? stickerView.getCurrentTextEntity() : null;
        }

        if (textEntity == null || textEntity.editableTextPieces == null || textEntity.editableTextPieces.size() <= 0) {
            return;
        }

        if (textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {
            boolean refresh = false;
            //需要将所有字体都更新，因为属性文字可能不显示，默认显示
            for (int i = 0; i < textEntity.userOptEditableTextPieces.size(); i++) {
                StickerEntity.InnerPiece piece = textEntity.userOptEditableTextPieces.get(i);
                if (piece != null && piece.fontId != fontEntity.getFontId()) {
                    piece.fontName = fontEntity.getFontName();
                    piece.fontId = fontEntity.getFontId();
                    piece.ttfName = fontEntity.getTtfName();
                    StickerTextUtils.getInstance().setPieceTypeface(textEntity, i,
                            TextUtils.isEmpty(fontEntity.getFontPath()) ?
                                    TypefaceLoader.getTypeface(fontEntity.getFontName(), true) :
                                    TypefaceLoader.getTypefaceOrDefault(fontEntity.getFontPath()));
                    refresh = true;
                }
            }
            if (refresh) {
                stickerView.updatePreviewImage(false);
            }
        }
    }

    @Override
    public void onTypefaceChanged(Typeface typeface) {
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        return new ImageProcessProcedure("文字", FileConstants.IMAGE_JSON_NAME, 128, 0, false);
    }

    public void applyTextColor(@ColorInt int textColor) {
        if (stickerView == null) {
            return;
        }
        TextEntity mTextEntity = stickerView.getCurrentTextEntity();
        if (mTextEntity != null && mTextEntity.userOptEditableTextPieces != null) {
            for (int i = 0; i < mTextEntity.userOptEditableTextPieces.size(); i++) {
                StickerEntity.InnerPiece piece = mTextEntity.userOptEditableTextPieces.get(i);
                if (piece != null) {
                    piece.textColor = textColor;
                    StickerTextUtils.getInstance().setPieceTextColor(mTextEntity, i, textColor);
                }
            }
            stickerView.updatePreviewImage(false);
        }
        this.selectedColor = textColor;
        if (stickerPieceEditor != null) {
            stickerPieceEditor.setColorPickerColor(textColor);
        }
    }

    @Override
    public void onDismissRequested() {

    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public int getContainerId() {
        return R.id.recent_water_mark_menu;
    }

    @Override
    public boolean useStickerFactory(Object self, TextEntity entity) {
        if (self instanceof RecentStickerFragment) {
            TextEntity recentSticker = waterMarkFragment.findMaterialById(
                    entity.getMaterialId());
            recentSticker.initExtraFieldsIfNeed();
            recentSticker.resetUserOptTempParams();
            recentSticker.copyUserOptPrefFieldsFrom(entity);
            applyEntity(waterMarkFragment, recentSticker, true);
        }
        return false;
    }

    public void applyEntity(Fragment entrance, TextEntity entity, boolean fromRecent) {
        if (entity != null) {
            if (entity.userOptEditableTextPieces != null && entity.userOptEditableTextPieces.size() > 0) {
                StickerEntity.InnerPiece piece = entity.userOptEditableTextPieces.get(0);
                if (piece == null) {
                    return;
                }

                String fontName = piece.fontName;

                viewModel.getMessageLiveData().setValue(fontName);

                if (fontFragment != null) {
                    fontFragment.setInitialPickerColor(entity.userOptEditableTextPieces.get(0).textColor);
                }

                lastTextColor = entity.userOptEditableTextPieces.get(0).textColor;
                selectedColor = entity.userOptEditableTextPieces.get(0).textColor;
            }

            if (entity.backgroundImagePath == null && entity.editableTextPieces != null  && entity.userOptEditableTextPieces != null && entity.userOptEditableTextPieces.size() > 0) {
                //编辑水印或者气泡时，设置默认文字
                entity.userOptEditableTextPieces.get(0).defaultText = defaultInputText;
                stickerView.setNeedHorizontalFlipControlImage(false);
            } else {
                stickerView.setNeedHorizontalFlipControlImage(true);
            }

            stickerView.setNeedLeftBottomControlImage(true);

            stickerView.postUpdateDragImage(isPreviewReady(), getDivideUxChecker(), entity, true);

            IMGTextActivity.activeTextEntity = stickerView.getCurrentTextEntity();

            StickerEntity.recordSingleCompareBaseHash(entity.hashCode());

            // 贴字点击事件
            String mEventValue;
            if (entity.getCategoryId() == Category.WORD_WATER_MARK.getCategoryId()) {
                mEventValue = "mh_textmarktry";
            } else {
                mEventValue = "mh_textbubbletry";
            }

            HashMap<String, String> mLogParams = new HashMap<>();
            mLogParams.put("来源", fromPicker ? "相机" : "美化");
            mLogParams.put("素材ID", String.valueOf(entity.getMaterialId()));
            EventReporter.onEvent(mEventValue, mLogParams);
            //切换素材，检测是否可用
            if (fromRecent && entrance instanceof TextBubbleMenuFragment) {
                checkMaterialUsable((TextBubbleMenuFragment) entrance, entity);
            }
        }
    }

    private List<Long> removedMaterialIds = new ArrayList<Long>();

    @Override
    public boolean isFinishAllowed() {
        StickerTextView tv = stickerView;
        if (tv == null) {
            return false;
        }
        TextEntity textEntity = tv.getCurrentTextEntity();
        if (textEntity == null) {
            return false;
        }

        if (textEntity.userOptEditableTextPieces.isEmpty()) {
            return false;
        }
        // 无水印素材只有在输入了文字时才算编辑过
        return !(stickerView.getCurrentTextEntity().getMaterialId() == 10139000 &&
                TextUtils.isEmpty(textEntity.userOptEditableTextPieces.get(0).text));
    }

    private void onTipClicked(View view) {
        DragBackButtonManager.INSTANCE.install(this);
        CommunityLauncher.openTextRecommendFeed(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (stickerView != null) {
            stickerView.onSaveInstance(outState);
        }
        stickerView.saveInstanceState(outState);

        outState.putInt("currentGroupCheckedId", currentTabId == -1 ? R.id.styled_text_sticker :
                currentTabId);
        outState.putBoolean("is_showing_community_pop", communityTip != null);
        if (communityTipManager != null) {
            communityTipManager.saveState(outState);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_text__activity_words);

        fromPicker = getIntent().getBooleanExtra("is_from_picker", false);
        ButtonLayoutHelper.applyDeviceLayout(getWindow().getDecorView());
        Logger2.debug("gwtest", "onCreate: ");
        System.gc();
        if (fromPicker) {
            pickerPath = getIntent().getStringExtra("picker_path");
        } else {
            pickerPath = getIntent().getStringExtra("extra_cache_path_as_original");
        }

        bottomDeleteLayout = (FrameLayout) findViewById(R.id.bottom_delete_font_layout);

        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.main_view).setOnClickListener(this);

        statePrompt = new TipBar<>(this, R.id.state_prompt);

        recentContainer = (ViewGroup) findViewById(R.id.btn_recent);

        bubbleTab = (DotRadioButton) findViewById(R.id.styled_text_sticker);
        bubbleTab.setOnClickListener(this);
        watermarkTab = (DotRadioButton) findViewById(R.id.tab_watermark);
        watermarkTab.setOnClickListener(this);
        fontTab = (RadioButton) findViewById(R.id.tab_font);
        fontTab.setOnClickListener(this);

        stickerView = (StickerTextView) findViewById(R.id.img_photo);
        stickerView.bindProcedure(getProcessProcedure(), 1001);

        stickerView.setOnClickListener(this);
        stickerView.setmIsStickerText(true);
        stickerView.setGuideLineEnable(true);
        stickerView.setUseRelativeCopyOffset(true);
        stickerView.setLeftBottomImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_velnedor__text_copy));
        stickerView.setBottomRightImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_velnedor__text_top_pnt_a));
        stickerView.setTopLeftImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_velnedor__text_horizontal_flip));
        stickerView.setTopRightImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_velnedor__text_close));

        stickerView.setOnTopRightImageTouchListener(new DragImageView.TopRightTouchListener() {
            @Override
            public void onTopRightTouched() {
                Logger2.debug("IMGTextActivity", "onClickTopRight");
                if (communityTip != null) {
                    TextEntity currentTextEntity = stickerView.getCurrentTextEntity();
                    communityTip.removeEntity(currentTextEntity);
                }
                stickerView.removeCurrentEntity();
                captureTypeLastPosition();
                if (waterMarkFragment != null) {
                    waterMarkFragment.getMaterialSelector().clearSelection();
                }

                HashMap<String, String> map = new HashMap<>();
                map.put("来源", fromPicker ? "相机" : "美化");
                map.put("点击", "点击输入框右上角快捷键");
                EventReporter.onEvent("mh_textsubbuttonclick", map);
            }
        });

        stickerView.setOnTopLeftImageTouchListener(new DragImageView.TopLeftTouchListener() {
            @Override
            public void onTopLeftTouched(Rect v) {
                Logger2.debug("IMGTextActivity", "onClickHorizontalFlip");
                Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                mVibrator.vibrate(10);
                stickerView.toggleHorizontalFlip(false);

            }
        });
        stickerView.setOnBottomLeftImageTouchListener(new DragImageView.BottomLeftTouchListener() {
            @Override
            public void onBottomLeftTouched() {
                Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                mVibrator.vibrate(10);
                Logger2.debug("IMGTextActivity", "onClickCopyImage");
                TextEntity newEntity = stickerView.getCurrentTextEntity();
                stickerView.setIsCopy(true);
                stickerView.postUpdateDragImage(isPreviewReady(), getDivideUxChecker(), newEntity, false);

                HashMap<String, String> map = new HashMap<>();
                map.put("来源", fromPicker ? "相机" : "美化");
                EventReporter.onEvent("mh_textcopy", map);

            }
        });
        if (processProcedure.isModeAsyncInitialize()) {
            if (!isPreviewReady()) {
                // 预览图未就绪时先显示缓存图，并等待显示图初始化完成
                stickerView.applyBitmap(getCachedBitmap());
                setWaitLock(stickerView.createCondition("condition__display_image_initialized"),
                        stickerView.getConditionCoordinateLock());
            } else {
                stickerView.applyBitmap(getProcessedImage2());
            }
        } else {
            stickerView.applyBitmap(getProcessedImage2());
        }

        slideAnimator.setDuration(300);

        slideAnimator.addUpdateListener(this::updateToolbarTranslation);


        stickerView.setOnDragViewTouchListener(new DragImageView.DragViewTouchListener() {
            @Override
            public void onDragImageMoved(float[] endPoint) {
                TextEntity entity = stickerView.getCurrentTextEntity();

                if (communityTip != null) {
                    communityTip.updateEntityOverlap(endPoint, entity);
                }
                if (communityTipManager != null) {
                    communityTipManager.updateHover(endPoint, entity);
                }
            }

            @Override
            public void onDragImageReleased(float[] endPoint) {

            }

            @Override
            public void onTouchBegan() {
                Logger2.debug("IMGTextActivity", "onTouchBegan");
            }

            @Override
            public void onTouchDown(float x, float y, float[] touchPathPoint) {

            }

            @Override
            public void onControlTouched() {

            }

            @Override
            public void onEraserPathFinished() {

            }

            @Override
            public void onEditBorderTouched(int editBorderPosition) {
                Logger2.debug("IMGTextActivity", "onClickDragView editBorderPosition: " + editBorderPosition);
                activeTextEntity = stickerView.getTextEntity();
                openStickerEditor(editBorderPosition, false);
                HashMap<String, String> map = new HashMap<>();
                map.put("来源", fromPicker ? "相机" : "美化");
                map.put("点击", "点击文字输入区");
                EventReporter.onEvent("mh_textsubbuttonclick", map);

            }


            @Override
            public void onDragImageSelected(int position) {
                Logger2.debug("IMGTextActivity", "onDragViewChange position: " + position);
                TextEntity entity = stickerView.selectEntity(position);

                if (entity != null) {
                    if (entity.getCategoryId() == Category.STICKER.getCategoryId()) {
                        return;
                    }

                    if (position < 0) {
                        resetRecentMenu(waterMarkFragment);
                    } else {

                        if (waterMarkFragment != null) {
                            waterMarkFragment.getMaterialSelector().selectMaterial(entity);
                            //回填贴图选中
                        }

                        //切换素材，检测是否可用
                        checkMaterialUsable(waterMarkFragment, entity);

                        if (entity.backgroundImagePath == null && entity.editableTextPieces != null && entity.userOptEditableTextPieces != null && entity.userOptEditableTextPieces.size() > 0) {
                            //编辑水印或者气泡时，设置默认文字
                            entity.userOptEditableTextPieces.get(0).defaultText = defaultInputText;
                            stickerView.setNeedHorizontalFlipControlImage(false);
                        } else {
                            stickerView.setNeedHorizontalFlipControlImage(true);
                        }
                    }
                }

                if (position >= 0 && entity != null) {
                    lastMaterialId = entity.getMaterialId();
                    // 同步字体面板的颜色和字体
                    if (fontFragment != null &&
                            entity.userOptEditableTextPieces != null &&
                            entity.userOptEditableTextPieces.size() > 0) {
                        fontFragment.setInitialPickerColor(entity.userOptEditableTextPieces
                                .get(entity.lastEditingTextPieceIndex).textColor);
                        final String fontName = entity.userOptEditableTextPieces
                                .get(entity.lastEditingTextPieceIndex).fontName;
                        getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                viewModel.getMessageLiveData().setValue(fontName);
                            }
                        });
                    }

                    if (waterMarkFragment != null) {
                        waterMarkFragment.updateVisibleState(true);
                    }

                } else {
                    if (waterMarkFragment != null) {
                        waterMarkFragment.updateVisibleState(false);
                    }
                    viewModel.getMessageLiveData().setValue(null);
                }
            }

            @Override
            public void onLongPress() {

            }

            @Override
            public void onLongPressEnd() {

            }
        });

        defaultInputText = getString(R.string.meitu_velnedor__img_click_input_text);

        EventBus.getDefault().register(this.eventSubscriber);

        if (savedInstanceState != null) {
            Fragment mFragment = getSupportFragmentManager().findFragmentByTag(
                    "fragemnt_tag_sticker_eidtor");
            if (mFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(mFragment)
                        .commitAllowingStateLoss();
            }
            stickerView.restoreInstanceState(savedInstanceState);
            stickerView.restoreInstanceState(savedInstanceState);

            currentTabId = savedInstanceState.getInt("currentGroupCheckedId");

        }

        viewModel = ViewModelProviders.of(this).get(FontListRepository.class);

        viewModel.loadFonts();

        stickerGroup = (RadioGroup) findViewById(R.id.sticker_group);
        stickerGroup.setOnCheckedChangeListener(this);

        if (currentTabId == -1) {
            currentTabId = R.id.tab_watermark;
        }

        RadioButton firstButton = (RadioButton) findViewById(currentTabId);
        firstButton.post(() -> checkButton(firstButton));

        activeTextEntity = stickerView.getTextEntity();

        if (CommunityRecommendTipManager.isCommunityEnabled()) {
            communityTipManager = CommunityRecommendTipManager.createTipIfNeeded(this, R.drawable.meitu_text_feed_pop_icon, "text", savedInstanceState);
        } else {
            if ((CommunityRecommendTipManager.isCommunityEnabled() && !FeedTipView.isSuppressed() || savedInstanceState != null && savedInstanceState.getBoolean("is_showing_community_pop")) && getIntent().getBooleanExtra("extra_show_sticker_community_tip", false)) {
                ViewStub vs_at = (ViewStub) findViewById(R.id.text_feed_tip_vs);
                final String desc = SpUtils.getStringValue(BaseApplication.getApplication(), "text_edit_pop_text"); //读取社区气泡的配置文案
                communityTip = new FeedTipView(vs_at.inflate(), R.string.meitu_edit_text_community_pop, desc, R.drawable.meitu_text_feed_pop_icon, this::onTipClicked);
                FeedTipView.setSuppressed(true);
                communityTip.setKeepVisible(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (communityTip != null) {
            DragBackButtonManager.INSTANCE.uninstall();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this.eventSubscriber);
        AbsUIController mAbsUIController = statePrompt;
        if (mAbsUIController != null) {
            mAbsUIController.destroy();
        }
        try {
            activeTextEntity = null;
            stickerView.clearTextEntities(fromPicker);
            System.gc();
        } catch (Exception e) {
            Logger2.error(e);
        }

        BitmapCache.setImage(null);

        fromPicker = false;

        super.onDestroy();

        if (isFinishing()) {
            if (communityTip != null) {
                FeedTipView.setSuppressed(false);
            }
            DragBackButtonManager.INSTANCE.uninstall();
        }
    }

}

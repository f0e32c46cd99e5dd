package com.renvozo.meitupic.modularembellish;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.album2.picker.FormulaInfoBean;
import com.renvozo.album2.picker.MaterialBean;
import com.renvozo.album2.picker.PickerHelper;
import com.renvozo.album2.picker.PickerInfoBean;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.AnalyticsArtist;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerImageView;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextUtils;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.modularembellish.zalvaria.ModelDownloadDialog;
import com.renvozo.meitupic.modularembellish.communitypop.CommunityRecommendTipManager;
import com.renvozo.meitupic.modularembellish.text.EraserFragment;
import com.renvozo.meitupic.modularembellish.text.StickerMaterialFragment;
import com.renvozo.meitupic.modularembellish.text.StickerPagerFragment;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.util.ListUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;

import app.async.CameraLauncher;
import app.async.BackgroundExecutor;
import app.bitmap.BitmapUtil;
import app.bridge.MelteNorLauncher;
import app.bridge.ModuleBridge;
import app.material.MaterialDataControl;
import app.material.MaterialDataManager;
import app.options.OptionTable;
import app.prefs.PreferenceUtils;
import app.stats.MergeStatItem;
import app.ui.handler.WeakActivityHandler;
import app.weather.WeatherEvent;
import app.xml.BitmapCache;
import app.xml.WeatherFormatter;
import storage.FileUtils;
import fileio.FileChecker;
import util.UriPathResolver;
import clickutil.RapidActionGuard;
import toast.ToastUtil;
import analytics.AnalyticsUtil;
import frame.GlideRequestsFactory;
import logging.Logger2;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.material.observer.PrefOption;
import kr.ProcedureConstants;
import app.material.feedback.TipBar;
import com.renvozo.event.AutoSaveEvent;
import com.renvozo.mtxx.global.config.AppPaths;
import com.renvozo.pug.core.PugLog;

public class IMGStickerActivity extends MTImageProcessActivity
        implements CentralController,
        View.OnClickListener,
        StickerMaterialFragment.OnStickerFragmentListener,
        EraserFragment.EraserCallback,
        android.widget.RadioGroup.OnCheckedChangeListener,
        StickerPagerFragment.StickerPagerListener {

    public static String inputHintText;
    private static long lastClickTime2;
    private static final float menuSlideDistance = BaseApplication.getApplication().getResources().getDimension(
            R.dimen.meitu_stickers__fragment_height)
            - BaseApplication.getApplication().getResources().getDimension(R.dimen.meitu_stickers__album_list_height);
    private static final float eraserSlideDistance = BaseApplication.getApplication().getResources().getDimension(R.dimen.meitu_stickers__fragment_eraser_height);
    /**
     * 是否从相机传过来进行编辑的
     */
    public static boolean isFromPicker = false;
    public static boolean isInstanceActive = false;
    private StickerImageView stickerView;
    private PenSizeView penSizeView;
    private StickerPagerFragment textStickerFragment;
    private EraserFragment stickerEraserFragment;
    public TipBar statePromptHelper;
    private ModelDownloadDialog modelDownloadDialog;
    private View bottomSubMenuView;
    private ImageView expandIcon;
    private View viewAlbumLayout;
    private ImageView viewAlbumImage;
    private long currentAlbumSubCategoryId;
    private RadioGroup stickerGroup;
    private SecurePopupWindow transparencyPopup;
    private TextView transparencyPopupText;
    private SeekBar transparencySeekBar;
    private View seekBarContainer;
    private View undoContainer;
    private ImageView undoButton;
    private ImageView redoButton;
    private String picturePath;
    private CommunityRecommendTipManager communityTipManager;
    private boolean albumHiddenByDrag;
    private float menuSlideOffset = menuSlideDistance;
    private ValueAnimator slideAnimator = ValueAnimator.ofFloat(0, 1);
    private boolean isMenuExpanded = false;
    private boolean isMenuAnimating = false;
    /**
     * 是否已添加相机传入的气泡
     */
    private boolean bubblesApplied = false;
    /**
     * 数据不可用的material
     */
    private List<Long> unavailableMaterialIds = new ArrayList<>();
    /**
     * 收到自动保存事件后置为 true
     */
    private boolean autoSaveRequested = false;
    private final Handler uiHandler = new UiHandler(this);
    private final StickerEventSubscriber stickerEventSubscriber = new StickerEventSubscriber();

    private SeekBar.OnSeekBarChangeListener transparencyChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            if (!fromUser) {
                return;
            }
            if ((!isFinishing()) && (seekBar.getWindowToken() != null)) {
                BeautySeekBarUtils.showProgressPopupValue(transparencyPopup, transparencyPopupText, seekBar);
                transparencyPopupText.setText(String.valueOf(progress * 100 / seekBar.getMax()));
                stickerView.setDragImageTranparentcy(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            transparencyPopup.dismiss();
        }
    };

    private void finishEditing(boolean isFirstEdit) {
        CameraLauncher.openAlbum(this, 0, 11, 1, null);
        overridePendingTransition(R.anim.detail_activity_close_enter, R.anim.detail_activity_close_exit);
        StickerCutoutTracker.markEntered();
        if (isFirstEdit) {
            String fromWhere = isFromPicker ? "相机" : "美化";
            EventReporter.onEvent("mh_stickersdefinedadd", "来源", fromWhere);
        }
    }

    private void addSimpleTextFragment(FragmentTransaction ft) {
        textStickerFragment = StickerPagerFragment.newInstance();
        textStickerFragment.setListener(this);
        ft.add(R.id.bottom_sub_menu, textStickerFragment, "fragment_tag_simple_text_sticker");
    }

    public static synchronized boolean isFastClick() {
        boolean isFastClick = (System.currentTimeMillis() - lastClickTime2 < 400);
        lastClickTime2 = System.currentTimeMillis();
        return isFastClick;
    }

    private DragImageView.EraserDrawListener eraserDrawListener = new DragImageView.EraserDrawListener() {
        @Override
        public void onMoveEnd() {
            setToolsVisible(true);
        }

        @Override
        public void onEraseEnd() {
            updateUndoRedoButtons();
            setToolsVisible(true);
        }

        @Override
        public void onEraseStart() {
            setToolsVisible(false);
        }
    };

    private static void reportStickerUsed(TextEntity materialEntity) {
        long currentTimeMillis = new Date().getTime();
        MaterialDataControl.updateLastUsedTime(materialEntity.getMaterialId(), currentTimeMillis);
    }

    /**
     * 隐藏橡皮擦笔的预览
     */
    private void hidePenPreview() {
        penSizeView.hide();
    }

    private boolean onEraserTabTouch(final View v, final MotionEvent event) {
        if ((stickerView != null) && (stickerView.initCurrentTypeLastPosition() >= 0)) {
            v.performClick();
            return false;
        } else { // 如果本页内没有贴纸，则禁用橡皮擦
            ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.meitu_sticker__choose_at_least_one_sticker));
            return true; // 拦截橡皮擦的touch事件
        }
    }

    private void copyCurrentSticker() {
        TextEntity textEntity = stickerView.getCurrentTextEntity();
        if (textEntity != null) {
            if (stickerView.getTextEntityNum() >= 25) {
                if (statePromptHelper != null) {
                    if (!RapidActionGuard.isRapidTapWithin(600)) {
                        statePromptHelper.show(R.string.meitu_stickers__amount_limit);
                    }
                }
            } else {
                stickerView.setIsCopy(true);
                stickerView.addEntityAsync(isPreviewReady(), getDivideUxChecker(), textEntity, false);
                AnalyticsUtil.reportStickersCopy(textEntity, isFromPicker);
            }
        }
    }

    // 未就绪时先等待底图初始化，再在主线程添加贴纸
    private void loadStickerOnView(final boolean wontBlock, final AbsUIController.ConditionCheck condition, final TextEntity entity, final boolean scrollToMiddle) {
        if (stickerView == null) {
            return;
        }
        if (!wontBlock) {
            stickerView.awaitCondition(condition, "condition__display_image_initialized", 10000L, TimeUnit.MILLISECONDS);
        }
        stickerView.post(new Runnable() {
            @Override
            public void run() {
                stickerView.addTextEntity(entity, scrollToMiddle);
                showEraserTips(findViewById(R.id.eraser_tab));
            }
        });
    }

    private void selectSubCategoryOfSticker(TextEntity textEntity) {
        if (textEntity.getSubCategoryId() == 10127777L) {
            updateAlbumEntry(null);
        } else if (textStickerFragment != null) {
            MaterialDataManager materialDataManager = textStickerFragment.getMaterialPanel();
            if (materialDataManager != null && materialDataManager.getSubModuleEntity().getCategories().size() > 0) {
                List<SubCategoryEntity> categories = materialDataManager.getSubModuleEntity().getCategories().get(0).getAllCategoryMaterials();
                for (SubCategoryEntity subCategoryEntity : categories) {
                    if (textEntity.getSubCategoryId() == subCategoryEntity.getSubCategoryId()) {
                        updateAlbumEntry(subCategoryEntity);
                        break;
                    }
                }
            }
        }

        setSeekBarVisible(true);
        transparencySeekBar.setProgress(stickerView.getDragImageTransparency());
    }

    private void setToolsVisible(boolean visible) {
        if (visible) {
            if (undoButton.isEnabled() || redoButton.isEnabled()) {
                undoContainer.setVisibility(View.VISIBLE);
            }
            expandIcon.setVisibility(View.VISIBLE);
        } else {
            undoContainer.setVisibility(View.INVISIBLE);
            expandIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void updateUndoRedoButtons() {
        redoButton.setEnabled(stickerView.isRedoEnabled());
        undoButton.setEnabled(stickerView.isUndoEnabled());
    }

    private void saveBubblesToPicker(String param) {
        if (getIntent().getBooleanExtra("edit_from_xiaomi_album", false)) {
            return;
        }

        PickerInfoBean pickerInfoBeanOnOpen = null;
        PickerInfoBean pickerInfoBean = PickerHelper.getPickerInfo(param);
        if (pickerInfoBean == null) {
            pickerInfoBeanOnOpen = PickerHelper.getPickerInfo(picturePath);
            if (pickerInfoBeanOnOpen != null) {
                pickerInfoBean = (PickerInfoBean) pickerInfoBeanOnOpen.clone();
            } else {
                pickerInfoBean = new PickerInfoBean();
                pickerInfoBean.setFormula_info(new FormulaInfoBean());
            }
            PickerHelper.setPickerInfo(param, pickerInfoBean);
        }

        FormulaInfoBean formulaInfoBean = pickerInfoBean.getFormula_info();
        if (isFromPicker) {
            PickerHelper.recycleMaskBitmap(pickerInfoBeanOnOpen);

            List<MaterialBean> toBeRemove = new ArrayList<>();
            for (int i = pickerInfoBean.getBubbleStartPos(); i < formulaInfoBean.getBubble().size(); i++) {
                toBeRemove.add(formulaInfoBean.getBubble().get(i));
            }
            formulaInfoBean.getBubble().removeAll(toBeRemove);
        }

        for (int i = 0; i < stickerView.getTextEntities().size(); i++) {

            TextEntity textEntity = stickerView.getTextEntities().get(i);
            if (i >= stickerView.getDragImageEntities().size())
                break;
            DragImageView.DragImageEntity entity = stickerView.getDragImageEntities().get(i);
            if (stickerView.srcImageRect != null) {
                entity.mDragImageCenterPoint.x = (entity.mDragImageCenterPoint.x - stickerView.srcImageRect.left) / stickerView.srcImageRect.width();
                entity.mDragImageCenterPoint.y = (entity.mDragImageCenterPoint.y - stickerView.srcImageRect.top) / stickerView.srcImageRect.height();
            } else {
                continue;
            }

            //处理笔刷
            Bitmap drawnMask = null;
            if (textEntity.getCategoryId() == Category.STICKER.getCategoryId()) {
                DragImageView.StickerCompose stickerCompose = stickerView.getStickerComposes().get(i);
                if (stickerCompose.hasDrawn) {
                    Bitmap maskBmp = stickerView.getDragImageMasks().get(i);
                    drawnMask = maskBmp.copy(maskBmp.getConfig(), true);
                }
            }

            MaterialBean bubble = new MaterialBean();
            int materialType = entity.materialType > 0 ? entity.materialType : 3;
            PickerHelper.fillMaterialBean(materialType, bubble, textEntity, entity, drawnMask, stickerView.srcImageRect.width());
            formulaInfoBean.getBubble().add(bubble);
        }
    }

    private void postLoadSticker(boolean wontBlock, @NonNull AbsUIController.ConditionCheck conditionCheck, TextEntity textEntity, boolean smoothScrollToMiddle) {
        BackgroundExecutor.execute(() -> loadStickerOnView(wontBlock, conditionCheck, textEntity, smoothScrollToMiddle));
    }

    private void showEraserTips(View anchor) {
        if (EraserTipsPopup.shouldShowTips()) {
            new EraserTipsPopup(getSecureContextForUI(), R.string.meitu_sticker__eraser_tips).showTipsAnchoredTo(anchor);
        }
    }

    private void updateAlbumEntry(final SubCategoryEntity theSubCategoryEntity) {
        boolean validSubCategory = theSubCategoryEntity != null &&
                theSubCategoryEntity.getDownloadStatus() != 2 &&
                theSubCategoryEntity.getSubCategoryId() != Category.STICKER.getDefaultSubCategoryId();
        viewAlbumLayout.setVisibility(validSubCategory ? View.VISIBLE : View.GONE);

        if (validSubCategory) {
            currentAlbumSubCategoryId = theSubCategoryEntity.getSubCategoryId();
            GlideRequestsFactory
                    .with(this)
                    .load(TextPassthrough.normalizeText(theSubCategoryEntity.getPreviewUrl()))
                    .into(viewAlbumImage);
        }
    }

    private void setSeekBarVisible(boolean visible) {
        if (visible) {
            seekBarContainer.setVisibility(View.VISIBLE);
        } else {
            seekBarContainer.setVisibility(View.GONE);
        }
    }

    private void setUndoContainerVisible(boolean visible) {
        if (visible && undoContainer.getVisibility() != View.VISIBLE) {
            undoContainer.setVisibility(View.VISIBLE);
        } else if (!visible && undoContainer.getVisibility() == View.VISIBLE) {
            undoContainer.setVisibility(View.GONE);
        }
    }

    private void showModuleDownloadDialog(ModuleEnum[] moduleEnums) {
        if (modelDownloadDialog == null) {
            modelDownloadDialog = new ModelDownloadDialog(this);
        }
        modelDownloadDialog.setCancelable(true);
        modelDownloadDialog.setCanceledOnTouchOutside(false);
        modelDownloadDialog.setTexts(R.string.meitu_stickers__module_download_title, R.string.meitu_stickers__module_download);
        modelDownloadDialog.setDownloadParams(moduleEnums, new ModelDownloadDialog.DownloadDialogListener() {
            boolean finished = false;

            @Override
            public void onDownloadClicked() {
            }

            @Override
            public void onDownloadComplete(boolean isSuccessful) {
                if (!finished) {
                    finishEditing(true);
                }
                finished = true;
                modelDownloadDialog = null;
            }

            @Override
            public void onDownloadFailed() {
                if (!finished) {
                    ToastUtil.showResToast(R.string.download_fail);
                }
                finished = true;
                modelDownloadDialog = null;
            }

            @Override
            public void onCanceled() {
                if (!isFinishing() && !finished) {
                    finishEditing(true);
                }
                finished = true;
                modelDownloadDialog = null;
            }
        });
        modelDownloadDialog.show();
    }

    private void setAlbumHiddenDuringDrag(boolean isDragging) {
        if (isDragging) {
            if (albumHiddenByDrag) {
                return;
            }
            albumHiddenByDrag = viewAlbumLayout.getVisibility() == View.VISIBLE;
            if (albumHiddenByDrag) {
                viewAlbumLayout.setVisibility(View.INVISIBLE);
            }
        } else if (albumHiddenByDrag) {
            viewAlbumLayout.setVisibility(View.VISIBLE);
            albumHiddenByDrag = false;
        }
    }

    private void addMaterialSticker(TextEntity theEntity, MaterialBean theBubble) {
        if (theEntity != null) {
            theEntity.initExtraParamsIfNeed();
            if (theEntity.backgroundImagePath != null
                    || theEntity.editableTextPieces == null
                    || theEntity.editableTextPieces.size() <= 0) {
                stickerView.setNeedHorizontalFlipControlImage(true);
            } else {
                theEntity.editableTextPieces.get(0).defaultText = inputHintText;
                stickerView.setNeedHorizontalFlipControlImage(false);
            }

            TextEntity currentTextEntity = (TextEntity) theEntity.clone();
            currentTextEntity.resetUserOptTempParams();
            int oldStickerSize = stickerView.getDragImageEntities().size();
            stickerView.getTextEntities().add(currentTextEntity);
            stickerView.setTextEntity(currentTextEntity);

            PickerHelper.fillTextEntity(currentTextEntity, null, theBubble, 0f);

            //设置默认文本
            if (currentTextEntity.getCategoryId() != Category.STICKER.getCategoryId()) {
                StickerTextUtils.getInstance().applyTextEntity(currentTextEntity, "", false, false);
            }
            //生成预览图
            stickerView.addPreviewDragImage(true, true);

            int newStickerSize = stickerView.getDragImageEntities().size();
            if (newStickerSize == oldStickerSize) { // 添加失败
                stickerView.getTextEntities().remove(oldStickerSize);
                if (oldStickerSize > 0) {
                    stickerView.setTextEntity(stickerView.getTextEntities().get(oldStickerSize - 1));
                } else {
                    stickerView.setTextEntity(null);
                }
                return;
            }
            // 设置中心点
            DragImageView.DragImageEntity entity = stickerView.getDragImageEntities().get(newStickerSize - 1);

            //处理笔刷数据
            Bitmap matemask = theBubble.getMaskBitmap();
            if (matemask != null) {
                Bitmap maskBmp = stickerView.getDragImageMasks().get(newStickerSize - 1);
                stickerView.getDragImageMasks().remove(newStickerSize - 1);
                maskBmp.recycle();

                Bitmap newBmp = matemask.copy(matemask.getConfig(), true);
                stickerView.getDragImageMasks().add(newBmp);
                stickerView.getStickerComposes().get(newStickerSize - 1).hasDrawn = true;
            }

            if (stickerView.srcImageRect != null) {
                entity.mDragImageCenterPoint.x = stickerView.srcImageRect.left + stickerView.srcImageRect.width() * theBubble.getCenter_x();
                entity.mDragImageCenterPoint.y = stickerView.srcImageRect.top + stickerView.srcImageRect.height() * theBubble.getCenter_y();
                PickerHelper.fillTextEntity(currentTextEntity, entity, theBubble, stickerView.srcImageRect.width());
                stickerView.updateMatrix(entity);
            } else {
                return;
            }
            BackgroundExecutor.execute(() -> reportStickerUsed(currentTextEntity));
        }
    }


    private void saveAndFinish() {
        ImageProcessMonitor.Companion.getInstance().recordProcessedSize("贴纸", processProcedure);
        stickerView.stopAnimator();
        stickerView.recoverParamForUserScale();
        if (textStickerFragment != null) {
            TextEntity currentTextEntity = stickerView.getCurrentTextEntity();
            if (currentTextEntity != null) {
                new MtprogressDialog(IMGStickerActivity.this, false) {
                    @Override
                    public void runTask() {
                        Intent intent = null;
                        boolean failed = false;
                        try {
                            if (!stickerView.applyStickersToImage(currentTextEntity)) {
                                IMGStickerActivity.this.runOnUiThread(() -> {
                                    showSaveFailedToast();
                                });
                            }
                            if (autoSaveRequested) {
                                //保存
                                String savePathImpl = ModuleBridge.getSavePath(0);
                                boolean result = processProcedure.saveProcessedImage(savePathImpl, true);
                                Logger2.info("IMGStickerActivity", "auto save processed image:" + (result ? 1 : 0));
                            } else {
                                List<String> picList = new ArrayList<>();
                                intent = commitResult(picList);
                                if (picList.size() > 0) {
                                    saveBubblesToPicker(picList.get(0));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            failed = true;
                            IMGStickerActivity.this.runOnUiThread(() -> {
                                showSaveFailedToast();
                            });
                        } finally {
                            dismissDialog();
                            IMGStickerActivity.this.setResult(failed ? RESULT_CANCELED : RESULT_OK, intent);
                            IMGStickerActivity.this.finish();
                            ImageProcessMonitor.Companion.getInstance().recordAction("贴纸", null, null, processProcedure);
                        }
                    }

                    private void showSaveFailedToast() {
                        ToastUtil.showResToast(R.string.account_save_failed);
                    }
                }.show();
            } else {
                FileUtils.deleteDirectoryContents(AppPaths.getTemplateDirectory() + "/style");
                finish();
            }
        }
    }

    public Bitmap getCachedBitmap() {
        if (BitmapUtil.isValid(com.renvozo.common.BitmapCache.getImage())) {
            return com.renvozo.common.BitmapCache.getImage();
        } else {
            return null;
        }
    }

    @Override
    public void setPanelVisible(boolean needExpand) {
        if (isMenuAnimating) {
            return;
        }
        if ((needExpand == false) || (isMenuExpanded == true)) {
            isMenuAnimating = true;
            isMenuExpanded = !isMenuExpanded;
            slideAnimator.start();
        }
    }

    @Override
    public void onExitConfirmed() {
        onBackStackEmpty();
        FileUtils.deleteDirectoryContents(AppPaths.getTemplateDirectory() + "/style");
        if (isFromPicker && unavailableMaterialIds.size() > 0) {
            setResult(RESULT_OK);
        }
        finish();
    }

    public void applyPickerBubbles() {
        if (bubblesApplied) {
            return;
        }

        if (PickerHelper.getPickerInfo(picturePath) != null) {
            List<MaterialBean> materialBeans = PickerHelper.getPickerInfo(picturePath).getFormula_info().getBubble();
            for (int i = PickerHelper.getPickerInfo(picturePath).getBubbleStartPos(); i < materialBeans.size(); i++) {
                MaterialBean bubble = materialBeans.get(i);

                MaterialEntity theMaterial;
                if (bubble.getSubcategory_id() == 10127777L) {
                    theMaterial = CustomizedStickerHelper.createCutoutHelper().findEntity(bubble.getMaterial_id());
                } else {
                    theMaterial = MaterialDataControl.queryMaterialEntity(Category.getCategory(bubble.getCategory_id()), bubble.getMaterial_id());
                }

                if (PickerHelper.isMaterialAvailable(theMaterial)) {
                    addMaterialSticker((TextEntity) theMaterial, bubble);
                }
            }

            stickerView.initCurrentTypeLastPosition();
            stickerView.postInvalidate();

            if (transparencySeekBar != null && stickerView.mCurrentTypeLastPosition >= 0) {
                transparencySeekBar.setProgress(stickerView.getDragImageEntities().get(stickerView.mCurrentTypeLastPosition).mAlpha);
            }
        }
        bubblesApplied = true;
    }

    @Override
    protected void setProcessedImage(Bitmap bitmap) {
        super.setProcessedImage(bitmap);
        if ((stickerView != null) && (!stickerView.applyBitmap(bitmap))) {
            toastOnUIThread(getString(R.string.load_pic_failed_restart_app));
            finish();
        } else {
            if (isFromPicker) {
                try {
                    setUiEnabled(true);
                    applyPickerBubbles();
                } finally {
                    setUiEnabled(false);
                }
            }
        }
    }

    @Override
    public void onMaterialApplied(Fragment fragment, TextEntity materialEntity) {
        if (materialEntity != null) {
            materialEntity.initExtraParamsIfNeed();
            if (materialEntity.backgroundImagePath != null
                    || materialEntity.editableTextPieces == null
                    || materialEntity.editableTextPieces.size() <= 0) {
                stickerView.setNeedHorizontalFlipControlImage(true);
            } else {
                materialEntity.editableTextPieces.get(0).defaultText = inputHintText;
                stickerView.setNeedHorizontalFlipControlImage(false);
            }

            materialEntity.resetUserOptTempParams();

            AnalyticsUtil.reportStickersTry(materialEntity, isFromPicker);

            boolean smoothScrollToMiddle = true;
            postLoadSticker(isPreviewReady(), getDivideUxChecker(), materialEntity, smoothScrollToMiddle);
            PrefOption<Boolean> prefOption = OptionTable.stickerEditTipShown;
            if (!prefOption.getLoadedValue() && statePromptHelper != null) {
                prefOption.set(true);
            }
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
    protected void onBackStackEmpty() {
        super.onBackStackEmpty();
        if (isFromThirdBeautyPlus()) {
            EventReporter.onEvent("B+_mh_stickersno");
        } else {
            String fromWhere = isFromPicker ? "相机" : "美化";
            EventReporter.onEvent("mh_stickersno", "来源", fromWhere);
        }
    }

    @Override
    public void setUiEnabled(boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(enabled);
            }
        });
    }

    @Override
    public void onCustomizeRequested() {
        if (stickerView.getTextEntityNum() >= 25) {
            if (statePromptHelper != null) {
                if (!RapidActionGuard.isRapidTapWithin(600)) {
                    statePromptHelper.show(R.string.meitu_stickers__amount_limit);
                }
            }
            return;
        }
        if (!ActivityCutout.personModelModule.isUsable() && ActivityCutout.personModelModule.needPreDownload()) {
            showModuleDownloadDialog(new ModuleEnum[]{ActivityCutout.personModelModule});
        } else {
            finishEditing(true);
        }
    }

    /**
     * 橡皮擦笔刷大小变化
     */
    @Override
    public void onPenSizeChanged(float strokeWidth) {
        if (stickerView != null) {
            stickerView.setStickerEraserSize(strokeWidth);
        }
    }

    @Override
    public void onStrokeChanged(float strokeWidth, float percentage) {
        penSizeView.setVisibility(View.VISIBLE);
        penSizeView.updatePenSize(strokeWidth, percentage);
        penSizeView.show();
    }

    @Override
    public StickerImageView getStickerView() {
        return stickerView;
    }

    @Override
    public void onTrackingStopped() {
        penSizeView.setVisibility(View.INVISIBLE);
        penSizeView.postDelayed(() -> hidePenPreview(), 100L);
    }

    @Override
    public void finish() {
        try {
            stickerView.clearTextEntities(isFromPicker);
            System.gc();
        } catch (Exception e) {
            Logger2.logError(e);
        }
        super.finish();
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            if (requestCode == 2) {
                finishEditing(false);
            }
            return;
        }

        if (requestCode == 1) {
            if (data == null) {
                return;
            }

            String capturedPath;
            if (data.getBooleanExtra("key_take_photo_in_album", false)) {
                capturedPath = data.getStringExtra("key_take_photo_in_album_result_path");
            } else {
                capturedPath = UriPathResolver.resolvePath(this, data.getData());
                if (!FileChecker.isValidFile(capturedPath)) {
                    PugLog.recordLevel0("MainActivity", getString(R.string.img_file_path_illegal));
                    ToastUtil.showLongToast(getString(R.string.text_tip_info_invalide_file_type));
                    return;
                }
            }

            SmearActivity.Launcher.start(this, capturedPath,
                    (isFromPicker ? 2 : 0)
                    , isFromPicker, 2);
        } else if (requestCode == 2) {
            if (data == null) {
                return;
            }
            textStickerFragment.reloadPager();
        }
    }

    @Override
    public void onBackPressed() {
        if (isFromPicker && unavailableMaterialIds.size() > 0) {
            setResult(RESULT_OK);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        updateAlbumEntry(null);
        setSeekBarVisible(false);
        if (checkedId == R.id.sticker_tab) {
            if ((textStickerFragment = (StickerPagerFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag_simple_text_sticker")) == null) {
                addSimpleTextFragment(ft);
            }

            if (stickerEraserFragment != null) {
                ft.hide(stickerEraserFragment);
            }
            ft.show(textStickerFragment);
            if (stickerView != null) {
                stickerView.setStickerEraserPage(false);
            }
            menuSlideOffset = menuSlideDistance;
            if (isMenuExpanded) {
                bottomSubMenuView.setTranslationY(menuSlideOffset);
                expandIcon.setRotation(180);
                expandIcon.setTranslationY(menuSlideOffset);
                viewAlbumLayout.setTranslationY(menuSlideOffset);
                seekBarContainer.setTranslationY(menuSlideOffset);
            }
            setUndoContainerVisible(false);
            stickerView.clearHistory();
        } else if (checkedId == R.id.eraser_tab) {
            if ((stickerEraserFragment = (EraserFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag_simple_sticker_eraser")) == null) {
                stickerEraserFragment = new EraserFragment();
                ft.add(R.id.bottom_sub_menu, stickerEraserFragment, "fragment_tag_simple_sticker_eraser");
            }
            if (textStickerFragment != null) {
                ft.hide(textStickerFragment);
            }
            ft.show(stickerEraserFragment);
            if (stickerView != null) {
                stickerView.setStickerEraserPage(true);
            }
            menuSlideOffset = eraserSlideDistance;
            if (isMenuExpanded) {
                setPanelVisible(false);
            }
            setUndoContainerVisible(false);
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    public synchronized void onClick(View view) {
        if (isFastClick()) {
            return;
        }

        int id = view.getId();
        if (id == R.id.btn_ok) {
            if (stickerEraserFragment != null) {
                stickerEraserFragment.reportStrokes();
            }

            // 收集贴纸使用数据并上传
            ArrayList<TextEntity> stickers = stickerView.getTextEntities();
            if (stickers != null) {
                StringBuilder s = new StringBuilder();
                List<Long> subCategoryStickerCount = new ArrayList<>();
                List<Long> materialStickerCount = new ArrayList<>();

                for (TextEntity entity : stickers) {
                    if (entity != null && (entity.mStatisticsId != null || entity.getSubCategoryId() == 10127777L)) {

                        HashMap<String, String> map = new HashMap<>();
                        long subCategoryId = entity.getSubCategoryId();
                        if (10127777L == subCategoryId) {
                            map.put("应用贴纸", "9999");
                            map.put("ID", "0");
                            //id 【9999】代表自定义贴纸
                            s.append("9999").append("\b").append("无");
                        } else {
                            map.put("应用贴纸", entity.mStatisticsId);
                            map.put("ID", String.valueOf(subCategoryId));
                            // 应用贴纸 ID
                            s.append(entity.mStatisticsId).append("\b").append(subCategoryId);
                        }
                        s.append("\u0007");

                        if (isFromThirdBeautyPlus()) {
                            EventReporter.onEvent("B+_mh_stickersapply", map);
                        } else {
                            String fromWhere = isFromPicker ? "相机" : "美化";
                            map.put("来源", fromWhere);
                            EventReporter.onEvent("mh_stickersapply", map);
                        }
                        if (entity.getSubCategoryId() != 1012100L) {
                            subCategoryStickerCount.add(entity.getSubCategoryId());
                            materialStickerCount.add(entity.getMaterialId());
                        }
                    }
                }
                if (!isFromPicker) {
                    if (s.length() > 0) {
                        s.delete(s.length() - 1, s.length());
                        new MergeStatItem("02011", s.toString()).report();
                    }
                }
                if (subCategoryStickerCount.size() > 0 && materialStickerCount.size() > 0) {
                    AnalyticsArtist.getInstance().add(AnalyticsArtist.Param.parseUsed(subCategoryStickerCount, materialStickerCount));
                }
            }

            if (isFromThirdBeautyPlus()) {
                EventReporter.onEvent("B+_mh_stickersyes");
            } else {
                String fromWhere = isFromPicker ? "相机" : "美化";
                EventReporter.onEvent("mh_stickersyes", "来源", fromWhere);
            }
            if (isFromPicker) {
                saveBubblesToPicker(picturePath);
                setResult(RESULT_OK);
                finish();

            } else {
                saveAndFinish();
            }
        } else if (id == R.id.btn_cancel) {
            if (!handleBackWithConfirm()) {
                onExitConfirmed();
            }
        } else if (id == R.id.iv_down) {
            setPanelVisible(false);
        } else if (id == R.id.ll_view_album) {
            HashMap<String, String> map = new HashMap<>();
            String fromWhere = isFromPicker ? "相机查看专辑按钮" : "美化查看专辑按钮";
            map.put("来源", fromWhere);
            map.put("ID", String.valueOf(currentAlbumSubCategoryId));
            EventReporter.onEvent("mh_stickersalbumclic", map);
            MelteNorLauncher.startArtistAlbumDetailForResult(textStickerFragment, currentAlbumSubCategoryId, Category.STICKER.getCategoryId(), false, 237);
        } else if (id == R.id.btn_sticker_redo) {
            stickerView.redo();
            updateUndoRedoButtons();
        } else if (id == R.id.btn_sticker_undo) {
            stickerView.undo();
            updateUndoRedoButtons();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.meitu_stickers__activity_sticker);
        isFromPicker = getIntent().getBooleanExtra("is_from_picker", false);

        PugLog.recordLevel1("IMGStickerActivity", "isFromPicker:" + isFromPicker);

        ButtonLayoutHelper.applyDeviceLayout(getWindow().getDecorView());

        String path;
        if (isFromPicker) {
            path = getIntent().getStringExtra("picker_path");
        } else {
            path = getIntent().getStringExtra("extra_cache_path_as_original");
        }

        this.picturePath = path;

        View operationLayout = findViewById(R.id.layout_bottom_operation);
        operationLayout.setClickable(true);
        bottomSubMenuView = findViewById(R.id.bottom_sub_menu);
        expandIcon = (ImageView) findViewById(R.id.iv_down);
        expandIcon.setOnClickListener(this);
        viewAlbumLayout = findViewById(R.id.ll_view_album);
        viewAlbumLayout.setOnClickListener(this);
        viewAlbumImage = (ImageView) findViewById(R.id.iv_view_album);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        stickerGroup = (RadioGroup) findViewById(R.id.sticker_group);
        stickerGroup.setOnCheckedChangeListener(this);
        findViewById(R.id.eraser_tab).setOnTouchListener((v, event) -> onEraserTabTouch(v, event));

        View seekBarTipContent = View.inflate(IMGStickerActivity.this, R.layout.seekbar_tip_content, null);
        transparencyPopupText = (TextView) seekBarTipContent.findViewById(R.id.pop_text);
        transparencyPopup = new SecurePopupWindow(seekBarTipContent, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        transparencySeekBar = (SeekBar) findViewById(R.id.seek_bar_transparency_size);
        transparencySeekBar.setOnSeekBarChangeListener(transparencyChangeListener);
        seekBarContainer = findViewById(R.id.layout_seekbar_container);
        seekBarContainer.setVisibility(View.GONE);

        undoContainer = findViewById(R.id.layout_undo_container);
        undoContainer.setVisibility(View.GONE);
        undoButton = (ImageView) findViewById(R.id.btn_sticker_undo);
        undoButton.setOnClickListener(this);
        redoButton = (ImageView) findViewById(R.id.btn_sticker_redo);
        redoButton.setOnClickListener(this);

        statePromptHelper = new TipBar<>(this, R.id.state_prompt);

        if ((textStickerFragment = (StickerPagerFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag_simple_text_sticker")) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            addSimpleTextFragment(ft);
            ft.commitAllowingStateLoss();
        }
        findViewById(R.id.bottom_sub_menu).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });

        slideAnimator.setDuration(300);
        slideAnimator.setStartDelay(0);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                if (isMenuExpanded) {
                    float offset = menuSlideOffset * progress;
                    bottomSubMenuView.setTranslationY(offset);
                    expandIcon.setRotation(180 * progress);
                    expandIcon.setTranslationY(offset);
                    viewAlbumLayout.setTranslationY(offset);
                    seekBarContainer.setTranslationY(offset);
                    undoContainer.setTranslationY(offset);
                } else {
                    float offset = menuSlideOffset * (1 - progress);
                    bottomSubMenuView.setTranslationY(offset);
                    expandIcon.setTranslationY(offset);
                    expandIcon.setRotation(180 + 180 * progress);
                    viewAlbumLayout.setTranslationY(offset);
                    seekBarContainer.setTranslationY(offset);
                    undoContainer.setTranslationY(offset);
                }
            }
        });
        slideAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                expandIcon.setPivotX(expandIcon.getWidth() / 2);
                expandIcon.setPivotY(expandIcon.getHeight() / 2);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isMenuAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        EventBus.getDefault().register(stickerEventSubscriber);

        penSizeView = (PenSizeView) findViewById(R.id.pen_size_view);
        stickerView = (StickerImageView) findViewById(R.id.img_photo);
        stickerView.bindProcedure(getProcessProcedure(), 1002);
        stickerView.setEraserDrawListener(eraserDrawListener);
        updateUndoRedoButtons();

        stickerView.setOnClickListener(this);
        stickerView.setBottomRightImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_velnedor__text_top_pnt_a));
        stickerView.setTopLeftImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_velnedor__text_horizontal_flip));
        stickerView.setLeftBottomImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_velnedor__text_copy));
        stickerView.setOnBottomLeftImageTouchListener(() -> copyCurrentSticker());

        stickerView.setTopRightImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_stickers__text_delete));
        stickerView.setOnTopRightImageTouchListener(new DragImageView.TopRightTouchListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onTopRightTouched() {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(10);
                stickerView.deleteCurrentImage();
                updateAlbumEntry(null);
            }
        });

        stickerView.setOnTopLeftImageTouchListener(new DragImageView.TopLeftTouchListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onTopLeftTouched(Rect rect) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(10);
                stickerView.flipHorizontal(false);
            }
        });
        stickerView.setNeedLeftBottomControlImage(true);

        if (processProcedure.isModeAsyncInitialize()) {
            boolean wontBlock = !isPreviewReady();
            if (wontBlock) {
                stickerView.applyBitmap(getCachedBitmap());
                setWaitLock(stickerView.createCondition("condition__display_image_initialized"), stickerView.getConditionCoordinateLock());
            } else {
                stickerView.applyBitmap(getProcessedImage2());
            }
        } else {
            stickerView.applyBitmap(getProcessedImage2());
        }

        stickerView.setOnDragViewTouchListener(new DragImageView.DragViewTouchListener() {

            float previousMax;

            @Override
            public void onControlTouched() {
                if (!isMenuExpanded) {
                    setPanelVisible(false);
                }
            }

            @Override
            public void onTouchDown(float x, float y, float[] hitTest) {
                previousMax = 0;
            }

            @Override
            public void onTouchBegan() {

            }

            @Override
            public void onDragImageMoved(float[] path) {
                setSeekBarVisible(false);
                setAlbumHiddenDuringDrag(true);
                if (communityTipManager != null) {
                    TextEntity entity = stickerView.getCurrentTextEntity();
                    if (entity != null) {
                        communityTipManager.updateHover(path, entity);
                    }
                }
                if (path == null) {
                    return;
                }
                if (isMenuExpanded) {
                    return;
                }
                float pathBottomY = Math.max(path[1], path[3]);
                if ((previousMax != 0) && (previousMax < pathBottomY)) {
                    if (menuSlideOffset + pathBottomY > stickerView.getBottom()) {
                        setPanelVisible(false);
                    }
                }
                previousMax = pathBottomY;
            }

            @Override
            public void onDragImageReleased(float[] path) {
                setSeekBarVisible(true);
                setAlbumHiddenDuringDrag(false);
                previousMax = 0;
            }

            @Override
            public void onDragImageSelected(int position) {
                stickerView.moveEntityToEnd(position);
                TextEntity textEntity = stickerView.getCurrentTextEntity();
                if (textEntity == null) {
                    return;
                }
                stickerView.setTextEntity(textEntity);
                if (position < 0 || textEntity.getSubCategoryId() == 10127777L) {
                    updateAlbumEntry(null);
                } else if (textStickerFragment != null) {
                    transparencySeekBar.setProgress(stickerView.getAlpha(stickerView.getDragImageEntities().get(position)));
                    MaterialDataManager materialDataManager = textStickerFragment.getMaterialPanel();
                    if (materialDataManager == null) {
                        return;
                    }
                    List<CategoryEntity> categories = materialDataManager.getSubModuleEntity().getCategories();
                    if (ListUtils.isNotEmpty(categories)) {
                        List<SubCategoryEntity> categoryMaterials = categories.get(0).getAllCategoryMaterials();
                        for (SubCategoryEntity subCategoryEntity : categoryMaterials) {
                            if (textEntity.getSubCategoryId() == subCategoryEntity.getSubCategoryId()) {
                                updateAlbumEntry(subCategoryEntity);
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public void onLongPressEnd() {

            }

            @Override
            public void onLongPress() {

            }

            @Override
            public void onEraserPathFinished() {
                if (stickerEraserFragment != null) {
                    stickerEraserFragment.recordStroke();
                }
            }

            @Override
            public void onEditBorderTouched(int index) {

            }
        });

        stickerView.setStickerListener(new StickerImageView.StickerListener() {
            @Override
            public void onStickerAdded(TextEntity textEntity) {
                selectSubCategoryOfSticker(textEntity);
            }

            @Override
            public void onStickerRemoved(TextEntity textEntity) {
                int entityNum = stickerView.getTextEntityNum();
                if (!stickerView.isSelectedMode() || entityNum < 1) {
                    setSeekBarVisible(false);
                    updateAlbumEntry(null);
                } else if ((stickerView.isSelectedMode()) && (entityNum > 0)) {
                    TextEntity textEntity1 = stickerView.getCurrentTextEntity();
                    if (textEntity1 != null) {
                        selectSubCategoryOfSticker(textEntity1);
                    }
                }
                if (communityTipManager != null) {
                    communityTipManager.onMaterialLeave(textEntity);
                }
            }
        });

        inputHintText = getString(R.string.meitu_velnedor__img_click_input_text);
        if (savedInstanceState != null) {
            stickerView.restoreInstanceState(savedInstanceState);
        }

        if (!PreferenceUtils.getBoolean4(this, "sp_key_multiple_sticker_tips_shown", false)) {

            PreferenceUtils.putBoolean3(this, "sp_key_multiple_sticker_tips_shown", true);
        }

        if (getIntent().getBooleanExtra("extra_show_sticker_community_tip", true)) {
            communityTipManager = CommunityRecommendTipManager.createTipIfNeeded(this, R.drawable.meitu_beautify_recommend_tip_icon, "sticker", savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        isInstanceActive = false;
        EventBus.getDefault().unregister(stickerEventSubscriber);
        slideAnimator.removeAllUpdateListeners();
        if (statePromptHelper != null) {
            statePromptHelper.destroy();
        }
        try {
            stickerView.clearTextEntities(isFromPicker);
            stickerView.releaseMaskBitamp();
            stickerView.stopAnimator();
            System.gc();
        } catch (Exception e) {
            Logger2.logError(e);
        }

        if (modelDownloadDialog != null && modelDownloadDialog.isShowing()) {
            modelDownloadDialog.dismiss();
            modelDownloadDialog = null;
        }
        isFromPicker = false;

        if (this.communityTipManager != null) {
            communityTipManager.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (stickerView != null) {
            stickerView.onSaveInstance(outState);
        }
        stickerView.restoreFromBundle(outState);
        if (communityTipManager != null) {
            communityTipManager.saveState(outState);
        }
    }

    @Override
    public boolean isFinishAllowed() {
        StickerImageView imageView = this.stickerView;
        if (imageView != null) {
            return imageView.getCurrentTextEntity() != null;
        }
        return false;
    }

    @Override
    public void onMaskChanged(float p) {
        if (stickerView != null) {
            stickerView.setStickerMaskSize(p);
        }
    }

    @Override
    public void setMode(int tag_pen) {
        if (stickerView != null) {
            stickerView.setStickerEraserMode(tag_pen);
        }
    }

    private class StickerEventSubscriber {
        /*
            Called when item's download status change
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(MaterialEntity entity) {
            if (entity == null) {
                return;
            }
            if ((entity.getDownloadStatus() == 2)) {
                unavailableMaterialIds.remove(Long.valueOf(entity.getMaterialId()));
            }
            if (entity.getDownloadStatus() != -1 || stickerView == null) {
                return;
            }
            List<Integer> indexList = new ArrayList<>();
            int index = 0;
            for (MaterialEntity textEntity : stickerView.getTextEntities()) {
                if (textEntity.getMaterialId() == entity.getMaterialId()) {
                    indexList.add(index);
                }
                index++;
            }
            int offset = 0;
            for (int i : indexList) {
                stickerView.deleteImageAt(i - offset);
                offset++;
            }
            if (indexList.size() > 0) {
                unavailableMaterialIds.add(Long.valueOf(entity.getMaterialId()));
            }
            // 当中断原因为自定义贴纸时
            if (entity.getSubCategoryId() == 10127777L) {
                BitmapCache.getInstance().removeBitmap(((TextEntity) entity).backgroundImagePath);
            }

            if (entity instanceof TextEntity) {
                TextEntity textEntity = (TextEntity) entity;
                stickerView.removeCachedBitmap(textEntity);
            }
            stickerView.postInvalidate();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(SubCategoryEntity subCategoryEntity) {
            if (currentAlbumSubCategoryId != subCategoryEntity.getSubCategoryId()) {
                return;
            }

            // 检查更新专辑入口
            if (subCategoryEntity.getDownloadStatus() == 2) {
                updateAlbumEntry(subCategoryEntity);

                boolean validSubCategory = subCategoryEntity.getDownloadStatus() != 2 &&
                        subCategoryEntity.getSubCategoryId() != Category.STICKER.getDefaultSubCategoryId();
                if (validSubCategory ||
                        (stickerView == null) || (stickerView.getDragImageEntities().size() <= 0)) {
                    if (seekBarContainer != null) {
                        setSeekBarVisible(false);
                    }
                } else {
                    setSeekBarVisible(true);
                    transparencySeekBar.setProgress(stickerView.getDragImageTransparency());
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(AutoSaveEvent event) {
            autoSaveRequested = true;
            saveAndFinish();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(WeatherEvent event) {
            if (IMGStickerActivity.this.isFinishing() || isFromPicker) {
                return;
            }
            if (event != null && event.weather != null) {
                WeatherFormatter.getInstance().setWeather(event.weather);
                if (stickerView != null) {
                    TextEntity textEntity = stickerView.getCurrentTextEntity();
                    if (textEntity != null && textEntity.backgroundImagePath != null) {
                        ArrayList<StickerEntity.InnerPiece> textPieces = textEntity.uneditableTextPieces;
                        if (textPieces != null) {
                            for (StickerEntity.InnerPiece textPiece : textPieces) {
                                textPiece.setDefaultShowText(null);
                            }
                        }
                        textPieces = textEntity.editableTextPieces;
                        if (textPieces != null) {
                            for (StickerEntity.InnerPiece textPiece : textPieces) {
                                textPiece.setDefaultShowText(null);
                            }
                        }
                        List<TextEntity.AreaTextEntity> areaTextEntities = textEntity.userOptEditableTextPieces;
                        if (areaTextEntities != null && areaTextEntities.size() != 0) {
                            return;
                        }

                        stickerView.removeCachedBitmap(textEntity);
                        if (isFromPicker) {
                            textEntity.resetUserOptTempParams();
                            stickerView.refreshPreview(false);
                        } else {
                            postLoadSticker(isPreviewReady(), getDivideUxChecker(), textEntity, false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void runOnUi(Runnable runnable) {

    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        return new ImageProcessProcedure("贴纸", ProcedureConstants.STICKER, 128, 0, true);
    }

    private static final class UiHandler extends WeakActivityHandler<IMGStickerActivity> {
        public UiHandler(IMGStickerActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(IMGStickerActivity owner, Message msg) {
            if (msg.what == BaseMaterialFragment.UI_MESSAGE_WHAT) {
                if (owner.statePromptHelper != null) {
                    owner.statePromptHelper.show(msg.arg1 > 0 ? R.string.material_online_missed : R.string.material_inline_missed);
                }
            }
        }
    }
}

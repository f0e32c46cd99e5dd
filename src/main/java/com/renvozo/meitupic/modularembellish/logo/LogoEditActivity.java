/*
 * Runs the logo editor screen. A LogoTextView canvas holds text entities chosen from a suit
 * material selector fragment. The activity passes input back into that canvas from the canvas's
 * corner controls, a color picker, the undo/redo buttons and a text-piece editor fragment. Most
 * edits log a "logomake_done" analytics event keyed by the current entity's material id, then
 * change the canvas and push an undo history step. Confirming renders all entities into a bitmap
 * kept in LogoHelper.logoBitmap and opens LogoPreviewActivity; when that returns RESULT_OK, this
 * screen also finishes with RESULT_OK.
 */
package com.renvozo.meitupic.modularembellish.logo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import app.async.BackgroundExecutor;
import app.font.FontListRepository;
import app.material.feedback.TipBar;
import app.textsticker.logo.LogoMenuSelectorFragment;
import app.ui.handler.WeakActivityHandler;
import colorpicker.RectColorList;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.logo.view.LogoTextView;
import com.renvozo.meitupic.modularembellish.text.FragmentStickerPieceEditor;
import com.renvozo.pug.core.PugLog;

import notch.ActivityCallbacks;
import ui.BitmapUtils;
import logo2.LogoHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the canvas, selector, editor and radio-group callback interfaces itself, so fragments
 * and views call straight back into this activity. The static editingEntity is how the text editor
 * fragment reaches the entity under edit, through getSticker and getEditingEntity.
 */
public class LogoEditActivity extends AbsRedirectModuleActivity implements CentralController, LogoMenuSelectorFragment.LogoMenuListener,
        FragmentStickerPieceEditor.EditorListener, FragmentStickerPieceEditor.StyleChangeListener, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        ActivityCallbacks {

    /**
     * Holds the activity only weakly and is handed out by getUiHandler, so material fragments can
     * post messages that show a missed-material prompt.
     */
    private final Handler uiHandler = new UiHandler(this);
    private LogoTextView logoTextView;
    private LogoMenuSelectorFragment suitFragment;
    private RadioGroup tabGroup;
    private View redoUndoContainer;
    private ImageView redoButton;
    private ImageView undoButton;

    /**
     * Static, so every instance of this activity shares it. It is set in onEditBorderTouched just
     * before the text editor opens and cleared in onDestroy.
     */
    public static TextEntity editingEntity;
    private TipBar statePromptHelper;
    private boolean fromGallery;
    private FragmentStickerPieceEditor textEditor;

    /**
     * Static and filled from a string resource at the end of initView, so it holds a value only
     * once initView has run.
     */
    public static String clickInputHint;

    /**
     * Draws into colorPickerView; updateColorPicker decides when that view is shown and which
     * color is highlighted.
     */
    private RectColorList<AbsColorBean> colorPicker;
    private RecyclerView colorPickerView;
    /**
     * 本次操作之前选中的模板ID
     */

    private long lastMaterialId = -1;
    /**
     * True until the first suit template is loaded, which keeps that first load from being logged
     * as a template trial.
     */
    private boolean firstTemplate = true;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_text__activity_logo_edit);
        Intent intent = getIntent();
        if (intent != null) {
            fromGallery = intent.getBooleanExtra("key_from_gallery", false);
        }
        statePromptHelper = new TipBar<>(this, R.id.state_prompt);
        initView();
        initData();
    }

    /**
     * Gets the FontListRepository view model scoped to this activity and starts loading fonts, so
     * the text editor has them when it is opened later.
     */
    private void initData() {

        FontListRepository fontListRepository = ViewModelProviders.of(this).get(FontListRepository.class);
        fontListRepository.loadFonts();

    }


    /**
     * Every canvas listener is registered before the suit tab is checked at the end. That check
     * creates the suit fragment, and its selection can reach the canvas callbacks at once.
     */
    private void initView() {
        colorPickerView = findViewById(R.id.rv_color_picker);
        colorPicker = new RectColorList<>(colorPickerView, new LogoEditColorListener(this));
        // Seeds the picker with its own default palette; entity colors are only highlighted later,
        // in updateColorPicker.
        colorPicker.setColors(colorPicker.getDefaultColors());

        redoUndoContainer = findViewById(R.id.redo_undo_container);
        redoButton = findViewById(R.id.btn_redo);
        undoButton = findViewById(R.id.btn_undo);
        redoButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        logoTextView = (LogoTextView) findViewById(R.id.img_photo);
        logoTextView.setOnClickListener(this);

        logoTextView.setmIsStickerText(true);
        logoTextView.setGuideLineEnable(false);
        logoTextView.setUseRelativeCopyOffset(true);
        logoTextView.setNeedLeftBottomControlImage(true);
        // Corner icons: bottom-left copies, top-left flips and top-right closes, each wired to a
        // touch listener below. No touch listener is set here for the bottom-right image.
        logoTextView.setLeftBottomImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_velnedor__text_copy));
        logoTextView.setBottomRightImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_velnedor__text_top_pnt_a));
        logoTextView.setTopLeftImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_velnedor__text_horizontal_flip));
        logoTextView.setTopRightImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_velnedor__text_close));

        logoTextView.setOnTopRightImageTouchListener(this::onTopRightClicked);
        logoTextView.setOnTopLeftImageTouchListener(this::onHorizontalFlipClicked);
        logoTextView.setOnBottomLeftImageTouchListener(this::onCopyClicked);

        logoTextView.setOnRemoveSelectMaterialListener(this::onRemoveSelectedMaterials);
        // The canvas reports history, selection and transform changes through this listener. Every
        // callback except updateButtons and setSelectedIndex only logs analytics.
        logoTextView.setOnUpdateButtonListener(new LogoTextView.OnUpdateButtonListener() {
            @Override
            public void updateButtons(final boolean canUndo, final boolean canRedo) {
                // The view updates are queued through securelyRunOnUiThread, so the button state
                // changes on the UI thread whatever thread reports it. The canvas passes (canUndo,
                // canRedo), and they are reordered here to match setButtonsVisible's (canRedo,
                // canUndo) parameters.
                securelyRunOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                setButtonsVisible(canRedo, canUndo);
                            }
                        });
            }

            @Override
            public void setSelectedIndex(int index) {
                // Passes the index to the suit fragment as its write color and refreshes the
                // picker. Nothing happens before the suit fragment exists.
                if (suitFragment != null) {
                    suitFragment.setWriteColor(index);
                    updateColorPicker();
                }
            }

            @Override
            public int getCurrentMaterialId() {
                if (suitFragment != null) {
                    return suitFragment.getWriteColor();
                }
                return -1;
            }

            @Override
            public void removeMaterial(long materialId) {
                HashMap<String, String> map = new HashMap<>(2);
                map.put("分类", "删除");
                map.put("模板", "" + materialId);
                EventReporter.onEvent("logomake_done", map);
            }

            @Override
            public void onRotated() {
                MaterialEntity entity = logoTextView.getCurrentTextEntity();
                if (entity == null) {
                    return;
                }
                // Entities in category 2400 are reported with material id 99999, and all others
                // with their own id. For example, category 2400 with material 17 logs "99999",
                // while category 5 with material 17 logs "17".
                long materialId = entity.getCategoryId() == 2400L
                        ? 99999L
                        : entity.getMaterialId();
                HashMap<String, String> map = new HashMap<>(2);
                map.put("分类", "旋转");
                map.put("模板", "" + materialId);
                EventReporter.onEvent("logomake_done", map);

            }

            @Override
            public void onScaled() {
                MaterialEntity entity = logoTextView.getCurrentTextEntity();
                if (entity == null) {
                    return;
                }
                long materialId = entity.getCategoryId() == 2400L
                        ? 99999L
                        : entity.getMaterialId();
                HashMap<String, String> map = new HashMap<>(2);
                map.put("分类", "放大缩小");
                map.put("模板", "" + materialId);
                EventReporter.onEvent("logomake_done", map);
            }
        });
        // Keeps the selector list, the flip control and the color picker in step with whichever
        // canvas entity the user selects.
        logoTextView.setOnDragViewTouchListener(new DragImageView.DragViewTouchListener() {
            @Override
            public void onDragImageSelected(int position) {
                PugLog.recordLevel1("LogoEditActivity", "onDragViewChange position: " + position);
                // A negative position with a returned entity clears the list selection. A null
                // entity only hides the color picker.
                TextEntity entity = logoTextView.selectTextEntity(position);
                if (entity != null) {
                    if (position < 0) {
                        clearSuitSelection(suitFragment);
                    } else {
                        if (suitFragment != null) {
                            suitFragment.getMaterialSelector().selectMaterial(entity);
                        }
                        applyEntityToSuit(suitFragment, entity);
                        List<TextEntity.AreaTextEntity> pieces = entity.userOptEditableTextPieces;
                        // Entities with user-editable text pieces never show the flip control.
                        // Entities without pieces show it unless they are in category 2400, in
                        // which case the control keeps whatever state it had.
                        if (pieces != null && pieces.size() > 0) {
                            logoTextView.setNeedHorizontalFlipControlImage(false);
                        } else {
                            if (entity.getCategoryId() != 2400L) {
                                logoTextView.setNeedHorizontalFlipControlImage(true);
                            }
                        }
                        updateColorPicker();
                    }
                } else {
                    colorPickerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onEditBorderTouched(int position) {
                PugLog.recordLevel1("LogoEditActivity", "onClickDragView editBorderPosition: " + position);
                // Stores the canvas entity in the static editingEntity first, because the editor
                // fragment opened by showTextEditor reads it back through getSticker or
                // getEditingEntity.
                editingEntity = logoTextView.getTextEntity();
                List<TextEntity.AreaTextEntity> pieces = editingEntity.userOptEditableTextPieces;
                if (pieces != null && pieces.size() > 0) {
                    showTextEditor(position);
                }
            }

            @Override
            public void onControlTouched() {

            }

            @Override
            public void onEraserPathFinished() {

            }

            @Override
            public void onTouchBegan() {
                PugLog.recordLevel1("LogoEditActivity", "onTouchBegan");
            }

            @Override
            public void onTouchDown(float hitX, float hitY, float[] values) {

            }

            @Override
            public void onLongPress() {

            }

            @Override
            public void onLongPressEnd() {

            }

            @Override
            public void onDragImageMoved(float[] values) {

            }

            @Override
            public void onDragImageReleased(float[] values) {

            }
        });
        tabGroup = (RadioGroup) findViewById(R.id.logo_group);
        tabGroup.setOnCheckedChangeListener(this);
        // Checking the suit tab fires onCheckedChanged synchronously, which creates and adds the
        // suit fragment under the "fragment_tab_suit" tag.
        tabGroup.check(R.id.tab_suit);
        clickInputHint = getString(R.string.meitu_velnedor__img_click_input_text);
    }

    /**
     * With no measured source rect or no entities on the canvas, there is nothing to render, so
     * the screen just finishes. Otherwise a progress dialog runs the render and then opens the
     * preview.
     */
    private void confirmAndPreview() {
        boolean isDirty = logoTextView.srcImageRect != null && logoTextView.getDragImageEntities().size() > 0;
        if (isDirty) {
            MtprogressDialog progressDialog = new MtprogressDialog(this, false) {
                @Override
                public void runTask() {
                    HashMap<String, String> map = new HashMap<>(2);
                    MaterialEntity entity = logoTextView.getCurrentTextEntity();
                    // The category label is the material id for a LOGO_SUIT entity and "99999"
                    // otherwise. The edited flag is "1" when an undo step exists or when
                    // handwriting is cached for the entity's material id, and "0" otherwise.
                    String categoryId = entity != null && entity.getCategoryId() == Category.LOGO_SUIT.getCategoryId() ? "" + (entity.getMaterialId()) : "99999";
                    String imageColor = undoButton.isEnabled() || (entity != null && logoTextView.isHandWriteCached(entity.getMaterialId())) ? "1" : "0";
                    map.put("分类", categoryId);
                    map.put("编辑", imageColor);
                    EventReporter.onEvent("logomake_previewclick", map);
                    // The bitmap size is the source rect truncated to ints, so 720.6 by 480.4
                    // gives 720 by 480. Bitmap.createBitmap throws if either side ends up below 1.
                    Bitmap logoBitmap = Bitmap.createBitmap((int) logoTextView.srcImageRect.width(),
                            (int) logoTextView.srcImageRect.height(), Bitmap.Config.ARGB_8888);
                    logoTextView.drawTextsOnto(logoBitmap);
                    logoBitmap = LogoHelper.addCutoutBorder(logoBitmap);
                    // The rendered logo, with its cutout border added, travels to the preview
                    // through the static LogoHelper.logoBitmap rather than through the intent
                    // extras.
                    LogoHelper.logoBitmap = logoBitmap;
                    BackgroundExecutor.execute(() -> openPreview(categoryId, imageColor));
                }

                private void openPreview(String categoryId, String imageColor) {
                    Intent intent = new Intent(LogoEditActivity.this, LogoPreviewActivity.class);
                    intent.putExtra("key_type", categoryId);
                    intent.putExtra("key_is_edited", imageColor);
                    intent.putExtra("key_write_color",suitFragment.getWriteColor());
                    // Request code 0 is the one onActivityResult checks to close this screen after
                    // the preview succeeds.
                    LogoEditActivity.this.startActivityForResult(intent, 0);

                }
            };
            progressDialog.show();
        } else {
            finish();
        }
    }

    /**
     * A 10 ms haptic pulse, used as feedback for the flip and copy actions.
     */
    private void vibrate2() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(10);
    }

    /**
     * Only the color is used; the picked position has no effect on the entity.
     */
    private void applyPickedColor(AbsColorBean colorBean, int position) {
        changeTextColor(colorBean.getColor());
    }

    /**
     * Deletes the selected entity. If that leaves the canvas empty, the list selection is cleared
     * so no template still looks applied.
     */
    private void onTopRightClicked() {
        PugLog.recordLevel1("LogoEditActivity", "onClickTopRight");
        MaterialEntity entity = logoTextView.getCurrentTextEntity();
        if (entity == null) {
            return;
        }
        long materialId = entity.getCategoryId() == 2400L
                ? 99999L
                : entity.getMaterialId();
        HashMap<String, String> map = new HashMap<>(2);
        map.put("分类", "删除");
        map.put("模板", "" + materialId);
        EventReporter.onEvent("logomake_done", map);
        logoTextView.deleteCurrentEntity();
        if (logoTextView.getTextEntities().size() == 0) {
            if (suitFragment != null) {
                suitFragment.getMaterialSelector().clearSelection();
            }
        }
    }

    /**
     * The rect argument is ignored. The flip is followed by pushHistory, so it becomes one undo
     * step.
     */
    private void onHorizontalFlipClicked(Rect dragIdx) {
        PugLog.recordLevel1("LogoEditActivity", "onClickHorizontalFlip");
        TextEntity entity = logoTextView.getCurrentTextEntity();
        if (entity == null) {
            return;
        }
        long materialId = entity.getCategoryId() == 2400L
                ? 99999L
                : entity.getMaterialId();
        HashMap<String, String> map = new HashMap<>(2);
        map.put("分类", "左右翻转");
        map.put("模板", "" + materialId);
        EventReporter.onEvent("logomake_done", map);
        vibrate2();
        logoTextView.flipHorizontal(false);
        logoTextView.pushHistory();
    }

    /**
     * Ignored while the canvas is still loading an entity. The copy flag is set before the same
     * source entity is added again, and the addition is then recorded as one history step.
     */
    private void onCopyClicked() {
        if (logoTextView.isLoading) {
            return;
        }
        vibrate2();
        PugLog.recordLevel1("LogoEditActivity", "onClickCopyImage");
        TextEntity srcEntity = logoTextView.getCurrentTextEntity();
        if (srcEntity == null) {
            return;
        }
        long materialId = srcEntity.getCategoryId() == 2400L
                ? 99999L
                : srcEntity.getMaterialId();
        HashMap<String, String> map = new HashMap<>(2);
        map.put("分类", "复制");
        map.put("模板", "" + materialId);
        EventReporter.onEvent("logomake_done", map);
        logoTextView.setIsCopy(true);
        logoTextView.addTextEntity(srcEntity, false, false, false);
        logoTextView.pushHistory();
    }

    /**
     * Launches without the "key_from_gallery" extra, so fromGallery stays false and onDestroy sets
     * no result.
     */
    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, LogoEditActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Sorts the list passed in, changing the caller's list, then offsets each index by the number
     * already removed, since every removal shifts later entities left. For [4, 1, 2] it becomes
     * [1, 2, 4], and the removals run at 1, 1 and 2. A duplicate such as [2, 2] removes at 2 and
     * then at 1.
     */
    private void onRemoveSelectedMaterials(List<Integer> indexs) {
        Collections.sort(indexs);
        int i = 0;
        for (int index : indexs) {
            logoTextView.removeEntity(index - i);
            i++;
        }
        if (logoTextView.getTextEntities().size() == 0) {
            if (suitFragment != null) {
                suitFragment.getMaterialSelector().clearSelection();
            }
        }
        logoTextView.postInvalidate();
    }

    private void closeEditor() {
        finish();
    }

    /**
     * Does nothing without a selected entity or when the color is unchanged. A touch snapshot is
     * saved before any change, and pushHistory records the result.
     */
    private void changeTextColor(final int color) {
        TextEntity entity = logoTextView.getCurrentTextEntity();
        if (entity == null || color == entity.getImageColor()) {
            return;
        }
        long materialId = entity.getCategoryId() == 2400L
                ? 99999L
                : entity.getMaterialId();
        HashMap<String, String> map = new HashMap<>(2);
        map.put("分类", "更改颜色");
        map.put("模板", "" + materialId);
        EventReporter.onEvent("logomake_done", map);
        logoTextView.saveTouchSnapshot();
        entity.setImageColor(color);
        // For category 2400, the color is also stored as the suit fragment's write color, which is
        // the value updateColorPicker highlights for those entities.
        if (entity.getCategoryId() == 2400L) {
            suitFragment.setWriteColor(color);
        }
        // 设置背景图片都颜色成用户选择的颜色
        if (!entity.backgroundBitmap.isMutable()) {
            // A Canvas can only draw into a mutable bitmap, so an immutable background is swapped
            // for a mutable copy first.
            entity.backgroundBitmap = entity.backgroundBitmap.
                    copy(entity.backgroundBitmap.getConfig(), true);
        }
        if (BitmapUtils.isAvailable(entity.backgroundBitmap)) {
            Canvas bitmapCanvas = new Canvas(entity.backgroundBitmap);
            // SRC_IN keeps each pixel's alpha and replaces its color, so a half-transparent black
            // pixel becomes the chosen color at half transparency, and fully clear pixels stay
            // clear.
            bitmapCanvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        }
        logoTextView.showPreview(false);
        logoTextView.pushHistory();
    }

    @Override
    public void onEditorHidden() {
        logoTextView.showPreview(false);
    }

    @Override
    public TextEntity getSticker() {
        return editingEntity;
    }

    @Override
    public void onTypefaceChanged(Typeface typeface) {

    }

    @Override
    public void onAlphaChanged(int color) {

    }

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity alive. Only
     * UI_MESSAGE_WHAT messages are handled, and only while the prompt exists; a positive arg1
     * selects the online-missed text, and anything else selects the inline one.
     */
    private static final class UiHandler extends WeakActivityHandler<LogoEditActivity> {

        public UiHandler(LogoEditActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(LogoEditActivity activity, Message msg) {
            if (msg.what == BaseMaterialFragment.UI_MESSAGE_WHAT && activity.statePromptHelper != null) {
                activity.statePromptHelper.show(msg.arg1 > 0 ? R.string.material_online_missed : R.string.material_inline_missed);
            }
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    @Override
    public void runOnUi(Runnable r) {

    }

    @Override
    public void setUiDelay(long delay) {

    }

    @Override
    public void onColorChanged(int x, int y) {

    }

    @Override
    public void setUiEnabled(boolean enable) {

    }

    @Override
    public void onFinish(boolean isEditing) {
        if (logoTextView != null && isEditing) {
            logoTextView.clearRedo();
            MaterialEntity entity = logoTextView.getCurrentTextEntity();
            if (entity != null) {
                long materialId = entity.getCategoryId() == 2400L
                        ? 99999L
                        : entity.getMaterialId();
                HashMap<String, String> map = new HashMap<>(2);
                map.put("分类", "文字编辑");
                map.put("模板", "" + materialId);
                EventReporter.onEvent("logomake_done", map);
            }
        }
    }

    @Override
    public TextEntity getEditingEntity() {
        return editingEntity;
    }

    @Override
    public void onTextEntityChosen(Fragment fragment, TextEntity materialEntity, boolean first) {
        if (materialEntity == null || logoTextView == null) {
            return;
        }
        // Re-choosing the suit template that was last loaded does nothing, so tapping it again
        // does not reload it over the user's edits.
        if (lastMaterialId == materialEntity.getMaterialId()) {
            return; //相同的模板不重复显示
        }
        logoTextView.setIsNeedHandWriteRecord(!first);
        // Only suit templates update lastMaterialId. Any other category resets it to -1, so
        // choosing the same suit again after another category loads it once more.
        if (materialEntity.getCategoryId() == Category.LOGO_SUIT.getCategoryId()) {
            lastMaterialId = materialEntity.getMaterialId();
            if (!firstTemplate) {
                HashMap<String, String> map = new HashMap<>(2);
                map.put("试用模板", "" + materialEntity.getMaterialId());
                map.put("编辑", logoTextView.isHandWriteCached(materialEntity.getMaterialId()) ? "1" : "0");
                EventReporter.onEvent("logomake_templatetry", map);
            }
            firstTemplate = false;
        } else {
            lastMaterialId = -1;
        }
        logoTextView.loadTextEntityFromMaterial(materialEntity, true, true, false);
        // Posted so the picker is refreshed after the current UI message finishes, once the load
        // call has returned.
        logoTextView.post(LogoEditActivity.this::updateColorPicker);

    }

    @Override
    public void onMelteNorReturned() {

    }

    @Override
    public void onNewMaterialsStateChanged(boolean newExists) {

    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 0) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment_tag_sticker_eidtor");
        if (fragment == null || fragment.isHidden()) {
            closeEditor();
            super.onBackPressed();
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.tab_suit) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (suitFragment == null) {
                suitFragment = (LogoMenuSelectorFragment) getSupportFragmentManager()
                        .findFragmentByTag("fragment_tab_suit");
            }
            if (suitFragment == null) {
                suitFragment = LogoMenuSelectorFragment.newInstance(SubModule.LOGO.getSubModuleId(), Category.LOGO_SUIT.getDefaultSubCategoryId(), true);
                suitFragment.panelAnimator.callback = statePromptHelper;
                transaction.add(R.id.material_list, suitFragment, "fragment_tab_suit");
            } else {
                if (suitFragment.isHidden()) {
                    transaction.show(suitFragment);
                }
                suitFragment.getMaterialSelector().switchCategory(Category.LOGO_SUIT, true);
            }
            transaction.commitAllowingStateLoss();
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_redo) {
            logoTextView.undo2();
        } else if (id == R.id.btn_undo) {
            logoTextView.redo2();
        } else if (id == R.id.btn_ok) {
            confirmAndPreview();
        } else if (id == R.id.btn_cancel) {
            closeEditor();
        }
    }

    /**
     * Hides the whole container when neither step is possible. Otherwise it shows the container
     * and enables each button from its own flag.
     */
    private void setButtonsVisible(boolean canRedo, boolean canUndo) {

        if (!canRedo && !canUndo) {
            redoUndoContainer.setVisibility(View.GONE);
            redoButton.setEnabled(false);
            undoButton.setEnabled(false);
        } else {
            redoUndoContainer.setVisibility(View.VISIBLE);
            if (canRedo) {
                redoButton.setEnabled(true);
            } else {
                redoButton.setEnabled(false);
            }

            if (canUndo) {
                undoButton.setEnabled(true);
            } else {
                undoButton.setEnabled(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        if (statePromptHelper != null) {
            statePromptHelper.destroy();
        }
        Bitmap bitmap = LogoHelper.sourceBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            LogoHelper.sourceBitmap.recycle();
            LogoHelper.sourceBitmap = null;
        }
        // Canvas release runs inside try, so a failure is only logged and super.onDestroy still
        // runs. When launched from the gallery, RESULT_OK is set before teardown completes.
        try {
            editingEntity = null;
            logoTextView.release();
            System.gc();
        } catch (Exception e) {
            PugLog.recordThrowable("LogoEditActivity", e);
        }
        if (fromGallery) {
            setResult(RESULT_OK);
        }
        super.onDestroy();
    }

    private void clearSuitSelection(LogoMenuSelectorFragment fragment) {
        if (fragment == null) {
            return;
        }
        fragment.getMaterialSelector().clearSelection();
    }

    /**
     * Returns false without a fragment, and otherwise returns what the fragment's removeTextEntity
     * reports.
     */
    private boolean applyEntityToSuit(LogoMenuSelectorFragment fragment, TextEntity entity) {
        return fragment != null && fragment.removeTextEntity(entity);
    }

    /**
     * Returns early without an editing entity or its editable pieces. A negative index is clamped
     * to 0, so -1 opens piece 0. Visible soft input brings the keyboard up with the editor.
     */
    private void showTextEditor(int pieceIdx) {
        if (editingEntity == null) {
            return;
        }
        ArrayList<StickerEntity.InnerPiece> pieces = editingEntity.editableTextPieces;
        if (pieces == null || pieces.size() <= 0) {
            return;
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        pieceIdx = pieceIdx < 0 ? 0 : pieceIdx;
        // The editor fragment is created only once and placed in the preview frame under the tag
        // onBackPressed looks for. Later calls just move it to the requested piece and show it
        // again.
        if (textEditor == null) {
            textEditor = FragmentStickerPieceEditor.newInstance(pieceIdx, true, "logoEdit");
            transaction.replace(R.id.frame_text_preview, textEditor, "fragment_tag_sticker_eidtor");
        } else {
            textEditor.setCurrentPieceIndex(pieceIdx);
            transaction.show(textEditor);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commitAllowingStateLoss();

    }

    /**
     * A static bridge that lets code holding an activity reference, such as the color listener
     * built in initView, reach the private applyPickedColor.
     */
    public static void onColorPicked(LogoEditActivity activity, AbsColorBean colorBean, int position) {
        activity.applyPickedColor(colorBean, position);
    }

    private void updateColorPicker() {
        TextEntity entity = logoTextView.getCurrentTextEntity();
        // Since && binds tighter than ||, the picker is hidden when there is no entity, when the
        // entity neither allows recoloring nor is in category 2400, when the canvas is not in
        // selected mode, or when isSelected() is true.
        if (entity == null || !entity.modifyImageColorEnable && entity.getCategoryId() != 2400L
                || !logoTextView.isSelectedMode || logoTextView.isSelected()) {
            colorPickerView.setVisibility(View.GONE);
        } else {
            colorPickerView.setVisibility(View.VISIBLE);
            // Category 2400 entities highlight the suit fragment's write color; all others
            // highlight their own image color.
            if (entity.getCategoryId() == 2400L) {
                colorPicker.findColor(suitFragment.getWriteColor(), true);
            } else {
                colorPicker.findColor(entity.getImageColor(), true);
            }
        }

    }
}

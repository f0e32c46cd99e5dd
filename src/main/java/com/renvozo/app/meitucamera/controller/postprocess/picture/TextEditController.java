/*
 * Drives one editable text sticker laid over a picture. It builds and configures a
 * StickerTextView, reacts to its touch callbacks, and converts the sticker's on-screen placement
 * into image coordinates for saving or rendering. When restoring, a host calls setInitialTextInfo
 * first and then applyTextEntity to place a TextEntity. A border tap on text goes to
 * startTextEditing, which opens the text editor, and the result comes back through
 * finishTextEditing. The color, text and font kept in the mUserEdited fields are pushed into the
 * next entity applied, and a clear-screen flag flipped by taps locks the sticker's matrix.
 */
package com.renvozo.app.meitucamera.controller.postprocess.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bridge.MediaLauncher;
import app.picture.preview.PicturePreviewController;
import com.renvozo.app.meitucamera.ActivityPicturePostProcess;
import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextView;
import nornefen.NorneFenController;
import com.renvozo.debug.Logger;

import java.util.List;

@EssenceEvaluable(dimensions = "content")
public class TextEditController extends AbsUIController {
    public static final String TAG = "TextEditController";
    /**
     * 初始化的文字信息
     * 还原文字贴纸时，需要结合目标宽高（mTextComposeTargetSize）才能还原文字贴纸的宽高，偏移值等等。
     */
    @Nullable
    private String mInitialTextInfo;
    /**
     * Two-entry width and height array paired with mInitialTextInfo. It is either given by the
     * caller or filled with -1, -1, and applyTextEntity restores from the JSON only when this
     * array is non-null.
     */
    private int[] mTextComposeTargetSize;
    private PicturePreviewController mPreviewController;

    /**
     * Entity last placed by applyTextEntity. startTextEditing and finishTextEditing read and write
     * its editable pieces, so both do nothing until an entity has been applied.
     */
    @FieldDimensions(dimensions = "content")
    private TextEntity mCurrentTextEntity;

    // 文字层视图
    @FieldDimensions(dimensions = "content")
    private StickerTextView mComposeView;
    /**
     * Starts false and is flipped only by toggleComposeViewVisibility. While true, drag moves and
     * releases skip the monitor and save-state calls, and a border tap leaves this mode instead of
     * opening the editor.
     */
    private boolean mIsInClearScreenMode;
    private PictureMenuAnimController mPostProcessMenus;
    private NorneFenController mNorneFenMonitor;

    /**
     * 用户编辑的中间数据，可以用来还原
     */
    private int mUserEditedColor;
    private String mUserEditedText;
    private String mUserEditedFontPath;
    private String mUserEditedFontName;
    private boolean mImageSourceIsFromAlbum;

    /**
     * The album flag is stored before initViews creates the compose view and the monitor, so
     * mComposeView is non-null once construction finishes.
     */
    public TextEditController(@NonNull Activity activity, WrappedUi wrappedUi, boolean imageSourceIsFromAlbum) {
        super(activity, wrappedUi);
        mImageSourceIsFromAlbum = imageSourceIsFromAlbum;
        initViews(activity);
    }

    /**
     * Always creates a new monitor, but attaches it to the activity's content container only when
     * that container is found.
     */
    private void initNorneFenMonitorIfNeed(@NonNull Activity activity) {
        mNorneFenMonitor = new NorneFenController(activity);

        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        if (contentParent != null) {
            mNorneFenMonitor.attachTo(contentParent);
        }
    }

    private void initViews(@NonNull final Activity activity) {
        mComposeView = new StickerTextView(activity);
        mComposeView.setBorderVisible(false);
        mComposeView.setWidthScale(0.9f);
        mComposeView.setOnDragViewTouchListener(new DragImageView.DragViewTouchAdapter() {
            // Corner points reused on every move event, overwritten in place rather than allocated
            // per event.
            PointF bottomRight = new PointF();
            PointF bottomLeft = new PointF();
            PointF topRight = new PointF();
            PointF topLeft = new PointF();

            @Override
            public void onLongPressEnd() {
                // Long-press release undoes onLongPress: the preview's face layer is turned off
                // again and the text layer is made visible.
                Logger.debug(TAG, "onLongPressedUp");
                if (mPreviewController != null) {
                    mPreviewController.setFaceVisible(false);
                }
                showComposeView();
            }

            @Override
            public void onLongPress() {
                // While the sticker is long-pressed, the preview's face layer is turned on and the
                // text layer is removed from layout with GONE.
                Logger.debug(TAG, "onLongPressedDown");
                if (mPreviewController != null) {
                    mPreviewController.setFaceVisible(true);
                }
                hideComposeView();
            }

            @Override
            public void onDragImageMoved(float[] pointsLocation) {
                if (mNorneFenMonitor != null && !mIsInClearScreenMode) {
                    // The eight floats are read as x,y pairs in the order top-left, top-right,
                    // bottom-right, bottom-left, for example indices 4 and 5 become bottomRight.
                    // The monitor receives them in a different order: bottom-right, bottom-left,
                    // top-right, top-left.
                    bottomRight.x = pointsLocation[4];
                    bottomRight.y = pointsLocation[5];
                    bottomLeft.x = pointsLocation[6];
                    bottomLeft.y = pointsLocation[7];
                    topRight.x = pointsLocation[2];
                    topRight.y = pointsLocation[3];
                    topLeft.x = pointsLocation[0];
                    topLeft.y = pointsLocation[1];
                    mNorneFenMonitor.evaluateDangerState(2,
                            bottomRight,
                            bottomLeft,
                            topRight,
                            topLeft);
                }
            }

            @Override
            public void onDragImageReleased(float[] pointsLocation) {
                Logger.debug(TAG, "onUp");

                // On release the monitor's indicator is notified and the save state is refreshed,
                // but only outside clear-screen mode.
                if (mNorneFenMonitor != null && !mIsInClearScreenMode) {
                    mNorneFenMonitor.notifyIndicator(1, 1);
                }

                if (!mIsInClearScreenMode) {
                    // The post-process activity handles this by dismissing its save loading, and
                    // any other host gets its save icon refreshed through MediaLauncher.
                    if (getActivity() instanceof ActivityPicturePostProcess) {
                        ((ActivityPicturePostProcess) getActivity()).dismissSaveLoading();
                    } else {
                        MediaLauncher.refreshSaveIcon(getActivity());
                    }
                }
            }

            @Override
            public void onControlTouched() {
                Logger.debug(TAG, "onHideMaterialSelector");
            }

            @Override
            public void onTouchDown(float x, float y, float[] pointsLocation) {
                Logger.debug(TAG, "onDown");
            }

            @Override
            public void onDragImageSelected(int currentSelection) {
                Logger.debug(TAG, "onDragViewChange position: " + currentSelection);
                // A selection of -1 toggles the menus together with clear-screen mode, and any
                // other selection only logs.
                if (currentSelection == -1) {
                    if (mPostProcessMenus != null) {
                        mPostProcessMenus.toggle();
                    }
                    toggleComposeViewVisibility();
                }
            }

            @Override
            public void onTouchBegan() {
                Logger.debug(TAG, "onTouchBegan");
            }

            @Override
            public void onEditBorderTouched(int position) {
                Logger.debug(TAG, "onClickDragView: " + position);
                // In clear-screen mode a border tap only leaves that mode and toggles the menus
                // back.
                if (mIsInClearScreenMode) {
                    if (mPostProcessMenus != null) {
                        mPostProcessMenus.toggle();
                    }
                    toggleComposeViewVisibility();
                } else {
                    // Reads the text of the first user-editable piece. A missing entity, a null or
                    // empty list, or a null piece leaves textContent null.
                    TextEntity textEntity = mComposeView.getTextEntity();
                    String textContent = null;
                    // 只有已有文字内容时才进入文字编辑，否则切换清屏模式
                    if (textEntity != null) {
                        List<TextEntity.AreaTextEntity> areaTextEntities = textEntity.userOptEditableTextPieces;
                        if (areaTextEntities != null && !areaTextEntities.isEmpty()) {
                            StickerEntity.InnerPiece textPiece = textEntity.userOptEditableTextPieces.get(0);
                            if (textPiece != null) {
                                textContent = textPiece.text;
                            }
                        }
                    }

                    // With text present, the tapped position goes to startTextEditing. With none,
                    // the tap toggles menus and clear-screen mode, the same as a selection of -1.
                    if (!TextUtils.isEmpty(textContent)) {
                        startTextEditing(position);
                    } else {
                        if (mPostProcessMenus != null) {
                            mPostProcessMenus.toggle();
                        }
                        toggleComposeViewVisibility();
                    }
                }
            }
        });
        mComposeView.setInitialCenterOffset(.5f, .5f);

        mComposeView.setNeedHorizontalFlipControlImage(false);
        mComposeView.setNeedTopRightControlImage(false);
        mComposeView.setNeedZoomRotateControlImage(true);

        mComposeView.setShowEditableFrameHint(false);
        mComposeView.setIsAlwaysInSelectedMode(true);
        mComposeView.setMaterialType(1001);

        // The view starts with its matrix locked. finishTextEditing unlocks it once non-empty text
        // is entered, and because the clear-screen flag starts false, the first toggle sets it
        // true and keeps the lock.
        mComposeView.setNonChangeMatrix();

        initNorneFenMonitorIfNeed(activity);
    }

    /**
     * 切换清屏模式
     */
    private void toggleComposeViewVisibility() {
        mIsInClearScreenMode = !mIsInClearScreenMode;
        // In clear screen mode the compose view's matrix can't be changed (move, zoom etc.)
        if (mComposeView != null) {
            // Outside clear-screen mode the lock is lifted even when the text is empty, unlike
            // finishTextEditing, which keeps it locked for empty text.
            if (mIsInClearScreenMode) {
                mComposeView.setNonChangeMatrix();
            } else {
                mComposeView.setCanChangeMatrix();
            }
        }
    }

    /**
     * 应用用户在文字编辑界面编辑的文字信息数据
     *
     * @param initialEntity 原始的文字信息
     */
    public void applyTextEntity(@Nullable final TextEntity initialEntity) {
        // A null entity is ignored, leaving the current entity and the view untouched.
        if (initialEntity != null) {
            //若之前用户编辑过文字内容/样式
            List<StickerEntity.InnerPiece> innerPieces = initialEntity.editableTextPieces;
            if (innerPieces != null && !innerPieces.isEmpty()) {
                StickerEntity.InnerPiece firstEditableTextPiece = initialEntity.editableTextPieces.get(0);
                if (firstEditableTextPiece != null) {
                    // A stored color of 0 counts as no prior edit, so the piece keeps its own
                    // color. In both cases the resulting piece color is copied back into
                    // mUserEditedColor, which getFormalizedTextInfo later writes to the JSON.
                    if (mUserEditedColor != 0) {
                        firstEditableTextPiece.textColor = mUserEditedColor;
                    }
                    mUserEditedColor = firstEditableTextPiece.textColor;

                    // The piece's text is always replaced, either by the last edited text or by an
                    // empty string when none was kept. Its default show text is cleared as well.
                    String defaultText = mUserEditedText;
                    if (TextUtils.isEmpty(mUserEditedText)) {
                        defaultText = "";
                    }
                    // 设置默认展示文本 defaultShowText
                    firstEditableTextPiece.setDefaultShowText("");
                    firstEditableTextPiece.text = defaultText;

                    // Font name and path are overwritten only when an edited value exists, so
                    // empty values keep the entity's own font.
                    if (!TextUtils.isEmpty(mUserEditedFontName)) {
                        firstEditableTextPiece.fontName = mUserEditedFontName;
                    }
                    if (!TextUtils.isEmpty(mUserEditedFontPath)) {
                        firstEditableTextPiece.fontPath = mUserEditedFontPath;
                    }
                }
            }

            if (mComposeView != null) {
                // 先恢复临时编辑过的文字属性
                initialEntity.resetUserOptTempParams();

                // Restoring from JSON needs setInitialTextInfo to have run first. Otherwise the
                // entity is simply posted to the view.
                if (!TextUtils.isEmpty(mInitialTextInfo) && mTextComposeTargetSize != null) {
                    //Compose text to textentity or rendered text sticker
                    mComposeView.setVisibility(View.INVISIBLE);
                    mComposeView.post(new Runnable() {
                        @Override
                        public void run() {
                            mComposeView.addOrReplaceEntity(initialEntity, true, true, false);
                            StickerTextView.ComposeCodec.ComposeState composeState = new StickerTextView.ComposeCodec.ComposeState();
                            // applyComposeJson reads the saved JSON against the target size and
                            // fills composeState. Its color and text then replace the user-edited
                            // values, so a later save writes the restored ones.
                            StickerTextView.ComposeCodec.applyComposeJson(mInitialTextInfo, mComposeView, mTextComposeTargetSize, composeState);
                            mUserEditedColor = composeState.composeColor;
                            mUserEditedText = composeState.composeText;
                            // mCurrentTextEntity changes only when this runnable runs. Until then,
                            // getCurrentTextStickerEntity and the editing methods still see the
                            // previous entity.
                            mCurrentTextEntity = initialEntity;
                        }
                    });
                } else {
                    // Without saved info the entity is posted straight to the view and becomes
                    // current at once.
                    mComposeView.postUpdateEntity(initialEntity, true, true, false);
                    mCurrentTextEntity = initialEntity;
                }
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mComposeView != null) {
            mComposeView.clearTextEntities(false);//先解绑引用
        }
    }

    /**
     * 根据用户在编辑界面输入的文字信息和编辑值强制更新当前的文字视图信息和展示！
     *
     * @param color    文字颜色
     * @param text     文字内容
     * @param fontPath 字体路径
     * @param fontName 字体名称
     */
    public void finishTextEditing(int color, String text, String fontPath, String fontName) {
        // Nothing happens, not even the fade-in, until an entity has been applied.
        if (mComposeView != null && mCurrentTextEntity != null) {
            // Writes into the piece chosen by the last startTextEditing call, and a negative
            // stored index falls back to the first piece.
            final int index = mCurrentTextEntity.lastEditingTextPieceIndex < 0 ? 0 : mCurrentTextEntity.lastEditingTextPieceIndex;
            StickerEntity.InnerPiece firstEditableTextPiece = mCurrentTextEntity.userOptEditableTextPieces.get(index);
            if (firstEditableTextPiece != null) {
                firstEditableTextPiece.textColor = color;
                firstEditableTextPiece.text = text;
                firstEditableTextPiece.fontPath = fontPath;
                firstEditableTextPiece.fontName = fontName;

                // 保存用户编辑的文字属性（至临时中间变量）
                mUserEditedColor = color;
                mUserEditedText = text;
                mUserEditedFontPath = fontPath;
                mUserEditedFontName = fontName;


                // The entity has already been mutated in place, so the posted update shows the new
                // color, text and font.
                mComposeView.postUpdateEntity(mCurrentTextEntity, false, true, false);
            }
            // These steps run even when the chosen piece is null: the view fades in over 200 ms, a
            // BaseActivity host re-enters immersive mode, and the matrix lock follows the stored
            // text.
            toggleComposeView(true);
            Activity activity = getSecureContextForUI();
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).enableImmersiveMode();
            }

            // 根据文字内容设置移动状态
            if (TextUtils.isEmpty(mUserEditedText)) {
                mComposeView.setNonChangeMatrix();
            } else {
                mComposeView.setCanChangeMatrix();
            }
        }
    }

    public StickerTextView getComposeView() {
        return mComposeView;
    }

    @Nullable
    public TextEntity getCurrentTextStickerEntity() {
        return mCurrentTextEntity;
    }

    /**
     * 获取文字信息的JSON格式化字符串（文字内容、偏移、宽高、角度、颜色）
     *
     * @return 格式化JSON数据字符串，无文字内容时为null
     */
    @Nullable
    public String getFormalizedTextInfo(int[] inputSize, boolean shouldBuildEmptyString) {
        if (mComposeView == null) {
            return null;
        }

        // Placement comes from the view's first drag entity and text from its text entity, and
        // both must exist.
        DragImageView.DragImageEntity firstStickerEntity = mComposeView.getFirstDragImageEntity();
        TextEntity textEntity = mComposeView.getTextEntity();
        if (firstStickerEntity != null && textEntity != null) {
            // With shouldBuildEmptyString set, an entity whose text is all default yields null.
            // saveTextInfo passes false, so for it only the text check below decides.
            if (shouldBuildEmptyString && textEntity.isAllTextContentDefault()) {
                return null;
            }
            String textContent = null;
            List<TextEntity.AreaTextEntity> areaTextEntities = textEntity.userOptEditableTextPieces;
            if (areaTextEntities != null && !areaTextEntities.isEmpty()) {
                StickerEntity.InnerPiece textPiece = textEntity.userOptEditableTextPieces.get(0);
                if (textPiece != null) {
                    textContent = textPiece.text;
                }
            }

            if (firstStickerEntity.mDragImageCenterPoint != null && mComposeView.srcImageRect != null) {
                // Offsets are measured from the image rect's corner and scaled from view pixels to
                // the target size. For example, rect left 100 and width 800, centre x 500 and
                // inputSize[0] 1600 give (500 - 100) * 1600 / 800 = 800.
                float normalizedOffsetX = (firstStickerEntity.mDragImageCenterPoint.x - mComposeView.srcImageRect.left) * inputSize[0] / mComposeView.srcImageRect.width();
                float normalizedOffsetY = (firstStickerEntity.mDragImageCenterPoint.y - mComposeView.srcImageRect.top) * inputSize[1] / mComposeView.srcImageRect.height();
                // Width is the entity's share of the container width times the target width, and
                // height follows from the width-to-height ratio. For example, a share of 0.5 with
                // width 1600 gives 800, and a ratio of 4 then gives 200.
                float normalizedWidth = firstStickerEntity.mEntityToContainerWidthRatio * inputSize[0];
                float normalizedHeight = normalizedWidth / firstStickerEntity.mEntityW2HRatio;

                Logger.debug(TAG, " compose text: " + textContent + ", width: " + inputSize[0] + " width fill ratio: " + firstStickerEntity.mEntityToContainerWidthRatio + " normalized offset x: " + (firstStickerEntity.mDragImageCenterPoint.x / mComposeView.getWidth()) + " normalized offset y: " + (firstStickerEntity.mDragImageCenterPoint.y / mComposeView.getHeight()));

                // Only non-empty text is encoded. The color written is mUserEditedColor, not the
                // piece's own color, and the rotation is the drag entity's degree.
                if (!TextUtils.isEmpty(textContent) && !textContent.equals("")) {
                    return StickerTextView.ComposeCodec.buildComposeJson(textContent,
                            normalizedOffsetX,
                            normalizedOffsetY,
                            normalizedWidth,
                            normalizedHeight,
                            firstStickerEntity.mDragImageDegree, mUserEditedColor);
                }
            }
        }

        return null;
    }

    /**
     * Renders the entity only when it is not all default and its first editable piece holds text
     * that is not blank after trimming, so whitespace-only text returns null.
     */
    public Bitmap getTextBitmap() {
        if (mComposeView != null) {
            final TextEntity textEntity = mComposeView.getTextEntity();
            DragImageView.DragImageEntity firstStickerEntity = mComposeView.getFirstDragImageEntity();
            if (firstStickerEntity != null && textEntity != null && !textEntity.isAllTextContentDefault()) {
                String textContent = null;
                List<TextEntity.AreaTextEntity> areaTextEntities = textEntity.userOptEditableTextPieces;
                if (areaTextEntities != null && !areaTextEntities.isEmpty()) {
                    StickerEntity.InnerPiece textPiece = textEntity.userOptEditableTextPieces.get(0);
                    if (textPiece != null) {
                        textContent = textPiece.text;
                    }
                }

                if (textContent != null && !TextUtils.isEmpty(textContent.trim())) {
                    return mComposeView.renderEntityBitmap(textEntity, false);
                }
            }
        }
        return null;
    }

    /**
     * Computes the same placement as getFormalizedTextInfo for the given width and height, without
     * encoding it. Beyond the all-default check it does not look at the text, and it returns null
     * when placement data is missing.
     */
    public TextBitmapInfo getTextBitmapInfo(int width, int height) {
        if (mComposeView != null) {
            DragImageView.DragImageEntity firstStickerEntity = mComposeView.getFirstDragImageEntity();
            final TextEntity textEntity = mComposeView.getTextEntity();
            if (firstStickerEntity != null && textEntity != null && !textEntity.isAllTextContentDefault()) {
                if (firstStickerEntity.mDragImageCenterPoint != null && mComposeView.srcImageRect != null) {
                    float normalizedOffsetX = (firstStickerEntity.mDragImageCenterPoint.x - mComposeView.srcImageRect.left) * width / mComposeView.srcImageRect.width();
                    float normalizedOffsetY = (firstStickerEntity.mDragImageCenterPoint.y - mComposeView.srcImageRect.top) * height / mComposeView.srcImageRect.height();
                    float normalizedWidth = firstStickerEntity.mEntityToContainerWidthRatio * width;
                    float normalizedHeight = normalizedWidth / firstStickerEntity.mEntityW2HRatio;
                    float degree = firstStickerEntity.mDragImageDegree;


                    TextBitmapInfo info = new TextBitmapInfo();
                    info.setOffsetX(normalizedOffsetX);
                    info.setOffsetY(normalizedOffsetY);
                    info.setWidth(normalizedWidth);
                    info.setHeight(normalizedHeight);
                    info.setDegree(degree);
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 until a color is applied or edited, and applyTextEntity treats 0 as no edit.
     */
    public int getUserEditedColor() {
        return mUserEditedColor;
    }

    @NonNull
    public String getUserEditedFontName() {
        return mUserEditedFontName;
    }

    @NonNull
    public String getUserEditedFontPath() {
        return mUserEditedFontPath;
    }

    @NonNull
    public String getUserEditedText() {
        return mUserEditedText;
    }

    /**
     * GONE removes the view from layout, while the restore path in applyTextEntity uses INVISIBLE.
     * showComposeView sets it back to VISIBLE.
     */
    public void hideComposeView() {
        if (mComposeView != null) {
            mComposeView.setVisibility(View.GONE);
        }
    }

    public String saveTextInfo() {
        if (mComposeView != null) {
            // Uses the view's own pixel size as the target and passes false, so default-content
            // entities are still encoded when their first piece has text.
            int[] targetSize = new int[]{mComposeView.getWidth(), mComposeView.getHeight()};
            return getFormalizedTextInfo(targetSize, false);
        }
        return null;
    }

    /**
     * Must be called before applyTextEntity for the saved JSON to be restored. The array is kept
     * by reference, not copied.
     */
    public void setInitialTextInfo(@NonNull String initialTextInfo, @NonNull int[] initialTextComposeSize) {
        mInitialTextInfo = initialTextInfo;
        mTextComposeTargetSize = initialTextComposeSize;
    }

    public void setInitialTextInfo(@NonNull String initialTextInfo) {
        mInitialTextInfo = initialTextInfo;
        // Without a size both entries are -1. The array is still non-null, so applyTextEntity
        // still takes the JSON restore path.
        mTextComposeTargetSize = new int[2];
        mTextComposeTargetSize[0] = -1;
        mTextComposeTargetSize[1] = -1;
    }

    /**
     * The menu controller is optional, and every toggle of it is skipped while it is unset.
     */
    public void setPostProcessMenus(@NonNull PictureMenuAnimController postProcessMenus) {
        mPostProcessMenus = postProcessMenus;
    }

    public void setPreviewController(@NonNull PicturePreviewController previewController) {
        mPreviewController = previewController;
    }

    public void showComposeView() {
        if (mComposeView != null) {
            mComposeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 点击文字编辑的事件监听器方法
     *
     * @param aSelection 点击选中的文字Piece index
     */
    public void startTextEditing(int aSelection) {

        // Requires an applied entity with at least one editable piece and a selection below the
        // piece count, otherwise no editor opens.
        if (mCurrentTextEntity != null
                && mCurrentTextEntity.userOptEditableTextPieces != null
                && mCurrentTextEntity.userOptEditableTextPieces.size() > 0
                && aSelection < mCurrentTextEntity.userOptEditableTextPieces.size()) {
            String defaultText = null;

            // A negative selection maps to the first piece. The index is stored so that
            // finishTextEditing writes the result back to the same piece.
            int index = aSelection < 0 ? 0 : aSelection;
            mCurrentTextEntity.lastEditingTextPieceIndex = index;
            StickerEntity.InnerPiece firstEditableTextPiece = mCurrentTextEntity.userOptEditableTextPieces.get(index);
            if (firstEditableTextPiece == null) {
                defaultText = "";
            } else {
                defaultText = firstEditableTextPiece.getDefaultShowText();
            }

            // The editor's initial text is the piece's text if set, else its default show text if
            // that is non-empty, else null. A null piece also gives null.
            if (firstEditableTextPiece != null) {
                if (!TextUtils.isEmpty(firstEditableTextPiece.text)) {
                    defaultText = firstEditableTextPiece.text;
                } else if (TextUtils.isEmpty(defaultText)) {
                    defaultText = null;
                }
            } else {
                defaultText = null;
            }

            // White is used only for a null piece; otherwise the piece's own color is passed, even
            // 0.
            int defaultColor = Color.WHITE;
            if (firstEditableTextPiece != null) {
                defaultColor = firstEditableTextPiece.textColor;
            }

            // The same system font identifier is passed for both font arguments, whatever font the
            // piece uses.
            MediaLauncher.showTextEditor(getActivity(), defaultColor, "SystemFontNoSerif", "SystemFontNoSerif", defaultText);
        }

    }

    /**
     * Fades alpha to 1 or 0 over 200 ms with deceleration. Visibility is not changed, so a
     * faded-out view keeps its layout space.
     */
    public void toggleComposeView(boolean shouldShow) {
        if (mComposeView != null) {
            mComposeView.animate()
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .alpha(shouldShow ? 1.f : 0.f)
                    .start();
        }
    }

    /**
     * updateDrawImageRect runs right after the padding change so the view recomputes its draw rect
     * from the new padding.
     */
    public void updateStickerPaddingValues(int left, int top, int right, int bottom) {
        mComposeView.setPadding(left, top, right, bottom);
        mComposeView.updateDrawImageRect();
    }

    /**
     * Holder for the placement filled by getTextBitmapInfo: offsets and size in the requested
     * pixel space, plus the rotation degree. As a non-static inner class, each instance holds a
     * reference to its controller.
     */
    public class TextBitmapInfo {
        private float offsetX;
        private float offsetY;
        private float width;
        private float height;
        private float degree;

        public float getDegree() {
            return degree;
        }

        public float getOffsetX() {
            return offsetX;
        }

        public float getOffsetY() {
            return offsetY;
        }

        public float getHeight() {
            return height;
        }

        public float getWidth() {
            return width;
        }

        public void setDegree(float degree) {
            this.degree = degree;
        }

        public void setOffsetX(float offsetX) {
            this.offsetX = offsetX;
        }

        public void setOffsetY(float offsetY) {
            this.offsetY = offsetY;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public void setWidth(float width) {
            this.width = width;
        }
    }
}

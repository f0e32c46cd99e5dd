/*
 * Renders a text sticker from an edit bean through a single static TextEntity. buildBitmap first
 * runs updateEntity, which loads currentEntity from MaterialDataControl only while it is null,
 * copies the bean's material, flip and per-piece settings onto it and sizes it to the stored view.
 * It then renders with the bean's scale and rotation if the material is ready. Because the entity
 * stays cached, later beans update the same entity instead of querying again.
 */
package app.xml;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.text.TextUtils;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.JalroTroTextEditBean;
import com.renvozo.meitupic.meltenor.core.entities.JalroTroTextEditPiece;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextUtils;

import java.util.ArrayList;

import app.material.MaterialDataControl;
import app.font.TypefaceLoader;

/**
 * Builds a text-sticker bitmap from a JalroTroTextEditBean. All state is static. createBean sets the
 * view size that later updateEntity and buildBitmap calls use.
 */
public class JalroTroTextHelper {

    /**
     * Resolved once when the class initialises, so the application object must already exist;
     * createBean and updateEntity both use it as placeholder text.
     */
    public static final String defaultText = BaseApplication.getApplication().getString(
            R.string.meitu_velnedor__img_click_input_text);

    /**
     * Set by updateEntity and read by renderBitmap; stays null until a material lookup succeeds.
     */
    public static TextEntity currentEntity;
    private static float viewWidth, viewHeight;

    /**
     * 用bean里的内容覆盖掉entity中的内容
     */
    private static void applyBeanToEntity(TextEntity entity, JalroTroTextEditBean bean) {

        entity.setMaterialId(bean.getMaterial_id());
        entity.setCategoryId(bean.getCategory_id());
        entity.isUserOptHorizontalFlip = bean.isIs_horizontalflip();

        // Pieces are matched by index and the loop stops at the shorter list, so a bean with three
        // pieces against an entity with two leaves the third unused.
        for (int i = 0; i < bean.getText_pieces().size(); i++) {
            JalroTroTextEditPiece textPiece = bean.getText_pieces().get(i);
            if (i >= entity.userOptEditableTextPieces.size()) {
                break;
            }
            TextEntity.AreaTextEntity textAreaEntity = entity.userOptEditableTextPieces.get(i);
            // Empty text and a null color keep the entity's current values, while font name,
            // boldness, shadow and the other flags are always overwritten.
            if (!TextUtils.isEmpty(textPiece.getText())) {
                textAreaEntity.text = textPiece.getText();
            }
            if (textPiece.getText_color()!= null) {
                textAreaEntity.textColor = Color.parseColor(textPiece.getText_color());
            }
            textAreaEntity.fontName = textPiece.getFont_name();

            // A non-empty font path takes precedence; otherwise the typeface is looked up by font
            // name.
            StickerTextUtils.getInstance().setPieceTypeface(entity, i, TextUtils.isEmpty(textPiece.getFont_path()) ?
                    TypefaceLoader.getTypeface(textPiece.getFont_name(), true) : TypefaceLoader.getTypefaceOrDefault(textPiece.getFont_path()));

            textAreaEntity.isBold = textPiece.isIs_bold();

            textAreaEntity.showShadow = textPiece.isShow_shadow();
            // The bean's 0..1 fraction is scaled to a 0..100 integer; the cast truncates, so 0.5
            // gives 50 and 0.555 gives 55.
            textAreaEntity.textAlpha = (int) (textPiece.getText_alpha() * 100);
            textAreaEntity.mIsNeedShowPinyin = textPiece.isShow_pinyin();
            textAreaEntity.isVerticalText = textPiece.isIs_vertical();
            textAreaEntity.mDrawBg = textPiece.isShow_text_color_background();

        }

    }

    public static void updateEntity(JalroTroTextEditBean bean) {

        // Looked up by the bean's category and material id only when nothing is cached; if no
        // material is found the method returns early, currentEntity stays null and buildBitmap
        // yields null.
        if (currentEntity == null) {
            currentEntity = (TextEntity) MaterialDataControl.queryMaterialEntity(
                    Category.getCategory(bean.getCategory_id()), bean.getMaterial_id());
            if (currentEntity == null) {
                return;
            }
        }
        currentEntity.initExtraParamsIfNeed();
        // The placeholder is set before applyBeanToEntity, which replaces a piece's text only when
        // the bean's text is non-empty.
        if (currentEntity.backgroundImagePath == null) {
            // 如果是纯文字贴纸
            if (currentEntity.editableTextPieces != null && currentEntity.userOptEditableTextPieces != null) {
                if (currentEntity.userOptEditableTextPieces.size() > 0) {
                    // 需要设置默认文字，把数据应用到entity上
                    currentEntity.userOptEditableTextPieces.get(0).defaultText = defaultText;
                }
            }
        }
        // 先把bean转成entity
        applyBeanToEntity(currentEntity, bean);

        // 调整父贴纸及文字的显示区域
        currentEntity.userOptEditableTextPieces.get(0).contentFrame.set(0, 0, viewWidth, viewHeight);
        // The first piece's frame and the entity both take the size recorded by the last
        // createBean call, zero before any such call. Piece 0 is indexed directly, so the entity
        // needs at least one editable piece.
        currentEntity.width = viewWidth;
        currentEntity.height = viewHeight;

        StickerTextUtils.getInstance().applyTextEntity(currentEntity, "",
                false, false);
    }

    public static JalroTroTextEditBean createBean(float canvasWidth,
                                               float canvasHeight) {

        viewWidth = canvasWidth;
        viewHeight = canvasHeight;

        JalroTroTextEditBean bean = new JalroTroTextEditBean();
        bean.setCategory_id(Category.WORD_BUBBLE.getCategoryId());
        // Every default bean uses this fixed material id in the word-bubble category, at scale 1
        // and centred on the canvas, e.g. a 400 by 300 canvas gives centre (200, 150).
        bean.setMaterial_id(10139000L);
        bean.setScale(1f);
        bean.setCenter_x(viewWidth / 2);
        bean.setCenter_y(viewHeight / 2);

        JalroTroTextEditPiece piece = new JalroTroTextEditPiece();
        piece.setText(defaultText);
        // One piece with the placeholder text, full opacity, bold and white; updateEntity later
        // copies these onto the entity's first piece.
        piece.setText_alpha(1f);
        piece.setIs_bold(true);
        piece.setText_color("#FFFFFF");

        ArrayList<JalroTroTextEditPiece> pieces = new ArrayList<>();
        pieces.add(piece);
        bean.setText_pieces(pieces);
        return bean;
    }

    private static Bitmap renderBitmap(float scale,
                                       float rotateAngle) {
        // 文字的显示区域就是整个画布
        if (currentEntity == null) {
            return null;
        }
        // 缩放和旋转
        Matrix matrix = new Matrix();
        // This first matrix only sizes the output: createBitmap with it returns a bitmap large
        // enough for the scaled and rotated bounds, e.g. a 100 by 50 frame at scale 2 and 90
        // degrees gives 100 by 200.
        matrix.postScale(scale, scale);
        matrix.postRotate(rotateAngle);
        Bitmap result;
        // 没有背景图
        if (currentEntity.backgroundBitmap == null) {
            // 复制entity，不影响原始值
            // 此处不支持多组件单独编辑
            TextEntity.AreaTextEntity piece = currentEntity.userOptEditableTextPieces.get(0).copy();
            // Offsetting to the origin makes the text draw from the canvas origin, where the
            // drawing matrix below then recentres it.
            piece.contentFrame.offsetTo(0, 0);
            // The frame size is truncated to whole pixels; a zero width or height makes
            // createBitmap throw.
            Bitmap transparentBitmap = Bitmap.createBitmap((int) piece.contentFrame.width(), (int) piece.contentFrame.height(), Bitmap.Config.ARGB_8888);
            result = Bitmap.createBitmap(transparentBitmap, 0, 0, transparentBitmap.getWidth(), transparentBitmap.getHeight(), matrix, true);
            Canvas canvas = new Canvas(result);
            // Reset so the same matrix, now describing the drawing transform, starts again from
            // identity.
            matrix.reset();
            // Centre the frame in the result, e.g. 200 wide minus 100 wide gives an x offset of
            // 50. Then scale and rotate about the result's centre.
            matrix.postTranslate((result.getWidth() / 2 - transparentBitmap.getWidth() / 2f), (result.getHeight() / 2 - transparentBitmap.getHeight() / 2f));
            // The pivot uses integer halves of the result, so an odd width of 201 pivots at 100.
            matrix.postScale(scale, scale, result.getWidth() / 2, result.getHeight() / 2);
            matrix.postRotate(rotateAngle, result.getWidth() / 2, result.getHeight() / 2);
            canvas.setMatrix(matrix);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // With no editable content nothing is drawn and the transparent result is returned.
            if (!currentEntity.isEditableContentEmpty()) {
                if (piece.mIsNeedShowPinyin) {
                    StickerTextUtils.getInstance().drawPinyinPiece(canvas, currentEntity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, piece);
                } else {
                    StickerTextUtils.getInstance().drawTextPiece(canvas, currentEntity, piece);
                }
            }
        }
        // 有背景图的情况
        else {
            // 处理水平翻转
            if (currentEntity.isUserOptHorizontalFlip) {
                // Pre-concatenated, so the mirror applies to the source pixels before the scale
                // and rotation already in the matrix.
                matrix.preScale(-1, 1);
                matrix.preTranslate(currentEntity.backgroundBitmap.getWidth(), 0);
            }
            // 缩放
            Bitmap scaleMatrixbitmap = Bitmap.createBitmap(currentEntity.backgroundBitmap, 0, 0, currentEntity.backgroundBitmap.getWidth(), currentEntity.backgroundBitmap.getHeight(), matrix, true);
            // Canvas needs a mutable bitmap and createBitmap may return an immutable one, so a
            // mutable copy is made before drawing.
            if (!scaleMatrixbitmap.isMutable()) {
                scaleMatrixbitmap = scaleMatrixbitmap.copy(scaleMatrixbitmap.getConfig(), true);
            }
            result = scaleMatrixbitmap;
            Canvas canvas = new Canvas(result);

            // 旋转缩放画笔
            matrix.reset();
            // Same centring as the text-only branch, measured against the unscaled background
            // size.
            matrix.postTranslate((result.getWidth() / 2 - currentEntity.backgroundBitmap.getWidth() / 2f), (result.getHeight() / 2 - currentEntity.backgroundBitmap.getHeight() / 2f));
            matrix.postScale(scale, scale, result.getWidth() / 2, result.getHeight() / 2);
            matrix.postRotate(rotateAngle, result.getWidth() / 2, result.getHeight() / 2);
            canvas.setMatrix(matrix);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // In this branch every piece is drawn on top of the transformed background, not just
            // the first.
            StickerTextUtils.getInstance().drawPieces(currentEntity, canvas);


        }
        return result;
    }

    /**
     * Always refreshes the entity from the bean first; returns null when no entity exists or its
     * material is not ready.
     */
    public static Bitmap buildBitmap(JalroTroTextEditBean bean) {
        updateEntity(bean);
        if (isMaterialReady(currentEntity)) {
            return renderBitmap(bean.getScale(), bean.getRotate());
        } else {
            return null;
        }

    }

    private static boolean isMaterialReady(MaterialEntity entity) {
        // Local materials are always ready; online ones only once their download status equals 2.
        return entity != null
                && (!entity.isOnline() || (entity.isOnline() && entity
                .getDownloadStatus() == 2));
    }

}

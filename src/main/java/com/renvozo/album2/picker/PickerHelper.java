/*
 * Keeps a process-wide map from image path to PickerInfoBean, whose formula info holds a filter
 * list and an ordered bubble list of sticker (type 3) and text (type 2) MaterialBeans.
 * fillMaterialBean and fillTextEntity translate between live editor objects and these beans,
 * storing colours as #RRGGBBAA strings; saveFilter and fillPhotoInfoBean do the same for the
 * filter. Stored bubbles are rendered either onto a transparent overlay (getBubbleBitmap) or
 * straight onto the loaded processed photo, which refreshPickerProcessed then writes out as a temp
 * JPEG. Mask bitmaps held by bubble beans are recycled when an entry is removed or the map is
 * cleared.
 */
package com.renvozo.album2.picker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.processor.MteDrawTextProcessor;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextUtils;
import com.renvozo.util.StoragePaths;

import app.material.dialog.UpdateVersionDialogManager;
import app.bitmap.BitmapUtil;
import app.camera.settings.PhotoSizeConfig;
import app.material.MaterialDataControl;
import app.font.TypefaceLoader;
import image.cache.QualityCache;
import logging.Logger2;
import ui.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PickerHelper {
    public static final String TAG = "PickerHelper";
    public static final String PICKER_DATA_KEY = "picker_data_key";
    public static final String PICKER_PATH = "picker_path";
    public static final String IS_FROM_PICKER = "is_from_picker";
    public static final int REQUEST_CODE_PICKER_EDIT = 4001;
    /**
     * A plain HashMap read and written by every static method here; only getBubbleBitmap and
     * getComposeSticker are synchronized, and they lock the class object rather than this map.
     */
    private static HashMap<String, PickerInfoBean> sPickerInfo = new HashMap<>(); // 以路径为键存储海报信息
    /**
     * Resolved once when the class loads, from the application's string resources; it becomes the
     * default text of the first editable piece when a text material has no background image.
     */
    private static String DEFAULT_INPUT_TEXT = BaseApplication.getApplication().getString(R.string.meitu_velnedor__img_click_input_text);
    public static String mCacheMediaId;
    public static String mCacheFeedId;

    private static Bitmap mTempProcessValue = null;

    public static PickerInfoBean getPickerInfo(String path) {
        return sPickerInfo.get(path);
    }

    public static void setPickerInfo(String path, PickerInfoBean pickerInfo) {
        sPickerInfo.put(path, pickerInfo);
    }

    /**
     * Masks are recycled first so their pixels are released together with the entry; an absent
     * path is handled because recycleMaskBitmap ignores a null bean.
     */
    public static void removePickerInfo(String path) {
        recycleMaskBitmap(sPickerInfo.get(path));
        sPickerInfo.remove(path);
    }

    /**
     * Re-keys an entry without touching its masks; it does nothing when oldPath is absent, and an
     * entry already stored under newPath is replaced without its masks being recycled.
     */
    public static void changePickerPath(String oldPath, String newPath) {
        PickerInfoBean pickerInfoBean = sPickerInfo.get(oldPath);
        if (pickerInfoBean != null) {
            sPickerInfo.remove(oldPath);
            sPickerInfo.put(newPath, pickerInfoBean);
        }
    }

    /**
     * Every entry's masks are recycled before clear(), because once the map is emptied those beans
     * and masks can no longer be reached from this class.
     */
    public static void clearAllPicker() {
        Set<String> paths = sPickerInfo.keySet();
        for (String path : paths) {// 先回收遮罩图
            recycleMaskBitmap(sPickerInfo.get(path));
        }
        sPickerInfo.clear();
    }

    /**
     * 收集海报信息
     */
    public static void fillMaterialBean(int type, MaterialBean materialBean, TextEntity textEntity, DragImageView.DragImageEntity entity, Bitmap mask, float overlayWidth) {
        // Copies a live drag entity and its TextEntity into materialBean so fillTextEntity can
        // restore them later. Scale is stored relative to the overlay width: a 200 px image at
        // drag scale 1.5 on a 1000 px overlay gives 200 * 1.5 / 1000 = 0.3, and fillTextEntity
        // inverts it as 0.3 * 1000 / 200 = 1.5. Alpha is stored in 0..1, so mAlpha 128 becomes
        // about 0.502. Text pieces are appended to whatever list the bean already holds; that list
        // is not cleared here.
        materialBean.setType(type);
        materialBean.setMaterial_id(textEntity.getMaterialId());
        materialBean.setCategory_id(textEntity.getCategoryId());
        materialBean.setSubcategory_id(textEntity.getSubCategoryId());
        materialBean.setIs_horizontalflip(textEntity.isUserOptHorizontalFlip);
        materialBean.setCenter_x(entity.mDragImageCenterPoint.x);
        materialBean.setCenter_y(entity.mDragImageCenterPoint.y);
        materialBean.setScale(entity.mDragImage.getWidth() * entity.mDragImageScale / overlayWidth);
        materialBean.setRotate(entity.mDragImageDegree);
        materialBean.setAlpha(entity.mAlpha / 255.0f);
        // The bean's previous mask is recycled before the new one is stored, so a bean holds one
        // mask at a time.
        Bitmap bitmap = materialBean.getMaskBitmap();
        if (bitmap != null) {
            bitmap.recycle();
        }
        materialBean.setMaskBitmap(mask);
        for (TextEntity.AreaTextEntity textEntityForPieces : textEntity.userOptEditableTextPieces) {
            TextPiece onePiece = new TextPiece();
            // An empty user text falls back to the piece's default display text.
            onePiece.setText(TextUtils.isEmpty(textEntityForPieces.text) ? textEntityForPieces.getDefaultShowText() : textEntityForPieces.text);
            // textColor is saved as the background colour with the piece's own alpha;
            // Integer.toHexString yields eight digits only when the top byte is at least 0x10,
            // otherwise ARGBToRGBA receives a shorter string and returns it unchanged.
            String argbColor = "#" + Integer.toHexString(textEntityForPieces.textColor);
            onePiece.setText_backgroundcolor(ARGBToRGBA(argbColor, textEntityForPieces.textAlpha));
            // When a colour background is drawn, textColor is that background, so the foreground
            // is forced to black on a white background and to white on any other; without a
            // background the text colour is textColor itself.
            if (textEntityForPieces.mDrawBg) {
                if (isWhite(textEntityForPieces.textColor)) {
                    argbColor = "#" + Integer.toHexString(0xff000000);//如果底图的颜色是白色，则内容的颜色为黑色
                } else {
                    argbColor = "#" + Integer.toHexString(0xffffffff);//其他情况内容的颜色为白色
                }
            }
            onePiece.setText_color(ARGBToRGBA(argbColor, textEntityForPieces.textAlpha));
            onePiece.setFont_name(textEntityForPieces.fontName);
            // When the typeface cannot be loaded, real_font_name records "SystemFont";
            // arrangeSticker later copies real_font_name back over font_name.
            if (TypefaceLoader.getTypeface(textEntityForPieces.fontName, false) == null) {
                onePiece.setReal_font_name("SystemFont");
            } else {
                onePiece.setReal_font_name(textEntityForPieces.fontName);
            }
            onePiece.setTtf_name(textEntityForPieces.ttfName);
            onePiece.setFont_id(textEntityForPieces.fontId);
            onePiece.setIs_bold(textEntityForPieces.isBold);
            onePiece.setShow_shadow(textEntityForPieces.showShadow);
            onePiece.setShow_pinyin(textEntityForPieces.mIsNeedShowPinyin);
            onePiece.setIs_vertical(textEntityForPieces.isVerticalText);
            onePiece.setShow_text_color_background(textEntityForPieces.mDrawBg);
            // Only one alignment is saved, picked by orientation; fillTextEntity writes it back to
            // verticalAlign or align using the same flag.
            onePiece.setText_alignment(textEntityForPieces.isVerticalText ? textEntityForPieces.verticalAlign : textEntityForPieces.align);
            onePiece.setStroke_width(textEntityForPieces.textStrokeWidth);
            String strokeColor = "#" + Integer.toHexString(textEntityForPieces.textStrokeColor);
            // Stroke alpha is fixed at 100, which ARGBToRGBA maps to ff, so the stored stroke
            // colour is fully opaque whatever the colour's own alpha byte was.
            onePiece.setStroke_color(ARGBToRGBA(strokeColor, 100));
            materialBean.getText_pieces().add(onePiece);
        }
    }

    public static void fillPhotoInfoBean(PickerInfoBean mCurPickerInfo, PhotoInfoBean photoInfoBean) {
        // Marks the photo as coming from the picker even when no filter is stored, and reads only
        // the first filter. If its material is missing, not downloaded, or outside the version
        // range, the whole filter list of the cached picker info is cleared, so later readers of
        // this entry see no filter.
        photoInfoBean.isFromPicker = true;
        if (mCurPickerInfo.getFormula_info().getFilter().size() == 0) {
            return;
        }
        FilterBean curFilterBean = mCurPickerInfo.getFormula_info().getFilter().get(0);
        CameraSticker cameraSticker = (CameraSticker) MaterialDataControl.queryMaterialEntity(Category.getCategory(curFilterBean.getCategory_id()),
            curFilterBean.getMaterial_id());
        if (isMaterialAvailable(cameraSticker) &&
                UpdateVersionDialogManager.checkVersionRange(cameraSticker)) {
            photoInfoBean.beautyLevel = curFilterBean.getBeauty_value();
            photoInfoBean.filterMaterialId = curFilterBean.getMaterial_id();
            photoInfoBean.filterSubCategoryId = curFilterBean.getSubcategory_id();
            photoInfoBean.filterCategoryId = curFilterBean.getCategory_id();
            photoInfoBean.filterInnerIndex = curFilterBean.getRandom_index();
            photoInfoBean.filterAlpha = curFilterBean.getFilter_alpha();
            MaterialDataControl.restoreDismissedMaterials(new long[]{curFilterBean.getMaterial_id()});
        } else {
            mCurPickerInfo.getFormula_info().getFilter().clear();
        }
    }

    public static boolean isMaterialAvailable(MaterialEntity entity) {
        boolean available;
        // Offline materials count as available whenever present, online ones only with download
        // status 2, and null never does, which lets callers pass the possibly-null results of
        // initTextEntity and initStickerEntity straight in.
        if (entity == null || (entity.isOnline() && entity.getDownloadStatus() != 2)) {
            available = false;
        } else {
            available = true;
        }
        return available;
    }

    /**
     * 参考海报对象
     */
    public static TextEntity initTextEntity(MaterialBean textMaterialBean) {
        // Looks up the text material for the bean's category and id and returns null when none
        // exists. The setup runs in order: extra params are initialised, the default input text is
        // placed on the first editable piece when there is no background image, temp params are
        // reset, the bean's stored state is copied in by fillTextEntity with no drag entity, and
        // StickerTextUtils applies the result. getBubbleBitmap and addBubble release the temp
        // params with recycleUserOptTempParams after rendering.
        TextEntity textEntity = (TextEntity) MaterialDataControl.queryMaterialEntity(Category.getCategory(textMaterialBean.getCategory_id()),
            textMaterialBean.getMaterial_id());
        if (textEntity == null) {
            return null;
        }
        textEntity.initExtraParamsIfNeed();
        if (textEntity.backgroundImagePath == null && textEntity.editableTextPieces != null && textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {
            textEntity.userOptEditableTextPieces.get(0).defaultText = DEFAULT_INPUT_TEXT;
        }
        textEntity.resetUserOptTempParams();
        fillTextEntity(textEntity, null, textMaterialBean, 0);
        StickerTextUtils.getInstance().applyTextEntity(textEntity, "", false, false);
        return textEntity;
    }

    public static void fillTextEntity(TextEntity textEntity, DragImageView.DragImageEntity entity, MaterialBean materialBean, float overlayWidht) {
        // Inverse of fillMaterialBean. With a null drag entity only the TextEntity is updated,
        // which is how initTextEntity and initStickerEntity call it with an overlay width of 0.
        // The pinyin flag comes from the first saved piece only.
        textEntity.setMaterialId(materialBean.getMaterial_id());
        textEntity.setCategoryId(materialBean.getCategory_id());
        textEntity.isUserOptHorizontalFlip = materialBean.isIs_horizontalflip();
        if (materialBean.getText_pieces().size() > 0) {
            textEntity.isUserOptShowPinyin = materialBean.getText_pieces().get(0).isShow_pinyin();
        }
        if (entity != null) {
            // Undoes the relative scale: saved scale 0.3 on a 1000 px overlay with a 200 px image
            // gives 0.3 * 1000 / 200 = 1.5; alpha 0.502 becomes (int) 128.0 = 128.
            entity.mDragImageScale = (materialBean.getScale() * overlayWidht) / entity.mDragImage.getWidth();
            entity.mDragImageDegree = materialBean.getRotate();
            entity.materialType = materialBean.getType();
            entity.mDragMask = materialBean.getMaskBitmap();
            entity.mAlpha = (int) (materialBean.getAlpha() * 255);
        }
        // Only text bubbles (type 2) restore per-piece state; pieces are matched by index, and the
        // method returns at the first saved piece that has no counterpart in the entity, so extra
        // saved pieces are dropped.
        if (materialBean.getType() == 2) {
            for (int i = 0; i < materialBean.getText_pieces().size(); i++) {
                TextPiece onePiece = materialBean.getText_pieces().get(i);
                if (i < textEntity.userOptEditableTextPieces.size()) {
                    TextEntity.AreaTextEntity textEntityForPiece = textEntity.userOptEditableTextPieces.get(i);
                    if (!TextUtils.isEmpty(onePiece.getText())) {
                        textEntityForPiece.text = onePiece.getText();
                    }
                    String colorARGB = null;
                    // Reading the background colour when show_text_color_background is set mirrors
                    // fillMaterialBean, where textColor was stored as the background and the text
                    // colour held the derived black or white.
                    if (onePiece.isShow_text_color_background()) {
                        colorARGB = onePiece.getText_backgroundcolor();
                    } else {
                        colorARGB = onePiece.getText_color();
                    }
                    if (!TextUtils.isEmpty(colorARGB)) {
                        // Alpha comes from the last two hex digits scaled to 0..100: "#1122337f"
                        // gives 127 / 255 * 100 = 49.8, truncated to 49, so a saved alpha of 50
                        // reads back as 49.
                        textEntityForPiece.textAlpha = (int) (Integer.parseInt(colorARGB.substring(colorARGB.length() - 2, colorARGB.length()), 16) / 255.0f * 100);
                        String colorRGBA = RGBAToARGB(colorARGB);
                        // A colour string that Color.parseColor rejects is printed and leaves the
                        // piece's previous textColor in place; the stroke colour below is handled
                        // the same way.
                        try {
                            textEntityForPiece.textColor = Color.parseColor(colorRGBA);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    textEntityForPiece.fontName = onePiece.getFont_name();
                    textEntityForPiece.ttfName = onePiece.getTtf_name();
                    textEntityForPiece.fontId = onePiece.getFont_id();
                    textEntityForPiece.isBold = onePiece.isIs_bold();
                    textEntityForPiece.showShadow = onePiece.isShow_shadow();
                    textEntityForPiece.mIsNeedShowPinyin = onePiece.isShow_pinyin();
                    textEntityForPiece.isVerticalText = onePiece.isIs_vertical();
                    textEntityForPiece.mDrawBg = onePiece.isShow_text_color_background();//是否显示文字底色
                    textEntityForPiece.textStrokeWidth = onePiece.getStroke_width();
                    if (!TextUtils.isEmpty(onePiece.getStroke_color())) {
                        String colorRGBA = RGBAToARGB(onePiece.getStroke_color());
                        try {
                            textEntityForPiece.textStrokeColor = Color.parseColor(colorRGBA);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (onePiece.isIs_vertical()) {
                        textEntityForPiece.verticalAlign = onePiece.getText_alignment();
                    } else {
                        textEntityForPiece.align = onePiece.getText_alignment();
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * 保存文字的预览图
     */
    private static Bitmap saveTextImage(TextEntity textEntity, MaterialBean materialBean, int templateWidth) {
        // Produces the transformed preview of a text bubble at template scale, or null when the
        // entity is null or has neither a background bitmap nor an editable piece. With a
        // background, the saved scale 0.3 on a 1080 px template and an entity width of 540 gives
        // 0.3 * 1080 / 540 = 0.6; without one, the first editable piece's content frame width is
        // the reference, and the check above guarantees that piece exists.
        if (textEntity == null) {
            return null;
        }
        if (textEntity.backgroundBitmap != null || (textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0)) {
            // do nothing
        } else {
            return null;
        }
        Bitmap previewTempBitmap = null;
        Bitmap previewBitmap = null;
        float scale;
        if (textEntity.backgroundBitmap == null) {
            scale = (materialBean.getScale() * templateWidth) / (textEntity.userOptEditableTextPieces.get(0).contentFrame.width());
        } else {
            scale = (materialBean.getScale() * templateWidth) / (textEntity.width);
        }
        float degree = materialBean.getRotate();
        boolean hasEmoji = false;
        // The emoji scan stops at the first piece whose default or user text contains one;
        // uneditable pieces are checked first and editable ones only if none was found.
        if (textEntity.userOptUneditableTextPieces != null) {

            for (TextEntity.InnerPiece textEntityForPiece : textEntity.userOptUneditableTextPieces) {
                boolean emojiHint = hasEmojiChar(textEntityForPiece.getDefaultShowText());

                boolean emojiUserText = hasEmojiChar(textEntityForPiece.text);

                hasEmoji = emojiHint || emojiUserText;
                if (hasEmoji) {
                    break;
                }
            }

        }
        if (!hasEmoji) {
            if (textEntity.userOptEditableTextPieces != null) {
                for (TextEntity.InnerPiece textEntityForPiece : textEntity.userOptEditableTextPieces) {
                    boolean emojiHint = hasEmojiChar(textEntityForPiece.getDefaultShowText());
                    boolean emojiUserText = hasEmojiChar(textEntityForPiece.text);
                    hasEmoji = emojiHint || emojiUserText;
                    if (hasEmoji) {
                        break;
                    }
                }
            }
        }


        Logger2.d("gwtest", "scale:" + scale);
        try {
            // With emoji, the text is drawn unscaled and the whole bitmap is resampled through the
            // matrix; otherwise saveTextDragImage draws straight onto a transformed canvas.
            // Out-of-memory and other errors are logged and the method returns null.
            if (hasEmoji) {
                previewBitmap = getPreviewImage(false, textEntity);
                if (previewBitmap == null) {
                    Logger2.d(TAG, "getPreviewImage Bitmap null return null");
                    return null;
                }
                Matrix m = new Matrix();
                m.postScale(scale, scale);
                m.postRotate(degree);
                previewTempBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), m, true);
            } else {
                previewTempBitmap = saveTextDragImage(scale, degree, textEntity);

            }
        } catch (OutOfMemoryError e) {
            Logger2.e(TAG, "内存已满");
            Logger2.logException(TAG, e);
        } catch (Exception e) {
            Logger2.e(TAG, "异常");
            Logger2.logException(TAG, e);
        }
        return previewTempBitmap;
    }

    private static Bitmap getPreviewImage(boolean bCanUseCache, TextEntity textEntity) {
        // Renders at the entity's natural size with no transform. Without a background, only the
        // first editable piece (or, when there is none, the first uneditable piece) is drawn into
        // a bitmap the size of its content frame, after that frame's origin is moved to 0,0 so the
        // text lands inside the bitmap; with a background, the whole entity is drawn at width by
        // height. Returns null for a null or empty entity and on errors.
        Bitmap previewBitmap = null;
        try {
            if (textEntity != null && (textEntity.backgroundBitmap != null || (textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) || (textEntity.userOptUneditableTextPieces != null && textEntity.userOptUneditableTextPieces.size() > 0))) {

                if (textEntity.backgroundBitmap == null) {
                    TextEntity.AreaTextEntity textEntityForPiece = null;

                    if (textEntity.userOptEditableTextPieces.size() > 0) {
                        textEntityForPiece = textEntity.userOptEditableTextPieces.get(0).copy();
                    } else {
                        textEntityForPiece = textEntity.userOptUneditableTextPieces.get(0).copy();
                    }

                    RectF rectF = textEntityForPiece.contentFrame;
                    rectF.offsetTo(0, 0);
                    previewBitmap = Bitmap.createBitmap((int) (rectF.width()), (int) (rectF.height()), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(previewBitmap);
                    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    if (textEntityForPiece.mIsNeedShowPinyin) {
                        StickerTextUtils.getInstance().drawPinyinPiece(canvas, textEntity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, textEntityForPiece);
                    } else {
                        StickerTextUtils.getInstance().drawTextPiece(canvas, textEntity, textEntityForPiece);
                    }
                } else {
                    previewBitmap = Bitmap.createBitmap((int) (textEntity.width), (int) (textEntity.height), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(previewBitmap);
                    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    StickerTextUtils.getInstance().draw(textEntity, canvas, (int) (textEntity.width), (int) (textEntity.height));
                }
            }
        } catch (OutOfMemoryError e) {
            Logger2.e(TAG, "内存已满");
            Logger2.logException(TAG, e);
        } catch (Exception e) {
            Logger2.e(TAG, "异常");
            Logger2.logException(TAG, e);
        }
        return previewBitmap;
    }

    private static boolean hasEmojiChar(String s) {
        // String.matches needs a whole-string match, hence the .* before and after each character
        // class; null or empty input gives false.
        return !TextUtils.isEmpty(s) &&
            (s.matches(".*[\uD83C\uDC00-\uD83C\uDFFF].*") ||
                s.matches(".*[\uD83D\uDC00-\uD83D\uDFFF].*") ||
                s.matches(".*[\u2600-\u27ff].*"));
    }

    /**
     * 支持拖动的文字海报预览图
     */
    private static Bitmap saveTextDragImage(float scale, float degree, TextEntity textEntity) {
        // Builds a preview whose size is the bounding box of the scaled and rotated source, then
        // draws into it through a canvas matrix that centres the content and scales and rotates it
        // about the preview centre. A 100x40 content frame at scale 2 and 90 degrees gives a
        // preview of about 80x200; the translate is (40 - 50, 100 - 20) = (-10, 80), which moves
        // the frame centre (50, 20) onto the preview centre (40, 100) before the scale and
        // rotation about that point.
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postRotate(degree);
        Bitmap preview = null;
        Bitmap background = textEntity.backgroundBitmap;
        if (background == null) {
            TextEntity.AreaTextEntity textEntityForPiece = textEntity.userOptEditableTextPieces.get(0).copy();
            RectF rectF = textEntityForPiece.contentFrame;
            rectF.offsetTo(0, 0);
            Bitmap bitmap = Bitmap.createBitmap((int) (rectF.width()), (int) (rectF.height()), Bitmap.Config.ARGB_8888);
            // The blank bitmap only sets the output size: createBitmap with the matrix returns a
            // bitmap covering the transformed bounds, which is then drawn on.
            preview = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

            Canvas canvas = new Canvas(preview);
            m.reset();
            m.postTranslate(((preview.getWidth()) / 2) - (bitmap.getWidth()) / 2f, ((preview.getHeight()) / 2) - (bitmap.getHeight()) / 2f);
            m.postScale(scale, scale, (preview.getWidth()) / 2, (preview.getHeight()) / 2);
            m.postRotate(degree, (preview.getWidth()) / 2, (preview.getHeight()) / 2);
            canvas.setMatrix(m);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // When the editable content is empty nothing is drawn, leaving a transparent preview
            // of the correct size.
            if (!textEntity.isEditableContentEmpty()) {
                if (textEntityForPiece.mIsNeedShowPinyin) {
                    StickerTextUtils.getInstance().drawPinyinPiece(canvas, textEntity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, textEntityForPiece);
                } else {
                    StickerTextUtils.getInstance().drawTextPiece(canvas, textEntity, textEntityForPiece);
                }
            }
        } else {
            // For a flipped entity the mirror is prepended so it acts on the source before scale
            // and rotation; only the background is mirrored, and the pieces drawn afterwards use a
            // matrix without the flip.
            if (textEntity.isUserOptHorizontalFlip) {
                m.preScale(-1F, 1F);
                m.preTranslate(textEntity.backgroundBitmap.getWidth(), 0);
            }
            background = Bitmap.createBitmap(textEntity.backgroundBitmap, 0, 0, textEntity.backgroundBitmap.getWidth(), textEntity.backgroundBitmap.getHeight(), m, true);
            // A Canvas can only draw into a mutable bitmap, so an immutable result of createBitmap
            // is copied.
            if (!background.isMutable()) {
                preview = background.copy(background.getConfig(), true);
            } else {
                preview = background;
            }
            Canvas canvas = new Canvas(preview);
            m.reset();
            m.postTranslate(((preview.getWidth()) / 2) - (textEntity.backgroundBitmap.getWidth()) / 2f, ((preview.getHeight()) / 2) - (textEntity.backgroundBitmap.getHeight()) / 2f);
            m.postScale(scale, scale, (preview.getWidth()) / 2, (preview.getHeight()) / 2);
            m.postRotate(degree, (preview.getWidth()) / 2, (preview.getHeight()) / 2);
            canvas.setMatrix(m);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            StickerTextUtils.getInstance().drawPieces(textEntity, canvas);
        }
        return preview;
    }

    public static synchronized Bitmap getBubbleBitmap(String processedPath, int width, int height) {
        // Draws every bubble from bubbleStartPos onward into a transparent width by height
        // overlay. Returns null when the path has no picker info or when no bubble produced a
        // bitmap, in which case the overlay is recycled. Stickers come from saveStickerImage
        // without baked-in alpha, so each bubble's alpha is applied by the paint here.
        PickerInfoBean pickerInfoBean = getPickerInfo(processedPath);
        if (pickerInfoBean == null) {
            return null;
        }
        Bitmap returnBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint rotateAndAlphaPaint = new Paint();
        rotateAndAlphaPaint.setAntiAlias(true);
        rotateAndAlphaPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        rotateAndAlphaPaint.setFilterBitmap(true);
        Canvas returnCanvas = new Canvas(returnBitmap);
        List<MaterialBean> bubbles = pickerInfoBean.getFormula_info().getBubble();
        boolean hasBubble = false;
        // Entries before bubbleStartPos are skipped; a start at or past the list size draws
        // nothing and leads to a null result.
        int startPos = pickerInfoBean.getBubbleStartPos();
        List<TextEntity> tempRegisteredEntities = new ArrayList<>();
        for (int i = startPos; i < bubbles.size(); i++) {
            MaterialBean oneBubble = bubbles.get(i);
            Bitmap bitmap = null;
            TextEntity oneEntity = null;
            if (oneBubble.getType() == 3) {
                oneEntity = initStickerEntity(oneBubble);
                if (isMaterialAvailable(oneEntity) && UpdateVersionDialogManager.checkVersionRange(oneEntity)) {
                    bitmap = saveStickerImage(oneEntity, oneBubble, width, false);
                }
            } else {
                oneEntity = initTextEntity(oneBubble);
                if (isMaterialAvailable(oneEntity) && UpdateVersionDialogManager.checkVersionRange(oneEntity)) {
                    bitmap = saveTextImage(oneEntity, oneBubble, width);
                }
            }
            if (oneEntity != null) {
                tempRegisteredEntities.add(oneEntity);
            }
            if (bitmap != null) {
                hasBubble = true;
                // 由中心点换算为左上角坐标
                float centerX = oneBubble.getCenter_x() * width - bitmap.getWidth() / 2;
                float centerY = oneBubble.getCenter_y() * height - bitmap.getHeight() / 2;
                rotateAndAlphaPaint.setAlpha((int) (oneBubble.getAlpha() * 255));
                returnCanvas.drawBitmap(bitmap, centerX, centerY, rotateAndAlphaPaint);
                // Each bubble bitmap is recycled right after it is drawn, since the overlay
                // already holds its pixels.
                bitmap.recycle();
            }
        }
        // Temp params are released only after all bubbles are drawn, and for every entity that was
        // built, including those whose material was not usable.
        for (TextEntity textEntity : tempRegisteredEntities) {
            textEntity.recycleUserOptTempParams();
        }
        if (hasBubble) {
            return returnBitmap;
        } else {
            returnBitmap.recycle();
            return null;
        }
    }

    /**
     * 用遮罩图抠除贴纸的对应部分
     */
    private static synchronized Bitmap getComposeSticker(Bitmap sticker, Bitmap mask) {
        // An immutable sticker is copied first so the mask can be applied without altering the
        // entity's background bitmap; a mutable one is modified in place. DST_OUT erases sticker
        // pixels wherever the mask is opaque, and the mask is drawn unscaled at 0,0, so it lines
        // up with the sticker only when both have the same pixel size.
        if (BitmapUtils.isValid(sticker) && !sticker.isMutable()) {
            sticker = sticker.copy(sticker.getConfig(), true);
        }
        if (BitmapUtils.isValid(mask)) {
            Paint maskPaint = new Paint();
            maskPaint.setAntiAlias(true);
            maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            maskPaint.setFilterBitmap(true);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            new Canvas(sticker).drawBitmap(mask, 0, 0, maskPaint);
        }
        return sticker;
    }


    private static Bitmap addBubble(String processedPath, Bitmap bitmap, boolean needRemoveInvalid, boolean recycleEntities, boolean freeStyle) {
        // Composites each bubble from bubbleStartPos directly into the passed bitmap, whose width
        // serves as the template width, and returns that same bitmap; returns null when the path
        // has no picker info. Bubbles whose material is missing or outside the version range are
        // collected and, with needRemoveInvalid, removed from the stored list; a usable bubble
        // that renders to null stays in the list.
        PickerInfoBean pickerInfoBean = getPickerInfo(processedPath);
        if (pickerInfoBean == null) {
            return null;
        }
        List<MaterialBean> bubbles = pickerInfoBean.getFormula_info().getBubble();
        List<MaterialBean> unUsefulStickers = new ArrayList<>();
        int startPos = pickerInfoBean.getBubbleStartPos();
        List<TextEntity> tempRegisteredEntities = new ArrayList<>();
        for (int i = startPos; i < bubbles.size(); i++) {
            MaterialBean oneBubble = bubbles.get(i);
            Bitmap bubbleBitmap = null;
            boolean canUseNewSticker = false;
            TextEntity oneEntity = null;
            if (oneBubble.getType() == 3) {
                oneEntity = initStickerEntity(oneBubble);
                if (isMaterialAvailable(oneEntity) && UpdateVersionDialogManager.checkVersionRange(oneEntity)) {
                    bubbleBitmap = saveStickerImage(oneEntity, oneBubble, bitmap.getWidth(), true);//bitmap.getWidth()为模板宽度
                } else {
                    canUseNewSticker = true;
                }
            } else {
                oneEntity = initTextEntity(oneBubble);
                // freeStyle clears the saved text of pieces whose contentType is non-zero; the
                // entity was already filled from the bean above, so this render still uses the old
                // text and only later rebuilds from the bean see the cleared value.
                if (oneEntity != null && freeStyle) {
                    int pieceIndex = 0;
                    for (TextEntity.AreaTextEntity textEntityForPieces : oneEntity.userOptEditableTextPieces) {
                        if (textEntityForPieces.contentType != 0 && pieceIndex < oneBubble.getText_pieces().size()) {
                            oneBubble.getText_pieces().get(pieceIndex).setText(null);
                        }
                        pieceIndex++;
                    }
                }
                if (isMaterialAvailable(oneEntity) && UpdateVersionDialogManager.checkVersionRange(oneEntity)) {
                    bubbleBitmap = saveTextImage(oneEntity, oneBubble, bitmap.getWidth());
                } else {
                    canUseNewSticker = true;
                }
            }
            if (oneEntity != null) {
                tempRegisteredEntities.add(oneEntity);
            }
            if (bubbleBitmap != null) {
                // Bubble centres are fractions of the template size converted to pixels here, so
                // 0.25 on a 2000 px wide bitmap gives x = 500.
                MteDrawTextProcessor.drawTextWithMultiply(bitmap, bubbleBitmap, (int) (oneBubble.getCenter_x() * bitmap.getWidth()), (int) (oneBubble.getCenter_y() * bitmap.getHeight()),
                    1.0f, 0.0f
                );
                bubbleBitmap.recycle();
            } else if (canUseNewSticker) {
                unUsefulStickers.add(oneBubble);
            }
        }
        // With recycleEntities false, the temp params of the entities built here are not released.
        if (recycleEntities) {
            for (TextEntity textEntity : tempRegisteredEntities) {
                textEntity.recycleUserOptTempParams();
            }
        }
        if (needRemoveInvalid) {
            bubbles.removeAll(unUsefulStickers);
        }
        return bitmap;
    }

    /**
     * Recycles and nulls every bubble's mask; a null bean is ignored, and nulling the field means
     * a repeated call or a later fillMaterialBean finds no mask to recycle again.
     */
    public static void recycleMaskBitmap(PickerInfoBean pickerInfoBean) {
        if (pickerInfoBean != null) {
            List<MaterialBean> bubbles = pickerInfoBean.getFormula_info().getBubble();
            for (MaterialBean oneBubble : bubbles) {
                if (oneBubble.getMaskBitmap() != null) {
                    oneBubble.getMaskBitmap().recycle();
                    oneBubble.setMaskBitmap(null);
                }
            }
        }
    }

    /**
     * 重新处理所选择照片及对应的处理后照片
     */
    public static void refreshPickerProcessed(PhotoInfoBean mPhotoInfoBean, int saveType, boolean needRemoveInvalid, boolean recycleEntities, boolean freeStyle, boolean needSave) {
        // Reloads the processed photo, draws the stored bubbles onto it and writes the result as a
        // JPEG at quality 100, recording the new file in pickerProcessPath only when saving
        // succeeds. Returns early when there is no processed path or the image cannot be loaded.
        // Bubbles are looked up under srcPath, not under processedPath.
        if (TextUtils.isEmpty(mPhotoInfoBean.processedPath)) { // 没有处理后的文件
            return;
        }
        int maxSize = PhotoSizeConfig.getPictureSize();
        int[] size = BitmapUtil.getImageSizeWithExif(mPhotoInfoBean.processedPath);
        if (size != null) {
            // The load size is the configured picture size capped at the image's longest side: a
            // 3000x2000 image with a 4096 configuration loads at 3000. When the size cannot be
            // read, the configured size is used.
            maxSize = Math.min(maxSize, Math.max(size[0], size[1]));
        }
        QualityCache mCache = new QualityCache(maxSize, maxSize, mPhotoInfoBean.processedPath);
        // The decode size is the cache's maxSize(), not the maxSize computed above.
        int picSize = mCache.maxSize();
        Bitmap displayBitmap = MteImageLoader.loadImageFromFileToBitmap(mPhotoInfoBean.processedPath, picSize, true, true);
        if (!BitmapUtils.isValid(displayBitmap)) {
            return;
        }
        String processedPath = mPhotoInfoBean.pickerProcessPath;
        String pngSavePath = null;
        // saveType 5 selects the publish temp file name; every other value selects the plain one.
        if (saveType == 5) {
            pngSavePath = "_mtxx_picker_processed_publish_tmp.jpg";
        } else {
            pngSavePath = "_mtxx_picker_processed_tmp.jpg";
        }
        // An existing path containing either temp name keeps its prefix:
        // "dir/123_mtxx_picker_processed_tmp.jpg" with saveType 5 becomes "dir/123" followed by
        // the publish name. A null path, any other path, or a match at index 0 gets a fresh
        // timestamped name in the temp directory.
        if (processedPath != null) {
            int pos = processedPath.indexOf("_mtxx_picker_processed_tmp.jpg");
            if (pos > 0) {
                pngSavePath = processedPath.substring(0, pos) + pngSavePath;
            } else if ((pos = processedPath.indexOf("_mtxx_picker_processed_publish_tmp.jpg")) > 0) {
                pngSavePath = processedPath.substring(0, pos) + pngSavePath;
            } else {
                pngSavePath = StoragePaths.getPicTempDir() + "/" + System.currentTimeMillis() + "_" + pngSavePath;
            }
        } else {
            pngSavePath = StoragePaths.getPicTempDir() + "/" + System.currentTimeMillis() + "_" + pngSavePath;
        }
        // The loaded bitmap may be immutable, so a mutable copy is made before addBubble
        // composites into it in place.
        if (!displayBitmap.isMutable()) {
            displayBitmap = displayBitmap.copy(displayBitmap.getConfig(), true);
        }

        displayBitmap = addBubble(mPhotoInfoBean.srcPath, displayBitmap, needRemoveInvalid, recycleEntities, freeStyle);
        if (MteImageLoader.saveImageToDisk(displayBitmap, pngSavePath, 100, com.renvozo.core.imageloader.ImageInfo.ImageFormat.JPEG)) {
            mPhotoInfoBean.pickerProcessPath = pngSavePath;
        }
    }

    /**
     * 保存文字的贴纸图，用于预览
     */
    private static Bitmap saveStickerImage(TextEntity textEntity, MaterialBean materialBean, int templateWidth, boolean recycleBitmap) {
        // Returns a sticker bubble scaled, rotated and optionally mirrored for the template, or
        // null when the entity or its background is invalid or the transform throws. The mask is
        // applied before the transform, so it is in the sticker's own pixel space. Bean scale 0.25
        // on a 1080 px template with a 540 px sticker gives 0.25 * 1080 / 540 = 0.5, so the output
        // is about 270 px wide before rotation.
        Bitmap transformed = null, withAlpha = null;
        if (textEntity != null && BitmapUtils.isValid(textEntity.backgroundBitmap)) {
            Matrix m = new Matrix();
            int width = textEntity.backgroundBitmap.getWidth();
            int height = textEntity.backgroundBitmap.getHeight();

            float scale = materialBean.getScale() * templateWidth / width;
            m.postScale(scale, scale);

            m.postRotate(materialBean.getRotate());
            // Prepending the mirror makes it act on the source pixels before the scale and
            // rotation that were already posted.
            if (textEntity.isUserOptHorizontalFlip) {
                m.preScale(-1F, 1F);
                m.preTranslate(width, 0);
            }
            Bitmap bitmap = getComposeSticker(textEntity.backgroundBitmap, materialBean.getMaskBitmap());
            if (!BitmapUtils.isValid(bitmap)) {
                return null;
            }
            try {
                transformed = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
            } catch (Exception e) {
                return null;
            }
            transformed.setHasAlpha(true);
            // With recycleBitmap true, the bean's alpha is baked into a copy: SRC mode replaces
            // the copy's pixels with the transformed pixels at paint alpha, and the intermediate
            // is recycled. With false, the plain transform is returned and the caller applies
            // alpha, as getBubbleBitmap does.
            if (recycleBitmap) {
                withAlpha = transformed.copy(transformed.getConfig(), true);

                Paint rotateAndAlphaPaint = new Paint();
                rotateAndAlphaPaint.setAntiAlias(true);
                rotateAndAlphaPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                rotateAndAlphaPaint.setFilterBitmap(true);
                rotateAndAlphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                Canvas tempCanvas = new Canvas(withAlpha);
                rotateAndAlphaPaint.setAlpha((int) (materialBean.getAlpha() * 255));
                tempCanvas.drawBitmap(transformed, 0, 0, rotateAndAlphaPaint);
                transformed.recycle();
                return withAlpha;
            } else {
                return transformed;
            }
        }
        return null;
    }

    // 移除自由贴纸及超出个数的贴纸和文字，并还原字体名
    public static void arrangeSticker(String processedPath) {
        // Walks the bubble list from the end, so for each type the 20 entries nearest the end are
        // kept and earlier ones past that count are removed; with 25 stickers, the five earliest
        // go. Entries of subcategory 10127777L are always removed and are not counted. Every other
        // entry gets its font names restored from real_font_name, which turns unloadable fonts
        // into "SystemFont". If neither bubbles nor filters remain, the whole entry is removed
        // from the map.
        PickerInfoBean pickerInfoBean = getPickerInfo(processedPath);
        if (pickerInfoBean != null) {
            List<MaterialBean> removeSticker = new ArrayList<>();  // 待移除的自由贴纸和超出个数的素材
            FormulaInfoBean formulaInfoBean = pickerInfoBean.getFormula_info();
            int stickerNumber = 0;
            int textNumber = 0;
            for (int i = formulaInfoBean.getBubble().size() - 1; i >= 0; i--) {
                MaterialBean tempMaterialBean = formulaInfoBean.getBubble().get(i);
                if (tempMaterialBean.getSubcategory_id() == 10127777L) {//自由贴纸样式
                    removeSticker.add(tempMaterialBean);
                } else {
                    if (tempMaterialBean.getType() == 3) { //贴纸个数超过20个
                        stickerNumber++;
                        if (stickerNumber > 20) {
                            removeSticker.add(tempMaterialBean);
                        }
                    } else if (tempMaterialBean.getType() == 2) { //文字个数超过20个
                        textNumber++;
                        if (textNumber > 20) {
                            removeSticker.add(tempMaterialBean);
                        }
                    }
                    for (TextPiece pieces : tempMaterialBean.getText_pieces()) {
                        pieces.setFont_name(pieces.getReal_font_name());
                    }
                }
            }
            // Removal happens after the loop so the backward index stays valid while iterating.
            formulaInfoBean.getBubble().removeAll(removeSticker);
            if (formulaInfoBean.getBubble().size() == 0 && formulaInfoBean.getFilter().size() == 0) {
                PickerHelper.removePickerInfo(processedPath);
            }
        }
    }

    /**
     * Moves the colour bytes forward and replaces the alpha byte with textAlpha scaled from 0..100
     * to 0..255: "#ff112233" with textAlpha 50 gives 0.5 * 255 = 127 = 7f, so the result is
     * "#1122337f". Strings that are not exactly 9 characters long come back unchanged.
     */
    private static String ARGBToRGBA(String argbString, int textAlpha) { // #AARRGGBB 转为 #RRGGBBAA，透明度取自 textAlpha
        if (argbString.length() == 9) {
            String alphaString = String.format("%02x", (int) ((textAlpha / 100f) * 255));
            alphaString = argbString.substring(0, 1) + argbString.substring(3, 9) + alphaString;
            return alphaString;
        }
        return argbString;
    }

    /**
     * Moves the last two hex digits to the front: "#1122337f" becomes "#7f112233", the order
     * Color.parseColor reads; other lengths are returned as they are.
     */
    private static String RGBAToARGB(String rgbaString) { // #RRGGBBAA 转为 #AARRGGBB
        if (rgbaString.length() == 9) {
            rgbaString = rgbaString.substring(0, 1) + rgbaString.substring(7, 9) + rgbaString.substring(1, 7);
            return rgbaString;
        }
        return rgbaString;
    }

    /**
     * Follows the same setup as initTextEntity with three differences: the special subcategory is
     * resolved through the cutout helper instead of the material query, the default text goes on
     * editableTextPieces rather than on the user copies, and StickerTextUtils.applyTextEntity is
     * not called. Returns null when no entity is found.
     */
    private static TextEntity initStickerEntity(MaterialBean tempTextMaterialBean) {
        TextEntity textEntity = null;
        if (tempTextMaterialBean.getSubcategory_id() == 10127777L) {
            textEntity = CustomizedStickerHelper.createCutoutHelper().findEntity(tempTextMaterialBean.getMaterial_id());// 自由贴纸对象特殊处理
        } else {
            textEntity = (TextEntity) MaterialDataControl.queryMaterialEntity(Category.getCategory(tempTextMaterialBean.getCategory_id()),
                tempTextMaterialBean.getMaterial_id());
        }
        if (textEntity == null) {
            return null;
        }
        textEntity.initExtraParamsIfNeed();
        if (textEntity.backgroundImagePath == null && textEntity.editableTextPieces != null && textEntity.editableTextPieces.size() > 0) {
            textEntity.editableTextPieces.get(0).defaultText = DEFAULT_INPUT_TEXT;
        }
        textEntity.resetUserOptTempParams();
        fillTextEntity(textEntity, null, tempTextMaterialBean, 0);
        return textEntity;
    }

    private static boolean isWhite(int color) {
        // Only the RGB bytes are compared and alpha is ignored, so 0x80ffffff counts as white and
        // 0xfffefefe does not.
        float red = (color & 0x00ff0000) >> 16;
        float green = (color & 0x0000ff00) >> 8;
        float blue = (color & 0x000000ff);
        if (red == 255 && green == 255 && blue == 255) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 缓存滤镜效果到海报信息中
     */
    public static void saveFilter(String processedPath, CameraSticker cameraSticker) {
        // Stores the given filter as the path's only filter, first creating and registering an
        // empty picker entry if none exists. A null sticker, material id 2007601000L, support
        // scope 1 and unavailable materials are ignored, leaving any previously saved filter
        // untouched.
        PickerInfoBean mCurPickerInfo = getPickerInfo(processedPath);
        if (cameraSticker != null && (cameraSticker.getMaterialId() != 2007601000L && cameraSticker.getSupportScope() != 1 && isMaterialAvailable(cameraSticker))) {
            if (mCurPickerInfo == null) { // 如果之前没有应用过效果
                mCurPickerInfo = new PickerInfoBean();
                mCurPickerInfo.setFormula_info(new FormulaInfoBean());
                PickerHelper.setPickerInfo(processedPath, mCurPickerInfo); // 更新缓存
            }
            // Clearing first keeps the list to a single filter, which is the only one
            // fillPhotoInfoBean reads.
            mCurPickerInfo.getFormula_info().getFilter().clear();
            FilterBean oneFilter = new FilterBean();
            oneFilter.setType(1);
            oneFilter.setMaterial_id(cameraSticker.getMaterialId());
            oneFilter.setCategory_id(cameraSticker.getCategoryId());
            oneFilter.setSubcategory_id(cameraSticker.getSubCategoryId());
            oneFilter.setFilter_alpha(cameraSticker.getFilterAlpha());
            oneFilter.setRandom_index(cameraSticker.getInnerARIndex());
            oneFilter.setBeauty_value(cameraSticker.getBeautyAlpha());
            mCurPickerInfo.getFormula_info().getFilter().add(oneFilter);
        }
    }
}

/*
 * Models a downloadable text sticker: a background bitmap plus image, uneditable-text and
 * editable-text pieces inherited from StickerEntity. Each piece list is kept twice, as the
 * template list and as a transient userOpt working copy. initExtraParamsIfNeed loads the material
 * once it is downloaded and then calls resetUserOptTempParams, which loads the background through
 * BitmapCache, fills the source size and copies the template pieces into the userOpt lists through
 * ParcelUtils. The isXxx checks inspect the working copies, setUserPreFieldsToDefault writes them
 * back into the template fields, and recycleUserOptTempParams or releaseReferenceUserOptTempParams
 * empty them again, while clone() and AreaTextEntity.copy() duplicate this state.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.app.Application;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.pug.core.PugLog;
import app.bitmap.BitmapUtil;
import app.xml.BitmapCache;
import app.xml.ParcelUtils;
import app.xml.WeatherFormatter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述：网络文字数据类
 */
@EssenceEvaluable(dimensions = "content")
public class TextEntity extends StickerEntity {
    private static final String TAG = "TextEntity";

    //无文字
    public static final long ID_OF_WATERMARK_NONE = 2004100000L;

    //无文字
    public static final long ID_OF_CAMERA_TEXT_BUBBLE_NONE = 2006000000L;

    //无文字
    public static final long ID_OF_TEXT_ENTITY_NONE = 10139000L;

    public static final Parcelable.Creator<TextEntity> CREATOR = new Parcelable.Creator<TextEntity>() {
        @Override
        public TextEntity createFromParcel(Parcel source) {
            return new TextEntity(source);
        }

        @Override
        public TextEntity[] newArray(int size) {
            return new TextEntity[size];
        }
    };

    /**背景图*/
    @FieldDimensions(dimensions = "content")
    public transient Bitmap backgroundBitmap;

    /**背景图尺寸*/
    @FieldDimensions(dimensions = "content")
    public transient float width;
    /**
     * Width and height are set from the bitmap by initBackgroundImage, and resetUserOptTempParams
     * uses them to fill srcWidth and srcHeight when those are below 1.
     */
    @FieldDimensions(dimensions = "content")
    public transient float height;

    /** 是否允许修改图片颜色(默认关闭)，颜色值见{@link #getImageColor()}
     */
    public boolean modifyImageColorEnable = false;

    /**
     * Only stored and returned here; when modifyImageColorEnable is true, clone() gives the copy
     * its own mutable bitmap.
     */
    private int imageColor = 0;

    /*记录(仅保留)界面上用户的操作*/
    public boolean isUserOptHorizontalFlip = false;//{@link StickerEntity.isHorizontalFlip}
    /**
     * resetUserOptTempParams copies isHorizontalFlip and showPinyin into these two flags, and
     * setUserPreFieldsToDefault copies them back.
     */
    public boolean isUserOptShowPinyin = false;

    /**
     * Working copies of imagePieces, uneditableTextPieces and editableTextPieces, null until first
     * filled and afterwards cleared and refilled in place rather than replaced.
     */
    public transient List<AreaStickerEntity> userOptImagePieces = null;
    public transient List<AreaTextEntity> userOptUneditableTextPieces = null;
    public transient List<AreaTextEntity> userOptEditableTextPieces = null;

    public TextEntity() {
        super();
    }

    /**
     * Builds an entry already marked as downloaded with status 2 and progress 100, the status
     * initExtraParamsIfNeed requires before it loads an online entity.
     */
    public TextEntity(long materialId, long subCategoryId, String backgroundImagePath, String thumbnailPath, long downloadedTime) {
        setMaterialId(materialId);
        setSubCategoryId(subCategoryId);
        this.backgroundImagePath = backgroundImagePath;
        this.thumbnailPath = thumbnailPath;
        setDownloadedTime(downloadedTime);
        setDownloadStatus(2);
        setDownloadProgress(100);
    }

    /**
     * Field initializers of this class run after super(source) returns, so the userOpt lists are
     * null and the flags false when this finishes.
     */
    protected TextEntity(Parcel source) {
        super(source);
    }

    /**
     * 初始化可编辑的textImage 数据
     */
    private void initTextArea() {

        // 不可编辑的文本区域
        if (userOptUneditableTextPieces == null) {
            // Reuses the existing list object when there is one, clearing it first so the copy
            // below does not append to old pieces.
            userOptUneditableTextPieces = new ArrayList<>();
        } else {
            userOptUneditableTextPieces.clear();
        }
        ParcelUtils.copyParcelableList(uneditableTextPieces, userOptUneditableTextPieces, AreaTextEntity.CREATOR);

        if (userOptEditableTextPieces == null) {
            userOptEditableTextPieces = new ArrayList<>();
        } else {
            userOptEditableTextPieces.clear();
        }
        ParcelUtils.copyParcelableList(editableTextPieces, userOptEditableTextPieces, AreaTextEntity.CREATOR);
        // Logged in the same format as in clone() and the cleanup methods, so the identity hash
        // shows which list instance each step touched and on which thread.
        PugLog.recordLevel2Format(TAG, "initTextArea, %d, at thread %d", System.identityHashCode(userOptEditableTextPieces), Thread.currentThread().getId());
    }

    @Override
    public Object clone() {
        // The clone gets three new lists instead of sharing this object's lists, each filled from
        // this object's userOpt copies rather than from the templates.
        TextEntity textEntity = (TextEntity) super.clone();
        textEntity.userOptImagePieces = new ArrayList<>();
        textEntity.userOptEditableTextPieces = new ArrayList<>();
        textEntity.userOptUneditableTextPieces = new ArrayList<>();
        ParcelUtils.copyParcelableList(userOptImagePieces, textEntity.userOptImagePieces, AreaStickerEntity.CREATOR);

        //允许修改图片颜色时，背景图会被修改，所以需要深拷贝一个bitmap.
        if (modifyImageColorEnable && backgroundBitmap != null) {
            Bitmap toBeCopyBitmap = backgroundBitmap;
            // Without modifyImageColorEnable, the bitmap field keeps whatever super.clone() left
            // in it.
            textEntity.backgroundBitmap = toBeCopyBitmap.copy(toBeCopyBitmap.getConfig(), true);
        }

        ParcelUtils.copyParcelableList(userOptEditableTextPieces, textEntity.userOptEditableTextPieces, AreaTextEntity.CREATOR);
        PugLog.recordLevel2Format(TAG, "clone, %d, at thread %d", System.identityHashCode(textEntity.userOptEditableTextPieces), Thread.currentThread().getId());
        ParcelUtils.copyParcelableList(userOptUneditableTextPieces, textEntity.userOptUneditableTextPieces, AreaTextEntity.CREATOR);

        return textEntity;
    }

    /**
     * 将上一次用户保存的文字偏好录入到本实例中
     * @param lastTextEntityFromPature 上一次存储的文字实例
     */
    public void copyUserOptPrefFieldsFrom(TextEntity lastTextEntityFromPature) {
        // Nothing is copied when the previous entity is null or has a different resID.
        if (lastTextEntityFromPature == null || (resID != lastTextEntityFromPature.resID)) {
            return;
        }

        this.isUserOptShowPinyin = lastTextEntityFromPature.isUserOptShowPinyin;
        this.isUserOptHorizontalFlip = lastTextEntityFromPature.isUserOptHorizontalFlip;

        // Piece preferences are copied index by index only when both lists exist and the old list
        // is at least as long: 2 current pieces with 3 old ones copy indices 0 and 1, while 3
        // current with 2 old copy none.
        if (this.userOptEditableTextPieces == null
                || lastTextEntityFromPature.userOptEditableTextPieces == null
                || (lastTextEntityFromPature.userOptEditableTextPieces.size() < this.userOptEditableTextPieces.size())) {

            // do nothing
        } else {

            for (int i = 0; i < this.userOptEditableTextPieces.size(); i++) {
                AreaTextEntity piece = this.userOptEditableTextPieces.get(i);
                AreaTextEntity lastPiece = lastTextEntityFromPature.userOptEditableTextPieces.get(i);

                piece.copyUserPrefFieldsFrom(lastPiece);
            }
        }
    }

    public int getFirstUneditableTextType() {
        // Returns the first uneditable piece's contentType; with no such pieces, the
        // watermark-none id gives -1 and any other id gives 0.
        if (uneditableTextPieces != null && uneditableTextPieces.size() > 0) {
            return uneditableTextPieces.get(0).contentType;
        } else if (getMaterialId() == ID_OF_WATERMARK_NONE) {
            return -1;
        } else {
            return 0;
        }
    }

    public int getImageColor() {
        return imageColor;
    }

    public boolean getLogin() {
        // True only for a threshold of exactly 1.
        return getThreshold() == 1;
    }


    /**
     * 初始化背景图相关参数
     */
    public boolean initBackgroundImage() {
        // 初始化背景图
        if (backgroundImagePath != null) {
            // With no backgroundImagePath the method returns true and leaves width and height
            // untouched; a held bitmap that is not recycled is reused, otherwise the cache is
            // tried first.
            if (backgroundBitmap == null || backgroundBitmap.isRecycled()) {

                backgroundBitmap = BitmapCache.getInstance().getBitmap(backgroundImagePath);
                if (backgroundBitmap == null || backgroundBitmap.isRecycled()) {
                    // A missing or recycled cache entry is dropped before decoding, so the stale
                    // bitmap is not handed out again.
                    BitmapCache.getInstance().removeBitmap(backgroundImagePath);
                    try {
                        // Online materials decode from the file path, built-in ones from the app
                        // assets under the same path; any failure is caught and printed.
                        if (isOnline()) {
                            backgroundBitmap = BitmapFactory.decodeFile(backgroundImagePath);
                        } else {
                            final Application application = BaseApplication.getApplication();
                            final AssetManager assetManager = application.getAssets();

                            try (InputStream inputStream = assetManager.open(backgroundImagePath)) {
                                backgroundBitmap = BitmapFactory.decodeStream(inputStream);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Only a bitmap that BitmapUtil.isValid accepts is put into the cache.
                    if (BitmapUtil.isValid(backgroundBitmap)) {
                        BitmapCache.getInstance().putBitmap(backgroundBitmap, backgroundImagePath);
                    }
                }
                // Returns false when no bitmap could be obtained, and width and height are then
                // not updated.
                if (backgroundBitmap == null) {
                    return false;
                }
            }
            width = (float) backgroundBitmap.getWidth();
            height = (float) backgroundBitmap.getHeight();
        }

        return true;
    }

    /**
     * @return 初始化是否成功
     */
    @Override
    public boolean initExtraFieldsIfNeed() {
        // Delegates so both entry points share the same once-only initialization.
        return initExtraParamsIfNeed();
    }


    @Override
    public boolean initExtraParamsIfNeed() {
        // isExtraMaterialParamInit short-circuits repeat calls, and an online material whose
        // download status is not 2 is refused before the parent runs.
        if (isExtraMaterialParamInit) {
            return true;
        } else {
            if (isOnline() && getDownloadStatus() != 2) {
                return false;
            }
        }
        boolean isInited = super.initExtraParamsIfNeed();
        if (!isInited) {
            return false;
        }
        // Builds the working copies only after the parent reports success.
        resetUserOptTempParams();
        return true;
    }


    /**
     * 初始化图片贴纸片段及其资源图
     */
    public void initExtraSticker() {
        if (userOptImagePieces == null) {
            userOptImagePieces = new ArrayList<>();
        } else {
            userOptImagePieces.clear();
        }
        // With imagePieces null the working list stays empty.
        if (imagePieces != null) {
            ParcelUtils.copyParcelableList(imagePieces, userOptImagePieces, AreaStickerEntity.CREATOR);
            for (AreaStickerEntity imageEntity : userOptImagePieces) {
                // Pieces with contentType 1 take a weather icon chosen by weatherIconColor; other
                // pieces load imagePath, from the file system when online and from the assets
                // otherwise, and only the asset branch catches errors.
                if (imageEntity.contentType == 1) {
                    imageEntity.stickerBitmap = WeatherFormatter.getInstance().getWeatherIcon(imageEntity.weatherIconColor);
                } else if (!TextUtils.isEmpty(imageEntity.imagePath)) {

                    if (isOnline()) {
                        imageEntity.stickerBitmap = BitmapFactory.decodeFile(imageEntity.imagePath);
                    } else {

                        final Application application = BaseApplication.getApplication();
                        final AssetManager assetManager = application.getAssets();

                        try (InputStream inputStream = assetManager.open(imageEntity.imagePath)) {
                            imageEntity.stickerBitmap = BitmapFactory.decodeStream(inputStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * @return 可编辑文字片段的内容是否都为空白<br/>≠isEditableContentEmpty
     */
    @Override
    public boolean isAllTextContentDefault() {
        if (userOptEditableTextPieces != null) {
            for (InnerPiece textPiece : userOptEditableTextPieces) {
                // Null pieces and text that is null or whitespace-only count as blank, so text "
                // " still returns true here while isEditableContentEmpty returns false for it.
                if (textPiece == null || "".equals((textPiece.text == null ? "" : textPiece.text).trim())) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * @return 可编辑文字片段中是否有内容与默认值不同
     */
    public boolean isContentChange() {
        // A null list, or one holding only null pieces, reports no change.
        if (userOptEditableTextPieces == null) return false;
        for (AreaTextEntity textPiece : userOptEditableTextPieces) {
            if (textPiece == null){
                continue;
            }
            // A null text or font falls back to the piece's default before comparing, so an
            // untouched piece compares equal; any difference in text, font, bold, shadow, alpha or
            // colour returns true at once.
            String text = (textPiece.text == null) ? textPiece.defaultText : textPiece.text;
            String fontName = (textPiece.fontName == null) ? textPiece.DEFAULT_FONT_NAME : textPiece.fontName;
            int textColor = textPiece.textColor;
            int textAlpha = textPiece.textAlpha;
            boolean bold = textPiece.isBold;
            boolean shadow = textPiece.showShadow;
            if (!((text == null || text.equals(textPiece.defaultText))
                    && (fontName == null || fontName.equals(textPiece.DEFAULT_FONT_NAME))
                    && bold == textPiece.DEFAULT_IS_BOLD
                    && shadow == textPiece.DEFAULT_SHOW_SHADOW
                    && textAlpha == textPiece.DEFAULT_TEXT_ALPHA
                    && textColor == textPiece.DEFAULT_TEXT_COLOR)) {
                return true;
            }
        }
        return false;
    }

    /***
     * @return 可编辑文字片段的内容是否都为空<br/>≠isAllTextContentDefault
     */
    @Override
    public boolean isEditableContentEmpty() {

        if (userOptEditableTextPieces != null) {
            for (InnerPiece textPiece : userOptEditableTextPieces) {
                // TextUtils.isEmpty treats only null and zero length as empty, so whitespace
                // counts as content here.
                if (textPiece != null && !TextUtils.isEmpty(textPiece.text)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isFullyInitialized() {
        // Tied to the same flag that lets initExtraParamsIfNeed return early.
        return isExtraMaterialParamInit;
    }

    public void recycleUserOptTempParams() {
        // Drops the cache entry under backgroundImagePath and always nulls the field, even if
        // removal throws; the path itself and isUserOptShowPinyin are kept.
        try {
            if (backgroundBitmap != null) {
                BitmapCache.getInstance().removeBitmap(backgroundImagePath);
            }
        } catch (Exception ignore) {
        } finally {
            backgroundBitmap = null;
        }

        isUserOptHorizontalFlip = false;
        // Lists are cleared in place rather than set to null, so a later resetUserOptTempParams
        // refills the same objects.
        if (userOptImagePieces != null) {
            userOptImagePieces.clear();
        }
        if (userOptUneditableTextPieces != null) {
            userOptUneditableTextPieces.clear();
        }
        if (userOptEditableTextPieces != null) {
            userOptEditableTextPieces.clear();
            PugLog.recordLevel2Format(TAG, "recycleUserOptTempParams, %d, at thread %d", System.identityHashCode(userOptEditableTextPieces), Thread.currentThread().getId());
        }
    }

    /*
    释放持有的用户操作临时参数引用
     */
    public void releaseReferenceUserOptTempParams() {
        // Unlike recycleUserOptTempParams, this forgets the path but leaves backgroundBitmap and
        // its cache entry as they are.
        backgroundImagePath = null;
        isUserOptHorizontalFlip = false;
        if (userOptImagePieces != null) {
            userOptImagePieces.clear();
        }
        if (userOptUneditableTextPieces != null) {
            userOptUneditableTextPieces.clear();
        }
        if (userOptEditableTextPieces != null) {
            userOptEditableTextPieces.clear();
            PugLog.recordLevel2Format(TAG, "releaseReferenceUserOptTempParams, %d, at thread %d", System.identityHashCode(userOptEditableTextPieces), Thread.currentThread().getId());
        }
    }

    public void resetUserOptTempParams() {
        // Order matters: the background must load before srcWidth and srcHeight are filled from
        // its size, e.g. srcWidth 0 and a 320-pixel-wide bitmap give srcWidth 320. The result of
        // initBackgroundImage is not checked, so the piece copies run even if it fails.
        this.isUserOptHorizontalFlip = this.isHorizontalFlip;
        this.isUserOptShowPinyin = this.showPinyin;
        initBackgroundImage();

        if (srcWidth < 1 && width > 0) {
            srcWidth = (int) width;
        }

        if (srcHeight < 1 && height > 0) {
            srcHeight = (int) height;
        }

        initTextArea();

        initExtraSticker();
    }

    public void setImageColor(int imageColor) {
        this.imageColor = imageColor;
    }

    @Override
    public void setUserPreFieldsToDefault() {
        super.setUserPreFieldsToDefault();
        // Writes the working values back into the template fields: the flip, the pinyin flag and
        // the editable pieces, which are copied with InnerPiece.CREATOR.
        isHorizontalFlip = isUserOptHorizontalFlip;
        showPinyin = isUserOptShowPinyin;

        ParcelUtils.copyParcelableList(userOptEditableTextPieces, editableTextPieces, InnerPiece.CREATOR);
    }

    /**
     * Text area that adds drawing state such as paints, wrapped lines, line height and baseline to
     * InnerPiece; of these, only the pinyin flag, line height and baseline go into the parcel.
     */
    public static class AreaTextEntity extends InnerPiece {
        public Paint mBgPaint;
        /**
         * 文字画笔
         */
        public TextPaint mTextPaint;
        /**
         * 文字最大行数
         */
        public int mMaxTextLine;

        public boolean mIsNeedShowPinyin = false;


        public static final Parcelable.Creator<AreaTextEntity> CREATOR = new Parcelable.Creator<TextEntity.AreaTextEntity>() {
            @Override
            public TextEntity.AreaTextEntity createFromParcel(Parcel source) {
                return new TextEntity.AreaTextEntity(source);
            }

            @Override
            public TextEntity.AreaTextEntity[] newArray(int size) {
                return new TextEntity.AreaTextEntity[size];
            }
        };

        /**
         * 需要绘制的文字列表
         */
        public List<String> mDrawTextList = new ArrayList<>();

        /**
         * 每行文字高度
         */
        public float mTextHeight;

        /**
         * 文字基线位置
         */
        public float mTextBaseLine;

        /**
         * 阴影颜色
         */
        public static int DEFAULT_TEXT_SHADOW_COLOR = 0x8F000000;

        /**
         * These instance initializers run right after the InnerPiece constructor, so they capture
         * the style values present at that point, and isContentChange compares the current values
         * against them.
         */
        public int DEFAULT_TEXT_COLOR = this.textColor;
        public int DEFAULT_TEXT_ALPHA = this.textAlpha;
        public boolean DEFAULT_IS_BOLD = this.isBold;
        public String DEFAULT_FONT_NAME = this.fontName;
        public boolean DEFAULT_SHOW_SHADOW = this.showShadow;

        public AreaTextEntity(Parcel source) {
            super(source);
            // Read order must match writeToParcel: the pinyin flag as an int, then line height,
            // then baseline, all after the parent's data.
            mIsNeedShowPinyin = source.readInt() == 1;
            mTextHeight = source.readFloat();
            mTextBaseLine = source.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(mIsNeedShowPinyin ? 1 : 0);
            dest.writeFloat(mTextHeight);
            dest.writeFloat(mTextBaseLine);
        }

        public AreaTextEntity copy() {
            // The paints are not in the parcel, so the text paint is rebuilt from this one or
            // created fresh; mDrawTextList is assigned, not copied, so both pieces share the same
            // list object.
            AreaTextEntity copyEntity = ParcelUtils.copyParcelable(this);
            if (this.mTextPaint != null) {
                copyEntity.mTextPaint = new TextPaint(this.mTextPaint);
            } else {
                copyEntity.mTextPaint = new TextPaint();
            }
            copyEntity.mDrawTextList = this.mDrawTextList;

            return copyEntity;
        }

    }

    /**
     * Image area that adds no parcel fields of its own, so initExtraSticker sets stickerBitmap
     * again on each piece after copying.
     */
    public static class AreaStickerEntity extends InnerPiece {

        /**图片贴纸的资源图*/
        public Bitmap stickerBitmap;

        public static final Parcelable.Creator<AreaStickerEntity> CREATOR = new Parcelable.Creator<TextEntity.AreaStickerEntity>() {
            @Override
            public TextEntity.AreaStickerEntity createFromParcel(Parcel source) {
                return new TextEntity.AreaStickerEntity(source);
            }

            @Override
            public TextEntity.AreaStickerEntity[] newArray(int size) {
                return new TextEntity.AreaStickerEntity[size];
            }
        };

        public AreaStickerEntity(Parcel source) {
            super(source);
        }
    }

}

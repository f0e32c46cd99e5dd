/*
 * A visual patch that holds a bitmap together with an optional mask, multiply-image path, filter
 * settings and a palette-based color tint. It is created from a builder, from another VisualPatch,
 * or from a Parcel. The bitmap enters through setImage, which recycles the previous one and then
 * reapplies the stored right-angle rotation and flips, so those flags describe transforms relative
 * to each freshly supplied source. The flip and rotate methods transform the current bitmap in
 * place and update the flags. The mask is decoded in loadManagedBitmapAndDrawables, and both
 * bitmaps are recycled in releaseManagedBitmapAndDrawables.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.text.TextUtils;

import com.renvozo.library.uxkit.util.weather.Weather;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.pug.core.PugLog;

import app.asset.AssetStreamSource;
import app.bitmap.BitmapUtil;
import logging.Logger2;
import ui.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ImagePatch extends VisualPatch {
    public static final int DEFAULT_IMAGE_PICK_COLOR_NUM = 8;

    private static final String TAG = "ImagePatch";

    public enum ImageType {
        COMMON(0), //普通的素材图,
        DYNAMIC_WEATHER_ICON(1),//天气动态图标,
        DYNAMIC_IMAGE(2);

        final int typeInt;

        ImageType(int typeInt) {
            this.typeInt = typeInt;
        }

        /**
         * Linear search over the constants; any unknown int, for example 5, falls back to COMMON
         * instead of failing.
         */
        public static ImageType enumOf(int typeInt) {
            for (ImageType value : ImageType.values()) {
                if (value.typeInt == typeInt) {
                    return value;
                }
            }

            return COMMON;
        }
    }

    public enum ScaleType {
        FIT_XY(1),

        CENTER_CROP(6),

        CENTER_INSIDE(7),

        /**
         * 宽度不变，高度按图片宽高比计算
         */
        MATCH_WIDTH(8),

        SCALE_SQUARE(9);

        final int scaleType;

        ScaleType(int scaleTypeInt) {
            this.scaleType = scaleTypeInt;
        }
    }

    public static class ImagePatchBuilder extends VisualPatch.VisualPatchBuilder {

        private boolean rotateMultiplyImageIfNeed = true;

        private ScaleType scaleType = ScaleType.FIT_XY;

        private String maskPath;

        private String multiplyImagePath;

        private long filterMaterialId;

        private String filterFilePath;

        private float filterAlpha = 1f;

        private ImageType imageType = ImageType.COMMON;

        private int weatherIconColor = 0;
        private int imageColor = 0;
        private int imageColorIndex = 0;

        private boolean headOrFooting;
        private boolean hasSubstrate = false;
        private int substrateOutset = 0;

        public ImagePatchBuilder(int resId, int intrinsicWidth) {
            super(resId, intrinsicWidth);
        }

        public ImagePatchBuilder(int resId, int intrinsicWidth, int intrinsicHeight, int filterType) {
            super(resId, intrinsicWidth, intrinsicHeight, filterType);
        }

        @Override
        public ImagePatch build() {
            return new ImagePatch(this);
        }

        public ImagePatchBuilder setScaleType(ScaleType scaleType) {
            this.scaleType = scaleType;
            return this;
        }

        public ImagePatchBuilder setMaskPath(String maskPath) {
            this.maskPath = maskPath;
            return this;
        }

        /**
         * 设置滤镜素材的id
         *
         * @param filterMaterialId 滤镜素材的id
         */
        public ImagePatchBuilder setFilterMaterialId2(long filterMaterialId) {
            this.filterMaterialId = filterMaterialId;
            return this;
        }

        /**
         * 设置滤镜文件的路径
         *
         * @param filterFilePath 滤镜文件的路径
         */
        public ImagePatchBuilder setFilterFilePath2(String filterFilePath) {
            this.filterFilePath = filterFilePath;
            return this;
        }

        /**
         * 设置图片的类型
         *
         * @param imageType 图片类型
         */
        public ImagePatchBuilder setImageType(ImageType imageType) {
            this.imageType = imageType;
            return this;
        }

        public ImagePatchBuilder setImageColor2(int imageColor) {
            this.imageColor = imageColor;
            return this;
        }

        public ImagePatchBuilder setHasSubstrate(boolean hasSubstrate) {
            this.hasSubstrate = hasSubstrate;
            return this;
        }

        /**
         * 头部或者尾巴
         */
        public void setHeadOrFooting(boolean headOrFooting) {
            // Returns nothing, unlike the other setters, so it cannot be chained and must be
            // called as a separate statement.
            this.headOrFooting = headOrFooting;
        }

        public ImagePatchBuilder setSubstrateOutset(int padding) {
            this.substrateOutset = padding;
            return this;
        }

        /**
         * 天气icon，设置颜色
         */
        public ImagePatchBuilder setWeatherIconColor(int weatherIconColor) {
            this.weatherIconColor = weatherIconColor;
            return this;
        }

        /**
         * The index is 1-based: parseImageColor treats 0 or a negative value as no tint.
         */
        public ImagePatchBuilder setImageColorIndex(int imageColorIndex) {
            this.imageColorIndex = imageColorIndex;
            return this;
        }
    }

    /**
     * intrinsicHeight为0时，高度由图片的宽高比动态决定
     */
    private final boolean isHeightResolvedDynamic;

    /**
     * 遮罩图路径，以文件分隔符开头时为文件路径，否则为assets路径
     */
    private String maskPath;
    /**
     * Transient and built only from maskPath by loadManagedBitmapAndDrawables; it stays null until
     * that runs.
     */
    private transient Bitmap maskBitmap;

    /**
     * 乘图的路径
     */
    private String multiplyImagePath;

    /**
     * 是否要旋转乘图
     */
    private boolean rotateMultiplyImageIfNeed = true;

    private ScaleType scaleType = ScaleType.FIT_XY;

    /**
     * 会水平翻转，竖直翻转，旋转影响{@link #image}本身的，{@link #multiplyImagePath}不受该影响
     */
    private transient Bitmap image;

    private ImageType imageType = ImageType.COMMON;

    /**
     * {@link #image}是否需要水平翻转
     */
    public boolean imageHorizontallyFlipped = false;

    /**
     * {@link #image}是否需要竖直翻转
     */
    public boolean imageVerticallyFlipped = false;

    /**
     * After rotateImageRightAngleClockwise this is true exactly when the degree is nonzero;
     * setImageRightAngleRotated can also set it directly.
     */
    private boolean imageRightAngleRotated = false;

    /**
     * {@link #image}需要顺时针旋转的度数，0不旋转，90，180，270
     */
    public int imageRightAngleRotateDegree = 0;

    /**
     * ID of filter material applied to this patch
     */
    private long filterMaterialId;

    /**
     * 默认滤镜id，用于判断滤镜是否被修改
     */
    private long defaultFilterMaterialId;

    private boolean hasSubstrate = false;

    private int substrateOutset = 0;

    private String filterFilePath;

    private float filterAlpha = 1f;

    private boolean filterEnabled = true;

    /**
     * 天气icon的颜色
     */
    private int weatherIconColor = 0;

    private int imageColor = 0;

    private int imageColorIndex = 0;

    private boolean isHeadOrFooting;

    /**
     * Returns false without touching anything when the bitmap is unusable, so callers skip
     * toggling their flags. Scale -1 on an axis mirrors it, and the result replaces the image with
     * a filtered copy.
     */
    private boolean flipImageImpl(boolean horizontal, boolean vertical) {
        if (BitmapUtils.isBitmapUsable(image)) {
            Matrix matrix = new Matrix();
            float sx = 1;
            float sy = 1;

            if (horizontal) {
                sx = -1;
            }

            if (vertical) {
                sy = -1;
            }

            matrix.postScale(sx, sy, image.getWidth() / 2, image.getHeight() / 2);

            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);

            return true;
        }

        return false;
    }

    /**
     * Rotates about the origin; Bitmap.createBitmap sizes the result to the rotated bounds, so a
     * 200x100 image turned 90 degrees becomes 100x200.
     */
    private boolean rotateRightAngleImpl(int degree) {
        if (BitmapUtils.isBitmapUsable(image)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            return true;
        }

        return false;
    }

    public void enableFilter(boolean enable) {
        this.filterEnabled = enable;
    }

    /**
     * Compares the current filter id with the one captured at construction or set through
     * setDefaultFilterMaterialId.
     */
    public boolean filterDifferFromDefault() {
        return defaultFilterMaterialId != filterMaterialId;
    }

    public long getDefaultFilterMaterialId() {
        return defaultFilterMaterialId;
    }

    public float getFilterAlpha() {
        return filterAlpha;
    }

    public String getFilterFilePath() {
        return filterFilePath;
    }

    public long getFilterMaterialId() {
        return filterMaterialId;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getImageColor() {
        return imageColor;
    }

    public int getImageColorIndex() {
        return imageColorIndex;
    }

    /**
     * Reports the size of the possibly rotated bitmap, and 0 when there is none.
     */
    public int getImageHeight() {
        return image != null ? image.getHeight() : 0;
    }

    public int getImageRightAngleRotateDegree() {
        return imageRightAngleRotateDegree;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public int getImageWidth() {
        return image != null ? image.getWidth() : 0;
    }

    public Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    public String getMaskPath() {
        return maskPath;
    }

    public String getMultiplyImagePath() {
        return multiplyImagePath;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public int getSubstrateOutset() {
        return substrateOutset;
    }

    public int getWeatherIconColor() {
        return weatherIconColor;
    }

    public boolean hasSubstrate() {
        return hasSubstrate;
    }

    /**
     * The bitmap is always flipped when usable, but the flag only toggles when there is no video
     * view. The flag is what setImage reapplies, so with a video a later new image comes in
     * unflipped.
     */
    public void horizontalFlipImage() {
        if (flipImageImpl(true, false)) {
            // imagePatch本身有视频就不需要变了
            if (getVideoView() == null) {
                imageHorizontallyFlipped = !imageHorizontallyFlipped;
            }
        }
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public boolean isHeadOrFooting() {
        return isHeadOrFooting;
    }

    public boolean isHeightResolvedDynamic() {
        return isHeightResolvedDynamic;
    }

    public boolean isImageHorizontallyFlipped() {
        return imageHorizontallyFlipped;
    }

    public boolean isImageRightAngleRotated() {
        return imageRightAngleRotated;
    }

    public boolean isImageVerticallyFlipped() {
        return imageVerticallyFlipped;
    }

    @Override
    public void loadManagedBitmapAndDrawables(Context context) {
        super.loadManagedBitmapAndDrawables(context);

        // A null or empty path leaves maskBitmap untouched. A path starting with the file
        // separator is decoded from disk; anything else is opened as an asset, and an asset
        // failure is logged with the old mask kept.
        if (!TextUtils.isEmpty(maskPath)) {
            // 包含文件
            if (maskPath.startsWith(File.separator)) {
                maskBitmap = BitmapFactory.decodeFile(maskPath);
            } else {
                //assets目录
                try (InputStream maskStream = context.getAssets().open(maskPath)) {
                    maskBitmap = BitmapFactory.decodeStream(maskStream);
                } catch (Exception e) {
                    Logger2.error(TAG, e);
                }
            }
        }
    }

    /**
     * Applies the palette tint first, then loads the bitmap from the background texture path. With
     * no path it falls back to the bundled weather_icon/pure.png asset, and an I/O failure only
     * logs, leaving the current image unchanged.
     */
    public void parseImageAndSetImage(Context context, List<AbsColorBean> imageColorLit) {

        parseImageColor(imageColorLit);

        String path = getBackgroundTexturePath();
        if (TextUtils.isEmpty(path)) {
            //默认的天气
            try {
                AssetStreamSource source = new AssetStreamSource("weather_icon/pure.png");
                Bitmap icon = BitmapUtils.decodeFromStream(source.openStream(context));
                setImage(icon);
            } catch (IOException e) {
                PugLog.recordLevel4(TAG, "parseImageAndSetImage: e = " + e);
            }
        } else {
            setImage(BitmapUtils.decodeFromPath(path));
        }
    }

    /**
     * The list is iterated before the index check, so it must be non-null even when no tint
     * applies.
     */
    public void parseImageColor(List<AbsColorBean> imageColorLit) {

        for (AbsColorBean imageColor : imageColorLit) {
            PugLog.recordLevel1("colordebug", "parseImageColor: color = " + imageColor.getColor());
        }

        if (imageColorIndex <= 0) {
            return;
        }
        // Wraps the 1-based index around the list: with 8 colors, index 10 gives 9 % 8 = 1, the
        // second color. An empty list with a positive index makes the modulo throw
        // ArithmeticException.
        int colorIndex = imageColorIndex - 1;
        colorIndex = colorIndex % imageColorLit.size();
        PugLog.recordLevel1("colordebug", "parseImageColor: colorIndex =  " + colorIndex);
        imageColor = imageColorLit.get(colorIndex).getColor();
        List<BasePatchDrawable> patchDrawableList = getNonBackgroundPatchDrawables();
        for (BasePatchDrawable drawable : patchDrawableList) {
            // SRC_ATOP paints the color only over each drawable's non-transparent pixels, keeping
            // its shape; background drawables are left untouched.
            drawable.setColorFilter(new PorterDuffColorFilter(imageColor, PorterDuff.Mode.SRC_ATOP));
        }

    }

    /**
     * 根据天气信息设置内置icon
     */
    public void parseLocationInfoAndSetImage(Context context, Weather location) {
        // A null weather or an empty icon code returns without changing the image; icon code "101"
        // maps to the asset weather_icon/101.png.
        if (location == null) {
            return;
        }
        String iconIndex = location.getIcon();
        String iconName = "";
        if (iconIndex != null && iconIndex.length() != 0) {
            iconName = "weather_icon/" + iconIndex + ".png";
        } else {
            return;
        }
        try {
            AssetStreamSource source = new AssetStreamSource(iconName);
            Bitmap icon = BitmapUtils.decodeFromStream(source.openStream(context));
            setImage(icon);
        } catch (IOException e) {
            Logger2.error(TAG, e);
        }
    }

    @Override
    public void releaseManagedBitmapAndDrawables() {
        super.releaseManagedBitmapAndDrawables();
        recycleManagedBitmap(image);
        recycleManagedBitmap(maskBitmap);
    }

    /**
     * Clears the flags only and does not undo transforms already applied to the current bitmap;
     * the next setImage then applies none.
     */
    public void resetFlipAndRotate() {
        imageRightAngleRotateDegree = 0;
        imageRightAngleRotated = false;
        imageHorizontallyFlipped = false;
        imageVerticallyFlipped = false;
    }

    public void resolveDimensionsByScaleType() {
        if (!BitmapUtil.isValid(image)) {
            return;
        }

        // Uses the current bitmap, so a 90-degree rotation inverts the ratio. For a 400x300 image
        // the ratio is 0.75, and an intrinsic width of 200 gives a height of ceil(150) = 150.
        float ratio = 1 * 1.0f * image.getHeight() / image.getWidth();

        // Only MATCH_WIDTH changes anything; every other scale type leaves the dimensions as they
        // are.
        if (getScaleType() == ScaleType.MATCH_WIDTH) {
            // 根据比例调整，动态长度
            if (getIntrinsicHeight() == 0) {
                setIntrinsicHeight((int) Math.ceil(ratio * getIntrinsicWidth()));
            }

            setBoundaryWithLinkedFieldsCorrected(position.x, position.y, position.x + getIntrinsicWidth(),
                    position.y + getIntrinsicHeight());
        }
    }

    public void rotateImageRightAngleClockwise() {
        if (rotateRightAngleImpl(90)) {
            // The degree wraps modulo 360: 270 + 90 gives 0, which also clears
            // imageRightAngleRotated.
            imageRightAngleRotateDegree = (imageRightAngleRotateDegree + 90) % 360;

            imageRightAngleRotated = (imageRightAngleRotateDegree != 0);
        }
    }

    public boolean rotateMultiplyImageIfNeed() {
        return rotateMultiplyImageIfNeed;
    }

    public void setDefaultFilterMaterialId(long defaultFilterMaterialId) {
        this.defaultFilterMaterialId = defaultFilterMaterialId;
    }

    public void setFilterAlpha(float filterAlpha) {
        this.filterAlpha = filterAlpha;
    }

    public void setFilterFilePath(String faceStickerFilePath) {
        this.filterFilePath = faceStickerFilePath;
    }

    public void setFilterMaterialId(long faceStickerMaterialId) {
        this.filterMaterialId = faceStickerMaterialId;
    }

    /**
     * Recycles the held bitmap before storing the new one, so the caller must not pass the bitmap
     * currently held.
     */
    public ImagePatch setImage(Bitmap image) {
        recycleManagedBitmap(this.image);

        this.image = image;

        // Rotation is reapplied before the flips, the same state the individual rotate and flip
        // calls accumulated, so a replacement image matches the orientation of the one it
        // replaces.
        if (imageRightAngleRotated) {
            rotateRightAngleImpl(imageRightAngleRotateDegree);
        }

        if (imageHorizontallyFlipped || imageVerticallyFlipped) {
            flipImageImpl(imageHorizontallyFlipped, imageVerticallyFlipped);
        }
        return this;
    }

    public void setImageColor(int imageColor) {
        this.imageColor = imageColor;
    }

    /**
     * Changes only the flag; the current bitmap is untouched and the flip takes effect on the next
     * setImage.
     */
    public void setImageHorizontallyFlipped(boolean imageHorizontallyFlipped) {
        this.imageHorizontallyFlipped = imageHorizontallyFlipped;
    }

    /**
     * 直接设置图片，不回收旧图，也不做旋转和翻转
     */
    protected void setImageInner(Bitmap compatImage) {
        image = compatImage;
    }

    /**
     * When the flag is false the given degree is ignored and stored as 0. Like the flip setters,
     * it does not touch the current bitmap.
     */
    public void setImageRightAngleRotated(boolean imageRightAngleRotated, int imageRightAngleRotateDegree) {
        this.imageRightAngleRotated = imageRightAngleRotated;
        if (imageRightAngleRotated) {
            this.imageRightAngleRotateDegree = imageRightAngleRotateDegree;
        } else {
            this.imageRightAngleRotateDegree = 0;
        }
    }

    public void setImageVerticallyFlipped(boolean imageVerticallyFlipped) {
        this.imageVerticallyFlipped = imageVerticallyFlipped;
    }

    public ImagePatch setMaskPath(String maskPath) {
        this.maskPath = maskPath;
        return this;
    }

    public ImagePatch setMultiplyImagePath(String multiplyImagePath) {
        this.multiplyImagePath = multiplyImagePath;
        return this;
    }

    public ImagePatch setRotateMultiplyImageIfNeed(boolean rotateMultiplyImageIfNeed) {
        this.rotateMultiplyImageIfNeed = rotateMultiplyImageIfNeed;
        return this;
    }

    public ImagePatch setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public void verticalFlipImage() {
        if (flipImageImpl(false, true)) {
            // imagePatch本身有视频就不需要变了
            if (getVideoView() == null) {
                imageVerticallyFlipped = !imageVerticallyFlipped;
            }
        }
    }

    /**
     * Only the VisualPatch state is copied, so every image-specific field keeps its default. The
     * dynamic-height flag is captured from intrinsicHeight once here and is not updated when
     * resolveDimensionsByScaleType later sets a height.
     */
    public ImagePatch(VisualPatch visualPatch) {
        super(visualPatch);

        isHeightResolvedDynamic = intrinsicHeight == 0;
    }

    public ImagePatch(ImagePatchBuilder builder) {
        super(builder);

        isHeightResolvedDynamic = intrinsicHeight == 0;
        scaleType = builder.scaleType;
        maskPath = builder.maskPath;
        multiplyImagePath = builder.multiplyImagePath;
        // Current and default filter ids start equal, which is the baseline
        // filterDifferFromDefault compares against.
        defaultFilterMaterialId = filterMaterialId = builder.filterMaterialId;
        filterFilePath = builder.filterFilePath;
        filterAlpha = builder.filterAlpha;
        imageType = builder.imageType;
        weatherIconColor = builder.weatherIconColor;
        imageColor = builder.imageColor;
        imageColorIndex = builder.imageColorIndex;
        rotateMultiplyImageIfNeed = builder.rotateMultiplyImageIfNeed;
        isHeadOrFooting = builder.headOrFooting;
        hasSubstrate = builder.hasSubstrate;
        substrateOutset = builder.substrateOutset;
    }

    /**
     * Only the parent state is read, so every ImagePatch-specific field other than the
     * dynamic-height flag keeps its default.
     */
    protected ImagePatch(Parcel in) {
        super(in);

        isHeightResolvedDynamic = intrinsicHeight == 0;
    }
}

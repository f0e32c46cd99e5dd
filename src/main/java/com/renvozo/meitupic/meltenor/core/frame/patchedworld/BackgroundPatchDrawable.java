/*
 * Draws and exports a patch's background according to its background type: 0 is a solid color, 1
 * is a texture drawable and 2 is a photo, while a video patch uses its cover frame. draw paints
 * into a canvas sized to the patch, and drawBitmapInRect places the background into a rect mapped
 * from world bounds. fillPuzzleItems describes the same choice as a PuzzleItem. computeDrawRect
 * decides where photo or cover pixels land, and it returns the shared targetRect or outputRect
 * field, so callers that keep the result copy it first.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import com.renvozo.image_process.VideoPuzzleModel.PuzzleItem;
import com.renvozo.library.uxkit.util.codingUtil.AspectRatioUtil;
import com.renvozo.library.util.Debug.Debug;

import ui.BitmapUtils;

/**
 * 背景
 * <p>
 * 依据背景类型分为三种：色彩(0) | 纹理(1) | 图片(2)
 */
public class BackgroundPatchDrawable extends BasePatchDrawable<VisualPatch> {

    public BackgroundPatchDrawable(@NonNull VisualPatch patch) {
        super(patch);
    }

    /**
     * Color and texture types are painted directly onto the target canvas at view resolution, and
     * only type 2 falls back to the base cached-bitmap rendering. Unknown types draw nothing.
     */
    @Override
    public void drawBitmapInRect(@NonNull Canvas canvas, Rect bounds, float worldToViewScale) {
        switch (patch.getBackgroundType()) {
            case 0: //彩色背景
                // 将内容填充到指定的bounds中
                {
                    // fillPaint is shared, so its color is reset on every call before the mapped
                    // rect is filled.
                    fillPaint.setColor(patch.getBackgroundColor());
                    //计算出相对于PW的Bound
                    patch.mapBoundInOtherWorld(bounds, worldToViewScale, targetRect);
                    //绘制到BackgroundDrawable作用的Canvas中
                    canvas.drawRect(targetRect, fillPaint);
                }
                break;
            case 1: //纹理背景
            {
                BitmapDrawable backgroundBitmapDrawable = patch.getBackgroundBitmapDrawable();
                if (backgroundBitmapDrawable != null) {
                    //计算出相对于PW的Bound
                    patch.mapBoundInOtherWorld(bounds, worldToViewScale, targetRect);
                    //绘制到指定Canvas中
                    if (backgroundBitmapDrawable.getTileModeX() == Shader.TileMode.REPEAT ||
                            backgroundBitmapDrawable.getTileModeY() == Shader.TileMode.REPEAT) {
                        // A repeating texture is drawn in world units. The canvas is clipped to
                        // the mapped rect, moved to its corner and scaled, so tiles keep their
                        // world size at any zoom.
                        canvas.save();
                        canvas.clipRect(targetRect);
                        canvas.translate(targetRect.left, targetRect.top);
                        canvas.scale(worldToViewScale, worldToViewScale);
                        // The mapped size is divided back into world units, plus one to cover
                        // truncation. Example: a width of 101 at scale 2 gives 50.5 + 1 = 51.5,
                        // which is cast to 51; that scales to 102 pixels and covers the whole
                        // 101-pixel clip.
                        Rect rect = new Rect(0, 0, (int) ((targetRect.width() / worldToViewScale) + 1), (int) ((targetRect.height() / worldToViewScale) + 1));
                        backgroundBitmapDrawable.setBounds(rect);
                        backgroundBitmapDrawable.draw(canvas);
                        canvas.restore();
                    } else {
                        // Without tiling, the bitmap is simply stretched to the mapped rect.
                        backgroundBitmapDrawable.setBounds(targetRect);
                        backgroundBitmapDrawable.draw(canvas);
                    }
                }
            }
            break;
            case 2: //图片背景
            {
                super.drawBitmapInRect(canvas, bounds, worldToViewScale);
            }
            break;
            default:
                //do nothing
                break;
        }

    }

    /**
     * Type 0 is tested first, so a color background is filled even on a video patch. After that, a
     * non-video type 1 stretches its texture over the whole canvas, and type 2 or any video patch
     * draws its photo or cover. Any other type on a non-video patch draws nothing.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        int backgroundType = patch.getBackgroundType();
        if (backgroundType == 0) {
            // 色彩背景直接填充即可
            canvas.drawColor(patch.getBackgroundColor());
        } else if (backgroundType != 2 && !patch.isVideoPatch()) {
            if (backgroundType == 1) {
                BitmapDrawable drawable = patch.getBackgroundBitmapDrawable();
                if (drawable != null) {
                    Rect textureBounds = computeDrawRect(canvas.getWidth(), canvas.getHeight());
                    if (textureBounds != null) {
                        drawable.setBounds(textureBounds);
                        drawable.draw(canvas);
                    }
                }
            }
        } else {
            // 图片背景或视频封面
            Bitmap bitmap = patch.isVideoPatch() ? patch.getVideoCover() : patch.getBackgroundPhoto();
            Rect bounds = computeDrawRect(canvas.getWidth(), canvas.getHeight());
            if (bounds != null && BitmapUtils.isValid(bitmap)) {
                canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
            }
        }
    }

    /**
     * When no background item is given, the foreground item is filled instead. A video view takes
     * priority over every background type and yields a type 0 item with the video path, trim
     * start, duration, mute state as volume 0 or 1, and flip flags. Otherwise color, texture and
     * photo backgrounds become type 2, 1 and 2 items, with rects in the given canvas's pixels.
     */
    @Override
    public void fillPuzzleItems(@NonNull Canvas canvas, PuzzleItem bgItem, PuzzleItem contentItem, PuzzleItem fgItem) {
        int bgType = patch.getBackgroundType();
        if (bgItem == null) {
            bgItem = fgItem;
        }
        // 优先处理video
        if (null != patch.getVideoView()) {
            bgItem.type = 0;
            bgItem.path = patch.getVideoPath();
            bgItem.start = patch.getVideoInfo().getStartTime();
            bgItem.duration = patch.getVideoInfo().getDuration();
            bgItem.volume = patch.getVideoInfo().isVolumeOn() ? 1f : 0f;
            bgItem.isHorizontalFlipped = patch.getVideoInfo().isHorizontalFlipped();
            bgItem.isVerticalFlipped = patch.getVideoInfo().isVerticalFlipped();
            //计算视频的RECT
            bgItem.resRect = new Rect(computeDrawRect(canvas.getWidth(), canvas.getHeight()));
        } else if (bgItem != null) {
            switch (bgType) {
                case 0:
                    bgItem.type = 2;
                    //创建一个一样大小的rect
                    bgItem.resRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                    //创建一个与画布一样大小的bitmap
                    bgItem.image = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                    //新建一个canvas来填充颜色
                    Canvas colorCanvas = new Canvas(bgItem.image);
                    colorCanvas.drawColor(patch.getBackgroundColor());
                    break;
                case 1:
                    BitmapDrawable bd = patch.getBackgroundBitmapDrawable();
                    if (bd != null) {
                        // The loaded texture bitmap is attached when present, but the item is
                        // still typed 1 with the texture path, and its rect covers the full
                        // canvas.
                        bgItem.image = bd.getBitmap();
                    }
                    bgItem.type = 1;
                    bgItem.path = patch.getBackgroundTexturePath();
                    // 计算背景的RECT
                    bgItem.resRect = new Rect(computeDrawRect(canvas.getWidth(), canvas.getHeight()));
                    break;
                case 2:
                    bgItem.type = 2;
                    Bitmap bitmap = patch.getBackgroundPhoto();
                    bgItem.image = bitmap;
                    bgItem.resRect = new Rect(computeDrawRect(canvas.getWidth(), canvas.getHeight()));
                    break;
                default:
                    bgItem.resRect = new Rect();
                    bgItem.type = 1;
                    Debug.info("PatchBackgroundDrawable", "PatchBackgroundDrawable fillPatchInfo backgroundType = " + bgType);
                    break;
            }
        }
    }

    /**
     * Color and texture backgrounds of a non-video patch cover the whole width x height area. For
     * type 2 or a video patch, AspectRatioUtil.fitCenterCrop receives the bitmap and target sizes
     * and fills sourceRect and outputRect, and outputRect is returned. A missing or recycled
     * bitmap, or any other case, yields a new empty rect.
     */
    @Override
    public Rect computeDrawRect(int width, int height) {
        int backgroundType = patch.getBackgroundType();
        if (backgroundType != 2 && !patch.isVideoPatch()) {
            if (backgroundType == 0 || backgroundType == 1) {
                targetRect.set(0, 0, width, height);
                return targetRect;
            }
        } else {
            Bitmap bitmap = patch.isVideoPatch() ? patch.getVideoCover() : patch.getBackgroundPhoto();
            if (bitmap != null && !bitmap.isRecycled()) {
                targetRect.set(0, 0, width, height);
                //按等比计算源图的裁剪区域
                float scale = AspectRatioUtil.fitCenterCrop(bitmap.getWidth(), bitmap.getHeight(),
                        targetRect.width(), targetRect.height(), sourceRect, outputRect);
                scaledRect.set((int) (sourceRect.left / scale),
                        (int) (sourceRect.top / scale),
                        (int) (sourceRect.right / scale),
                        (int) (sourceRect.bottom / scale));
                return outputRect;
            }
        }
        return new Rect();
    }
}

/*
 * Shows a draggable logo over a photo and keeps it inside the image area srcImageRect, which the
 * parent DragImageView provides. applyLogoEntity loads a saved logo and sizes and centres it from
 * fractions of that rect, and fillLogoEntity writes the edited centre and width back as fractions.
 * Drags and pinches go through translateByDelta and scale, which keep the logo inside the rect
 * inset by mLeft/mTop/mRight/mBottom and set the public changed flag. onDraw places an underlying
 * watermark view once, fades it by how much the logo covers it, and draws percentage guide lines.
 * drawDragEntity and drawBorder draw either a pulsing mask, driven by the mask value that
 * startAnimation animates, or an outline with corner marks.
 */
package com.renvozo.meitupic.modularembellish.logo.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.core.processor.MteDrawTextProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.view.InterpolatorProvider;

import java.util.List;

import display.DensityUtils;
import ui.BitmapUtils;
import logging.Logger2;

public class LogoPreviewView extends DragImageView {

    /**
     * borderPaint draws the outline and cornerPaint the corner marks; maskPaint fills and
     * dashPaint outlines the logo while the mask animation runs.
     */
    private Paint dashPaint, borderPaint, cornerPaint, maskPaint;
    /**
     * Kept so cancelAnimation can stop the animation that startAnimation created.
     */
    private ObjectAnimator animator;

    /**
     * The guide paints and path are created lazily the first time guides are drawn; the path is
     * reset and reused on every frame after that.
     */
    private Paint guideLinePaint;
    private Paint guideTextPaint;
    private Path guideLinePath;

    // 底层显示的 Logo View , 用于位置联动
    private View waterMarkView;
    /**
     * Set once onDraw has positioned the watermark view, so the layout margins are applied only
     * once; nothing in this class clears it.
     */
    private boolean watermarkPositioned = false;
    /**
     * Approximate box of a percentage label; it decides whether there is room for a label, and the
     * half sizes centre the label on a line.
     */
    private int labelWidth = DensityUtils.dpToPx(24f);
    private int labelHeight = DensityUtils.dpToPx(17f);
    private int labelOffsetX = labelWidth / 2;
    private int labelOffsetY = labelHeight / 2;
    private int textPadding = DensityUtils.dpToPx(3.5f);
    // 水印View边距
    private int watermarkMarginLeft = DensityUtils.dpToPx(12f), watermarkMarginBottom = DensityUtils.dpToPx(4f);

    /**
     * Corner marks keep the full length and minimum stroke while the logo's shorter side is at
     * least cornerThreshold, and shrink in proportion below that.
     */
    private int cornerLength = DensityUtils.dpToPx(16f);
    private int cornerThreshold = DensityUtils.dpToPx(72f);
    private int minCornerStroke = DensityUtils.dpToPx(2f);

    /**
     * watermarkRect holds the watermark view's bounds in this view's coordinates, computed once.
     * entityRect is reused on each frame for the logo bounds and their overlap.
     */
    private RectF watermarkRect = new RectF();
    private RectF entityRect = new RectF();

    // 用来判断用户是否改变过水印的位置
    public boolean changed;

    public LogoPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public LogoPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Both constructors call this, so every paint exists before the first draw; cornerPaint copies
     * borderPaint and so inherits its stroke style.
     */
    private void initPaints() {

        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#80FFFFFF"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DensityUtils.dpToPx(1f));

        cornerPaint = new Paint(borderPaint);
        cornerPaint.setStrokeWidth(DensityUtils.dpToPx(2f));
        cornerPaint.setColor(Color.parseColor("#FFFFFF"));

        maskPaint = new Paint();
        maskPaint.setColor(Color.parseColor("#BFFF3960"));

        dashPaint = new Paint();
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        dashPaint.setStrokeWidth(DensityUtils.dpToPx(1f));
        dashPaint.setColor(Color.parseColor("#80FF3960"));
    }

    /**
     * Each entity's bitmap is scaled by getScale relative to the display bitmap width and drawn at
     * its mapped centre. The scaled copy is recycled right after drawing, and displayBitmap must
     * be non-null.
     */
    public Bitmap composeBitmap() {
        List<DragImageEntity> entityList = getDragImageEntities();
        NativeBitmap nativeBitmap = NativeBitmap.createBitmap(displayBitmap);
        int imageWidth = displayBitmap.getWidth();
        int imageHeight = displayBitmap.getHeight();
        for (DragImageEntity dragImageEntity : entityList) {
            float scale = getScale(dragImageEntity, imageWidth);
            Bitmap bitmap = BitmapUtils.scaleBitmap(dragImageEntity.mDragImage, scale, false);
            MteDrawTextProcessor.drawTextWithMultiply(nativeBitmap, bitmap, getCenterX(dragImageEntity, imageWidth), getCenterY(dragImageEntity, imageHeight), 1, 0);
            bitmap.recycle();
        }
        return nativeBitmap.getImage();
    }

    /**
     * 显示logo的边界
     */
    @Override
    protected void drawBorder(DragImageEntity dragImageEntity, Canvas canvas) {

        // The outline is drawn only while mask is exactly 0, so it never overlaps the animated
        // mask.
        if (mask != 0) {
            return;
        }
        // Each edge is lengthened by half the stroke width so the four lines meet without notches;
        // the points run TL(0,1), TR(2,3), BR(4,5), BL(6,7).
        float offset = borderPaint.getStrokeWidth() / 2;
        // TL -> TR
        canvas.drawLine(dragImageEntity.mDragImageDstPoint[0] - offset, dragImageEntity.mDragImageDstPoint[1],
                dragImageEntity.mDragImageDstPoint[2] + offset, dragImageEntity.mDragImageDstPoint[3], borderPaint);
        // TR -> BR
        canvas.drawLine(dragImageEntity.mDragImageDstPoint[2], dragImageEntity.mDragImageDstPoint[3] + offset,
                dragImageEntity.mDragImageDstPoint[4], dragImageEntity.mDragImageDstPoint[5] - offset, borderPaint);
        // BR -> BL
        canvas.drawLine(dragImageEntity.mDragImageDstPoint[4] + offset, dragImageEntity.mDragImageDstPoint[5],
                dragImageEntity.mDragImageDstPoint[6] - offset, dragImageEntity.mDragImageDstPoint[7], borderPaint);
        // BL -> TL
        canvas.drawLine(dragImageEntity.mDragImageDstPoint[6], dragImageEntity.mDragImageDstPoint[7] - offset,
                dragImageEntity.mDragImageDstPoint[0], dragImageEntity.mDragImageDstPoint[1] + offset, borderPaint);

        if (dragEnabled) {
            // 画四边转角
            float roiWidth = dragImageEntity.mDragImageDstPoint[4] - dragImageEntity.mDragImageDstPoint[0];
            float roiHeight = dragImageEntity.mDragImageDstPoint[5] - dragImageEntity.mDragImageDstPoint[1];
            // The shorter side sets the corner size. For example, a logo whose shorter side is
            // 36dp against the 72dp threshold gives ratio 0.5, so corners are 8dp long with a 1dp
            // stroke, never below 1px.
            float roi = Math.min(roiWidth, roiHeight);

            float strokeWidth = minCornerStroke;
            float cornerSize = cornerLength;
            if (roi < cornerThreshold) {
                float ratio = roi / cornerThreshold;
                cornerSize *= ratio;
                strokeWidth = Math.max(minCornerStroke * ratio, 1);
            }
            // The stroke is set on each draw because the shared paint's width depends on this
            // entity's size.
            cornerPaint.setStrokeWidth(strokeWidth);

            Path cornerPath = new Path();

            // Each moveTo starts a separate L: it runs along one edge to the corner point and then
            // along the other edge.
            cornerPath.moveTo(dragImageEntity.mDragImageDstPoint[0], dragImageEntity.mDragImageDstPoint[1] + cornerSize);
            cornerPath.lineTo(dragImageEntity.mDragImageDstPoint[0], dragImageEntity.mDragImageDstPoint[1]);
            cornerPath.lineTo(dragImageEntity.mDragImageDstPoint[0] + cornerSize, dragImageEntity.mDragImageDstPoint[1]);

            cornerPath.moveTo(dragImageEntity.mDragImageDstPoint[2] - cornerSize, dragImageEntity.mDragImageDstPoint[3]);
            cornerPath.lineTo(dragImageEntity.mDragImageDstPoint[2], dragImageEntity.mDragImageDstPoint[3]);
            cornerPath.lineTo(dragImageEntity.mDragImageDstPoint[2], dragImageEntity.mDragImageDstPoint[3] + cornerSize);

            cornerPath.moveTo(dragImageEntity.mDragImageDstPoint[4], dragImageEntity.mDragImageDstPoint[5] - cornerSize);
            cornerPath.lineTo(dragImageEntity.mDragImageDstPoint[4], dragImageEntity.mDragImageDstPoint[5]);
            cornerPath.lineTo(dragImageEntity.mDragImageDstPoint[4] - cornerSize, dragImageEntity.mDragImageDstPoint[5]);

            cornerPath.moveTo(dragImageEntity.mDragImageDstPoint[6] + cornerSize, dragImageEntity.mDragImageDstPoint[7]);
            cornerPath.lineTo(dragImageEntity.mDragImageDstPoint[6], dragImageEntity.mDragImageDstPoint[7]);
            cornerPath.lineTo(dragImageEntity.mDragImageDstPoint[6], dragImageEntity.mDragImageDstPoint[7] - cornerSize);
            canvas.drawPath(cornerPath, cornerPaint);
        }
    }

    /**
     * 配合动画绘制遮罩
     */
    @Override
    protected void drawDragEntity(DragImageEntity dragImageEntity, Canvas canvas) {

        // The rectangle is built only from the TL and BR points.
        RectF rect = new RectF(dragImageEntity.mDragImageDstPoint[0], dragImageEntity.mDragImageDstPoint[1],
                dragImageEntity.mDragImageDstPoint[4], dragImageEntity.mDragImageDstPoint[5]);

        // mask runs from 0 to 1. The fill reaches at most a quarter of full alpha, and the dashed
        // outline reaches full alpha; at mask 0.5 the fill alpha is 31 and the dash alpha 127.
        maskPaint.setAlpha((int) (0.25 * mask * 255));
        canvas.drawRect(rect, maskPaint);
        dashPaint.setAlpha((int) (1f * mask * 255));
        canvas.drawRect(rect, dashPaint);
    }

    public void applyLogoEntity(LogoEntity entity) {

        // decodeFile can return null; setDragImage is still called, but placement runs only when
        // there is a bitmap, an entity and an image rect.
        Bitmap logoBitmap = BitmapFactory.decodeFile(entity.getSave_path());
        setDragImage(false, logoBitmap, null, null, true);
        if (logoBitmap != null && dragImageEntities.size() > 0 && srcImageRect != null) {

            // 图像 宽、高
            float imageWidth = srcImageRect.width();
            float imageHeight = srcImageRect.height();
            boolean landscape = imageWidth > imageHeight;

            // 根据宽度缩放
            float logoWidth = imageWidth * entity.getWidthRatio();
            float logoHeight = logoWidth / logoBitmap.getWidth() * logoBitmap.getHeight();

            // 横图且未经过人工手动调节保存的 LOGO 按短边缩放
            if (landscape && !entity.isUserAdjust()) {
                logoHeight = imageHeight * entity.getWidthRatio();
                logoWidth = logoHeight / logoBitmap.getHeight() * logoBitmap.getWidth();
            }

            DragImageEntity dragImageEntity = getDragImageEntities().get(0);
            // The height is clamped first and the width second, each keeping the aspect ratio, so
            // the final size fits within both image dimensions.
            if (logoHeight > imageHeight) {
                logoHeight = imageHeight;
                logoWidth = logoHeight / logoBitmap.getHeight() * logoBitmap.getWidth();
            }
            if (logoWidth > imageWidth) {
                logoWidth = imageWidth;
                logoHeight = logoWidth / logoBitmap.getWidth() * logoBitmap.getHeight();
            }
            // The scale is relative to the source bitmap width, so the drawn width equals
            // logoWidth.
            dragImageEntity.mDragImageScale = logoWidth / dragImageEntity.mDragImage.getWidth();

            // 横图且未经过人工手动调节保存的LOGO 中心点坐标另行修正
            dragImageEntity.mDragImageCenterPoint.x = imageWidth * entity.getCenterX() + srcImageRect.left;
            dragImageEntity.mDragImageCenterPoint.y = imageHeight * entity.getCenterY() + srcImageRect.top;

            if (landscape && !entity.isUserAdjust()) {
                // When the space between the centre fraction and the right edge is smaller than
                // widthRatio, the centre x is recomputed as (centerX + widthRatio/2) * imageWidth.
                if (1 - entity.getCenterX() < entity.getWidthRatio()) {
                    dragImageEntity.mDragImageCenterPoint.x = (entity.getCenterX() + entity.getWidthRatio() / 2) * imageWidth;
                }
            }

            // 不能移动到图像外
            if (dragImageEntity.mDragImageCenterPoint.x - logoWidth / 2 < srcImageRect.left) {
                dragImageEntity.mDragImageCenterPoint.x = srcImageRect.left + logoWidth / 2;
            } else if (dragImageEntity.mDragImageCenterPoint.x + logoWidth / 2 > srcImageRect.right) {
                dragImageEntity.mDragImageCenterPoint.x = srcImageRect.right - logoWidth / 2;
            }
            if (dragImageEntity.mDragImageCenterPoint.y - logoHeight / 2 < srcImageRect.top) {
                dragImageEntity.mDragImageCenterPoint.y = srcImageRect.top + logoHeight / 2;
            } else if (dragImageEntity.mDragImageCenterPoint.y + logoHeight / 2 > srcImageRect.bottom) {
                dragImageEntity.mDragImageCenterPoint.y = srcImageRect.bottom - logoHeight / 2;
            }
            // Recomputes the corner points from the new scale and centre, which drawing and the
            // bounds checks read.
            updateMatrix(dragImageEntity);
        }
    }

    /**
     * 取消动画
     */
    public void cancelAnimation() {

        // The animator is cancelled and dropped only while it is running.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * 开始动画
     */
    public void startAnimation() {

        // ObjectAnimator drives the "mask" property through setMask, so the property name must
        // match that setter. The animation lasts 1200 ms and repeats once, so it plays twice.
        animator = ObjectAnimator.ofFloat(this, "mask", 0f, 1f);
        animator.setDuration(1200).setInterpolator(InterpolatorProvider.create());
        animator.setRepeatCount(1);
        animator.start();
    }

    /**
     * Shared animation value in the range 0..1: drawBorder hides the outline when it is nonzero,
     * and drawDragEntity uses it for the mask alpha.
     */
    protected float mask = 0;

    public void setMask(float mask) {
        this.mask = mask;
        // Invalidating on each call redraws the view once per animation frame.
        invalidate();
    }

    /**
     * The view needs RelativeLayout.LayoutParams, because onDraw casts its layout params to that
     * type.
     */
    public void setWaterMarkView(View waterMarkView) {
        this.waterMarkView = waterMarkView;
    }

    /**
     * 获取水印实体类
     */
    public DragImageEntity getFirstDragEntity() {

        List<DragImageEntity> list = getDragImageEntities();
        if (list == null || list.size() == 0) {
            return null;
        }

        return list.get(0);
    }

    /**
     * 填充水印实体
     */
    public LogoEntity fillLogoEntity(LogoEntity entity) {

        // Reverses the mapping of applyLogoEntity. With rect left 100, width 1000 and centre x
        // 600, centerX becomes 0.5. It needs at least one entity and a non-null srcImageRect.
        DragImageEntity dragImageEntity = getDragImageEntities().get(0);
        float centerX = (dragImageEntity.mDragImageCenterPoint.x - srcImageRect.left) / srcImageRect.width();
        float centerY = (dragImageEntity.mDragImageCenterPoint.y - srcImageRect.top) / srcImageRect.height();
        entity.setCenterX(centerX);
        entity.setCenterY(centerY);
        // The logo width is truncated to whole pixels and then divided by the rect width, so
        // widthRatio is always width-based, even for logos that were placed by height.
        entity.setWidthRatio((int) (dragImageEntity.mDragImage.getWidth() * dragImageEntity.mDragImageScale) / srcImageRect.width());
        return entity;
    }


    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // 图像区域确定后才定位水印 View, 且只定位一次
        if (srcImageRect != null && waterMarkView != null && !watermarkPositioned) {

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) waterMarkView.getLayoutParams();
            layoutParams.leftMargin = (int) (srcImageRect.left + watermarkMarginLeft);
            layoutParams.bottomMargin = (int) (getHeight() - srcImageRect.bottom + watermarkMarginBottom);

            // Uses the watermark view's current width and height, which are measured before the
            // requested layout is applied.
            watermarkRect.set(layoutParams.leftMargin, getHeight() - layoutParams.bottomMargin - waterMarkView.getHeight(),
                    layoutParams.leftMargin + waterMarkView.getWidth(), getHeight() - layoutParams.bottomMargin);

            waterMarkView.setVisibility(VISIBLE);
            waterMarkView.setAlpha(0);

            waterMarkView.requestLayout();

            watermarkPositioned = true;
        }

        DragImageEntity dragImageEntity = null;
        if (dragImageEntities.size() > 0) {
            dragImageEntity = dragImageEntities.get(0);
        }

        // 更新图片水印透明度
        if (waterMarkView != null && srcImageRect != null && dragImageEntity != null) {

            entityRect.set(dragImageEntity.mDragImageDstPoint[0], dragImageEntity.mDragImageDstPoint[1],
                    dragImageEntity.mDragImageDstPoint[4], dragImageEntity.mDragImageDstPoint[5]);

            // intersect turns entityRect into the overlap. Alpha is the overlap area divided by
            // the watermark area; for example, a 100x50 overlap on a 200x50 watermark gives 0.5.
            if (entityRect.intersect(watermarkRect)) {

                // 计算水印占位比
                float ratio = entityRect.width() * entityRect.height() / (watermarkRect.width() * watermarkRect.height());
                waterMarkView.setAlpha(ratio);
            } else {
                waterMarkView.setAlpha(0);
            }
        }

        // 绘制引导线
        if (isGuideLineEnabled && showGuideLine && srcImageRect != null && dragImageEntity != null) {

            // Created on the first guide draw and then reused.
            if (guideLinePaint == null) {
                guideLinePaint = new Paint();
                guideLinePaint.setColor(Color.parseColor("#A5FAFAFA"));
                guideLinePaint.setStyle(Paint.Style.STROKE);
                guideLinePaint.setStrokeWidth(DensityUtils.dpToPx(0.5f));

                guideTextPaint = new Paint();
                guideTextPaint.setColor(Color.WHITE);
                guideTextPaint.setTextSize(DensityUtils.dpToPx(12f));

                guideLinePath = new Path();
            }

            guideLinePath.reset();

            // 相对位置百分比
            float yPercent = (dragImageEntity.mDragImageCenterPoint.y - srcImageRect.top) / srcImageRect.height();
            float xPercent = (dragImageEntity.mDragImageCenterPoint.x - srcImageRect.left) / srcImageRect.width();

            // 上边竖线 & 百分比标签（水印中心到图像上面）
            guideLinePath.moveTo(dragImageEntity.mDragImageCenterPoint.x, srcImageRect.top);
            guideLinePath.lineTo(dragImageEntity.mDragImageCenterPoint.x, dragImageEntity.mDragImageDstPoint[1]);
            String percentValue = Math.round(yPercent * 100) + "%";
            // 空间太小时不显示百分比
            if (dragImageEntity.mDragImageDstPoint[1] - srcImageRect.top > 2 * textPadding + labelHeight) {
                if (srcImageRect.right - dragImageEntity.mDragImageDstPoint[4] < textPadding * 2 + labelWidth) {
                    canvas.drawText(percentValue, dragImageEntity.mDragImageCenterPoint.x - labelWidth - textPadding,
                            (srcImageRect.top + dragImageEntity.mDragImageDstPoint[1]) / 2 + labelOffsetY, guideTextPaint);
                } else {
                    canvas.drawText(percentValue, dragImageEntity.mDragImageCenterPoint.x + textPadding,
                            (srcImageRect.top + dragImageEntity.mDragImageDstPoint[1]) / 2 + labelOffsetY, guideTextPaint);
                }
            }

            // 左边横线（图像左边到水印左边）
            guideLinePath.moveTo(srcImageRect.left, dragImageEntity.mDragImageCenterPoint.y);
            guideLinePath.lineTo(dragImageEntity.mDragImageDstPoint[0], dragImageEntity.mDragImageCenterPoint.y);
            percentValue = Math.round(xPercent * 100) + "%";
            // The left label sits above the horizontal line when there is room above the logo top,
            // otherwise below it; if the gap to the left is too narrow, no label is drawn.
            if (dragImageEntity.mDragImageDstPoint[0] - srcImageRect.left > textPadding * 2 + labelWidth
                    && dragImageEntity.mDragImageDstPoint[1] - srcImageRect.top > textPadding * 2 + labelHeight) {
                canvas.drawText(percentValue, (dragImageEntity.mDragImageDstPoint[0] + srcImageRect.left) / 2 - labelOffsetX,
                        dragImageEntity.mDragImageCenterPoint.y - textPadding, guideTextPaint);
            } else if (dragImageEntity.mDragImageDstPoint[0] - srcImageRect.left > textPadding * 2 + labelWidth) {
                canvas.drawText(percentValue, (dragImageEntity.mDragImageDstPoint[0] + srcImageRect.left) / 2 - labelOffsetX,
                        dragImageEntity.mDragImageCenterPoint.y + labelHeight + textPadding, guideTextPaint);
            }

            // The path is drawn after the labels, using the thin guide paint.
            canvas.drawPath(guideLinePath, guideLinePaint);
        }
    }


    // 禁止拖动时消费滑动事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // When dragging is disabled, moves are consumed and not passed to the parent, so the logo
        // stays put; down and up events still reach it.
        if (event.getAction() == MotionEvent.ACTION_MOVE && !dragEnabled) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    //外部调用设置是否可拖动
    protected boolean dragEnabled = true;

    public void setDragEnable(boolean enable) {
        dragEnabled = enable;
    }

    @Override
    public void scale(DragImageEntity dragImageEntity, MotionEvent event) {

        // 缩放前缩放比
        float oldScale = dragImageEntity.mDragImageScale;
        // The parent applies the pinch, and the refreshed corner points are then checked against
        // the inset image rect.
        super.scale(dragImageEntity, event);
        // 更新图片边界点坐标
        updateMatrix(dragImageEntity);

        // 放大时确保缩放到位后，边界点不超出图像边界
        if (dragImageEntity.mDragImageScale > oldScale) {
            if (dragImageEntity.mDragImageDstPoint[0] < srcImageRect.left + mLeft) {
                dragImageEntity.mDragImageScale = oldScale;
            } else if (dragImageEntity.mDragImageDstPoint[2] > srcImageRect.right - mRight) {
                dragImageEntity.mDragImageScale = oldScale;
            } else if (dragImageEntity.mDragImageDstPoint[1] < srcImageRect.top + mTop) {
                dragImageEntity.mDragImageScale = oldScale;
            } else if (dragImageEntity.mDragImageDstPoint[5] > srcImageRect.bottom - mBottom) {
                dragImageEntity.mDragImageScale = oldScale;
            }
        }

        // Marks the logo as edited only when the scale actually changed.
        if (oldScale != dragImageEntity.mDragImageScale) {
            changed = true;
        }
    }

    @Override
    public void translateByDelta(@NonNull DragImageEntity current, float deltaX, float deltaY) {

        // 浮点运算造成的误差
        float fixedThreshold = DensityUtils.dpToPxFloat(0.5f);

        if (current.mDragImageCenterPoint != null && srcImageRect != null) {
            // A move that would cross an inset edge is cut to the distance left to that edge.
            // Example: left edge at 110.3, limit 110 and deltaX -5 give -0.3, which is within the
            // threshold, so the move becomes 0.
            if (current.mDragImageDstPoint[0] + deltaX < srcImageRect.left + mLeft) {
                Logger2.log("LogoPreview#translateByDelta, 水印左边界溢出，进行位移修正.");
                deltaX = srcImageRect.left - current.mDragImageDstPoint[0] + mLeft;
                if (deltaX > -fixedThreshold) {
                    deltaX = 0;
                }
            } else if (current.mDragImageDstPoint[2] + deltaX > srcImageRect.right - mRight) {
                Logger2.log("LogoPreview#translateByDelta, 水印右边界溢出，进行位移修正.");
                deltaX = srcImageRect.right - current.mDragImageDstPoint[2] - mRight;
                if (deltaX < fixedThreshold) {
                    deltaX = 0;
                }
            }
            if (current.mDragImageDstPoint[1] + deltaY < srcImageRect.top + mTop) {
                Logger2.log("LogoPreview#translateByDelta, 水印上边界溢出，进行位移修正.");
                deltaY = srcImageRect.top - current.mDragImageDstPoint[1] + mTop;
                if (deltaY > -fixedThreshold) {
                    deltaY = 0;
                }
            } else if (current.mDragImageDstPoint[5] + deltaY > srcImageRect.bottom - mBottom) {
                Logger2.log("LogoPreview#translateByDelta, 水印下边界溢出，进行位移修正.");
                deltaY = srcImageRect.bottom - current.mDragImageDstPoint[5] - mBottom;
                if (deltaY < fixedThreshold) {
                    deltaY = 0;
                }
            }
            // The centre moves only when a nonzero delta remains after clamping.
            if (deltaX != 0 || deltaY != 0) {
                current.mDragImageCenterPoint.x += deltaX;
                current.mDragImageCenterPoint.y += deltaY;
            }
        }
        if (Math.abs(deltaX) > 0 || Math.abs(deltaY) > 0) {
            changed = true;
        }
    }
}

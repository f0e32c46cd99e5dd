/*
 * Draws the on-screen overlay for a focus region on a preview bitmap: a ring around a center point
 * when shapeType is 1, or four guide lines with shaded edge regions when shapeType is 2. isCircle
 * picks one of two sets of paints and paths, and that choice holds for the object's whole
 * lifetime. Touch handlers turn one-finger drags, two-finger distance changes and, for shapeType
 * 2, two-finger twists into moveCenter, resizeInner and rotate. These clamp the center, radii and
 * angle, recompute the eight key points through LinearBlurKeyPoints and rebuild the cached paths
 * and shaders through refreshGeometry. drawEffect only paints those cached objects, and only
 * between touch down and up or while drawing is enabled. onBitmapChanged sets the clip rectangle
 * and helper bounds and places the center; until it runs the clip rectangle is empty and nothing
 * drawn is visible.
 */
package app.zalvaria;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.cpeffect.widget.CompoundEffectPreview;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.library.uxkit.util.codingUtil.TouchGestureDetector.TouchState;

import ui.BitmapUtils;
import screen.ScreenConfig;
import effect.PreviewEffect;
import effect.PreviewEffectData;
import logging.Logger2;
import nativeprocess.NativeBitmapPipeline;
import camera.effect.PictureData;

public class ZalvaRiaRenderer extends PreviewEffect {
    /**
     * White at alpha 178 of 255 is the tint of the masked area and the strong end of the radial
     * and edge gradients; innerColor below, at alpha 7, is the near-clear end of the edge
     * gradients.
     */
    private final int outerColor = Color.argb(178, 255, 255, 255);
    private final int innerColor = Color.argb(7, 255, 255, 255);
    /**
     * In radians. rotate keeps it in [0, PI] and snaps it to 0 or 1.5707964F when close;
     * setGeometry stores whatever it is given.
     */
    private float angle;
    /**
     * These are pixel floors scaled by density in the constructor: with density 3, minRadius is 30
     * and minWidth, the smallest ring width, is 75.
     */
    private int minRadius;
    private int minWidth;
    /**
     * Scales getDefaultRadius in getMaxRingWidth; while it is 0, as the constructor sets it,
     * getMaxRingWidth returns minWidth and getInverseRatio returns 1.
     */
    private float sizeRatio;
    /**
     * Relative to the bitmap's top-left corner; drawing adds the viewInfo offsets. It starts at
     * (-1, -1) until onBitmapChanged or resetCenter places it, and moveCenter and resizeInner
     * clamp it to the bitmap.
     */
    private PointF centerPoint;
    /**
     * outerRadius minus innerRadius is the ring width; resizeInner keeps that difference when it
     * changes innerRadius.
     */
    private float innerRadius;
    private float outerRadius;
    /**
     * True from onTouchDown to onTouchUp; together with the inherited drawEnabled it decides
     * whether drawEffect paints anything besides setting the clip.
     */
    private boolean touchActive = false;
    /**
     * 1 draws the ring masks and two guide circles, 2 draws the edge regions and four guide lines,
     * and any other value draws nothing. Only 2 lets a two-finger twist call rotate.
     */
    private int shapeType = 1;
    /**
     * Holds the innerRadius captured by onPointerDown when a second finger lands; a pinch adds
     * half the change in finger distance to it.
     */
    private float rotationOffset = 0.0f;
    /**
     * Gets the bitmap bounds in onBitmapChanged, then four corners per region in the builders, and
     * returns the vertex arrays the region paths trace.
     */
    private CropGridGeometry shapeHelper;
    private boolean isCircle = true;
    /**
     * No method of this class sets it false, so each onBitmapChanged re-places the center and
     * replaces any earlier drag.
     */
    private boolean autoCenter = true;
    /**
     * The bitmap's area in view coordinates, empty until onBitmapChanged. drawEffect clips to it,
     * and it is the outer rectangle of innerMaskPath and outerMaskPath.
     */
    private RectF clipRect;
    /**
     * savedCenter and faceRadius hold detectFaceCenter's result in fitted display pixels, with -1
     * meaning no face found yet. A later failed detection leaves the earlier values in place.
     */
    private PointF savedCenter;
    private float faceRadius;
    private float[] savedXs;
    private float[] savedYs;
    /**
     * Pairs (0,1), (2,3), (4,5) and (6,7) are the ends of the four guide lines drawn in drawEffect.
     */
    private float[] pointsX = new float[8];
    private float[] pointsY = new float[8];
    /**
     * These circle-mode objects are created only when isCircle is true: the tinted rectangle with
     * a hole, and the two shaded face regions with their gradient paints.
     */
    private Paint innerMaskPaint;
    private Path innerMaskPath;
    private Paint leftHighlightPaint;
    private Path leftFacePath;
    private Paint rightHighlightPaint;
    private Path rightFacePath;
    /**
     * These line-mode objects are created only when isCircle is false: the outer mask, the ring,
     * four corner regions and their edge gradient paints.
     */
    private Paint outerPaint;
    private Path outerMaskPath;
    private Paint ringPaint;
    private Path ringMaskPath;
    private Path outerRingPath;
    private Paint ringGradientPaint;
    private Path topLeftPath;
    private Path bottomLeftPath;
    private Paint leftEdgePaint;
    private Path topRightPath;
    private Paint rightEdgePaint;
    private Path bottomRightPath;
    private Paint edgeShaderPaintA;
    private Paint edgeShaderPaintB;
    private Path scratchPathA;
    private Path scratchPathB;
    private Path scratchPathC;
    /**
     * Strokes the white guide circles or lines over the masks in both modes.
     */
    private Paint guidePaint;
    private Paint centerStrokePaint;

    /**
     * isCircle is fixed here because initPaints builds only that mode's objects. The radii start
     * at their floors, so with density 3 the ring spans radius 30 to 105.
     */
    public ZalvaRiaRenderer(CompoundEffectPreview renderer, boolean isCircle) {
        super(renderer);
        this.angle = 0.0f;
        this.sizeRatio = 0.0f;
        this.centerPoint = new PointF(-1.0f, -1.0f);
        this.clipRect = new RectF();
        this.savedCenter = new PointF(-1.0f, -1.0f);
        this.faceRadius = -1.0f;
        this.savedXs = new float[4];
        this.savedYs = new float[4];
        this.isCircle = isCircle;
        this.minRadius = (int)(10.0f * this.density);
        this.minWidth = (int)(25.0f * this.density);
        this.innerRadius = (float)this.minRadius;
        this.outerRadius = (float)(this.minRadius + this.minWidth);
        // Must follow the radius setup, because centerStrokePaint takes its stroke width from
        // innerRadius.
        this.initPaints();
        // Created after initPaints; the builders skip the region paths while it is null.
        this.shapeHelper = new CropGridGeometry();
    }

    /**
     * Only the paints and paths for the chosen mode are created; the other mode's fields stay
     * null. Builders and drawEffect select by isCircle in the same way, which keeps them consistent.
     */
    private void initPaints() {
        if (this.isCircle) {
            this.innerMaskPaint = new Paint();
            this.innerMaskPaint.setStyle(Paint.Style.FILL);
            this.innerMaskPaint.setFilterBitmap(true);
            this.innerMaskPaint.setAntiAlias(true);
            this.innerMaskPath = new Path();
            this.leftHighlightPaint = new Paint();
            this.leftHighlightPaint.setStyle(Paint.Style.FILL);
            this.leftHighlightPaint.setFilterBitmap(true);
            this.leftHighlightPaint.setAntiAlias(true);
            this.leftFacePath = new Path();
            this.rightHighlightPaint = new Paint();
            this.rightHighlightPaint.setStyle(Paint.Style.FILL);
            this.rightHighlightPaint.setFilterBitmap(true);
            this.rightHighlightPaint.setAntiAlias(true);
            this.rightFacePath = new Path();
        }
        else {
            // Unlike the other fill paints it has a plain color and no shader, so the whole area
            // outside the outer circle gets a flat tint.
            this.outerPaint = new Paint();
            this.outerPaint.setStyle(Paint.Style.FILL);
            this.outerPaint.setColor(this.outerColor);
            this.outerPaint.setFilterBitmap(true);
            this.outerPaint.setAntiAlias(true);
            this.outerMaskPath = new Path();
            this.topLeftPath = new Path();
            this.topRightPath = new Path();
            this.ringPaint = new Paint();
            this.ringPaint.setStyle(Paint.Style.FILL);
            this.ringPaint.setFilterBitmap(true);
            this.ringPaint.setAntiAlias(true);
            this.ringGradientPaint = new Paint();
            this.ringGradientPaint.setStyle(Paint.Style.FILL);
            this.ringGradientPaint.setFilterBitmap(true);
            this.ringGradientPaint.setAntiAlias(true);
            this.ringMaskPath = new Path();
            this.outerRingPath = new Path();
            this.leftEdgePaint = new Paint();
            this.leftEdgePaint.setStyle(Paint.Style.FILL);
            this.leftEdgePaint.setFilterBitmap(true);
            this.leftEdgePaint.setAntiAlias(true);
            this.bottomLeftPath = new Path();
            this.rightEdgePaint = new Paint();
            this.rightEdgePaint.setStyle(Paint.Style.FILL);
            this.rightEdgePaint.setFilterBitmap(true);
            this.rightEdgePaint.setAntiAlias(true);
            this.bottomRightPath = new Path();
            this.edgeShaderPaintA = new Paint();
            this.edgeShaderPaintA.setStyle(Paint.Style.FILL);
            this.edgeShaderPaintA.setFilterBitmap(true);
            this.edgeShaderPaintA.setAntiAlias(true);
            this.edgeShaderPaintB = new Paint();
            this.edgeShaderPaintB.setStyle(Paint.Style.FILL);
            this.edgeShaderPaintB.setFilterBitmap(true);
            this.edgeShaderPaintB.setAntiAlias(true);
        }

        // These are allocated in both modes, unlike the mode-specific objects above.
        this.scratchPathA = new Path();
        this.scratchPathB = new Path();
        this.scratchPathC = new Path();
        this.guidePaint = new Paint();
        this.guidePaint.setStyle(Paint.Style.STROKE);
        // -1 is 0xFFFFFFFF, opaque white.
        this.guidePaint.setColor(-1);
        this.guidePaint.setFilterBitmap(true);
        this.guidePaint.setAntiAlias(true);
        // The int cast drops the fraction: density 2.625 gives 5.25, drawn as 5 pixels.
        this.guidePaint.setStrokeWidth((float)((int)(ScreenConfig.density * 2.0f)));
        this.centerStrokePaint = new Paint();
        this.centerStrokePaint.setColor(-1);
        // Reads innerRadius once, at construction; later radius changes do not update this width.
        this.centerStrokePaint.setStrokeWidth(this.innerRadius);
        this.centerStrokePaint.setAntiAlias(true);
    }

    /**
     * Maps the first detected face into fitted display pixels and stores its center and a radius
     * in savedCenter and faceRadius. It returns early, changing nothing, when no face rectangle
     * exists or the original image is invalid.
     */
    private void detectFaceCenter() {
        int layoutWidth = this.detailLayout.getMeasuredWidth();
        int layoutHeight = this.detailLayout.getMeasuredHeight();

        try {
            // The rectangle is in 0..1 units of the detection frame; the scaling below turns it
            // into pixels by multiplying by the detection width and height.
            RectF faceRect = PictureData.getInstance().faceData.value.getFaceRectFirst();
            if(faceRect == null) {
                return;
            }

            int detectW = PictureData.getInstance().faceData.value.getDetectWidth();
            int detectH = PictureData.getInstance().faceData.value.getDetectHeight();
            faceRect = new RectF(faceRect.left * (float)detectW, faceRect.top * (float)detectH, faceRect.right * (float)detectW, faceRect.bottom * (float)detectH);
            NativeBitmap nativeBmp = NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original");
            if(!BitmapUtil.isBitmapValid(nativeBmp)) {
                return;
            }

            // Dividing the face pixels by the original image size gives 0..1 positions within that
            // image.
            PointF faceCenter = new PointF(faceRect.centerX() / (float)nativeBmp.getWidth(), faceRect.centerY() / (float)nativeBmp.getHeight());
            int bmpW = nativeBmp.getWidth();
            int bmpH = nativeBmp.getHeight();
            int displayW, displayH;
            // Fits the image inside the layout while keeping its aspect. A 3000x4000 image in a
            // 1080x1200 layout compares 1.333 with 1.111, so the height fills and the image is
            // 900x1200; a relatively wider image fills the width instead.
            if((float)bmpH / (float)bmpW > (float)layoutHeight / (float)layoutWidth) {
                displayW = (int)(bmpW * layoutHeight / (float)bmpH);
                displayH = layoutHeight;
            } else {
                displayW = layoutWidth;
                displayH = (int)(bmpH * layoutWidth / (float)bmpW);
            }

            // Scales the 0..1 center to the fitted size, so it is measured from the fitted image's
            // top-left corner.
            this.savedCenter.set(faceCenter.x * (float)displayW, faceCenter.y * (float)displayH);
            // Takes 80 percent of the larger face side in fitted pixels: a 600-pixel-wide face in
            // that 3000-wide image gives 0.2 * 900 * 0.8 = 144 for the width term.
            this.faceRadius = Math.max(faceRect.width() / (float)nativeBmp.getWidth() * (float)displayW * 0.8F, faceRect.height() / (float)nativeBmp.getHeight() * (float)displayH * 0.8F);
        } catch (Throwable e) {
            Logger2.f("EffectZalvaRia", e);
        }
    }

    /**
     * Rebuilds the cached paths and shaders for the current mode from centerPoint, the radii,
     * angle and pointsX/pointsY. Without viewInfo or detailLayout it does nothing, and the old
     * paths keep being drawn.
     */
    private void refreshGeometry() {
        if (this.viewInfo == null) {
            return;
        }
        if (this.detailLayout != null) {
            if (this.isCircle) {
                this.buildCircleShape();
            } else {
                this.buildLineShape();
            }
        }
    }

    /**
     * Builds circle-mode geometry: the tinted rectangle with a hole, two shaded regions bounded by
     * guide points 2 to 5, and the gradients that fill them. Everything is shifted by the viewInfo
     * offset into view coordinates.
     */
    private void buildCircleShape() {
        if (this.viewInfo == null) {
            return;
        }
        float offsetX = this.viewInfo.getOffsetX();
        float offsetY = this.viewInfo.getOffsetY();
        this.innerMaskPath.reset();
        // The rectangle runs counter-clockwise and the circle clockwise, and EVEN_ODD fill leaves
        // the circle unfilled, so the mask covers the clip area except a hole of innerRadius.
        this.innerMaskPath.addRect(new RectF(this.clipRect), Path.Direction.CCW);
        this.innerMaskPath.addCircle(this.centerPoint.x + offsetX, this.centerPoint.y + offsetY, this.innerRadius, Path.Direction.CW);
        this.innerMaskPath.close();
        this.innerMaskPath.setFillType(Path.FillType.EVEN_ODD);
        boolean isSlopeMode = false;
        if(this.shapeHelper != null) {
            this.leftFacePath.reset();
            this.rightFacePath.reset();
            // The left region uses corners 2, 3, 4 and 5 with flag true; the right region below
            // passes the same pairs in swapped order with flag false.
            this.shapeHelper.setCorners(this.pointsX[2] + offsetX, this.pointsY[2] + offsetY, this.pointsX[3] + offsetX, this.pointsY[3] + offsetY, this.pointsX[4] + offsetX, this.pointsY[4] + offsetY, this.pointsX[5] + offsetX, this.pointsY[5] + offsetY, true);
            PointF[] leftVerts = this.shapeHelper.buildVertices(this.shapeHelper.computeEdgeFlags());
            // If no vertices come back, the path stays empty after its reset and draws nothing.
            if(leftVerts != null) {
                this.leftFacePath.moveTo(leftVerts[0].x, leftVerts[0].y);
                this.leftFacePath.lineTo(leftVerts[1].x, leftVerts[1].y);
                this.leftFacePath.lineTo(leftVerts[2].x, leftVerts[2].y);
                // The first three vertices are always joined; a fourth, or a fourth and fifth, are
                // added when present, and any vertices past the fifth are not used.
                switch(leftVerts.length) {
                    case 4:
                        this.leftFacePath.lineTo(leftVerts[3].x, leftVerts[3].y);
                        break;
                    case 5:
                        this.leftFacePath.lineTo(leftVerts[3].x, leftVerts[3].y);
                        this.leftFacePath.lineTo(leftVerts[4].x, leftVerts[4].y);
                        break;
                }

                this.leftFacePath.lineTo(leftVerts[0].x, leftVerts[0].y);
            }

            this.leftFacePath.close();
            this.leftFacePath.setFillType(Path.FillType.WINDING);
            this.shapeHelper.setCorners(this.pointsX[4] + offsetX, this.pointsY[4] + offsetY, this.pointsX[5] + offsetX, this.pointsY[5] + offsetY, this.pointsX[2] + offsetX, this.pointsY[2] + offsetY, this.pointsX[3] + offsetX, this.pointsY[3] + offsetY, false);
            PointF[] rightVerts = this.shapeHelper.buildVertices(this.shapeHelper.computeEdgeFlags());
            if(rightVerts != null) {
                this.rightFacePath.moveTo(rightVerts[0].x, rightVerts[0].y);
                this.rightFacePath.lineTo(rightVerts[1].x, rightVerts[1].y);
                this.rightFacePath.lineTo(rightVerts[2].x, rightVerts[2].y);
                switch(rightVerts.length) {
                    case 4:
                        this.rightFacePath.lineTo(rightVerts[3].x, rightVerts[3].y);
                        break;
                    case 5:
                        this.rightFacePath.lineTo(rightVerts[3].x, rightVerts[3].y);
                        this.rightFacePath.lineTo(rightVerts[4].x, rightVerts[4].y);
                        break;
                }

                this.rightFacePath.lineTo(rightVerts[0].x, rightVerts[0].y);
            }

            this.rightFacePath.close();
            this.rightFacePath.setFillType(Path.FillType.WINDING);
        }

        // Radial tint from clear white at the center to outerColor at outerRadius, clamped beyond,
        // so alpha grows linearly with distance. With inner 30 and outer 105 the hole edge sits at
        // about 51, and everything past 105 gets 178.
        this.innerMaskPaint.setShader((Shader)(new RadialGradient(this.centerPoint.x + offsetX, this.centerPoint.y + offsetY, this.outerRadius, Color.argb(0, 255, 255, 255), this.outerColor, Shader.TileMode.CLAMP)));
        // angle is kept in [0, PI]. Folding angles more than 0.01 above PI/2 to PI - angle keeps
        // slopeAngle within about [0, PI/2], so sin and cos are never meaningfully negative; the
        // sign of the x offset is flipped instead. The tolerance matches line mode, so the snapped
        // value 1.5707964F stays on the slope side.
        isSlopeMode = isSlopeAngle(this.angle);
        float slopeAngle = isSlopeMode ? this.angle : (float)(Math.PI - this.angle);

        // Left highlight gradient
        float leftGradX = isSlopeMode ?
                this.pointsX[0] + (float)((outerRadius - innerRadius) * Math.sin(slopeAngle)) :
                this.pointsX[0] - (float)((outerRadius - innerRadius) * Math.sin(slopeAngle));
        float leftGradY = this.pointsY[0] + (float)((outerRadius - innerRadius) * Math.cos(slopeAngle));

        // The gradient starts one ring width, outerRadius minus innerRadius, away from guide point
        // 0. At angle 0 with a width of 75 it runs from (x0, y0 + 75) in innerColor to point 0 in
        // outerColor.
        this.leftHighlightPaint.setShader((Shader)(new LinearGradient(
                offsetX + leftGradX,
                offsetY + leftGradY,
                offsetX + this.pointsX[0],
                offsetY + this.pointsY[0],
                this.innerColor,
                this.outerColor,
                Shader.TileMode.CLAMP
        )));

        // Right highlight gradient
        float rightGradX = isSlopeMode ?
                this.pointsX[6] - (float)((outerRadius - innerRadius) * Math.sin(slopeAngle)) :
                this.pointsX[6] + (float)((outerRadius - innerRadius) * Math.sin(slopeAngle));
        float rightGradY = this.pointsY[6] - (float)((outerRadius - innerRadius) * Math.cos(slopeAngle));

        // Mirrors the left gradient: the offset from guide point 6 has the opposite sign, so at
        // angle 0 it runs from (x6, y6 - 75) to point 6.
        this.rightHighlightPaint.setShader((Shader)(new LinearGradient(
                offsetX + rightGradX,
                offsetY + rightGradY,
                offsetX + this.pointsX[6],
                offsetY + this.pointsY[6],
                this.innerColor,
                this.outerColor,
                Shader.TileMode.CLAMP
        )));

    }

    /**
     * Below PI/2, or within 0.01 of it. The tolerance puts angles just above PI/2 on the slope side.
     * This includes the snapped value 1.5707964F, which as a double is slightly larger than PI/2.
     */
    private static boolean isSlopeAngle(float angle) {
        // Example: 1.58 differs from PI/2 by about 0.009, so it counts; 1.6 differs by about
        // 0.029, so it does not, and callers then work with PI - 1.6, about 1.542.
        return angle < 1.5707963267948966 || -0.01F < (float)(angle - 1.5707963267948966) && (float)(angle - 1.5707963267948966) < 0.01F;
    }

    /**
     * Builds line-mode geometry: a flat tint outside the outer circle, a graded ring, four polygon
     * regions from the guide points, and the edge gradients. The corner order and the angle fold
     * match buildCircleShape.
     */
    private void buildLineShape() {
        if(this.viewInfo == null) {
            return;
        }

        float offsetX = this.viewInfo.getOffsetX();
        float offsetY = this.viewInfo.getOffsetY();
        this.outerMaskPath.reset();
        this.ringMaskPath.reset();
        this.outerRingPath.reset();
        // Rectangle minus outer circle under EVEN_ODD gives the area beyond outerRadius, which
        // outerPaint fills flat.
        this.outerMaskPath.addRect(new RectF(this.clipRect), Path.Direction.CCW);
        this.outerMaskPath.addCircle(this.centerPoint.x + offsetX, this.centerPoint.y + offsetY, this.outerRadius, Path.Direction.CW);
        this.outerMaskPath.close();
        this.outerMaskPath.setFillType(Path.FillType.EVEN_ODD);
        // Both circles wind the same way, so only EVEN_ODD makes this the annulus between
        // innerRadius and outerRadius rather than a full disc.
        this.ringMaskPath.addCircle(this.centerPoint.x + offsetX, this.centerPoint.y + offsetY, this.outerRadius, Path.Direction.CW);
        this.ringMaskPath.addCircle(this.centerPoint.x + offsetX, this.centerPoint.y + offsetY, this.innerRadius, Path.Direction.CW);
        this.ringMaskPath.close();
        this.ringMaskPath.setFillType(Path.FillType.EVEN_ODD);
        if(this.shapeHelper != null) {
            this.topLeftPath.reset();
            this.topRightPath.reset();
            this.bottomLeftPath.reset();
            this.bottomRightPath.reset();
            // The top regions use guide points 0, 1, 6 and 7, and the bottom ones below use 2 to
            // 5; each right-hand region passes its pairs swapped with flag false.
            this.shapeHelper.setCorners(this.pointsX[0] + offsetX, this.pointsY[0] + offsetY, this.pointsX[1] + offsetX, this.pointsY[1] + offsetY, this.pointsX[6] + offsetX, this.pointsY[6] + offsetY, this.pointsX[7] + offsetX, this.pointsY[7] + offsetY, true);
            PointF[] topLeftVerts = this.shapeHelper.buildVertices(this.shapeHelper.computeEdgeFlags());
            PointF[] topRightVerts;
            if(topLeftVerts != null) {
                this.topLeftPath.moveTo(topLeftVerts[0].x, topLeftVerts[0].y);
                this.topLeftPath.lineTo(topLeftVerts[1].x, topLeftVerts[1].y);
                this.topLeftPath.lineTo(topLeftVerts[2].x, topLeftVerts[2].y);
                switch(topLeftVerts.length) {
                    case 4:
                        this.topLeftPath.lineTo(topLeftVerts[3].x, topLeftVerts[3].y);
                        break;
                    case 5:
                        this.topLeftPath.lineTo(topLeftVerts[3].x, topLeftVerts[3].y);
                        this.topLeftPath.lineTo(topLeftVerts[4].x, topLeftVerts[4].y);
                        break;
                }

                this.topLeftPath.lineTo(topLeftVerts[0].x, topLeftVerts[0].y);
            }

            this.topLeftPath.close();
            this.topLeftPath.setFillType(Path.FillType.WINDING);
            this.shapeHelper.setCorners(this.pointsX[6] + offsetX, this.pointsY[6] + offsetY, this.pointsX[7] + offsetX, this.pointsY[7] + offsetY, this.pointsX[0] + offsetX, this.pointsY[0] + offsetY, this.pointsX[1] + offsetX, this.pointsY[1] + offsetY, false);
            topRightVerts = this.shapeHelper.buildVertices(this.shapeHelper.computeEdgeFlags());
            if(topRightVerts != null) {
                this.topRightPath.moveTo(topRightVerts[0].x, topRightVerts[0].y);
                this.topRightPath.lineTo(topRightVerts[1].x, topRightVerts[1].y);
                this.topRightPath.lineTo(topRightVerts[2].x, topRightVerts[2].y);
                switch(topRightVerts.length) {
                    case 4:
                        this.topRightPath.lineTo(topRightVerts[3].x, topRightVerts[3].y);
                        break;
                    case 5:
                        this.topRightPath.lineTo(topRightVerts[3].x, topRightVerts[3].y);
                        this.topRightPath.lineTo(topRightVerts[4].x, topRightVerts[4].y);
                        break;
                }

                this.topRightPath.lineTo(topRightVerts[0].x, topRightVerts[0].y);
            }

            this.topRightPath.close();
            this.topRightPath.setFillType(Path.FillType.WINDING);
            this.shapeHelper.setCorners(this.pointsX[2] + offsetX, this.pointsY[2] + offsetY, this.pointsX[3] + offsetX, this.pointsY[3] + offsetY, this.pointsX[4] + offsetX, this.pointsY[4] + offsetY, this.pointsX[5] + offsetX, this.pointsY[5] + offsetY, true);
            PointF[] bottomLeftVerts = this.shapeHelper.buildVertices(this.shapeHelper.computeEdgeFlags());
            if(bottomLeftVerts != null) {
                this.bottomLeftPath.moveTo(bottomLeftVerts[0].x, bottomLeftVerts[0].y);
                this.bottomLeftPath.lineTo(bottomLeftVerts[1].x, bottomLeftVerts[1].y);
                this.bottomLeftPath.lineTo(bottomLeftVerts[2].x, bottomLeftVerts[2].y);
                switch(bottomLeftVerts.length) {
                    case 4:
                        this.bottomLeftPath.lineTo(bottomLeftVerts[3].x, bottomLeftVerts[3].y);
                        break;
                    case 5:
                        this.bottomLeftPath.lineTo(bottomLeftVerts[3].x, bottomLeftVerts[3].y);
                        this.bottomLeftPath.lineTo(bottomLeftVerts[4].x, bottomLeftVerts[4].y);
                        break;
                }

                this.bottomLeftPath.lineTo(bottomLeftVerts[0].x, bottomLeftVerts[0].y);
            }

            this.bottomLeftPath.close();
            this.bottomLeftPath.setFillType(Path.FillType.WINDING);
            this.shapeHelper.setCorners(this.pointsX[4] + offsetX, this.pointsY[4] + offsetY, this.pointsX[5] + offsetX, this.pointsY[5] + offsetY, this.pointsX[2] + offsetX, this.pointsY[2] + offsetY, this.pointsX[3] + offsetX, this.pointsY[3] + offsetY, false);
            PointF[] bottomRightVerts = this.shapeHelper.buildVertices(this.shapeHelper.computeEdgeFlags());
            if(bottomRightVerts != null) {
                this.bottomRightPath.moveTo(bottomRightVerts[0].x, bottomRightVerts[0].y);
                this.bottomRightPath.lineTo(bottomRightVerts[1].x, bottomRightVerts[1].y);
                this.bottomRightPath.lineTo(bottomRightVerts[2].x, bottomRightVerts[2].y);
                switch(bottomRightVerts.length) {
                    case 4:
                        this.bottomRightPath.lineTo(bottomRightVerts[3].x, bottomRightVerts[3].y);
                        break;
                    case 5:
                        this.bottomRightPath.lineTo(bottomRightVerts[3].x, bottomRightVerts[3].y);
                        this.bottomRightPath.lineTo(bottomRightVerts[4].x, bottomRightVerts[4].y);
                        break;
                }

                this.bottomRightPath.lineTo(bottomRightVerts[0].x, bottomRightVerts[0].y);
            }

            this.bottomRightPath.close();
            this.bottomRightPath.setFillType(Path.FillType.WINDING);
        }

        // Same radial tint as circle mode, here limited to the ring by ringMaskPath; the flat tint
        // outside comes from outerPaint in the same outerColor.
        this.ringPaint.setShader((Shader)(new RadialGradient(this.centerPoint.x + offsetX, this.centerPoint.y + offsetY, this.outerRadius, Color.argb(0, 255, 255, 255), this.outerColor, Shader.TileMode.CLAMP)));
        // No view offset here, so this gradient is in bitmap coordinates. It is opaque white out
        // to the inner radius and fades to clear at the outer one: inner 30 and outer 105 put the
        // middle stop at 0.286. A zero outerRadius makes that stop 1 instead of dividing by zero.
        this.ringGradientPaint.setShader((Shader)(new RadialGradient(this.centerPoint.x, this.centerPoint.y, this.outerRadius, new int[]{Color.argb(255, 255, 255, 255), Color.argb(255, 255, 255, 255), Color.argb(0, 255 ,255 ,255)}, new float[]{0.0F, this.outerRadius != 0.0F ? this.innerRadius / this.outerRadius : 1.0F, 1.0F}, Shader.TileMode.CLAMP)));
        boolean isSlopeMode = false;

        // Same fold as buildCircleShape: angles outside the slope side are replaced by PI - angle.
        float slopeAngle = this.angle;
        if(isSlopeAngle(slopeAngle)) {
            isSlopeMode = true;
        }

        if(!isSlopeMode) {
            slopeAngle = (float)(Math.PI - (double)this.angle);
        }

        // Logs which side of the fold was taken.
        Logger2.b("includeAngle", isSlopeMode ? "true" : "false");
        // Same gradient start as circle mode. It feeds leftEdgePaint in view coordinates and
        // edgeShaderPaintA, where the offsets are added and then removed to give bitmap
        // coordinates, running from opaque white to clear black.
        float leftGradX = isSlopeMode ?
                this.pointsX[0] + (float)((double)(outerRadius - innerRadius) * Math.sin((double)slopeAngle)) :
                this.pointsX[0] - (float)((double)(outerRadius - innerRadius) * Math.sin((double)slopeAngle));
        float leftGradY = this.pointsY[0] + (float)((double)(outerRadius - innerRadius) * Math.cos((double)slopeAngle));

        // Left edge gradient
        this.leftEdgePaint.setShader((Shader)(new LinearGradient(
                offsetX + leftGradX,
                offsetY + leftGradY,
                offsetX + this.pointsX[0],
                offsetY + this.pointsY[0],
                this.innerColor,
                this.outerColor,
                Shader.TileMode.CLAMP
        )));

        // Left edge shader without the view offset
        this.edgeShaderPaintA.setShader((Shader)(new LinearGradient(
                offsetX + leftGradX - offsetX,
                offsetY + leftGradY - offsetY,
                offsetX + this.pointsX[0] - offsetX,
                offsetY + this.pointsY[0] - offsetY,
                Color.argb(255, 255, 255, 255),
                Color.argb(0, 0, 0, 0),
                Shader.TileMode.CLAMP
        )));

        // The offset from guide point 6 has the opposite sign to the left one; rightEdgePaint and
        // edgeShaderPaintB below use it the way the left pair uses theirs.
        float rightGradX = isSlopeMode ?
                this.pointsX[6] - (float)((double)(outerRadius - innerRadius) * Math.sin((double)slopeAngle)) :
                this.pointsX[6] + (float)((double)(outerRadius - innerRadius) * Math.sin((double)slopeAngle));
        float rightGradY = this.pointsY[6] - (float)((double)(outerRadius - innerRadius) * Math.cos((double)slopeAngle));

        // Right edge gradient
        this.rightEdgePaint.setShader((Shader)(new LinearGradient(
                offsetX + rightGradX,
                offsetY + rightGradY,
                offsetX + this.pointsX[6],
                offsetY + this.pointsY[6],
                this.innerColor,
                this.outerColor,
                Shader.TileMode.CLAMP
        )));

        // Right edge shader without the view offset
        this.edgeShaderPaintB.setShader((Shader)(new LinearGradient(
                offsetX + rightGradX - offsetX,
                offsetY + rightGradY - offsetY,
                offsetX + this.pointsX[6] - offsetX,
                offsetY + this.pointsY[6] - offsetY,
                Color.argb(255, 255, 255, 255),
                Color.argb(0, 0, 0, 0),
                Shader.TileMode.CLAMP
        )));
    }

    /**
     * Returns the smaller of width and height, or 0 for null: 900 for a 900x1200 bitmap.
     */
    public static int minSide(Bitmap bitmap) {
        int a = bitmap != null ? bitmap.getWidth() : 0;
        int b = bitmap != null ? bitmap.getHeight() : 0;
        return a > b ? b : a;
    }

    public float getInnerRadius() {
        return this.innerRadius;
    }

    /**
     * The bitmap's smaller side, but never below minRadius, so the inner-radius clamp range is
     * never empty; with no bitmap it is minRadius.
     */
    public float getMaxInnerRadius() {
        float a = (float)minSide(this.bitmap);
        return (float)(!(a > this.minRadius) ? this.minRadius : a);
    }

    public int getMinRadius() {
        return this.minRadius;
    }

    /**
     * getDefaultRadius times sizeRatio, floored at minWidth.
     */
    public float getMaxRingWidth() {
        float a = this.getDefaultRadius() * this.sizeRatio;
        return (float)(!(a > this.minWidth) ? this.minWidth : a);
    }

    public float getOuterRadius() {
        return this.outerRadius;
    }

    public float getInverseRatio() {
        return 1.0F - this.sizeRatio;
    }

    /**
     * Returns 0 rather than failing when the bitmap is not valid.
     */
    public int getBitmapHeight() {
        return BitmapUtils.isValidBitmap(this.bitmap) ? this.bitmap.getHeight() : 0;
    }

    public int getBitmapWidth() {
        return BitmapUtils.isValidBitmap(this.bitmap) ? this.bitmap.getWidth() : 0;
    }

    public float getFaceRadius() {
        return this.faceRadius;
    }

    /**
     * Smaller bitmap side over 2.5: 360 for a 900x1200 bitmap, 0 without one.
     */
    public float getDefaultRadius() {
        return (float)minSide(this.bitmap) / 2.5F;
    }

    /**
     * Sets the radii and angle together. The inner radius is clamped to [minRadius,
     * getMaxInnerRadius()], the width only from below at minWidth, and the angle is stored without
     * rotate's wrap or snap. With floors 30 and 75, setGeometry(10, 20, 0) gives inner 30 and
     * outer 105.
     */
    public void setGeometry(float innerRadius, float outerWidth, float angle) {
        float clampedInner = innerRadius;
        if(innerRadius < (float)this.minRadius) {
            clampedInner = (float)this.minRadius;
        } else if(innerRadius > this.getMaxInnerRadius()) {
            clampedInner = this.getMaxInnerRadius();
        }

        float clampedWidth = outerWidth;
        if(outerWidth < (float)this.minWidth) {
            clampedWidth = (float)this.minWidth;
        }

        this.innerRadius = clampedInner;
        this.outerRadius = clampedInner + clampedWidth;
        this.angle = angle;
        // Without a bitmap the key points are computed for a 0x0 area.
        int bitmapW = this.bitmap != null ? this.bitmap.getWidth() : 0;
        int bitmapH = this.bitmap != null ? this.bitmap.getHeight() : 0;
        LinearBlurKeyPoints.computeLinearBlurPoints(this.pointsX, this.pointsY, this.centerPoint.x, this.centerPoint.y, this.angle, this.innerRadius, this.outerRadius, bitmapW, bitmapH);
        this.refreshGeometry();
    }

    /**
     * Leaves the center alone while the bitmap is invalid, and recomputes neither key points nor
     * paths.
     */
    public void resetCenter() {
        if(this.centerPoint != null && BitmapUtils.isValid(this.bitmap)) {
            this.centerPoint.set((float)this.bitmap.getWidth() / 2.0F, (float)this.bitmap.getHeight() / 2.0F);
        }

    }

    public void setShapeType(int type) {
        this.shapeType = type;
    }

    /**
     * Only stores the coordinate; key points and paths stay as they were until a call that
     * recomputes them, such as moveCenter or setGeometry.
     */
    public void setCenterX(float x) {
        if(this.centerPoint == null) {
            this.resetCenter();
        }

        if(this.centerPoint != null) {
            this.centerPoint.x = x;
        }

    }

    public void setCenterY(float y) {
        if(this.centerPoint == null) {
            this.resetCenter();
        }

        if(this.centerPoint != null) {
            this.centerPoint.y = y;
        }

    }

    public float getAngle() {
        return this.angle;
    }

    /**
     * Returns 0 if no center point exists even after trying resetCenter.
     */
    public float getCenterX() {
        if(this.centerPoint == null) {
            this.resetCenter();
        }

        return this.centerPoint != null ? this.centerPoint.x : 0.0F;
    }

    public float getCenterY() {
        if(this.centerPoint == null) {
            this.resetCenter();
        }

        return this.centerPoint != null ? this.centerPoint.y : 0.0F;
    }

    /**
     * Shifts the center by the delta and clamps it to the bitmap, edges included. It returns
     * false, changing nothing, with no bitmap or a zero delta; otherwise it returns true even if
     * clamping kept the center in place.
     */
    public boolean moveCenter(float deltaX, float deltaY, boolean flag) {
        if(this.bitmap == null) {
            return false;
        } else {
            boolean moved = deltaX != 0.0F || deltaY != 0.0F;
            if(moved) {
                this.centerPoint.x = this.centerPoint.x + deltaX;
                this.centerPoint.y = this.centerPoint.y + deltaY;
                // Example: center (100, 50) on a 900x1200 bitmap with delta (-150, 20) ends at (0,
                // 70).
                if(this.centerPoint.x < 0.0F) {
                    this.centerPoint.x = 0.0F;
                } else if(this.centerPoint.x > (float)this.bitmap.getWidth()) {
                    this.centerPoint.x = (float)this.bitmap.getWidth();
                }

                if(this.centerPoint.y < 0.0F) {
                    this.centerPoint.y = 0.0F;
                } else if(this.centerPoint.y > (float)this.bitmap.getHeight()) {
                    this.centerPoint.y = (float)this.bitmap.getHeight();
                }

                // Key points depend on the center, so they and the paths are rebuilt after every
                // move.
                LinearBlurKeyPoints.computeLinearBlurPoints(this.pointsX, this.pointsY, this.centerPoint.x, this.centerPoint.y, this.angle, this.innerRadius, this.outerRadius, this.bitmap.getWidth(), this.bitmap.getHeight());
                this.refreshGeometry();
            }

            return moved;
        }
    }

    /**
     * Adds deltaAngle, wraps into [0, PI] and snaps near 0, PI and PI/2. Returns false with no
     * bitmap or a zero delta. snapFlag needs at least one element; its first entry is set true on
     * a snap and never cleared here.
     */
    public boolean rotate(float deltaAngle, boolean forceRefresh, boolean[] snapFlag) {
        if(this.bitmap == null) {
            return false;
        } else {
            boolean rotated = deltaAngle != 0.0F;
            if(rotated) {
                // A single wrap by PI, so from an angle in [0, PI] any step no larger than PI in
                // size lands back in [0, PI].
                this.angle += deltaAngle;
                if(this.angle < 0.0F) {
                    this.angle = (float)((double)this.angle + Math.PI);
                } else if(this.angle > Math.PI) {
                    this.angle = (float)((double)this.angle - Math.PI);
                }

                // Snap to 0 or PI/2 when within 6 degrees
                if(Math.PI - this.angle <= 0.10471975803375244) {
                    this.angle = 0.0F;
                    snapFlag[0] = true;
                } else if(this.angle <= 0.10471976F) {
                    this.angle = 0.0F;
                    snapFlag[0] = true;
                } else if(Math.abs(1.5707963267948966 - this.angle) <= 0.10471975803375244) {
                    this.angle = 1.5707964F;
                    snapFlag[0] = true;
                }

                LinearBlurKeyPoints.computeLinearBlurPoints(this.pointsX, this.pointsY, this.centerPoint.x, this.centerPoint.y, this.angle, this.innerRadius, this.outerRadius, this.bitmap.getWidth(), this.bitmap.getHeight());
                this.refreshGeometry();
            }

            return rotated;
        }
    }

    /**
     * Sets a new inner radius while keeping the ring width, and moves the center by deltaX and
     * deltaY. The radius is clamped to [minRadius, getMaxInnerRadius()] and the center to the
     * bitmap. Returns false with no bitmap, or when the clamped radius equals the current one and
     * both deltas are zero.
     */
    public boolean resizeInner(float innerRadius, float deltaX, float deltaY, boolean flag) {
        if(this.bitmap == null) {
            return false;
        } else {
            float clampedInner = innerRadius;
            if(innerRadius < (float)this.minRadius) {
                clampedInner = (float)this.minRadius;
            } else if(innerRadius > this.getMaxInnerRadius()) {
                clampedInner = this.getMaxInnerRadius();
            }

            boolean resized = this.innerRadius != clampedInner || deltaX != 0.0F || deltaY != 0.0F;
            if(resized) {
                this.centerPoint.x = this.centerPoint.x + deltaX;
                this.centerPoint.y = this.centerPoint.y + deltaY;
                if(this.centerPoint.x < 0.0F) {
                    this.centerPoint.x = 0.0F;
                } else if(this.centerPoint.x > (float)this.bitmap.getWidth()) {
                    this.centerPoint.x = (float)this.bitmap.getWidth();
                }

                if(this.centerPoint.y < 0.0F) {
                    this.centerPoint.y = 0.0F;
                } else if(this.centerPoint.y > (float)this.bitmap.getHeight()) {
                    this.centerPoint.y = (float)this.bitmap.getHeight();
                }

                // Keeps the width: inner 30 and outer 105 resized to inner 50 give outer 125.
                float newOuterRadius = this.outerRadius - this.innerRadius + clampedInner;
                this.outerRadius = newOuterRadius;
                this.innerRadius = clampedInner;
                LinearBlurKeyPoints.computeLinearBlurPoints(this.pointsX, this.pointsY, this.centerPoint.x, this.centerPoint.y, this.angle, this.innerRadius, newOuterRadius, this.bitmap.getWidth(), this.bitmap.getHeight());
                this.refreshGeometry();
            }

            return resized;
        }
    }

    /**
     * Sets outerRadius to innerRadius plus outerWidth. Unlike setGeometry it applies no minWidth
     * floor and needs no bitmap. Returns false when the radius would not change, for example width
     * 75 on inner 30 when outer is already 105.
     */
    public boolean resizeOuter(float outerWidth, boolean flag) {
        boolean resized = this.outerRadius != this.innerRadius + outerWidth;
        if(resized) {
            this.outerRadius = this.innerRadius + outerWidth;
            int bitmapW = this.bitmap != null ? this.bitmap.getWidth() : 0;
            int bitmapH = this.bitmap != null ? this.bitmap.getHeight() : 0;
            LinearBlurKeyPoints.computeLinearBlurPoints(this.pointsX, this.pointsY, this.centerPoint.x, this.centerPoint.y, this.angle, this.innerRadius, this.outerRadius, bitmapW, bitmapH);
            this.refreshGeometry();
        }

        return resized;
    }

    /**
     * Paints masks first and guides on top, after clipping to the bitmap area. It always returns
     * true, even when nothing is painted.
     */
    @Override
    public boolean drawEffect(Canvas canvas) {
        canvas.clipRect(this.clipRect);
        // In the mask pass shapeType picks ring or edge regions, and isCircle picks the matching
        // set of cached paths and paints.
        if(this.touchActive || this.drawEnabled) {
            if(this.shapeType == 1) {
                if(this.isCircle) {
                    canvas.drawPath(this.innerMaskPath, this.innerMaskPaint);
                } else {
                    canvas.drawPath(this.outerMaskPath, this.outerPaint);
                    canvas.drawPath(this.ringMaskPath, this.ringPaint);
                }
            } else if(this.shapeType == 2) {
                if(this.isCircle) {
                    canvas.drawPath(this.leftFacePath, this.leftHighlightPaint);
                    canvas.drawPath(this.rightFacePath, this.rightHighlightPaint);
                } else {
                    // Line mode draws only the two bottom regions here; their paints carry the
                    // edge gradients anchored at guide points 0 and 6.
                    canvas.drawPath(this.bottomLeftPath, this.leftEdgePaint);
                    canvas.drawPath(this.bottomRightPath, this.rightEdgePaint);
                }
            }
        }

        if(this.touchActive || this.drawEnabled) {
            // viewInfo is read without a null check here, so it must be set whenever drawing is
            // active.
            float offsetX = this.viewInfo.getOffsetX();
            float offsetY = this.viewInfo.getOffsetY();
            if(this.shapeType == 1) {
                // Guide circles at both radii, shifted into view coordinates by the offsets.
                canvas.drawCircle(this.centerPoint.x + offsetX, this.centerPoint.y + offsetY, this.innerRadius, this.guidePaint);
                canvas.drawCircle(this.centerPoint.x + offsetX, this.centerPoint.y + offsetY, this.outerRadius, this.guidePaint);
            } else if(this.shapeType == 2) {
                canvas.drawLine(offsetX + this.pointsX[0], offsetY + this.pointsY[0], offsetX + this.pointsX[1], offsetY + this.pointsY[1], this.guidePaint);
                canvas.drawLine(offsetX + this.pointsX[2], offsetY + this.pointsY[2], offsetX + this.pointsX[3], offsetY + this.pointsY[3], this.guidePaint);
                canvas.drawLine(offsetX + this.pointsX[4], offsetY + this.pointsY[4], offsetX + this.pointsX[5], offsetY + this.pointsY[5], this.guidePaint);
                canvas.drawLine(offsetX + this.pointsX[6], offsetY + this.pointsY[6], offsetX + this.pointsX[7], offsetY + this.pointsY[7], this.guidePaint);
            }
        }

        return true;
    }

    /**
     * Ignores null or recycled bitmaps before handing the bitmap to the superclass. For a valid
     * bitmap it puts the helper bounds and clip rectangle on the bitmap area and, with autoCenter,
     * centers on a detected face or else the bitmap middle. It does not recompute key points or
     * rebuild paths; that waits for the next geometry call.
     */
    @Override
    public void onBitmapChanged(Bitmap bitmap) {
        if(bitmap == null) {
            return;
        }

        if(bitmap.isRecycled()) {
            return;
        }

        super.onBitmapChanged(bitmap);
        if(BitmapUtils.isValid(this.bitmap)) {
            int bitmapW = this.getBitmapWidth();
            int bitmapH = this.getBitmapHeight();
            float offsetX = this.viewInfo.getOffsetX();
            float offsetY = this.viewInfo.getOffsetY();
            this.shapeHelper.setBounds(offsetX, offsetY, offsetX + (float)bitmapW, offsetY + (float)bitmapH);
            this.clipRect.set(offsetX, offsetY, offsetX + (float)bitmapW, offsetY + (float)bitmapH);
            if(this.autoCenter) {
                this.detectFaceCenter();
                // -1 in both coordinates is the no-face value set in the constructor.
                if(this.savedCenter.x != -1.0F && this.savedCenter.y != -1.0F) {
                    this.centerPoint.set(this.savedCenter.x, this.savedCenter.y);
                } else {
                    // Example: a 900x1200 bitmap with no face puts the center at (450, 600).
                    this.centerPoint.set((float)bitmapW / 2.0F, (float)bitmapH / 2.0F);
                }
            }
        }
    }

    @Override
    protected PreviewEffectData onCreateEffectData(Bitmap bitmap) {
        return this.createEffectData(bitmap);
    }

    @Override
    public boolean onTouchDown(MotionEvent event, TouchState touchState) {
        // Showing the overlay here makes drawEffect paint masks and guides during the gesture.
        // Returning false does not consume the event.
        this.touchActive = true;
        this.dragEnabled = true;
        return false;
    }

    /**
     * With two fingers, a twist rotates (shapeType 2 only) and a distance change resizes the inner
     * radius; with one finger, a drag moves the center. Each branch is skipped while the touch
     * state reports a scale or move trigger, and the result is true if any call changed the
     * geometry.
     */
    @Override
    public boolean onTouchMove(MotionEvent event, TouchState touchState) {
        boolean changed = false;
        if(touchState.isMultiTouch()) {
            if(this.shapeType == 2 && touchState.isRotating() && !touchState.isScaleTriggered() && !touchState.isMoveTriggered()) {
                boolean[] snap = new boolean[1];
                changed |= this.rotate(touchState.getAngleDelta(), true, snap);
                if(snap[0]) {
                    // After a snap the rotating state is cleared on touchState, so this branch
                    // stops firing while isRotating reports false, and the snapped angle holds.
                    touchState.setRotating(false);
                }
            }

            if(touchState.isRotatingFlag() && !touchState.isScaleTriggered() && !touchState.isMoveTriggered()) {
                // Half the change in finger distance is added: rotationOffset 60, a start distance
                // of 200 and a current one of 300 give an inner radius of 110.
                float innerOffset = (touchState.getDistance() - touchState.getInitialDistance()) / 2.0F;
                float innerRadius = this.rotationOffset + innerOffset;
                float minInner = (float)this.minRadius;
                // Floors the radius at minRadius here; resizeInner also applies the upper clamp.
                innerRadius = innerRadius < minInner ? minInner : innerRadius;
                changed |= this.resizeInner(innerRadius, touchState.getDeltaX(), touchState.getDeltaY(), true);
            }
        } else if(touchState.isMoved() && !touchState.isScaleTriggered() && !touchState.isMoveTriggered()) {
            changed |= this.moveCenter(touchState.getDeltaX(), touchState.getDeltaY(), true);
        }

        return changed;
    }

    /**
     * Captures the inner radius as the pinch base when a second finger lands, and does not consume
     * the event.
     */
    @Override
    public boolean onPointerDown(MotionEvent event, TouchState touchState) {
        if(touchState.isMultiTouch()) {
            this.rotationOffset = this.innerRadius;
        }

        return false;
    }

    /**
     * Hides the overlay and ends dragging; drawEffect stops painting unless drawEnabled is set.
     */
    @Override
    public boolean onTouchUp(MotionEvent event, TouchState touchState) {
        this.touchActive = false;
        this.dragEnabled = false;
        return false;
    }

    /**
     * Does nothing when a pointer lifts; rotationOffset keeps its value until the next multi-touch
     * pointer down.
     */
    @Override
    public boolean onPointerUp(MotionEvent event, TouchState touchState) {
        return false;
    }
}

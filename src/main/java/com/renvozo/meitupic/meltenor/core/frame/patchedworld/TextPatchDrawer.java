/*
 * Paints a TextPatch's cached lines, either as horizontal rows or, for vertical patches, as
 * columns with one character per cell running left to right or right to left. Positions are worked
 * out in the patch's intrinsic units from its padding, its content size, and the cache's marginX
 * pitch and marginY baseline offset. They are then multiplied by the bounds height over the
 * intrinsic height and shifted to the bounds origin. draw() applies a content matrix chosen by
 * canvas type and fills the canvas size, while drawBitmapInRect either defers to the base class or
 * maps the patch bounds first.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.renvozo.image_process.VideoPuzzleModel;
import com.renvozo.library.uxkit.util.codingUtil.BitmapCanvas;

public class TextPatchDrawer extends BasePatchDrawable<TextPatch> {

    private static final String TAG = TextPatchDrawer.class.getSimpleName();

    public TextPatchDrawer(@NonNull TextPatch patch) {
        super(patch);
    }

    private void drawTextLines(@NonNull Canvas c, Rect bounds, TextPaintCache drawTextEssential) {
        if (drawTextEssential == null || drawTextEssential.lines == null) {
            return;
        }

        float drawTextWidth = patch.getContentWidth();
        float drawTextHeight = patch.getContentHeight();
        // For example, an intrinsic height of 200 drawn into bounds 100 high gives 0.5, so a top
        // padding of 20 lands 10px below bounds.top.
        float scale = (float) bounds.height() / patch.getIntrinsicHeight();
        float paddingLeft = patch.getPaddingLeft();
        float paddingTop = patch.getPaddingTop();

        if (patch.isVertical()) {
            float xDrawStart;
            if (patch.isOrientationRTL()) {
                // RTL, right start position
                xDrawStart = paddingLeft + drawTextWidth;
            } else {
                // LTR
                xDrawStart = paddingLeft;
            }

            // This is the total width of all columns; with 3 lines and marginX 40 it is 120.
            float lineTypeSetHeight = drawTextEssential.lines.size() * drawTextEssential.marginX;

            // computed with offset
            switch (patch.getHorizontalAlign()) {
                // Take content width 300, padding 10 and 3 columns of 40. LTR centre starts at
                // 10+90+20=120 and steps right to 160 and 200. RTL centre starts at 210+10-20=200
                // and steps left to 160 and 120, giving the same columns mirrored.
                case CENTER:
                    if (patch.isOrientationRTL()) {
                        xDrawStart = (drawTextWidth + lineTypeSetHeight) / 2f + paddingLeft - drawTextEssential.marginX / 2f;
                    } else {
                        xDrawStart += (drawTextWidth - lineTypeSetHeight) / 2f + drawTextEssential.marginX / 2f;
                    }
                    break;
                // With the same numbers, LTR right starts at 10+300-120+40=230, while RTL right
                // keeps the 310 set above.
                case RIGHT:
                    if (!patch.isOrientationRTL()) {
                        // x Position, if RIGHT
                        xDrawStart += drawTextWidth - lineTypeSetHeight + drawTextEssential.marginX;
                    }
                    break;
                // RTL left starts at 120+10-40=90 and steps left down to 10; LTR left keeps
                // paddingLeft.
                case LEFT:
                    if (patch.isOrientationRTL()) {
                        // x Position, if LEFT
                        xDrawStart = lineTypeSetHeight + paddingLeft - drawTextEssential.marginX;
                    }
            }

            // Keeps the first column inside the content. For example, RTL centre with 10 columns
            // of 40 computes 340 and is pulled back to 310.
            if (patch.isOrientationRTL()) {
                float boundarySize = drawTextWidth + paddingLeft;
                if (xDrawStart > boundarySize) {
                    xDrawStart = boundarySize;
                }
            } else {
                if (xDrawStart < 0) {
                    xDrawStart = 0;
                }
            }

            float xOffset = 0;
            for (String line : drawTextEssential.lines) {
                // A column's height uses marginX per character, the same pitch that separates
                // columns.
                float lineHeight = line.length() * drawTextEssential.marginX;

                // computed with offset
                float yDrawStart = paddingTop;
                float yOffset = 0;

                switch (patch.getVerticalAlign()) {
                    case CENTER:
                        yDrawStart += (drawTextHeight - lineHeight) / 2f;
                        break;
                    case BOTTOM:
                        yDrawStart += drawTextHeight - lineHeight;
                        break;
                    default:
                        break;
                }

                // A column taller than the content box starts at the top padding instead of above
                // it.
                if (yDrawStart < paddingTop) {
                    yDrawStart = paddingTop;
                }

                for (int j = 0; j < line.length(); j++) {
                    String word = String.valueOf(line.charAt(j));

                    float x = bounds.left + (patch.isOrientationRTL() ? xDrawStart - xOffset : xDrawStart + xOffset) * scale;
                    // marginY moves each cell's baseline down from the cell top.
                    float y = bounds.top + (yDrawStart + yOffset + drawTextEssential.marginY) * scale;
                    c.drawText(word, x, y, drawTextEssential.getScaledPaint(scale));

                    yOffset += drawTextEssential.marginX;
                }

                xOffset += drawTextEssential.marginX;
            }
        } else {
            // offset from text line height with align mode
            float lineTypeSetHeight = (int) (drawTextEssential.lines.size() * drawTextEssential.marginX);

            // Rows use marginX as the line pitch, and their total height is truncated to whole
            // units before alignment.
            switch (patch.getVerticalAlign()) {
                case CENTER:
                    paddingTop += (drawTextHeight - lineTypeSetHeight) / 2f;
                    break;
                case BOTTOM:
                    paddingTop += drawTextHeight - lineTypeSetHeight;
                    break;
                default:
                    break;
            }

            if (paddingTop < 0) {
                paddingTop = 0;
            }

            switch (patch.getHorizontalAlign()) {
                // CENTER falls through into RIGHT after halving the width, so the anchor x moves
                // by half the content width instead of all of it, for example 150 instead of 300.
                case CENTER:
                    // start x: half width, then shifted like RIGHT
                    drawTextWidth /= 2f;
                case RIGHT:
                    paddingLeft += drawTextWidth;
                    break;
                case LEFT:
                default:
                    break;
            }

            float yOffset = 0;
            for (int i = 0; i < drawTextEssential.lines.size(); i++) {
                String line = drawTextEssential.lines.get(i);
                // Null lines are skipped without advancing yOffset, so the next line takes their
                // row.
                if (line == null) {
                    continue;
                }
                float x = bounds.left + paddingLeft * scale; //大小缩放比例
                float y = bounds.top + (paddingTop + yOffset + drawTextEssential.marginY) * scale; //基线适配
                c.drawText(line, x, y, drawTextEssential.getScaledPaint(scale));
                yOffset += drawTextEssential.marginX;  // 下一行顶部偏移量
            }
        }
    }

    @Override
    public void drawBitmapInRect(@NonNull Canvas c, Rect localRect, float worldScale) {
        if (patch.isContentTransformable()) {
            super.drawBitmapInRect(c, localRect, worldScale);
        } else {
            // Non-transformable patches are laid out directly: the patch bounds are mapped with
            // worldScale into the inherited targetRect, and the lines are drawn there.
            patch.mapBoundInOtherWorld(localRect, worldScale, targetRect);
            drawTextLines(c, targetRect, patch.getDrawTextEssential());
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        TextPaintCache drawTextEssential = patch.getDrawTextEssential();
        if (drawTextEssential == null) {
            return;
        }

        canvas.save();
        Matrix m = null;
        // A bitmap-backed BitmapCanvas gets the intrinsic content matrix, and any other canvas
        // gets the on-screen one. A null matrix leaves the canvas transform as it is, and
        // restore() below undoes setMatrix.
        if (canvas instanceof BitmapCanvas) {
            if (((BitmapCanvas) canvas).isBitmapBacked()) {
                m = patch.getIntrinsicContentMatrix();
            } else {
                m = patch.getContentMatrixOnScreen();
            }
        } else {
            m = patch.getContentMatrixOnScreen();
        }

        if (m != null) {
            canvas.setMatrix(m);
        }
        Rect rect = computeDrawRect(canvas.getWidth(), canvas.getHeight());
        drawTextLines(canvas, rect, drawTextEssential);
        canvas.restore();
    }

    @Override
    public void fillPuzzleItems(@NonNull Canvas canvas, VideoPuzzleModel.PuzzleItem part1, VideoPuzzleModel.PuzzleItem part2, VideoPuzzleModel.PuzzleItem part3) {
        // Ignores the puzzle items and draws the same way as draw().
        draw(canvas);
    }

    @Override
    public Rect computeDrawRect(int physicalWidth, int physicalHeight) {
        // Returns the inherited targetRect itself, reset to the full canvas size, so a rect a
        // caller holds changes on the next call.
        targetRect.set(0, 0, physicalWidth, physicalHeight);
        return targetRect;
    }
}

/*
 * Clips a view's drawing to a rounded rectangle sized to the view's measured bounds. The factory
 * create reads the RoundCorner XML attributes once: either one radius for all corners or one per
 * corner. clip then rebuilds the path on every call and applies it to the given canvas, so it must
 * run after measurement and before the content it should shape is drawn.
 */
package widget.roundcorner;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.business.ads.core.R;

import logging.Logger2;

public class RoundCornerHelper {

    private View view;

    private Path clipPath = new Path();
    private RectF bounds = new RectF();

    /**
     * Eight entries, an x and a y radius per corner, in the order Path.addRoundRect expects:
     * top-left, top-right, bottom-right, bottom-left.
     */
    private float[] radii = new float[8];

    // 注意，xml属性只能对四个角指定size，裁剪区域其实是四部分（顺时针）。
    private float topLeftRadius;
    private float topRightRadius;
    private float bottomRightRadius;
    private float bottomLeftRadius;

    /**
     * Zero unless the corners attribute is set; any value above 1 overrides all per-corner radii.
     */
    private float cornerRadius;

    private RoundCornerHelper(View view, AttributeSet attributeSet) {
        this.view = view;
        if (attributeSet != null) {
            TypedArray typedArray = view.getContext().obtainStyledAttributes(attributeSet, R.styleable.RoundCorner);
            if (typedArray != null) {
                int N = typedArray.getIndexCount();
                // Only attributes present in the XML are visited, so unset corners keep their
                // default 0.
                for (int i = 0; i < N; i++) {
                    int attr = typedArray.getIndex(i);
                    if (R.styleable.RoundCorner_bottom_left_corner == attr) {
                        bottomLeftRadius = typedArray.getDimension(R.styleable.RoundCorner_bottom_left_corner, 0);
                    } else if (R.styleable.RoundCorner_bottom_right_corner == attr) {
                        bottomRightRadius = typedArray.getDimension(R.styleable.RoundCorner_bottom_right_corner, 0);
                    } else if (R.styleable.RoundCorner_top_right_corner == attr) {
                        topRightRadius = typedArray.getDimension(R.styleable.RoundCorner_top_right_corner, 0);
                    } else if (R.styleable.RoundCorner_top_left_corner == attr) {
                        topLeftRadius = typedArray.getDimension(R.styleable.RoundCorner_top_left_corner, 0);
                    } else if (R.styleable.RoundCorner_corners == attr) {
                        cornerRadius = typedArray.getDimension(R.styleable.RoundCorner_corners, 0);
                    }
                }
                // Returns the TypedArray to the system pool; it must not be read afterwards.
                typedArray.recycle();
            }
        }
    }

    public static RoundCornerHelper create(View view, AttributeSet attributeSet) {
        return new RoundCornerHelper(view, attributeSet);
    }

    public void clip(Canvas canvas) {
        bounds.left = 0;
        bounds.top = 0;
        // Uses measured size: before measurement both values are 0 and the path encloses no area.
        bounds.right = view.getMeasuredWidth();
        bounds.bottom = view.getMeasuredHeight();
        // Example: corners=8px fills all eight entries with 8 and ignores the per-corner values;
        // corners of 1 or less, such as 0.5, falls through to the per-corner radii.
        if (cornerRadius > 1) {// 优先级，统一半径高于自定义半径
            for (int i = 0; i < radii.length; i++) {
                radii[i] = cornerRadius;
            }
        } else {// 说明上下左右侧，没有设置成统一大小
            radii[0] = radii[1] = topLeftRadius;
            radii[2] = radii[3] = topRightRadius;
            radii[4] = radii[5] = bottomRightRadius;
            radii[6] = radii[7] = bottomLeftRadius;
        }
        clipPath.reset();
        clipPath.addRoundRect(bounds, radii, Path.Direction.CCW);
        // A failing clip is logged, and drawing continues unclipped.
        try {
            canvas.clipPath(clipPath);
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }
}

/*
 * Builds a rounded-rectangle GradientDrawable with separate top and bottom corner radii, an
 * optional border and a fill color, and installs it as a view's background with outline clipping
 * turned on.
 */
package com.renvozo.business.ads.core.utils;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.annotation.ColorInt;

public class RoundCornerUtils {

    /**
     * 给view设置圆角背景
     *
     * @param view      需要设置的view
     * @param radius      圆角半径
     * @param color      背景颜色
     * @param strokeWidth 边框宽度
     * @param strokeClr 边框颜色
     */
    public static void setCornerBackground(View view, int radius, @ColorInt int color, int strokeWidth, int strokeClr) {
        setCornerBackgroundWithStroke(view, radius, radius, color, strokeWidth, strokeClr);
    }

    public static void setCornerBackgroundWithStroke(View view, int topRadius,int bottomRadius, @ColorInt int color, int strokeWidth, int strokeClr) {
        float[] radii = new float[8];
        // The array holds an x and y radius for each corner in clockwise order from top-left, so
        // indexes 0 to 3 cover both top corners and 4 to 7 both bottom corners.
        radii[0] = radii[1] = radii[2] = radii[3] = (float) topRadius;  //左上、右上圆角
        radii[4] = radii[5] = radii[6] = radii[7] = (float) bottomRadius;  //右下、左下圆角
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadii(radii);
        gd.setShape(GradientDrawable.RECTANGLE);

        gd.setSize(-1, -1);
        gd.setColor(color);
        // A width of zero or less leaves the shape without any border.
        if (strokeWidth > 0) {
            gd.setStroke(strokeWidth, strokeClr);
        }
        view.setClipToOutline(true);
        view.setBackground(gd);
    }
}

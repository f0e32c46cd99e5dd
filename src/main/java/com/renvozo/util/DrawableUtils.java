/*
 * Builds selected/normal state lists for colours and drawables, and tints drawables with a
 * ColorStateList. getTintedDrawable loads both resources and hands them to tintDrawable, which
 * tints a wrapped drawable that is mutated first.
 */
package com.renvozo.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * 处理 Drawable 和 @DrawableRes 的常用工具类
 */
public class DrawableUtils {

    public static ColorStateList createSelectorColorList(@ColorInt int colorSelected, @ColorInt int colorNormal) {
        // Order matters here. A ColorStateList takes the first state set that matches, and the
        // empty set at index 1 matches everything, so it must come last. A selected but disabled
        // view gets colorNormal.
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_selected, android.R.attr.state_enabled};
        states[1] = new int[]{};
        int[] colors = new int[]{
                colorSelected,
                colorNormal
        };
        return new ColorStateList(states, colors);
    }

    public static StateListDrawable createSelectorDrawable(Context context,
                                                           @DrawableRes int normalRes,
                                                           @DrawableRes int selectedRes) {
        StateListDrawable listDrawable = new StateListDrawable();

        Drawable normalDrawable = ContextCompat.getDrawable(context, normalRes);
        Drawable selectedDrawable = ContextCompat.getDrawable(context, selectedRes);

        // Selected is added first for the same reason: StateListDrawable uses the first matching
        // entry, and the empty state set matches any state.
        listDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, selectedDrawable);
        listDrawable.addState(new int[]{}, normalDrawable);

        return listDrawable;
    }

    /**
     * 返回一个按颜色列表着色的 drawable。
     *
     * @param context      Context
     * @param drawableId   要变色的 drawable id。
     * @param colorListId  颜色列表 ID。
     * @return 变色后的 drawable。
     */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawableId, @ColorRes int colorListId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        ColorStateList colorStateList = ContextCompat.getColorStateList(context, colorListId);

        // Both lookups run before the checks. A missing drawable gives null, and a missing colour
        // list gives the drawable untinted.
        if (drawable == null) {
            return null;
        }

        if (colorStateList == null) {
            return drawable;
        }

        return tintDrawable(drawable, colorStateList);
    }

    /**
     * 使用特定的 ColorStateList 给 drawable 进行着色。
     * <p><br>
     * 和{@link DrawableCompat#setTintList(Drawable, ColorStateList)} 类似，
     * 但是返回值是一个 drawable 对象。
     *
     * @param drawable  进行着色的 drawable。
     * @param colorList 着色的颜色列表。
     * @return 着色后的 drawable。
     */
    public static Drawable tintDrawable(@NonNull Drawable drawable, @NonNull ColorStateList colorList) {
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        // mutate() keeps the tint from reaching other drawables loaded from the same resource.
        // Callers must use the returned drawable, which may not be the argument.
        wrappedDrawable.mutate();
        DrawableCompat.setTintList(wrappedDrawable, colorList);
        return wrappedDrawable;
    }
}

/*
 * Models one selectable color choice: a solid ARGB color, an optional gradient end color where 0
 * means none, an id, a type, a free flag and a selection state. It can also write a color summary
 * into a string parameter map.
 */
package com.renvozo.album2.purecolor;

import androidx.annotation.ColorInt;

import com.renvozo.bean.textpic.base.SelectableItem;
import com.renvozo.util.ColorUtils2;

import java.util.Map;

public class PureColorItem implements SelectableItem {
    private int id;
    @ColorInt
    private int solidColor;
    @ColorInt
    private int gradientColor;
    /**
     * Type is 1 for items built with the no-argument constructor and 2 for items built from a
     * solid color. No setter changes it afterwards.
     */
    private int type = 1;
    private boolean selected;

    private boolean free;

    public PureColorItem() {
    }

    public PureColorItem(int solidColor) {
        this.solidColor = solidColor;
        type = 2;
    }

    public int getSolidColor() {
        return solidColor;
    }

    public int getGradientColor() {
        return gradientColor;
    }

    public int getType() {
        return type;
    }

    @Override
    public long getId() {
        return id;
    }

    public boolean isFree() {
        return free;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void putColorInfo(Map<String, String> params) {
        params.put("颜色", ColorUtils2.toArgbHex(getSolidColor()));
        // A nonzero gradient color always wins the type label, so the free flag is only read for
        // items without a gradient.
        if (getGradientColor() != 0) {
            params.put("颜色类型", "渐变色");
        } else {
            if (isFree())
                params.put("颜色类型", "自由");
            else {
                params.put("颜色类型", "纯色");
            }
        }
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public void setGradientColor(int gradientColor) {
        this.gradientColor = gradientColor;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSolidColor(int solidColor) {
        this.solidColor = solidColor;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

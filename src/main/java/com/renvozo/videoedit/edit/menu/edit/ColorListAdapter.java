/*
 * A color swatch list with fixed sizes: each item is 28dp with 10dp spacing, both converted to
 * pixels by DensityUtils. All other behavior comes from ColorList.
 */
package com.renvozo.videoedit.edit.menu.edit;

import androidx.recyclerview.widget.RecyclerView;

import colorpicker.ColorList;
import colorpicker.ColorListBase;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;

import display.DensityUtils;

public class ColorListAdapter<T extends AbsColorBean> extends ColorList<T> {

    public ColorListAdapter(RecyclerView recyclerView, ColorListBase.ColorCallback<T> colorCallback, boolean paddingFirst) {
        super(recyclerView, colorCallback, paddingFirst);
    }

    @Override
    protected int getItemSpacing() {
        return DensityUtils.dp2px(10.0f);
    }

    @Override
    protected int getItemSize() {
        return DensityUtils.dp2px(28.0f);
    }
}

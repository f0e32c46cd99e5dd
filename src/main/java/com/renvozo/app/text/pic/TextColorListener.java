/*
 * Adapts colour-list callbacks to the font panel: a picked item is cast to TextPicColor and passed
 * with its position to FontPanel.selectColor, while shouldPick leaves the decision to
 * SelectionFilter.accept with this listener.
 */
package com.renvozo.app.text.pic;

import com.renvozo.bean.textpic.TextPicColor;

import colorpicker.ColorListBase;
import colorpicker.SelectionFilter;

public final class TextColorListener implements ColorListBase.ColorCallback {
    public final TextPicDesignFragment.FontPanel panel;

    public TextColorListener(TextPicDesignFragment.FontPanel panel) {this.panel = panel;}

    @Override
    public final void onColorPicked(Object item, int position) {
        TextPicDesignFragment.FontPanel.selectColor(
                this.panel,
                (TextPicColor) item,
                position
        );
    }

    @Override
    public boolean shouldPick(Object item, int position) {
        return SelectionFilter.accept(this, item, position);
    }
}

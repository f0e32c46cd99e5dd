/*
 * Relays color-list events to a TextEditorFragment. The picked color is cast to AbsColorBean and
 * passed to notifyColorPicked, and SelectionFilter.accept decides whether a color may be picked.
 */
package com.renvozo.meitupic.modularembellish.text;

import colorpicker.ColorListBase;
import colorpicker.SelectionFilter;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;

public final class TextColorListener implements ColorListBase.ColorCallback {
    public final TextEditorFragment editor;

    public TextColorListener(TextEditorFragment editor) {
        this.editor = editor;
    }

    @Override
    public final void onColorPicked(Object colorBean, int advanceIndex) {
        // The cast throws ClassCastException for anything that is not an AbsColorBean.
        TextEditorFragment.notifyColorPicked(this.editor, (AbsColorBean) colorBean, advanceIndex);
    }

    @Override
    public boolean shouldPick(Object color, int colorPosition) {
        return SelectionFilter.accept(this, color, colorPosition);
    }
}

/*
 * Relays color-list events to a FragmentStickerPieceEditor. A picked color is cast to AbsColorBean
 * and passed to the editor's static dispatchColorPicked, and SelectionFilter.accept decides
 * whether a color may be picked.
 */
package com.renvozo.meitupic.modularembellish.text;

import colorpicker.ColorListBase;
import colorpicker.SelectionFilter;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;

public final class StickerPieceColorListener implements ColorListBase.ColorCallback {
    public final FragmentStickerPieceEditor editor;

    public StickerPieceColorListener(FragmentStickerPieceEditor editor) {
        this.editor = editor;
    }

    /**
     * 颜色选中了
     *
     * @param colorBean    颜色
     */
    @Override
    public final void onColorPicked(Object colorBean, int advanceIndex) {
        // The cast throws ClassCastException if the list passes anything other than an
        // AbsColorBean.
        FragmentStickerPieceEditor.dispatchColorPicked(this.editor, (AbsColorBean) colorBean, advanceIndex);
    }

    @Override
    public boolean shouldPick(Object color, int colorPosition) {
        return SelectionFilter.accept(this, color, colorPosition);
    }
}

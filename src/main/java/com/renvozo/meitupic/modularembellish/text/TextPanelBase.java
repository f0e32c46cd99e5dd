/*
 * Abstract base for text editing panels: subclasses react to index changes, to a selected text
 * entity and to a selected sticker piece, and they report edits through TextPanelListener.
 */
package com.renvozo.meitupic.modularembellish.text;

import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;

import app.ui.OpenTypeFragment;

public abstract class TextPanelBase extends OpenTypeFragment {

    public abstract void onIndexChanged(int index);

    public abstract void onTextEntitySelected(FragmentStickerPieceEditor.TextSimpleEntity t);

    public abstract void onStickerPieceSelected(TextEntity stickerEntity, StickerEntity.InnerPiece innerPiece);

    /**
     * Callbacks a host implements, each receiving the panel that raised it; onTextScaleChanged
     * returns a boolean to that panel.
     */
    public interface TextPanelListener {

        void onEditModeChanged(TextPanelBase panel, boolean editMode);

        boolean onTextScaleChanged(TextPanelBase panel, float value);

        void onTextAlphaChanged(TextPanelBase panel, int alpha);

        void onAlignmentChanged(TextPanelBase panel, boolean showBound);

        void onFontPanelToggled(TextPanelBase panel, boolean show);

        void onTextColorChanged(TextPanelBase panel, int color);

        void onStrokeChanged(TextPanelBase panel, int delta);

        void onShadowChanged(TextPanelBase panel, int delta);
    }
}

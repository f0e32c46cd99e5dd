/*
 * Marks one text block's decoration as rendered once its nine-patch load reports back, using the
 * layout's shared busy-state bookkeeping.
 */
package com.renvozo.app.text.pic.widget;

import android.view.View;

import com.renvozo.bean.textpic.TextPicTemplate;

class BlockDecorationListener extends TextPictureLayout.DecorationLoadListener {
    final int blockIndex;
    final TextPictureLayout layout;

    BlockDecorationListener(TextPictureLayout layout, View view, String decorationPath, int index) {
        layout.super(view, decorationPath);
        this.layout = layout;
        blockIndex = index;
    }

    @Override
    protected void onDecorationFinished(String key) {
        // Results that arrive after the blocks were rebuilt are dropped. The index must fit both
        // the rendering array and the block list, and the key must still be this block's current
        // path.
        if (layout.blockRendering == null || blockIndex < 0 || blockIndex >= layout.blockRendering.length) {
            return;
        }
        if (key == null || blockIndex >= layout.textBlocks.size()) {
            return;
        }
        TextPicTemplate.TextBlock block = layout.textBlocks.get(blockIndex);
        if (key.equals(block.getDecoration9PatchPath())) {
            layout.setBlockRendered(blockIndex);
        }
    }
}

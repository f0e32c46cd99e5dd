/*
 * Clears the layout's container-rendering flag when the container decoration finishes loading. It
 * does so only if the finished key is still the active decoration's path, so a late result from an
 * older decoration leaves the busy state on.
 */
package com.renvozo.app.text.pic.widget;

import android.view.View;

class ContainerDecorationListener extends TextPictureLayout.DecorationLoadListener {
    final TextPictureLayout layout;

    ContainerDecorationListener(TextPictureLayout layout, View view, String decorationPath) {
        layout.super(view, decorationPath);
        this.layout = layout;
    }

    @Override
    protected void onDecorationFinished(String key) {
        String activeDecorationKey = layout.decoration == null ? null : layout.decoration.getDecoration9PatchPath();
        if (key != null && key.equals(activeDecorationKey)) {
            layout.setContainerRendering(false);
        }
    }
}

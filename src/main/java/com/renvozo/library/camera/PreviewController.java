package com.renvozo.library.camera;

import androidx.annotation.Nullable;

/**
 * Keeps what the camera layout shows of the preview: the params last laid out, the preview size
 * and whether the preview is displayed at all.
 */
public class PreviewController {

    private final MTCamera camera;
    @Nullable
    private MTCamera.PreviewParams shownParams;
    @Nullable
    private MTCamera.PreviewSize previewSize;
    private boolean displayEnabled = true;

    public PreviewController(MTCamera camera) {
        this.camera = camera;
    }

    /** True when the params differ from those last laid out: the cover hides the change. */
    public boolean isCoverUpdateRequired(MTCamera.PreviewParams previewParams) {
        if (previewParams == null || previewParams.equals(shownParams)) {
            return false;
        }
        boolean required = shownParams != null;
        shownParams = previewParams.copy();
        return required;
    }

    public void updatePreviewSize(@Nullable MTCamera.PreviewSize previewSize) {
        this.previewSize = previewSize;
    }

    @Nullable
    public MTCamera.PreviewSize getPreviewSize() {
        return previewSize;
    }

    public void setDisplayEnabled(boolean enabled) {
        displayEnabled = enabled;
    }

    public boolean isDisplayEnabled() {
        return displayEnabled;
    }

    /** Forgets the params laid out, so the next ones are laid out as new. */
    public void reset() {
        shownParams = null;
    }
}

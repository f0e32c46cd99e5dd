/*
 * Holds the preview and the views drawn over it, and hides the preview behind a black cover view
 * that it creates on first use and then only shows and hides. updateSurfaceLayout shows or hides
 * each other child by whether the preview controller has display enabled, then asks for a new
 * layout. The cover's own visibility is left to the show and hide calls.
 */
package com.renvozo.library.camera;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The layout that holds the camera's preview surface and the views drawn over it. A plain cover
 * hides the preview while the camera opens, switches or changes its ratio.
 */
public class MTCameraLayout extends FrameLayout {

    private View coverView;
    private MTCamera camera;
    private PreviewController previewController;
    private int activityOrientation;
    private boolean animEnabled;
    private boolean cameraOpened;

    public MTCameraLayout(Context context) {
        super(context);
    }

    public MTCameraLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindCamera(MTCamera camera) {
        this.camera = camera;
    }

    public void setPreviewController(PreviewController previewController) {
        this.previewController = previewController;
    }

    public void setActivityOrientation(int orientation) {
        activityOrientation = orientation;
    }

    public void setAnimEnabled(boolean enabled) {
        animEnabled = enabled;
    }

    public void setCameraOpened(boolean opened) {
        cameraOpened = opened;
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    public void showCoverView(boolean show) {
        if (show) {
            showPreviewCover();
        } else {
            hidePreviewCover();
        }
    }

    public void showPreviewCover() {
        // The cover is made once and kept as a child; later calls reuse the same view.
        if (coverView == null) {
            coverView = new View(getContext());
            coverView.setBackgroundColor(Color.BLACK);
            addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Brought to the front on every show so that it also covers children added after it.
        coverView.bringToFront();
        coverView.setVisibility(VISIBLE);
    }

    public void hidePreviewCover() {
        if (coverView != null) {
            // GONE rather than removed, so isCoverShowing and the next show find the same view.
            coverView.setVisibility(GONE);
        }
    }

    public boolean isCoverShowing() {
        return coverView != null && coverView.getVisibility() == VISIBLE;
    }

    /** Lays the preview out again for the current preview size; hidden while display is off. */
    public void updateSurfaceLayout() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != coverView) {
                // INVISIBLE keeps each child's layout space while display is off; with no
                // controller set, children stay visible.
                child.setVisibility(previewController == null || previewController.isDisplayEnabled() ? VISIBLE : INVISIBLE);
            }
        }
        requestLayout();
    }
}

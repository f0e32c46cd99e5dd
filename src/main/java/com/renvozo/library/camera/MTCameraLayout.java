package com.renvozo.library.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The layout that holds the camera's preview surface and the views drawn over it.
 */
public class MTCameraLayout extends FrameLayout {

    public MTCameraLayout(Context context) {
        super(context);
    }

    public MTCameraLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

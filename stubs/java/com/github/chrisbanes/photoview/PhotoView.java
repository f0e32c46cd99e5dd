/*
 * Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview, served only outside the reachable
 * registries): the zoomable image view under its 2.x name, handing on to PhotoView 1.2.4 from
 * Maven Central (uk.co.senab.photoview), which does the pinch, double-tap and scale-level work.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

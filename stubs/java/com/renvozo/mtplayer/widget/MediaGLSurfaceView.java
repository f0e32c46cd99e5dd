/*
 * Stand-in for the maker's media player library (not served by any registry): the GL render view
 * (render type 2). The maker's GL renderer is not rebuilt: the player draws into the view's
 * surface as with MediaSurfaceView.
 */
package com.renvozo.mtplayer.widget;

import android.content.Context;
import android.util.AttributeSet;

public class MediaGLSurfaceView extends MediaSurfaceView {

    public MediaGLSurfaceView(Context context) {
        this(context, null);
    }

    public MediaGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getRenderViewType() {
        return 2;
    }
}

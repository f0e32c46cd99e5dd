/*
 * A View that draws the PatchedWorldDrawable2 it is given on top of its default drawing, and draws
 * nothing extra while none is set.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class WorldMaskView extends View {
    private static final String TAG = WorldMaskView.class.getSimpleName();

    protected PatchedWorld patchedWorld;
    protected PatchedWorldDrawable2 maskDrawable;

    public WorldMaskView(Context context) {
        super(context);
    }

    public WorldMaskView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maskDrawable != null) {
            maskDrawable.draw(canvas);
        }
    }

    /**
     * Both setters only swap the reference and never call invalidate(), so a new drawable shows up
     * only on a redraw triggered elsewhere.
     */
    public void setPatchedWorld(PatchedWorld patchedWorld) {
        if (this.patchedWorld != patchedWorld) {
            this.patchedWorld = patchedWorld;
        }
    }

    public void setPatchedWorldMaskDrawable(PatchedWorldDrawable2 drawable) {
        if (maskDrawable != drawable) {
            maskDrawable = drawable;
        }
    }
}

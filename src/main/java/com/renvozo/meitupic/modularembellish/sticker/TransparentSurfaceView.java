/*
 * A GL surface made see-through, so views beneath show through its transparent pixels, that
 * forwards touch phases to the inherited mListener. setRenderer asks for an alpha channel and a
 * translucent surface ordered on top before passing the renderer to the superclass.
 */
package com.renvozo.meitupic.modularembellish.sticker;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renvozo.core.openglView.MTSurfaceView;

/**
 * 透明的MTSurfaceView，透过view的透明部分可显现下层的View
 */
public class TransparentSurfaceView extends MTSurfaceView {
    /**
     * Set by a second finger. An up or cancel is forwarded, and the flag cleared, only when the
     * gesture had one, so single-finger releases are not passed on.
     */
    private boolean multiTouchActive;

    public TransparentSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mListener.handleActionDown(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                mListener.handleActionMove(event);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                mListener.handlePointerUp(event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (multiTouchActive) {
                    mListener.handleActionUp(event);
                    multiTouchActive = false;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                multiTouchActive = true;
                mListener.handleActionPointerDown(event);
                break;
            }
        }
        return true;
    }

    @Override
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        // GLSurfaceView needs the EGL config set before setRenderer: 8 bits for each RGBA channel,
        // a 16-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);

        super.setRenderer(renderer);
    }
}

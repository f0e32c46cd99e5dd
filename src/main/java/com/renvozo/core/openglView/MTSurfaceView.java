/*
 * A GLSurfaceView that owns one MTRenderer and passes image loads, readbacks, background color,
 * matrix changes and teardown to it. The render mode is when-dirty, so most calls follow their
 * queued job with requestRender to get a frame that runs it. The NoShow variants queue without
 * requesting, so their load waits for a later frame. An MTListener bound to the renderer keeps the
 * handle change matrix that requestChange pushes across, and effects chosen by setViewType receive
 * the renderer through setRenderer.
 */
package com.renvozo.core.openglView;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.renvozo.core.openglEffect.MTDeformationEffect;
import com.renvozo.core.openglEffect.MTPoseEffect;
import com.renvozo.core.openglEffect.MTTuneEffect;
import com.renvozo.core.types.NativeBitmap;

public class MTSurfaceView extends GLSurfaceView {
    public enum ViewType {
        MT_TUNE_VIEW, MT_DEFORMATION_VIEW, MT_POSE_VIEW,
        MT_PASTER_VIEW
    }

    private MTRenderer mRenderer = null;
    protected MTListener mListener = null;
    /**
     * The current effect, bound to mRenderer by setViewType.
     */
    public MTEffectBase mProcessor = null;

    public MTSurfaceView(Context context) {
		super(context);
        initGL();
	}

	public MTSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
        initGL();
	}

    /**
     * GLSurfaceView requires the client version before setRenderer, and setRenderMode only after
     * it.
     */
    private void initGL() {
        this.setEGLContextClientVersion(2);
        this.mRenderer = new MTRenderer();
        this.setRenderer(this.mRenderer);
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);
        mListener = new MTListener(this);
        mListener.setMTuneRender(mRenderer);
    }

    /**
     * The callback runs on the GL thread once the frame requested here performs the readback.
     */
    public void getBitmap(int x, int y, int w, int h, MTRenderer.SaveBitmapComplete complete) {
        if (this.mRenderer != null && complete != null) {
            this.mRenderer.getBitmap(x, y, w, h, complete);
            requestRender();
        }
    }

    public float[] getHandleChangeMatrix() {
        if (mListener != null) {
            return mListener.getHandleChangeMatrix();
        }
        return null;
    }

    public void getNativeBitmap(MTRenderer.SaveNativeBitmapComplete complete) {
        if (this.mRenderer != null && complete != null) {
            this.mRenderer.getNativeBitmap(complete);
            requestRender();
        }
    }

    public void getNativeBitmap(int x, int y, int w, int h, MTRenderer.SaveNativeBitmapComplete complete) {
        if (this.mRenderer != null && complete != null) {
            this.mRenderer.getNativeBitmap(x, y, w, h, complete);
            requestRender();
        }
    }

    /**
     * requestRender is what lets the renderer's deferred teardown run.
     */
    public void releaseGL() {
	    if (this.mRenderer != null) {
		    this.mRenderer.release();
		    requestRender();
	    }
    }

    /**
     * Pulls the listener's matrix and applies it; a null matrix is ignored by the renderer.
     */
    public void requestChange() {
        if (this.mRenderer != null) {
            if (this.mListener != null) {
                this.mRenderer.handleChangeMatrix(this.mListener.getHandleChangeMatrix());
                requestRender();
            }
        }
    }

    public void setBackgroundColor(int r, int g, int b, int a) {
        if (this.mRenderer != null) {
            this.mRenderer.setBackgroundColor(r, g, b, a);
            requestRender();
        }
    }

    public void setBitmap(Bitmap bitmap, MTRenderer.Complete complete) {
        if (this.mRenderer != null && bitmap != null) {
            this.mRenderer.loadTexture(bitmap, bitmap.getWidth(), bitmap.getHeight(), false, complete);
            requestRender();
        }
    }

    public void setBitmap(Bitmap bitmap, int w, int h, MTRenderer.Complete complete) {
        if (this.mRenderer != null && bitmap != null) {
            this.mRenderer.loadTexture(bitmap, w, h, false, complete);
            requestRender();
        }
    }

    /**
     * No requestRender, so the texture is loaded and complete is called only when some other frame
     * is drawn.
     */
    public void setBitmapWithNoShow(Bitmap bitmap, MTRenderer.Complete complete) {
        if (this.mRenderer != null && bitmap != null) {
            this.mRenderer.loadTexture(bitmap, bitmap.getWidth(), bitmap.getHeight(), false, complete);
        }
    }

    public void setBitmapWithNoShow(Bitmap bitmap, int w, int h, MTRenderer.Complete complete) {
            if (this.mRenderer != null && bitmap != null) {
            this.mRenderer.loadTexture(bitmap, w, h, false, complete);
        }
    }

    public void setHandleChangeMatrix(float []src) {
        if (mListener != null && src != null) {
            mListener.setHandleChangeMatrix(src);
        }
    }

    public void setNativeBitmap(NativeBitmap bitmap, MTRenderer.Complete complete) {
        if (this.mRenderer != null && bitmap != null) {
            this.mRenderer.loadTexture(bitmap, bitmap.getWidth(), bitmap.getHeight(), false, complete);
            requestRender();
        }
    }

    public void setNativeBitmap(NativeBitmap bitmap, int w, int h, MTRenderer.Complete complete) {
        if (this.mRenderer != null && bitmap != null) {
            this.mRenderer.loadTexture(bitmap, w, h, false, complete);
            requestRender();
        }
    }

    public void setNativeBitmapWithNoShow(NativeBitmap bitmap, MTRenderer.Complete complete) {
        if (this.mRenderer != null && bitmap != null) {
            this.mRenderer.loadTexture(bitmap, bitmap.getWidth(), bitmap.getHeight(), false, complete);
        }
    }

    public void setNativeBitmapWithNoShow(NativeBitmap bitmap, int w, int h, MTRenderer.Complete complete) {
        if (this.mRenderer != null && bitmap != null) {
            this.mRenderer.loadTexture(bitmap, w, h, false, complete);
        }
    }

    public void setRenderComplete(MTRenderer.RenderComplete complete) {
	    if (this.mRenderer != null && complete != null) {
		    this.mRenderer.setRenderComplete(complete);
	    }
    }

    /**
     * MT_PASTER_VIEW and null leave mProcessor as it was, yet any existing effect is still bound
     * to the renderer again.
     */
    public void setViewType(ViewType type) {
        if (mRenderer != null) {
            if (type != null) {
                if (type == ViewType.MT_TUNE_VIEW) {
                    mProcessor = new MTTuneEffect(this);
                }
                else if (type == ViewType.MT_DEFORMATION_VIEW) {
                    mProcessor = new MTDeformationEffect(this);
                }
                else if (type == ViewType.MT_POSE_VIEW) {
					mProcessor = new MTPoseEffect(this);
                }
            }

            if (mProcessor != null) {
                mProcessor.setRenderer(mRenderer);
            }
        }
    }

    /**
     * Replaces the current effect with a caller-built one; null is ignored.
     */
    public void setViewType(MTEffectBase effect) {
        if (mRenderer != null && effect != null) {
            this.mProcessor = effect;
            this.mProcessor.setRenderer(mRenderer);
        }
    }

    /**
     * Switches the display between the source texture and the working texture A.
     */
    public void showOrgTexture(boolean isShow) {
        if (this.mRenderer != null) {
            this.mRenderer.showOrgTexture(isShow);
            requestRender();
        }
    }

    /**
     * Resets the working textures to the source image, so the screen drops any effect output.
     */
    public void showSrcTexture() {
        if (this.mRenderer != null) {
            this.mRenderer.resetTexture();
            requestRender();
        }
    }
}

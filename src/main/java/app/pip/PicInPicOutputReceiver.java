/*
 * Mirrors the texture produced by a PicInPicRenderer onto a SurfaceView through an EGL window
 * surface. onResult supplies the EGL display, rebuilds the window surface and creates a Handler on
 * its calling thread. SurfaceHolder callbacks then post surface creation and teardown to that
 * Handler, so they run on the thread that called onResult. Each process call reads the renderer's
 * texture id, draws it rotated by the frame's sequence and swaps buffers. release frees the
 * renderer, then the window surface, then notifies the listener.
 */
package app.pip;

import android.opengl.GLES20;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renvozo.library.camera.util.CameraLog;

import app.egl.EglDisplay;
import app.egl.WindowSurface;
import app.lifecycle.GlConstants;
import app.lifecycle.ImageSource;
import com.renvozo.debug.Logger;
import renderframe.RenderContext;
import app.task.ImageTask;

public class PicInPicOutputReceiver extends ImageTask implements SurfaceHolder.Callback {

	private EglDisplay sourceContext;
	private WindowSurface pipSurface;
	private SurfaceView surfaceView;
	private PicInPicRenderer renderer;
	private ReleaseListener releaseListener;
	private Handler handler;
	/**
	 * One-element array because the drawer takes texture ids as an array; it is refilled with the
	 * renderer's current id each frame.
	 */
	private int[] textureId;
	/**
	 * Stops initSurface from building a second WindowSurface; it is reset whenever the surface is
	 * dropped.
	 */
	private boolean surfaceReady = false;
	
	public PicInPicOutputReceiver(SurfaceView surface, PicInPicRenderer renderer) {
		this.surfaceView = surface;
		this.surfaceView.getHolder().addCallback(this);
		this.renderer = renderer;
	}
	
	
	/**
	 * Maps the frame rotation in degrees to a texture matrix. With deviceOrientation 2 the matrix
	 * matches the rotation; otherwise it is shifted, so 0 gives TEX_MATRIX_270 and 90 gives
	 * TEX_MATRIX_0. Any other rotation logs and returns null.
	 */
	private float[] getTexCoords(int deviceOrientation, int sequence) {
		if (deviceOrientation == 2) {
			if (sequence == 0)
				return GlConstants.TEX_MATRIX_0;
			else if (sequence == 90)
				return GlConstants.TEX_MATRIX_90;
			else if (sequence == 180)
				return GlConstants.TEX_MATRIX_180;
			else if (sequence == 270)
				return GlConstants.TEX_MATRIX_270;
			else
			{
				if (CameraLog.isEnabled()) {
					CameraLog.log("PicInPicOutputReceiver", "invalid deviceOrientation");
				}
			}
		} else {
			if (sequence == 0)
				return GlConstants.TEX_MATRIX_270;
			else if (sequence == 90)
				return GlConstants.TEX_MATRIX_0;
			else if (sequence == 180)
				return GlConstants.TEX_MATRIX_90;
			else if (sequence == 270)
				return GlConstants.TEX_MATRIX_180;
			else
			{
				if (CameraLog.isEnabled()) {
					CameraLog.log("PicInPicOutputReceiver", "invalid deviceOrientation");
				}
			}
		}
		return null;
	}


	/**
	 * Needs the EGL display from onResult and a valid Surface; surfaceReady is set only when the
	 * new WindowSurface reports current.
	 */
	private void initSurface() {
		if (surfaceView != null && sourceContext != null) {
			Surface surface = surfaceView.getHolder().getSurface();
			if(surface.isValid() && !surfaceReady) {
				pipSurface = new WindowSurface(sourceContext, surfaceView.getHolder(), false);
				if(pipSurface.isCurrent()) {
					surfaceReady = true;
					Logger.log("PicInPicWindowSurfaceCreated");
				}
			}
		}
	}

	@Override
	public boolean isReady() {
		if (null != pipSurface) {
			return pipSurface.isCurrent();
		}
		return false;
	}

	/**
	 * Returns false only while the renderer has no texture (id 0); with no window surface it skips
	 * drawing but still returns true.
	 */
	@Override
	public boolean process(ImageSource helper, RenderContext glFilterContext, int pipTexId) {
		int sourceTexId = renderer.getTextureId();
		
		if (sourceTexId == 0)
			return false;

		if (textureId == null)
			textureId = new int[1];

		textureId[0] = sourceTexId;

		if (null != pipSurface) {
			GLES20.glViewport(0, 0, pipSurface.getWidth(), pipSurface.getHeight());
			// Orientation 1 selects the shifted mapping, so a sequence of 0 draws with
			// TEX_MATRIX_270.
			float[] texCoords = getTexCoords(1, glFilterContext.sequence);

			helper.getDrawer().draw(GlConstants.VERTEX_BUFFER, GlConstants.TEX_COORD_BUFFER, textureId,
							GLES20.GL_TEXTURE_2D, 0,
							GlConstants.MVP_MATRIX, texCoords);

			pipSurface.swapBuffers2();
		}
		return true;
	}

	/**
	 * A WindowSurface is built from one EglDisplay, so any old surface is dropped before the new
	 * display is stored; the Handler is created only on the first call.
	 */
	@Override
	public void onResult(EglDisplay result) {
		if (pipSurface != null) {
			pipSurface.releaseSurface();
			pipSurface = null;
		}

		this.sourceContext = result;
		surfaceReady = false;
		if(handler == null) {
			handler = new Handler();
		}
		initSurface();
	}

	@Override
	public void release() {
		if(null != renderer) {
			renderer.release();
		}

		if(null != pipSurface) {
	        pipSurface.release();
	        pipSurface = null;
        }

		if(null != releaseListener) {
			releaseListener.onRelease();
		}
    }
	
	@Override
	public String getName() {
		return "PicInPicOutputReceiver";
	}

	/**
	 * Does nothing until onResult has created the handler.
	 */
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		if(handler != null){
			handler.post(() -> {
				initSurface();
			});
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * Teardown runs later on the handler's thread; clearing surfaceReady lets the next
	 * surfaceCreated build a fresh surface.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(handler != null){
			handler.post(() -> {
				if (pipSurface != null) {
					pipSurface.releaseSurface();
					pipSurface = null;
				}
				surfaceReady = false;
			});
		}
	}

	/**
	 * Called at the end of release, after the renderer and window surface are freed.
	 */
	public interface ReleaseListener {
		void onRelease();
	}
}

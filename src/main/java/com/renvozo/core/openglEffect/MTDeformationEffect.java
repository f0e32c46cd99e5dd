/*
 * Warps the renderer's double-buffered textures horizontally, vertically or from the center
 * through an ImageDeformationProcessor. Each apply and prepare method queues a Runnable with
 * mRenderer.addDrawRun and then calls requestRender, so the GL work runs later in the draw pass,
 * not on the caller's thread. setRenderer must come first, since these methods do nothing while
 * mRenderer is null; init and release pass through to the processor.
 */
package com.renvozo.core.openglEffect;

import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.openglView.MTEffectBase;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.core.processor.ImageDeformationProcessor;

public class MTDeformationEffect extends MTEffectBase {
	
	private ImageDeformationProcessor mNativeProcessor = null;

	public static enum Type{
		MT_HORIZONTAL,
		MT_VERTICAL,
		MT_CENTER
	};
	
	/**
	 * A null view is ignored, leaving the inherited mSurfaceView as it was; the processor is
	 * always created.
	 */
	public MTDeformationEffect(MTSurfaceView surfaceView){
		if (surfaceView != null){
			mSurfaceView = surfaceView;
		}
		mNativeProcessor = new ImageDeformationProcessor();
	}

	@Override
	public void release() {
		if (mNativeProcessor != null){
			mNativeProcessor.release();
		}
	}

	@Override
	public void init() {
		if (mNativeProcessor != null){
			mNativeProcessor.init();
		}
		// Needs setRenderer to have run first, because mRenderer is used here without a null
		// check.
		if (mRenderer.getDoubleBuffer() != null){
			mRenderer.getDoubleBuffer().setIsCreateTexture(true, false);
		}
	}
	
	/**
	 * Reads texture B, which prepareDrawTexture fills from A, and writes the warped result into
	 * texture A through FBO A, with effectValue as the strength.
	 */
	public void applyEffetTexture(final Type type, final float effectValue) {
	   	if (mNativeProcessor != null && mSurfaceView != null && this.mRenderer != null) {
	   		// While the renderer reports it is running no task is queued, so this request is
	   		// dropped, not deferred, though a render is still requested below.
	   		if (!mRenderer.getIsRunning()){
	   	   		mRenderer.addDrawRun(new Runnable() { 
		  	   			 @Override
		  	   			 public void run() {
		  	   				DoubleBuffer doubleBuffer = mRenderer.getDoubleBuffer();
		  	   				// The draw is skipped when texture A is not valid or either dimension
		  	   				// is zero.
		  	   				if (doubleBuffer != null && doubleBuffer.isTextureAValid()
		  	   						&& doubleBuffer.getHeight()>0 && doubleBuffer.getWidth()>0){
		  	   					if (type == Type.MT_HORIZONTAL){
		  	   						mNativeProcessor.horizontal(doubleBuffer.getTextureB(), doubleBuffer.getWidth(), doubleBuffer.getHeight(),
		  	   								doubleBuffer.getTextureA(), doubleBuffer.getFBOA(), effectValue);	
		  	   					}
		  	   					else if (type == Type.MT_VERTICAL){
		  	   						mNativeProcessor.vertical(doubleBuffer.getTextureB(), doubleBuffer.getWidth(), doubleBuffer.getHeight(),
		  	   								doubleBuffer.getTextureA(), doubleBuffer.getFBOA(), effectValue);	
		  	   					}
		  	   					else if (type == Type.MT_CENTER){
		  	   						mNativeProcessor.center(doubleBuffer.getTextureB(), doubleBuffer.getWidth(), doubleBuffer.getHeight(),
		  	   								doubleBuffer.getTextureA(), doubleBuffer.getFBOA(), effectValue);	
		  	   					}
		  	   				}
		  	   			 }
	   	   		});
	   		}
	   		mSurfaceView.requestRender();
      }
	}
	
	/**
	 * effectValue needs at least three entries (horizontal, vertical, center), or the queued task
	 * fails on the array read.
	 */
	public void applyEffetTexture(final float[] effectValue) {
		if (mSurfaceView != null && this.mRenderer != null) {
			if (mRenderer != null && effectValue != null){
				mRenderer.addDrawRun(new Runnable() { 
		   	 			 @Override
		   	 			 public void run() {
		   	 				DoubleBuffer doubleBuffer = mRenderer.getDoubleBuffer();
		   	 				if (doubleBuffer != null && doubleBuffer.isTextureAValid()
		   	 						&& doubleBuffer.getHeight()>0 && doubleBuffer.getWidth()>0){
		   	 					// Each call starts again from the source texture, so the three
		   	 					// values are absolute and do not stack on the previous call.
		   	 					mRenderer.getMTOpenGL().copyTexture(doubleBuffer.getTextureSrc(), doubleBuffer.getWidth(), doubleBuffer.getHeight(),
		   	 							doubleBuffer.getTextureA(), doubleBuffer.getFBOA());
								// 0.5 leaves the corresponding deformation unapplied
								if (effectValue[0]!=0.5f){
									// E.g. {0.5, 0.7, 0.5} runs only the vertical pass: source
									// copied to A, A warped into B, then swapped.
									mNativeProcessor.horizontal(doubleBuffer.getTextureA(), doubleBuffer.getWidth(), doubleBuffer.getHeight(),
													doubleBuffer.getTextureB(), doubleBuffer.getFBOB(), effectValue[0]);
									// The swap lets the next stage, which reads getTextureA, pick
									// up this output; without it each stage would warp the
									// unwarped copy.
									doubleBuffer.swapA_B(doubleBuffer.getTextureB(), true);
								}
								if (effectValue[1]!=0.5f){
									mNativeProcessor.vertical(doubleBuffer.getTextureA(), doubleBuffer.getWidth(), doubleBuffer.getHeight(),
													doubleBuffer.getTextureB(), doubleBuffer.getFBOB(), effectValue[1]);
									doubleBuffer.swapA_B(doubleBuffer.getTextureB(), true);
								}
								if (effectValue[2]!=0.5f){
									mNativeProcessor.center(doubleBuffer.getTextureA(), doubleBuffer.getWidth(), doubleBuffer.getHeight(),
													doubleBuffer.getTextureB(), doubleBuffer.getFBOB(), effectValue[2]);
									doubleBuffer.swapA_B(doubleBuffer.getTextureB(), true);
								}
		   	 				}
		   	 			 }
				});	
		   	mSurfaceView.requestRender();
			}
		}
   }
	
	/**
	 * Copies texture A into B so B holds the current image, which applyEffetTexture(Type, float)
	 * then reads as its input.
	 */
	public void prepareDrawTexture() {
		if (mSurfaceView != null && this.mRenderer != null) {
			mRenderer.addDrawRun(new Runnable() { 
		 	 			 @Override
		 	 			 public void run() {
		 	 				DoubleBuffer doubleBuffer = mRenderer.getDoubleBuffer();
		 	 				// Unlike the apply paths, only texture validity is checked here, not
		 	 				// the size.
		 	 				if (doubleBuffer != null && doubleBuffer.isTextureAValid()){
		 	 					mRenderer.getMTOpenGL().copyTexture(doubleBuffer.getTextureA(), doubleBuffer.getWidth(), doubleBuffer.getHeight(),
		 	 							                            doubleBuffer.getTextureB(), doubleBuffer.getFBOB());
		 	 				}
		 	 			 }
			});	
			mSurfaceView.requestRender();
		}
	}

	@Override
	public void setRenderer(MTRenderer renderer) {
		if (renderer != null){
			this.mRenderer = renderer;
			// Besides storing the renderer this registers the effect with it; a null renderer is
			// ignored and the previous one kept.
			mRenderer.setEffect(this);
		} 
	}

}

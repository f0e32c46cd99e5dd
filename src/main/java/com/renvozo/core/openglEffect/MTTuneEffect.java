/*
 * Applies per-face eye, nose, mouth, face and posture parameters through an MTuneProcessor on the
 * renderer's double-buffered textures. prepareDrawTexture copies the source into the cache texture
 * and runs drawToTexture for each face other than a target; applyEffetTexture then refreshes
 * texture B from that cache and draws just the target face with texture A. Both queue GL work with
 * addDrawRun and request a render, while setFaceData and init3DFace call the processor at once;
 * setRenderer must come first for any of the renderer-dependent methods to act.
 */
package com.renvozo.core.openglEffect;

import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.openglView.MTEffectBase;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.core.processor.MTuneProcessor;

public class MTTuneEffect extends MTEffectBase {
	
	private MTuneProcessor mNativeProcessor = null;
	
	/**
	 * A null view is ignored, leaving the inherited mSurfaceView as it was; the processor is
	 * always created.
	 */
	public MTTuneEffect(MTSurfaceView surfaceView){
		if (surfaceView != null){
			mSurfaceView = surfaceView;
		}
		mNativeProcessor = new MTuneProcessor();
	}
	
	/**
	 * Returns false when there is no processor, otherwise the processor's own result.
	 */
	public boolean init3DFace(String filePath){
		boolean isSuccess = false;
		if (mNativeProcessor != null){
			isSuccess = mNativeProcessor.init3DFace(filePath);
		}
		return isSuccess;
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
	}
	
	public void setFaceData(EffectFaceData faceData){
		if (mNativeProcessor != null && mRenderer != null) {
			// Ignored while faceData is null or the renderer has a zero dimension; the renderer's
			// current width and height go with the data.
			if (faceData!=null && mRenderer.getHeight()>0 && mRenderer.getWidth()>0){
				mNativeProcessor.setFaceData(faceData, mRenderer.getWidth(), mRenderer.getHeight());
			}
		}
	}
	
	public void applyEffetTexture(final int faceID, final MTTuneEffectParam param) {
	   	if (mNativeProcessor != null && mSurfaceView != null && this.mRenderer != null && param != null) {
	   		// While the renderer is running nothing is queued and, unlike MTDeformationEffect, no
	   		// render is requested either.
	   		if (!mRenderer.getIsRunning()){
	   	   		mRenderer.addDrawRun(new Runnable() { 
		  	   			 @Override
		  	   			 public void run() {
		  	   				DoubleBuffer doubleBuffer = mRenderer.getDoubleBuffer();
		  	   				if (doubleBuffer != null && doubleBuffer.isTextureAValid() && doubleBuffer.getHeight()>0 
		  	   						&& doubleBuffer.getWidth()>0){
		  	   					// Each parameter set is keyed by its MTTuneEffectParam.Type
		  	   					// ordinal, so reordering that enum changes which slot receives
		  	   					// which set.
		  	   					mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_EyeLift.ordinal(), param.eyeParam);
		  	   					mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_NoseLift.ordinal(), param.noseParam);
		  	   					mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_MouthLift.ordinal(), param.mouthParam);
		  	   					mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_FaceLift.ordinal(), param.faceParam);
		  	   					mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_PostureLift.ordinal(), param.postureParam);
		  	   					
		  	   					// B is refreshed from the cache on each call, so the target face
		  	   					// is drawn over the state prepareDrawTexture left, not over the
		  	   					// last result.
		  	   					mRenderer.getMTOpenGL().copyTexture(doubleBuffer.getTextureCache(),doubleBuffer.getWidth(), doubleBuffer.getHeight(),
		  	   							doubleBuffer.getTextureB(), doubleBuffer.getFBOB());

		  	   					mNativeProcessor.drawToTexture(faceID, doubleBuffer.getTextureA(), doubleBuffer.getFBOA(), doubleBuffer.getWidth(), doubleBuffer.getHeight(), 
		  	   								doubleBuffer.getTextureB(), doubleBuffer.getFBOB());
		  	   				}
		  	   			 }
	   	   		});
	   	   		mSurfaceView.requestRender();
	   		}
      }
	}
	
	/**
	 * param must not hold null entries, since the loop reads fields of each one.
	 */
	public void prepareDrawTexture(final int tarFaceID, final MTTuneEffectParam[] param) {
		if (mNativeProcessor != null && mSurfaceView != null && this.mRenderer != null && param != null) {
			mRenderer.addDrawRun(new Runnable() { 
		 	 			 @Override
		 	 			 public void run() {
		 	 				DoubleBuffer doubleBuffer = mRenderer.getDoubleBuffer();
		 	 				if (doubleBuffer != null && doubleBuffer.isTextureAValid() && doubleBuffer.getHeight()>0 
		 	 						&& doubleBuffer.getWidth()>0){
		 	 					// Starting from the source texture drops anything earlier calls
		 	 					// drew into the cache.
		 	 					mRenderer.getMTOpenGL().copyTexture(doubleBuffer.getTextureSrc(), doubleBuffer.getWidth(), doubleBuffer.getHeight(),
	 	                                           doubleBuffer.getTextureCache(), doubleBuffer.getFBOCache());
		 	 					
		 	 					for (int i=0; i<param.length; ++i){
		 	 						// The target face is left for applyEffetTexture; e.g. faces 0,
		 	 						// 1, 2 with tarFaceID 1 draws faces 0 and 2 here.
		 	 						if (tarFaceID != param[i].faceID){
		 	 							// Parameters are set again before each face's draw, so
		 	 							// each face is drawn with its own values.
		 	 							mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_EyeLift.ordinal(), param[i].eyeParam);
		 	 							mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_NoseLift.ordinal(), param[i].noseParam);
		 	 							mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_MouthLift.ordinal(), param[i].mouthParam);
		 	 							mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_FaceLift.ordinal(), param[i].faceParam);
		 	 							mNativeProcessor.setParameterValues(MTTuneEffectParam.Type.MT_PostureLift.ordinal(), param[i].postureParam);

		 	 							mNativeProcessor.drawToTexture(param[i].faceID, doubleBuffer.getTextureB(), doubleBuffer.getFBOB(), doubleBuffer.getWidth(), doubleBuffer.getHeight(), 
	 	                                           doubleBuffer.getTextureCache(), doubleBuffer.getFBOCache());
		 	 						}
		 	 					}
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

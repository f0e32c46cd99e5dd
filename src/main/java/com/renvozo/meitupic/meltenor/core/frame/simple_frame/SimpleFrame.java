/*
 * Holds one image patch that fills the root patch of a patched world and shows a photo. attach()
 * first runs any pending reset, which restores the root bound, rebuilds the image patch and clears
 * layered patches, then adds the image patch on the bottom layer. applyPhoto() puts a bitmap in
 * the image patch and reshapes both image and root to the bitmap's aspect ratio.
 */
package com.renvozo.meitupic.meltenor.core.frame.simple_frame;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatchRenderer;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.LayerPolicy;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorld;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.VisualPatch;

import app.xml.StackTraceHelper;
import logging.Logger2;

import java.util.concurrent.atomic.AtomicBoolean;

public class SimpleFrame extends PatchedWorld {
	private long photoId = -1;
	private String title;
    private boolean enabled = true;
	protected ImagePatch imagePatch;
	/**
	 * Reset work runs only while this flag is set, and reset() clears it afterwards.
	 */
	protected AtomicBoolean pendingReset = new AtomicBoolean(false);
    private static final String TAG = "b";

	public SimpleFrame(SimpleFrameBuilder builder) {
		super(builder);
		photoId = builder.photoId;
		initImagePatch();
	}

	public boolean attach(){
        if(isPending()){
            reset();
        }
		addPatch(imagePatch, false);//imagePatch uses the bottom layer policy.
		return true;
	}

	/**
	 * The root bound is restored before the image patch is rebuilt, because initImagePatch sizes
	 * the new patch from the root.
	 */
	public void reset(){
		if(pendingReset.get()){
			resetRootPatchToDefaultBound();

			initImagePatch();

			clearLayeredPatches();

			pendingReset.set(false);
		}
	}

	/**
	 * Changes only one dimension of image and root, by the same delta. Example: a 1000x500 image
	 * (ratio 2) fitted to 1.5 takes the else branch with deltaWidth = 750 - 1000 = -250, so both
	 * right sides move left by 250.
	 */
	public void fitAspectRatio(float aspectRatio) {
		float photoRatio = (float)imagePatch.getIntrinsicWidth()/(float)imagePatch.getIntrinsicHeight();
		if(photoRatio == aspectRatio){
			return;
		}
		if(aspectRatio > photoRatio){
			int deltaHeight = (int)(imagePatch.getIntrinsicWidth()/aspectRatio) - imagePatch.getIntrinsicHeight();
			imagePatch.clipIntrinsicBound(new Rect(imagePatch.getIntrinsicBound().left,
					imagePatch.getIntrinsicBound().top,
					imagePatch.getIntrinsicBound().right,
					imagePatch.getIntrinsicBound().bottom + deltaHeight));

			mRootPatch.clipIntrinsicBound(new Rect(mRootPatch.getIntrinsicBound().left,
					mRootPatch.getIntrinsicBound().top,
					mRootPatch.getIntrinsicBound().right,
					mRootPatch.getIntrinsicBound().bottom+deltaHeight));
		}else {
			int deltaWidth = (int)(imagePatch.getIntrinsicHeight()*aspectRatio) - imagePatch.getIntrinsicWidth();
			imagePatch.clipIntrinsicBound(new Rect(imagePatch.getIntrinsicBound().left,
					imagePatch.getIntrinsicBound().top,
					imagePatch.getIntrinsicBound().right+deltaWidth,
					imagePatch.getIntrinsicBound().bottom));

			mRootPatch.clipIntrinsicBound(new Rect(mRootPatch.getIntrinsicBound().left,
					mRootPatch.getIntrinsicBound().top,
					mRootPatch.getIntrinsicBound().right+deltaWidth,
					mRootPatch.getIntrinsicBound().bottom));
		}
	}

	/**
	 * Fails without changing anything when the image patch has no positive area or the bitmap is
	 * null or recycled. Otherwise the bitmap is set as both the image and the delegated image
	 * before the aspect ratio is fitted.
	 */
	public boolean applyPhoto(Bitmap bitmap){
		if(!isBoundsValid()){
			Logger2.e(TAG, "## Frame failed: " + StackTraceHelper.currentMethodName() + " => Patches not assembled or photo rect not valid.");
			return false;
		}
		if(bitmap!=null&&!bitmap.isRecycled()){
			imagePatch.setImage(bitmap);
			imagePatch.setDelegatedImage(bitmap);
			fitAspectRatio((float)bitmap.getWidth()/(float)bitmap.getHeight());
			return true;
		}
		Logger2.e(TAG, "## Frame failed: " + StackTraceHelper.currentMethodName() + " => Given photo is null or recycled.");
		return false;
	}

    public String getTitle(){
        return title;
    }

    public ImagePatch getImagePatch() {
        return imagePatch;
    }

    public boolean isPending() {
		return pendingReset.get();
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Valid means the image patch has positive width and height; border clipping in a subclass can
	 * make this false.
	 */
	protected boolean isBoundsValid(){
		return imagePatch.getIntrinsicBound().width()>0&&imagePatch.getIntrinsicBound().height()>0;
	}

	/**
	 * Replaces any previous image patch with one sized from the root's world and intrinsic
	 * dimensions, with an alterable boundary and drawn by an ImagePatchRenderer.
	 */
	public void initImagePatch(){
		imagePatch = new ImagePatch(new VisualPatch.VisualPatchBuilder(mRootPatch.getWorldWidth(), mRootPatch.getWorldHeight(), mRootPatch.getIntrinsicWidth(), mRootPatch.getIntrinsicHeight()).withBoundaryAlterable(true).build());
		imagePatch.addNonBackgroundPatchDrawable(new ImagePatchRenderer(imagePatch));
		imagePatch.setLayerPolicy(LayerPolicy.BOTTOM);
	}

	public void setTitle(String title){
        this.title = title;
    }

    public void setPhotoId(long photoId){
        this.photoId = photoId;
    }

	public static class SimpleFrameBuilder extends PatchedWorld.PatchedWorldBuilder {

        private long photoId = -1;

		@Override
		public SimpleFrame build() {
			return new SimpleFrame(this);
		}
	}
}

/*
 * Places border patches (four corners and four edges) around the image patch of a simple frame,
 * and shrinks the image patch so it sits inside them, overlapping each border by its groove depth.
 * attach() lets the base frame add the image patch, then lays out every corner before any edge,
 * because edge layout reads the corner patches stored in borderPatches to find where each edge
 * starts and ends. fitAspectRatio later reshapes the image and root patches and moves the bottom
 * and right borders to match. When borders are extended, loading drawables sets edge bitmaps to
 * repeat.
 */
package com.renvozo.meitupic.meltenor.core.frame.simple_frame;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;

import com.renvozo.meitupic.meltenor.core.frame.patchedworld.VisualPatch;

/**
 * Each border patch is keyed in borderPatches by its position, so a second patch with the same
 * position replaces the first in that map, while both stay in the layered patches and both get
 * laid out.
 */
public class BorderFrame extends SimpleFrame {

	/**
	 * When true, edges are stretched or cut to span the gap between their corners, and their
	 * bitmaps tile along that length; when false, edges keep their size and are only clipped
	 * against the far corner or the root.
	 */
	private boolean extendBorders = true;
	/**
	 * Laid-out border patches keyed by BorderPosition.getPositionInt(); filled during attach, read
	 * by edge layout and fitAspectRatio, and emptied by reset.
	 */
	private SparseArray<BorderPatch> borderPatches = new SparseArray<>(BorderPosition.POSITION_AMOUNT);

	public BorderFrame(BorderFrameBuilder builder) {
		super(builder);
		extendBorders = builder.extendBorders;
	}

	/**
	 * Moves one border patch to its side of the root patch, then trims the image patch so that the
	 * side facing this border ends at the border's inner side, pushed back by the groove depth.
	 * Each trimmed side only moves inward: it takes the border value only when that is further in
	 * than the current one. Example: a top-left corner whose bound right is 40 with groove depth X
	 * of 8 gives a limit of 32, so an image left of 0 becomes 32 while an image left of 50 stays
	 * 50.
	 */
	private void layoutBorderPatch(BorderPatch borderPatch){
		// A missing or unplaced patch leaves both it and the image patch untouched.
		if(borderPatch==null|| borderPatch.borderPosition==BorderPosition.NOT_SPECIFIED){
			return;
		}
		switch (borderPatch.borderPosition){
			case LEFT_TOP_CORNER:{
				//Layout at top-left position.
				borderPatch.moveToPosition(0, 0);

				//Setting bound for imagePatch
				imagePatch.clipIntrinsicBound(new Rect(imagePatch.getIntrinsicBound().left<borderPatch.getIntrinsicBound().right-borderPatch.getGrooveDepthX()?borderPatch.getIntrinsicBound().right-borderPatch.getGrooveDepthX():imagePatch.getIntrinsicBound().left,
						imagePatch.getIntrinsicBound().top<borderPatch.getIntrinsicBound().bottom-borderPatch.getGrooveDepthY()?borderPatch.getIntrinsicBound().bottom-borderPatch.getGrooveDepthY():imagePatch.getIntrinsicBound().top,
						imagePatch.getIntrinsicBound().right,
						imagePatch.getIntrinsicBound().bottom));
			}
			break;
			// Aligned to the root's right side: with root right 1000 and a corner 40 wide, x is
			// 960, and the image's right side is limited to 960 plus the groove depth X.
			case RIGHT_TOP_CORNER:{
				//Layout at top-right position.
				borderPatch.moveToPosition(mRootPatch.getIntrinsicBound().right-borderPatch.getIntrinsicWidth(), 0);

				//Setting bound for imagePatch;
				imagePatch.clipIntrinsicBound(new Rect(imagePatch.getIntrinsicBound().left,
						imagePatch.getIntrinsicBound().top<borderPatch.getIntrinsicBound().bottom-borderPatch.getGrooveDepthY()?borderPatch.getIntrinsicBound().bottom-borderPatch.getGrooveDepthY():imagePatch.getIntrinsicBound().top,
						imagePatch.getIntrinsicBound().right>borderPatch.getIntrinsicBound().left+borderPatch.getGrooveDepthX()?borderPatch.getIntrinsicBound().left+borderPatch.getGrooveDepthX():imagePatch.getIntrinsicBound().right,
						imagePatch.getIntrinsicBound().bottom));
			}
			break;
			// Both coordinates come from the root's far sides, so the corner sits flush in the
			// bottom-right, and the image is limited on its right and bottom.
			case RIGHT_BOTTOM_CORNER:{
				//Layout at bottom-right position.
				borderPatch.moveToPosition(mRootPatch.getIntrinsicBound().right-borderPatch.getIntrinsicWidth(), mRootPatch.getIntrinsicBound().bottom-borderPatch.getIntrinsicHeight());

				//Setting bound for imagePatch;
				imagePatch.clipIntrinsicBound(new Rect(imagePatch.getIntrinsicBound().left,
						imagePatch.getIntrinsicBound().top,
						imagePatch.getIntrinsicBound().right>borderPatch.getIntrinsicBound().left+borderPatch.getGrooveDepthX()?borderPatch.getIntrinsicBound().left+borderPatch.getGrooveDepthX():imagePatch.getIntrinsicBound().right,
						imagePatch.getIntrinsicBound().bottom>borderPatch.getIntrinsicBound().top+borderPatch.getGrooveDepthY()?borderPatch.getIntrinsicBound().top+borderPatch.getGrooveDepthY():imagePatch.getIntrinsicBound().bottom));
			}
			break;
			case LEFT_BOTTOM_CORNER:{
				//Layout at bottom-left position.
				borderPatch.moveToPosition(0, mRootPatch.getIntrinsicBound().bottom-borderPatch.getIntrinsicHeight());

				//Setting bound for imagePatch;
				imagePatch.clipIntrinsicBound(new Rect(imagePatch.getIntrinsicBound().left<borderPatch.getIntrinsicBound().right-borderPatch.getGrooveDepthX()?borderPatch.getIntrinsicBound().right-borderPatch.getGrooveDepthX():imagePatch.getIntrinsicBound().left,
						imagePatch.getIntrinsicBound().top,
						imagePatch.getIntrinsicBound().right,
						imagePatch.getIntrinsicBound().bottom>borderPatch.getIntrinsicBound().top+borderPatch.getGrooveDepthY()?borderPatch.getIntrinsicBound().top+borderPatch.getGrooveDepthY():imagePatch.getIntrinsicBound().bottom));


			}
			break;
			// Starts where the top-left corner ends, or at x 0 when there is none; the corners
			// must already be in borderPatches, which attach ensures by laying them out first.
			case TOP_EDGE:{
				VisualPatch leftCornerPatch = borderPatches.get(BorderPosition.LEFT_TOP_CORNER.getPositionInt());//Get left top corner.
				VisualPatch rightCornerPatch = borderPatches.get(BorderPosition.RIGHT_TOP_CORNER.getPositionInt());//Get right top corner.
				//Layout at top position.
				borderPatch.moveToPosition(leftCornerPatch!=null?leftCornerPatch.getIntrinsicBound().right:0, 0);

				// The length change is the target end minus the current end. Example: a left
				// corner right of 40 and an edge 100 wide give an edge right of 140; with the
				// top-right corner's left at 960, extendOrCutOnEnd gets 820. The difference is
				// negative when the edge already passes the target.
				if(extendBorders){
					borderPatch.extendOrCutOnEnd((rightCornerPatch!=null?rightCornerPatch.getIntrinsicBound().left:mRootPatch.getIntrinsicBound().right) - borderPatch.getIntrinsicBound().right, 0);
				}else {
					// Without stretching, the edge is clipped to the root bound with its right
					// side capped at the top-right corner's left, or to the whole root bound if
					// that corner is missing.
					borderPatch.clipIntrinsicBound(rightCornerPatch!=null?new Rect(mRootPatch.getIntrinsicBound().left, mRootPatch.getIntrinsicBound().top, rightCornerPatch.getIntrinsicBound().left, mRootPatch.getIntrinsicBound().bottom):mRootPatch.getIntrinsicBound());
				}
				//Setting bound for imagePatch;
				imagePatch.clipIntrinsicBound(new Rect(imagePatch.getIntrinsicBound().left,
						imagePatch.getIntrinsicBound().top<borderPatch.getIntrinsicBound().bottom-borderPatch.getGrooveDepthY()?borderPatch.getIntrinsicBound().bottom-borderPatch.getGrooveDepthY():imagePatch.getIntrinsicBound().top,
						imagePatch.getIntrinsicBound().right,
						imagePatch.getIntrinsicBound().bottom
				));
			}
			break;
			// Mirror of the top edge, placed so its bottom meets the root's bottom, and limiting
			// the image's bottom instead of its top.
			case BOTTOM_EDGE:{
				VisualPatch leftCornerPatch = borderPatches.get(BorderPosition.LEFT_BOTTOM_CORNER.getPositionInt());//Get left bottom corner.
				VisualPatch rightCornerPatch = borderPatches.get(BorderPosition.RIGHT_BOTTOM_CORNER.getPositionInt());//Get right bottom corner.
				//Layout at bottom position.
				borderPatch.moveToPosition(leftCornerPatch!=null?leftCornerPatch.getIntrinsicBound().right:0, mRootPatch.getIntrinsicBound().bottom-borderPatch.getIntrinsicHeight());

				if(extendBorders){
					borderPatch.extendOrCutOnEnd((rightCornerPatch!=null?rightCornerPatch.getIntrinsicBound().left:mRootPatch.getIntrinsicBound().right) - borderPatch.getIntrinsicBound().right, 0);
				}else {
					borderPatch.clipIntrinsicBound(rightCornerPatch!=null?new Rect(mRootPatch.getIntrinsicBound().left, mRootPatch.getIntrinsicBound().top, rightCornerPatch.getIntrinsicBound().left, mRootPatch.getIntrinsicBound().bottom):mRootPatch.getIntrinsicBound());
				}
				//Setting bound for imagePatch;
				imagePatch.clipIntrinsicBound(new Rect(imagePatch.getIntrinsicBound().left,
						imagePatch.getIntrinsicBound().top,
						imagePatch.getIntrinsicBound().right,
						imagePatch.getIntrinsicBound().bottom>borderPatch.getIntrinsicBound().top+borderPatch.getGrooveDepthY()?borderPatch.getIntrinsicBound().top+borderPatch.getGrooveDepthY():imagePatch.getIntrinsicBound().bottom
				));
			}
			break;
			// Vertical counterpart of the top edge: it starts below the top-left corner, runs down
			// to the bottom-left corner or the root's bottom, and limits the image's left side.
			case LEFT_EDGE:{
				VisualPatch leftCornerTopPatch = borderPatches.get(BorderPosition.LEFT_TOP_CORNER.getPositionInt());//Get left top corner.
				VisualPatch leftCornerBottomPatch = borderPatches.get(BorderPosition.LEFT_BOTTOM_CORNER.getPositionInt());//Get left bottom corner.
				//Layout at left position.
				borderPatch.moveToPosition(0, leftCornerTopPatch!=null?leftCornerTopPatch.getIntrinsicBound().bottom:0);

				if(extendBorders){
					borderPatch.extendOrCutOnEnd(0, (leftCornerBottomPatch!=null?leftCornerBottomPatch.getIntrinsicBound().top:mRootPatch.getIntrinsicBound().bottom) - borderPatch.getIntrinsicBound().bottom);
				}else {
					borderPatch.clipIntrinsicBound(leftCornerBottomPatch!=null?new Rect(mRootPatch.getIntrinsicBound().left, mRootPatch.getIntrinsicBound().top, mRootPatch.getIntrinsicBound().right, leftCornerBottomPatch.getIntrinsicBound().top):mRootPatch.getIntrinsicBound());
				}
				//Setting bound for imagePatch;
				imagePatch.clipIntrinsicBound(new Rect(imagePatch.getIntrinsicBound().left<borderPatch.getIntrinsicBound().right-borderPatch.getGrooveDepthX()?borderPatch.getIntrinsicBound().right-borderPatch.getGrooveDepthX():imagePatch.getIntrinsicBound().left,
						imagePatch.getIntrinsicBound().top,
						imagePatch.getIntrinsicBound().right,
						imagePatch.getIntrinsicBound().bottom
				));
			}
			break;
			// Placed flush with the root's right side, from below the top-right corner down to the
			// bottom-right corner or the root's bottom; limits the image's right side.
			case RIGHT_EDGE:{
				VisualPatch rightCornerTopPatch = borderPatches.get(BorderPosition.RIGHT_TOP_CORNER.getPositionInt());//Get right top corner.
				VisualPatch rightCornerBottomPatch = borderPatches.get(BorderPosition.RIGHT_BOTTOM_CORNER.getPositionInt());//Get right bottom corner.
				//Layout at right position.
				int posX = mRootPatch.getIntrinsicBound().right-borderPatch.getIntrinsicWidth();
				int posY = rightCornerTopPatch!=null?rightCornerTopPatch.getIntrinsicBound().bottom:0;
				borderPatch.moveToPosition(posX, posY);
				if(extendBorders){
					borderPatch.extendOrCutOnEnd(0, (rightCornerBottomPatch!=null?rightCornerBottomPatch.getIntrinsicBound().top:mRootPatch.getIntrinsicBound().bottom) - borderPatch.getIntrinsicBound().bottom);
				}else {
					borderPatch.clipIntrinsicBound(rightCornerBottomPatch!=null?new Rect(mRootPatch.getIntrinsicBound().left, mRootPatch.getIntrinsicBound().top, mRootPatch.getIntrinsicBound().right, rightCornerBottomPatch.getIntrinsicBound().top):mRootPatch.getIntrinsicBound());
				}
				//Setting bound for imagePatch;
				imagePatch.clipIntrinsicBound(new Rect(imagePatch.getIntrinsicBound().left,
						imagePatch.getIntrinsicBound().top,
						imagePatch.getIntrinsicBound().right>borderPatch.getIntrinsicBound().left+borderPatch.getGrooveDepthX()?borderPatch.getIntrinsicBound().left+borderPatch.getGrooveDepthX():imagePatch.getIntrinsicBound().right,
						imagePatch.getIntrinsicBound().bottom
				));
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Corners are laid out in a first pass and edges in a second, since edge placement reads the
	 * stored corners; on a first attach, swapping the passes would place edges as if no corners
	 * existed. After each layout the patch's current position is recorded as its suggested
	 * position. The result is false when the base attach fails, or when the borders have clipped
	 * the image patch to zero or negative width or height.
	 */
	@Override
	public boolean attach() {
		// The base attach may call reset, which here also empties borderPatches, before it adds
		// the image patch.
		if(super.attach()){
			//Arrange border position of all corner patches.
			for(VisualPatch patch: mLayeredPatches){
				if(patch instanceof BorderPatch){
					BorderPatch borderPatch = (BorderPatch)patch;
					if(borderPatch.borderPosition.isOnCorner()){
						layoutBorderPatch(borderPatch);
						Point position = borderPatch.position;
						borderPatch.setSuggestedPosition(position.x, position.y);
						borderPatches.put(borderPatch.borderPosition.getPositionInt(), borderPatch);
					}
				}
			}

			//Arrange border position of all edge patches.

			for(VisualPatch patch: mLayeredPatches){
				if(patch instanceof BorderPatch){
					BorderPatch borderPatch = (BorderPatch)patch;
					if(borderPatch.borderPosition.isOnEdge()){
						layoutBorderPatch(borderPatch);
						Point position = borderPatch.position;
						borderPatch.setSuggestedPosition(position.x, position.y);
						borderPatches.put(borderPatch.borderPosition.getPositionInt(), borderPatch);
					}
				}
			}
			return isBoundsValid();
		}
		return false;
	}

	/**
	 * The base reset only acts while a reset is pending, but the border map is cleared on every
	 * call.
	 */
	@Override
	public void reset() {
		super.reset();
		borderPatches.clear();
	}

	/**
	 * Reshapes the image and root patches to the given width-to-height ratio by changing one
	 * dimension, then shifts the border patches on the moved side. Example: an 800x600 image has
	 * ratio 1.333; a ratio of 2 takes the first branch with deltaHeight = 400 - 600 = -200, so the
	 * image and root bottoms rise by 200 and the bottom corners and bottom edge move up 200. A
	 * ratio of 1 takes the second branch with deltaWidth = 600 - 800 = -200 and moves the
	 * right-side borders left by 200.
	 */
	@Override
	public void fitAspectRatio(float ratio) {
		float imageRatio = (float)imagePatch.getIntrinsicWidth()/(float)imagePatch.getIntrinsicHeight();
		// Exact float comparison; a near-equal ratio still goes through a branch, with a delta
		// that may be zero.
		if(imageRatio == ratio){
			return;
		}
		if(ratio > imageRatio){
			int deltaHeight = (int)(imagePatch.getIntrinsicWidth()/ratio) - imagePatch.getIntrinsicHeight();
			imagePatch.clipIntrinsicBound(new Rect(imagePatch.getIntrinsicBound().left,
					imagePatch.getIntrinsicBound().top,
					imagePatch.getIntrinsicBound().right,
					imagePatch.getIntrinsicBound().bottom + deltaHeight));

			mRootPatch.clipIntrinsicBound(new Rect(mRootPatch.getIntrinsicBound().left,
					mRootPatch.getIntrinsicBound().top,
					mRootPatch.getIntrinsicBound().right,
					mRootPatch.getIntrinsicBound().bottom+deltaHeight));


			VisualPatch leftCornerBottomPatch = borderPatches.get(BorderPosition.LEFT_BOTTOM_CORNER.getPositionInt());
			// The bottom corners and bottom edge move up by the delta. A side edge that now
			// overruns its moved corner's top, or the root's bottom when that corner is missing,
			// is cut back to meet it.
			if(leftCornerBottomPatch!=null){
				leftCornerBottomPatch.move(0, deltaHeight);
			}
			VisualPatch leftEdgePatch = borderPatches.get(BorderPosition.LEFT_EDGE.getPositionInt());
			// Side edges are only cut here, never extended, so they end where the moved corner now
			// begins.
			int leftEdgeEnd = leftCornerBottomPatch!=null?leftCornerBottomPatch.getIntrinsicBound().top:mRootPatch.getIntrinsicBound().bottom;
			if(leftEdgePatch!=null&&leftEdgePatch.getIntrinsicBound().bottom>leftEdgeEnd){
				leftEdgePatch.extendOrCutOnEnd(0, leftEdgeEnd - leftEdgePatch.getIntrinsicBound().bottom);
			}

			VisualPatch bottomEdgePatch = borderPatches.get(BorderPosition.BOTTOM_EDGE.getPositionInt());
			if(bottomEdgePatch!=null){
				bottomEdgePatch.move(0, deltaHeight);
			}

			VisualPatch rightBottomPatch = borderPatches.get(BorderPosition.RIGHT_BOTTOM_CORNER.getPositionInt());
			if(rightBottomPatch!=null){
				rightBottomPatch.move(0, deltaHeight);
			}
			VisualPatch rightEdgePatch = borderPatches.get(BorderPosition.RIGHT_EDGE.getPositionInt());
			int rightEdgeEnd = rightBottomPatch!=null?rightBottomPatch.getIntrinsicBound().top:mRootPatch.getIntrinsicBound().bottom;
			if(rightEdgePatch!=null&&rightEdgePatch.getIntrinsicBound().bottom>rightEdgeEnd){
				rightEdgePatch.extendOrCutOnEnd(0, rightEdgeEnd - rightEdgePatch.getIntrinsicBound().bottom);
			}
		}else {
			// Only the right-side patches move. A top or bottom edge is cut back only when its
			// right-hand corner exists and the edge now passes that corner's left; with no such
			// corner the edge is left as it is, unlike the side edges in the other branch.
			int deltaWidth = (int)(imagePatch.getIntrinsicHeight() * ratio) - imagePatch.getIntrinsicWidth();
			imagePatch.clipIntrinsicBound(new Rect(imagePatch.getIntrinsicBound().left,
					imagePatch.getIntrinsicBound().top,
					imagePatch.getIntrinsicBound().right+deltaWidth,
					imagePatch.getIntrinsicBound().bottom));

			mRootPatch.clipIntrinsicBound(new Rect(mRootPatch.getIntrinsicBound().left,
					mRootPatch.getIntrinsicBound().top,
					mRootPatch.getIntrinsicBound().right+deltaWidth,
					mRootPatch.getIntrinsicBound().bottom));

			VisualPatch rightTopCornerPatch = borderPatches.get(BorderPosition.RIGHT_TOP_CORNER.getPositionInt());
			if(rightTopCornerPatch!=null){
				rightTopCornerPatch.move(deltaWidth, 0);
				VisualPatch topEdgePatch = borderPatches.get(BorderPosition.TOP_EDGE.getPositionInt());
				if(topEdgePatch!=null&&topEdgePatch.getIntrinsicBound().right>rightTopCornerPatch.getIntrinsicBound().left){
					topEdgePatch.extendOrCutOnEnd(rightTopCornerPatch.getIntrinsicBound().left - topEdgePatch.getIntrinsicBound().right, 0);
				}
			}

			// The right edge moves with the root's right side; a width change does not alter its
			// length.
			VisualPatch rightEdgePatch = borderPatches.get(BorderPosition.RIGHT_EDGE.getPositionInt());
			if(rightEdgePatch!=null){
				rightEdgePatch.move(deltaWidth, 0);
			}

			VisualPatch rightBottomPatch = borderPatches.get(BorderPosition.RIGHT_BOTTOM_CORNER.getPositionInt());
			if(rightBottomPatch!=null){
				rightBottomPatch.move(deltaWidth, 0);
                VisualPatch bottomEdgePatch = borderPatches.get(BorderPosition.BOTTOM_EDGE.getPositionInt());
                if(bottomEdgePatch!=null&&bottomEdgePatch.getIntrinsicBound().right>rightBottomPatch.getIntrinsicBound().left){
                    bottomEdgePatch.extendOrCutOnEnd(rightBottomPatch.getIntrinsicBound().left - bottomEdgePatch.getIntrinsicBound().right, 0);
                }
			}
		}
	}

    /**
     * After the base class loads bitmaps and drawables, each edge's background drawable is set to
     * repeat along the edge's length when borders are extended, so a stretched edge repeats its
     * bitmap. Corners, and patches without a background drawable, are left unchanged.
     */
    @Override
	public void loadAndChildPatchManagedBitmapAndDrawables(Context context) {
		super.loadAndChildPatchManagedBitmapAndDrawables(context);
		for(VisualPatch patch: mLayeredPatches){
			if(patch!=null){
				BitmapDrawable drawable = patch.getBackgroundBitmapDrawable();
				if(drawable!=null){
					if(patch instanceof BorderPatch){
						BorderPatch borderPatch = (BorderPatch)patch;
						switch (borderPatch.borderPosition){
							case BOTTOM_EDGE:
								if(extendBorders){
									drawable.setTileModeX(Shader.TileMode.REPEAT);
								}
								break;
							case TOP_EDGE:
								if(extendBorders){
									drawable.setTileModeX(Shader.TileMode.REPEAT);
								}
								break;
							case LEFT_EDGE:
								if(extendBorders){
									drawable.setTileModeY(Shader.TileMode.REPEAT);
								}
								break;
							case RIGHT_EDGE:
								if(extendBorders){
									drawable.setTileModeY(Shader.TileMode.REPEAT);
								}
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the patch through the base class, records its current position as the suggested one,
	 * and returns this frame for chaining.
	 */
	public BorderFrame addBorderPatch(BorderPatch borderPatch){
		super.addPatch(borderPatch);
		Point position = borderPatch.position;
		borderPatch.setSuggestedPosition(position.x, position.y);
		//Size checks only; an oversized border is not handled.
		if(borderPatch.getIntrinsicWidth()>getWorldWidth()){
		}else {
			if(borderPatch.getIntrinsicHeight()>getWorldHeight()){
			}
		}
		return this;
	}

	/**
	 * Builder whose extendBorders defaults to true; build() passes it to the BorderFrame
	 * constructor.
	 */
	public static class BorderFrameBuilder extends SimpleFrameBuilder{
		private boolean extendBorders = true;
		@Override
		public BorderFrame build() {
			return new BorderFrame(this);
		}

		public BorderFrameBuilder setExtendBorders(boolean extendBorders) {
			this.extendBorders = extendBorders;
			return this;
		}
	}
}

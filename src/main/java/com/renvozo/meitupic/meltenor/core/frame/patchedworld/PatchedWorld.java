/*
 * Keeps a world of a given width and height holding a root patch that spans it and an ordered list
 * of layered patches, drawn from the head (back) to the tail (front). Patches enter through
 * addPatch, which numbers photo patches from a running counter. resolvePatchesAndWorldBoundary
 * then positions photo patches first, each optionally anchored to the photo patch one index lower,
 * then the other patches against photo anchors. In Y-extensible mode it finally grows the world
 * height to the lowest patch bottom and resets the root patch. Most list traversals and changes
 * synchronize on the list object itself, and other methods load, release, refresh or trade content
 * across that list.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.library.uxkit.util.codingUtil.MethodDimension;
import com.renvozo.library.uxkit.util.weather.Weather;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * PatchedWorld is a object for manage what in the frame.
 * PatchedWorld can contain any numbers of VisualPatches, and can manage the bounds of
 * every VisualPatches in it.
 */
@EssenceEvaluable(dimensions = {"image_hue", "content"})
public class PatchedWorld {

    // Sentinel patch index: addPatch replaces it on a photo patch with the running photo number,
    // and shouldIgnorePatch never ignores a non-photo patch whose anchor address equals it.
    public static final int ANCHOR_PATCH_INDEX_LAST_PHOTO_PATCH = -1;

    /**
     * WORLD_IMMUTABLE means the bound of PatchedWorld are immutable.
     */
    public static final int WORLD_IMMUTABLE = 0;

    /**
     * WORLD_XY_EXTENSIBLE means the boundary of PatchedWorld is extensible in both x and y
     */
    public static final int WORLD_XY_EXTENSIBLE = 1;

    /**
     * WORLD_X_EXTENSIBLE means the boundary of PatchedWorld is extensible only in x
     */
    public static final int WORLD_X_EXTENSIBLE = 2;

    /**
     * WORLD_Y_EXTENSIBLE means the boundary of PatchedWorld is extensible only in y
     */
    public static final int WORLD_Y_EXTENSIBLE = 3;


    private static final String TAG = "PatchedWorld";

    /**
     * The width of PatchedWorld.
     */
    @FieldDimensions(dimensions = "content")
    private int mWorldWidth;

    /**
     * The height of PatchedWorld.
     */
    @FieldDimensions(dimensions = "content")
    private int mWorldHeight;

    /**
     * The layered patches, ordered from back to front.
     */
    @FieldDimensions(dimensions = {
            "image_hue",
            "content"})
    protected final LinkedList<VisualPatch> mLayeredPatches = new LinkedList<>();

    /**
     * The patch which patch frames attach to.
     */
    @FieldDimensions(dimensions = {
            "image_hue",
            "content"})
    protected VisualPatch mRootPatch;

    /**
     * The mode indicate how the boundary of the PatchFrame should extend as patch's aspect ratio change.
     */
    private int mBoundExtendMode;

    /**
     * Flag which indicate wether patches can move to the boundless area or not.
     */
    private boolean mAllowPatchMoveOutsideRootPatchBound = false;

    /**
     * Photo patch accumulate number.
     */
    private int mPhotoPatchNumber = 0;


    // The root patch is built from the world width and height passed twice, with an alterable
    // boundary, so resetRootPatchToDefaultBound can resize it later when the world height changes.
    public PatchedWorld(int worldWidth, int worldHeight, int boundExtendMode) {
        mWorldWidth = worldWidth;
        mWorldHeight = worldHeight;
        mBoundExtendMode = boundExtendMode;
        mRootPatch = new VisualPatch.VisualPatchBuilder(worldWidth, worldHeight, worldWidth, worldHeight)
                .withBoundaryAlterable(true)
                .build();
    }

    // Same as the three-argument constructor with WORLD_IMMUTABLE as the extend mode.
    public PatchedWorld(int worldWidth, int worldHeight) {
        mWorldWidth = worldWidth;
        mWorldHeight = worldHeight;
        mBoundExtendMode = WORLD_IMMUTABLE;
        mRootPatch = new VisualPatch.VisualPatchBuilder(worldWidth, worldHeight, worldWidth, worldHeight)
                .withBoundaryAlterable(true)
                .build();
    }

    // Sizes and mode go through the main constructor; the move-outside flag is then copied, which
    // the other constructors leave false.
    public PatchedWorld(PatchedWorldBuilder builder) {
        this(builder.worldWidth, builder.worldHeight, builder.boundExtendMode);
        mAllowPatchMoveOutsideRootPatchBound = builder.allowPatchMoveOutsideRootPatchBound;
    }

    /**
     * Add a layered patch to the front of the PatchedWorld.
     *
     * @param rootPatch VisualPatch.
     * @return PatchedWorld.
     */
    public PatchedWorld addPatch(VisualPatch rootPatch) {
        // Appending to the tail puts the new patch in front of every existing layer.
        return addPatch(rootPatch, true);
    }

    // Null patches and patches the list already contains (by equals) are ignored, so a patch is
    // never listed twice through this method.
    public PatchedWorld addPatch(VisualPatch rootPatch, boolean addToTail) {
        if (rootPatch == null) {
            return this;
        }

        synchronized (mLayeredPatches) {
            if (mLayeredPatches.contains(rootPatch)) {
                return this;
            }

            // Each added photo patch uses up one number of the counter even when it already
            // carries its own indices, so the counter counts photo patches added since it was last
            // set. Example: with the counter at 2, a photo patch with patch index -1 and photo
            // index -1 gets 2 for both and the counter becomes 3.
            if (rootPatch instanceof PosterPhotoPatch) {
                PosterPhotoPatch photoPatch = (PosterPhotoPatch) rootPatch;
                if (photoPatch.getPatchIndex() == ANCHOR_PATCH_INDEX_LAST_PHOTO_PATCH) {
                    photoPatch.setPatchIndex(mPhotoPatchNumber);
                }

                if (photoPatch.getPhotoIndex() == -1) {
                    photoPatch.setPhotoIndex(mPhotoPatchNumber);
                }

                mPhotoPatchNumber++;

            }

            // Tail is drawn front-most; head is drawn behind every other layer.
            if (addToTail) {
                mLayeredPatches.addLast(rootPatch);
            } else {
                mLayeredPatches.addFirst(rootPatch);
            }
        }


        return this;
    }

    public boolean allowPatchMoveOutsideRootPatchBound() {
        return mAllowPatchMoveOutsideRootPatchBound;
    }

    /**
     * Move the patch to the end of the layer list so it is drawn on top.
     */
    public void bringLayeredPatchToFront(VisualPatch layeredPatch) {
        synchronized (mLayeredPatches) {
            // A patch not already in the list is not added here.
            if (mLayeredPatches.contains(layeredPatch)) {
                mLayeredPatches.remove(layeredPatch);
                mLayeredPatches.addLast(layeredPatch);
            }
        }

    }

    // The root patch and the photo counter are kept, so photo patches added afterwards continue
    // numbering from the old count.
    public void clearLayeredPatches() {
        synchronized (mLayeredPatches) {
            mLayeredPatches.clear();
        }
    }

    /**
     * Align the patch to the boundary of PatchedWorld.
     */
    private void coincidePatchWithWorld(VisualPatch patch) {

        // A null patch is skipped; otherwise its boundary becomes the full world rectangle
        // starting at the origin.
        if (patch != null) {
            patch.setBoundaryWithLinkedFieldsCorrected(0, 0, mWorldWidth, mWorldHeight);
        }
    }

    // The root patch is always aligned; layered patches only when the filter is null or accepts
    // them.
    public void coincidePatchesWithWorld(@Nullable VisualPatchFilter filter) {
        coincidePatchWithWorld(mRootPatch);


        synchronized (mLayeredPatches) {
            Iterator<VisualPatch> layeredPatches = mLayeredPatches.iterator();
            while (layeredPatches.hasNext()) {
                VisualPatch patch = layeredPatches.next();
                if (filter == null || filter.accept(patch)) {
                    coincidePatchWithWorld(patch);
                }
            }
        }
    }

    // Concatenates the hue digests of the photo patches in layer order and hashes the string, so
    // both the order of photo patches and each of their hue digests feed the result.
    @MethodDimension(dimension = "image_hue")
    public int getHueEssenceDigest() {
        StringBuilder sb = new StringBuilder();

        synchronized (mLayeredPatches) {
            for (VisualPatch patch : mLayeredPatches) {
                if (patch instanceof PosterPhotoPatch) {
                    PosterPhotoPatch photo = (PosterPhotoPatch) patch;
                    sb.append(photo.getHueEssenceDigest());
                }
            }
        }

        return sb.toString().hashCode();
    }

    // Returns the internal list itself, so changes made through it skip the duplicate check and
    // numbering of addPatch; resolvePatchesAndWorldBoundary locks on this returned object, the
    // same monitor the other methods use.
    public LinkedList<VisualPatch> getLayeredPatches() {
        return mLayeredPatches;
    }

    // Linear search from back to front returning the first photo patch with a matching patch
    // index, or null; if two photo patches share an index, the rear-most one wins.
    public PosterPhotoPatch getPhotoPatchByPatchIndex(int patchIndex) {
        synchronized (mLayeredPatches) {
            Iterator<VisualPatch> layeredPatches = mLayeredPatches.iterator();
            while (layeredPatches.hasNext()) {
                VisualPatch patch = layeredPatches.next();
                if (patch instanceof PosterPhotoPatch) {
                    PosterPhotoPatch photoPatch = (PosterPhotoPatch) patch;
                    if (photoPatch.getPatchIndex() == patchIndex) {
                        return photoPatch;
                    }
                }
            }
        }

        return null;
    }

    public int getPhotoPatchNumber() {
        return mPhotoPatchNumber;
    }

    public VisualPatch getRootPatch() {
        return mRootPatch;
    }

    // Starts from photo patch 0, or else the first non-null layer, and switches the candidate
    // whenever a layer's intrinsic bottom plus bottom margin is strictly greater, so ties keep the
    // earlier one. Example: photo 0 at 300 + 20 and a later patch at 310 + 0 compare 320 to 310,
    // so photo 0 stays. Null comes back only when there is no photo patch 0 and no non-null layer.
    public VisualPatch getWorldBottomPatch() {
        VisualPatch itemPatch = getPhotoPatchByPatchIndex(0);

        for (VisualPatch patch : mLayeredPatches) {
            if (patch == null) {
                continue;
            }

            if (itemPatch == null) {
                itemPatch = patch;
                continue;
            }

            int patchBottom = patch.getIntrinsicBound().bottom + patch.marginBottom;
            int itemPatchBottom = itemPatch.getIntrinsicBound().bottom + itemPatch.marginBottom;
            if (patchBottom > itemPatchBottom) {
                itemPatch = patch;
                continue;
            }
        }

        return itemPatch;
    }

    public int getWorldExtendMode() {
        return mBoundExtendMode;
    }

    public int getWorldHeight() {
        return mWorldHeight;
    }

    public int getWorldWidth() {
        return mWorldWidth;
    }

    /**
     * Load child patch bitmap and drawables. see also @VisualPatch.loadManagedBitmapAndDrawables.
     *
     * @see VisualPatch#loadManagedBitmapAndDrawables
     */
    public void loadAndChildPatchManagedBitmapAndDrawables(Context context) {
        // The root patch is loaded first, then each non-null layer from back to front.
        mRootPatch.loadManagedBitmapAndDrawables(context);

        synchronized (mLayeredPatches) {
            Iterator<VisualPatch> layeredPatches = mLayeredPatches.iterator();
            while (layeredPatches.hasNext()) {
                VisualPatch patch = layeredPatches.next();
                if (patch != null) {
                    patch.loadManagedBitmapAndDrawables(context);
                }
            }
        }
    }

    // Needed after the world height changes so the root patch follows the new world size.
    public void resetRootPatchToDefaultBound() {
        mRootPatch.setBoundaryWithLinkedFieldsCorrected(0, 0, mWorldWidth, mWorldHeight);
    }

    // Only Y-extensible worlds are resized: the height becomes the lowest patch's intrinsic bottom
    // plus its bottom margin, the width stays, the root patch is reset to match, and true reports
    // the resize. Example: a lowest bottom of 1800 with margin 40 sets the height to 1840.
    public boolean resolvePatchedWorldDimension() {
        if (getWorldExtendMode() == WORLD_Y_EXTENSIBLE) {
            setWorldHeight(getWorldBottomPatch().getIntrinsicBound().bottom + getWorldBottomPatch().marginBottom);
            resetRootPatchToDefaultBound();
            return true;

        } else {
            return false;
        }
    }

    // Photo patches are resolved before the others because non-photo patches anchor to a photo
    // patch's resolved position, and the world height is taken last from the final positions.
    public void resolvePatchesAndWorldBoundary() {

        synchronized (getLayeredPatches()) {
            // resolve all photo patch positions
            Iterator<VisualPatch> layeredPatches = getLayeredPatches().iterator();
            while (layeredPatches.hasNext()) {
                VisualPatch patch = layeredPatches.next();
                if (patch instanceof PosterPhotoPatch) {
                    PosterPhotoPatch posterPhotoPatch = (PosterPhotoPatch) patch;

                    // A photo patch anchors to the photo patch one index lower. Example: patch
                    // index 3 anchors to index 2, while index 0 gives -1 and resolves from margins
                    // alone.
                    int anchorPatchIndex = posterPhotoPatch.getPatchIndex() - 1;
                    PosterPhotoPatch anchorPhotoPatch = null;

                    // In the X-only and XY-extensible modes neither branch runs, so only
                    // dimensions are resolved for photo patches.
                    if (getWorldExtendMode() == PatchedWorld.WORLD_Y_EXTENSIBLE) {
                        if (anchorPatchIndex >= 0) {
                            // anchor last photo patch
                            anchorPhotoPatch = getPhotoPatchByPatchIndex(anchorPatchIndex);
                        }

                        // resolve by anchor or margin
                        posterPhotoPatch.resolvePositionByAnchorOrMargins(anchorPhotoPatch, false);
                    } else if (getWorldExtendMode() == PatchedWorld.WORLD_IMMUTABLE) {
                        // resolve by margin
                        posterPhotoPatch.resolvePositionByAnchorOrMargins(null, false);
                    }

                    posterPhotoPatch.resolveDimensionsByScaleType();
                }
            }

            // resolve all others
            layeredPatches = getLayeredPatches().iterator();
            while (layeredPatches.hasNext()) {
                VisualPatch patch = layeredPatches.next();
                if (patch instanceof PosterPhotoPatch == false) {
                    // The anchor is found by matching the anchor address against photo patch
                    // indices; an address matching no photo patch passes null. The second argument
                    // is the negation of isAnchorBottom.
                    patch.resolvePositionByAnchorOrMargins(getPhotoPatchByPatchIndex(patch.getAnchorPatchAddress()), !patch.isAnchorBottom());

                    // Only image patches get a dimension pass; other non-photo patches keep their
                    // dimensions.
                    if (patch instanceof ImagePatch) {
                        ((ImagePatch) patch).resolveDimensionsByScaleType();
                    }
                }
            }

            // Runs inside the lock so the height comes from the positions just resolved.
            resolvePatchedWorldDimension();
        }
    }


    public void setAllowPatchMoveOutsideRootPatchBound(boolean allowPatchMoveOutsideRootPatchBound) {
        mAllowPatchMoveOutsideRootPatchBound = allowPatchMoveOutsideRootPatchBound;
    }

    // Sets the next number addPatch assigns; lowering it can make later photo patches share an
    // index with existing ones, and lookups then return the rear-most match.
    public void setPhotoPatchNumber(int photoPatchNumber) {
        mPhotoPatchNumber = photoPatchNumber;
    }

    // Does not resize the root patch; resolvePatchedWorldDimension follows it with
    // resetRootPatchToDefaultBound.
    public void setWorldHeight(int worldHeight) {
        mWorldHeight = worldHeight;
    }

    public void setWorldWidth(int worldWidth) {
        mWorldWidth = worldWidth;
    }

    // Moves the content of one photo patch to another and shifts the photo patches between them by
    // one step, while the patches keep their layer positions. The photo index travels with the
    // content and the patch index stays with the position. Returns false when either index finds
    // no patch in the list or both find the same one.
    public boolean shiftPhotoPatchesExchangeable(int fromPatchIndex, int toPatchIndex) {
        synchronized (mLayeredPatches) {
            PosterPhotoPatch from = getPhotoPatchByPatchIndex(fromPatchIndex);
            PosterPhotoPatch to = getPhotoPatchByPatchIndex(toPatchIndex);

            int fromIndex = mLayeredPatches.indexOf(from);
            int toIndex = mLayeredPatches.indexOf(to);
            final int distance = Math.abs(toIndex - fromIndex);

            if (fromIndex == -1 || toIndex == -1 || fromIndex == toIndex) {
                return false;
            }

            PosterPhotoPatch.Exchangeable exchanged = from.getExchangeable();


            // Neighbours in the list simply trade content.
            if (distance == 1) {
                from.swapExchangeable(to);
            } else if (fromIndex > toIndex) {

                // Walking from toIndex up to fromIndex, each photo patch takes the content carried
                // so far and hands its own onward, starting with the content of from; non-photo
                // layers are skipped. Example: contents A, B, C at positions 0, 1, 2 with from at
                // 2 and to at 0 become C, A, B.
                for (int i = toIndex; i <= fromIndex; ++i) {
                    VisualPatch patch = mLayeredPatches.get(i);
                    if (patch instanceof PosterPhotoPatch) {
                        exchanged = ((PosterPhotoPatch) patch).exchange(exchanged);
                    }
                }
            } else {
                // The same walk downward. Example: A, B, C with from at 0 and to at 2 become B, C,
                // A.
                for (int i = toIndex; i >= fromIndex; --i) {
                    VisualPatch patch = mLayeredPatches.get(i);
                    if (patch instanceof PosterPhotoPatch) {
                        exchanged = ((PosterPhotoPatch) patch).exchange(exchanged);
                    }
                }
            }


            return true;
        }
    }


    // Null is always ignored. A photo patch is kept only when its patch index is below the given
    // index; another patch is kept when its anchor address is the last-photo sentinel or below the
    // index. Example: with index 2, photo patches 0 and 1 are kept, photo patch 2 is ignored, and
    // a text patch anchored to 1 is kept.
    public boolean shouldIgnorePatch(VisualPatch layeredPatch, int index) {
        if (layeredPatch == null) {
            return true;
        }

        if (layeredPatch instanceof PosterPhotoPatch) {
            return layeredPatch.getPatchIndex() <= index - 1 ? false : true;
        } else {
            return layeredPatch.getAnchorPatchAddress() == ANCHOR_PATCH_INDEX_LAST_PHOTO_PATCH || layeredPatch.getAnchorPatchAddress() <= index - 1 ? false : true;
        }
    }


    /**
     * Unload managed bitmaps or drawables referenced by VisualPatch.
     *
     * @see VisualPatch#releaseManagedBitmapAndDrawables()
     */
    public void unloadChildPatchManagedBitmapAndDrawables() {
        // Releases in the same order the load method loads: the root patch first, then each
        // non-null layer.
        mRootPatch.releaseManagedBitmapAndDrawables();

        synchronized (mLayeredPatches) {
            Iterator<VisualPatch> layeredPatches = mLayeredPatches.iterator();
            while (layeredPatches.hasNext()) {
                VisualPatch patch = layeredPatches.next();
                if (patch != null) {
                    patch.releaseManagedBitmapAndDrawables();
                }
            }
        }
    }

    // Only image patches of type DYNAMIC_IMAGE are refreshed from the color list; other patches
    // are left alone.
    public void updateImagePatchByColorInfo(Context context, List<AbsColorBean> colorBeanList) {
        synchronized (mLayeredPatches) {
            Iterator<VisualPatch> layeredPatches = mLayeredPatches.iterator();
            while (layeredPatches.hasNext()) {
                VisualPatch layeredPatch = layeredPatches.next();
                if (layeredPatch instanceof ImagePatch) {
                    if (((ImagePatch) layeredPatch).getImageType() == ImagePatch.ImageType.DYNAMIC_IMAGE) {
                        ((ImagePatch) layeredPatch).parseImageAndSetImage(context, colorBeanList);
                    }
                }

            }
        }
    }

    // Returns without change when weather or context is null; only image patches of the
    // weather-icon type are refreshed.
    public void updateImagePatchByLocationInfo(Context context, Weather weather) {
        if (weather == null || context == null) {
            return;
        }
        synchronized (mLayeredPatches) {
            Iterator<VisualPatch> layeredPatches = mLayeredPatches.iterator();
            while (layeredPatches.hasNext()) {
                VisualPatch layeredPatch = layeredPatches.next();
                if (layeredPatch instanceof ImagePatch) {
                    if (((ImagePatch) layeredPatch).getImageType() == ImagePatch.ImageType.DYNAMIC_WEATHER_ICON) {
                        ((ImagePatch) layeredPatch).parseLocationInfoAndSetImage(context, weather);
                    }
                }

            }
        }
    }


    // Unlike the image variant, a null weather is still passed to the text patches; only a null
    // context stops the update.
    public void updateTextPatchByLocationInfo(Context context, Weather weather) {
        if (context == null) {
            return;
        }
        synchronized (mLayeredPatches) {
            Iterator<VisualPatch> layeredPatches = mLayeredPatches.iterator();
            while (layeredPatches.hasNext()) {
                VisualPatch layeredPatch = layeredPatches.next();
                if (layeredPatch instanceof TextPatch) {
                    if (((TextPatch) layeredPatch).isTextMayContainsLocationInfo()) {
                        ((TextPatch) layeredPatch).parseLocationInfoAndSetText(context, weather);
                    }
                }

            }
        }
    }

    // Defaults to zero width and height, immutable bounds and no movement outside the root bound;
    // build passes the builder to the PatchedWorld builder constructor.
    public static class PatchedWorldBuilder {

        private int worldWidth;

        private int worldHeight;

        private int boundExtendMode = WORLD_IMMUTABLE;

        private boolean allowPatchMoveOutsideRootPatchBound = false;


        public PatchedWorld build() {
            return new PatchedWorld(this);
        }

        public int getBoundExtendMode() {
            return boundExtendMode;
        }

        public PatchedWorldBuilder setBoundExtendMode(int boundExtendMode) {
            this.boundExtendMode = boundExtendMode;
            return this;
        }

        public PatchedWorldBuilder setWorldHeight2(int worldHeight) {
            this.worldHeight = worldHeight;
            return this;
        }

        public PatchedWorldBuilder setWorldWidth2(int worldWidth) {
            this.worldWidth = worldWidth;
            return this;
        }
    }

    // Scale is matchWidth over rectWidth. rect is filled from the origin, matchWidth wide, with a
    // height equal to the patch's bottom edge (position y plus intrinsic height) plus its bottom
    // margin, scaled and truncated. Example: 1080 to 540 with y 1500, height 300 and margin 20
    // gives scale 0.5 and a rect of 540 by 910. A rectWidth of 0 gives an infinite or NaN scale.
    public static float calculateAndScaleRectToMatchWidthInRect(int rectWidth, int matchWidth, @NonNull VisualPatch patch,
                                                                @NonNull Rect rect) {
        final int patchBottom = patch.position.y + patch.getIntrinsicHeight();
        final int margin = patch.getMarginBottom();
        final float scale = matchWidth / (float) rectWidth;


        rect.left = 0;
        rect.top = 0;
        rect.right = matchWidth;
        rect.bottom = (int) ((patchBottom + margin) * scale);

        return scale;
    }
}

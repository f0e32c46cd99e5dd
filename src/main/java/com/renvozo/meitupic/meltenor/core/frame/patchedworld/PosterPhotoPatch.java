/*
 * Extends the image patch with a photo index and with Exchangeable, a snapshot of the photo
 * bitmap, delegate reference, photo index, filter settings, flip and right-angle rotation state,
 * and video info. getExchangeable reads the snapshot, exchange installs another one and returns
 * the previous one, and swapExchangeable combines the two to trade content between patches;
 * PatchedWorld uses this to move photos between slots. When a video view is attached, the flip and
 * rotation overrides also push the state to the view and its process item. The flip axis is
 * swapped when the combined rotation is 90 or 270 degrees.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.graphics.Bitmap;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.renvozo.image_process.ProcessItem;
import com.renvozo.library.uxkit.util.codingUtil.EssenceDigest;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.library.uxkit.util.codingUtil.MethodDimension;
import com.renvozo.pug.core.PugLog;

import java.lang.ref.WeakReference;

@EssenceEvaluable(dimensions = {"content", "image_hue"},
        customizedDigestDimensions = {"content", "image_hue"})
public class PosterPhotoPatch extends ImagePatch {
    // -1 means unassigned; PatchedWorld.addPatch replaces it with its running photo count.
    protected int photoIndex = -1;

    public PosterPhotoPatch(VisualPatch parentPatch) {
        super(parentPatch);
    }

    protected PosterPhotoPatch(Parcel in) {
        super(in);
    }

    public PosterPhotoPatch(PosterPhotoPatchBuilder builder) {
        super(builder);
    }

    // The snapshot is taken before any setter runs, so the return value is this patch's content
    // from before the call; the patch index is not in the snapshot and stays with the patch.
    public Exchangeable exchange(@NonNull Exchangeable other) {
        Exchangeable original = getExchangeable();

        setImageInner(other.photo);
        setDelegatedImageRef(other.delegateRef);

        setPhotoIndex(other.photoIndex);
        setFilterMaterialId(other.photoFilterId);
        setFilterFilePath(other.photoFilterFilePath);
        setImageHorizontallyFlipped(other.horizontalFlipped);
        setImageVerticallyFlipped(other.verticalFlipped);
        setImageRightAngleRotated(other.rightAngleRotated, other.rightAngleRotateDegree);
        setFilterAlpha(other.filterAlpha);
        enableFilter(other.filterEnabled);
        setDefaultFilterMaterialId(other.defaultFilterId);
        setVideoInfo(other.videoInfo);

        return original;
    }

    @Override
    @MethodDimension(dimension = "content")
    public int getContentEssenceDigest() {
        // Hashes the parent's content digest followed by the content-dimension digest of the
        // current snapshot, whose content-annotated fields are the photo index, the flips and the
        // rotation.
        String baseDigest = super.getContentEssenceDigest() + "";

        return (baseDigest + EssenceDigest.getInstance(Exchangeable.class, "content").computeDigest(getExchangeable(), false)).hashCode();


    }

    public Exchangeable getExchangeable() {
        Exchangeable exchangeable = new Exchangeable();

        exchangeable.photo = getImage();
        exchangeable.delegateRef = getDelegatedImageRef();
        exchangeable.photoIndex = getPhotoIndex();
        exchangeable.photoFilterId = getFilterMaterialId();
        exchangeable.photoFilterFilePath = getFilterFilePath();
        exchangeable.horizontalFlipped = isImageHorizontallyFlipped();
        exchangeable.verticalFlipped = isImageVerticallyFlipped();
        exchangeable.rightAngleRotated = isImageRightAngleRotated();
        exchangeable.rightAngleRotateDegree = getImageRightAngleRotateDegree();
        exchangeable.filterAlpha = getFilterAlpha();
        exchangeable.filterEnabled = isFilterEnabled();
        exchangeable.defaultFilterId = getDefaultFilterMaterialId();
        exchangeable.videoInfo = getVideoInfo();

        return exchangeable;
    }

    @MethodDimension(dimension = "image_hue")
    public int getHueEssenceDigest() {
        // The patch's own hashCode is prepended to the hue-dimension digest of the snapshot, whose
        // hue-annotated fields are the filter id, path, alpha and enabled flag.
        return ("" + hashCode() + EssenceDigest.getInstance(Exchangeable.class, "image_hue").computeDigest(getExchangeable(), false)).hashCode();
    }

    public int getPhotoIndex() {
        return photoIndex;
    }

    // After the parent flip, an attached video view gets its own flip. At a combined rotation of
    // 90 or 270 degrees the visible horizontal axis is the video's vertical one, so the vertical
    // flag is toggled instead. Both flags are then copied into the process item and the view.
    @Override
    public void horizontalFlipImage() {
        super.horizontalFlipImage();
        if (getVideoView() != null) {
            if (isReverseByDegree()) {
                imageVerticallyFlipped = !imageVerticallyFlipped;
            } else {
                imageHorizontallyFlipped = !imageHorizontallyFlipped;
            }
            getVideoInfo().setSelected(imageHorizontallyFlipped);
            getVideoInfo().setVerified(imageVerticallyFlipped);
            getVideoView().setVideoFlip(imageHorizontallyFlipped, imageVerticallyFlipped);
        }
    }

    @Override
    public void rotateImageRightAngleClockwise() {
        super.rotateImageRightAngleClockwise();
        if (getVideoView() != null) {
            // Example: a stored rotation of 270 plus an initial video degree of 180 gives 450 %
            // 360 = 90.
            int angle = (imageRightAngleRotateDegree + getVideoView().getVideoInitDegree()) % 360;
            getVideoInfo().setFaceCount(imageRightAngleRotateDegree);
            getVideoView().setVideoRotation(angle);
            PugLog.recordLevel1("dcq", "angle = " + angle + " imageRightAngleRotateDegree = " + imageRightAngleRotateDegree);
        }
    }

    // Needs a non-null video view; both callers check for one first.
    private boolean isReverseByDegree() {
        int videoInitDegree = getVideoView().getVideoInitDegree();
        PugLog.recordLevel1("dcq", "videoInitDegree = " + videoInitDegree);
        int resultDegree = (imageRightAngleRotateDegree + videoInitDegree) % 360;
        PugLog.recordLevel1("dcq", "resultDegree = " + resultDegree);
        // The sum is reduced mod 360 before it is compared.
        boolean isReverse = (resultDegree == 90 ||
                resultDegree == 270);
        PugLog.recordLevel1("dcq", "isReverseByDegree = " + isReverse);
        return isReverse;
    }

    // Image and delegated image are set to the same bitmap.
    public void setPhoto(Bitmap photo) {
        setImage(photo);
        setDelegatedImage(photo);
    }

    public void setPhotoIndex(int photoIndex) {
        this.photoIndex = photoIndex;
    }

    // The other patch installs this patch's snapshot and returns its own, which this patch then
    // installs, so two exchange calls trade the content.
    public void swapExchangeable(@NonNull PosterPhotoPatch other) {
        Exchangeable otherE = other.exchange(getExchangeable());
        exchange(otherE);
    }

    // Toggles the running flag of the process item and mirrors the new value into its image info's
    // loop field; nothing happens without both a video view and video info.
    public void switchLoop() {
        if (getVideoView() != null && getVideoInfo() != null) {
            //to switch video loop
            getVideoInfo().setRunning(!getVideoInfo().isRunning());
            getVideoInfo().getImageInfo().isLoopOpen = getVideoInfo().isRunning();
        }
    }

    // Toggles the primary flag, mirrors it into the image info's original-sound field, and sets
    // the view's volume to 1 when on and 0 when off.
    public void switchOriginalSound() {
        if (getVideoView() != null && getVideoInfo() != null) {
            //to switch sound
            getVideoInfo().setPrimary(!getVideoInfo().isPrimary());
            getVideoInfo().getImageInfo().isOriginalSoundOpen = getVideoInfo().isPrimary();
            getVideoView().setAudioVolume(getVideoInfo().isPrimary() ? 1.0f : 0.0f);
        }
    }

    // Mirror of horizontalFlipImage: at 90 or 270 degrees the horizontal flag is toggled instead.
    @Override
    public void verticalFlipImage() {
        super.verticalFlipImage();
        if (getVideoView() != null) {
            if (isReverseByDegree()) {
                imageHorizontallyFlipped = !imageHorizontallyFlipped;
            } else {
                imageVerticallyFlipped = !imageVerticallyFlipped;
            }
            getVideoInfo().setSelected(imageHorizontallyFlipped);
            getVideoInfo().setVerified(imageVerticallyFlipped);
            getVideoView().setVideoFlip(imageHorizontallyFlipped, imageVerticallyFlipped);
        }
    }

    // Pushes the current flip flags to the video view without changing them; does nothing when no
    // view is attached.
    void refreshVideoFlipState() {
        if (getVideoView() != null) {
            getVideoView().setVideoFlip(imageHorizontallyFlipped, imageVerticallyFlipped);
        }
    }

    // Plain holder; filterEnabled starts true and the other fields start at Java defaults until
    // getExchangeable fills each of them.
    @EssenceEvaluable(dimensions = {"content", "image_hue"})
    public static class Exchangeable {
        public WeakReference<Bitmap> delegateRef;
        public Bitmap photo;
        @FieldDimensions(dimensions = "content")
        public int photoIndex;
        @FieldDimensions(dimensions = "image_hue")
        public long photoFilterId;
        @FieldDimensions(dimensions = "image_hue")
        public String photoFilterFilePath;
        @FieldDimensions(dimensions = "content")
        boolean horizontalFlipped;
        @FieldDimensions(dimensions = "content")
        boolean verticalFlipped;
        @FieldDimensions(dimensions = "content")
        boolean rightAngleRotated;
        @FieldDimensions(dimensions = "content")
        int rightAngleRotateDegree;
        @FieldDimensions(dimensions = "image_hue")
        public float filterAlpha;
        @FieldDimensions(dimensions = "image_hue")
        public boolean filterEnabled = true;
        public long defaultFilterId;

        public ProcessItem videoInfo;
    }

    // The constructor sets the photo flag, so every patch built here is marked as a photo patch.
    public static class PosterPhotoPatchBuilder extends ImagePatch.ImagePatchBuilder {
        protected int patchIndex2 = -1;

        public PosterPhotoPatchBuilder(int patchWidth, int patchHeight) {
            super(patchWidth, patchHeight);
            withPhotoFlag(true);
        }

        @Override
        public PosterPhotoPatch build() {
            return new PosterPhotoPatch(this);
        }

        public PosterPhotoPatchBuilder setPatchIndex2(int patchIndex2) {
            this.patchIndex2 = patchIndex2;
            return this;
        }

    }
}

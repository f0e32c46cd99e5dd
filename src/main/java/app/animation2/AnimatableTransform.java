/*
 * Holds an optional set of transform parts (anchor point, position, scale, rotation, opacity,
 * start and end opacity, skew and skew angle), fixes them at construction and exposes them through
 * getters. Any part may be null, and the no-argument constructor leaves all nine null.
 * createAnimation builds a HideStatusRunnable from this object, while createContent yields no
 * drawing content.
 */
package app.animation2;

import android.graphics.PointF;

import androidx.annotation.Nullable;

import animation.HideStatusRunnable;
import content.Content;
import model.ContentFactory;

public class AnimatableTransform implements ContentFactory {
    /**
     * Each field below is final and set only by the nine-argument constructor, so a transform
     * never changes after creation; callers must check each getter result for null.
     */
    @Nullable
    private final EmojiPagerAdapter anchorPoint;
    @Nullable
    private final FragmentSwitcher<PointF, PointF> position;
    @Nullable
    private final AccountRequestHelper scale;
    @Nullable
    private final DetailLayoutListener rotation;
    @Nullable
    private final OpacityValue opacity;
    @Nullable
    private final DetailLayoutListener startOpacity;
    @Nullable
    private final DetailLayoutListener endOpacity;
    @Nullable
    private final DetailLayoutListener skew;
    @Nullable
    private final DetailLayoutListener skewAngle;

    /**
     * Delegates with nine nulls, so every getter on the result returns null.
     */
    public AnimatableTransform() {
        this(null, null, null, null, null, null, null, null, null);
    }

    /**
     * Always returns null whatever drawable and layer are passed, so this factory produces no
     * content of its own.
     */
    @Nullable
    @Override
    public Content createContent(com.airbnb.lottie.g_2 lottieDrawable, com.airbnb.lottie.model.layer.a_2 baseLayer) {
        return null;
    }

    /**
     * Each call builds a new HideStatusRunnable from this transform.
     */
    public HideStatusRunnable createAnimation() {
        return new HideStatusRunnable(this);
    }

    @Nullable
    public EmojiPagerAdapter getAnchorPoint() {
        return anchorPoint;
    }

    @Nullable
    public DetailLayoutListener getEndOpacity() {
        return endOpacity;
    }

    @Nullable
    public OpacityValue getOpacity() {
        return opacity;
    }

    @Nullable
    public FragmentSwitcher<PointF, PointF> getPosition() {
        return position;
    }

    @Nullable
    public DetailLayoutListener getRotation() {
        return rotation;
    }

    @Nullable
    public AccountRequestHelper getScale() {
        return scale;
    }

    @Nullable
    public DetailLayoutListener getSkew() {
        return skew;
    }

    @Nullable
    public DetailLayoutListener getSkewAngle() {
        return skewAngle;
    }

    @Nullable
    public DetailLayoutListener getStartOpacity() {
        return startOpacity;
    }


    /**
     * Stores the arguments as given, in parameter order; null is accepted for every part.
     */
    public AnimatableTransform(@Nullable EmojiPagerAdapter anchorPoint, @Nullable FragmentSwitcher<PointF, PointF> position, @Nullable AccountRequestHelper scale, @Nullable DetailLayoutListener rotation, @Nullable OpacityValue opacity, @Nullable DetailLayoutListener startOpacity, @Nullable DetailLayoutListener endOpacity, @Nullable DetailLayoutListener skew, @Nullable DetailLayoutListener skewAngle) {
        this.anchorPoint = anchorPoint;
        this.position = position;
        this.scale = scale;
        this.rotation = rotation;
        this.opacity = opacity;
        this.startOpacity = startOpacity;
        this.endOpacity = endOpacity;
        this.skew = skew;
        this.skewAngle = skewAngle;
    }
}

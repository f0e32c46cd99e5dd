/*
 * Subclass of Glide's RequestOptions in which every override calls the base method and casts the
 * result back to ImageRequestOptions, so chained calls such as centerCrop().override(200) keep the
 * subclass type. No override adds state or logic, so behaviour, checks and caching rules all come
 * from the base class. The casts depend on the base methods returning this object or a copy of it,
 * which keeps the runtime class. If one returned a plain RequestOptions, the cast would throw
 * ClassCastException.
 */
package frame;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The class is final, so no further subclass can change these return types.
 */
public final class ImageRequestOptions extends RequestOptions {

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions optionalCenterInside() {
        return (ImageRequestOptions) super.optionalCenterInside();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions optionalCircleCrop() {
        return (ImageRequestOptions) super.optionalCircleCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions optionalFitCenter() {
        return (ImageRequestOptions) super.optionalFitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions optionalTransform(
            @NonNull Transformation<Bitmap> transformation) {
        // This overload takes a Transformation typed to Bitmap; the generic overload below names
        // the resource class explicitly for other resource types.
        return (ImageRequestOptions) super.optionalTransform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public final <T> ImageRequestOptions optionalTransform(@NonNull Class<T> resourceClass,
            @NonNull Transformation<T> transformation) {
        return (ImageRequestOptions) super.optionalTransform(resourceClass, transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions override(int size) {
        // A single size sets both width and height, so override(300) equals override(300, 300).
        return (ImageRequestOptions) super.override(size);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions override(int width, int height) {
        return (ImageRequestOptions) super.override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions placeholder(@DrawableRes int resourceId) {
        // Both placeholder overloads forward their argument unchanged; the resource id must name a
        // drawable, as the annotation states.
        return (ImageRequestOptions) super.placeholder(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions placeholder(@Nullable Drawable drawable) {
        return (ImageRequestOptions) super.placeholder(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions priority(@NonNull Priority priority) {
        return (ImageRequestOptions) super.priority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public final <T> ImageRequestOptions set(@NonNull Option<T> option, @NonNull T value) {
        // The type parameter ties the value to the option's type, so a mismatched value fails at
        // compile time rather than during a load.
        return (ImageRequestOptions) super.set(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions signature(@NonNull Key signature) {
        // The key becomes part of the cache key, so changing it makes results cached earlier for
        // the same model miss.
        return (ImageRequestOptions) super.signature(signature);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions sizeMultiplier(
            @FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // The annotation limits the multiplier to 0.0 through 1.0; for example 0.5 asks for half
        // the target size in each dimension.
        return (ImageRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (ImageRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions theme(@Nullable Resources.Theme theme) {
        return (ImageRequestOptions) super.theme(theme);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions timeout(@IntRange(from = 0) int timeout) {
        // The annotation requires a timeout of zero or more; no check happens here before
        // forwarding.
        return (ImageRequestOptions) super.timeout(timeout);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.transform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public final <T> ImageRequestOptions transform(@NonNull Class<T> resourceClass,
            @NonNull Transformation<T> transformation) {
        return (ImageRequestOptions) super.transform(resourceClass, transformation);
    }

    @Override
    @SafeVarargs
    @CheckResult
    @NonNull
    public final ImageRequestOptions transforms(
            @NonNull Transformation<Bitmap>... transformations) {
        // @SafeVarargs is allowed here only because the method is final; the array goes to the
        // base method as it is.
        return (ImageRequestOptions) super.transforms(transformations);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions useAnimationPool(boolean useAnimationPool) {
        return (ImageRequestOptions) super.useAnimationPool(useAnimationPool);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions useUnlimitedSourceGeneratorsPool(
            boolean useUnlimitedSourceGeneratorsPool) {
        return (ImageRequestOptions) super
                .useUnlimitedSourceGeneratorsPool(useUnlimitedSourceGeneratorsPool);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions apply(@NonNull BaseRequestOptions<?> other) {
        // Merges another options object into this one; the other may be any BaseRequestOptions
        // subtype, yet the result is still cast to this class.
        return (ImageRequestOptions) super.apply(other);
    }

    @Override
    @NonNull
    public final ImageRequestOptions autoClone() {
        // Unlike the other methods, autoClone and lock carry no @CheckResult, so ignoring their
        // return value draws no lint warning.
        return (ImageRequestOptions) super.autoClone();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions centerCrop() {
        return (ImageRequestOptions) super.centerCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions centerInside() {
        return (ImageRequestOptions) super.centerInside();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions circleCrop() {
        return (ImageRequestOptions) super.circleCrop();
    }

    @Override
    @CheckResult
    public final ImageRequestOptions clone() {
        // Like Object.clone, this method has no @NonNull; the cast holds because cloning keeps the
        // runtime class.
        return (ImageRequestOptions) super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions decode(@NonNull Class<?> resourceClass) {
        // The class passed names the resource type the load should decode into and is forwarded
        // unchanged.
        return (ImageRequestOptions) super.decode(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions disallowHardwareConfig() {
        return (ImageRequestOptions) super.disallowHardwareConfig();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions diskCacheStrategy(
            @NonNull DiskCacheStrategy diskCacheStrategy) {
        return (ImageRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions dontAnimate() {
        return (ImageRequestOptions) super.dontAnimate();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions dontTransform() {
        return (ImageRequestOptions) super.dontTransform();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (ImageRequestOptions) super.downsample(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
        return (ImageRequestOptions) super.encodeFormat(format);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions encodeQuality(
            @IntRange(from = 0, to = 100) int encodeQuality) {
        // The annotation limits quality to 0 through 100, the same range Bitmap.compress accepts.
        return (ImageRequestOptions) super.encodeQuality(encodeQuality);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions error(@DrawableRes int errorId) {
        return (ImageRequestOptions) super.error(errorId);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions error(@Nullable Drawable errorDrawable) {
        // A null error drawable is allowed, as the annotation states; the overload above takes a
        // drawable resource id instead.
        return (ImageRequestOptions) super.error(errorDrawable);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions fallback(@DrawableRes int fallbackId) {
        // Fallback is the image shown for a null model, while error covers a failed load; both
        // exist in resource-id and Drawable forms.
        return (ImageRequestOptions) super.fallback(fallbackId);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions fallback(@Nullable Drawable fallbackDrawable) {
        return (ImageRequestOptions) super.fallback(fallbackDrawable);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions fitCenter() {
        return (ImageRequestOptions) super.fitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions format(@NonNull DecodeFormat format) {
        return (ImageRequestOptions) super.format(format);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions frame(@IntRange(from = 0) long value) {
        // The frame value must be zero or more, as the annotation states, and is passed straight
        // to the base method.
        return (ImageRequestOptions) super.frame(value);
    }

    @Override
    @NonNull
    public final ImageRequestOptions lock() {
        // After lock, the base class rejects further changes to this object unless autoClone is
        // set, in which case changes go to a copy.
        return (ImageRequestOptions) super.lock();
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        // When true, the load may be served only from cache and never reaches the model's source.
        return (ImageRequestOptions) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @Override
    @CheckResult
    @NonNull
    public final ImageRequestOptions optionalCenterCrop() {
        return (ImageRequestOptions) super.optionalCenterCrop();
    }
}

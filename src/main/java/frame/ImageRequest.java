/*
 * Subclasses Glide's RequestBuilder so that each chained option returns ImageRequest instead of
 * RequestBuilder. That lets the app's helpers (defaultImage, resize, applyTint and
 * applyDefaultOptions) be called at any point in a chain. Each override calls the RequestBuilder
 * method and casts its result. The cast holds because those methods return the builder they were
 * called on, or a copy of it for clone. The package-private constructors are reached from
 * GlideRequestBuilder.as and from getDownloadOnlyRequest. The helpers add no state of their own
 * and only combine existing options.
 */
package frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * The app's Glide request: each option narrows its return type so chains stay ImageRequests.
 */
@SuppressWarnings("unchecked")
public class ImageRequest<T> extends RequestBuilder<T> implements Cloneable {

    /**
     * Copies the other builder's model and options under a new transcode class;
     * getDownloadOnlyRequest uses it to turn this request into one that yields a File.
     */
    ImageRequest(@NonNull Class<T> transcodeClass, @NonNull RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    /**
     * Called from GlideRequestBuilder.as for each new request.
     */
    ImageRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                 @NonNull Class<T> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    @NonNull
    protected ImageRequest<File> getDownloadOnlyRequest() {
        // The downloaded file stays as source data in the disk cache, the download runs at low
        // priority, and nothing is put into the memory cache.
        return new ImageRequest<>(File.class, this).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                .priority(com.bumptech.glide.Priority.LOW).skipMemoryCache(true));
    }

    @Override
    @NonNull
    public ImageRequest<T> apply(@NonNull BaseRequestOptions<?> options) {
        // apply merges the given options into this builder and returns this builder, so the cast
        // only narrows the type.
        return (ImageRequest<T>) super.apply(options);
    }

    @Override
    @NonNull
    public ImageRequest<T> transition(@NonNull TransitionOptions<?, ? super T> options) {
        return (ImageRequest<T>) super.transition(options);
    }

    @Override
    @NonNull
    public ImageRequest<T> listener(@Nullable RequestListener<T> listener) {
        // listener replaces any listeners set earlier, while addListener keeps them and adds one
        // more; applyTint uses addListener so it does not drop a caller's listener.
        return (ImageRequest<T>) super.listener(listener);
    }

    @Override
    @NonNull
    public ImageRequest<T> addListener(@Nullable RequestListener<T> listener) {
        return (ImageRequest<T>) super.addListener(listener);
    }

    @Override
    @NonNull
    public ImageRequest<T> thumbnail(float sizeMultiplier) {
        // sizeMultiplier is the thumbnail's size as a fraction of the target's size, from 0 to 1;
        // Glide rejects values outside that range.
        return (ImageRequest<T>) super.thumbnail(sizeMultiplier);
    }

    @Override
    @NonNull
    public ImageRequest<T> thumbnail(@Nullable RequestBuilder<T> thumbnailRequest) {
        return (ImageRequest<T>) super.thumbnail(thumbnailRequest);
    }

    @Override
    @NonNull
    public ImageRequest<T> load(@Nullable Object model) {
        // Each load overload records the model to fetch; the transcode type T chosen before the
        // call stays the same.
        return (ImageRequest<T>) super.load(model);
    }

    @Override
    @NonNull
    public ImageRequest<T> load(@Nullable Bitmap bitmap) {
        return (ImageRequest<T>) super.load(bitmap);
    }

    @Override
    @NonNull
    public ImageRequest<T> load(@Nullable Drawable drawable) {
        return (ImageRequest<T>) super.load(drawable);
    }

    @Override
    @NonNull
    public ImageRequest<T> load(@Nullable String string) {
        return (ImageRequest<T>) super.load(string);
    }

    @Override
    @NonNull
    public ImageRequest<T> load(@Nullable Uri uri) {
        return (ImageRequest<T>) super.load(uri);
    }

    @Override
    @NonNull
    public ImageRequest<T> load(@Nullable File file) {
        return (ImageRequest<T>) super.load(file);
    }

    @Override
    @NonNull
    public ImageRequest<T> load(@Nullable Integer resourceId) {
        return (ImageRequest<T>) super.load(resourceId);
    }

    @Override
    @NonNull
    public ImageRequest<T> load(@Nullable byte[] model) {
        return (ImageRequest<T>) super.load(model);
    }

    @Override
    @NonNull
    public ImageRequest<T> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (ImageRequest<T>) super.diskCacheStrategy(strategy);
    }

    @Override
    @NonNull
    public ImageRequest<T> placeholder(@Nullable Drawable drawable) {
        return (ImageRequest<T>) super.placeholder(drawable);
    }

    @Override
    @NonNull
    public ImageRequest<T> placeholder(int resourceId) {
        return (ImageRequest<T>) super.placeholder(resourceId);
    }

    @Override
    @NonNull
    public ImageRequest<T> error(@Nullable Drawable drawable) {
        return (ImageRequest<T>) super.error(drawable);
    }

    @Override
    @NonNull
    public ImageRequest<T> error(int resourceId) {
        return (ImageRequest<T>) super.error(resourceId);
    }

    @Override
    @NonNull
    public ImageRequest<T> skipMemoryCache(boolean skip) {
        return (ImageRequest<T>) super.skipMemoryCache(skip);
    }

    @Override
    @NonNull
    public ImageRequest<T> override(int width, int height) {
        // Decodes at these pixel sizes instead of the target view's measured size; both resize
        // helpers below call the two override methods.
        return (ImageRequest<T>) super.override(width, height);
    }

    @Override
    @NonNull
    public ImageRequest<T> override(int size) {
        return (ImageRequest<T>) super.override(size);
    }

    @Override
    @NonNull
    public ImageRequest<T> signature(@NonNull Key signature) {
        return (ImageRequest<T>) super.signature(signature);
    }

    @Override
    @NonNull
    public ImageRequest<T> format(@NonNull DecodeFormat format) {
        return (ImageRequest<T>) super.format(format);
    }

    @Override
    @NonNull
    public ImageRequest<T> centerCrop() {
        return (ImageRequest<T>) super.centerCrop();
    }

    @Override
    @NonNull
    public ImageRequest<T> circleCrop() {
        return (ImageRequest<T>) super.circleCrop();
    }

    @Override
    @NonNull
    public ImageRequest<T> transform(@NonNull Transformation<Bitmap> transformation) {
        return (ImageRequest<T>) super.transform(transformation);
    }

    @Override
    @SafeVarargs
    @NonNull
    public final ImageRequest<T> transform(@NonNull Transformation<Bitmap>... transformations) {
        // The method is final because @SafeVarargs is allowed only on methods that cannot be
        // overridden.
        return (ImageRequest<T>) super.transform(transformations);
    }

    @Override
    @NonNull
    public ImageRequest<T> dontAnimate() {
        return (ImageRequest<T>) super.dontAnimate();
    }

    /** The image shown while loading and when the load fails. */
    @NonNull
    public ImageRequest<T> defaultImage(int resourceId) {
        // Both slots get the same resource: the image shows while the load runs and again if it
        // fails. A later placeholder or error call in the chain replaces the one set here.
        return placeholder(resourceId).error(resourceId);
    }

    @NonNull
    public ImageRequest<T> resize(int width, int height) {
        return override(width, height);
    }

    @NonNull
    public ImageRequest<T> resize(int size) {
        return override(size);
    }

    /**
     * With tint, a drawable loaded into a text view's target takes the view's text colours, so the
     * icon follows the button's text (its states included).
     */
    @NonNull
    public ImageRequest<T> applyTint(boolean tint) {
        // Without tint the chain is returned unchanged and no listener is added.
        if (!tint) {
            return this;
        }
        return addListener(new RequestListener<T>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<T> target, boolean isFirstResource) {
                // Returning false lets Glide's usual failure handling go on, such as showing the
                // error drawable.
                return false;
            }

            @Override
            public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
                // Tinting needs a Drawable resource and a ViewTarget whose view is a TextView; any
                // other resource or target is left as loaded.
                if (resource instanceof Drawable && target instanceof ViewTarget
                        && ((ViewTarget<?, ?>) target).getView() instanceof TextView) {
                    TextView view = (TextView) ((ViewTarget<?, ?>) target).getView();
                    // mutate gives the drawable its own state, so the tint does not spread to
                    // other drawables that share its constant state. getTextColors is a
                    // ColorStateList, so the pressed and disabled colours carry over as well.
                    DrawableCompat.setTintList(((Drawable) resource).mutate(), view.getTextColors());
                }
                // Returning false lets Glide go on to put the tinted resource into the target;
                // true would stop it.
                return false;
            }
        });
    }

    /** The app's default options: the image is cached as it is decoded. */
    @NonNull
    public ImageRequest<T> applyDefaultOptions() {
        // Only the disk cache strategy is set, and it replaces any strategy set earlier in the
        // chain.
        return diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    @Override
    @NonNull
    public ImageRequest<T> clone() {
        // Gives an independent copy with its own options, so a shared base request can be cloned
        // and changed further without affecting the original.
        return (ImageRequest<T>) super.clone();
    }
}

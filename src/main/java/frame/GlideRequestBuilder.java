/*
 * Makes Glide's request manager hand out the app's own request type. Every as, load and
 * downloadOnly override calls RequestManager and then narrows the result with a cast. The cast
 * holds because RequestManager builds each of those requests through as(Class), which here always
 * returns an ImageRequest. setRequestOptions makes sure the manager's default options are of the
 * app's option type as well.
 */
package frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * The app's Glide request manager (what Glide.with gives once the app's module is in): its requests
 * are ImageRequests and its options ImageRequestOptions.
 */
@SuppressWarnings("unchecked")
public class GlideRequestBuilder extends RequestManager {

    public GlideRequestBuilder(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                               @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    @NonNull
    public <R> ImageRequest<R> as(@NonNull Class<R> resourceClass) {
        // Every other builder method on the manager reaches this one, so returning ImageRequest
        // here is what lets the casts in the overrides below succeed.
        return new ImageRequest<>(glide, this, resourceClass, context);
    }

    @Override
    @NonNull
    public ImageRequest<Bitmap> asBitmap() {
        // RequestManager.asBitmap calls as(Bitmap.class) and applies bitmap decoding, so the
        // object is already an ImageRequest; the cast only changes the static type.
        return (ImageRequest<Bitmap>) super.asBitmap();
    }

    @Override
    @NonNull
    public ImageRequest<Drawable> asDrawable() {
        return (ImageRequest<Drawable>) super.asDrawable();
    }

    @Override
    @NonNull
    public ImageRequest<File> downloadOnly() {
        return (ImageRequest<File>) super.downloadOnly();
    }

    @Override
    @NonNull
    public ImageRequest<Drawable> load(@Nullable Bitmap bitmap) {
        // Each load overload goes through asDrawable, so these requests all transcode to Drawable
        // whatever the model is.
        return (ImageRequest<Drawable>) super.load(bitmap);
    }

    @Override
    @NonNull
    public ImageRequest<Drawable> load(@Nullable Drawable drawable) {
        return (ImageRequest<Drawable>) super.load(drawable);
    }

    @Override
    @NonNull
    public ImageRequest<Drawable> load(@Nullable String string) {
        return (ImageRequest<Drawable>) super.load(string);
    }

    @Override
    @NonNull
    public ImageRequest<Drawable> load(@Nullable Uri uri) {
        return (ImageRequest<Drawable>) super.load(uri);
    }

    @Override
    @NonNull
    public ImageRequest<Drawable> load(@Nullable File file) {
        return (ImageRequest<Drawable>) super.load(file);
    }

    @Override
    @NonNull
    public ImageRequest<Drawable> load(@Nullable Integer resourceId) {
        return (ImageRequest<Drawable>) super.load(resourceId);
    }

    @Override
    @NonNull
    public ImageRequest<Drawable> load(@Nullable byte[] model) {
        return (ImageRequest<Drawable>) super.load(model);
    }

    @Override
    @NonNull
    public ImageRequest<Drawable> load(@Nullable Object model) {
        // The Object overload takes any model Glide has a loader for; an unsupported model fails
        // when the request runs, not here.
        return (ImageRequest<Drawable>) super.load(model);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // Options already of the app's type are kept as given. A plain RequestOptions is merged
        // into a fresh ImageRequestOptions, so the manager's defaults stay in the app's type and
        // later option calls on them still work.
        if (toSet instanceof ImageRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new ImageRequestOptions().apply(toSet));
        }
    }
}

/*
 * Loads a file into an ImageView through Glide and forwards the outcome to an optional listener.
 * Glide places the image in the view itself, and the listener only observes the result.
 */
package util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

/** Loads an ad's local webp file into a view through Glide and reports the outcome. */
public final class GlideLoader {
    private GlideLoader() {
    }

    public interface LoadListener {
        void onLoadFailed(Exception e);

        void onResourceReady(Drawable drawable);
    }

    public static void loadWebp(ImageView imageView, File webpFile, final LoadListener listener) {
        Glide.with(imageView).load(webpFile).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                        boolean isFirstResource) {
                if (listener != null) {
                    // Glide may pass a null exception, so the listener always gets a non-null one.
                    listener.onLoadFailed(e != null ? e : new Exception("webp load failed"));
                }
                // Returning false lets Glide go on with its own handling, such as showing the
                // error drawable or setting the image into the view.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                if (listener != null) {
                    listener.onResourceReady(resource);
                }
                return false;
            }
        }).into(imageView);
    }
}

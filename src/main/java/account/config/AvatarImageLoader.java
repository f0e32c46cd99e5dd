/*
 * Fetches an image from a URL on one shared background thread, decodes it with BitmapFactory and
 * posts the result to the main looper, where both callback methods then run. A null or empty URL
 * skips the fetch and calls back at once on the caller's thread. The URL overloads and the
 * loadBitmap names all end in load(String, callback). loadInto builds on that to put a circular
 * drawable into an ImageView.
 */
package account.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads account avatars from their URLs off the main thread and hands the bitmap (null when it
 * can't be had) to a callback on the main thread; makes plain and round drawables of them.
 */
public class AvatarImageLoader {

    /** Gets the loaded avatar (null when none could be had); each form does nothing unless overridden. */
    public interface AvatarLoadCallback {
        /**
         * load calls both methods for every request, this one first, so a caller overrides
         * whichever it needs and leaves the other as a no-op.
         */
        default void onLoaded(Bitmap bitmap, String url) {
        }

        default void onAvatarLoaded(Bitmap bitmap, String url) {
        }
    }

    /**
     * A single thread, so fetches run one at a time in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Results are posted here so callbacks run on the main thread and may touch views.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void load(final String url, final AvatarLoadCallback callback) {
        // There is no thread switch on this path: both callbacks get null on the calling thread
        // before load returns.
        if (TextUtils.isEmpty(url)) {
            callback.onLoaded(null, url);
            callback.onAvatarLoaded(null, url);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // try-with-resources closes the stream whether or not decoding succeeds.
                // decodeStream gives null for data it cannot decode.
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    bitmap = null;
                }
                // Copied to a final local because the inner Runnable can only capture effectively
                // final variables, and bitmap is reassigned above.
                final Bitmap result = bitmap;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(result, url);
                        callback.onAvatarLoaded(result, url);
                    }
                });
            }
        });
    }

    public static void load(URL url, AvatarLoadCallback callback) {
        // A null URL becomes a null string, which takes the immediate-null path of load(String).
        load(url == null ? null : url.toString(), callback);
    }

    public static void loadBitmap(URL url, AvatarLoadCallback callback) {
        load(url, callback);
    }

    public static void loadBitmap(String url, AvatarLoadCallback callback) {
        load(url, callback);
    }

    /** Loads url into view; the view keeps its image when nothing loads. */
    public static void loadInto(String url, final ImageView view) {
        // Only onLoaded is overridden, so onAvatarLoaded keeps its empty default.
        load(url, new AvatarLoadCallback() {
            @Override
            public void onLoaded(Bitmap bitmap, String loaded) {
                if (bitmap != null) {
                    // The circular drawable is built with the view's own context, on the main
                    // thread where the result arrives.
                    view.setImageDrawable(createCircleDrawable(view.getContext(), bitmap));
                }
            }
        });
    }

    public static Drawable toDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable createDrawable(Context context, Bitmap bitmap) {
        return toDrawable(context, bitmap);
    }

    public static Drawable createCircleDrawable(Context context, Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        // setCircular replaces any corner radius, so the bitmap is drawn as a circle.
        drawable.setCircular(true);
        return drawable;
    }
}

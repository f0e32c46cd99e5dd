package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.content.res.Resources;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

import java.io.IOException;

/**
 * Source of GIF data. The private constructor limits subclasses to the nested classes. Each call
 * to a() opens a new handle.
 */
public abstract class f_2 {
    private f_2() {
    }

    abstract GifInfoHandle a() throws IOException;

    /**
     * Represents an android resource.
     */
    public static class c_2 extends f_2 {
        private final Resources a;
        private final int b;

        /**
         * Creates new instance.
         *
         * @param resources View resources
         * @param resId     resource identifier
         */
        public c_2(@NonNull final Resources resources, @DrawableRes @RawRes final int resId) {
            a = resources;
            b = resId;
        }

        @Override
        GifInfoHandle a() throws IOException {
            // A new file descriptor is opened on every call, so each handle reads from the start
            // of the resource.
            return new GifInfoHandle(a.openRawResourceFd(b));
        }
    }

    /**
     * Represents an android asset.
     */
    public static final class b_2 extends f_2 {
        private final AssetManager a;
        private final String b;

        /**
         * Creates new instance.
         *
         * @param assetManager asset manager, for example from {@link android.content.Context#getAssets()}
         * @param assetPath    path of asset within assets
         */
        public b_2(@NonNull final AssetManager assetManager, @NonNull final String assetPath) {
            a = assetManager;
            b = assetPath;
        }

        @Override
        GifInfoHandle a() throws IOException {
            // Fails with IOException when the asset path cannot be opened as a file descriptor.
            return new GifInfoHandle(a.openFd(b));
        }
    }
}

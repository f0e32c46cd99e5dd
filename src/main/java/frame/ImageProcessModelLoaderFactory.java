/*
 * Gives Glide a new ImageProcessModelLoader on every build call. The loader relies on no other
 * loaders, so the multi-factory argument goes unused, and teardown has nothing to release.
 */
package frame;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import processor.ProcessorState;

public final class ImageProcessModelLoaderFactory implements ModelLoaderFactory<ProcessorState, Bitmap> {

    @Override
    public ModelLoader<ProcessorState, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new ImageProcessModelLoader();
    }

    @Override
    public void teardown() {

    }
}

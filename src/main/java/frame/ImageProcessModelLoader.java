/*
 * Connects ProcessorState models to Glide: each load gets an ImageProcessDataFetcher keyed by an
 * ObjectKey on the state itself, so cache hits depend on the state's equals and hashCode.
 */
package frame;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import processor.ProcessorState;

public final class ImageProcessModelLoader implements ModelLoader<ProcessorState, Bitmap> {

    @NonNull
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull ProcessorState processorState,
            int width, int height, @NonNull Options options) {
        return new LoadData<>(
                new ObjectKey(processorState),
                new ImageProcessDataFetcher(processorState));
    }

    @Override
    public boolean handles(ProcessorState model) {
        // Glide uses this loader only for states whose pipeline and image state are both set.
        return ((model.getPipeline() != null) && (model.getImageState() != null));
    }
}

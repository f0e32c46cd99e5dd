/*
 * Produces a Bitmap for Glide from a ProcessorState by running its image process pipeline on the
 * stored image state and copying the native result into an Android Bitmap. ImageProcessModelLoader
 * creates this fetcher, and Glide then calls loadData. Each outcome goes through the callback:
 * onDataReady with the bitmap, or onLoadFailed with an IllegalStateException. The output size
 * comes from the model's own width and height, not from the size Glide requested.
 */
package frame;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.types.ImageState;

import processor.ProcessorState;
import ui.BitmapUtils;

public final class ImageProcessDataFetcher implements DataFetcher<Bitmap> {
    private ProcessorState model;

    public ImageProcessDataFetcher(ProcessorState model) {
        this.model = model;
    }

    @Override
    public void loadData(@NonNull Priority priority,
            @NonNull DataCallback<? super Bitmap> callback) {
        if (model == null) {
            callback.onLoadFailed(new IllegalStateException("Model is null"));
            return;
        }
        ImageProcessPipeline pipeline = model.getPipeline();
        ImageState imageState = model.getImageState();
        if (pipeline == null || imageState == null) {
            callback.onLoadFailed(new IllegalStateException("Pipeline or image state is null"));
            return;
        }
        // The pipeline runs on the calling thread, and its result is checked before any pixels are
        // read from it.
        NativeBitmap nRet = pipeline.fetch(imageState);
        if (!BitmapUtil.isBitmapValid(nRet)) {
            callback.onLoadFailed(new IllegalStateException("Native bitmap is invalid"));
            return;
        }
        final int width = model.getWidth();
        final int height = model.getHeight();
        // Scaling needs both dimensions positive; for example width 1080 with height 0 takes the
        // full-size branch. getScaleInfo derives the two sizes passed to getImage from the native
        // bitmap and the requested size.
        if (width > 0 && height > 0) {
            int[] scaleInfo = BitmapUtil.getScaleInfo(nRet, width, height);
            Bitmap bitmap = nRet.getImage(scaleInfo[0], scaleInfo[1]);
            if (BitmapUtils.isValid(bitmap)) {
                callback.onDataReady(bitmap);
            } else {
                callback.onLoadFailed(new IllegalStateException("Get bitmap failed from native bitmap"));
            }
        } else {
            Bitmap bitmap = nRet.getImage();
            if (BitmapUtils.isValid(bitmap)) {
                callback.onDataReady(bitmap);
            } else {
                callback.onLoadFailed(new IllegalStateException("Get bitmap failed from native bitmap"));
            }
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
    }

    @NonNull
    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}

package processor;

import androidx.annotation.Nullable;

import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.types.ImageState;

import java.util.Objects;

/**
 * One image of an editing pipeline for Glide to load: the pipeline, the state of the image in it
 * and the size to load it at (0 for full size). The key (the image's path or a random id) tells
 * loads apart, so Glide's cache finds a state again only under the same key, state and size.
 */
public class ProcessorState {

    private final ImageProcessPipeline pipeline;
    private final ImageState imageState;
    private String key;
    private final int width;
    private final int height;

    public ProcessorState(ImageProcessPipeline pipeline, ImageState imageState, String key) {
        this(pipeline, imageState, key, 0, 0);
    }

    public ProcessorState(ImageProcessPipeline pipeline, ImageState imageState, String key, int width, int height) {
        this.pipeline = pipeline;
        this.imageState = imageState;
        this.key = key;
        this.width = width;
        this.height = height;
    }

    @Nullable
    public ImageProcessPipeline getPipeline() {
        return pipeline;
    }

    @Nullable
    public ImageState getImageState() {
        return imageState;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The original image was saved again under this path: later loads are keyed by it. */
    public void updateOriginalImagePath(String path) {
        this.key = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProcessorState)) {
            return false;
        }
        ProcessorState other = (ProcessorState) o;
        return width == other.width && height == other.height && imageState == other.imageState
                && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, imageState, width, height);
    }
}

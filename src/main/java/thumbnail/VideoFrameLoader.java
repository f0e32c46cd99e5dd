package thumbnail;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a video's frame at a time into an image view (Glide decodes it); release clears what it
 * loaded.
 */
public class VideoFrameLoader {
    private static final VideoFrameLoader INSTANCE = new VideoFrameLoader();
    private final List<WeakReference<ImageView>> targets = new ArrayList<>();

    private VideoFrameLoader() {
    }

    public static VideoFrameLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Shows the frame at timeMs of the video; a width above 0 decodes it at that size, cropped
     * to the centre.
     */
    public void loadFrame(ImageView imageView, String videoPath, float timeMs, int width) {
        RequestOptions options = RequestOptions.frameOf((long) (Math.max(0f, timeMs) * 1000)).centerCrop();
        if (width > 0) {
            options = options.override(width, Math.max(1, imageView.getHeight()));
        }
        Glide.with(imageView.getContext()).load(videoPath).apply(options).into(imageView);
        synchronized (targets) {
            targets.add(new WeakReference<>(imageView));
        }
    }

    /** Clears every image view it loaded into that still exists. */
    public void release() {
        synchronized (targets) {
            for (WeakReference<ImageView> ref : targets) {
                ImageView view = ref.get();
                if (view != null) {
                    Glide.with(view.getContext().getApplicationContext()).clear(view);
                }
            }
            targets.clear();
        }
    }
}

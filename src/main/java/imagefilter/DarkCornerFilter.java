/*
 * Pipeline step that runs DarkCornerProcessor.darkCorner on the current image with the stored
 * radius and strength. It skips when the pipeline or its current image is missing.
 */
package imagefilter;

import com.renvozo.core.processor.DarkCornerProcessor;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.PipelineCallback;

public class DarkCornerFilter implements PipelineCallback {

    /**
     * Both package-private fields start at -1, and nothing in this class assigns them.
     */
    float strength = -1f;
    int radius = -1;

    @Override
    public void configure(ImageProcessPipeline pipeline) {

        if (pipeline == null || !pipeline.currentImageAvailable()) {
            return;
        }

        DarkCornerProcessor.darkCorner(pipeline.current(), radius, strength);
    }
}

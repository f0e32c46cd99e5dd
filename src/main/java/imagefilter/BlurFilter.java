/*
 * Pipeline step that runs BlurProcessor.filmFocus on the pipeline's current image, passing its
 * face data converted by FaceUtil and a scale taken from the image's longer side. It does nothing
 * when the pipeline is null or has no current image.
 */
package imagefilter;

import com.renvozo.core.parse.MteDict;
import com.renvozo.core.processor.BlurProcessor;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.types.FaceUtil;

public class BlurFilter implements PipelineCallback {

    private MteDict dict = null;

    @Override
    public void configure(ImageProcessPipeline pipeline) {

        if (pipeline == null || !pipeline.currentImageAvailable()) {
            return;
        }

        // The scale is the longer side times 8 divided by 1280, raised to at least 1.0. For
        // example, 1920 px gives 15360 / 1280 = 12.0, and 100 px gives 0.625, which is raised to
        // 1.0.
        float scale = Math.max(pipeline.current().getWidth(), pipeline.current().getHeight()) * 8f;
        scale /= 1280f;
        scale = Math.max(1.0f, scale);

        BlurProcessor.filmFocus(pipeline.current(),
                FaceUtil.toEffectFaceData(pipeline.getFaceData()),
                dict, scale);
    }

}

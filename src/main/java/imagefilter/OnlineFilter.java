/*
 * Pipeline step that renders a filter loaded from a path onto the current image. The fluent
 * configure overload stores the parameters, and the pipeline configure later reads them. The
 * fields are volatile, so values set on one thread are seen when the pipeline runs on another.
 */
package imagefilter;

import android.text.TextUtils;

import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.types.FaceUtil;

public class OnlineFilter implements PipelineCallback {
    private volatile int type = -1;
    private volatile int level = -1;
    private volatile float strength = -1;

    private volatile String path = null;

    private volatile boolean enabled;

    public OnlineFilter() {

    }

    @Override
    public void configure(ImageProcessPipeline pipeline) {

        // Until the setter has run, strength stays at -1 and path stays null, so the render is
        // skipped.
        if (pipeline == null || strength == -1 || TextUtils.isEmpty(path)) {
            return;
        }

        FilterProcessor.renderProc_online(pipeline.current(),
                FaceUtil.toEffectFaceData(pipeline.getFaceData())
                , pipeline.getInterPoint()
                , path
                , enabled
                , strength);

    }

    /**
     * Overwrites all stored values on every call and returns this so the call can be chained.
     */
    public OnlineFilter configure(int type, int level, float strength, String path, boolean enabled, boolean facial, boolean cloth) {
        this.type = type;
        this.level = level;
        this.strength = strength;
        this.path = path;
        this.enabled = enabled;
        return this;
    }
}

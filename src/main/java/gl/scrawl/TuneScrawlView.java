/*
 * Scrawl view whose tune group is a SmudgeScrawlGroup; touch, stroke and FBO handling come from
 * ScrawlGLView, and a bitmap must be loaded before strokes take effect.
 */
package gl.scrawl;

import android.content.Context;

import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.library.opengl.tune.SmudgeScrawlGroup;
import com.renvozo.library.opengl.widget.UpShowView;

import app.settings2.BeautyConfig;

public class TuneScrawlView extends ScrawlGLView<SmudgeScrawlGroup> {
    public TuneScrawlView(Context context, MTGLSurfaceView surfaceView, UpShowView upShowView, BeautyConfig config) {
        super(context, surfaceView, upShowView, config);
    }

    @Override
    protected SmudgeScrawlGroup createTune() {
        return new SmudgeScrawlGroup(context);
    }
}

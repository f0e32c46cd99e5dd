/*
 * Scrawl view backed by a MaskedScrawlGroup that treats the bitmap as always loaded, so touch
 * handlers act without a prior setBitmap2 call. It also sets the listener's scale threshold to
 * zero.
 */
package gl.scrawl;

import android.content.Context;

import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.library.opengl.tune.MaskedScrawlGroup;
import com.renvozo.library.opengl.widget.UpShowView;

import app.settings2.BeautyConfig;

public class DefaultScrawlView extends ScrawlGLView<MaskedScrawlGroup> {
    public DefaultScrawlView(Context context, MTGLSurfaceView glSurfaceView, UpShowView upShowView, BeautyConfig config) {
        super(context, glSurfaceView, upShowView, config);

        listener.setScaleThreshold(0.0F);
    }

    @Override
    public boolean isBitmapLoaded() {
        return true;
    }

    @Override
    protected MaskedScrawlGroup createTune() {
        return new MaskedScrawlGroup(context);
    }
}

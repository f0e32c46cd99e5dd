/*
 * Ties a tune group and gesture listener, both chosen by the subclass, to an MTGLSurfaceView and
 * its GLRenderer. It then forwards images, projection, render mode and listener settings to them.
 * The constructor fixes the order: createTune and createListener run first, and the listener is
 * attached to the surface view. After that come onInit, initRenderer and syncLifecycle, so
 * subclass overrides of these execute before the subclass's own constructor body and field
 * initializers.
 */
package gl.scrawl;

import android.content.Context;

import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.library.opengl.listener.MTGLBaseListener;
import com.renvozo.library.opengl.tune.ShaderTune;

import render.GLRenderer;
import app.settings2.BeautyConfig;

public abstract class BaseGLView<Tune extends ShaderTune, Listener extends MTGLBaseListener> {
    protected Context context;
    protected Tune tuneGroup;
    protected GLRenderer renderer;
    protected MTGLSurfaceView surfaceView;
    protected Listener listener;
    protected MteDict dict;
    protected BeautyConfig config;

    public BaseGLView(Context context, MTGLSurfaceView surfaceView, BeautyConfig config) {
        this(context, surfaceView, config, null);
    }

    public BaseGLView(Context context, MTGLSurfaceView surfaceView, BeautyConfig config, MteDict dict) {
        this.context = context;
        this.dict = dict;
        this.config = config;
        this.surfaceView = surfaceView;
        // Only the fields assigned above are ready when the factory methods run, so overrides may
        // use context, dict, config and surfaceView but no subclass field.
        this.tuneGroup = createTune();
        this.listener = createListener();
        this.surfaceView.setGestureListener(listener);
        onInit();
        // onInit runs before the renderer exists, and initRenderer must follow createTune because
        // it hands tuneGroup to the renderer.
        initRenderer();
        syncLifecycle();
    }

    protected void onInit() {

    }

    public void setBitmap(NativeBitmap bitmap) {
        // Null or recycled bitmaps are ignored; renderer is non-null here because initRenderer
        // assigns either the existing renderer or a new one.
        if (bitmap != null && !bitmap.isRecycled()) {
            renderer.setImage(bitmap.getImage(), true);
        }
    }

    protected abstract Tune createTune();

    protected abstract Listener createListener();

    public void onPause() {
        if (listener != null) {
            listener.disableDoubleTap();
        }
    }

    public void onResume() {
        if (listener != null) {
            listener.disableTranslate();
        }
    }

    public void applyGestureListener() {
        surfaceView.setGestureListener(listener);
    }

    public Listener getListener() {
        return listener;
    }

    protected void syncLifecycle() {
        // With a null config nothing changes. enableTeeth false turns off translation through
        // onResume and enableFilter false turns off double tap through onPause, so any subclass
        // override of those methods is what runs.
        if (config != null) {
            if (!config.enableTeeth) {
                onResume();
            }
            if (!config.enableFilter) {
                onPause();
            }
        }
    }

    protected void initRenderer() {
        // An existing renderer on the surface view is kept and pointed at this tune group, so
        // views on one surface share a renderer; otherwise a new one is created and installed.
        renderer = surfaceView.getGLRenderer();
        if (renderer == null) {
            renderer = new GLRenderer(tuneGroup);
            surfaceView.setGLRenderer(renderer);
        } else {
            renderer.setTune(tuneGroup);
        }
    }


    public void setBitmapTexture(NativeBitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            renderer.setTextureImage(bitmap.getImage(), true);
        }
    }

    public void updateProjection() {
        tuneGroup.setMatrix(surfaceView.getProjectionMatrix());
    }

    public void requestRender() {
        surfaceView.requestRender();
    }

    public void dispatchEvent(MTGLBaseListener.LongClickListener longClickListener) {
        if (listener != null) {
            listener.setLongClickListener(longClickListener);
        }
    }

    public void setRenderListener(GLRenderer.RenderListener listener) {
        if (renderer != null) {
            renderer.setRenderListener(listener);
        }
    }

    public void setRenderMode(int mode) {
        surfaceView.setRenderMode(mode);
    }
}

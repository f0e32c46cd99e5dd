/*
 * Abstract EGL display that creates, makes current, queries, swaps and destroys EglSurface
 * objects. The nested builder always returns an EglCore14 built from the RenderContext it was
 * given and its flags.
 */
package app.egl;

import egl.wrapper.EglCore14;
import renderframe.RenderContext;

public abstract class EglDisplay {

    /**
     * Create an offscreen surface.
     */
    public abstract EglSurface createOffscreenSurface(int width, int height);

    /**
     * Create a window surface for the specific window.
     *
     * @param window The window.
     */
    public abstract EglSurface createWindowSurface(Object window);

    public abstract RenderContext getConfig();

    public abstract boolean makeCurrent(EglSurface surface);

    /**
     * Returns the attribute named by key, such as EGL14.EGL_WIDTH, for the given surface.
     */
    public abstract int querySurface(EglSurface surface, int key);

    public abstract void terminate();

    public abstract boolean destroySurface(EglSurface surface);

    public abstract boolean swapBuffers(EglSurface eglSurface);

    /**
     * Default bounds of the GLES version range, visible only inside this package.
     */
    int glesVersionMin = 1;
    int glesVersionMax = 2;

    public static class EglDisplayBuilder {

        private RenderContext config;

        private int flags;

        public EglDisplay build() {
            return new EglCore14(config, flags);
        }

        public EglDisplayBuilder setConfig(RenderContext config) {
            this.config = config;
            return this;
        }

    }

}

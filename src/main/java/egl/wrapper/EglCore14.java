/*
 * Sets up an EGL14 display and context in the constructor: when bit 2 of the code is set it first
 * tries an OpenGL ES 3 context, and otherwise, or if that fails, it falls back to ES 2. Bit 1 asks
 * for a recordable config. The display, the chosen config and the context holder are shared by all
 * later calls, so surfaces are made with that config and bound with that context. Surfaces are
 * passed around as EglSurfaceHolder wrappers. terminate unbinds and destroys the context and
 * display and resets the fields, and finalize only logs when that never happened.
 */
package egl.wrapper;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.util.Log;

import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.renderarch.gles.exception.MTEglCheckRuntimeException;

import app.egl.EglDisplay;
import app.egl.EglSurface;
import renderframe.RenderContext;

@TargetApi(17)
public class EglCore14 extends EglDisplay {
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    /**
     * Belongs to whichever context version succeeded; createPbuffer and createWindowEglSurface
     * build surfaces with it, so those surfaces fit the context.
     */
    private EGLConfig config;
    private EglContextHolder contextHolder;
    /**
     * Becomes 3 or 2 once the constructor succeeds.
     */
    private int glVersion = -1;

    public EglCore14(RenderContext context, int config) {
        // A non-null context must be an EglContextHolder, such as one returned by getConfig, or
        // the cast throws; null means no shared context.
        this(context == null ? null : ((EglContextHolder) context).getContext(), config);
    }

    EglCore14(EGLContext sharedContext, int code) {
        contextHolder = new EglContextHolder();
        if (display != EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("EGL already set up");
        }
        if (sharedContext == null) {
            // EGL_NO_CONTEXT makes the new context share nothing.
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // The major version goes into version[0] and the minor into version[1].
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = null;
            throw new RuntimeException("unable to initialize EGL14");
        }
        // flag 2: try an OpenGL ES 3 context first
        if ((code & 2) != 0) {
            EGLConfig config = chooseConfig(code, 3);
            if (config != null) {
                int[] attributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                        EGL14.EGL_NONE};
                EGLContext context = EGL14.eglCreateContext(this.display, config, sharedContext,
                        attributes, 0);
                // Only eglGetError decides success here; on any error the holder stays empty, so
                // the ES 2 branch below runs instead of throwing.
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                    this.config = config;
                    contextHolder.setContext(context);
                    glVersion = 3;
                }
            }
        }
        if (contextHolder.isNoContext()) { // no OpenGL ES 3 context created, use OpenGL ES 2
            // For example, code 3 first tries a recordable ES 3 config, and after a failure it
            // asks chooseConfig(3, 2) for a recordable ES 2 one.
            EGLConfig config = chooseConfig(code, 2);
            if (config == null) {
                throw new RuntimeException("Unable to find a suitable EGLConfig");
            }
            int[] attributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(display, config, sharedContext,
                    attributes, 0);
            try {
                // checkEglError throws only for EGL_BAD_CONFIG; other errors are logged and the
                // context check below stops setup if no context was made.
                checkEglError("eglCreateContext");
            } catch (MTEglCheckRuntimeException exception) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error("EglCore14Impl", "eglCreateContext error! " + exception.getEglErrorCode(), exception);
                }
                exception.getEglErrorCode();
                throw exception;
            }
            // This is the final guard when the error check above only logged.
            if (context == null || context == EGL14.EGL_NO_CONTEXT) {
                throw new RuntimeException("unable to create EGL14 context");
            }
            this.config = config;
            contextHolder.setContext(context);
            glVersion = 2;
        }
        int[] values = new int[1];
        // The actual client version is read back only for the debug log, and it can be higher than
        // the requested one.
        EGL14.eglQueryContext(display, contextHolder.getContext(), EGL14.EGL_CONTEXT_CLIENT_VERSION,
                values, 0);
        if (CameraLog.isEnabled()) {
            CameraLog.debug("EglCore14Impl", "EGLContext created, client version " + values[0]);
        }
    }

    private EGLConfig chooseConfig(int code, int openglVersion) {
        return findConfig(code, openglVersion, false);
    }

    private EGLConfig findConfig(int code, int openglVersion, boolean tryAgain) {
        // The list has 13 entries: RGBA at 8 bits each, a renderable type that allows ES3 and ES2
        // when version 3 is requested, a two-slot placeholder at indices 10 and 11, and the final
        // EGL_NONE.
        int[] attribute = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE,
                (openglVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR | EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES2_BIT),
                EGL14.EGL_NONE, 0,      // placeholder for recordable [@-3]
                EGL14.EGL_NONE
        };

        // flag 1: recordable surface
        if ((code & 1) != 0) {
            // Fills indices 10 and 11; when bit 1 is clear, the EGL_NONE at index 10 ends the list
            // there.
            attribute[attribute.length - 3] = EGLExt.EGL_RECORDABLE_ANDROID;
            attribute[attribute.length - 2] = 1;
        }

        if (tryAgain) {
            attribute = addEs2RenderableType(attribute, openglVersion);
        }

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // At most one config is requested; when the call succeeds with no match, configs[0] stays
        // null, so callers see null in that case too.
        if (!EGL14.eglChooseConfig(display, attribute, 0, configs, 0, configs.length,
                numConfigs, 0)) {
            if (CameraLog.isEnabled()) {
                CameraLog.info("EglCore14Impl", "unable to find RGB8888 / " + openglVersion + " EGLConfig");
            }
            return null;
        }
        return configs[0];
    }

    private int[] addEs2RenderableType(int[] oldAttributeList, int openglVersion) {
        // Changes only a version 2 list: for example, 13 entries become 15, with
        // EGL_RENDERABLE_TYPE and ES2_BIT at indices 12 and 13 and EGL_NONE at 14.
        if (openglVersion != 2) {
            return oldAttributeList;
        }
        int[] newAttributeList = new int[oldAttributeList.length + 2];
        int lastIndex = oldAttributeList.length - 1;
        System.arraycopy(oldAttributeList, 0, newAttributeList, 0, lastIndex);
        newAttributeList[lastIndex] = EGL14.EGL_RENDERABLE_TYPE;
        newAttributeList[oldAttributeList.length] = EGL14.EGL_OPENGL_ES2_BIT;
        newAttributeList[oldAttributeList.length + 1] = EGL14.EGL_NONE;

        return newAttributeList;
    }

    @Override
    public EglSurface createOffscreenSurface(int width, int height) {
        return new EglSurfaceHolder(createPbuffer(width, height));
    }

    @Override
    public EglSurface createWindowSurface(Object surface) {
        return new EglSurfaceHolder(createWindowEglSurface(surface));
    }

    @Override
    public RenderContext getConfig() {
        // The returned holder can be given to another EglCore14's public constructor to share this
        // context.
        return contextHolder;
    }

    @Override
    public boolean makeCurrent(EglSurface surface) {
        // Works only with EglSurfaceHolder wrappers from this class; any other EglSurface fails
        // the cast.
        return makeCurrentSurface(((EglSurfaceHolder) surface).getSurface());
    }

    @Override
    public int querySurface(EglSurface surface, int what) {
        // If the query fails, the array entry keeps its initial 0, and that 0 is returned.
        return querySurfaceAttribute(((EglSurfaceHolder) surface).getSurface(), what);
    }

    @Override
    public void terminate() {
        if (CameraLog.isEnabled()) {
            CameraLog.info("EglCore14Impl", "[EGLLifecycle] EglCore release:" + this);
        }
        // The order matters: the context is unbound before it is destroyed, the thread's EGL state
        // is released, and only then is the display terminated.
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            if (!EGL14.eglDestroyContext(display, contextHolder.getContext())) {
                CameraLog.error("EglCore14Impl", "display:" + display + " context: " + contextHolder + " tid=" +
                        Long.toString(Thread.currentThread().getId()));
            }
            "samsung".equalsIgnoreCase(Build.MANUFACTURER);
            EGL14.eglReleaseThread();

            EGL14.eglTerminate(display);
        }
        // The fields reset even when no display was set, so a second call skips the EGL calls and
        // only resets them again.
        display = EGL14.EGL_NO_DISPLAY;
        contextHolder.reset();
        config = null;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Only logs; EGL objects are released by terminate and never here.
            if (display != EGL14.EGL_NO_DISPLAY) {
                if (CameraLog.isEnabled()) {
                    CameraLog.info("EglCore14Impl", "[EGLLifecycle] EglCore WARNING: EglCore was not explicitly released -- state may be" +
                            " leaked:" + this);
                }
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public boolean destroySurface(EglSurface surface) {
        return destroyEglSurface(((EglSurfaceHolder) surface).getSurface());
    }

    @Override
    public boolean swapBuffers(EglSurface surface) {
        return swapEglBuffers(((EglSurfaceHolder) surface).getSurface());
    }

    public void checkEglError(String msg) {
        // Reading the error also clears it to EGL_SUCCESS. Only EGL_BAD_CONFIG throws, and every
        // other error is just logged.
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            if (error == EGL14.EGL_BAD_CONFIG) {
                throw new MTEglCheckRuntimeException(error, msg + ": EGL error: 0x" + Integer.toHexString(error));
            } else {
                Log.e("EglCore14Impl", "checkEglError:" + error + " msg:" + msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }
    }

    public EGLSurface createPbuffer(int width, int height) {
        // The width and height are passed to EGL unchanged, in pixels.
        int[] attribs = {
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
        };
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(display, config, attribs, 0);
        // An EGL_BAD_CONFIG error throws here, before the null check.
        checkEglError("eglCreatePbufferSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public EGLSurface createWindowEglSurface(Object surface) {
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        // The surface must be an object that eglCreateWindowSurface accepts, such as a Surface or
        // SurfaceTexture.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public boolean makeCurrentSurface(EGLSurface surface) {
        // Without a display it still calls eglMakeCurrent, which then returns false.
        if (display == EGL14.EGL_NO_DISPLAY) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug("EglCore14Impl", "NOTE: makeCurrent w/o display");
            }
        }
        // The same surface is bound for both drawing and reading.
        return EGL14.eglMakeCurrent(display, surface, surface, contextHolder.getContext());
    }

    public int querySurfaceAttribute(EGLSurface surface, int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(display, surface, what, value, 0);
        return value[0];
    }

    public boolean destroyEglSurface(EGLSurface surface) {
        return EGL14.eglDestroySurface(display, surface);
    }

    public boolean swapEglBuffers(EGLSurface surface) {
        return EGL14.eglSwapBuffers(display, surface);
    }
}

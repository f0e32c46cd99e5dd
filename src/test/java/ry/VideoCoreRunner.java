package ry;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runner for tests of screens that build the video core. The core keeps the platform's
 * {@code EGL10.EGL_NO_CONTEXT}; Robolectric leaves {@code javax.*} to the host JVM, which can't set
 * up the platform's EGL classes (their class set-up is native). This runner loads
 * {@code javax.microedition.khronos.egl} inside the sandbox with the rest of the platform, and the
 * shadows below answer the two native class set-ups with nothing, as a device without a GPU
 * driver would; nothing is drawn.
 */
public class VideoCoreRunner extends RobolectricTestRunner {

    private static final String EGL_PACKAGE = "javax.microedition.khronos.egl.";

    public VideoCoreRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Class<?>[] shadows = super.getExtraShadows(method);
        Class<?>[] all = java.util.Arrays.copyOf(shadows, shadows.length + 2);
        all[shadows.length] = ShadowEGLImpl.class;
        all[shadows.length + 1] = ShadowGLImpl.class;
        return all;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        b.addInstrumentedPackage(EGL_PACKAGE);
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith(EGL_PACKAGE) || super.shouldAcquire(name);
            }
        };
    }

    @Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
    public static class ShadowEGLImpl {
        @Implementation
        protected static void _nativeClassInit() {
        }
    }

    @Implements(className = "com.google.android.gles_jni.GLImpl", isInAndroidSdk = false)
    public static class ShadowGLImpl {
        @Implementation
        protected static void _nativeClassInit() {
        }
    }
}

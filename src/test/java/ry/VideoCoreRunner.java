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
 * <p>
 * The MV effect engine (the native library behind {@code core.mveffect}, which the collage's video
 * preview builds its stitched timeline with) is not packaged either: its stand-in below keeps the
 * plist data the app sets and builds from it one group of the set length holding a track per video
 * cell, as the engine's timeline holds them; no effect is drawn. The AR kernel (native too, which
 * the magic-photo renderer on the core loads its effects into) lists no loaded part, as a kernel
 * whose effect loaded nothing would.
 */
public class VideoCoreRunner extends RobolectricTestRunner {

    private static final String EGL_PACKAGE = "javax.microedition.khronos.egl.";

    public VideoCoreRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Class<?>[] shadows = super.getExtraShadows(method);
        Class<?>[] all = java.util.Arrays.copyOf(shadows, shadows.length + 5);
        all[shadows.length] = ShadowEGLImpl.class;
        all[shadows.length + 1] = ShadowGLImpl.class;
        all[shadows.length + 2] = ShadowMvEffectTimeline.class;
        all[shadows.length + 3] = ShadowMvEffectPlistData.class;
        all[shadows.length + 4] = ShadowARKernelInterface.class;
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

    /** The plist data of one effect timeline: its length and its video cells by index. */
    static final class EffectPlist {
        static final java.util.Map<Long, EffectPlist> ALL = new java.util.concurrent.ConcurrentHashMap<>();
        static final java.util.concurrent.atomic.AtomicLong NEXT = new java.util.concurrent.atomic.AtomicLong(1);
        int duration;
        final java.util.Map<Integer, String> videoPaths = new java.util.TreeMap<>();
        final java.util.Map<Integer, int[]> videoTimes = new java.util.HashMap<>();
    }

    @Implements(className = "com.renvozo.core.mveffect.MvEffectTimeline", isInAndroidSdk = false)
    public static class ShadowMvEffectTimeline {
        @Implementation
        protected long nCreate() {
            long handle = EffectPlist.NEXT.getAndIncrement();
            EffectPlist.ALL.put(handle, new EffectPlist());
            return handle;
        }

        @Implementation
        protected long nGetEffectPlistData(long instance) {
            return instance;
        }

        @Implementation
        protected long nCreateEffectTimeline(long instance, String plist) {
            EffectPlist data = EffectPlist.ALL.get(instance);
            if (data == null) {
                return 0;
            }
            com.renvozo.media.mtmvcore.MTMVTimeLine timeLine = new com.renvozo.media.mtmvcore.MTMVTimeLine();
            com.renvozo.media.mtmvcore.MTMVGroup group = com.renvozo.media.mtmvcore.MTMVGroup.b(data.duration);
            for (java.util.Map.Entry<Integer, String> cell : data.videoPaths.entrySet()) {
                int[] time = data.videoTimes.getOrDefault(cell.getKey(), new int[]{0, data.duration});
                group.addTrack(com.renvozo.media.mtmvcore.MTMVTrack.CreateVideoTrack(cell.getValue(), 0, time[1], time[0]));
            }
            timeLine.pushBackGroup(group);
            return com.renvozo.media.mtmvcore.MTMVTimeLine.hold(timeLine);
        }

        @Implementation
        protected void nFinalizer(long instance) {
            EffectPlist.ALL.remove(instance);
        }
    }

    @Implements(className = "com.renvozo.core.mveffect.MvEffectPlistData", isInAndroidSdk = false)
    public static class ShadowMvEffectPlistData {
        @Implementation
        protected void nSetDuration(long instance, int duration) {
            EffectPlist data = EffectPlist.ALL.get(instance);
            if (data != null) {
                data.duration = duration;
            }
        }

        @Implementation
        protected void nSetVideoInfo(long instance, int index, int type, String path) {
            EffectPlist data = EffectPlist.ALL.get(instance);
            if (data != null && path != null) {
                data.videoPaths.put(index, path);
            }
        }

        @Implementation
        protected void nSetVideoTime(long instance, int index, int start, int duration) {
            EffectPlist data = EffectPlist.ALL.get(instance);
            if (data != null) {
                data.videoTimes.put(index, new int[]{start, duration});
            }
        }
    }

    @Implements(className = "com.renvozo.mtlab.arkernelinterface.core.ARKernelInterfaceJNI", isInAndroidSdk = false)
    public static class ShadowARKernelInterface {
        @Implementation
        protected long[] nativeGetLoadedPartControl(long instance) {
            return new long[0];
        }
    }
}

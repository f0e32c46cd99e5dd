/*
 * Loads the native libraries in a static block when the class is first initialized, using the
 * app's context with NativeLibraryLoader when one is available and System.loadLibrary otherwise.
 * tryRunSyncNativeMethod lets callers recover from a missing native symbol by loading the
 * libraries again and retrying once.
 */
package com.renvozo.makeup.core;

import com.renvozo.core.MteApplication;

import loader.NativeLibraryLoader;

/*
 * 作为所有使用Makeup2x原生代码的Class的基类，在static语句块里加载一次所需的so库。
 * gnustl_shared 和 c++_shared 加载失败时只打印异常，其余库加载失败时抛出异常。
 */
public class NativeBaseClass {
    static {
        loadMakeup2xLibrary();
    }

    private static void loadMakeup2xLibrary() {
        // Either branch loads the same libraries in the same fixed order, ending with mtmakeup.
        if (MteApplication.getInstance().getContext() != null) {
            try {
                NativeLibraryLoader.load(MteApplication.getInstance().getContext(), "gnustl_shared");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                NativeLibraryLoader.load(MteApplication.getInstance().getContext(), "c++_shared");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // A failure from here propagates; inside the static block it makes class
            // initialization fail.
            NativeLibraryLoader.load(MteApplication.getInstance().getContext(), "mttypes");
            NativeLibraryLoader.load(MteApplication.getInstance().getContext(), "mtimageloader");
            NativeLibraryLoader.load(MteApplication.getInstance().getContext(), "fftw3");
            NativeLibraryLoader.load(MteApplication.getInstance().getContext(), "mtmakeup");
        } else {
            try {
                System.loadLibrary("gnustl_shared");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                System.loadLibrary("c++_shared");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            System.loadLibrary("mttypes");
            System.loadLibrary("mtimageloader");
            System.loadLibrary("fftw3");
            System.loadLibrary("mtmakeup");
        }

    }

    /**
     * 运行 runnable；如果因为库没加载出现 UnsatisfiedLinkError，则重新加载库后再运行一次
     */
    public static void tryRunSyncNativeMethod(Runnable runnable) {
        try {
            runnable.run();
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            // Only one retry: if the reload or the second run fails, that error reaches the
            // caller.
            loadMakeup2xLibrary();
            runnable.run();
        }
    }

}

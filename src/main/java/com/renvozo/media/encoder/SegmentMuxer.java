/*
 * Java handle for a native segmenting muxer. The static block loads the native libraries and calls
 * native_init once when the class loads, and each constructor sets up native state for its
 * instance. Muxer configs and packets are passed straight to native code.
 */
package com.renvozo.media.encoder;

import android.os.Build;
import android.util.Log;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

public final class SegmentMuxer {
    private static final String TAG = "SegmentMuxer";

    static {
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("aicodec");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "System.loadLibrary aicodec failed");
            e.printStackTrace();
        }

        // On arm64-v8a the c++_shared runtime is tried first, with gnustl_shared as the fallback;
        // other ABIs load gnustl_shared directly.
        if ("arm64-v8a".equals(Build.CPU_ABI)) {
            try {
                System.loadLibrary("c++_shared");
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                System.loadLibrary("gnustl_shared");
            }
        } else {
            System.loadLibrary("gnustl_shared");
        }

        native_init();
    }

    @Keep
    private long mNativeContext; // accessed by native methods
    protected boolean finalized = false;
    private SegmentMuxerConfig[] segmentConfigs = null;

    public SegmentMuxer() {
        native_setup(0);
    }

    public void release() {
        // The finalized flag lets release be called repeatedly while native finalization runs at
        // most once; the context field is zeroed on every call.
        if (!finalized) {
            native_finalize();
            finalized = true;
        }
        mNativeContext = 0;
    }

    public static native int getNativeVideoCodecID(int codecId);

    /**
     * The Native Interfaces
     */
    public native int initMuxer(SegmentMuxerConfig[] configs, int count);

    public native int writePacket(ByteBuffer byteBuffer, int length, long size, long pos, long flags, int streamIndex, int isKeyFrame);

    public native void close();

    private native void native_finalize();

    private static native void native_init();

    private native void native_setup(long segmentuxingContextWeakRef);
}

/*
 * Wraps a native image classifier that is created on construction and freed in finalize; both
 * detect methods return the same remapped result code.
 */
package com.renvozo.core.classifier;

import android.graphics.Bitmap;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.types.NativeBitmap;

public class MTImageClassifier  extends NativeBaseClass {

    private long nativeInstance;

    public MTImageClassifier() {
        nativeInstance = nativeCreate();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeFinalize(nativeInstance);
        super.finalize();
    }

    public int detectWithBitmap(Bitmap bitmap) {
        int result = 0;

        // Null input returns 0 with no native call. Examples of the shift and swap: native 0 gives
        // 1, native 4 gives 5 then 6, and native 5 gives 6 then 5.
        if (bitmap != null) {
            result = nativeDetectWithBitmap(nativeInstance, bitmap) + 1; // shift the native result by one, then swap 5 and 6
            if (result == 6) {
                result = 5;
            }else if (result == 5) {
                result = 6;
            }
        }

        return result;
    }


    public int detectWithNativeBitmap(NativeBitmap bitmap) {
        int result = 0;

        if (bitmap != null) {
            // Same mapping as detectWithBitmap, but the NativeBitmap is passed as its native
            // handle.
            result = nativeDetectWithNativeBitmap(nativeInstance, bitmap.nativeInstance()) + 1; // shift the native result by one, then swap 5 and 6
            if (result == 6) {
                result = 5;
            }else if (result == 5) {
                result = 6;
            }
        }

        return result;
    }


    private static native long nativeCreate();
    private static native void nativeFinalize(long instance);
    private static native int nativeDetectWithBitmap(long instance, Bitmap bitmap);
    private static native int nativeDetectWithNativeBitmap(long instance, long nativeBitmap);
}

/*
 * Callback that receives a NativeBitmap with its MTFaceData, or a cancellation.
 */
package com.renvozo.album2.util;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;

public interface FaceDetectCallback {

    void onFaceDetected(NativeBitmap data, MTFaceData mtFaceData);

    void cancel();
}

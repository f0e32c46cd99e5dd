package com.renvozo.library.camera.basecamera.v2;

/** Told of each result (partial or final) of the requests it is attached to. */
public interface CaptureResultListener<T> {
    void onCaptureResult(T result);
}

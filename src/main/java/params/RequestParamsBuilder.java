package params;

import android.hardware.camera2.CaptureResult;

import com.renvozo.library.camera.basecamera.v2.CaptureResultListener;

/** What a request builder adds to its request beyond values: a listener of its results. */
public class RequestParamsBuilder {

    private final CaptureResultListener<CaptureResult> listener;

    private RequestParamsBuilder(CaptureResultListener<CaptureResult> listener) {
        this.listener = listener;
    }

    public static RequestParamsBuilder fromListener(CaptureResultListener<CaptureResult> listener) {
        return new RequestParamsBuilder(listener);
    }

    public CaptureResultListener<CaptureResult> getListener() {
        return listener;
    }
}

/*
 * prepare stores the session, the still and preview request builders and the callback. It must
 * come before takePicture, which does nothing while no session is set or the executor is shut
 * down; release clears these fields again. Each picture runs as one executor task: the started and
 * before-capture callbacks, an optional AE precapture, then the still request carrying a result
 * listener, a wait of up to three seconds for that result, and finally onAfterCapture with the
 * outcome.
 */
package picture;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import androidx.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.CaptureResultListener;
import com.renvozo.library.camera.basecamera.v2.FutureValue;
import com.renvozo.library.camera.basecamera.v2.ImageCapture;
import com.renvozo.library.camera.basecamera.v2.ValueSupplier;
import com.renvozo.library.camera.util.CameraLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import params.RequestParamsBuilder;
import request.CaptureRequestBuilder;
import request.RequestSession;

/**
 * Takes still pictures on the camera2 session: with the flash on or automatic, an AE precapture
 * runs first; then the still request goes out once, and the picture counts as taken when its
 * result comes back (the JPEG itself reaches the JpegCapture's callback).
 */
@RequiresApi(api = 21)
public class PictureController {

    private static final String TAG = "PictureController";

    private final ExecutorService executor;
    private final ValueSupplier<String> flashMode;
    private RequestSession session;
    private CaptureRequestBuilder stillRequest;
    private CaptureRequestBuilder previewRequest;
    private PictureCapture.Callback callback;

    public PictureController(ExecutorService executor, ValueSupplier<String> flashMode) {
        this.executor = executor;
        this.flashMode = flashMode;
    }

    public void prepare(RequestSession session, CaptureRequestBuilder stillRequest, CaptureRequestBuilder previewRequest,
                        ImageCapture.JpegCapture capture, PictureCapture.Callback callback) {
        this.session = session;
        this.stillRequest = stillRequest;
        this.previewRequest = previewRequest;
        this.callback = callback;
    }

    public void takePicture(final int rotation, boolean takeLive) {
        if (session == null || executor.isShutdown()) {
            return;
        }
        // Copied to locals so the queued task keeps its session and callback even if release
        // clears the fields before the task runs.
        final RequestSession currentSession = session;
        final PictureCapture.Callback currentCallback = callback;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                currentCallback.onCaptureStarted();
                currentCallback.onBeforeCapture();
                boolean success = false;
                try {
                    // Read inside the task, so the flash mode at the moment the picture runs
                    // counts, not the mode at the time of the call.
                    String mode = flashMode.get();
                    // With "on" or "auto", an AE precapture trigger is sent on a preview-template
                    // copy of the preview request, and the code does not wait for its result. Any
                    // other mode, e.g. "off", goes straight to the still request.
                    if ("on".equals(mode) || "auto".equals(mode)) {
                        CaptureRequestBuilder precapture = new CaptureRequestBuilder(previewRequest);
                        precapture.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                        currentSession.capture(CameraDevice.TEMPLATE_PREVIEW, precapture);
                    }
                    final FutureValue<Boolean> taken = new FutureValue<>();
                    CaptureRequestBuilder still = new CaptureRequestBuilder(stillRequest);
                    // rotation goes into JPEG_ORIENTATION as given, which camera2 reads as
                    // degrees.
                    still.set(CaptureRequest.JPEG_ORIENTATION, rotation);
                    // The listener sets taken to true on a result. Nothing here sets it to false,
                    // so a capture with no result shows up only when the wait ends without one.
                    still.addParams(RequestParamsBuilder.fromListener(new CaptureResultListener<CaptureResult>() {
                        @Override
                        public void onCaptureResult(CaptureResult result) {
                            taken.setResult(true);
                        }
                    }));
                    currentSession.capture(CameraDevice.TEMPLATE_STILL_CAPTURE, still);
                    // Waits up to 3000 ms for the listener. Anything thrown here or above reaches
                    // one of the catches, and success stays false.
                    success = taken.get(3000, TimeUnit.MILLISECONDS);
                } catch (CameraAccessException | IllegalStateException e) {
                    CameraLog.printStackTrace(TAG, e);
                } catch (Exception e) {
                    CameraLog.error(TAG, "The picture's result did not come: " + e);
                }
                // Reached after the try, whatever it threw, so each task that got past
                // onBeforeCapture ends with exactly one onAfterCapture.
                currentCallback.onAfterCapture(success);
            }
        });
    }

    /**
     * Later takePicture calls return at once; a task that is already queued keeps its own session
     * and callback.
     */
    public void release() {
        session = null;
        stillRequest = null;
        previewRequest = null;
        callback = null;
    }
}

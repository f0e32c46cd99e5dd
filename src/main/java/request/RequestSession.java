package request;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;

import androidx.annotation.RequiresApi;

/**
 * The camera2 capture session, taking layered request builders; the int argument of each call is
 * the request template (CameraDevice.TEMPLATE_*).
 */
@RequiresApi(api = 21)
public class RequestSession {

    private final Handler handler;
    private final CameraCaptureSession session;

    public RequestSession(Handler handler, CameraCaptureSession session) {
        this.handler = handler;
        this.session = session;
    }

    /** Repeats the request for every frame until another one replaces it. */
    public void setRepeating(int template, CaptureRequestBuilder builder) throws CameraAccessException {
        session.setRepeatingRequest(builder.build(template), builder.createCallback(), handler);
    }

    /** Sends the request once, between the frames of the repeating one. */
    public void capture(int template, CaptureRequestBuilder builder) throws CameraAccessException {
        session.capture(builder.build(template), builder.createCallback(), handler);
    }

    public void stopRepeating() throws CameraAccessException {
        session.stopRepeating();
    }

    public void close() {
        session.close();
    }
}

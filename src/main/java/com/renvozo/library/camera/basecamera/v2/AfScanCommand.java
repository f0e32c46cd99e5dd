/*
 * Runs one autofocus scan on a capture session and reports whether the lens focused. run first
 * installs an idle AUTO-mode repeating request and sends a cancel trigger to clear any earlier
 * scan. It then installs an idle repeating request and a start-trigger capture, and both report to
 * an AfScanResultFuture. It blocks up to three seconds on that future and hands the outcome to the
 * callback, or hands over false if the session throws.
 */
package com.renvozo.library.camera.basecamera.v2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.renvozo.library.camera.util.CameraLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import params.RequestParamsBuilder;
import request.CaptureRequestBuilder;
import request.RequestSession;

@RequiresApi(api = 21)
public class AfScanCommand implements Runnable {
    private RequestSession session;
    private CaptureRequestBuilder requestBuilder;
    private AfScanCallback callback;

    /**
     * Receives the outcome on whichever thread executed run.
     */
    public interface AfScanCallback {
        void onResult(boolean isFocusSuccess);
    }

    public AfScanCommand(RequestSession session, CaptureRequestBuilder requestBuilder, AfScanCallback callback) {
        this.session = session;
        this.requestBuilder = requestBuilder;
        this.callback = callback;
    }

    /**
     * Copies the base builder so its other settings carry over, then forces AUTO control and AF
     * modes with an IDLE trigger; a null future attaches no listener.
     */
    private CaptureRequestBuilder createIdleRequest(@Nullable AfScanResultFuture future){
        CaptureRequestBuilder builder = new CaptureRequestBuilder(requestBuilder);
        if (future != null) {
            builder.addParams(RequestParamsBuilder.fromListener(future));
        }
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        return builder;
    }

    private CaptureRequestBuilder createTriggerStartRequest(AfScanResultFuture future){
        CaptureRequestBuilder builder = new CaptureRequestBuilder(requestBuilder);
        builder.addParams(RequestParamsBuilder.fromListener(future));

        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        return  builder;
    }

    private CaptureRequestBuilder createTriggerCancelRequest(@Nullable AfScanResultFuture future){
        CaptureRequestBuilder builder = new CaptureRequestBuilder(requestBuilder);
        if (future != null) {
            builder.addParams(RequestParamsBuilder.fromListener(future));
        }
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

        return  builder;
    }
    @Override
    public void run() {
        AfScanResultFuture future = new AfScanResultFuture();
        try {
            // The first repeating request and the cancel carry no listener, so results from an
            // earlier scan never reach the new future.
            CaptureRequestBuilder idle = createIdleRequest(null);
            session.setRepeating(1, idle);

            CaptureRequestBuilder clearTrigger = createTriggerCancelRequest(null);
            session.capture(1, clearTrigger);

            // Frames after the trigger come from this repeating request, which keeps passing
            // results to the future until the scan settles.
            CaptureRequestBuilder first = createIdleRequest(future);

            session.setRepeating(1, first);

            CaptureRequestBuilder second = createTriggerStartRequest(future);

            session.capture(1, second);

            // Starts as true, so a timeout is passed to the callback as success.
            boolean result = true;
            try {
                result = future.awaitResult(3000, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                CameraLog.log("AFScanCommand", "af command time out");
            }
            if (callback != null) {
                callback.onResult(result);
            }
        } catch (CameraAccessException | InterruptedException | IllegalStateException e) {
            if (CameraLog.isEnabled()) {
                e.printStackTrace();
            }
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }
}

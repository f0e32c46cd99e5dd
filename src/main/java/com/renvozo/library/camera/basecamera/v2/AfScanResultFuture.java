/*
 * Listens to capture results from an autofocus scan and turns the final AF state into a boolean.
 * Each result's frame number, requested AF trigger and AF state go to an AfStateTracker. Once the
 * tracker reports the scan as settled, that state decides success, and the outcome is stored in a
 * FutureValue that awaitResult blocks on.
 */
package com.renvozo.library.camera.basecamera.v2;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import androidx.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.state.AfStateTracker;
import com.renvozo.library.camera.basecamera.v2.CaptureResultListener;
import com.renvozo.library.camera.basecamera.v2.FutureValue;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RequiresApi(api = 21)
public final class AfScanResultFuture implements CaptureResultListener<CaptureResult> {

    /**
     * AF states the tracker treats as final; shared by all instances and filled once when the
     * class loads.
     */
    private static final Set<Integer> doneAfStates = new HashSet<>();

    static {
        doneAfStates.add(CaptureResult.CONTROL_AF_STATE_INACTIVE);
        doneAfStates.add(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
        doneAfStates.add(CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED);
    }

    private final FutureValue<Boolean> resultFuture = new FutureValue<>();
    private final AfStateTracker stateTracker = new AfStateTracker(1, doneAfStates);

    @Override
    public void onCaptureResult(CaptureResult result) {
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        if(stateTracker.update(result.getFrameNumber(), result.getRequest()
                .get(CaptureRequest.CONTROL_AF_TRIGGER), afState)) {
            // Only PASSIVE_FOCUSED and FOCUSED_LOCKED count as success; INACTIVE,
            // NOT_FOCUSED_LOCKED, any other state and a missing (null) state all give false.
            if (Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) || Objects
                    .equals(afState, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)) {
                resultFuture.setResult(true);
            } else {
                resultFuture.setResult(false);
            }
        }
    }

    /**
     * This method blocks until we have determined the results for this AF scan or until the given timeout expires.
     *
     * @return true if the AF scan succeeded.
     */
    public boolean awaitResult(long maxDuration, TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        Boolean result;
        try {
             result = resultFuture.get(maxDuration, timeUnit);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
        return result.booleanValue();
    }


}

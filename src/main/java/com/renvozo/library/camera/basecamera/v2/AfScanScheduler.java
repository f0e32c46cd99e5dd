/*
 * Runs an AfScanCommand on a caller-supplied Executor, so its blocking wait of up to three seconds
 * happens off the calling thread. The command is built once in the constructor, and every start
 * call submits that same instance, so scans run wherever and as often as the executor schedules
 * them.
 */
package com.renvozo.library.camera.basecamera.v2;

import android.hardware.camera2.params.MeteringRectangle;

import androidx.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.ValueSupplier;

import java.util.concurrent.Executor;

import request.CaptureRequestBuilder;
import request.RequestSession;

@RequiresApi(api = 21)
public class AfScanScheduler {

    private Executor executor;
    private AfScanCommand scanCommand;
    private ValueSupplier<MeteringRectangle[]> aeRegionsSupplier;
    private ValueSupplier<MeteringRectangle[]> afRegionsSupplier;

    public AfScanScheduler(Executor executor, RequestSession session,
                                                              CaptureRequestBuilder builder, ValueSupplier<MeteringRectangle[]> aeRegionsSupplier,
                                                              ValueSupplier<MeteringRectangle[]> afRegionsSupplier, AfScanCommand.AfScanCallback callback) {
        this.executor = executor;
        scanCommand = new AfScanCommand(session, builder, callback);
        this.aeRegionsSupplier = aeRegionsSupplier;
        this.afRegionsSupplier = afRegionsSupplier;
    }

    /**
     * Returns immediately; the callback fires later on the executor's thread.
     */
    public void start(){
        executor.execute(scanCommand);
    }

}

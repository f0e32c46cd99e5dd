/*
 * Copies an existing request builder and adds focus mode, AE/AF metering regions, exposure
 * compensation and AE lock, each read from a supplier whenever configure runs. setSuppliers must
 * be called before the first configure, because configure dereferences every supplier without a
 * null check.
 */
package com.renvozo.library.camera.basecamera.v2;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;

import androidx.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.ValueSupplier;

import request.CaptureRequestBuilder;

@RequiresApi(api = 21)
public class MeteringRequestBuilder extends CaptureRequestBuilder {

    private ValueSupplier<String> focusModeSupplier;
    private ValueSupplier<Integer> exposureSupplier;
    private ValueSupplier<Boolean> aeLockSupplier;
    private ValueSupplier<MeteringRectangle[]> aeRegionsSupplier;
    private ValueSupplier<MeteringRectangle[]> afRegionsSupplier;

    public MeteringRequestBuilder(CaptureRequestBuilder builder) {
        super(builder);
    }

    @Override
    protected void configure(CaptureRequest.Builder builder) {
        super.configure(builder);

        String freq = focusModeSupplier.get();
        // Converts the string mode back to a camera2 constant; an unrecognised name gives -1,
        // which is written as is.
        int controlAfMode = CameraInfoImpl2.focusModeToInt(freq);
        builder.set(CaptureRequest.CONTROL_AF_MODE, controlAfMode);

        MeteringRectangle[] meteringRectangles = aeRegionsSupplier.get();
        MeteringRectangle[] afRegions = afRegionsSupplier.get();
        // Null region arrays leave the regions from the copied builder in place.
        if (meteringRectangles != null) {
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);
        }
        if (afRegions != null) {
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
        }

        Integer ex = exposureSupplier.get();
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ex);

        Boolean aeLock = aeLockSupplier.get();
        // Only a true lock is written, so false leaves whatever lock value the copied builder
        // carried.
        if (aeLock) {
            builder.set(CaptureRequest.CONTROL_AE_LOCK, aeLock);
        }
    }

    /**
     * The parameter order puts AF regions before AE regions, unlike the field order.
     */
    public void setSuppliers(ValueSupplier<String> queryFocusMode,
                                                       ValueSupplier<MeteringRectangle[]> mAfRegions,
                                                       ValueSupplier<MeteringRectangle[]> mAeRegions,
                                                       ValueSupplier<Integer> queryExposure,
                                                       ValueSupplier<Boolean> queryAeLock) {
        focusModeSupplier = queryFocusMode;
        afRegionsSupplier = mAfRegions;
        aeRegionsSupplier = mAeRegions;
        exposureSupplier = queryExposure;
        aeLockSupplier = queryAeLock;
    }

}

/*
 * Extends the shared request builder so every request it configures applies the flash mode a
 * supplier names at configure time. The base configuration runs first. The string "off", "on",
 * "torch" or "auto" is then mapped to a matching pair of AE mode and flash mode, overriding those
 * two keys.
 */
package com.renvozo.library.camera.basecamera.v2;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

import androidx.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.ValueSupplier;

import request.CaptureRequestBuilder;

@RequiresApi(api = 21)
public class FlashModeRequestBuilder extends CaptureRequestBuilder {
    private ValueSupplier<String> modeSupplier;

    public FlashModeRequestBuilder(CameraDevice cameraDevice, ValueSupplier<String> supplier) {
        super(cameraDevice);
        this.modeSupplier = supplier;
    }

    @Override
    protected void configure(CaptureRequest.Builder builder) {
        super.configure(builder);
        String mode = modeSupplier.get();
        // No mode selected: keep whatever the base configuration set.
        if (mode == null) {
            return;
        }
        switch (mode) {
            case "off":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case "on":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                break;
            case "torch":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
            // Auto-flash hands firing to the AE routine, so FLASH_MODE stays OFF; unknown strings
            // leave both keys unchanged.
            case "auto":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            default:
        }
    }

}

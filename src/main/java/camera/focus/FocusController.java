package camera.focus;

import com.renvozo.library.camera.MTCamera;

import java.util.List;

/**
 * desc:FocusController
 */
public interface FocusController {
    /**
     * Update values of focus and exposure parameters according to the given
     * area.
     *
     * @param shouldRepeat Whether request repeat after parameters updated.
     * @param setFocusAreas Whether set new focus area.
     * @param focusAreas New focus area.
     * @param setMeteringArea Whether set new metering area.
     * @param meteringArea New metering area.
     * @param switchToAuto Whether set focus mode to the given focus mode before
     *        update focus and metering parameters.
     * @param focusMode Target focus mode.
     * @return true if update parameters successfully, otherwise failed.
     */
    boolean updateFocusAndExposureParameters(final boolean shouldRepeat,
                                             final boolean setFocusAreas,
                                             final List<MTCamera.FocusArea> focusAreas,
                                             final boolean setMeteringArea,
                                             final List<MTCamera.FocusArea> meteringArea,
                                             final boolean switchToAuto,
                                             final String focusMode);
    /**
     * Trigger camera to focus.
     *
     * @param callback The callback when auto focus completed.
     */
    void autoFocus(FocusController.AutoFocusCallback callback);

    /**
     * Get camera auto focus callback listener.
     *
     * @return The camera auto focus callback listener.
     */
    com.renvozo.library.camera.basecamera.CameraController.AutoFocusListener getAutoFocusListener();

    /**
     * Notify the case error occurred when trigger auto focus.
     */
    void onTriggerAutoFocusError();


    /**
     * Cancel auto focus in progress.
     */
    void cancelAutoFocus();

    /**
     * Callback interface for event of auto focus completed.
     */
    interface AutoFocusCallback {

        /**
         * Callback when auto focus completed.
         *
         * @param success true if succeed otherwise false.
         */
        void onComplete(boolean success);
    }


}

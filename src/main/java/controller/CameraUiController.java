/*
 * Gives a camera-screen UI controller, built on the library's AbsUIController, a fixed non-null
 * reference to the camera fragment it works on, which subclasses read through either of two
 * accessors.
 */
package controller;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.renvozo.app.meitucamera.CameraFragment;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;

/**
 * A UI controller of the camera screen that works on the camera preview page it was given.
 */
public abstract class CameraUiController extends AbsUIController {

    @NonNull
    private final CameraFragment cameraFragment;

    public CameraUiController(@NonNull Activity activity, @NonNull UIControllerManager manager, WrappedUi wrappedUi,
                              @NonNull CameraFragment cameraFragment) {
        super(activity, manager, wrappedUi);
        this.cameraFragment = cameraFragment;
    }

    @NonNull
    public CameraFragment getCameraFragment() {
        return cameraFragment;
    }

    /**
     * Returns the same object as getCameraFragment, since both read the one final field, so
     * subclasses may use either name.
     */
    @NonNull
    public CameraFragment getFragment() {
        return cameraFragment;
    }
}

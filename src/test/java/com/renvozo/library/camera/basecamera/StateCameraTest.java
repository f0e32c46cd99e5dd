/*
 * Checks that a device call that throws does not stop later calls from reaching the device. A
 * proxy stands in for CameraController: its openCamera throws and its release records a name in a
 * list. The test asks StateCamera to open and then release, drains the main looper, and expects
 * exactly one recorded release.
 */
package com.renvozo.library.camera.basecamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The camera's queued actions run one after another on the camera's handler. */
@RunWith(RobolectricTestRunner.class)
public class StateCameraTest {

    @Test
    public void anActionAfterOneThatFailsStillRuns() {
        // The handler is on the main looper, so work posted to it waits until the looper is idled
        // below.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Collects the device methods that actually ran; only release adds an entry.
        final List<String> calls = new ArrayList<>();
        // A device whose open fails (the camera is in use), and whose release is recorded.
        CameraController device = (CameraController) Proxy.newProxyInstance(CameraController.class.getClassLoader(),
                new Class[]{CameraController.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCameraHandler":
                            return handler;
                        case "openCamera":
                            throw new RuntimeException("camera in use");
                        case "release":
                            calls.add("release");
                            return null;
                        default:
                            // Methods returning a primitive boolean get false, because returning
                            // null for a primitive would throw when unboxed; other methods get
                            // null.
                            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        StateCamera camera = new StateCamera(device);

        camera.openCamera("1", 0L);
        camera.release();
        // Runs all posted work in order: the failing open first, then the release, which must
        // still reach the device.
        shadowOf(Looper.getMainLooper()).idle();

        // A one-element list means the failed open neither dropped the release nor caused it to be
        // called twice.
        assertEquals(Collections.singletonList("release"), calls);
    }
}

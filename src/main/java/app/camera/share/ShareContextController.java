/*
 * Connects share-context failures in the render pipeline to camera shutdown. The listener
 * installed in the constructor only raises a pending flag. A later call to onShareContextError
 * checks that flag, closes the camera through the controller, stops the MTCamera on the main
 * thread, reports error code 18 and clears the flag. runOnActiveHost posts a task to the active
 * host only when that host reports ready. The three lifecycle overrides do nothing.
 */
package app.camera.share;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.renvozo.library.camera.MTCamera;

import app.hosting.ViewHost;

import com.renvozo.library.camera.basecamera.CameraController;

import webview.fragment.SharedEglContext;

import handler.InternalHandler;

import render.BaseRenderManager;
import render.RenderManager;

import report.ErrorReporter;

public class ShareContextController extends RenderManager {
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by the error listener and read by onShareContextError, so each raised error leads to
     * at most one shutdown, however often onShareContextError is called.
     */
    private boolean shareContextPending = false;

    public ShareContextController() {
        setShareContextErrorListener(new BaseRenderManager.OnShareContextErrorListener() {
            @Override
            public void onShareContextError() {
                // Only records the failure; the shutdown waits until the owner calls
                // onShareContextError with the camera objects.
                shareContextPending = true;
            }
        });
    }

    @Override
    public ViewHost getPrimaryHost() {
        return super.getPrimaryHost();
    }

    @Override
    public ViewHost getSecondaryHost() {
        return super.getSecondaryHost();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Override
    public void runOnActiveHost(final Task callback) {
        if (callback == null) {
            return;
        }
        // When the active host is not ready, neither branch runs and the task is dropped without
        // retry; a ready but inactive host is never used.
        if (isPrimaryHostActive() && getPrimaryHost().isReady()) {
            getPrimaryHost().post(new Runnable() {
                @Override
                public void run() {
                    callback.run();
                }
            });
        } else if (!isPrimaryHostActive() && getSecondaryHost().isReady()) {
            getSecondaryHost().post(new Runnable() {
                @Override
                public void run() {
                    callback.run();
                }
            });
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Override
    public void onForegroundChanged(boolean isForeground) {
        //do nothing
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Override
    public void onResume() {
        //do nothing
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Override
    public void onPause() {
        //do nothing
    }

    /**
     * 当共享 EGLContext 发生异常时，关闭相机
     */
    public void onShareContextError(@Nullable final MTCamera mtCamera, final SharedEglContext shareContext, CameraController controller, InternalHandler internalHandler, ErrorReporter controllerReporter) {
        if (shareContextPending) {
            controller.closeCamera();
            // Only the MTCamera stop is posted to the main thread, so it runs after
            // controller.closeCamera has already returned on the calling thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mtCamera != null) {
                        mtCamera.stopAndCloseCamera();
                    }
                }
            });
            controllerReporter.reportError(18, "Share context error");
            // Cleared last, so repeated calls do nothing until the listener raises the flag again.
            shareContextPending = false;
        }
    }
}

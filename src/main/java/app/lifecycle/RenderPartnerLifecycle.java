/*
 * Owns the frame-buffer, capture and preview stage lifecycles and drives them as one unit. prepare
 * starts them frame buffer first and preview last; stop first tells lifecycle-callback listener
 * nodes a frame was drawn, flags every stage as stopping, then stops them in the opposite order. A
 * PerfTracker set here is handed to all three stages.
 */
package app.lifecycle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.renvozo.library.camera.util.CameraLog;

import app.player.base.NodesServer;

import ai.PreviewLifecycle;

import app.camera.listener.CameraLifecycleCallback;

import app.callback.CallbackListener;

import app.render.RenderEngine;

import gi.FrameBufferLifecycle;

import app.detection.CaptureLifecycle;

import mi.PerfTracker;

import java.util.ArrayList;

public abstract class RenderPartnerLifecycle {
  protected final PreviewLifecycle previewLifecycle;
  protected final CaptureLifecycle captureLifecycle;
  private boolean enabled;
  private NodesServer renderPartner;
  protected RenderEngine engine;
  protected final FrameBufferLifecycle frameBuffer;

  /**
   * The engine must already provide a GL context and a handler, since the capture and preview
   * stages are built from them here.
   */
  public RenderPartnerLifecycle(RenderEngine callback, boolean enabled, @NonNull FrameBufferLifecycle frameBuffer) {
    this.engine = callback;
    this.enabled = enabled;
    this.frameBuffer = frameBuffer;
    captureLifecycle =
        new CaptureLifecycle(this.engine.getGlContext(), enabled,
            2, 0);
    previewLifecycle = new PreviewLifecycle(this.engine.getHandler());
  }

  /**
   * Only listener nodes implementing CameraLifecycleCallback are told; nothing happens until
   * setRenderPartner has supplied a pipeline.
   */
  private void notifyRenderPartners() {
    NodesServer pipeline = renderPartner;
    if (pipeline != null) {
      ArrayList<CallbackListener> listeners = pipeline.getListenerNodes();
      for (int i = 0; i < listeners.size(); i++) {
        if (listeners.get(i) instanceof CameraLifecycleCallback) {
          ((CameraLifecycleCallback) listeners.get(i)).onFrameDrawn();
        }
      }
    }
  }

  public void setCallback(PerfTracker callback) {
    frameBuffer.setCallback(callback);
    captureLifecycle.setCallback(callback);
    previewLifecycle.setCallback(callback);
  }

  public void setRenderPartner(NodesServer pipeline) {
    this.renderPartner = pipeline;
  }

  public CaptureLifecycle getCaptureLifecycle() {
    return captureLifecycle;
  }

  public void setEnabled(boolean enable) {
    // Only this flag changes; the value given to CaptureLifecycle at construction was copied and
    // is not updated.
    this.enabled = enable;
  }

  public PreviewLifecycle getPreviewLifecycle() {
    return previewLifecycle;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public FrameBufferLifecycle getFrameBuffer() {
    return frameBuffer;
  }

  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public void stop() {
    if (CameraLog.isEnabled()) {
      CameraLog.debug("BaseRenderPartnerLifecycleManager",
          "[LifeCycle]--------------RenderPartner stop star-----------------");
    }
    notifyRenderPartners();
    // Every stage is flagged as stopping before any stop call runs, so later stages already carry
    // the flag while earlier ones are being stopped.
    previewLifecycle.requestStop();
    captureLifecycle.requestStop();
    frameBuffer.requestStop();

    previewLifecycle.stop();
    captureLifecycle.stop();
    frameBuffer.stop();
  }

  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public void prepare() {
    if (CameraLog.isEnabled()) {
      CameraLog.debug("BaseRenderPartnerLifecycleManager",
          "[LifeCycle]--------------RenderPartner prepare star-----------------");
    }
    // The capture-only preparation runs before the frame buffer and the full capture prepare.
    captureLifecycle.prepareCaptureOnly();
    frameBuffer.prepare();
    captureLifecycle.prepare();
    previewLifecycle.prepare();
    if (CameraLog.isEnabled()) {
      CameraLog.debug("BaseRenderPartnerLifecycleManager", "prepare end...");
    }
  }


}

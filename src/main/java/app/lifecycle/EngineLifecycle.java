/*
 * Runs a prepare/stop state machine for one engine stage whose work executes on the thread owned
 * by a ViewHost. prepare posts a task that runs onPrepare, or a caller action, only from
 * "STATE_NOT_PREPARED" while the host reports "GL_CREATED"; it then marks the stage finished and
 * tells listeners. stop posts a teardown task and blocks the caller on a two-party barrier until
 * that task has run onStop, or the action, reset the state and reached the barrier; listeners then
 * get onStopped. Subclasses supply getTag, onPrepare and onStop, and share the state string and
 * stopping flag.
 */
package app.lifecycle;

import com.renvozo.library.camera.util.CameraLog;

import ai.PreviewLifecycle;

import di.FrameData;

import app.hosting.ViewHost;

import mi.PerfTracker;

import ri.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * Base class for engine stage prepare/stop lifecycle.
 */
public abstract class EngineLifecycle {

  /**
   * Two parties: the thread calling stop and the posted stop task; neither passes await until both
   * arrive, which is what makes stop block until the teardown has run.
   */
  private final CyclicBarrier barrier;
  private PerfTracker callback;
  private final List<Listener> listeners = new ArrayList<>();
  /**
   * Only "STATE_NOT_PREPARED" and "STATE_PREPARE_FINISH" are written here; prepare runs onPrepare
   * only from the first and just re-notifies listeners from the second.
   */
  protected String state = "STATE_NOT_PREPARED";
  protected final ViewHost engineProvider;
  /**
   * Set by requestStop, cleared by prepare and on every exit path of stop.
   */
  protected boolean stopping;

  public EngineLifecycle(ViewHost engineProvider) {
    barrier = new CyclicBarrier(2);
    this.engineProvider = engineProvider;
  }

  public interface Listener {
    void onStop();

    void onFrame(int errorCode, FrameData errorData);

    void onError(int errorCode, FrameData errorData, String info);

    void onStopped();

    void onPrepared();
  }

  public void setCallback(PerfTracker callback) {
    this.callback = callback;
  }

  public void requestStop() {
    if (CameraLog.isEnabled()) {
      CameraLog.debug(getTag(), "[LifeCycle]set stopping true");
    }
    setStopping(true);
  }

  public void stop() {
    stop(null);
  }

  public abstract String getTag();

  public void stop(final Runnable action) {
    if (CameraLog.isEnabled()) {
      CameraLog.debug(getTag(), "[LifeCycle]stop start:" + getTag());
    }
    // When the host is detached no task could run and meet the barrier, so the flag is cleared and
    // the call returns without waiting.
    if (!engineProvider.isAttached()) {
      if (CameraLog.isEnabled()) {
        CameraLog.debug(getTag(),
            "[LifeCycle]stop :" + getTag() + " error,provider state is " +
                engineProvider.getState() + ",renderPartner state is " + state);
      }
      setStopping(false);
      return;
    }
    // Reset gives a fresh barrier, so one left broken by an earlier interrupted wait does not make
    // this call's awaits throw at once.
    barrier.reset();
    final PerfTracker tracker = callback;
    final long startTime;
    // startTime stays 0 when the tracker is absent or disabled, and the task's startTime > 0 test
    // then skips the metric.
    if (tracker != null && tracker.isEnabled()) {
      startTime = TimeUtils.now();
    } else {
      startTime = 0L;
    }
    boolean result = postAction(new Runnable() {
      @Override
      public void run() {
        if (isPrepareFinished()) {
          if (tracker != null && tracker.isEnabled() && startTime > 0) {
            // The wait from posting to running is recorded under a detect or a render metric name,
            // depending on which of the two tags this instance reports; any other tag records
            // nothing.
            if ("MTCameraInputEngine".equals(getTag())) {
              tracker
                  .recordTime("wait_last_frame_detect", TimeUtils.toMillis(TimeUtils.now() - startTime));
            } else if (PreviewLifecycle.NAME.equals(getTag())) {
              tracker
                  .recordTime("wait_last_frame_render", TimeUtils.toMillis(TimeUtils.now() - startTime));
            }

          }

          if (CameraLog.isEnabled()) {
            CameraLog.debug(getTag(), "[LifeCycle]runStop start");
          }
          // A caller-supplied action replaces onStop rather than running alongside it.
          if (action == null) {
            onStop();
          } else {
            action.run();
          }
          finishStop();
          setStopping(false);
          if (CameraLog.isEnabled()) {
            CameraLog.debug(getTag(), "[LifeCycle]set stopping false");
          }
        } else {
          // If prepare never finished, onStop is skipped but finishStop still runs, because the
          // caller is blocked on the barrier and needs the second party.
          if (CameraLog.isEnabled()) {
            CameraLog.debug(getTag(), "[LifeCycle]try stop,but state is " + state);
          }
          finishStop();
          setStopping(false);
        }
      }
    });
    if (CameraLog.isEnabled() && !result) {
      CameraLog.warn(getTag(), "[LifeCycle]stop but post result is false:" + getTag());
    }
    // A failed post means no task will reach the barrier, so returning here instead of awaiting
    // keeps the caller from blocking.
    if (!result) {
      setStopping(false);
      return;
    }
    try {
      // Returns once the posted task reaches finishStop's await; exceptions are only printed, so
      // an interrupted caller carries on as if the stop completed.
      barrier.await();
    } catch (InterruptedException | BrokenBarrierException e) {
      e.printStackTrace();
    }
    if (CameraLog.isEnabled()) {
      CameraLog.debug(getTag(), "[LifeCycle]stop complete:" + getTag());
    }
  }

  /**
   * Runs on the host thread. The state is reset before the barrier so the released caller sees the
   * stage as not prepared, while onStopped listeners are notified after the caller is released and
   * may run alongside it.
   */
  private void finishStop() {
    state = "STATE_NOT_PREPARED";
    if (CameraLog.isEnabled()) {
      CameraLog.debug(getTag(), "[LifeCycle]runStop end:" + getTag());
    }
    try {
      barrier.await();
    } catch (InterruptedException | BrokenBarrierException e) {
      e.printStackTrace();
    }
    notifyStopped();
    if (CameraLog.isEnabled()) {
      CameraLog.debug(getTag(), "[LifeCycle]stop end");
    }
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  protected abstract void onStop();

  public void setStopping(boolean stopping) {
    this.stopping = stopping;
  }

  protected boolean isPrepareFinished() {
    return "STATE_PREPARE_FINISH".equals(state);
  }

  protected void notifyError(int errorCode, FrameData errorData, String info) {
    // The size is read once, so a listener added during dispatch is not called in this pass; the
    // other notify methods work the same way.
    int size = listeners.size();
    for (int i = 0; i < size; i++) {
      listeners.get(i).onError(errorCode, errorData, info);
    }
  }

  protected void notifyFrame(int errorCode, FrameData errorData) {
    int size = listeners.size();
    for (int i = 0; i < size; i++) {
      listeners.get(i).onFrame(errorCode, errorData);
    }
  }

  protected void notifyPrepareFinished() {
    int size = listeners.size();
    for (int i = 0; i < size; i++) {
      listeners.get(i).onPrepared();
    }
  }

  protected List<Listener> getListeners() {
    return listeners;
  }

  protected boolean postAction(final Runnable action) {
    return postAction(action, null);
  }

  /**
   * Queues the action behind tasks already on the host; the point name is used only in the failure
   * log.
   */
  protected boolean postAction(final Runnable action, String pointName) {
    if (engineProvider.isAttached()) {
      engineProvider.post(action);
      return true;
    }
    if (CameraLog.isEnabled()) {
      CameraLog
          .error(getTag(), "want to post action:" + pointName + ",mEngineProvider is not available");
    }
    return false;
  }

  public void prepare() {
    prepare(null);
  }

  public void prepare(final Runnable action) {
    setStopping(false);
    if (CameraLog.isEnabled()) {
      CameraLog.debug(getTag(), "[LifeCycle]prepare start:" + getTag());
    }
    // The post result is ignored, so on a detached host prepare does nothing beyond the error log.
    postAction(new Runnable() {
      @Override
      public void run() {
        if ("STATE_NOT_PREPARED".equals(state)) {
          // Without "GL_CREATED" the state stays "STATE_NOT_PREPARED", so a later prepare can
          // retry.
          if (!"GL_CREATED".equals(engineProvider.getState())) {
            if (CameraLog.isEnabled()) {
              CameraLog.error(getTag(), "[LifeCycle]want run prepare but current engine state is " +
                  engineProvider.getState());
            }
            return;
          }

          if (CameraLog.isEnabled()) {
            CameraLog.debug(getTag(), "[LifeCycle]runPrepare start");
          }

          if (action == null) {
            onPrepare();
          } else {
            action.run();
          }

          if (CameraLog.isEnabled()) {
            CameraLog.debug(getTag(), "[LifeCycle]runPrepare end");
          }

          onPrepareFinished();
        } else if ("STATE_PREPARE_FINISH".equals(state)) {
          notifyPrepared();
        }
      }
    }, "[LifeCycle]" + getTag() + ",prepare");
  }

  protected abstract void onPrepare();

  /**
   * An override must still set the state, or isPrepareFinished stays false and stop will skip
   * onStop.
   */
  protected void onPrepareFinished() {
    state = "STATE_PREPARE_FINISH";
    if (CameraLog.isEnabled()) {
      CameraLog.debug(getTag(), "[LifeCycle]prepare end:" + getTag());
    }
    notifyPrepareFinished();
  }

  protected boolean postToRenderThread(final Runnable action) {
    return postToRenderThread(action, null);
  }

  /**
   * Uses postAtFront so the action runs before tasks already queued, and its failure log is
   * written even when debug logging is off.
   */
  protected boolean postToRenderThread(final Runnable action, String pointName) {
    if (engineProvider.isAttached()) {
      engineProvider.postAtFront(action);
      return true;
    }
    CameraLog.error(getTag(), "want to post action:" + pointName + ",mEngineProvider is not available");
    return false;
  }

  private void notifyPrepared() {
    if (CameraLog.isEnabled()) {
      CameraLog.debug(getTag(), "dispatcherAlreadyPrepareFinish");
    }
    int size = listeners.size();
    for (int i = 0; i < size; i++) {
      listeners.get(i).onPrepared();
    }
  }

  private void notifyStopped() {
    int size = listeners.size();
    for (int i = 0; i < size; i++) {
      listeners.get(i).onStopped();
    }
  }
}

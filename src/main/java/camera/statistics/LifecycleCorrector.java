/*
 * Watches activity lifecycle callbacks and camera render signals, and clears, ends, disables or
 * re-enables the timing events it was given. The aim is to drop an interval when the user's path
 * does not match what the event times. Every lifecycle callback except onActivitySaveInstanceState
 * raises callbackCount. The pause positions kept in startupPausedAt and cameraPausedAt are
 * compared against it to tell whether one callback came directly after another. startedCount
 * tracks started minus stopped activities to detect the app going to the background.
 */
package camera.statistics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.renvozo.library.camera.util.CameraLog;

/**
 * 这个类用于做统计打点的生命周期修复。
 */
public class LifecycleCorrector implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "EventLifecycleCorrector";

    private BootEvent coldBootEvent;
    private BootEvent warmBootEvent;
    private StatisticsEvent openCameraEvent;
    private BootEvent resumeToCameraEvent;
    private StatisticsEvent quitCameraEvent;
    private StatisticsEvent switchCameraEvent;
    private StatisticsEvent captureToConfirmEvent;
    private StatisticsEvent switchRatioEvent;

    /**
     * May be null. Every isXxxActivity check then returns false, and only the count and
     * render-signal logic applies.
     */
    private StatisticsManager.ActivityMatcher activityMatcher;

    /**
     * 记录生命周期回调次数
     */
    private int callbackCount;

    /**
     * 记录对应页面 onPause 时的回调序号，没有记录时为-1
     */
    private int startupPausedAt = -1;
    private int cameraPausedAt = -1;
    private int startedCount;
    /**
     * Ensures only the first startup-activity creation resets the counter.
     */
    private boolean startupHandled = false;

    LifecycleCorrector(BootEvent coldBootEvent, BootEvent warmBootEvent, StatisticsEvent openCameraEvent, BootEvent resumeToCameraEvent, StatisticsEvent quitCameraEvent, StatisticsEvent switchCameraEvent, StatisticsEvent captureToConfirmEvent, StatisticsEvent switchRatioEvent) {
        this.coldBootEvent = coldBootEvent;
        this.warmBootEvent = warmBootEvent;
        this.openCameraEvent = openCameraEvent;
        this.resumeToCameraEvent = resumeToCameraEvent;
        this.quitCameraEvent = quitCameraEvent;
        this.switchCameraEvent = switchCameraEvent;
        this.captureToConfirmEvent = captureToConfirmEvent;
        this.switchRatioEvent = switchRatioEvent;

        // Both start disabled and are enabled only after the app has gone to the background in
        // onActivityStopped.
        warmBootEvent.disable();
        this.resumeToCameraEvent.disable();
    }

    private boolean isStartupActivity(Activity activity) {
        return activityMatcher != null && activityMatcher.isStartupActivity(activity);
    }

    private boolean isMainActivity(Activity activity) {
        return activityMatcher != null && activityMatcher.isMainActivity(activity);
    }

    private boolean isCameraActivity(Activity activity) {
        return activityMatcher != null && activityMatcher.isCameraActivity(activity);
    }

    private boolean isAdActivity(Activity activity) {
        return activityMatcher != null && activityMatcher.isAdActivity(activity);
    }


    /**
     * 停止预览回调
     */
    public void onCameraStopPreview() {
        if (CameraLog.isEnabled()) {
            Log.d(TAG, "[StatisticsLog]onCameraStopPreviewInvoke");
        }
        // Stopping the preview drops pending open-camera and resume-to-camera starts, so a later
        // first frame is not timed from them.
        openCameraEvent.clearStartTime();
        resumeToCameraEvent.clearStartTime();
    }

    public void onDispatchFirstFrame() {
        if (CameraLog.isEnabled()) {
            Log.d(TAG, "[StatisticsLog]onDispatchFirstFrameAvailable");
        }
        // The first frame ends all four camera-side events. StatisticsEvent ignores each end when
        // the event is disabled or has no start time.
        openCameraEvent.end();
        switchCameraEvent.end();
        switchRatioEvent.end();
        resumeToCameraEvent.end();
    }

    public void onScreenOutputReceiver() {
        if (CameraLog.isEnabled()) {
            Log.d(TAG, "[StatisticsLog]onScreenOutputReceiverInvoke");
        }
        // These four events end at the first frame, so here they only lose their start time, as in
        // onStopEgl and onStopRenderPartner.
        openCameraEvent.clearStartTime();
        switchCameraEvent.clearStartTime();
        switchRatioEvent.clearStartTime();
        resumeToCameraEvent.clearStartTime();
    }

    public void onStopEgl() {
        if (CameraLog.isEnabled()) {
            Log.d(TAG, "[StatisticsLog]onStopEGLInvoke");
        }
        openCameraEvent.clearStartTime();
        switchCameraEvent.clearStartTime();
        switchRatioEvent.clearStartTime();
        resumeToCameraEvent.clearStartTime();
    }

    public void onStopRenderPartner() {
        if (CameraLog.isEnabled()) {
            Log.d(TAG, "[StatisticsLog]onStopRenderPartnerInvoke");
        }
        openCameraEvent.clearStartTime();
        switchCameraEvent.clearStartTime();
        switchRatioEvent.clearStartTime();
        resumeToCameraEvent.clearStartTime();
    }

    public void setActivityMatcher(StatisticsManager.ActivityMatcher matcher) {
        this.activityMatcher = matcher;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        callbackCount++;
        // The first startup creation restarts the count at 1, and later pause positions are
        // measured from there.
        if (!startupHandled && isStartupActivity(activity)) {
            // 设置冷启动标记
            callbackCount = 1;
            startupHandled = true;
        } else {
            if (isMainActivity(activity)) {
                // If the main page is created as the very next callback after the startup pause,
                // startup handed off directly and cold boot is kept. Example: created 1, started
                // 2, resumed 3, paused 4, main created 5, and 5 - 4 == 1. Setting the marker to 0
                // marks it used.
                if ((startupPausedAt > 0 && callbackCount - startupPausedAt == 1)
                        || isStartupActivity(activity)) {
                    startupPausedAt = 0;
                } else {
                    if (CameraLog.isEnabled()) {
                        Log.d(TAG, "[StatisticsLog]a main activity created,but try clear clodBootEvent");
                    }
                    // Any other route to the main page clears cold boot. After keepOnce, one clear
                    // is skipped and the next end reports under the special name.
                    coldBootEvent.clearUnlessKept();
                }

                if (CameraLog.isEnabled()) {
                    Log.d(TAG, "[StatisticsLog]a main activity created,close hotBootEvent");
                }
                // A freshly created main page is not a warm return to an existing one.
                warmBootEvent.disable();
            }

            if (isAdActivity(activity)) {
                if (CameraLog.isEnabled()) {
                    Log.d(TAG, "[StatisticsLog]a ad activity created,keep coldBootEvent not to clear one time");
                }
                // An ad page in between defers the next cold-boot clear by one.
                coldBootEvent.keepOnce();
            }

            if (isCameraActivity(activity)) {
                if (CameraLog.isEnabled()) {
                    Log.d(TAG, "[StatisticsLog]a camera activity created,close hotBootToCameraEvent");
                }
                // A camera page created from scratch is not a resume to the camera.
                resumeToCameraEvent.disable();
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        callbackCount++;
        // 清理掉拍照->确定事件
        if (isCameraActivity(activity)) {
            if (CameraLog.isEnabled()) {
                Log.d(TAG, "[StatisticsLog]a camera activity destroyed,clear capture event");
            }
            // A pending capture-to-confirm start cannot finish once the camera page is gone.
            captureToConfirmEvent.clearStartTime();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        callbackCount++;
        if (isCameraActivity(activity)) {
            // This position is compared in onActivityStarted. Pausing the camera also drops any
            // pending open-camera start.
            cameraPausedAt = callbackCount;
            openCameraEvent.clearStartTime();
        } else if (isStartupActivity(activity)) {
            startupPausedAt = callbackCount;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        callbackCount++;
        if (isCameraActivity(activity)) {
            cameraPausedAt = -1;
        }

        if (isStartupActivity(activity)) {
            // If resume is the very next callback after its own pause (e.g. paused at 4, resumed
            // at 5), the startup page was only covered, as by a runtime-permission dialog. Cold
            // boot is then cleared, and -1 resets the marker.
            if (startupPausedAt > 0 && callbackCount - startupPausedAt == 1) {
                //动态权限弹出框弹出后回调后走了一个resume，
                if (CameraLog.isEnabled()) {
                    Log.d(TAG, "[StatisticsLog]startup activity resumed many times,is it a permission-dialog-popup situation?");
                }
                coldBootEvent.clearStartTime();
            }
            startupPausedAt = -1;
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        callbackCount++;
        startedCount++;
        // Starting any non-camera activity disables resume-to-camera, and starting any non-main
        // activity disables warm boot. Each event stays enabled only across starts of its own
        // page.
        if (!isCameraActivity(activity)) {
            if (CameraLog.isEnabled()) {
                Log.d(TAG, "[StatisticsLog]a camera activity started,close hotBootToCameraEvent");
            }
            resumeToCameraEvent.disable();
        }
        if (!isMainActivity(activity)) {
            if (CameraLog.isEnabled()) {
                Log.d(TAG, "[StatisticsLog]a main activity started,close hotBootEvent");
            }
            warmBootEvent.disable();
        }
        // The start right after the camera pause is the next page shown. If that page is not main,
        // the quit-camera interval is dropped. Setting 0 marks the pause as handled either way.
        if (cameraPausedAt > 0 && callbackCount - cameraPausedAt == 1) {
            if (!isMainActivity(activity)) {
                if (CameraLog.isEnabled()) {
                    Log.d(TAG, "[StatisticsLog]camera activity back to other activity,clear quitCameraEvent");
                }
                quitCameraEvent.clearStartTime();
            }
            cameraPausedAt = 0;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        callbackCount++;
        startedCount--;
        // Zero started activities means the app is in the background. Pending cold-boot, quit and
        // capture starts are dropped, and warm boot and resume-to-camera are re-enabled for the
        // next return.
        if (startedCount == 0) {
            //所有Activity都进入了后台
            if (CameraLog.isEnabled()) {
                Log.d(TAG, "[StatisticsLog]application now is in background,last activity:" + activity);
            }
            coldBootEvent.clearStartTime();
            quitCameraEvent.clearStartTime();
            captureToConfirmEvent.clearStartTime();
            resumeToCameraEvent.enable();
            warmBootEvent.enable();
        }
    }
}

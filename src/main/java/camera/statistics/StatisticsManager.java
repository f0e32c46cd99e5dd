/*
 * Lazily created singleton that builds one EventDataStore, the eight timing events that share it,
 * and a LifecycleCorrector that adjusts them from activity callbacks and render signals. Each
 * event reports back through onFinished, which runs collectOperate. That hands the store to
 * BaseStatistics under one report event name. The render-side hooks only forward to the corrector,
 * and getters expose five of the events so camera code can start and end them.
 */
package camera.statistics;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.RestrictTo;

import com.renvozo.library.renderarch.arch.data.TimeConsumingCollector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import statistics.BaseStatistics;

/**
 * 统计事件发送管理类
 */
public class StatisticsManager implements StatisticsEvent.EventCallback {
    /**
     * Event keys. BootEvent compares against the warm-boot and resume-to-camera names to decide
     * whether to disable itself after ending.
     */
    final static String EVENT_COLD_BOOT = "cold_boot";
    final static String EVENT_WARM_BOOT = "warm_boot";
    final static String EVENT_OPEN_CAMERA = "open_camera";
    final static String EVENT_RESUME_TO_CAMERA = "resume_to_camera";
    final static String EVENT_QUIT_CAMERA = "quit_camera";
    final static String EVENT_SWITCH_CAMERA = "switch_camera";
    final static String EVENT_SWITCH_RATIO = "switch_ratio";
    final static String EVENT_CAPTURE_TO_CONFIRM = "capture_to_confirm";

    private final static String REPORT_EVENT = "camera_sdk_operate";
    private static volatile StatisticsManager instance;

    private static Application application;
    /**
     * Read once by the constructor and then cleared, so it only affects the first instance built.
     */
    private static EventDataStore pendingStore;
    private static ActivityMatcher activityMatcher;

    private BaseStatistics mReporter;
    /**
     * Passed to every report call and returned by collectOperate, so the same map object is reused
     * across reports.
     */
    private final Map<String, String> mParams = new HashMap<>(8);

    private BootEvent mColdBootEvent;
    private BootEvent mWarmBootEvent;
    private StatisticsEvent mOpenCameraEvent;
    private BootEvent mResumeToCameraEvent;
    private QuitCameraEvent mQuitCameraEvent;
    private StatisticsEvent mSwitchCameraEvent;
    private StatisticsEvent mSwitchRatioEvent;
    private StatisticsEvent mCaptureToConfirmEvent;

    private LifecycleCorrector lifecycleCorrector;


    private final EventDataStore store;

    static {
        // Runs once when the class loads and appends to the shared TimeConsumingCollector list, so
        // that list must accept add.
        List<String> events = TimeConsumingCollector.EVENT_NAMES;
        events.add(EVENT_COLD_BOOT);
        events.add(EVENT_WARM_BOOT);
        events.add(EVENT_OPEN_CAMERA);
        events.add(EVENT_RESUME_TO_CAMERA);
        events.add(EVENT_QUIT_CAMERA);
        events.add(EVENT_SWITCH_CAMERA);
        events.add(EVENT_SWITCH_RATIO);
        events.add(EVENT_CAPTURE_TO_CONFIRM);
    }

    public StatisticsManager() {
        // Copies the static field to a local before using and clearing it.
        EventDataStore localStore = pendingStore;
        if (localStore != null) {
            store = localStore;
            pendingStore = null;
        } else {
            store = new EventStatisticsData();
        }

        // Loads version data first, so the collection checks work once events start.
        store.resetCache();
        mColdBootEvent = new BootEvent(EVENT_COLD_BOOT, store, this);
        mWarmBootEvent = new BootEvent(EVENT_WARM_BOOT, store, this);
        mOpenCameraEvent = new StatisticsEvent(EVENT_OPEN_CAMERA, store, this);
        mResumeToCameraEvent = new BootEvent(EVENT_RESUME_TO_CAMERA, store, this);
        mQuitCameraEvent = new QuitCameraEvent(store, this);
        mSwitchCameraEvent = new StatisticsEvent(EVENT_SWITCH_CAMERA, store, this);
        mCaptureToConfirmEvent = new StatisticsEvent(EVENT_CAPTURE_TO_CONFIRM, store, this);
        mSwitchRatioEvent = new StatisticsEvent(EVENT_SWITCH_RATIO, store, this);

        // The corrector gets the same event instances, so its clears and disables affect the
        // events the getters return.
        lifecycleCorrector = new LifecycleCorrector(
                mColdBootEvent,
                mWarmBootEvent,
                mOpenCameraEvent,
                mResumeToCameraEvent,
                mQuitCameraEvent,
                mSwitchCameraEvent,
                mCaptureToConfirmEvent,
                mSwitchRatioEvent);
        // Lifecycle callbacks are registered only when the static application was set before
        // construction. Otherwise only the render hooks drive corrections.
        if (application != null) {
            application.registerActivityLifecycleCallbacks(lifecycleCorrector);
        }
        // A null matcher is allowed and makes the corrector treat no activity as special.
        lifecycleCorrector.setActivityMatcher(activityMatcher);
    }

    public static StatisticsManager getInstance() {
        // Double-checked locking on a volatile field, so concurrent first calls build a single
        // instance.
        if (instance == null) {
            synchronized (StatisticsManager.class) {
                if (instance == null) {
                    instance = new StatisticsManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onFinished() {
        // Every end that reaches the callback triggers a report without log output.
        collectOperate(false);
    }

    public StatisticsEvent getCaptureToConfirmEvent() {
        return mCaptureToConfirmEvent;
    }

    public StatisticsEvent getResumeToCameraEvent() {
        return mResumeToCameraEvent;
    }

    public QuitCameraEvent getQuitCameraEvent() {
        return mQuitCameraEvent;
    }

    public StatisticsEvent getSwitchCameraEvent() {
        return mSwitchCameraEvent;
    }

    public StatisticsEvent getSwitchRatioEvent() {
        return mSwitchRatioEvent;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public BaseStatistics getReporter() {
        return mReporter;
    }

    /**
     * 相机停止预览后的修正处理
     */
    public void onCameraStopPreview() {
        lifecycleCorrector.onCameraStopPreview();
    }

    /**
     * 首帧回调发送后的修正处理
     */
    public void onDispatchFirstFrame() {
        lifecycleCorrector.onDispatchFirstFrame();
    }

    /**
     * 拿到预览图后的修正处理
     */
    public void onScreenOutputReceiver() {
        lifecycleCorrector.onScreenOutputReceiver();
    }

    /**
     * 相机EGL释放后的修正处理
     */
    public void onStopEgl() {
        lifecycleCorrector.onStopEgl();

    }

    /**
     * 渲染数据结束后的修正处理
     */
    public void onStopRenderPartner() {
        lifecycleCorrector.onStopRenderPartner();
    }

    /**
     * 开始统计打点工作
     *
     * @param showLog 是否显示日志
     */
    @MainThread
    public Map<String, String> collectOperate(boolean showLog) {
        // Passes the whole store, the shared params map and the reporter to BaseStatistics.report.
        // The reporter stays null until setReporter is called.
        BaseStatistics.report(store, mParams, REPORT_EVENT, mReporter, showLog, true, null);
        return mParams;
    }

    public void setReporter(BaseStatistics reporter) {
        mReporter = reporter;
    }

    /**
     * 用于识别各类页面的匹配器
     */
    public interface ActivityMatcher {
        /**
         * 判断是否是开机页
         *
         * @param activity 给定的Activity实例
         * @return 结果
         */
        boolean isStartupActivity(Activity activity);

        /**
         * 判断是否是主页面
         *
         * @param activity 给定的Activity实例
         * @return 结果
         */
        boolean isMainActivity(Activity activity);

        /**
         * 判断是否是相机页面
         *
         * @param activity 给定的Activity实例
         * @return 结果
         */
        boolean isCameraActivity(Activity activity);

        /**
         * 判断是否是营销页
         *
         * @param activity 给定的Activity实例
         * @return 结果
         */
        boolean isAdActivity(Activity activity);
    }
}

/*
 * Timing event that records a start in the shared EventDataStore under its own name. On end it
 * turns the elapsed time into a store entry and asks the callback to report. Starts and ends must
 * pass the enabled flag, the store's collection checks and a sequence check. Over-long unnamed
 * intervals go to an error entry instead. clearStartTime and disable drop a pending start, while
 * enable only reopens the event.
 */
package camera.statistics;

import android.text.TextUtils;

import com.renvozo.library.camera.util.CameraLog;

import statistics.BaseStatistics;
import ri.TimeUtils;

public class StatisticsEvent {
    private static final String TAG = "StatisticsEvent";
    private static final long MAX_TIME_CONSUMING = 10000L;

    private EventCallback callback;
    private String eventName;
    private boolean enabled = true;

    private final EventDataStore store;
    /**
     * -1 means no sequence is in progress. setDefaultIndex moves it to 0.
     */
    private int sequenceIndex = -1;
    private int defaultIndex;

    public StatisticsEvent(String eventName, EventDataStore store, EventCallback callback) {
        this.eventName = eventName;
        this.callback = callback;
        this.store = store;
    }

    /**
     * Also clears the stored start, so a failed sequence check loses the pending interval.
     */
    private void reset() {
        clearStartTime();
        sequenceIndex = -1;
        defaultIndex = 0;
    }

    public boolean checkSequence(int index) {
        // Index 0 passes while no sequence is active, without advancing it. Otherwise only the
        // next index passes. Example: after setDefaultIndex(1), sequenceIndex is 0 and end()
        // checks 1, so 0 + 1 == 1 passes and sequenceIndex becomes 1. An index of 3 would fail,
        // reset and drop the start.
        if (sequenceIndex < 0 && index == 0) {
            return true;
        }

        if (sequenceIndex + 1 == index) {
            ++sequenceIndex;
            return true;
        }

        reset();
        return false;
    }

    /**
     * 清理掉之前存入的开始时间
     */
    public void clearStartTime() {
        if (CameraLog.isEnabled()) {
            CameraLog.info(TAG, "[StatisticsLog]event:" + eventName + " clear a start log");
        }
        store.clearStart(eventName);
    }


    /**
     * 取消本次打点
     */
    public void disable() {//不再记录本次打点
        if (CameraLog.isEnabled()) {
            CameraLog.info(TAG, "[StatisticsLog]event:" + eventName + " close!");
        }
        // Later starts and ends do nothing until enable(), and the current start is cleared as
        // well.
        enabled = false;
        clearStartTime();
    }

    /**
     * 结束本次打点
     */
    public boolean end() {
        return endWithName(null);
    }

    /**
     * 结束本次事件打点并只命名
     */
    public boolean endWithName(String eventName) {
        return endWithNameAndIndex(eventName, 0);
    }

    public boolean endWithNameAndIndex(String name, int index) {
        if (!enabled) {
            return false;
        }
        if (!store.isCollecting() || !store.collectEventOpened()) {
            return false;
        }
        // Index 0 stands for defaultIndex, so plain ends use the value from setDefaultIndex.
        if (!checkSequence(index == 0 ? defaultIndex : index)) {
            return false;
        }
        // The start is looked up under this event's own name. The name argument only chooses where
        // the result is recorded.
        Long startTime = store.getStartTime(eventName);
        if (startTime == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.info(TAG, "[StatisticsLog]do not have a start time,event name:" + eventName);
            }
            return false;
        }
        long now = TimeUtils.now();
        long consuming = TimeUtils.toMillis(now - startTime);

        // Renaming moves the start to the new key with the same start time, so endEvent finds it
        // there.
        if (!TextUtils.isEmpty(name) && !this.eventName.equals(name)) {
            store.clearStart(eventName);
            store.markStart(name, startTime);
        }

        if (TextUtils.isEmpty(name)) {
            name = eventName;
            // Only unnamed ends are bounded. Example: 12000 ≥ 10000 records an error entry via
            // recordErrorTime, clears the start and returns true without calling the callback.
            if (consuming >= MAX_TIME_CONSUMING) {
                if (CameraLog.isEnabled()) {
                    CameraLog.info(TAG, "[StatisticsLog]eventStatistics," + "log a error time consuming:" + consuming + ",event name:" + name);
                }
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "[StatisticTest]事件打点结束，超过最大时间:" + BaseStatistics.getEventDisplayName(name) + ",耗时:" + consuming);
                }
                store.clearStart(name);
                store.recordErrorTime(name, consuming);
                reset();
                return true;
            }
        }
        // Passes now to the store as the end time for this name.
        store.endEvent(name, now);
        if (CameraLog.isEnabled()) {
            CameraLog.info(TAG, "[StatisticsLog]eventStatistics,event:" + name + " end time consuming:" + consuming);
        }
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "[StatisticTest]事件打点结束:" + BaseStatistics.getEventDisplayName(name) + ",耗时:" + consuming);
        }
        // reset drops the sequence state and calls clearStartTime before the callback runs.
        reset();
        // Reporting depends on the store's isReportEnabled, and the result is true either way.
        if (store.isReportEnabled() && callback != null) {
            callback.onFinished();
        }
        return true;
    }

    protected String getEventName() {
        return eventName;
    }

    public void setDefaultIndex(int index) {
        defaultIndex = index;
        sequenceIndex = 0;
    }

    /**
     * 开启
     */
    public void enable() {
        if (CameraLog.isEnabled()) {
            CameraLog.info(TAG, "[StatisticsLog]event:" + eventName + " open!");
        }
        enabled = true;
    }

    public void start() {
        startWithIndex(0);
    }

    /**
     * 按序号开始本次打点，序号检查不通过则不记录开始时间
     */
    public void startWithIndex(int index) {
        // Checked in this order, so a disabled event or a closed store never touches the sequence
        // state.
        if (enabled && store.isCollecting() && store.collectEventOpened()) {
            if (CameraLog.isEnabled()) {
                CameraLog.info(TAG, "[StatisticsLog]event:" + eventName + " start");
            }
            // A failed check has already reset the event and cleared its start.
            if (!checkSequence(index)) {
                return;
            }
            store.startEvent(eventName);
        } else {
            if (CameraLog.isEnabled()) {
                CameraLog.info(TAG, "[StatisticsLog]event:" + eventName + " start fail,mEnable:" + enabled + ",mEventStatisticsData.collectOpened():" + store.isCollecting() + ",mEventStatisticsData.collectEventOpened():" + store.collectEventOpened());
            }
        }
    }

    public interface EventCallback {

        void onFinished();
    }
}

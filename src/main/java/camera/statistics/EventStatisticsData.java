/*
 * Keeps one timing entity per event name in a map and decides, per app version, whether collection
 * is still open. resetCache loads the current version, the last reported version and the report
 * count from StatisticsStoreUtil, and computes collectEnabled once. saveCache raises and persists
 * the count after a report. Start, end, error and clear calls all look up or create an
 * EventTimeEntity in the shared map, which getAnalysisEntities hands to the reporting side.
 */
package camera.statistics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.camera.statistics.event.EventTimeEntity;
import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.renderarch.arch.input.camerainput.FpsSampler;

import java.util.HashMap;
import java.util.Map;

import stats.store.StatisticsStoreUtil;

/**
 * 事件统计类
 */
public class EventStatisticsData implements EventDataStore {
    private static final String TAG = "EventStatisticsData";

    private boolean collecting;
    /**
     * 事件统计时记录的开始 -- 结束时间戳
     */
    private Map<String, FpsSampler.AnalysisEntity> entities = new HashMap<>(8);
    /**
     * 是否开启统计
     */
    private boolean collectEnabled;
    /**
     * 当前启动时使用版本
     */
    private int currentVersionCode;
    /**
     * 上次完成统计的版本号
     */
    private int lastReportVersionCode;
    /**
     * 上次上报后没有应用升级的次数
     */
    private int lastReportVersionCount;

    /**
     * 每个版本号下，最多允许统计次数。
     */
    private static final int COLLECT_COUNT_LIMIT = 15;

    public EventStatisticsData() {
    }

    /**
     * 是否正在进行统计
     *
     * @return 当前版本号有效且开启了统计时，返回true，否则返回false。
     */
    @Override
    public final boolean isCollecting() {
        // collectEnabled keeps the value from the last resetCache call, even after saveCache
        // changes the count. StatisticsEvent therefore checks collectEventOpened as well.
        return currentVersionCode > 0 && collectEnabled;
    }

    /**
     * 保存当次统计的结果
     */
    @Override
    public void saveCache() {
        // The count goes up before the version check, and it restarts at 1 when the current
        // version is newer. Example: last=5, count=3, current=6 gives count 4, then lastReport=6
        // and count=1. With current=5 the count just becomes 4.
        ++lastReportVersionCount;
        StatisticsStoreUtil.setFinishedEventAppVersion(currentVersionCode);
        if (currentVersionCode > lastReportVersionCode) {
            lastReportVersionCode = currentVersionCode;
            lastReportVersionCount = 1;
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "saveReportCount reset count");
            }
        }
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "saveReportCount:" + lastReportVersionCount + " mCurrentVersionCode:" + currentVersionCode + " mLastReportVersionCode:" + lastReportVersionCode + " mLastReportVersionCount;" + lastReportVersionCount);
        }

        // Persisted last, so the stored count matches the value after any reset.
        StatisticsStoreUtil.setFinishedEventAppVersionCount(lastReportVersionCount);
    }

    /**
     * @return 当前版本是否还需要统计事件
     */
    @Override
    public boolean collectEventOpened() {
        // Open when the app was upgraded since the last report, or on the same version while fewer
        // than COLLECT_COUNT_LIMIT reports were saved. Example: count 14 is open and count 15 is
        // closed. A current version below the stored one returns false.
        return lastReportVersionCode < currentVersionCode || (lastReportVersionCode == currentVersionCode && isReportAllowed());
    }

    @Override
    public void startEvent(@NonNull String eventName) {
        markStart(eventName, null);
    }

    @Override
    public void endEvent(@NonNull String eventName, @Nullable Long timeInMs) {
        // Ending an event that was never started is only logged, and onEventLogged is not called.
        FpsSampler.AnalysisEntity entity = entities.get(eventName);
        if (entity == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.error(TAG, "want to log event:" + eventName + ",but do not has a start tag");
            }
            return;
        }

        final EventTimeEntity statistic = (EventTimeEntity) entity;
        long timeConsuming = statistic.end(timeInMs);
        // A duration of zero or less clears the entity instead of keeping that sample.
        if (!(timeConsuming > 0)) {
            statistic.clear();
        } else if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "log a event:" + eventName + ",time consuming:" + timeConsuming);
        }

        entities.put(eventName, entity);

        onEventLogged(eventName);
    }

    /**
     * Hook for subclasses, called after every end that found an entity, whatever the duration.
     */
    protected void onEventLogged(@NonNull String eventName) {
    }

    @Override
    public void clearAnalysis() {
        collecting = false;
        // Drops every entity, including error entries, and makes isReportEnabled return false.
        entities.clear();
    }

    @Override
    public final Long getStartTime(@NonNull String eventName) {
        final FpsSampler.AnalysisEntity entity = entities.get(eventName);
        if (entity != null) {
            return ((EventTimeEntity) entity).getStartTime();
        }
        return null;
    }

    @Override
    public void markStart(@NonNull String eventName, @Nullable Long timeInMs) {
        // An existing entity for the name is reused, so repeated starts record into the same
        // object. A new one takes its report key from the event name.
        FpsSampler.AnalysisEntity object = entities.get(eventName);
        if (object == null) {
            object = new EventTimeEntity();
            object.generateReportKey(eventName);
        }
        ((EventTimeEntity) object).record(timeInMs);
        entities.put(eventName, object);
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "log a event:" + eventName + " start");
        }
    }

    @Override
    public void recordErrorTime(@NonNull String eventName, long timeConsuming) {
        // Error durations go to a separate entity named eventName + "_error_data". Values of zero
        // or less return before any entity is created.
        eventName = eventName + "_error_data";
        FpsSampler.AnalysisEntity object;
        if (timeConsuming <= 0) {
            return;
        }
        object = entities.get(eventName);
        if (object == null) {
            object = new EventTimeEntity();
            object.generateReportKey(eventName);
            entities.put(eventName, object);
        }

        ((EventTimeEntity) object).record(timeConsuming);
    }

    @Override
    public final void clearStart(@NonNull String eventName) {
        // Names with no entity are ignored.
        final FpsSampler.AnalysisEntity entity = entities.get(eventName);
        if (entity != null) {
            ((EventTimeEntity) entity).clear();
        }
    }

    @Override
    public boolean isReportEnabled() {
        return collecting;
    }

    @Override
    public void resetCache() {
        // Must run before events are used. The version fields default to 0, and a current version
        // of 0 keeps isCollecting false.
        currentVersionCode = StatisticsStoreUtil.getVersionCode();
        lastReportVersionCode = StatisticsStoreUtil.getFinishedEventAppVersion();
        lastReportVersionCount = StatisticsStoreUtil.getFinishedEventAppVersionCount();
        collectEnabled = collectEventOpened();
        if (currentVersionCode == 0 && CameraLog.isEnabled()) {
            CameraLog.error(TAG, "get app version failed,application instance may be null");
        }
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "init mCurrentVersionCode:" + currentVersionCode + " mLastReportVersionCode:" + lastReportVersionCode + " mLastReportVersionCount:" + lastReportVersionCount);
        }
    }

    @Override
    public final Map<String, FpsSampler.AnalysisEntity> getAnalysisEntities() {
        // Returns the internal map itself, so callers see and can change its live contents.
        return entities;
    }

    protected boolean isReportAllowed() {
        return lastReportVersionCount < COLLECT_COUNT_LIMIT;
    }
}

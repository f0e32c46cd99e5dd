package camera.statistics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import statistics.AnalysisSource;

/**
 * 时间统计数据源接口
 */
public interface EventDataStore extends AnalysisSource {

    /**
     * 判断当前版本是否还需要统计事件
     * @return 需要统计时返回true，否则返回false。
     */
    boolean collectEventOpened();

    /**
     * 开始事件打点
     *
     * @param e 打点名称
     */
    void startEvent(@NonNull String e);

    /**
     * 结束事件打点
     *
     * @param e  打点名称
     * @param ms 打点时间
     */
    void endEvent(@NonNull String e, @Nullable Long ms);

    /**
     * 获取指定的事件开始时间
     *
     * @param e 事件名称
     * @return 返回对应名称的事件开始时间，如果没有对应的事件，返回null。
     */
    Long getStartTime(@NonNull String e);

    /**
     * Moves an existing start time under a new name; startEvent passes null here.
     */
    void markStart(@NonNull String eventName, @Nullable Long timeInMs);

    /**
     * Receives durations that reached the event's maximum time.
     */
    void recordErrorTime(@NonNull String eventName, long timeConsuming);

    /**
     * 清理掉之前存入的开始时间
     */
    void clearStart(@NonNull String mEventName);

}

/*
 * Timing record for one leak-tracing event. Its constructor also advances LeakManager's shared
 * lastRecordTime and endTime, so intervals only make sense when records are created in time order.
 */
package leak;

public class LeakData {
    public String getSource() {
        return source;
    }

    /**
     * Reads LeakManager.startTime when called, not at construction; e.g. startTime 1000 and
     * nowTime 1500 give 500.
     */
    public long getSinceLast() {
        return nowTime - LeakManager.startTime;
    }

    public String getDetail() {
        return detail;
    }

    private final String source;
    private final String tag;
    private final String detail;
    private final long nowTime;
    private final long lastTime;

    /**
     * Saves the previous lastRecordTime before overwriting it, so getInterval is the gap to the
     * prior record: records at 1200 then 1500 give 300 for the second.
     */
    public LeakData(long now, String label, String tag, String remark) {
        nowTime = now;
        lastTime = LeakManager.lastRecordTime;
        this.tag = tag;
        source = label;
        detail = remark;
        LeakManager.lastRecordTime = now;
        LeakManager.endTime = now;
    }

    public long getInterval() {
        return nowTime - lastTime;
    }

    public long getNowTime() {
        return nowTime;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        // Omits source and detail.
        return "LeakData{" +
            "mTag='" + tag + '\'' +
            ", mNowTime=" + nowTime +
            ", mLastTime=" + lastTime +
            '}';
    }
}

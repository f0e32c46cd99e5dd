/*
 * Maps source clip times to times after per-segment speed changes. setSegments builds cumulative
 * segment end times on both scales, and getSpeedTime scales a time's offset within its segment by
 * that segment's speed; times outside the built range pass through unchanged.
 */
package editor.component;

import app.player.util.MediaLog;

import java.util.LinkedList;
import java.util.List;

/**
 * 裁剪变速偏移工具
 */
public class TimeConverter {

    /**
     * 裁剪播放时间区间、相对原始的倍速播放时间区间
     * 基于原始开始时间
     */
    private long sourceStartTime;
    private long targetStartTime;

    private long sourceEndTime;
    private long targetEndTime;

    /**
     * 倍速时间区间
     */
    private List<Long> sourceTimes = new LinkedList<>();

    /**
     * 倍速后的时间区间
     */
    private List<Long> targetTimes = new LinkedList<>();

    /**
     * 倍速列表
     */
    private List<Float> speeds = new LinkedList<>();

    /**
     * Returns -1 when the list is empty or time lies outside the inclusive range, otherwise the
     * first index whose end is at or after time, so a boundary belongs to the earlier segment:
     * with ends [2000, 4000], 2000 gives 0 and 2500 gives 1.
     */
    private int findSegmentIndex(long time, List<Long> times, long startTime, long endTime) {
        if (times.size() == 0 || time < startTime || time > endTime) {
            return -1;
        }

        for (int i = 0; i < times.size(); i++) {
            if (time <= times.get(i)) {
                return i;
            }
        }

        return times.size();
    }

    /**
     * Both ends are converted separately: with the setSegments example, start 1500 and duration
     * 1000 give 2000 - 750 = 1250.
     */
    public long getSpeedDuration(long startTime, long duration) {
        long beginTime = getSpeedTime(startTime);
        long endTime = getSpeedTime(startTime + duration);
        return endTime - beginTime;
    }

    public long getSpeedTime(long sourceTime) {

        if (sourceTimes.size() == 0 || targetTimes.size() == 0) {
            MediaLog.logInfo("TimeConverter", "getSpeedTime:there is no video");
            return sourceTime;
        }

        //重新设置目标时间
        int index = findSegmentIndex(sourceTime, sourceTimes, sourceStartTime, sourceEndTime);
        if (index == -1) {
            MediaLog.logInfo("TimeConverter", "getSpeedTime: index == -1");
            return sourceTime;
        } else if (index == 0) {
            float speed = speeds.get(0);
            if (speed == 0) {
                MediaLog.logInfo("TimeConverter", "getSpeedTime:speed can not be zero");
                return sourceTime;
            }
            // With start 1000 at speed 2 mapped to 500, source 1500 gives 500 + 500 / 2 = 750.
            long targetTime = (long) (targetStartTime + (sourceTime - sourceStartTime) / speed);
            return targetTime;
        } else if (index < targetTimes.size()) {
            // Offset from the previous segment's end, scaled by this segment's speed: with ends
            // [2000, 4000] mapped to [1000, 5000] and speed 0.5, source 2500 gives 1000 + 500 /
            // 0.5 = 2000.
            return (long) (targetTimes.get(index - 1) + (sourceTime - sourceTimes.get(index - 1)) / speeds.get(index));
        }

        return sourceTime;
    }

    public void setSegments(List<Float> speedList, List<Long> segmentList, long clipTime) {
        speeds.clear();
        targetTimes.clear();
        sourceTimes.clear();

        // Null or empty input leaves the lists empty, so getSpeedTime then returns its input
        // unchanged.
        if (speedList == null || speedList.isEmpty() || segmentList == null || segmentList.isEmpty()) {
            return;
        }

        int i = 0;
        sourceStartTime = clipTime;
        // The start offset itself is scaled by the first speed: clip time 1000 at speed 2 starts
        // the target scale at 500.
        targetStartTime = (long) (clipTime / speedList.get(0));
        sourceEndTime = sourceStartTime;
        targetEndTime = targetStartTime;

        // speedList needs at least as many entries as segmentList. Ends accumulate, so speeds [2,
        // 0.5] with segments [1000, 2000] give source ends [2000, 4000] and target ends [1000,
        // 5000], each target step truncated to long.
        while (i < segmentList.size()) {
            float speed = speedList.get(i);
            long segTime = segmentList.get(i);
            sourceEndTime += segTime;
            targetEndTime += (long) (segTime / speed);
            speeds.add(speed);
            sourceTimes.add(sourceEndTime);
            targetTimes.add(targetEndTime);
            ++i;
        }
    }
}

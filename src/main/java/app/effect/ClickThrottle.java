/*
 * Throttles repeated triggers by comparing the current time with one shared static timestamp,
 * which every check overwrites.
 */
package app.effect;

public class ClickThrottle {

    private static long lastTriggerTime = 0;

    /**
     * 默认用于点击节流，阈值为 300ms
     */
    public static synchronized boolean isRepeatClick() {
        return isRepeatWithin(300);
    }

    /**
     * 自定义节流窗口
     * @param windowMs 节流窗口（毫秒）
     * @return true 表示距离上一次触发不足窗口，视为重复；无论是否重复都会更新时间戳
     */
    public static synchronized boolean isRepeatWithin(int windowMs) {
        long now = System.currentTimeMillis();
        long lastTs = lastTriggerTime;
        // A clock that moved backwards never counts as a repeat; e.g. calls at 1000 and 1250 ms
        // with a 300 ms window give true.
        boolean isRepeat = (now >= lastTs) && (now - lastTs < windowMs);
        lastTriggerTime = now;
        return isRepeat;
    }
}

/*
 * Timing event that can skip one clear of its start time and then report under a "special_"
 * prefixed name. Warm-boot and resume-to-camera instances disable themselves after every end
 * attempt.
 */
package camera.statistics;

/**
 * 启动相关的事件，
 */
public class BootEvent extends StatisticsEvent {
    private String specialName;
    /**
     * 这个标志有 3 个状态：
     * <p>
     * <li>如果是null，表示不处理。</li>
     * <li>如果是true，则表示下一次被要求去clear时不clear；之后状态变为false</li>
     * <li>如果是false，则表示结束时以特殊名称记录</li>
     */
    private Boolean keepOnceFlag;

    /**
     * @param callback 上报回调
     */
    public BootEvent(String eventName, EventDataStore source, EventCallback callback) {
        super(eventName, source, callback);
        specialName = "special_" + eventName;
    }

    /**
     * 结束本次事件打点并只命名
     */
    @Override
    public boolean end() {
        boolean end;
        // A null or true flag ends normally. False means a clear was skipped, so the result is
        // recorded under specialName, e.g. "special_cold_boot".
        if (keepOnceFlag == null || keepOnceFlag) {
            end = super.end();
        } else {
            end = super.endWithName(specialName);
        }
        // Disabling also clears the start, so these two events measure at most once until enable()
        // is called again.
        if (StatisticsManager.EVENT_WARM_BOOT.equals(getEventName())
                || StatisticsManager.EVENT_RESUME_TO_CAMERA.equals(getEventName())) {
            disable();
        }
        return end;
    }

    /**
     * 推迟一次clear
     */
    public void keepOnce() {
        keepOnceFlag = true;
    }

    public void clearUnlessKept() {
        if (keepOnceFlag != null && keepOnceFlag) {
            keepOnceFlag = false;
            return;
        }
        clearStartTime();
    }
}

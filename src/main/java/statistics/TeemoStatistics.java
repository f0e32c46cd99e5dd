/*
 * Sends statistics to the Teemo analytics SDK under the fixed EVENT_ID, as a lazily created
 * singleton that CameraStatistics falls back to when the platform has no reporter. reportValue
 * sends a single key/value parameter, while reportMap converts a whole map through toParamArray
 * and skips empty maps. When CameraLog is enabled, reportMap also logs the raw map and a readable
 * Chinese summary built by buildReportText.
 */
package statistics;

import com.renvozo.library.analytics.Teemo;
import com.renvozo.library.analytics.sdk.observer.param.EventParam;
import com.renvozo.library.camera.util.CameraLog;

import java.util.Map;

/**
 * 统计实现类。
 * 被配置到默认的统计系统类。
 */
public class TeemoStatistics extends BaseStatistics {
    private static String TAG = "StatisticsTeemoImpl";
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile TeemoStatistics instance;

    /**
     * Only logs and never changes the map. Keys that are always appended, such as OUTPUT_FPS for
     * time reports and the two device-level keys for every event, print "null" when absent,
     * because string concatenation renders null that way. Events other than the two report names
     * get only the device-level lines.
     */
    private void buildReportText(String eventName, Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        if (EVENT_TIME_REPORT.equals(eventName)) {
            sb.append("FPS:\n   帧率：" + map.get(OUTPUT_FPS));
            sb.append("\n    帧率次数：" + map.get(OUTPUT_FPS_COUNT));
            if (map.containsKey(EFFECT_ID)) {
                sb.append("\n    效果id：" + map.get(EFFECT_ID));
            }
            if (map.containsKey(PRIMARY_TOTAL)) {
                sb.append("\n    Primary总耗时：" + map.get(PRIMARY_TOTAL));
            }
            if (map.containsKey(RENDER_TOTAL)) {
                sb.append("\n    Render总耗时：" + map.get(RENDER_TOTAL));
            }
            if (map.containsKey(ONE_FRAME_HANDLE)) {
                sb.append("\n    每帧总耗时：" + map.get(ONE_FRAME_HANDLE));
            }
            // Recording is inferred from the presence of the EncodeTextureOutputReceiver key, and
            // its frame count is read from the matching _count key.
            if (map.containsKey("EncodeTextureOutputReceiver")) {
                sb.append("\n    是否录制：是，有" + map.get("EncodeTextureOutputReceiver_count") + "帧");
            } else {
                sb.append("\n    是否录制：否");
            }
            if (map.containsKey(STUCK_FRAME_COUNT)) {
                sb.append("\n    卡顿帧数量：" + map.get(STUCK_FRAME_COUNT));
            }
            if (map.containsKey(STUCK_FRAME)) {
                sb.append("\n    卡顿帧平均渲染间隔：" + map.get(STUCK_FRAME));
            }
            if (map.containsKey(FRAME_INTERVAL_STUDV)) {
                sb.append("\n    帧渲染间隔标准差：" + map.get(FRAME_INTERVAL_STUDV));
            }
        } else if (EVENT_OPERATE_REPORT.equals(eventName)) {
            // The "Event:" heading appears only when the cold boot key, or further down the cold
            // boot error key, is present; otherwise these lines start directly with a line break.
            if (map.containsKey(COLD_BOOT)) {
                sb.append("Event:\n    冷启动：" + map.get(COLD_BOOT));
            }
            if (map.containsKey(SPECIAL_COLD_BOOT)) {
                sb.append("\n    冷启动特殊：" + map.get(SPECIAL_COLD_BOOT));
            }
            if (map.containsKey(WARM_BOOT)) {
                sb.append("\n    热启动：" + map.get(WARM_BOOT));
            }
            if (map.containsKey(SPECIAL_WARM_BOOT)) {
                sb.append("\n    热启动特殊：" + map.get(SPECIAL_WARM_BOOT));
            }
            if (map.containsKey(OPEN_CAMERA)) {
                sb.append("\n    打开相机：" + map.get(OPEN_CAMERA));
            }
            if (map.containsKey(RESUME_TO_CAMERA)) {
                sb.append("\n    home恢复相机：" + map.get(RESUME_TO_CAMERA));
            }
            if (map.containsKey(QUIT_CAMERA)) {
                sb.append("\n    退出相机：" + map.get(QUIT_CAMERA));
            }
            if (map.containsKey(SWITCH_CAMERA)) {
                sb.append("\n    切换前后置摄像头：" + map.get(SWITCH_CAMERA));
            }
            if (map.containsKey(SWITCH_RATIO)) {
                sb.append("\n    切换比例：" + map.get(SWITCH_RATIO));
            }
            if (map.containsKey(CAPTURE_TO_CONFIRM)) {
                sb.append("\n    拍后进入相机：" + map.get(CAPTURE_TO_CONFIRM));
            }
            if (map.containsKey(COLD_BOOT_ERROR_DATA)) {
                sb.append("Event:\n    冷启动，耗时异常！：" + map.get(COLD_BOOT_ERROR_DATA));
            }
            if (map.containsKey(SPECIAL_COLD_BOOT_ERROR_DATA)) {
                sb.append("\n    冷启动特殊，耗时异常！：" + map.get(SPECIAL_COLD_BOOT_ERROR_DATA));
            }
            if (map.containsKey(WARM_BOOT_ERROR_DATA)) {
                sb.append("\n    热启动，耗时异常！：" + map.get(WARM_BOOT_ERROR_DATA));
            }
            if (map.containsKey(SPECIAL_WARM_BOOT_ERROR_DATA)) {
                sb.append("\n    热启动特殊，耗时异常！：" + map.get(SPECIAL_WARM_BOOT_ERROR_DATA));
            }
            if (map.containsKey(OPEN_CAMERA_ERROR_DATA)) {
                sb.append("\n    打开相机，耗时异常！：" + map.get(OPEN_CAMERA_ERROR_DATA));
            }
            if (map.containsKey(RESUME_TO_CAMERA_ERROR_DATA)) {
                sb.append("\n    home恢复相机，耗时异常！：" + map.get(RESUME_TO_CAMERA_ERROR_DATA));
            }
            if (map.containsKey(QUIT_CAMERA_ERROR_DATA)) {
                sb.append("\n    退出相机，耗时异常！：" + map.get(QUIT_CAMERA_ERROR_DATA));
            }
            if (map.containsKey(SWITCH_CAMERA_ERROR_DATA)) {
                sb.append("\n    切换前后置摄像头，耗时异常！：" + map.get(SWITCH_CAMERA_ERROR_DATA));
            }
            if (map.containsKey(SWITCH_RATIO_ERROR_DATA)) {
                sb.append("\n    切换比例，耗时异常！：" + map.get(SWITCH_RATIO_ERROR_DATA));
            }
            if (map.containsKey(CAPTURE_TO_CONFIRM_ERROR_DATA)) {
                sb.append("\n    拍后进入相机，耗时异常！：" + map.get(CAPTURE_TO_CONFIRM_ERROR_DATA));
            }
        }
        sb.append("\n    设备等级：" + map.get(DEVICE_LEVEL));
        sb.append("\n    设备等级来源：" + map.get(DEVICE_LEVEL_SOURCE));
        CameraLog.debug("StatisticTest", "[StatisticTest]上报到大数据后台：" + sb.toString());
    }

    public static TeemoStatistics getInstance() {
        // The unsynchronized check keeps the common path lock-free, and the second check under the
        // class lock stops two threads from both creating an instance.
        if (instance == null) {
            synchronized (TeemoStatistics.class) {
                if (instance == null) {
                    instance = new TeemoStatistics();
                }
            }
        }
        return instance;
    }

    @Override
    public void reportValue(String eventName, String key, String value) {
        // Logs only the event name and value, not the key.
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "[StatisticsLog]report statistics data to teemo,name:" + eventName + ",value:" + value);
        }
        // Sends exactly one parameter; unlike reportMap, there is no check on the key or value
        // here.
        Teemo.trackEvent(1, EVENT_ID, eventName, new EventParam.Param[]{new EventParam.Param(key, value)});

    }

    @Override
    public void reportMap(String eventName, Map<String, String> map) {
        // An empty map is dropped before logging or tracking, so report calls whose map ended up
        // empty send nothing.
        if (map.size() == 0) {
            return;
        }
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "[StatisticsLog]report statistics data to teemo,name:" + eventName + ",map:" + map);
            // 打印可读的统计内容
            buildReportText(eventName, map);
        }
        // Uses the same leading argument and EVENT_ID as reportValue, with every map entry as one
        // parameter.
        Teemo.trackEvent(1, EVENT_ID, eventName, BaseStatistics.toParamArray(map));

    }

}

/*
 * Defines the shared event names and report keys for camera performance statistics, and the static
 * report step that turns an AnalysisSource's sampled entities into a flat string map. report reads
 * the source's entities and writes into a caller-supplied map: averages, optional max and count
 * values, and any extra info. It then hands the map to a subclass through reportMap, clears the
 * source and may save its cache. Subclasses only supply reportValue and reportMap, which decide
 * where the strings go. format and toParamArray are helpers that turn numbers and maps into the
 * reported form.
 */
package statistics;

import analysis.FpsAnalyzer;

import androidx.annotation.MainThread;
import androidx.annotation.RestrictTo;

import com.renvozo.library.analytics.sdk.observer.param.EventParam;
import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.renderarch.arch.data.TimeConsumingCollector;
import com.renvozo.library.renderarch.arch.input.camerainput.FpsSampler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 统计抽象接口，提供统计 API。
 */
public abstract class BaseStatistics {
    //上报给 teemo 或者其他的统计平台的事件名
    //冷启动
    public static final String EVENT_COLD_BOOT = "cold_boot";
    //打开相机
    public static final String EVENT_OPEN_CAMERA = "open_camera";
    //切换前后置
    public static final String EVENT_SWITCH_CAMERA = "switch_camera";
    //切换比例
    public static final String EVENT_SWITCH_RATIO = "switch_ratio";
    //home 出去再进来
    public static final String EVENT_RESUME_TO_CAMERA = "resume_to_camera";
    //退出相机
    public static final String EVENT_QUIT_CAMERA = "quit_camera";
    //拍照到拍后
    public static final String EVENT_CAPTURE_TO_CONFIRM = "capture_to_confirm";
    //热启动
    public static final String EVENT_WARM_BOOT = "warm_boot";

    //冷启动(特殊版本)
    public static final String EVENT_SPECIAL_COLD_BOOT = "special_cold_boot";
    //热启动（特殊版本）
    public static final String EVENT_SPECIAL_WARM_BOOT = "special_warm_boot";

    /**
     * Maps each EVENT_ constant to its Chinese display label by string equality; any other value,
     * including null, yields null. The key constants below reuse the same strings, so passing
     * COLD_BOOT or SWITCH_RATIO gives the same labels as the matching EVENT_ constants.
     */
    public static String getEventDisplayName(String event) {
        if (EVENT_COLD_BOOT.equals(event)) {
            return "冷启动";
        } else if (EVENT_SPECIAL_COLD_BOOT.equals(event)) {
            return "冷启动特殊";
        } else if (EVENT_WARM_BOOT.equals(event)) {
            return "热启动";
        } else if (EVENT_SPECIAL_WARM_BOOT.equals(event)) {
            return "热启动特殊";
        } else if (EVENT_OPEN_CAMERA.equals(event)) {
            return "开启相机";
        } else if (EVENT_RESUME_TO_CAMERA.equals(event)) {
            return "恢复相机";
        } else if (EVENT_QUIT_CAMERA.equals(event)) {
            return "退出相机";
        } else if (EVENT_SWITCH_CAMERA.equals(event)) {
            return "切换前后置";
        } else if (EVENT_SWITCH_RATIO.equals(event)) {
            return "切换比例";
        } else if (EVENT_CAPTURE_TO_CONFIRM.equals(event)) {
            return "拍照到拍后";
        } else {
            return null;
        }
    }

    //上报到统计后台的EVENT ID
    public static final int EVENT_ID = 1004;
    //拍照性能分析上报给统计的事件名
    public static final String EVENT_TIME_REPORT = "camera_sdk_timecosuming";
    //相机操作上报给统计的事件名
    public static final String EVENT_OPERATE_REPORT = "camera_sdk_operate";

    /**统计项*/
    /*--------------------输出帧率----------------------*/
    //输出帧率
    public static final String OUTPUT_FPS = "output_fps";
    //输出帧率次数
    public static final String OUTPUT_FPS_COUNT = "output_fps_count";
    //滤镜ID
    public static final String EFFECT_ID = "effect_id";
    /*--------------------前处理耗时----------------------*/
    //Primary总耗时
    public static final String PRIMARY_TOTAL = "primary_total";
    /*--------------------Render耗时----------------------*/
    //Render总耗时
    public static final String RENDER_TOTAL = "render_total";
    /*--------------------每帧相关-----------------------*/
    //每帧总耗时
    public static final String ONE_FRAME_HANDLE = "one_frame_handle";

    /********************上报脚点的相关数据************************/
    //卡顿帧的数量
    public static final String STUCK_FRAME_COUNT = "stuck_frame_count";
    //卡顿帧的平均渲染间隔
    public static final String STUCK_FRAME = "stuck_frame";
    //帧渲染间隔标准差
    public static final String FRAME_INTERVAL_STUDV = "frame_interval_studv";

    /***********************相机使用过程整体相关耗时*************************/
    //冷启动
    public static final String COLD_BOOT = "cold_boot";
    //冷启动（特殊版本）
    public static final String SPECIAL_COLD_BOOT = "special_cold_boot";
    //热启动
    public static final String WARM_BOOT = "warm_boot";
    //热启动（特殊版本）
    public static final String SPECIAL_WARM_BOOT = "special_warm_boot";
    //打开相机
    public static final String OPEN_CAMERA = "open_camera";
    //从 home 键恢复相机
    public static final String RESUME_TO_CAMERA = "resume_to_camera";
    //退出相机
    public static final String QUIT_CAMERA = "quit_camera";
    //切换前后置摄像头
    public static final String SWITCH_CAMERA = "switch_camera";
    //切换摄像头比例
    public static final String SWITCH_RATIO = "switch_ratio";
    //从拍照到拍后
    public static final String CAPTURE_TO_CONFIRM = "capture_to_confirm";
    //冷启动
    public static final String COLD_BOOT_ERROR_DATA = "cold_boot_error_data";
    //冷启动（特殊版本）
    public static final String SPECIAL_COLD_BOOT_ERROR_DATA = "special_cold_boot_error_data";
    //热启动
    public static final String WARM_BOOT_ERROR_DATA = "warm_boot_error_data";
    //热启动（特殊版本）
    public static final String SPECIAL_WARM_BOOT_ERROR_DATA = "special_warm_boot_error_data";
    //打开相机
    public static final String OPEN_CAMERA_ERROR_DATA = "open_camera_error_data";
    //从 home 键恢复相机
    public static final String RESUME_TO_CAMERA_ERROR_DATA = "resume_to_camera_error_data";
    //退出相机
    public static final String QUIT_CAMERA_ERROR_DATA = "quit_camera_error_data";
    //切换前后置摄像头
    public static final String SWITCH_CAMERA_ERROR_DATA = "switch_camera_error_data";
    //切换摄像头比例
    public static final String SWITCH_RATIO_ERROR_DATA = "switch_ratio_error_data";
    //从拍照到拍后
    public static final String CAPTURE_TO_CONFIRM_ERROR_DATA = "capture_to_confirm_error_data";

    // 设备等级相关信息
    public static final String DEVICE_LEVEL = "device_level";
    public static final String DEVICE_LEVEL_SOURCE = "device_level_source";

    /**
     * Keeps one digit after the decimal point by cutting, not rounding. For 83.333336f,
     * Float.toString gives "83.333336", the dot sits at index 2, and substring(0, 4) is "83.3".
     * Going through BigDecimal turns exponent forms into plain digits, so 1.0E10f becomes
     * "10000000000", which has no dot and gets ".0" appended. The value must be finite, since
     * BigDecimal rejects the text of NaN or infinity.
     */
    private static String format(float value) {
        String text = new BigDecimal(Float.toString(value)).toPlainString();
        int pos = text.indexOf(".");
        if (pos < 0) {
            return text + ".0";
        } else {
            return text.substring(0, pos + 2);
        }
    }

    /**
     * 将参数转换为上报格式
     *
     * @param map 将要上报的 Map
     */
    public static EventParam.Param[] toParamArray(Map<String, String> map) {
        // Builds one EventParam.Param per entry, in the map's iteration order; an empty map yields
        // an empty array.
        List<EventParam.Param> args = new ArrayList<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            EventParam.Param param = new EventParam.Param(entry.getKey(), entry.getValue());
            args.add(param);
        }
        return args.toArray(new EventParam.Param[map.size()]);
    }
    /**
     * 上报统计信息的方法
     *
     * @param source   统计源
     * @param reportEventMap 用来保存需要上报的统计信息
     * @param eventName 要上报的事件名称
     * @param force 是否进行强制上报，无论当前是否允许上报统计数据
     */
    @MainThread
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public synchronized static void report(AnalysisSource source, Map<String, String> reportEventMap, String eventName, BaseStatistics statistician, boolean force, boolean reportCount, Map<String, String> extraInfo) {
        // Nothing is sent, cleared or saved when the source disallows reporting, unless force is
        // true. The synchronized static signature locks on the class, so only one report runs at a
        // time across all callers.
        if (!source.isReportEnabled() && !force) {
            return;
        }

        // FpsAnalyzer sources get prepareReport before their entities are read below, so whatever
        // it does is reflected in the map that gets reported.
        if (source instanceof FpsAnalyzer) {
            FpsAnalyzer fpsAnalyzer = (FpsAnalyzer) source;
            fpsAnalyzer.prepareReport();
        }

        Map<String, FpsSampler.AnalysisEntity> analysisEntityMap = source.getAnalysisEntities();

        // reportEventMap is owned by the caller and reused; clearing it first means keys from an
        // earlier report never leak into this one.
        reportEventMap.clear();
        final Set<Map.Entry<String, FpsSampler.AnalysisEntity>> entrySet = analysisEntityMap.entrySet();
        for (Map.Entry<String, FpsSampler.AnalysisEntity> entry : entrySet) {
            FpsSampler.AnalysisEntity analysisEntity = entry.getValue();
            // Entities with a non-positive sum or count are skipped entirely, which also keeps the
            // average below from dividing by zero.
            if (analysisEntity.getSumTimeConsuming() <= 0 || analysisEntity.getCount() <= 0) {
                continue;
            }
            // Only keys listed in the collector's REPORT_MAX_KEYS and REPORT_COUNT_KEYS also get a
            // max or count value, each under the key name the entity supplies.
            if (TimeConsumingCollector.REPORT_MAX_KEYS.contains(entry.getKey())) {
                reportEventMap.put(analysisEntity.getReportMaxKey(), analysisEntity.getMaxTimeConsuming() + "");
            }
            if (TimeConsumingCollector.REPORT_COUNT_KEYS.contains(entry.getKey())) {
                reportEventMap.put(analysisEntity.getReportCountKey(), analysisEntity.getCount() + "");
            }
            // Casting the sum to float first makes this a float division: a sum of 250 over 3
            // samples gives 83.333336f, reported as "83.3" under the entity's own key.
            float timeConsuming = (float) analysisEntity.getSumTimeConsuming() / analysisEntity.getCount();//截取 float 类型小数点后一位
            reportEventMap.put(entry.getKey(), BaseStatistics.format(timeConsuming));
        }

        // Extra info is written last, so any key it shares with a computed statistic replaces that
        // value.
        if (extraInfo != null) {
            for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
                reportEventMap.put(entry.getKey(), entry.getValue());
            }
        }
        // Debug-only dump of each reported entity's count and average, applying the same skip rule
        // as the loop above.
        if (CameraLog.isEnabled()) {
            StringBuilder sb = new StringBuilder(",map{\n");
            for (Map.Entry<String, FpsSampler.AnalysisEntity> entry : entrySet) {
                if (entry.getValue().getSumTimeConsuming() <= 0 || entry.getValue().getCount() <= 0) {
                    continue;
                }
                sb.append(entry.getKey()).append(":count:").append(entry.getValue().getCount()).append(",aveTime:").append(entry.getValue().getSumTimeConsuming() / entry.getValue().getCount()).append("\n");
            }
            sb.append("}");
            CameraLog.debug("AbsBaseStatistics", "report event key:" + eventName + "," + sb.toString());
        }

        if (CameraLog.isEnabled()) {
            CameraLog.debug("AbsBaseStatistics", "reportMap saveCount:" + reportCount + " size:" + reportEventMap.size());
        }
        // The subclass sends the map first, and only then is the source's data cleared. The cache
        // is saved afterward only when reportCount is set and the map holds at least one entry,
        // which extra info alone can satisfy.
        statistician.reportMap(eventName, reportEventMap);
        source.clearAnalysis();
        if (reportCount && reportEventMap.size() > 0) {
            source.saveCache();
        }
    }

    /**
     * 直接上报一组key-value 统计信息
     * 随后会转化成具体统计行为
     * @param eventName 事件名称
     * @param key 统计的 key
     * @param value 统计的 value
     */
    public abstract void reportValue(String eventName, String key, String value);

    /**
     * 直接上报一组 map 统计信息
     * 随后会转化成具体统计行为
     * @param eventName 事件名称
     * @param map 需要上报的事件 map
     */
    public abstract void reportMap(String eventName, Map<String, String> map);
}

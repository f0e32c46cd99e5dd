/*
 * Assembles report parameters from a playback stats object it owns and an optional proxy-request
 * callback. getReport exposes those same playback stats as a ReportListener, so the object that
 * collects events is the one that later fills the map.
 */
package dispatch.quality;

import app.trace.PlaybackStats;
import app.trace.ProxyRequestStats;

import java.util.HashMap;

public class StatisticsCenter {

    private ProxyRequestStats statisticsCallback;

    private PlaybackStats statisticsReport;

    public StatisticsCenter() {
        statisticsReport = new PlaybackStats();
    }

    public ReportListener getReport() {
        return statisticsReport;
    }

    public HashMap<String, Object> buildParams(int dispatchMode) {
        HashMap<String, Object> params = new HashMap<>();
        //添加分配策略，打点用
        params.put("from_source", dispatchMode);
        //添加时间戳
        params.put("time", System.currentTimeMillis());

        // 添加播放统计
        statisticsReport.fillReport(params);

        // The callback fills the map last, so any key it writes replaces an earlier value,
        // including from_source and time; with no callback set, this step is skipped.
        if (statisticsCallback != null) {
            statisticsCallback.fillReport(params);
        }
        return params;
    }

    public void setCallback(ProxyRequestStats callback) {
        statisticsCallback = callback;
    }
}

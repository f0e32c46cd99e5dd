package reporter;

import java.util.Map;

/**
 * The camera's statistics outlet: the camera hands its reports to the Callback set on it
 * (MTCamera.setStatisticsCallback), which passes them to the app's statistics.
 */
public final class StatisticsReporter {

    public interface Callback {
        void onReportMap(String eventName, Map<String, String> params);

        void onReportValue(String eventName, String key, String value);
    }

    private StatisticsReporter() {
    }
}

package analysis;

import androidx.annotation.Nullable;

import com.renvozo.library.renderarch.arch.input.camerainput.FpsSampler;

import java.util.HashMap;
import java.util.Map;

import statistics.BaseStatistics;

/**
 * Takes the camera's frame-rate samples into an FpsAnalyzer and reports them: when the extras
 * (such as the effect id) change, the samples taken under the old ones are reported with them, and
 * so are the last ones when the camera quits.
 */
public class AnalysisDispatcher {

    /**
     * Receives the step times of each sample.
     */
    public interface AnalysisCallback {
        void onAnalysisReady(Map<String, FpsSampler.AnalysisEntity> analysisMap);
    }

    private final AnalysisCallback callback;
    private final BaseStatistics statistics;
    private final FpsAnalyzer analyzer;
    private final Map<String, String> reportMap = new HashMap<>(8);
    private final Map<String, String> extras = new HashMap<>(2);
    private boolean enabled = true;
    private boolean sampling = true;
    private boolean skipNext;

    public AnalysisDispatcher(AnalysisCallback callback, BaseStatistics statistics, @Nullable FpsAnalyzer analyzer) {
        this.callback = callback;
        this.statistics = statistics;
        this.analyzer = analyzer != null ? analyzer : new FpsAnalyzer();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return true while enabled and this app version still reports
     */
    public boolean isActive() {
        return enabled && analyzer.isCollecting();
    }

    public void stopSampling() {
        sampling = false;
    }

    /**
     * Samples again, from the second after the next one (that one spans the change).
     */
    public void restartSampling() {
        sampling = true;
        skipNext = true;
    }

    /**
     * @return true if the sample was taken, with extras (when changed) as its new extras
     */
    public boolean onFpsSampled(long fps, @Nullable Map<String, FpsSampler.AnalysisEntity> fpsMap,
                                Map<String, String> extraParams, boolean extrasChanged) {
        if (!sampling || !isActive()) {
            return false;
        }
        if (skipNext) {
            skipNext = false;
            return false;
        }
        if (extrasChanged) {
            report();
            extras.clear();
            extras.putAll(extraParams);
        }
        analyzer.addSample(fps, fpsMap);
        if (fpsMap != null && callback != null) {
            callback.onAnalysisReady(fpsMap);
        }
        return true;
    }

    public void onQuitCamera() {
        report();
        sampling = false;
    }

    private void report() {
        BaseStatistics.report(analyzer, reportMap, BaseStatistics.EVENT_TIME_REPORT, statistics, false, true, extras);
    }
}

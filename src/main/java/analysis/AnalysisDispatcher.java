package analysis;

import androidx.annotation.Nullable;

import com.renvozo.library.renderarch.arch.input.camerainput.FpsSampler;

import java.util.HashMap;
import java.util.Map;

import statistics.BaseStatistics;

/**
 * The camera statistics' frame rate dispatcher: while enabled and sampling, it hands each sample
 * to its analyzer with the extra params (e.g. the filter id) that hold for it, and reports the
 * run as the quit-camera event. A change of the extras ends the run under the old extras first.
 */
public class AnalysisDispatcher {

    public interface AnalysisCallback {
        void onAnalysisReady(Map<String, FpsSampler.AnalysisEntity> analysisMap);
    }

    private final AnalysisCallback callback;
    private final BaseStatistics statistics;
    private final FpsAnalyzer analyzer;
    private final Map<String, String> reportMap = new HashMap<>();
    private final Map<String, String> extras = new HashMap<>();
    private boolean enabled;
    private boolean sampling = true;

    public AnalysisDispatcher(AnalysisCallback callback, BaseStatistics statistics, @Nullable FpsAnalyzer analyzer) {
        this.callback = callback;
        this.statistics = statistics;
        this.analyzer = analyzer != null ? analyzer : new FpsAnalyzer();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive() {
        return enabled;
    }

    public void stopSampling() {
        sampling = false;
    }

    /** Samples taken before (another ratio, a focus) are dropped. */
    public void restartSampling() {
        analyzer.clearAnalysis();
        sampling = true;
    }

    /**
     * Returns true when the sample was taken, so the caller's changed extras count as seen.
     */
    public boolean onFpsSampled(long fps, @Nullable Map<String, FpsSampler.AnalysisEntity> frameTimes,
                                Map<String, String> extraParams, boolean extrasChanged) {
        if (!enabled || !sampling) {
            return false;
        }
        if (extrasChanged) {
            if (analyzer.isCollecting()) {
                report();
            }
            extras.clear();
            extras.putAll(extraParams);
        }
        analyzer.add(fps, frameTimes);
        return true;
    }

    public void onQuitCamera() {
        if (enabled && analyzer.isCollecting()) {
            report();
        }
    }

    private void report() {
        callback.onAnalysisReady(analyzer.getAnalysisEntities());
        BaseStatistics.report(analyzer, reportMap, BaseStatistics.EVENT_QUIT_CAMERA, statistics, false, true, extras);
    }
}

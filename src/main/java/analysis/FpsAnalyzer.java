package analysis;

import androidx.annotation.Nullable;

import com.renvozo.library.renderarch.arch.data.TimeConsumingCollector;
import com.renvozo.library.renderarch.arch.input.camerainput.FpsSampler;

import java.util.HashMap;
import java.util.Map;

import statistics.AnalysisSource;
import statistics.BaseStatistics;
import stats.store.StatisticsStoreUtil;

/**
 * The camera's frame-rate samples (output fps and the time of each render step) between two
 * reports. Like the event statistics, each app version reports a limited number of times.
 */
public class FpsAnalyzer implements AnalysisSource {

    /**
     * 每个版本号下，最多允许上报的次数。
     */
    private static final int COLLECT_COUNT_LIMIT = 15;

    private Map<String, FpsSampler.AnalysisEntity> entities = new HashMap<>(8);
    private int currentVersionCode;
    private int lastReportVersionCode;
    private int lastReportVersionCount;

    public FpsAnalyzer() {
        resetCache();
    }

    /**
     * Adds one sample: the frames per second, and the step times measured in that second.
     */
    public void addSample(long fps, @Nullable Map<String, FpsSampler.AnalysisEntity> stepMap) {
        entity(BaseStatistics.OUTPUT_FPS).add(fps);
        if (stepMap == null) {
            return;
        }
        for (Map.Entry<String, FpsSampler.AnalysisEntity> entry : stepMap.entrySet()) {
            FpsSampler.AnalysisEntity step = entry.getValue();
            if (step != null && step.getCount() > 0) {
                // The step's average in that second counts as one sample.
                entity(entry.getKey()).add(step.getSumTimeConsuming() / step.getCount());
            }
        }
    }

    /**
     * The output fps reports its number of samples beside its average.
     */
    public void prepareReport() {
        TimeConsumingCollector.REPORT_COUNT_KEYS.add(BaseStatistics.OUTPUT_FPS);
    }

    private FpsSampler.AnalysisEntity entity(String key) {
        FpsSampler.AnalysisEntity entity = entities.get(key);
        if (entity == null) {
            entity = new FpsSampler.AnalysisEntity();
            entity.generateReportKey(key);
            entities.put(key, entity);
        }
        return entity;
    }

    @Override
    public boolean isCollecting() {
        return currentVersionCode > 0 && (lastReportVersionCode < currentVersionCode
                || lastReportVersionCount < COLLECT_COUNT_LIMIT);
    }

    @Override
    public void saveCache() {
        if (currentVersionCode > lastReportVersionCode) {
            lastReportVersionCode = currentVersionCode;
            lastReportVersionCount = 1;
        } else {
            ++lastReportVersionCount;
        }
        StatisticsStoreUtil.setFinishedFpsAppVersion(lastReportVersionCode);
        StatisticsStoreUtil.setFinishedFpsAppVersionCount(lastReportVersionCount);
    }

    @Override
    public void clearAnalysis() {
        entities = new HashMap<>(8);
    }

    @Override
    public boolean isReportEnabled() {
        FpsSampler.AnalysisEntity fps = entities.get(BaseStatistics.OUTPUT_FPS);
        return isCollecting() && fps != null && fps.getCount() > 0;
    }

    @Override
    public void resetCache() {
        currentVersionCode = StatisticsStoreUtil.getVersionCode();
        lastReportVersionCode = StatisticsStoreUtil.getFinishedFpsAppVersion();
        lastReportVersionCount = StatisticsStoreUtil.getFinishedFpsAppVersionCount();
    }

    @Override
    public Map<String, FpsSampler.AnalysisEntity> getAnalysisEntities() {
        return entities;
    }
}

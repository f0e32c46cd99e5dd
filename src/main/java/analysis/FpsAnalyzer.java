package analysis;

import androidx.annotation.Nullable;

import com.renvozo.library.renderarch.arch.input.camerainput.FpsSampler;

import java.util.HashMap;
import java.util.Map;

import statistics.AnalysisSource;

/**
 * Gathers the camera's frame rate samples of one sampling run: the rate under "fps" and each
 * frame step's mean time under its own key, one value per sample.
 */
public class FpsAnalyzer implements AnalysisSource {
    public static final String KEY_FPS = "fps";

    private final Map<String, FpsSampler.AnalysisEntity> entities = new HashMap<>();
    private boolean collecting;

    public void add(long fps, @Nullable Map<String, FpsSampler.AnalysisEntity> frameTimes) {
        collecting = true;
        entity(KEY_FPS).add(fps);
        if (frameTimes != null) {
            for (Map.Entry<String, FpsSampler.AnalysisEntity> entry : frameTimes.entrySet()) {
                FpsSampler.AnalysisEntity value = entry.getValue();
                if (value.getCount() > 0) {
                    entity(entry.getKey()).add(value.getSumTimeConsuming() / value.getCount());
                }
            }
        }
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

    /** A report closes the sampling run; the next sample opens a new one. */
    public void prepareReport() {
        collecting = false;
    }

    @Override
    public boolean isCollecting() {
        return collecting;
    }

    /** Runs are reported when they end; none is kept across camera sessions. */
    @Override
    public void saveCache() {
    }

    @Override
    public void clearAnalysis() {
        entities.clear();
        collecting = false;
    }

    @Override
    public boolean isReportEnabled() {
        return !entities.isEmpty();
    }

    @Override
    public void resetCache() {
    }

    @Override
    public Map<String, FpsSampler.AnalysisEntity> getAnalysisEntities() {
        return entities;
    }
}

package statistics;

import androidx.annotation.MainThread;

import com.renvozo.library.renderarch.arch.input.camerainput.FpsSampler;

import java.util.Map;

/**
 * 需要收集统计数据的统计源。
 * 只能够在 UI 线程使用
 */
public interface AnalysisSource {

    /**
     * 是否正在进行数据统计收集
     *
     * @return true if collecting
     */
    boolean isCollecting();

    /**
     * 保存当前的数据集合
     */
    void saveCache();

    /**
     * 清除数据统计对象内容
     */
    @MainThread
    void clearAnalysis();

    /**
     * 检测当前是否可以上报
     *
     * @return true if can report now
     */
    boolean isReportEnabled();

    /**
     * 重置统计内容
     */
    void resetCache();

    /**
     * 返回当前所有的统计 Key 值
     *
     * @return 所有统计的 Entity
     */
    @MainThread
    Map<String, FpsSampler.AnalysisEntity> getAnalysisEntities();
}

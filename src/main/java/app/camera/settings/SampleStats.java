/*
 * Holds the summary of one measured sample series and can report it as an analytics event. Its
 * fields are public and filled by callers. computeStats is a static helper that turns a list of
 * numbers into mean, variance and count, and PerformanceReporter also uses it to aggregate its
 * stored history. report sends mean, standard deviation, fill rate and duration only when a
 * non-null event name was given to the constructor.
 */
package app.camera.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.analytics.EventType;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SampleStats<SampleType extends Number> {
    /** 描述 */
    public String description;
    /** 计算均值和方差的样本数量 */
    public long sampleCount;
    /** 均值 */
    public float mean;
    /** 方差 */
    public float variance;
    /** 上限均值 */
    @Nullable
    public Float upperAverage = null;
    @Nullable
    public Float upperVariance = null;
    /** 上限填充率 */
    @Nullable
    public Float fillRate = null;
    @Nullable
    public Float fillRateVariance = null;
    /** 持续了多少毫秒 */
    public long durationMs;
    public long startTimeMs;
    /** 分类 */
    public int category;
    /** 对应的统计事件，可以为空 */
    @Nullable
    public String eventName;
    /** 报告事件名 */
    @Nullable
    private String reportEventName;


    /**
     * reportEventName is fixed here, so reassigning the public eventName later does not change
     * which event report sends.
     */
    public SampleStats(@Nullable String eventName) {
        this.eventName = eventName;
        if(eventName != null) {
            reportEventName = eventName;
        }
    }

    @Nullable
    @Size(3)
    public static <SampleType extends Number> float[] computeStats(@NonNull List<SampleType> samples) {
        float[] result = null;

        if(samples.size() > 0) {
            float sumValue = 0.0F, sumSquare = 0.0F;
            for(SampleType item : samples) {
                float fVal = item.floatValue();
                sumValue += fVal;
                sumSquare += fVal * fVal;
            }
            float average = sumValue / samples.size();
            float variance = sumSquare / samples.size() - average*average;
            result = new float[] { average, variance, (float)samples.size() };
        }

        return result;
    }


    public void report(@NonNull EventType eventType, @Nullable HashMap<String, String> extraParams) {
        if(reportEventName == null) {
            return;
        }

        String sAvg = String.format(Locale.US, "%.1f", mean);
        // Standard deviation is the square root of the stored variance.
        String sStd = String.format(Locale.US, "%.1f", Math.sqrt(variance));
        // Durations up to 100000 ms become whole seconds, truncated, so 65432 ms is "65秒".
        // Anything longer becomes a fixed label.
        String sDur = durationMs <= 100000
                ? String.format(Locale.US, "%d秒", (int) (durationMs * 0.001F))
                : "超过100秒";

        String sRate = fillRate != null ? String.format(Locale.US, "%.2f", fillRate) : null;

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("均值", sAvg);
        parameters.put("标准差", sStd);
        if(sRate != null) {
            parameters.put("上限填充率", sRate);
        }
        parameters.put("持续时间", sDur);

        if(extraParams != null) {
            // Extras are added last, so they replace standard parameters that have the same key.
            parameters.putAll(extraParams);
        }

        EventReporter.onEvent(reportEventName, parameters, eventType);
    }

    @Override
    public String toString() {
        // Uses Locale.US so decimals always print with a dot, and shows "无" when there is no event
        // name.
        Locale loc = Locale.US;
        StringBuilder builder = new StringBuilder("{\n");
        builder.append("\t描述: ").append(this.description);
        builder.append("\n\t样本数: ").append(this.sampleCount);
        builder.append("\n\t均值: ").append(String.format(loc, "%.2f", this.mean));
        builder.append("\n\t方差: ").append(String.format(loc, "%.2f", this.variance));
        builder.append("\n\t标准差: ").append(String.format(loc, "%.2f", Math.sqrt(this.variance)));
        builder.append("\n\t持续时间: ").append(this.durationMs).append(" 毫秒");
        builder.append("\n\t分类: ").append(this.category);
        builder.append("\n\t统计事件: ").append(this.eventName != null ? this.eventName : "无").append("\n}");

        return builder.toString();
    }
}

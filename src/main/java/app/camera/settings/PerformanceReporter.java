/*
 * Keeps a short rolling history of measured performance samples in the "real_performance"
 * preferences and turns it into aggregate statistics and one-time analytics events. getInstance
 * hands out one cached reporter per name, category and app version code, and every preference key
 * the reporter uses is built from that combined prefix. collectStats merges a fresh SampleStats
 * into the stored history, newest first and at most ten entries, rewrites that history and the
 * timestamp, and keeps the aggregates in lastStats. saveStats and doReport read lastStats, so they
 * only have numbers after a successful collectStats. doReport then sets a reported flag, after
 * which it sends nothing more for that key.
 */
package app.camera.settings;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;

import logging.Logger2;
import app.prefs.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 存储性能的工具类
 */
public class PerformanceReporter {
    /** key前缀 */
    @NonNull
    private final String prefix;
    /** 时间戳的key */
    @NonNull
    private final String timestampKey;
    /** 是否已上报的key */
    @NonNull
    private final String reportedKey;
    /** 均值的key */
    @NonNull
    private final String averageKey;
    /** 上限均值的key */
    @NonNull
    private final String upperAverageKey;
    /** 上限填充率均值的key */
    @NonNull
    private final String upperFillRateKey;

    /** 当前基础事件名 */
    @NonNull
    private String baseName;
    /** 当前事件名 */
    @NonNull
    private String eventName;
    /** 当前分类 */
    @NonNull
    private final String category;
    /** 上一次统计的结果 */
    @Nullable
    @Size(5)
    private float[] lastStats;

    /**
     * All derived keys share the prefix, so data for different names, categories or version codes
     * is kept under separate preference entries.
     */
    private PerformanceReporter(@NonNull String baseName, @NonNull String category) {
        this.baseName = baseName;
        this.category = category;
        this.prefix = buildKey(baseName, category);
        this.timestampKey = prefix + "_timestamp";
        this.reportedKey = prefix + "_reported";
        this.averageKey = prefix + "_average";
        this.upperAverageKey = prefix + "_upperAverage";
        this.upperFillRateKey = prefix + "_upperFillRateAverage";
        this.eventName = this.baseName;
    }

    /**
     * Cache of reporters keyed by buildKey, so the cache key matches the prefix the reporter
     * stores under.
     */
    private static Map<String,PerformanceReporter> instances = new HashMap<>();
    /**
     * Within one process the same name and category return the same object. Lookup and creation
     * both run under the class lock, so concurrent callers cannot create two reporters for one
     * key.
     */
    public static PerformanceReporter getInstance(@NonNull String name, @NonNull String category) {
        synchronized (PerformanceReporter.class) {
            String key = buildKey(name, category);
            PerformanceReporter target = instances.get(key);
            if(target == null) {
                synchronized (PerformanceReporter.class) {
                    target = new PerformanceReporter(name, category);
                    instances.put(key, target);
                }
            }

            return target;
        }
    }

    private void savePerformance(@NonNull List<Float> dists,
                                 @NonNull List<Float> upperAverages,
                                 @NonNull List<Float> upperFillRates,
                                 @NonNull List<Long> counts) {
        int count = dists.size();
        if(count > 0 && count == upperAverages.size() && count == upperFillRates.size()) {
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < count; ++i) {
                float dist = dists.get(i);
                float upperAvg = upperAverages.get(i);
                float fillRate = upperFillRates.get(i);

                String distStr = String.format(Locale.US, "%.1f", dist);
                String upperAvgStr = String.format(Locale.US, "%.1f", upperAvg);
                String fillRateStr = String.format(Locale.US, "%.2f", fillRate);

                Logger2.debug("LocalFpsUtil", "## Distribution:" + i + ", avg: " + distStr + ", upperAvg: " + upperAvg + ", fillRateAvg: " + fillRate);
                long sampleCount = counts.get(i);
                String countStr = String.format(Locale.US, "%d", sampleCount);
                String entryStr = String.format(Locale.US, "%.1f", dist) + (upperAvg >= 0 ? ("<" + upperAvgStr) : "") + (fillRate >= 0 ? ("<" + fillRateStr) : "") + "@" + countStr;
                Logger2.debug("LocalFpsUtil", "## Saving performance, record: " + entryStr);
                // The comma goes before every entry except the first, so the string has no leading
                // or trailing separator for split(",") to trip on.
                if(i != 0) {
                    entryStr = "," + entryStr;
                }
                builder.append(entryStr);
            }

            Logger2.debug("LocalFpsUtil", "## Performance["+ prefix +"]: " + builder);
            SharedPreferences perfPrefs = prefs();
            perfPrefs.edit().putString(prefix, builder.toString()).apply();
        }
    }

    private void saveTimestamp(long time) {
        SharedPreferences perfPrefs = prefs();
        perfPrefs.edit().putLong(timestampKey, time).apply();
    }

    /**
     * Always resolves the "real_performance" file through the application context, so every
     * reporter shares one file and is told apart only by key.
     */
    private synchronized SharedPreferences prefs() {
        return PreferenceUtils.getPrefs(BaseApplication.getBaseApplication(), "real_performance");
    }

    /**
     * For example name "fps", category "preview" and version code 900 give "fps{preview}V900".
     * Because the version is part of the key, each app version starts with an empty history and an
     * unreported flag.
     */
    private static String buildKey(@NonNull String name, @NonNull String category) {
        return name + "{" + category + "}V" + AppConfig.getInstance().getVersionCode();
    }

    /**
     * Returns -1 until saveStats has stored a value for this key.
     */
    public float getAverage() {
        return prefs().getFloat(averageKey, -1);
    }

    public float getUpperFillRate() {
        return prefs().getFloat(upperFillRateKey, -1);
    }

    public boolean isReported() {
        return prefs().getBoolean(reportedKey, false);
    }

    /**
     * 上报事件
     *
     * @param provider 帮助生成事件参数
     */
    public void report(@Nullable ExtraInfoProvider provider) {
        // A non-null provider selects the automatic path. With null, the manual path can only send
        // lastStats.
        doReport(provider, provider != null);
    }

    /**
     * Sends at most one event per key, ever. The manual path needs lastStats or a provider to send
     * anything, and the automatic path sends only the provider's extras tagged EventType.AUTO.
     */
    public void doReport(@Nullable ExtraInfoProvider provider, boolean isAuto) {
        if(!isReported()) {
            if(!isAuto) {
                if(this.lastStats != null || provider != null) {
                    HashMap<String, String> params = new HashMap<>();
                    if(this.lastStats != null) {
                        // The first three lastStats values (average, upper average, fill rate) are
                        // sent as whole numbers.
                        params.put("均值", String.valueOf((int)this.lastStats[0]));
                        params.put("上限均值", String.valueOf((int)this.lastStats[1]));
                        params.put("上限达成率", String.valueOf((int)this.lastStats[2]));
                    }
                    if(provider != null) {
                        // Provider extras are added after the stats, so a provider key with the
                        // same name replaces the stat value.
                        params.putAll(provider.extras());
                    }
                    EventReporter.onEvent(eventName, params);
                }
            }
            else if(provider != null) {
                EventReporter.onEvent(eventName, provider.extras(), EventType.AUTO);
            }
            // The flag is written even when no event was sent. For example, a manual call made
            // before any collectStats and without a provider marks the key as reported with
            // nothing sent.
            SharedPreferences perfPrefs = prefs();
            perfPrefs.edit().putBoolean(reportedKey, true).apply();
        }
    }

    /**
     * Stores the first three aggregates from the last collectStats. It does nothing until
     * collectStats has succeeded at least once.
     */
    public void saveStats() {
        if(this.lastStats != null) {
            SharedPreferences perfPrefs = prefs();
            perfPrefs.edit().putFloat(averageKey, this.lastStats[0])
                    .putFloat(upperAverageKey, this.lastStats[1])
                    .putFloat(upperFillRateKey, this.lastStats[2])
                    .apply();
        }
    }

    /**
     * Returns {average, upper average, fill rate, distRate, sampleRate, passedTime}. The first
     * three are means over the current sample plus the stored history. distRate is the entry count
     * divided by distParts, sampleRate is the total sample count divided by baseSampleCount, and
     * passedTime is the milliseconds since the previous call (-1 on the first).
     */
    @Nullable
    @Size(5)
    public synchronized float[] collectStats(@NonNull SampleStats sampleStats, @IntRange(from=1, to=10) int distParts, @IntRange(from=1, to=Integer.MAX_VALUE)int baseSampleCount) {
        float[] result = null;
        List<Float> allDists = new ArrayList<>();
        List<Float> allVariance = new ArrayList<>();
        List<Float> upperAverages = new ArrayList<>();
        List<Float> upperVarianceSave = new ArrayList<>();
        List<Float> upperFillRates = new ArrayList<>();
        List<Long> sampleCounts = new ArrayList<>();
        try {
            SharedPreferences perfPrefs = prefs();
            String performancesStr = perfPrefs.getString(prefix, "");
            long totalSamples = 0;
            if(!TextUtils.isEmpty(performancesStr)) {
                // Parses the format written by savePerformance. Each comma entry is split at "@"
                // for the count and at "<" for the optional upper average and fill rate.
                String[] dists = performancesStr.split(",");
                Logger2.debug("LocalFpsUtil", "performancesStr: " + performancesStr);
                for(String item : dists) {
                    String[] parts = item.split("@");
                    String distStr = parts[0];
                    // An entry without "@" or with a non-numeric part throws here. The catch below
                    // then makes the whole call return null.
                    long count = Long.valueOf(parts[1]);
                    sampleCounts.add(count);
                    boolean hasUpper = distStr.contains("<");
                    Logger2.debug("LocalFpsUtil", "## Split performance dist: " + distStr);
                    if(hasUpper) {
                        String[] distPieces = distStr.split("<");
                        Logger2.debug("LocalFpsUtil", "## Split performance index: " + distPieces[0] + ", " + distPieces[1]);
                        float dist = Float.valueOf(distPieces[0]);
                        float upperAvg = Float.valueOf(distPieces[1]);
                        allDists.add(dist);
                        upperAverages.add(upperAvg);
                        // allVariance collects only real upper averages, and upperVarianceSave
                        // only real fill rates, so the -1 placeholders kept in the parallel lists
                        // never enter the means.
                        allVariance.add(upperAvg);
                        float fillRate = -1.0F;
                        if(distPieces.length == 3) { // 有记录上限填充率
                            fillRate = Float.valueOf(distPieces[2]);
                            upperVarianceSave.add(fillRate);
                        }
                        upperFillRates.add(fillRate);
                        Logger2.debug("LocalFpsUtil", "add performance dist, avg: " + dist + ", upper avg: " + upperAvg + ", fill rate: " + fillRate + ", sample count: " + count);
                    }
                    else  {
                        float dist = Float.valueOf(distStr);
                        allDists.add(dist);
                        upperAverages.add(-1.0F);
                        upperFillRates.add(-1.0F);
                        Logger2.debug("LocalFpsUtil", "add performance dist, avg: " + dist + ", upper avg: -1.0, fill rate: -1.0, sample count: " + count);
                    }

                    totalSamples += count;

                    // Stops after nine stored entries. With the current sample prepended, at most
                    // ten are saved, and older ones are dropped on the write below. totalSamples
                    // counts only the entries read so far.
                    if(allDists.size() == 9) {
                        break;
                    }
                }
            }

            // The current sample goes to index 0, so the history stays newest first. Every
            // parallel list gets a value or a -1 placeholder to keep the indexes aligned.
            allDists.add(0, sampleStats.mean);
            if(sampleStats.upperAverage != null) {
                upperAverages.add(0, sampleStats.upperAverage);
                allVariance.add(0, sampleStats.upperAverage);
            }
            else {
                upperAverages.add(0, -1.0F);
            }
            if(sampleStats.fillRate != null) {
                upperFillRates.add(0, sampleStats.fillRate);
                upperVarianceSave.add(0, sampleStats.fillRate);
            }
            else {
                upperFillRates.add(0, -1.0F);
            }
            sampleCounts.add(0, sampleStats.sampleCount);
            totalSamples += sampleStats.sampleCount;
            // For example four entries with distParts 10 give 0.4, and 1200 total samples with
            // baseSampleCount 3000 give a sampleRate of 0.4.
            float distRate = allDists.size() * 1.0F / distParts;
            float sampleRate = totalSamples * 1.0F / baseSampleCount;
            float[] stats = SampleStats.computeStats(allDists);
            // allDists always holds the current sample, so this average exists. The upper lists
            // can be empty, and then their result is -1.
            float average = stats != null ? stats[0] : 0;
            stats = SampleStats.computeStats(allVariance);
            float upperAverage = stats != null ? stats[0] : -1.0F;
            stats = SampleStats.computeStats(upperVarianceSave);
            float upperFillRate = stats != null ? stats[0] : -1.0F;

            long pastTime = perfPrefs.getLong(timestampKey, -1);
            long nowTime = System.currentTimeMillis();
            // Uses the absolute difference, so a clock set backwards still gives a positive gap.
            float passedTime = pastTime != -1 ? (float)Math.abs(nowTime - pastTime) : -1.0F;

            // History and timestamp are written before the result is built, so the next call
            // already sees this sample.
            savePerformance(allDists, upperAverages, upperFillRates, sampleCounts);
            saveTimestamp(nowTime);

            result = new float[] { average, upperAverage, upperFillRate, distRate, sampleRate, passedTime };
        }
        catch (Throwable t) {
            // Any failure returns null without touching lastStats, so saveStats and doReport keep
            // using the previous result.
            Logger2.error(t);
            return null;
        }

        lastStats = result;

        return result;
    }


    /**
     * Supplies extra event parameters that doReport merges into what it sends.
     */
    public interface ExtraInfoProvider {
        /** 获取额外的事件参数 */
        @NonNull
        HashMap<String, String>  extras();
    }
}

/*
 * Summarizes camera preview frame-rate samples, decides whether the preview scale setting should
 * step down, and saves and reports the results. adjustPreviewQuality reads the current quality,
 * scale, ratio and facing settings, gets a PerformanceReporter keyed by those values through
 * buildPerformanceKey, and asks it to condense the samples into a stats array. High quality is
 * judged against a baseline read from the non-high key at scale 1.0; non-high quality against a
 * fixed 15 fps. Once a verdict is reached, the stats are saved and reported, and a scale setting
 * may be stepped down.
 */
package app.perf;

import android.widget.Toast;

import androidx.annotation.NonNull;

import app.camera.settings.CameraFeatures;
import app.camera.settings.CameraSettings;
import app.camera.settings.PerformanceReporter;
import app.camera.settings.SampleStats;

import com.renvozo.mtxx.global.config.AppConfig;

import java.util.HashMap;
import java.util.Locale;

import logging.Logger2;
import toast.ToastUtil;

public class CameraPerformance {
    public static class LocalFpsUtil {
        /**
         * All work runs inside a catch of Throwable, so any failure is only logged and never
         * reaches the caller.
         */
        public static void adjustPreviewQuality(@NonNull SampleStats<Integer> fpsCollected) {
            try {
                // flashModeSetting equal to 1 selects the high branch and the reviewScaleHigh
                // setting; any other value uses reviewScaleNonHigh.
                final boolean useHighPreview = CameraSettings.flashModeSetting.getInt() == 1;
                final float reviewScale = useHighPreview ? CameraSettings.reviewScaleHigh.getFloat()
                        : CameraSettings.reviewScaleNonHigh.getFloat();
                final float ratio = CameraSettings.ratioConfig.getFloat();
                // shutterModeSetting equal to 1 is treated as the front camera for the key and the
                // report.
                final boolean useFrontCamera = CameraSettings.shutterModeSetting.getInt() == 1;

                Logger2.debug("LocalFpsUtil", "## Record fps and adjust for high preview quality? " + useHighPreview
                        + ", scale: " + reviewScale
                        + ", ratio: " + ratio
                        + " face front? " + useFrontCamera);

                // Skip records that are too short
                if (fpsCollected.durationMs < 3000L) {
                    return;
                }

                // Read once; it only gates the diagnostic toasts below.
                boolean isUnlimit = AppConfig.isNotRestricted();

                // Stays false when a drop is seen but the sufficiency test fails, or on an early
                // return; in those cases nothing is saved or reported.
                boolean statsReport = false;
                float[] stats;
                PerformanceReporter perf;
                if (useHighPreview) {
                    // High picture quality enabled
                    perf = buildPerformanceKey(true, reviewScale, ratio, useFrontCamera);
                    // The array is read as [0] output fps, [1] input fps and [2] upper fill rate
                    // (the report's labels), with [3] to [5] used only in the sufficiency test.
                    stats = perf.collectStats(fpsCollected,
                            2,
                            15);
                    // A null summary means the samples could not be analyzed, so nothing is saved
                    // or reported.
                    if (stats == null) {
                        Logger2.error("LocalFpsUtil", "## High preview quality, encounter error during analyze fps data");
                        return;
                    }
                    // Non-high picture quality
                    final PerformanceReporter perfNonHigh = buildPerformanceKey(false, 1.0f, ratio, useFrontCamera);
                    // Device stand fps
                    float pave = perfNonHigh.getAverage();
                    // !(x > 0) also catches NaN, so a missing or invalid baseline falls back to 15
                    // fps.
                    if (!(pave > 0)) {
                        pave = 15.0f;
                    }
                    // Device upper fill rate cap
                    float upperFillRate = perfNonHigh.getUpperFillRate();
                    // Same NaN-safe fallback, here to a 0.6 fill-rate cap.
                    if (!(upperFillRate > 0)) {
                        upperFillRate = 0.6f;
                    }
                    // The tolerated drop, 60% of pave below zero
                    float tolerantDownRange = -1;
                    // pave is always positive after the fallback, so the -1 never survives; a pave
                    // of 20 gives a tolerance of -12.
                    if (pave > 0) {
                        tolerantDownRange = -0.6f * pave;
                    }
                    Logger2.debug("LocalFpsUtil", "## Device stand fps: " + pave
                            + ", upper fill rate: " + upperFillRate
                            + ", down tolerance: " + tolerantDownRange
                            + ", current fill rate: " + stats[2]
                            + ", current fill rate down: " + (stats[2] - upperFillRate));
                    boolean fillRateDown;
                    // A cap of exactly 0.6, whether fallback or stored, switches to an absolute
                    // test: a current fill rate of 0.55 counts as a drop, 0.65 does not.
                    if (upperFillRate == 0.6f) {
                        fillRateDown = stats[2] <= 0.6f;
                    } else {
                        fillRateDown = (stats[2] - upperFillRate) < tolerantDownRange;
                    }
                    if (fillRateDown) {
                        // Enough distribution and samples to change the config
                        boolean enoughStats = stats[3] >= 1 && stats[4] >= 1 && stats[5] >= 3.6e6f;
                        // Acting needs stats[3] and stats[4] of at least 1 and stats[5] of at
                        // least 3.6e6.
                        if (enoughStats) {
                            // The gap to the baseline, truncated toward zero: pave 20 and an
                            // output of 13.7 give a step of 6.
                            final int stepDown = (int) (pave - stats[0]);
                            // Whether or not stepZoomByLevel reports a change, statsReport ends up
                            // true in this branch.
                            if (CameraSettings.reviewScaleHigh.stepZoomByLevel(stepDown)) {
                                statsReport = true;
                                if (isUnlimit) {
                                    final float result = CameraSettings.reviewScaleHigh.getFloat();
                                    ToastUtil.showToastWithDuration(String.format(Locale.US, "高清画质，帧率表现不佳，"
                                            + " 分布数或者样本数足够认定需要改变配置，尝试压缩画质: %f", result), Toast.LENGTH_LONG);
                                }
                            } else {
                                // The toast shows only for unrestricted builds when
                                // initiativeChooseHighV8100 is false; statsReport is set on both
                                // paths.
                                if (!CameraSettings.initiativeChooseHighV8100.getBoolean() && isUnlimit) {
                                    ToastUtil.showToastWithDuration(String.format(Locale.US, "高清画质，帧率表现不佳，"
                                            + " 分布数或者样本数足够认定需要改变配置，当前缩放比: %f，下次切为默认画质", reviewScale), Toast.LENGTH_LONG);
                                    statsReport = true;
                                } else {
                                    statsReport = true;
                                }
                            }
                        } else {
                            if (isUnlimit) {
                                ToastUtil.showToastWithDuration("高清画质，帧率表现不佳，当前配置分布数或者样本数不足，"
                                        + " 暂不改变配置，继续记录", Toast.LENGTH_LONG);
                            }
                        }
                    } else {
                        // No drop detected: the samples are still saved and reported.
                        statsReport = true;
                    }
                } else {
                    // Non-high quality is keyed by its own current scale and judged against a
                    // fixed 15 fps instead of a stored baseline.
                    perf = buildPerformanceKey(false, reviewScale, ratio, useFrontCamera);
                    stats = perf.collectStats(fpsCollected,
                            2,
                            15);
                    if (stats == null) {
                        Logger2.error("LocalFpsUtil", "## Non-High preview quality, encounter error during analyze fps data");
                        return;
                    }
                    if (stats[0] < 15) {
                        // Enough distribution and samples to change the config
                        boolean enoughStats = stats[3] >= 1 && stats[4] >= 1 && stats[5] >= 3.6e6f;
                        if (enoughStats) {
                            // Set before stepping, so the data is saved whether or not the scale
                            // changes.
                            statsReport = true;
                            // An output of 11.4 fps gives (int) 3.6, a step of 3.
                            final int stepDown = (int) (15 - stats[0]);
                            if (CameraSettings.reviewScaleNonHigh.stepZoomByLevel(stepDown)) {
                                if (isUnlimit) {
                                    final float result = CameraSettings.reviewScaleNonHigh.getFloat();
                                    ToastUtil.showToastWithDuration(String.format(Locale.US, "非高清画质，帧率<22，"
                                            + " 分布数或者样本数足够，建议尝试压缩画质: %f", result), Toast.LENGTH_LONG);
                                }
                            }
                        } else {
                            if (isUnlimit) {
                                ToastUtil.showToastWithDuration("非高清画质，帧率<22，分布数或者样本数不足，"
                                        + " 暂不改变策略", Toast.LENGTH_LONG);
                            }
                        }
                    } else {
                        statsReport = true;
                    }
                }
                if (statsReport) {
                    // Save performance data
                    perf.saveStats();
                    // Report the collected stats
                    final float[] finalStats = stats;
                    final boolean finalUseHighPreview = useHighPreview;
                    final boolean finalUseFrontCamera = useFrontCamera;
                    // The parameters are passed as a lambda, so buildReportParams runs only when
                    // report invokes it.
                    perf.report(() -> buildReportParams(finalUseHighPreview, finalUseFrontCamera, ratio, reviewScale, finalStats));
                    // Mark pre-v8050 performance as collected
                    if (!finalUseHighPreview && reviewScale == 1.0f) {
                        Logger2.debug("LocalFpsUtil", "## mark pre v8050 perf collected");
                        CameraSettings.preV8050PerfCollected.set(Boolean.TRUE);
                    }
                }
            } catch (Throwable t) {
                // Catches everything, including Errors, and only logs it.
                Logger2.logThrowable(t);
            }
        }

        /**
         * Frame rates are formatted with one decimal and the fill rate with two, in Locale.US so
         * the decimal separator is always a dot; stats must hold at least three entries.
         */
        private static HashMap buildReportParams(boolean useHighPreview, boolean useFrontCamera, float ratio, float reviewScale, float[] stats) {
            final HashMap<String, String> map = new HashMap<>();
            map.put("预览画质", useHighPreview ? "高清" : "非高清");
            map.put("摄像头方向", useFrontCamera ? "前置" : "后置");
            map.put("预览比例", CameraFeatures.PhotoRatioPref.ratioToText(ratio));
            map.put("预览缩放", String.valueOf(reviewScale));
            map.put("输出帧率", String.format(Locale.US,"%.1f", stats[0]));
            map.put("输入帧率", String.format(Locale.US,"%.1f", stats[1]));
            map.put("上限填充率", String.format(Locale.US,"%.2f", stats[2]));
            // The selection-method entry reads the flag that belongs to the active quality.
            if (useHighPreview) {
                map.put("画质选定方式", CameraSettings.initiativeChooseHighV8100.getBoolean() ? "用户选择" : "自动选择");
            } else {
                map.put("画质选定方式", CameraSettings.initiativeChooseNonHigh.getBoolean() ? "用户选择" : "自动选择");
            }
            return map;
        }
    }

    /**
     * High quality, scale 1.0 and the back camera give "resolution:high,scale:1.0,ratio:" plus the
     * ratio text plus ",facing:back" under "camera_performance"; any change in these four values
     * selects separate stored stats.
     */
    @NonNull
    public static PerformanceReporter buildPerformanceKey(boolean enableHighPreview, float reviewScale, float ratio, boolean useFrontCamera) {
        return PerformanceReporter.getInstance("camera_performance", (enableHighPreview ? "resolution:high"
                : "resolution:non-high") + ",scale:"
                + reviewScale
                + ",ratio:"
                + CameraFeatures.PhotoRatioPref.ratioToText(ratio)
                + ",facing:"
                + (useFrontCamera ? "front" : "back"));
    }
}

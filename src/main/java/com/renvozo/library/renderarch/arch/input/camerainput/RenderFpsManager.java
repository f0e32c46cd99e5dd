/*
 * Measures input and output render frame rates through two FpsSamplers and delivers each sample to
 * registered FpsListeners on the main thread. The builder supplies optional input and output
 * listeners, a logging flag that adds listeners which log each sample, the fps mode and whether
 * per-stage timing analysis is on. A sampler callback is created only once its list has a
 * listener, and the sampler is rebound whenever a listener is added. Output samples carry the
 * analysis map fed in through reportOutputAnalysis; input samples never pass one on.
 */
package com.renvozo.library.renderarch.arch.input.camerainput;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.renderarch.arch.data.TimeConsumingCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 底层渲染FPS统计，支持统计渲染帧率
 */

public class RenderFpsManager {
    /**
     * Created once, only after the first input listener exists; until then bindInputCallback hands
     * null to the sampler.
     */
    private FpsSampler.SampleListener inputCallback;
    private FpsSampler.SampleListener outputCallback;
    private FpsSampler inputSampler;
    private FpsSampler outputSampler;
    /**
     * Bound to the main looper so every listener call runs on the main thread, as the MainThread
     * annotations on FpsListener require.
     */
    @NonNull
    private final Handler mainHandler;
    /**
     * Plain lists, read on the main thread by posted runnables; adding the same listener twice
     * leaves a single entry.
     */
    private final List<FpsListener> inputListeners = new ArrayList<>();
    private final List<FpsListener> outputListeners = new ArrayList<>();
    private int fpsMode;
    private boolean analysisEnabled;

    /**
     * Listeners are added before setupSamplers, while no sampler exists yet. Their bind calls only
     * build the callbacks, and setupSamplers later hands those callbacks to the new samplers.
     */
    private RenderFpsManager(FpsManagerBuilder builder) {
        mainHandler = new Handler(Looper.getMainLooper());
        fpsMode = builder.fpsMode;
        analysisEnabled = builder.analysisEnabled;

        if (builder.inputListener != null) {
            addInputListener(builder.inputListener);
        }
        if (builder.outputListener != null) {
            addOutputListener(builder.outputListener);
        }

        // The output logging listener also logs any analysis map it receives.
        if (builder.logFpsEnabled) {
            addInputListener(new FpsListener() {
                @Override
                public void onFpsUpdated(long fps, @Nullable Map<String, FpsSampler.AnalysisEntity> analysisEntityMap) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.error("MTRenderFpsManager", "input updateFps:" + fps + " currTime:" + System.currentTimeMillis());
                    }
                }
            });
            addOutputListener(new FpsListener() {
                @Override
                public void onFpsUpdated(long fps, @Nullable Map<String, FpsSampler.AnalysisEntity> analysisEntityMap) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.error("MTRenderFpsManager", "outFps updateFps:" + fps + " currTime:" + System.currentTimeMillis());
                    }
                    if (analysisEntityMap != null && CameraLog.isEnabled()) {
                        CameraLog.error("MTRenderFpsManager", "outFps analysis:" + analysisEntityMap);
                    }
                }
            });
        }

        setupSamplers();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void prepare() {
    }

    /**
     * 统计输出帧率各流程耗时
     */
    public void reportOutputAnalysis(Map<String, FpsSampler.AnalysisEntity> analysisEntityMap) {
        // Null maps are ignored; the sampler receives the output listener count along with the
        // map.
        if (analysisEntityMap != null) {
            outputSampler.analyze(
                    outputListeners.size(),
                    analysisEntityMap
            );
        }
    }

    /**
     * 手动重置输出渲染帧率统计相关工具
     */
    public void resetOutputSampler() {
        outputSampler.flush();
    }


    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setOutputCounters(Map<String, Long> countersMap) {
        outputSampler.updateCounters(countersMap);
    }

    /**
     * Both samplers are created before binding, so callbacks built in the constructor reach them.
     * Analysis is switched on or off for both from the builder flag.
     */
    private void setupSamplers() {
        outputSampler = new FpsSampler("OutputFps");
        inputSampler = new FpsSampler("InputFps");

        bindOutputCallback();
        bindInputCallback();

        outputSampler.setAnalysisEnabled(analysisEnabled);
        inputSampler.setAnalysisEnabled(analysisEnabled);
    }

    private void bindInputCallback() {
        // Built at most once, and only when a listener exists; otherwise the sampler receives
        // null. The posted runnable reads the list when it runs, so listeners added later are
        // included.
        if (null == inputCallback && inputListeners.size() > 0) {
            inputCallback = new FpsSampler.SampleListener() {
                @Override
                public void onSample(final long fps, Map<String, FpsSampler.AnalysisEntity> analysisEntityMap) {

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < inputListeners.size(); i++) {
                                FpsListener listener = inputListeners.get(i);
                                if (listener != null) {
                                    // Input listeners get a null analysis map even when the
                                    // sampler supplied one.
                                    listener.onFpsUpdated(fps, null);
                                }
                            }
                        }
                    });

                }
            };
        }

        if (inputSampler != null) {
            inputSampler.setSampleListener(inputCallback);
        }
    }

    private void bindOutputCallback() {
        // Same lazy binding as the input side, except that the sampled analysis map is forwarded
        // to the listeners.
        if (null == outputCallback && outputListeners.size() > 0) {
            outputCallback = new FpsSampler.SampleListener() {
                @Override
                public void onSample(final long fps, final Map<String, FpsSampler.AnalysisEntity> analysisEntityMap) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < outputListeners.size(); i++) {
                                FpsListener listener = outputListeners.get(i);
                                if (listener != null) {
                                    listener.onFpsUpdated(fps, analysisEntityMap);
                                }
                            }
                        }
                    });

                }
            };
        }
        if (outputSampler != null) {
            outputSampler.setSampleListener(outputCallback);
        }
    }

    /**
     * 自动重置输入渲染帧率统计相关工具
     */
    void resetInputSampler() {
        // Passes a null counter map, while setOutputCounters forwards a real one.
        inputSampler.updateCounters(null);
    }

    /**
     * Adding a listener that is already present leaves the list unchanged but still rebinds.
     * Because the callback is built only once, this just sets the same callback again.
     */
    void addInputListener(FpsListener fpsListener) {
        if (!inputListeners.contains(fpsListener)) {
            inputListeners.add(fpsListener);
        }
        bindInputCallback();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void addOutputListener(FpsListener fpsListener) {
        if (!outputListeners.contains(fpsListener)) {
            outputListeners.add(fpsListener);
        }
        bindOutputCallback();
    }

    /**
     * 手动flush inputFps的更新
     */
    void flushInputSampler() {
        inputSampler.flush();
    }

    /**
     * 返回当前渲染帧率模式
     */
    int getFpsMode() {
        return fpsMode;
    }

    public static final class FpsManagerBuilder {
        private FpsListener inputListener;
        private FpsListener outputListener;

        private boolean logFpsEnabled = false;

        boolean analysisEnabled = false;
        private int fpsMode = -1;

        /**
         * 标记是否开启FPS统计各帧耗时log
         *
         * @param enabled true代表是，false代表不是
         */
        public FpsManagerBuilder setAnalysisEnabled(boolean enabled) {
            analysisEnabled = enabled;
            // Also sets a static flag on TimeConsumingCollector, so it takes effect class-wide as
            // soon as this setter is called, even if build never runs.
            TimeConsumingCollector.analysisEnabled = enabled;
            return this;
        }

        public RenderFpsManager build() {

            return new RenderFpsManager(this);
        }
    }

    @MainThread
    public interface FpsListener {
        @MainThread
        void onFpsUpdated(long fps, @Nullable Map<String, FpsSampler.AnalysisEntity> analysisEntityMap);
    }
}

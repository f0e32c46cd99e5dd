/*
 * Listens to camera lifecycle, state, event, data, bind and session callbacks, turns a handful of
 * them into statistics work and ignores the rest. Some callbacks forward to the injected
 * StatisticsManager. Focus and preview-size changes restart FPS sampling and preview stop ends it,
 * all through an AnalysisDispatcher. onNodesServerAvailable stores the node server, and a later
 * onCameraBound searches it for a CameraRenderManager, so the server must arrive before binding
 * for FPS sampling to be wired. FPS updates then flow into the dispatcher with the extra
 * parameters and the dirty flag, and ready analysis flows back to the render manager's
 * RenderFpsManager.
 */
package statistics;

import analysis.AnalysisDispatcher;
import analysis.FpsAnalyzer;

import callback.CameraStateCallback;

import app.camera.listener.CameraBindListener;
import app.camera.listener.CameraDataListener;
import app.camera.listener.CameraEventListener;
import app.camera.listener.CameraLifecycleCallback;
import app.camera.listener.CameraSessionLifecycle;

import app.player.base.NodesServer;

import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import camera.statistics.QuitCameraEvent;
import camera.statistics.StatisticsManager;

import com.renvozo.library.camera.CameraSettings;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraRenderManager;
import com.renvozo.library.renderarch.arch.input.camerainput.FpsSampler;
import com.renvozo.library.renderarch.arch.input.camerainput.RenderFpsManager;

import account.api.StatisticsReporter;

import stats.store.StatisticsStoreUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 相机统计组件
 */
public class CameraStatistics implements CameraLifecycleCallback, CameraStateCallback, CameraEventListener,
        CameraDataListener, CameraBindListener, CameraSessionLifecycle {

    /**
     * Reporter shared with the platform: the injected one, or the Teemo singleton when the
     * platform had none. It also serves the camera's own statistics callback.
     */
    private final BaseStatistics statistics;
    //是否使能统计
    private boolean enabled = true;
    //是否产生脏数据
    private boolean dirty = false;
    //额外统计信息，如滤镜id
    private final Map<String, String> extraParams = new HashMap<>(2);
    //创建时所在线程的 Handler
    private final Handler handler = new Handler();
    //内部使用的分发器
    private final AnalysisDispatcher analyzer;
    //内部的统计结构体
    private StatisticsManager platform;
    //渲染输入管理器
    private CameraRenderManager fpsInput;
    //相机链聚合对象
    private NodesServer cameraSession;
    //FPS 管理器使用的分析器回调
    private AnalysisDispatcher.AnalysisCallback analysisListener = new AnalysisDispatcher.AnalysisCallback() {

        /**
         * 将分析数据交给输出帧率管理器
         * @param analysisMap 需要上报的数据图
         */
        @Override
        public void onAnalysisReady(Map<String, FpsSampler.AnalysisEntity> analysisMap) {
            // fpsInput stays null until onCameraBound finds a CameraRenderManager, so analysis
            // that arrives earlier, or without a render FPS manager, is dropped.
            if (fpsInput != null) {
                RenderFpsManager nodesFpsManager = fpsInput.getRenderFpsManager();
                if (nodesFpsManager != null) {
                    //同时将分析数据上报
                    nodesFpsManager.reportOutputAnalysis(analysisMap);
                }
            }
        }
    };

    /**
     * 通过构造器来触发构造过程。
     *
     * @param builder 传入一个构造器
     */
    public CameraStatistics(Builder builder) {
        // builder.platform must have been set, since it is dereferenced here. When it carries no
        // reporter, the Teemo singleton is installed into it so the platform and this object
        // report through the same instance.
        enabled = builder.enabled;
        if (builder.platform.getReporter() == null) {
            statistics = TeemoStatistics.getInstance();
            builder.platform.setReporter(statistics);
        } else {
            statistics = builder.platform.getReporter();
        }
        platform = builder.platform;
        // The dispatcher receives the analysis callback above, the reporter and whatever analyzer
        // the Builder holds, and starts with the same enabled flag.
        analyzer = new AnalysisDispatcher(analysisListener, statistics, builder.analyzer);
        analyzer.setEnabled(enabled);
        // Quitting the camera through the platform's quit event is forwarded to the dispatcher;
        // onCameraSuspended removes this callback again.
        platform.getQuitCameraEvent().setQuitCallback(new QuitCameraEvent.QuitCallback() {
            @Override
            public void onQuit() {
                analyzer.onQuitCamera();
            }
        });
    }

    @Override
    public void onPreviewStopped() {
        analyzer.stopSampling();
    }

    /**
     * 设置额外需要统计的参数，如当前的滤镜 ID 等信息
     *
     * @param key   需要统计的键
     * @param value 需要统计的值
     */
    public void putExtra(String key, @NonNull String value) {
        // Overwrites silently without setting dirty, unlike putExtraIfChanged.
        extraParams.put(key, value);
    }

    /**
     * 设置额外需要统计的参数，如当前的滤镜 ID 等信息
     * 存在判断，只有当内部值和新值不相等的时候，才会变化
     * 并且更新内部脏布尔值
     *
     * @param key   需要统计的键
     * @param value 需要统计的值
     */
    public void putExtraIfChanged(String key, @NonNull String value) {
        String old = extraParams.get(key);
        // Marks dirty only for a new key or a different value; putting the same value again leaves
        // the flag as it was. The flag is cleared once the dispatcher accepts a sample carrying
        // it.
        if (!extraParams.containsKey(key) || !value.equals(old)) {
            extraParams.put(key, value);
            this.dirty = true;
        }
    }

    @Override
    public void onCameraInfoAvailable(MTCamera camera, MTCamera.CameraConfig cameraConfig) {
        //不做处理
    }

    @Override
    public void onSurfaceDestroyed() {
        //不做操作
    }

    @Override
    public void onPreviewPause() {
        // Preview pause is reported to the platform as onDispatchFirstFrame.
        platform.onDispatchFirstFrame();
    }

    @Override
    public void onCameraReady() {
        platform.onStopEgl();
    }

    @Override
    public void onCameraFailed() {
        //不做操作
    }

    @Override
    public void onFocusStart() {
        // Focus start restarts FPS sampling in the dispatcher; the preview-size change below does
        // the same.
        analyzer.restartSampling();
    }

    @Override
    public void onFocusEnd() {
        //不做任何行为
    }

    @Override
    public void onPreviewSizeSet(MTCamera.CameraConfig cameraConfig) {
        //不做处理
    }

    /**
     * 比例变化时重新开始采样
     * @param previousRatio 设置分辨率前的长宽比例
     * @param currentRatio 设置分辨率后的长宽比例
     */
    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.AspectRatio previousRatio, @NonNull MTCamera.AspectRatio currentRatio) {
        analyzer.restartSampling();
    }

    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.AspectRatio aspectRatio) {
        //不做处理
    }

    @Override
    public boolean isVideoRecording() {
        // Always reports that no video is recording.
        return false;
    }

    @Override
    public void onTakePictureStart() {
        //不做处理
    }

    @Override
    public void onTakePictureEnd() {
        //不需要其他动作
    }

    @Override
    public void onPictureSaved(String path) {
        //不需要做操作
    }

    @Override
    public void onPreviewStop() {
        platform.onScreenOutputReceiver();
    }

    @Override
    public void onPreviewStarted() {
        //不做任何操作
    }

    @Override
    public void onCameraReset(CameraSettings cameraSettings) {
        //不做操作
    }

    @Override
    public void onCameraInitialized(CameraSettings cameraSettings) {
        //不做操作
    }

    @Override
    public void onCameraCreated(CameraSettings cameraSettings, Bundle bundle) {
        // Only the application context is handed to the store utility, not the context held by the
        // settings.
        StatisticsStoreUtil.setApplicationContext(cameraSettings.getContext().getApplicationContext());
    }

    @Override
    public void onCameraPaused(CameraSettings cameraSettings) {
        //不做操作
    }

    @Override
    public void onCameraResumed(CameraSettings cameraSettings) {
        //不做操作
    }

    @Override
    public void onCameraSuspended(CameraSettings cameraSettings) {
        // Drops the node server and unregisters the quit callback set in the constructor. fpsInput
        // is kept, so a later bind without a new server reuses it.
        cameraSession = null;
        platform.getQuitCameraEvent().setQuitCallback(null);
    }

    @Override
    public void onCameraRecovered(CameraSettings cameraSettings, Bundle bundle) {
        //不做操作
    }


    @Override
    public void onMessage(String message) {
        //不做操作
    }

    @Override
    public void onFirstFrame() {
        // First frame is reported to the platform as onCameraStopPreview.
        platform.onCameraStopPreview();
    }

    @Override
    public void onFrameDrawn() {
        platform.onStopRenderPartner();
    }

    @Override
    public void onAudioDataReceived(byte[] data, int offset, int length) {
        //不做操作
    }

    @Override
    public void onCameraBound(@Nullable MTCamera camera) {
        // Routes the camera's own statistics straight to the shared reporter, bypassing the
        // dispatcher.
        if (camera != null) {
            camera.setStatisticsCallback(new StatisticsReporter.Callback() {
                @Override
                public void onReportMap(String eventName, Map<String, String> params) {
                    statistics.reportMap(eventName, params);
                }

                @Override
                public void onReportValue(String eventName, String key, String value) {
                    statistics.reportValue(eventName, key, value);
                }
            });
        }
        if (cameraSession != null) {
            // Scans every listener node. When several are CameraRenderManager the last one wins,
            // and when none is, fpsInput keeps any earlier value.
            int size = cameraSession.getListenerNodes().size();
            for (int i = 0; i < size; i++) {
                if (cameraSession.getListenerNodes().get(i) instanceof CameraRenderManager) {
                    fpsInput = (CameraRenderManager) cameraSession.getListenerNodes().get(i);
                }
            }

        }
        // The FPS listener is installed only when a render manager is known, statistics are
        // enabled and the dispatcher reports itself active.
        if (fpsInput != null && enabled && analyzer.isActive()) {
            //启用 FPS 统计以及相关的统计
            fpsInput.setFpsListener(new RenderFpsManager.FpsListener() {
                @Override
                public void onFpsUpdated(long fps, @Nullable Map<String, FpsSampler.AnalysisEntity> fpsMap) {
                    // dirty goes to the dispatcher with the current extras and is reset only when
                    // onFpsSampled returns true, so a change made by putExtraIfChanged stays
                    // pending until a sample takes it.
                    if (analyzer.onFpsSampled(fps, fpsMap, extraParams, dirty)) {
                        dirty = false;
                    }
                }
            });
        }

    }

    /**
     * 持有相机链聚合对象。
     * @param cameraSession 相机链聚合对象
     */
    @Override
    public void onNodesServerAvailable(NodesServer cameraSession) {
        this.cameraSession = cameraSession;
    }

    @Override
    public void onFaceDetected() {
        //不做操作
    }

    /**
     * Collects the platform and the enabled flag; platform must be set before build, because the
     * constructor reads its reporter.
     */
    public static class Builder {
        //平台，默认为不注入
        StatisticsManager platform;
        //分析器，默认为不注入
        FpsAnalyzer analyzer;
        //是否使能统计，默认开启
        boolean enabled = true;

        /**
         * 构造器
         */
        public Builder() {

        }

        /**
         * 进行统计系统的构造
         *
         * @return 统计系统对象
         */
        public CameraStatistics build() {
            return new CameraStatistics(this);
        }


        /**
         * 设置数据收集系统的集成到环境平台
         *
         * @param platform 环境平台
         * @return Builder 对象
         */
        public Builder setPlatform(StatisticsManager platform) {
            this.platform = platform;
            return this;
        }

        /**
         * 设置是否使能相机上下文数据收集系统
         *
         * @param enable 是否需要相机上下文数据收集
         * @return Builder 对象
         */
        public Builder setEnabled(boolean enable) {
            this.enabled = enable;
            return this;
        }

    }

}

/*
 * Drives one ad position's CPM load across a list of DSP configurations and routes the outcome to
 * a renderer and a listener. The static factories validate the input, turn the priority list into
 * ConfigArgs through CpmHelper, and assemble the agent with Builder. Builder wires a
 * DspScheduleInfo, a NetworkDispatcher that is handed the agent, and either a real or a null
 * render dispatcher. loadCpm marks the agent running and starts the first round. Results then
 * arrive through dispatchNetSuccess or dispatchNetFailed, which update the state, keep the winning
 * schedule and notify the renderer and listener. setDspRender can attach a renderer later and
 * replays the stored outcome to it.
 */
package com.renvozo.business.ads.core.cpm;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdIdxBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.cpm.config.ConfigArgs;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.cpm.config.Constants;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;
import com.renvozo.business.ads.core.dsp.adconfig.LanvaLinNode;

import ads.config.AdNetworkLists;
import app.cpm.dispatch.NetworkDispatcher;
import app.cpm.dispatch.NullRenderDispatcher;
import app.cpm.dispatch.RenderDispatch;
import app.cpm.dispatch.RenderDispatcher;
import app.cpm.CpmHelper;
import common.NetUtils;
import utils.CollectionUtils;
import logging.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * 预加载 Cpm 代理者
 * 该类负责管理广告位的加载及渲染
 * 分为同步加载和异步预加载
 */
@MainThread
public final class CpmAgent {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * 配置数据
     */
    private              ConfigInfo          configInfo;

    /**
     * May be null; every notify path checks it before calling. destroy sets it back to null.
     */
    private              ICpmListener        listener;

    /**
     * 调度 - 数据，渲染
     */
    private              DspScheduleInfo     scheduleInfo;

    /**
     * 成功的调度
     */
    private              DspScheduleInfo.DspSchedule successSchedule;

    /**
     * 网络请求分发者
     */
    private NetworkDispatcher cpmLoader;

    /**
     * 渲染分发者
     */
    private RenderDispatch renderer;
    /**
     * 请求开始时间
     */
    private static volatile long  loadStartTime;
    /**
     * 请求结束时间
     */
    private static volatile long  loadEndTime;

    // 状态值为 Constants.CPM_AGENT_STATE 的下标
    private volatile int agentState = 0;

    /**
     * When DEBUG is on, both the old and the new state index Constants.CPM_AGENT_STATE, so
     * newState must be a valid index into that array. The codes used in this class are: 0 initial,
     * 1 running, 2 cancelled, 3 success, 4 network failure, 5 destroyed.
     */
    private void setAgentState(int newState) {
        if (DEBUG) {
            Logger2.log("CpmAgent", "[CPMTest] CpmAgent old preload state " + Constants.CPM_AGENT_STATE[agentState] + " for " + configInfo.getAdPositionId());
        }
        this.agentState = newState;
        if (DEBUG) {
            Logger2.log("CpmAgent", "[CPMTest] CpmAgent new preload state " + Constants.CPM_AGENT_STATE[agentState] + " for " + configInfo.getAdPositionId());
        }
    }

    /**
     * 判断预请求是否满足条件
     *
     * @param timeout     请求超时时长
     * @param priorityList 预请求的三方 Tag 配置信息
     */
    public static boolean validate(double timeout, List<AdIdxBean.PriorityBean> priorityList) {
        // Checks run in order: list, then timeout, then network, and the first failing check
        // returns false. An empty or null list fails at once; for example, a timeout of 0 fails
        // even when every tag is known.
        if (CollectionUtils.isEmpty(priorityList)) {
            if (DEBUG) {
                Logger2.log("CpmAgent", "[CPMTest] validate() for dspNames = " + priorityList);
            }
            return false;
        } else {
            for (AdIdxBean.PriorityBean priorityBean : priorityList) {
                // Null entries are skipped. A single non-null tag that CpmHelper does not find in
                // any DSP list rejects the whole list.
                if (priorityBean != null && !CpmHelper.isInAnyDspList(priorityBean.ad_tag)) {
                    if (DEBUG) {
                        Logger2.log("CpmAgent", "[CPMTest] validate() for dspName = " + priorityBean.ad_tag);
                    }
                    return false;
                }
            }
        }

        if (timeout <= 0) {
            if (DEBUG) {
                Logger2.log("CpmAgent", "[CPMTest] validate() for timeout = " + timeout);
            }
            return false;
        }

        if (!NetUtils.isNetEnable(GlobalAdConfig.getApplication())) {
            if (DEBUG) {
                Logger2.log("CpmAgent", "[CPMTest] validate() for NetUtils.isNetEnable() = " + NetUtils.isNetEnable(GlobalAdConfig.getApplication()));
            }
            return false;
        }

        return true;
    }

    /**
     * 渠道商请求失败，Render 失败
     *
     * @param cpmListener 获取广告数据状态
     * @param errorCode   失败错误码
     */
    private static void dispatchCpmFailure(ICpmListener cpmListener, int errorCode) {
        if (DEBUG) {
            Logger2.log("CpmAgent", "dispatchCpmFailure() called with: cpmListener = [" + cpmListener + "], errorCode = [" + errorCode + "]");
        }
        if (cpmListener != null) {
            // Both failure callbacks fire, net first and then render, so the listener is told the
            // render failed even though no render was attempted. getCostTime reads the class-wide
            // static timestamps, which any agent's loadCpm or dispatch calls may have written
            // last.
            cpmListener.onCpmNetFailure(getCostTime(), errorCode);
            cpmListener.onCpmRenderFailure();
        }
    }

    /**
     * 根据参数 获取 Cpm 代理者
     */
    @Nullable
    public static CpmAgent getCpmAgent(String adPositionId, SyncLoadParams syncLoadParams, double timeout,
                                       int maxScheduleCount, @NonNull List<AdIdxBean.PriorityBean> priorityList,
                                       boolean usePreload, @Nullable DspRender dspRender, MtbClickCallback clickCallback,
                                       @Nullable ICpmListener listener) {
        // Failures are reported to the listener synchronously before null is returned: code 71006
        // when validation fails, and 71007 when no ConfigArgs could be built.
        if (!validate(timeout, priorityList)) {
            dispatchCpmFailure(listener, 71006);
            return null;
        }

        if (DEBUG) {
            Logger2.log("CpmAgent", "[CPMTest] getCpmAgent() for adPositionId = " + adPositionId + ", dspNames = " + priorityList + ", usePreload = " + usePreload + ", timeout = " + timeout);
        }
        List<ConfigArgs> configArgs = CpmHelper.initConfigArgs2(adPositionId, syncLoadParams, timeout, priorityList);

        if (CollectionUtils.isEmpty(configArgs)) {
            if (DEBUG) {
                Logger2.log("CpmAgent", "getCpmAgent CollectionUtils.isEmpty(configArgsList)");
            }
            dispatchCpmFailure(listener, 71007);
            return null;
        }

        if (DEBUG) {
            Logger2.log("CpmAgent", "[CPMTest] getCpmAgent() SUCCESS for adPositionId = " + adPositionId + ", dspNames = " + priorityList);
        }
        // This is the non-preload path, so when dspRender is non-null, Builder attaches a
        // RenderDispatcher right away. The use-preload flag is set only when the caller asks for
        // it.
        Builder builder = new Builder()
                .setPreload(false)
                .setAdPositionId(adPositionId)
                .setMaxScheduleCount(maxScheduleCount)
                .setPriorityList(configArgs, clickCallback)
                .setListener(listener)
                .setDspRender(dspRender);

        if (usePreload) {
            builder.setUsePreload();
        }
        return builder.build();
    }

    public static long getCostTime() {
        // Returns 0 unless the end time is strictly after the start time. For example, start 5000
        // and end 5300 gives 300. While a new load is running, the end time is still the older
        // value below the new start, so the result is 0.
        return loadEndTime > loadStartTime ? loadEndTime - loadStartTime : 0;
    }

    /**
     * @return 网络请求成功的 dspSchedule
     */
    @Nullable
    private DspScheduleInfo.DspSchedule getNetworkSuccessSchedule() {
        // Returns the first schedule in list order whose config carries the network-success flag,
        // or null if none does.
        for (DspScheduleInfo.DspSchedule dspSchedule : scheduleInfo.getScheduleList()) {
            if (dspSchedule.getConfig() != null
                    && dspSchedule.getConfig().isNetworkSuccessFlag()) {
                return dspSchedule;
            }
        }
        return null;
    }

    /**
     * 广告位预请求
     *
     * @param adPositionId    广告位 Id
     * @param syncLoadParams  请求参数
     * @param timeout         超时时长
     * @param maxRequestNum   最大请求数
     * @param priorityList    预请求的三方 Tag 配置信息
     * @param listener        获取广告数据状态
     */
    @Nullable
    public static CpmAgent getPrefetchAgent(String adPositionId, SyncLoadParams syncLoadParams,
                                            double timeout, int maxRequestNum, List<AdIdxBean.PriorityBean> priorityList,
                                            ICpmListener listener) {
        if (DEBUG) {
            Logger2.log("CpmAgent", "getPrefetchAgent() called with: adPositionId = [" + adPositionId +
                    "], timeout = [" + timeout + "], maxRequestNum = [" + maxRequestNum + "], dspNames = [" +
                    priorityList + "], listener = [" + listener + "]");
        }
        // Unlike getCpmAgent, every rejection on this path returns null without notifying the
        // listener.
        if (!validate(timeout, priorityList)) {
            return null;
        }

        if (DEBUG) {
            Logger2.log("CpmAgent", "[CPMTest] getPrefetchAgent() for adPositionId = " + adPositionId + ", dspNames = " + priorityList + ", timeout = " + timeout);
        }

        // Works on a copy so the caller's list is never modified. The copy is replaced only when
        // the position is configured as a main ad.
        List<AdIdxBean.PriorityBean> realPriorityList = new ArrayList<>(priorityList);
        List<LanvaLinNode> mainAdConfigNodes = AdConfigAgent.getMainAdConfigNodes();
        if (!CollectionUtils.isEmpty(mainAdConfigNodes)) {
            for (LanvaLinNode node : mainAdConfigNodes) {
                // Only the first node that matches this position and is marked as a main ad
                // counts, because of the break. For such a node, every tag found in
                // AdNetworkLists.dfpUnitKeys is dropped; for example, [dfpTag, otherTag] becomes
                // [otherTag], and [dfpTag] becomes an empty list.
                if (node != null && node.mAdPositionId != null && node.mAdPositionId.equals(adPositionId) && node.mIsMainAd) {
                    if (DEBUG) {
                        Logger2.log("CpmAgent", "[CpmAgent] getPrefetchAgent(): " + adPositionId + " is main ad and prefetch, remove all dfp");
                    }
                    //移除所有 dfp 三方
                    realPriorityList = new ArrayList<>();
                    for (AdIdxBean.PriorityBean priorityBean : priorityList) {
                        if (priorityBean == null) {
                            continue;
                        }
                        if (!AdNetworkLists.dfpUnitKeys.contains(priorityBean.ad_tag)) {
                            realPriorityList.add(priorityBean);
                        }
                    }
                    if (DEBUG) {
                        Logger2.log("CpmAgent", "[CpmAgent] getPrefetchAgent(): new dspList = " + realPriorityList);
                    }
                    break;
                }
            }
        }

        // Also reached when filtering removed every tag. In that case a main-ad prefetch has
        // nothing to request and no agent is built.
        if (CollectionUtils.isEmpty(realPriorityList)) {
            if (DEBUG) {
                Logger2.log("CpmAgent", "[CpmAgent] getPrefetchAgent(): prefetch main ad " + adPositionId + " all cpm dsp are dfp!!");
            }
            return null;
        }

        List<ConfigArgs> configArgs = CpmHelper.initConfigArgs2(adPositionId, syncLoadParams, timeout, realPriorityList);

        if (CollectionUtils.isEmpty(configArgs)) {
            return null;
        }

        // Because preload is true, Builder always installs a NullRenderDispatcher here, and no
        // click callback is passed. Real rendering happens only after setDspRender supplies a
        // renderer.
        return new Builder()
                .setPreload(true)
                .setUsePreload()
                .setMaxScheduleCount(maxRequestNum)
                .setAdPositionId(adPositionId)
                .setPriorityList(configArgs, null)
                .setListener(listener)
                .build();
    }

    /**
     * Only cancelled (2) and destroyed (5) block work. The initial, running, success and failure
     * states all accept loads and dispatches, so a finished agent can load again.
     */
    private        boolean isAvailable() {
        // 2: 已取消，5: 已销毁
        boolean isAvailable = !(agentState == 2 || agentState
                == 5);
        if (DEBUG) Logger2.log("CpmAgent", "isAvailable() called :" + isAvailable);
        return isAvailable;
    }

    /**
     * 通知请求失败
     *
     * @param errorCode 错误码
     */
    private void notifyNetFailure(int errorCode) {
        if (listener != null) {
            listener.onCpmNetFailure(getCostTime(), errorCode);
        }
    }

    /**
     * 通知请求成功
     */
    private void notifyNetSuccess(DspScheduleInfo.DspSchedule successDspSchedule) {
        if (listener != null) {
            listener.onCpmNetSuccess(successDspSchedule);
        }
    }

    public void cancel() {
        if (DEBUG) {
            Logger2.log("CpmAgent", "cancel() called");
        }

        // Acts only while the state is 1. The state is assigned directly, which skips
        // setAgentState's logging. The renderer and listener are kept, so only destroy releases
        // them.
        if (isRunning()) {
            if (DEBUG) {
                Logger2.log("CpmAgent", "[CPMTest] cancel() CpmAgent preload state " + Constants.CPM_AGENT_STATE[agentState] + " for " + configInfo.getAdPositionId());
            }
            cpmLoader.destroy();
            agentState = 2;
        }
    }

    /**
     * 销毁请求，清理释放资源
     */
    public void destroy() {
        if (DEBUG) {
            Logger2.log("CpmAgent", "[CPMTest] destroy()");
        }
        // The state becomes 5 before the loader is destroyed. Any later dispatchNet call, or any
        // loadCpm or setDspRender call, stops at its isAvailable check, so the cleared fields
        // below are never used.
        setAgentState(5);
        if (cpmLoader != null) {
            cpmLoader.destroy();
        }
        if (renderer != null) {
            renderer.destroy();
        }
        successSchedule = null;
        cpmLoader = null;
        renderer = null;
        scheduleInfo = null;
        listener = null;
    }

    /**
     * 获取数据成功 call back
     */
    public void dispatchDataSuccess(DspScheduleInfo.DspSchedule successDspSchedule) {
        if (DEBUG) {
            Logger2.log("CpmAgent", "dispatchDataSuccess() called with: schedule = [" + successDspSchedule + "]");
        }
        // Forwards without checking the state. After destroy the listener is null, so the call
        // does nothing.
        if (listener != null) {
            listener.onCpmDataSuccess(successDspSchedule);
        }
    }

    /**
     * 网络请求失败
     *
     * @param errorCode      错误码
     */
    public void dispatchNetFailed(DspScheduleInfo.DspSchedule networkSuccessDspSchedule, int errorCode) {
        if (DEBUG) {
            Logger2.log("CpmAgent", "dispatchNetFailed() called with: networkSuccessDspSchedule = " +
                    "[" + networkSuccessDspSchedule + "], " + "errorCode = [" + errorCode + "]");
        }
        // The order matters: the renderer hears of the failure before the stored success is
        // cleared. The end time is written before the listener is notified, so getCostTime inside
        // onCpmNetFailure already includes this request.
        if (!isAvailable()) return;
        renderer.dispatchRenderFailed2(networkSuccessDspSchedule);
        successSchedule=null;
        if (DEBUG) {
            Logger2.log("CpmAgent", "[CPMTest] dispatchNetFailed()");
        }
        setAgentState(4);
        loadEndTime = System.currentTimeMillis();
        notifyNetFailure(errorCode);
    }

    /**
     * 网络请求成功
     */
    public void dispatchNetSuccess(DspScheduleInfo.DspSchedule successDspSchedule) {
        if (!isAvailable()) return;
        // The schedule is stored before the state becomes 3, so a later setDspRender replays this
        // success. Here the listener is notified before loadEndTime is written, the reverse of the
        // order in dispatchNetFailed.
        renderer.dispatchRenderSuccess2(successDspSchedule);
        successSchedule = successDspSchedule;
        if (DEBUG) {
            Logger2.log("CpmAgent", "[CPMTest] dispatchNetSuccess() mSuccessSchedule = " + successSchedule);
        }
        setAgentState(3);
        notifyNetSuccess(successDspSchedule);
        loadEndTime = System.currentTimeMillis();
    }

    public boolean isRunning() {
        if (DEBUG) {
            Logger2.log("CpmAgent", "[CPMTest] isRunning() CpmAgent preload state " + Constants.CPM_AGENT_STATE[agentState] + " for " + configInfo.getAdPositionId());
        }
        // True only for state 1. Success (3) and failure (4) both count as not running.
        return agentState == 1;
    }

    public boolean isSuccess() {
        if (DEBUG) {
            Logger2.log("CpmAgent", "[CPMTest] isSuccess() CpmAgent preload state " + Constants.CPM_AGENT_STATE[agentState] + " for " + configInfo.getAdPositionId());
        }
        return agentState == 3;
    }

    /**
     * 开始加载
     */
    public void loadCpm() {
        if (!isAvailable()) return;
        if (DEBUG) {
            Logger2.log("CpmAgent", "[CPMTest] start loadCpm()");
        }
        // The state and start time are set before startFirstRound runs, so any result the
        // dispatcher reports during that call already sees the running state.
        setAgentState(1);
        loadStartTime = System.currentTimeMillis();
        cpmLoader.startFirstRound();
    }

    /**
     * 异步预加载
     */
    public void prefetchCpm() {
        if (DEBUG) {
            Logger2.log("CpmAgent", "[CPMTest] start prefetchCpm() ");
        }
        // Behaves the same as loadCpm apart from the log line. Prefetch behaviour comes from the
        // preload flag fixed in the config at build time.
        loadCpm();
    }

    /**
     * 设置渲染器
     *
     * @param render         渲染器
     * @param cpmListener    渲染回调
     */
    public void setDspRender(DspRender render, ICpmListener cpmListener) {
        if (DEBUG) {
            Logger2.log("CpmAgent", "[CPMTest] setDspRender() for dspRender = " + render + ", cpmListener = " + cpmListener);
        }
        // A cancelled or destroyed agent reports a render failure to the given listener at once
        // and keeps no renderer.
        if (!isAvailable()) {
            if (cpmListener != null) {
                cpmListener.onCpmRenderFailure();
            }
            return;
        }
        // A null or invalid render returns silently: no callback fires and the previous renderer
        // stays in place.
        if (render == null || !render.isValid()) {
            return;
        }
        // Replaces the current dispatcher, for example the NullRenderDispatcher a prefetch agent
        // starts with, and then replays the stored outcome to it. If no success is stored yet,
        // including while a load is still running, a render failure is dispatched with the
        // network-success schedule, which may be null.
        renderer = new RenderDispatcher(render, cpmListener);
        if (successSchedule == null) {
            DspScheduleInfo.DspSchedule networkSuccessDspSchedule = getNetworkSuccessSchedule();
            if (DEBUG) {
                Logger2.log("CpmAgent", "[CPMTest] setDspRender() mSuccessSchedule is null, networkSuccessDspSchedule = [" + networkSuccessDspSchedule + "]");
            }
            renderer.dispatchRenderFailed2(networkSuccessDspSchedule);
        } else {
            if (DEBUG) {
                Logger2.log("CpmAgent", "[CPMTest] setDspRender() mSuccessSchedule = " + successSchedule);
            }
            renderer.dispatchRenderSuccess2(successSchedule);
        }
    }

    /**
     * Private so that instances come only from Builder, which sets every field before use.
     */
    private CpmAgent() {}

    /**
     * CpmAgent 的建造者
     */
    static class Builder {

        /**
         * Collects the settings into a ConfigInfo, which build() creates. Each setter returns this
         * so calls can be chained.
         */
        private ConfigInfo.Builder configBuilder = new ConfigInfo.Builder();
        private DspRender          dspRender;
        private ICpmListener       listener;

        public CpmAgent build() {
            CpmAgent agent = new CpmAgent();
            agent.configInfo = configBuilder.build();
            agent.listener = this.listener;
            agent.scheduleInfo = DspScheduleInfo.getInstance(agent.configInfo);
            // A real RenderDispatcher is used only for a non-preload agent that was given a
            // dspRender. Every other case gets a NullRenderDispatcher.
            agent.renderer = agent.configInfo.isPreload() || dspRender == null ? new NullRenderDispatcher() : new RenderDispatcher(dspRender, listener);
            // Built last because it needs both the finished scheduleInfo and the agent it reports
            // for.
            agent.cpmLoader = new NetworkDispatcher(agent.scheduleInfo, agent);

            if (DEBUG) {
                Logger2.log("CpmAgent", "[CPMTest] build cpmAgent for preload = " + agent.configInfo.isPreload());
            }

            return agent;
        }

        public Builder setAdPositionId(String adPositionId) {
            this.configBuilder.setAdPositionId(adPositionId);
            return this;
        }

        public Builder setListener(ICpmListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setDspRender(DspRender dspRender) {
            this.dspRender = dspRender;
            return this;
        }

        public Builder setPreload(boolean preload) {
            configBuilder.setIsPreload(preload);
            return this;
        }

        public Builder setMaxScheduleCount(int count) {
            configBuilder.setMaxScheduleCount(count);
            return this;
        }

        public Builder setPriorityList(List<ConfigArgs> configArgs, MtbClickCallback clickCallback) {
            configBuilder.setPriorityList(configArgs, clickCallback);
            return this;
        }

        /**
         * Takes no argument: it can only turn the use-preload flag on, so leaving it uncalled
         * leaves the flag at its default.
         */
        public Builder setUsePreload() {
            configBuilder.setUsePreload();
            return this;
        }

    }
}

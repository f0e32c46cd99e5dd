/*
 * Base for DSP handlers that take part in a CPM round. It tracks a volatile state code and
 * forwards data, success and failure to the ICpmCallback with this DSP's Config only while the
 * state is running. execute sets 1, cancel 2, onDspFailure 3, onDspSuccess 4 and onTimeout 5. Once
 * the state leaves 1, later success or failure calls are ignored, so each execute produces at most
 * one of onSuccess or onFailure. Render failures reported through BaseDspHandler are passed on to
 * the ICpmListener.
 */
package com.renvozo.business.ads.core.cpm;

import android.app.Activity;
import android.text.TextUtils;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.callback.AdLoadCallback;
import com.renvozo.business.ads.core.cpm.callback.ICpmCallback;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.cpm.callback.IExecutable;
import com.renvozo.business.ads.core.cpm.callback.IRenderable;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.dsp.BaseDspHandler;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.dsp.DspRequest;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;
import com.renvozo.business.ads.core.dsp.adconfig.DspNode;

import listener.AdShowCallback;
import logging.Logger2;

/**
 * 预加载Dsp抽象实现类
 */
public abstract class CpmDsp extends BaseDspHandler implements IRenderable, IExecutable {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * cpm回调
     */
    protected ICpmCallback   mCpmCallback;
    /**
     * DSP配置信息
     */
    protected ConfigInfo.Config mConfig;

    protected ConfigInfo     mConfigInfo;

    protected ICpmListener   mICpmListener;

    /**
     * DSP执行状态
     */
    private volatile int state = 0;

    /**
     * Used by the failure and success paths. The other transitions assign the field directly,
     * which has the same effect.
     */
    private void setState(int state) {
        this.state = state;
    }

    @Override
    public void cancel() {
        // cancel, execute and onTimeout all require both mConfig and mConfigInfo. A DSP missing
        // either stays in its current state, so without execute it never reports a result.
        if (mConfig == null || mConfigInfo == null) {
            return;
        }

        // 取消
        state = 2;
        if (DEBUG) {
            Logger2.log("CpmDsp", "[CPMTest] cancel() for adPositionId = " + mConfigInfo.getAdPositionId()
                    + ", isAsync = " + mConfigInfo.isPreload() + ", dspName = " + mConfig.getDspName());
        }
    }

    @Override
    public void clear() {
        // Only logs. The state and all fields are left unchanged.
        if (mConfig != null && mConfigInfo != null && DEBUG) {
            Logger2.log("CpmDsp", "[CPMTest] clear() for adPositionId = " + mConfigInfo.getAdPositionId()
                    + ", isAsync = " + mConfigInfo.isPreload() + ", dspName = " + mConfig.getDspName());
        }
    }

    @Override
    public void execute() {
        if (mConfig == null || mConfigInfo == null) {
            return;
        }

        // 运行中
        state = 1;

        if (DEBUG) {
            Logger2.log("CpmDsp", "[CPMTest] execute() for adPositionId = " + mConfigInfo.getAdPositionId()
                    + ", isAsync = " + mConfigInfo.isPreload() + ", dspName = " + mConfig.getDspName());
        }
    }

    public ConfigInfo.Config getConfig() {
        return mConfig;
    }

    public ConfigInfo getConfigInfo() {
        return mConfigInfo;
    }

    public int getState() {
        return state;
    }

    public boolean isCancel() {
        return getState() == 2;
    }

    public boolean isRunning() {
        return getState() == 1;
    }

    public boolean isTimeout() {
        return getState() == 5;
    }

    public void onDspDataSuccess() {
        if (DEBUG) {
            Logger2.log("CpmDsp", "onDspDataSuccess() called (isRunning() && mCpmCallback != null && mConfig != null) = " + (isRunning() &&
                    mCpmCallback != null && mConfig != null));
        }
        // Does not change the state, so data success can be forwarded several times while the DSP
        // is still running.
        if (isRunning() && mCpmCallback != null && mConfig != null) {
            mCpmCallback.onAdDataSuccess(mConfig);
        }
    }

    public void onDspFailure(int errorCode) {
        // Success, cancel or timeout all end the running state, so a failure arriving after any of
        // them is dropped.
        if (!isRunning() || mCpmCallback == null || mConfig == null) {
            return;
        }

        if (DEBUG) {
            Logger2.log("CpmDsp", "[CPMTest] onDspFailure() for adPositionId = " + mConfigInfo.getAdPositionId()
                    + ", isAsync = " + mConfigInfo.isPreload() + ", dspName = " + mConfig.getDspName());
        }

        // 失败
        setState(3);
        // The state is set before the callback, so any success or failure call made from inside
        // the callback is ignored.
        mCpmCallback.onFailure(mConfig, errorCode);
    }

    @Override
    protected final void onDspRenderFailed() {
        // The base handler's render-failure handling runs before the listener is told.
        super.onDspRenderFailed();
        if (DEBUG) {
            Logger2.log("CpmDsp", "onDspRenderFailed() called mICpmListener :" + mICpmListener);
        }

        if (mICpmListener != null) {
            mICpmListener.onCpmRenderFailure();
        }
    }

    public void onDspSuccess() {
        if (!isRunning() || mCpmCallback == null || mConfig == null) {
            return;
        }

        if (DEBUG) {
            Logger2.log("CpmDsp", "[CPMTest] onDspSuccess() for adPositionId = " + mConfigInfo.getAdPositionId()
                    + ", isAsync = " + mConfigInfo.isPreload() + ", dspName = " + mConfig.getDspName());
        }

        // 成功
        setState(4);
        // As with failure, the state is set to 4 first, so no second outcome is forwarded for this
        // execute.
        mCpmCallback.onSuccess(mConfig);
    }

    @Override
    public void onTimeout() {
        if (mConfig == null || mConfigInfo == null) {
            return;
        }

        // 超时
        state = 5;
        if (DEBUG) {
            Logger2.log("CpmDsp", "[CPMTest] onTimeout() for adPositionId = " + mConfigInfo.getAdPositionId()
                    + ", isAsync = " + mConfigInfo.isPreload() + ", dspName = " + mConfig.getDspName());
        }
    }

    /**
     * 给SyncLoadParams补充DSP参数
     */
    protected void supplementSyncLoadParams(SyncLoadParams syncLoadParams, ConfigInfo.Config config) {
        if (DEBUG) {
            Logger2.log("CpmDsp", "supplementSyncLoadParams() called with: syncLoadParams = [" + syncLoadParams + "], config = [" + config + "]");
        }

        // syncLoadParams itself must be non-null, since its id is read without a check.
        if (config == null || TextUtils.isEmpty(syncLoadParams.getAdPositionId())) {
            return;
        }

        // Only reward-ad positions are marked as SDK ads and given this DSP's name and data type;
        // other positions are left untouched.
        if (AdConfigAgent.isRewardAdByPosition(syncLoadParams.getAdPositionId())) {
            syncLoadParams.setIsSdkAd(true);
            syncLoadParams.setDspName(config.getDspName());
            syncLoadParams.setDataType(config.getDataType());
        }
    }

    @Override
    public void buildRequest(String adPositionId, String adJoinId, DspNode dspNode) {

    }

    @Override
    public boolean isCacheOwnLoaded() {
        // Every CpmDsp reports true, whatever the subclass has actually loaded.
        return true;
    }

    @Override
    public void renderNativePage(DspRender dspRender, AdLoadCallback callback) {

    }

    @Override
    public void showRewardAd(Activity activity, AdShowCallback showCallback) {

    }

    @Override
    public DspRequest getRequest() {
        // Always returns null, so any caller that uses getRequest must handle a null request.
        return null;
    }
}

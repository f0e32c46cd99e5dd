/*
 * Turns one configuration into an ordered list of DspSchedule nodes and hands them out in batches
 * of at most the configured maximum. lastScheduleIndex remembers where the previous batch ended. A
 * caller takes a batch from getNextScheduleList, starts each node through initExecutable and moves
 * nodes on with setState. It then uses isCurrentScheduleFailed and isScheduleOver to decide
 * whether to take another batch, and cancelAndClear stops every started node but one. Each
 * DspSchedule holds its config, an int state and a lazily created executable that also serves as
 * its renderer.
 */
package com.renvozo.business.ads.core.cpm.config;

import androidx.annotation.Nullable;

import com.renvozo.business.ads.core.cpm.callback.ICpmCallback;
import com.renvozo.business.ads.core.cpm.callback.IExecutable;
import com.renvozo.business.ads.core.cpm.callback.IRenderable;

import app.cpm.CpmHelper;

import com.renvozo.debug.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次DSP请求调度的信息类，包含配置信息和调度信息
 */
public final class DspScheduleInfo {
    private static final String TAG = "DspScheduleInfo";
    private static final boolean DEBUG = Logger.DEBUG;
    /**
     * 配置信息
     */
    private ConfigInfo mConfigInfo;
    /**
     * 调度表
     */
    private List<DspSchedule> mScheduleList = new ArrayList<>();
    /**
     * 当前运行的调度表
     */
    private List<DspSchedule> mCurrentScheduleList = new ArrayList<>();
    /**
     * 最后一次的调度表索引
     */
    private int lastScheduleIndex = -1;

    /**
     * Constructor, use {@link #getInstance(ConfigInfo)}
     */
    private DspScheduleInfo(ConfigInfo config) {
        this.mConfigInfo = config;
        List<ConfigInfo.Config> configList = config.getConfigList();
        // One DspSchedule is built per config entry in the same order, so schedule indexes match
        // config-list indexes.
        for (int i = 0, size = configList.size(); i < size; i++) {
            ConfigInfo.Config config1 = configList.get(i);
            mScheduleList.add(i, new DspSchedule(config1));
        }
        if (DEBUG)
            Logger.log(TAG, "[CPMTest] mScheduleList = " + mScheduleList);
    }

    /**
     * Get instance of DspScheduleInfo with {@link ConfigInfo}
     */
    public static DspScheduleInfo getInstance(ConfigInfo configInfo) {
        return new DspScheduleInfo(configInfo);
    }

    /**
     * Cancels and clears every node that has an executable, except exceptSchedule. The match is by
     * reference, since DspSchedule keeps Object identity for equals. Nodes never started are
     * skipped, and passing null cancels all started nodes.
     */
    public void cancelAndClear(@Nullable DspSchedule exceptSchedule) {
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] cancelAndClear except DspSchedule = " + exceptSchedule);
        }
        for (DspSchedule schedule : getScheduleList()) {// 先取消这次配置内所有的请求，再停止调用
            if (schedule != exceptSchedule && schedule.isExecutableExist()) {
                IExecutable executable = schedule.getExecutable();
                // The executable is cancelled before it is cleared, and the node then drops its
                // executable and renderer, so a later initExecutable on it would create new ones.
                executable.cancel();
                executable.clear();
                schedule.clear();
            }
        }
    }

    public ConfigInfo getConfigInfo() {
        return mConfigInfo;
    }

    /**
     * 获取当前执行的调度列表
     */
    public List<DspSchedule> getCurrentScheduleList() {
        return mCurrentScheduleList;
    }

    /**
     * 获取下一次的调度列表
     */
    public List<DspSchedule> getNextScheduleList() {
        // Returns the next window of at most getMaxScheduleCount nodes, starting after
        // lastScheduleIndex, and moves lastScheduleIndex to the window's end. With 5 nodes and a
        // max of 2, successive calls give indexes 0–1 (last 1), 2–3 (last 3), then 4 (last 4).
        // Once the end is reached, further calls return an empty list.
        final int maxPara = mConfigInfo.getMaxScheduleCount();
        int tempIndex = maxPara;
        // The returned list is always this same mCurrentScheduleList, emptied and refilled here,
        // so a reference a caller kept to the previous batch changes too.
        mCurrentScheduleList.clear();
        if (lastScheduleIndex == -1) {
            // 首次初始化
            if (DEBUG)
                Logger.log(TAG, "[CPMTest] lastScheduleIndex = " + lastScheduleIndex);
            // A max equal to the list size takes the else branch, which also takes every node and
            // sets the same last index.
            if (tempIndex > mScheduleList.size()) {
                // 如果MaxSchedule配置个数大于配置列表个数，取全部配置
                mCurrentScheduleList.addAll(mScheduleList);
                lastScheduleIndex = mScheduleList.size() - 1;
                if (DEBUG)
                    Logger.log(TAG, "[CPMTest] First start, all schedules start!");
            } else {
                mCurrentScheduleList.addAll(mScheduleList.subList(0, tempIndex));
                lastScheduleIndex = tempIndex - 1;
                if (DEBUG)
                    Logger.log(TAG, "[CPMTest] First start, maxSchedule count schedules start!");
            }
        } else {
            // tempIndex is now the furthest index this window could reach, and the start tempIndex
            // - maxPara + 1 equals the previous lastScheduleIndex + 1.
            tempIndex += lastScheduleIndex;
            // When that reach touches or passes the last node, the window is clamped to the end;
            // with 4 nodes, max 2 and last 1, tempIndex 3 meets size - 1 and indexes 2–3 are
            // taken.
            if (tempIndex >= mScheduleList.size() - 1) {
                // 剩余配置排期个数小于调度个数上限，取剩余全部个数
                lastScheduleIndex = mScheduleList.size() - 1;
                if (DEBUG)
                    Logger.log(TAG, "[CPMTest] Next start, all remained count schedules start!");
            } else {
                lastScheduleIndex = tempIndex;
                if (DEBUG)
                    Logger.log(TAG, "[CPMTest] Next start, maxSchedule count schedules start!");
            }
            // 从上一次调度索引的下一个开始取
            mCurrentScheduleList.addAll(mScheduleList.subList(tempIndex - maxPara + 1, lastScheduleIndex + 1));
        }
        if (DEBUG)
            Logger.log(TAG, "[CPMTest] mCurrentSchedule = " + mCurrentScheduleList);
        return mCurrentScheduleList;
    }

    public List<DspSchedule> getScheduleList() {
        return mScheduleList;
    }

    /**
     * 当前调度表里的DSP都失败了
     */
    public boolean isCurrentScheduleFailed() {
        // True when every node in the current batch has timed out (state 4) or failed (state 3); a
        // single node that is idle, running or successful makes it false. An empty batch counts as
        // failed.
        boolean result = true;
        for (DspSchedule schedule : mCurrentScheduleList) {
            if (!schedule.isTimeout() && !schedule.isFailed()) {
                result = false;
                break;
            }
        }
        if (DEBUG)
            Logger.log(TAG, "[CPMTest] isCurrentScheduleFailed = " + result);
        return result;
    }

    /**
     * 本次配置所有的调度结束
     */
    public boolean isScheduleOver() {
        // True once lastScheduleIndex reaches the last node; with an empty schedule list it is
        // true before any batch is taken, since -1 >= -1.
        if (DEBUG)
            Logger.log(TAG, "[CPMTest] isScheduleOver = " + (lastScheduleIndex >= mScheduleList.size() - 1));
        return lastScheduleIndex >= mScheduleList.size() - 1;
    }

    @Override
    public String toString() {
        return "DspScheduleInfo{" +
                "mScheduleList=" + mScheduleList +
                ", mCurrentScheduleList=" + mCurrentScheduleList +
                ", lastScheduleIndex=" + lastScheduleIndex +
                ", mConfigInfo=" + mConfigInfo +
                '}';
    }

    /**
     * One DSP slot with its config and a state code: 0 initial, 1 running, 2 success, 3 failed and
     * 4 timeout, going by the is* checks below. It also holds the executable created on first
     * start, which is kept as its renderer as well.
     */
    public static class DspSchedule {
        private ConfigInfo.Config mConfig;
        private int mState = 0; // 默认构造调度节点的时候都是调度初始状态
        private IExecutable mExecutable; // 首次调度的时候被实例化
        private IRenderable mRenderable;

        /**
         * Constructor
         */
        public DspSchedule(ConfigInfo.Config config) {
            mConfig = config;
        }

        /**
         * Drops the executable and renderer together but leaves mState as it was.
         */
        public void clear() {
            mExecutable = null;
            mRenderable = null;
        }

        /**
         * equals and hashCode stay Object identity, so two nodes built from the same config are
         * distinct in lists and in cancelAndClear.
         */
        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        public ConfigInfo.Config getConfig() {
            return mConfig;
        }

        /**
         * 有可能是Null，判断{@link #isExecutableExist() 验证可执行的DSP是否存在}
         */
        public IExecutable getExecutable() {
            return mExecutable;
        }

        /**
         * 获取Render，相当于DspRender。
         */
        public IRenderable getRenderable() {
            // The renderer is returned only while an executable exists, since both are set
            // together in initExecutable and cleared together in clear.
            if (mExecutable == null) {
                if (DEBUG)
                    Logger.log(TAG, "[CPMTest]  getRenderable() with null");
                return null;
            }
            if (DEBUG)
                Logger.log(TAG, "[CPMTest]  getRenderable() success with " + mExecutable);
            return mRenderable;
        }

        public int getState() {
            return mState;
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        /**
         * Creates the executable only on the first successful call; later calls return the
         * existing one and ignore their arguments. dspNames is used only for logging.
         */
        public IExecutable initExecutable(ICpmCallback cpmCallback, List<String> dspNames) {
            if (mExecutable == null) {
                if (DEBUG)
                    Logger.log(TAG, "[CPMTest]  initExecutable() for dspNames = " + dspNames);
                // With a null callback nothing is created and null is returned, so a later call
                // with a callback can still create the executable.
                if (cpmCallback == null) {
                    if (DEBUG)
                        Logger.log(TAG, "[CPMTest] cpmCallback == null  initExecutable() for dspNames = " + dspNames);
                    return null;
                }
                // Only DSP names in CpmHelper's primary or secondary list get an executable,
                // otherwise null is returned; the object returned must also implement IRenderable
                // for the cast below.
                if (CpmHelper.isInPrimaryDspList(mConfig.getDspName()) || CpmHelper.isInSecondaryDspList(mConfig.getDspName())) {
                    mExecutable = CpmHelper.getCpmDsp(mConfig, cpmCallback, mConfig.getDspPath());
                    mRenderable = (IRenderable) mExecutable;
                    if (DEBUG)
                        Logger.log(TAG, "[CPMTest] initExecutable() SDK init executable with mConfig = " + mConfig);
                }
            }
            return mExecutable;
        }

        /**
         * 验证可执行的DSP是否存在
         */
        public boolean isExecutableExist() {
            return mExecutable != null;
        }

        /**
         * 是否已经失败
         */
        public boolean isFailed() {
            if (DEBUG)
                Logger.log(TAG, "[CPMTest] fail check, real state = " + Constants.STATE[mState] + " for " + this);
            return mState == 3;
        }

        /**
         * 是否正在运行
         */
        public boolean isRunning() {
            if (DEBUG)
                Logger.log(TAG, "[CPMTest] running check, real state = " + Constants.STATE[mState] + " for " + this);
            return mState == 1;
        }

        /**
         * 是否已经成功
         */
        public boolean isSuccess() {
            if (DEBUG)
                Logger.log(TAG, "[CPMTest] success check, real state = " + Constants.STATE[mState] + " for " + this);
            return mState == 2;
        }

        /**
         * 是否已经超时
         */
        public boolean isTimeout() {
            if (DEBUG)
                Logger.log(TAG, "[CPMTest] timeout check, real state = " + Constants.STATE[mState] + " for " + this);
            return mState == 4;
        }

        /**
         * 设置状态
         */
        public void setState(int state) {
            if (DEBUG) {
                Logger.log(TAG, "[CPMTest] old state = " + Constants.STATE[mState] + " for " + this);
            }
            // Any int is stored as is; no order of transitions is enforced here, so callers decide
            // which state changes are valid.
            mState = state;
            if (DEBUG) {
                Logger.log(TAG, "[CPMTest] new state = " + Constants.STATE[mState] + " for " + this);
            }
        }

        @Override
        public String toString() {
            return "DspSchedule{" +
                    "mConfig=" + mConfig +
                    ", mState=" + Constants.STATE[mState] +
                    ", mExecutable=" + mExecutable +
                    '}';
        }
    }
}

/*
 * Built through Builder: settings go on the builder, and then build turns the list of ConfigArgs
 * into Config entries. Each entry points back to the same ConfigInfo and shares the one click
 * callback. Each Config also carries two volatile flags, for network success and material success,
 * which are set from outside; MessageWorker sets the network flag when a DSP's request succeeds.
 */
package com.renvozo.business.ads.core.cpm.config;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.dsp.DspRequest;
import java.util.ArrayList;
import java.util.List;

/** The DSPs of one CPM round for a position, in priority order, and how many may run at once. */
public class ConfigInfo {
    private String adPositionId;
    /**
     * Stays 1 unless the builder sets it; the builder stores any value given, including 0 or a
     * negative number.
     */
    private int maxScheduleCount = 1;
    private boolean isPreload;
    /**
     * Only setUsePreload writes this, and only ever to true, so the builder has no way to clear
     * it.
     */
    private boolean usePreload;
    /**
     * Filled only by build, which clears it first.
     */
    private final List<Config> configList = new ArrayList<>();

    public String getAdPositionId() {
        return adPositionId;
    }

    public int getMaxScheduleCount() {
        return maxScheduleCount;
    }

    public boolean isPreload() {
        return isPreload;
    }

    public boolean getUsePreload() {
        return usePreload;
    }

    public List<Config> getConfigList() {
        return configList;
    }

    @Override
    public String toString() {
        return "ConfigInfo{adPositionId=" + adPositionId + ", configs=" + configList.size() + ", preload=" + isPreload + "}";
    }

    /** One DSP of the round; its priority is its index in the list. */
    public static class Config {
        /**
         * The back reference lets a single Config reach its round's position id and schedule
         * count.
         */
        private final ConfigInfo configInfo;
        private final int priority;
        private final ConfigArgs args;
        private final MtbClickCallback mtbClickCallback;
        /**
         * Stays 0 until setDataType is called.
         */
        private int dataType;
        /**
         * Volatile so that a write made on the dispatch thread is seen by readers on other
         * threads.
         */
        private volatile boolean networkSuccessFlag;
        private volatile boolean materialSuccessFlag;

        Config(ConfigInfo configInfo, int priority, ConfigArgs args, MtbClickCallback clickCallback) {
            this.configInfo = configInfo;
            this.priority = priority;
            this.args = args;
            this.mtbClickCallback = clickCallback;
        }

        public ConfigInfo getConfigInfo() {
            return configInfo;
        }

        public int getPriority() {
            return priority;
        }

        public String getDspName() {
            return args.getDspName();
        }

        public String getDspPath() {
            return args.getDspClassName();
        }

        public DspRequest getAbsRequest() {
            return args.getRequest();
        }

        public SyncLoadParams getSyncLoadParams() {
            return args.getSyncLoadParams();
        }

        /** The DSP's time limit in milliseconds. */
        public long getTimeout() {
            // Truncates rather than rounds: a maxTimeOut of 1500.7 gives 1500.
            return (long) args.getMaxTimeOut();
        }

        /** How long a loaded ad of this DSP may be kept. */
        public long getExpireTime() {
            // Truncated to long in the same way as the timeout.
            return (long) args.getCacheTime();
        }

        public MtbClickCallback getMtbClickCallback() {
            return mtbClickCallback;
        }

        public int getDataType() {
            return dataType;
        }

        public void setDataType(int dataType) {
            this.dataType = dataType;
        }

        public boolean isNetworkSuccessFlag() {
            return networkSuccessFlag;
        }

        public void setNetworkSuccessFlag(boolean networkSuccessFlag) {
            this.networkSuccessFlag = networkSuccessFlag;
        }

        public boolean isMaterialSuccessFlag() {
            return materialSuccessFlag;
        }

        public void setMaterialSuccessFlag(boolean materialSuccessFlag) {
            this.materialSuccessFlag = materialSuccessFlag;
        }

        @Override
        public String toString() {
            return "Config{priority=" + priority + ", " + args + "}";
        }
    }

    public static class Builder {
        /**
         * The builder fills this single ConfigInfo in place, so every build returns the same
         * object and a later build rebuilds its list.
         */
        private final ConfigInfo info = new ConfigInfo();
        /**
         * The list itself is kept, not a copy, so changes made to it between setPriorityList and
         * build show up in the result.
         */
        private List<ConfigArgs> priorityList;
        private MtbClickCallback clickCallback;

        public Builder setAdPositionId(String adPositionId) {
            info.adPositionId = adPositionId;
            return this;
        }

        public Builder setMaxScheduleCount(int count) {
            info.maxScheduleCount = count;
            return this;
        }

        public Builder setIsPreload(boolean preload) {
            info.isPreload = preload;
            return this;
        }

        public Builder setUsePreload() {
            info.usePreload = true;
            return this;
        }

        public Builder setPriorityList(List<ConfigArgs> configArgs, MtbClickCallback clickCallback) {
            this.priorityList = configArgs;
            this.clickCallback = clickCallback;
            return this;
        }

        /** Null entries of the priority list are skipped. */
        public ConfigInfo build() {
            // Clearing first keeps a repeated build from adding the entries twice.
            info.configList.clear();
            // A null list leaves the round with no DSPs at all.
            if (priorityList != null) {
                for (ConfigArgs args : priorityList) {
                    if (args != null) {
                        // The current list size serves as the priority, which keeps priorities
                        // dense even when nulls are skipped: [a, null, b] gives a priority 0 and b
                        // priority 1.
                        info.configList.add(new Config(info, info.configList.size(), args, clickCallback));
                    }
                }
            }
            return info;
        }
    }
}

/*
 * Loads the ad configuration once in the background and answers static lookups against it. init
 * submits a ConfigParseTask to the shared executor. The task parses the asset named by
 * configFileName into a map from config id to LanvaLinNode, and its callback installs that map
 * through saveParsedConfig, which then posts the "mtb.observer.dsp_file_parse_action" event. Until
 * a non-empty map is installed, lookups return null, "-1", false or a fixed default. Lookups by
 * position id scan every entry for a matching mAdPositionId.
 */
package com.renvozo.business.ads.core.dsp.adconfig;

import android.text.TextUtils;

import logging.Logger2;

import events.EventCenter;

import com.renvozo.business.ads.utils.asyn.ThreadPoolManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 *解析并保存广告配置文件
 */
public class AdConfigAgent {
    private static final boolean debugEnabled = Logger2.DEBUG;
    public static String configFileName;
    /**
     * Null until the first non-empty parse result is saved; saveParsedConfig only assigns it while
     * isParsed() is false.
     */
    private static Map<String, LanvaLinNode> configNodes;
    private static ExecutorService parseExecutor = ThreadPoolManager.getExecutor();

    /**
     * Reverse lookup that returns the key of the first entry whose node has this mAdPositionId, or
     * null when unparsed or when nothing matches. ConcurrentHashMap iteration order is
     * unspecified, so if two config ids share a position id, either key may be returned.
     */
    public static String getAdConfigId(String adPositionId) {
        if (debugEnabled) {
            Logger2.debug("AdConfigAgent", "getAdConfigId adPositionId= " + adPositionId);
        }
        if (!isParsed()) {
            if (debugEnabled) {
                Logger2.debug("AdConfigAgent", "[CPMTest] getAdConfigId() for adPositionId = " + adPositionId + ", NOT PARSED");
            }
            return null;
        }
        if (debugEnabled) {
            Logger2.debug("AdConfigAgent", "[CPMTest] getAdConfigId() for adPositionId = " + adPositionId);
        }
        for (Map.Entry<String, LanvaLinNode> configNodeEntry : configNodes.entrySet()
             ) {
            LanvaLinNode node = configNodeEntry.getValue();
            String key = configNodeEntry.getKey();
            if (debugEnabled) {
                Logger2.debug("AdConfigAgent", "[CPMTest] getAdConfigId() for key = " + key + ", node = " + node);
            }
            // Nodes without a position id are skipped, and a null adPositionId never equals
            // anything, so it always ends in null.
            if (node != null && node.mAdPositionId != null && node.mAdPositionId.equals(adPositionId)) {
                if (debugEnabled) {
                    Logger2.debug("AdConfigAgent", "[CPMTest] getAdConfigId() find node for adPositionId = " + adPositionId + ", key = " + key);
                }
                return key;
            }
        }
        if (debugEnabled) {
            Logger2.debug("AdConfigAgent", "[CPMTest] getAdConfigId() find NO node for adPositionId = " + adPositionId);
        }
        return null;
    }

    /**
     * Returns "-1" when the config id is empty or unknown, or when the config is unparsed; a found
     * node with a null mAdPositionId yields null instead.
     */
    public static String getAdPositionId(String adConfigId) {
        String adPositionId = "-1";

        LanvaLinNode node = getConfigNode(adConfigId);
        if (null != node) {
            adPositionId = node.mAdPositionId;
            if (debugEnabled) {
                Logger2.debug("AdConfigAgent", "getAdPositionId node.adPositionId:" + adPositionId);
            }
        }
        return adPositionId;
    }

    /**
     * The argument is resolved as a position id through getConfigNodeByPosition, not looked up as
     * a map key; a missing node or an empty animator gives "fade_in".
     */
    public static String getAnimator(String adConfigId) {
        LanvaLinNode node = getConfigNodeByPosition(adConfigId);
        if (node == null || TextUtils.isEmpty(node.mAnimator)) {
            return "fade_in";
        }
        return node.mAnimator;
    }

    /**
     * 获取广告配置文件解析后节点数据的副本
     */
    public static LanvaLinNode getConfigNode(String adConfigId) {
        if (TextUtils.isEmpty(adConfigId) || !isParsed()) {
            if (debugEnabled) {
                Logger2.debug("AdConfigAgent", "getConfigNode adConfigId is empty = " + TextUtils.isEmpty(adConfigId));
            }
            return null;
        }
        LanvaLinNode rtn = null;
        LanvaLinNode tmp = null;
        // The returned clone has its own mNodes list, but the DspNode objects in it are the same
        // ones kept in the map.
        tmp = configNodes.get(adConfigId);
        if (null != tmp) {
            try {
                //返回数据副本,防止引用类型由于调用类方法而修改内部成员
                rtn = tmp.clone();
            } catch (CloneNotSupportedException ex) {
                Logger2.printStackTrace(ex);
            }
        }

        if (debugEnabled) {
            Logger2.debug("AdConfigAgent", "getConfigNode rtn == null = " + ( rtn == null));
        }
        return rtn;
    }

    /**
     * A position with no match yields a null config id, which getConfigNode rejects as empty, so
     * the result is null.
     */
    public static LanvaLinNode getConfigNodeByPosition(String adPositionId) {
        return getConfigNode(getAdConfigId(adPositionId));
    }

    /**
     * Returns the stored nodes, not clones; null means unparsed, and an empty list means there is
     * no main ad. ConcurrentHashMap holds no null values, so node needs no null check.
     */
    public static List<LanvaLinNode> getMainAdConfigNodes() {
        if (!isParsed()) {
            return null;
        }
        List<LanvaLinNode> nodes = new ArrayList<>(configNodes.size());
        for (Map.Entry<String, LanvaLinNode> entry : configNodes.entrySet()) {
            LanvaLinNode node = entry.getValue();
            if (node.mIsMainAd) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * When unparsed, the listener runs later on the executor thread and receives true only if the
     * parse produced a non-empty map; otherwise it runs at once with true. A second init before
     * the first parse ends starts another parse.
     */
    public static void init(final CompletionListener listener) {
        if (debugEnabled) {
            Logger2.debug("AdConfigAgent", "init");
        }
        if (!isParsed()) {
            if (debugEnabled) {
                Logger2.debug("AdConfigAgent", "sConfigFileName = " + configFileName);
            }
            parseExecutor.execute(new ConfigParseTask(configFileName, new ParseCallback() {
                @Override
                public void onParsed(Map<String, LanvaLinNode> configData) {
                    if (debugEnabled) {
                        Logger2.debug("AdConfigAgent", "onParseCompleted() called with: configData = [" + configData + "]");
                    }
                    saveParsedConfig(configData);
                    if (listener != null) {
                        listener.onCompleted(isParsed());
                    }
                }
            }));
        } else if (listener != null){
            listener.onCompleted(isParsed());
        }
    }

    /**
     * An empty map counts as unparsed, so an empty parse result keeps lookups failing and lets a
     * later init try again.
     */
    private static boolean isParsed() {
        if (debugEnabled) {
            Logger2.debug("AdConfigAgent", "isParsed is " + (configNodes != null && !configNodes.isEmpty()));
        }
        return !(configNodes == null || configNodes.isEmpty());
    }

    /**
     * True only when the position resolves to a node whose mIsRewardAd is set; unparsed or unknown
     * positions give false.
     */
    public static boolean isRewardAdByPosition(String adPositionId) {
        LanvaLinNode tempLanvaLinNode = getConfigNodeByPosition(adPositionId);
        return !(tempLanvaLinNode == null || !tempLanvaLinNode.mIsRewardAd);
    }

    public static boolean isRewardAdConfig(String adConfigId) {
        LanvaLinNode tempLanvaLinNode = getConfigNode(adConfigId);
        return !(tempLanvaLinNode == null || !tempLanvaLinNode.mIsRewardAd);
    }

    public static boolean isWaitLoad(String adPositionId) {
        // The position id is mapped to its config node. Defaults to true when no node is found.
        final LanvaLinNode configNode = getConfigNodeByPosition(adPositionId);
        return (null == configNode) || configNode.mWaitload;
    }

    /**
     * 保存配置数据
     */
    private static synchronized void saveParsedConfig(Map<String, LanvaLinNode> data) {
        // Synchronized and re-checking isParsed, so only the first non-empty result is installed
        // even when two parses finish.
        if (!isParsed() && data != null && !data.isEmpty()) {
            configNodes = new ConcurrentHashMap<>();
            configNodes.putAll(data);
            // Posted only when a map is actually installed; ConfigDspAgent loads its node when it
            // sees this event.
            EventCenter.getInstance().notifyObservers("mtb.observer.dsp_file_parse_action");
        }
    }

    private interface ParseCallback {
        void onParsed(Map<String, LanvaLinNode> configNodes);
    }

    /**
     * Runs on parseExecutor with the file name captured at init, and hands the parser's result to
     * the callback, which does the storing.
     */
    private static class ConfigParseTask implements Runnable {

        private final String configFileName;
        private final ParseCallback callback;

        ConfigParseTask(String configFileName, ParseCallback callback) {
            this.configFileName = configFileName;
            this.callback = callback;
        }

        private void doParse() {
            if (debugEnabled) {
                Logger2.debug("AdConfigAgent", "doParse");
            }
            DspXmlParser parser = new DspXmlParser();
            InputStream i = parser.openAssetStream(configFileName);
            if (debugEnabled) {
                Logger2.debug("AdConfigAgent", "AdConfigFileParser doParse() result " + i);
            }
            if (callback != null) {
                callback.onParsed(parser.parse2(i));
            }
        }

        @Override
        public void run() {
            long startParseTime = System.currentTimeMillis();
            if (debugEnabled) {
                Logger2.debug("AdConfigAgent", "AdConfigFileParser start parse time: " + startParseTime);
            }
            doParse();
            if (debugEnabled) {
                Logger2.debug("AdConfigAgent", "AdConfigFileParser parse cost time: " + (System.currentTimeMillis() - startParseTime));
            }
        }
    }
}

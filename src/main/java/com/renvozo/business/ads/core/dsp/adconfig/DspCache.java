/*
 * Caches Dsp lists per config id, keeping at most eight. getIDspList returns a cached non-empty
 * list or builds one with createDspList. createDspList creates a Dsp through the registry for each
 * DspNode that has a class path, builds its request from the config node and caches the result.
 * Reads and writes of the LinkedHashMap take the ConfigDspAgent class lock, since the map itself
 * is not thread-safe.
 */
package com.renvozo.business.ads.core.dsp.adconfig;

import android.text.TextUtils;

import utils.CollectionUtils;
import logging.Logger2;

import com.renvozo.business.ads.core.dsp.Dsp;
import com.renvozo.business.ads.core.dsp.DspFactory;
import com.renvozo.business.ads.core.dsp.DspRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * <p> DspCache </p>
 * <p> 该类用于缓存Dsp对象 </p>
 */
class DspCache {
    private static final boolean debugEnabled = Logger2.DEBUG;

    // 最多保留8个adConfigId对应的Dsp列表，超出时移除最早加入的
    private static Map<String, List<Dsp>> cache = new LinkedHashMap<String, List<Dsp>>(8) {
        private static final long serialVersionUID = -4550529205356538684L;

        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            // Uses insertion order, not access order. The put of a ninth distinct id makes the
            // size 9 and drops the earliest-added id; putting an existing id again keeps its old
            // place.
            return size() > 8;
        }
    };

    public static void addCache(String adConfigId, List<Dsp> iDspList) {
        if (debugEnabled) {
            Logger2.debug("DspCache", "addCache() called with adConfigId = [" + adConfigId + "], iDspList = [" + iDspList + "]");
        }
        // Empty lists are never cached, so a config that yields no Dsp is rebuilt on each lookup.
        if (TextUtils.isEmpty(adConfigId) || CollectionUtils.isEmpty(iDspList)) {
            return;
        }

        synchronized (ConfigDspAgent.class) {
            if (debugEnabled) {
                Logger2.debug("DspCache", "addCache() called with adConfigId = [" + adConfigId + "], iDspList.size() = [" + (iDspList.size()) + "]");
            }
            cache.put(adConfigId, iDspList);
        }
    }

    public static List<Dsp> createDspList(String adConfigId, LanvaLinNode configNode) {
        if (debugEnabled) {
            Logger2.debug("DspCache", "createDspList  adConfigId = " + adConfigId);
        }
        List<Dsp> dspList = null;
        // A null config node returns null without touching the cache.
        if (configNode != null) {
            final DspRegistry registry = DspFactory.getRegistry();
            dspList = new Vector<>(7);
            if (!CollectionUtils.isEmpty(configNode.mNodes)) {
                for (DspNode node : configNode.mNodes) {
                    // Nodes without a class path, or whose Dsp the registry cannot create, are
                    // skipped, so the list may be shorter than mNodes or empty.
                    if (node == null || TextUtils.isEmpty(node.dspClassPath)) {
                        continue;
                    }
                    final Dsp dsp = registry.createDsp(node.dspClassPath);
                    if (dsp == null) {
                        continue;
                    }
                    dsp.buildRequest(configNode.mAdPositionId,configNode.mPageId,node);
                    dspList.add(dsp);
                }
            }
            addCache(adConfigId, dspList);
        }
        return dspList;
    }

    public static List<Dsp> getIDspList(String adConfigId, LanvaLinNode configNode) {
        if (debugEnabled) {
            Logger2.debug("DspCache", "getIDspList");
        }
        List<Dsp> dspList = null;

        if (!TextUtils.isEmpty(adConfigId) && cache != null) {
            synchronized (ConfigDspAgent.class) {
                dspList = cache.get(adConfigId);
            }
        }

        if (CollectionUtils.isEmpty(dspList)) {
            if (debugEnabled) {
                Logger2.debug("DspCache", "getIDspList in map dspList is empty ");
            }
            dspList = createDspList(adConfigId, configNode);
        }

        return dspList;
    }
}

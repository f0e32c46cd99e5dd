/*
 * Holds the Dsp instances for one ad config id. setAdConfigId stores the id, subscribes to
 * EventCenter and calls initDspAgent, which must run on the main thread. initDspAgent fetches a
 * cloned LanvaLinNode from AdConfigAgent, then takes a Dsp list from DspCache, and counts as
 * initialized only once that list is non-empty. If the config is not parsed yet, the parse event
 * later fills lanvaLinNode through notifyAll, but the list is built only when initDspAgent is
 * called again. destroy destroys each Dsp and unsubscribes.
 */
package com.renvozo.business.ads.core.dsp.adconfig;

import android.text.TextUtils;

import utils.CollectionUtils;
import logging.Logger2;
import utils.ThreadUtils;

import events.EventCenter;
import ha.Observer2;

import com.renvozo.business.ads.core.dsp.Dsp;
import com.renvozo.business.ads.core.dsp.DspFactory;
import com.renvozo.business.ads.core.dsp.DspRequest;
import com.renvozo.business.ads.core.utils.DspClassPathUtils;
import com.renvozo.business.ads.core.utils.FeatureSwitch;

import java.util.List;
import java.util.Vector;

public class ConfigDspAgent implements DspAdConfig, Observer2<Object> {

    private static final boolean debugEnabled = Logger2.DEBUG;

    private String adConfigId;
    /**
     * Becomes true only in initDspAgent after a non-empty list is obtained; from then on
     * initDspAgent does nothing.
     */
    private volatile boolean initialized;

    /**
     * A clone from AdConfigAgent. initLanvaLinNode sets it only while it is null, and createIDsp
     * replaces it with the node of the position it builds for.
     */
    private LanvaLinNode lanvaLinNode;
    /**
     * Filled by copying references from the DspCache list, so clearing it leaves the cache intact,
     * but the Dsp objects themselves are shared with the cache.
     */
    private final List<Dsp> dspList = new Vector<>(7);
    private String animator;

    private void addConfigObserver() {
        if (debugEnabled) {
            Logger2.debug("ConfigDspAgent", "addConfigObserver");
        }
        EventCenter.getInstance().addObserver(this);
    }

    private void destroyIDspList() {
        if (debugEnabled) {
            Logger2.debug("ConfigDspAgent", "destroyIDspList");
        }
        // Null entries are skipped, and the list keeps its entries after this loop.
        for (Dsp dsp : dspList) {
            if (dsp == null) {
                continue;
            }
            if (debugEnabled) {
                Logger2.debug("ConfigDspAgent", "[20180212]destroyIDspList  dsp = " + dsp + " request = " + dsp.getRequest());
            }
            dsp.destroy();
        }
    }

    private void initLanvaLinNode() {
        if (debugEnabled) {
            Logger2.debug("ConfigDspAgent", "initLanvaLinNode");
        }
        // Only fetched while null, so neither a later parse event nor a repeated call refreshes a
        // node that is already set; an unparsed config leaves it null.
        if (lanvaLinNode == null) {
            synchronized (this) {
                lanvaLinNode = AdConfigAgent.getConfigNode(adConfigId);
            }
        }
    }

    /**
     * 初始化对应的DspList
     */
    private boolean initIDspList() {
        if (debugEnabled) {
            Logger2.debug("ConfigDspAgent", "initIDspList");
        }
        // lanvaLinNode may still be null here. In that case only a cached list can be used, and
        // with none this returns false.
        final List<Dsp> dsps = DspCache.getIDspList(adConfigId, lanvaLinNode);
        // Cleared first so repeated calls replace the contents rather than append; when no list is
        // available it stays empty and initialization fails.
        dspList.clear();
        if (!CollectionUtils.isEmpty(dsps)) {
            if (debugEnabled) {
                Logger2.debug("ConfigDspAgent", "initIDspList dspList size = " + dsps.size());
            }
            dspList.addAll(dsps);

            Dsp dsp;
            if (debugEnabled) {
                for (int i = 0; i < dspList.size(); i++) {
                    dsp = dspList.get(i);
                    Logger2.debug("ConfigDspAgent", "[20180212]initIDspList for " + i + " dsp = " + dsp + " request = " + dsp.getRequest());
                }
            }
        } else {
            if (debugEnabled) {
                Logger2.debug("ConfigDspAgent", "initIDspList dspList is emptys");
            }
            return false;
        }
        return true;
    }

    private void removeConfigObserver() {
        if (debugEnabled) {
            Logger2.debug("ConfigDspAgent", "removeConfigObserver");
        }
        EventCenter.getInstance().removeObserver(this);
    }

    @Override
    public void notifyAll(String eventName, Object... args) {
        if (debugEnabled) {
            Logger2.debug("ConfigDspAgent", "notifyAll mAdConfigId=" + adConfigId);
        }
        if ("mtb.observer.dsp_file_parse_action".equals(eventName)) {
            initLanvaLinNode();
        }
    }

    @Override
    public final List<Dsp> getDspList() {
        return dspList;
    }

    @Override
    public final String getRequestId() {
        // "-1" matches the default that AdConfigAgent.getAdPositionId uses for a missing node.
        return lanvaLinNode != null ? lanvaLinNode.mAdPositionId : "-1";
    }

    /**
     * 根据dsp的名字返回对应的dsp
     *
     * @return dsp
     */
    @Override
    public final Dsp findDsp(String dspName) {
        // Scans in list order and returns the first Dsp whose request name equals dspName ignoring
        // case, or is contained in dspName; for example, "abc" matches inside "abc_video". The
        // containment test is case-sensitive, and null comes back when nothing matches.
        if (debugEnabled) {
            Logger2.debug("ConfigDspAgent", "getIDspByName");
        }
        Dsp dsp = null;

        if (CollectionUtils.isEmpty(dspList)) {
            return dsp;
        }

        int listSize = dspList.size();
        for (int i = 0; i < listSize; i++) {
            dsp = dspList.get(i);
            DspRequest request = dsp.getRequest();
            if (dspName.equalsIgnoreCase(request.getDspName()) || dspName.contains(request.getDspName())) {
                if (debugEnabled) {
                    Logger2.debug("ConfigDspAgent", "[20180212]getIDspByName dsp = " + dsp + " request = " + dsp.getRequest());
                }
                break;
            }
            // Cleared on each pass so a loop that ends without a match returns null, not the last
            // Dsp.
            dsp = null;
        }

        return dsp;
    }

    @Override
    public final void destroy() {
        if (debugEnabled) {
            Logger2.debug("ConfigDspAgent", "destroy");
        }
        destroyIDspList();
        removeConfigObserver();
    }

    /**
     * Resolves the class path for dspName and has the registry create the Dsp, returning null if
     * either step fails. When FeatureSwitch is on for the position, the request uses the fixed
     * page id "startup_page_id" and no node. Otherwise it uses that position's page id and the
     * DspNode with the same class path.
     */
    public Dsp createIDsp(String adPositionId, String dspName) {
        String classPath = DspClassPathUtils.getClassPath(dspName);
        if (debugEnabled) {
            Logger2.info("ConfigDspAgent", "getIDspByName \nadPositionId   : " + adPositionId + "\ndspName    : " + dspName + "\nclassPath  : " + classPath);
        }
        DspNode node;
        if (TextUtils.isEmpty(classPath)) {
            if (debugEnabled) {
                Logger2.info("ConfigDspAgent", "getIDspByName info is null, return");
            }
            return null;
        }
        final Dsp dsp = DspFactory.getRegistry().createDsp(classPath);
        if (dsp == null) {
            return null;
        }
        if (FeatureSwitch.isEnabled(adPositionId)) {
            //如果是开屏素材id，需要采用开屏adPositionId生成对应的DspRequest
            if (debugEnabled) {
                Logger2.info("ConfigDspAgent", "createIDsp is Startup adPositionId");
            }
            dsp.buildRequest(adPositionId, "startup_page_id", null);
        } else {
            // This overwrites the agent's own lanvaLinNode, so getRequestId then reports this
            // position.
            lanvaLinNode = AdConfigAgent.getConfigNodeByPosition(adPositionId);
            node = null;
            if (lanvaLinNode != null && lanvaLinNode.mNodes != null) {
                for (DspNode dspNode : lanvaLinNode.mNodes) {
                    if (classPath.equals(dspNode.dspClassPath)) {
                        if (debugEnabled) {
                            Logger2.info("ConfigDspAgent", "getIDspByName match class path, get node : " + node);
                        }
                        node = dspNode;
                        break;
                    }
                }
            }
            // If the position has no config or no DspNode with this class path, the Dsp is
            // returned without a built request.
            if (lanvaLinNode != null && node != null) {
                dsp.buildRequest(adPositionId, lanvaLinNode.mPageId, node);
                if (debugEnabled) {
                    Logger2.info("ConfigDspAgent", "getIDspByName , dsp != null && node != null && mLanvaLinNode != null, build request, adPositionId : " + lanvaLinNode.mAdPositionId + ", mPageId : " + lanvaLinNode.mPageId);
                }
            }
        }
        if (debugEnabled) {
            Logger2.debug("ConfigDspAgent", "[20180212]createIDsp dsp = " + dsp + " request = " + dsp.getRequest());
        }
        return dsp;
    }

    /**
     * Throws a RuntimeException off the main thread. Returns false until a non-empty Dsp list is
     * obtained, retrying on every call; animator is taken from the node at that moment.
     */
    public final boolean initDspAgent() {
        if (debugEnabled) {
            Logger2.debug("ConfigDspAgent", "initDspAgent");
        }
        if (ThreadUtils.isMainThread()) {
            if (!initialized) {
                initLanvaLinNode();
                if (initIDspList()) {
                    animator = lanvaLinNode != null ? lanvaLinNode.mAnimator : null;
                    initialized = true;
                }
            }
        } else {
            throw new RuntimeException("Please call the method in mainthread");
        }
        return initialized;
    }

    /**
     * Runs initDspAgent, so it too must be called on the main thread; once the agent is
     * initialized, a new id neither refetches the node nor rebuilds the list.
     */
    public final void setAdConfigId(String configId) {
        if (debugEnabled) {
            Logger2.debug("ConfigDspAgent", "setAdConfigId");
        }
        adConfigId = configId;
        // The observer is registered before the first attempt, so a config parsed after this call
        // still triggers initLanvaLinNode.
        addConfigObserver();
        initDspAgent();
    }
}

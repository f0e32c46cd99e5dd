/*
 * Builds and holds the list of Dsp instances for one ad request. The configs constructor looks
 * each DspRequest's class path up in the registry from DspFactory, builds its request with the
 * config's position and page id, and keeps only the Dsps the registry resolves. The no-arg
 * constructor starts with an empty list that addDefaultDsps can fill. findDsp searches that list
 * by name, and destroy releases every entry.
 */
package com.renvozo.business.ads.core.dsp.adconfig;

import android.text.TextUtils;

import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.dsp.Dsp;
import com.renvozo.business.ads.core.dsp.DspFactory;
import com.renvozo.business.ads.core.dsp.DspRegistry;
import com.renvozo.business.ads.core.dsp.DspRequest;

import utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public final class DefaultDspAdConfig implements DspAdConfig {
    /**
     * Only ever appended to, never cleared. Entries come first in config order, then in the order
     * addDefaultDsps adds them.
     */
    private final List<Dsp> dspList = new ArrayList<>();
    /**
     * Stays null when the no-arg constructor is used.
     */
    private List<DspRequest> configs;
    private String requestId = null;

    public DefaultDspAdConfig() {}

    public DefaultDspAdConfig(List<DspRequest> configs) {
        this.configs = configs;
        buildDspList();
    }

    private void buildDspList() {
        if (!CollectionUtils.isEmpty(configs)) {
            DspRegistry registry = DspFactory.getRegistry();
            // A config whose class path the registry cannot resolve is skipped without any error.
            for (ListIterator<DspRequest> iterator = configs.listIterator(0); iterator.hasNext(); ) {
                DspRequest config = iterator.next();
                Dsp dsp = registry.getDsp(config.getDspClassPath());
                if (dsp != null) {
                    dsp.buildRequest(config.getPositionId(), config.getPageId(), null);
                    dspList.add(dsp);
                }
            }
        }
    }

    @Override
    public List<Dsp> getDspList() {
        return dspList;
    }

    @Override
    public String getRequestId() {
        // A null or empty config list gives "-1".
        if(CollectionUtils.isEmpty(configs)){
            return "-1";
        }
        // Only the first config's position id is used, even when several configs are present.
        return configs.get(0).getPositionId();
    }

    @Override
    public Dsp findDsp(String dspName) {
        if (!CollectionUtils.isEmpty(dspList) && !TextUtils.isEmpty(dspName)) {
            for (ListIterator<Dsp> iterator = dspList.listIterator(0); iterator.hasNext(); ) {
                Dsp dsp = iterator.next();
                String dspName_ = dsp.getRequest().getDspName();
                // A Dsp matches if its name equals the query ignoring case, or if the lowercased
                // query contains it; for example, the query "abc_banner" matches a Dsp named
                // "ABC". The first match in list order wins.
                if (dspName.equalsIgnoreCase(dspName_) || dspName.toLowerCase().contains(dspName_.toLowerCase())) {
                    return dsp;
                }
            }
        }
        return null;
    }

    @Override
    public void destroy() {
        // The Dsps stay in the list after being destroyed.
        for (Dsp dsp : dspList) {
            if (dsp == null) {
                continue;
            }
            dsp.destroy();
        }
    }

    /**
     * Each call appends again and does not check for entries already in the list.
     */
    public void addDefaultDsps() {
        final DspRegistry registry = DspFactory.getRegistry();
        List<String> defaultDspPaths = new ArrayList<>();
        defaultDspPaths.add("com.renvozo.business.ads.meitu.Meitu");
        defaultDspPaths.add("com.renvozo.business.ads.dfp.DFP");

        for (String defaultDspPath : defaultDspPaths) {
            Dsp dsp = registry.getDsp(defaultDspPath);
            if (dsp == null) {
                continue;
            }
            // Every default Dsp gets the StartupAdClient position id and the fixed page id
            // "startup_page_id".
            dsp.buildRequest(StartupAdClient.getInstance().getPositionId(), "startup_page_id", null);
            dspList.add(dsp);
        }
    }

    public List<DspRequest> getConfigs() {
        return configs;
    }
}

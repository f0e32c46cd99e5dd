package com.renvozo.business.ads.core.bean.background;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;

/** The load parameters and ad of a background hot-start ad, kept to report its click later. */
public class BackgroundReportInfoBean {
    public final SyncLoadParams syncLoadParams;
    public final AdDataBean adData;

    public BackgroundReportInfoBean(SyncLoadParams syncLoadParams, AdDataBean adData) {
        this.syncLoadParams = syncLoadParams;
        this.adData = adData;
    }
}

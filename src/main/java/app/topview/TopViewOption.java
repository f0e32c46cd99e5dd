/*
 * Pairs an ad's data bean with its load parameters as the input to TopView.initData, which treats
 * either being null, or a missing index bean, as a render failure.
 */
package app.topview;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;

/**
 * 开机数据结构
 */
public class TopViewOption {
    public AdDataBean adData;
    public SyncLoadParams loadParams;

    public TopViewOption(AdDataBean adDataBean, SyncLoadParams loadParams) {
        this.adData = adDataBean;
        this.loadParams = loadParams;
    }

    @Override
    public String toString() {
        return "TopViewOption{"
                + ", mAdDataBean=" + adData
                + ", mSyncloadParams=" + loadParams
                + '}';
    }
}

package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.bean.AdIdxBean;

/** Picks which cached ad indexes a processor may use. */
public interface AdIdxFilter {
    boolean isMatch(AdIdxBean adIdxBean);

    default boolean accept(AdIdxBean adIdxBean) {
        return isMatch(adIdxBean);
    }
}

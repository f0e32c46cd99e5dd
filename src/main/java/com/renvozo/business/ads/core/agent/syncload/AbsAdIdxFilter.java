package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.bean.AdIdxBean;

/** Filter whose rule is written as match(). */
public abstract class AbsAdIdxFilter implements AdIdxFilter {
    public abstract boolean match(AdIdxBean adIdx);

    @Override
    public boolean isMatch(AdIdxBean adIdxBean) {
        return match(adIdxBean);
    }
}

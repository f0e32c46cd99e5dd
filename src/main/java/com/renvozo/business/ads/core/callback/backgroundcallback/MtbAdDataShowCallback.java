package com.renvozo.business.ads.core.callback.backgroundcallback;

import com.renvozo.business.ads.core.bean.background.BackgroundExtendBean;
import com.renvozo.business.ads.core.bean.background.BackgroundRenderInfoBean;

/** Told what the background hot-start ad to show is (null with an error code when there is none). */
public interface MtbAdDataShowCallback {
    void onAdDataReturnToShow(BackgroundRenderInfoBean renderInfo, int code, BackgroundExtendBean extendBean);
}

package com.renvozo.business.ads.core.callback.backgroundcallback;

import com.renvozo.business.ads.core.bean.AsyncLoadApiBean;
import com.renvozo.business.ads.core.bean.background.UrlBean;

import java.util.List;

/** Told which files the background ads of a prefetch need downloaded. */
public interface MtbAdDataDownloadCallback {
    void onAdDataReturnToDownload(AsyncLoadApiBean asyncLoadBean, List<UrlBean> urls);
}

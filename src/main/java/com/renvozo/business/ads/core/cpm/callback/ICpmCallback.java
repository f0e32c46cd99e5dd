/*
 * Per-DSP hooks keyed by Config: a boolean intercept check, network success, ad-data success, and
 * failure with an error code.
 */
package com.renvozo.business.ads.core.cpm.callback;

import com.renvozo.business.ads.core.cpm.config.ConfigInfo;

public interface ICpmCallback {
    boolean onIntercept(ConfigInfo.Config config);

    void onSuccess(ConfigInfo.Config config);

    void onAdDataSuccess(ConfigInfo.Config config);

    void onFailure(ConfigInfo.Config config, int errorCode);
}

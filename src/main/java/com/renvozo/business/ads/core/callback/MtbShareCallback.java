/*
 * Receives a click on a share item, with the Context and the ShareInfo of that item.
 */
package com.renvozo.business.ads.core.callback;

import android.content.Context;
import com.renvozo.business.ads.core.bean.ShareInfo;

public interface MtbShareCallback {
    void onItemClick(Context context, ShareInfo shareInfo);
}

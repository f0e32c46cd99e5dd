/*
 * Opens an ad model's H5 address through the ad web launcher; the View overload just borrows the
 * view's context.
 */
package com.renvozo.immersive.ad.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.renvozo.immersive.ad.bean.AdvertisementModel;
import com.renvozo.mtcpweb.LaunchWebParams;

import ad.deeplink.AdvertiseWebLauncher;

/** Opens an immersive ad page: its H5 address in the ad web page. */
public final class AdPageLauncher {
    private AdPageLauncher() {
    }

    public static void open(Context context, AdvertisementModel model) {
        // A missing context, model or address returns quietly and opens nothing.
        if (context == null || model == null || TextUtils.isEmpty(model.html5Url)) {
            return;
        }
        AdvertiseWebLauncher.launch(context, new LaunchWebParams.Builder(model.html5Url, "").create());
    }

    public static void open(View view, AdvertisementModel model) {
        // A null view throws here, before any check runs.
        open(view.getContext(), model);
    }
}

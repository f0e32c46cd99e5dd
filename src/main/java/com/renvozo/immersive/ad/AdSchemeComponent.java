package com.renvozo.immersive.ad;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.immersive.ad.bean.AdvertisementModel;
import com.renvozo.immersive.ad.ui.AdPageLauncher;
import com.renvozo.schemetransfer.ISchemeProcessor;
import com.renvozo.schemetransfer.SchemeEntity;

/** The immersive ad's scheme host: a link with a page id and an H5 address opens that ad page. */
class AdSchemeComponent implements ISchemeProcessor {
    @Override
    public boolean processUri(boolean fromTransferActivity, Context context, SchemeEntity entity) {
        Uri uri = entity == null ? null : entity.mUri;
        if (context == null || uri == null || uri.isOpaque()) {
            return false;
        }
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        AdPageLauncher.open(context, new AdvertisementModel.Builder()
                .setPageId(uri.getQueryParameter("page_id"))
                .setHtml5Url(url)
                .create());
        if (fromTransferActivity && context instanceof Activity) {
            // the transfer screen re-sends its link on each resume: it closes once the page is open
            ((Activity) context).finish();
        }
        return true;
    }
}

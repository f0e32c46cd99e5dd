/*
 * Fetches the remote ad configuration and stores its close flag in Prefs under key.is.ad.close.
 */
package app.update;

import utils.GsonUtils;
import com.renvozo.toolcollection.videoeditor.bean.AdInfo;
import app.download2.ConfigUrls;
import app.download2.DownloadCallback;
import app.download2.HttpFetcher;
import prefs.Prefs;

public class AdFetchTask implements Runnable {

    @Override
    public void run() {
        HttpFetcher.fetch(ConfigUrls.AD_CONFIG_URL, new DownloadCallback() {
            @Override
            public void onSuccess(String jsonString) {
                AdInfo adInfo = GsonUtils.fromJson(jsonString, AdInfo.class);
                // JSON that cannot be parsed yields null and leaves the stored flag unchanged; a
                // failed fetch likewise changes nothing.
                if (adInfo == null) {
                    return;
                }

                Prefs.putBoolean("key.is.ad.close", adInfo.isClose);
            }

            @Override
            public void onFailure() {

            }
        });
    }
}

package app.update;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renvozo.toolcollection.videoeditor.bean.AdInfo;
import app.download2.ConfigUrls;
import app.download2.DownloadCallback;
import app.download2.HttpFetcher;
import prefs.Prefs;

public class AdFetchTask implements Runnable {

    private Gson gson = new Gson();

    @Override
    public void run() {
        HttpFetcher.fetch(ConfigUrls.AD_CONFIG_URL, new DownloadCallback() {
            @Override
            public void onSuccess(String jsonString) {
                AdInfo adInfo;
                try {
                    adInfo = gson.fromJson(jsonString, AdInfo.class);
                } catch (JsonParseException e) {
                    return;
                }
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

/*
 * Prepares one automatically chosen music track. start fetches an entity from the music pool
 * endpoint or reuses cachedEntity, then hands it to handleEntity. An entity that is not online is
 * marked ready at once. Otherwise its zip is downloaded in the background, and ready is set once
 * onDownloadState sees the matching status. Progress is shared through public static flags.
 */
package music.autoselect;

import android.text.TextUtils;

import com.renvozo.bean.music.AutoSelectMusicResponseBean;
import com.renvozo.common.AppLocalConfig;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.pug.core.PugLog;

import app.async.BackgroundExecutor;
import app.network.ApiUrls;
import download.AppDownloader;
import download.DownloadStatus;

public class AutoSelectMusicManager {

    public static boolean enabled = false;
    public static boolean ready = false;
    public static boolean requesting = false;

    public static MusicItemEntity cachedEntity;

    public static void start() {
        // Set before the fetch so readers see it at once. Calling start while a fetch is in flight
        // starts another one.
        requesting = true;
        new MusicPoolRequest().fetchEntity(AutoSelectMusicManager::handleEntity);
    }

    private static void handleEntity(MusicItemEntity entity) {
        if (entity.isOnline()) {
            String url = entity.getZip_url();
            // A missing zip URL clears ready instead of downloading. fetchEntity only rejects a
            // null URL, so an empty string can reach here.
            if (TextUtils.isEmpty(url)) {
                ready = false;
                return;
            }
            // The download starts from BackgroundExecutor.post and is watched with observeForever,
            // so onDownloadState receives every state the download passes through.
            BackgroundExecutor.post(() -> AppDownloader.getInstance()
                    .download(url, entity.getDownloadPath())
                    .observeForever(AutoSelectMusicManager::onDownloadState));
        } else {
            ready = true;
        }
    }

    private static void onDownloadState(DownloadStatus status) {
        PugLog.recordLevel4("zyyyyyy", "autoDownloadRecommendMusic: " + status);
        // status 2 marks the music as ready
        if (status.getStatus() == 2) {
            // Other statuses never reset ready, so once set it stays set.
            ready = true;
        }
    }

    private interface EntityCallback {
        void onEntity(MusicItemEntity entity);
    }

    private static class MusicPoolRequest extends BaseApi {

        private void fetchEntity(EntityCallback callback) {
            // With a cached entity the callback runs synchronously on the caller's thread. After a
            // fresh response it runs on BackgroundExecutor instead.
            if (cachedEntity != null) {
                callback.onEntity(cachedEntity);
            } else {
                String url = ApiUrls.getApiUrlPreHwBeta() + "/tool/material/music_pool.json";
                HttpRequest2 request = new HttpRequest2();
                request.url(url);
                // is_test is 1 when the local tool-data test switch is on and 0 otherwise.
                request.addUrlParam("is_test",
                                   AppLocalConfig.switch_tool_data_test.getConfigSwitch() ? "1" :
                                           "0");
                GET(request, new BaseResponseCallback<AutoSelectMusicResponseBean>() {

                    @Override
                    public void handleResponseSuccess(AutoSelectMusicResponseBean responseBean,
                                                      boolean isCache) {
                        super.handleResponseSuccess(responseBean, isCache);
                        // A null bean, entity or zip URL ends the request without calling back, so
                        // nothing is cached and ready keeps its value.
                        if (responseBean == null || responseBean.getMusicItemEntity() == null ||
                                responseBean.getMusicItemEntity().getZip_url() == null) {
                            return;
                        }
                        cachedEntity = responseBean.getMusicItemEntity();
                        BackgroundExecutor.getInstance().execute(() -> callback.onEntity(cachedEntity));
                    }
                });
            }
        }
    }
}

/*
 * Base for uploaders: create returns an UploaderDispatcher, and subclasses implement upload and
 * getConfig. shouldRetry is the shared rule for whether a failed result may be sent again to the
 * backup host. NetworkWaitHandler is the default wait used before that retry when the device is
 * offline.
 */
package upload;

import android.text.TextUtils;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffModels.HostConfig;
import com.renvozo.puff.PuffModels.TokenInfo;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.PuffOption;
import com.renvozo.puff.error.PuffErrors;

import ds.UploadClient;
import net.NetworkUtil;
import device.puff.PuffStatistics;
import logging.Logger2;

public abstract class BaseUploader {


    public static BaseUploader create(HostConfig hosts) {
        return new UploaderDispatcher(hosts);
    }

    /**
     * A null or cancelled task never retries; a null result with a live task always does. Network
     * errors, server errors, 200 and 406 retry only when a backup URL is set, and any other status
     * never retries.
     */
    public boolean shouldRetry(UploadResult result, UploadClient.CancelableTask task, HostConfig host) {
        if (task == null || task.isCancelled()) {
            return false;
        }

        if (result == null) {
            return true;
        }

        final int statusCode = result.statusCode;

        if (PuffErrors.isNetworkError(statusCode) ||
                PuffErrors.isServerError(statusCode) ||
                statusCode == 200 ||
                statusCode == 406) {

            return !TextUtils.isEmpty(host.backupUrl);
        }

        return false;
    }

    public abstract UploadResult upload(HostConfig hostConfig, PuffBean bean,
                                        PuffStatistics statistics, TokenInfo tokenStr,
                                        UploadClient.CancelableTask task, UploadClient.UploadCallback listener);

    public abstract UploadClient getConfig();

    /**
     * Blocks the caller while offline, checking six times with 500 ms sleeps, so about 3 s at
     * most; it returns quietly even if still offline.
     */
    public static class NetworkWaitHandler implements PuffOption.ReadyHandler {
        private static final int NETWORK_CHECK_TRY_MAX_TIMES = 6;
        private static final int NETWORK_CHECK_SLEEP          = 500;

        @Override
        public void onReady() {
            if (NetworkUtil.isNetworkConnected()) {
                return;
            }
            for (int i = 0; i < NETWORK_CHECK_TRY_MAX_TIMES; i++) {
                try {
                    Thread.sleep(NETWORK_CHECK_SLEEP);
                } catch (InterruptedException e) {
                    Logger2.error(e);
                    // Restores the interrupt flag so the caller can still see it, and stops
                    // waiting at once.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Throwable e) {
                    Logger2.error(e);
                }
                if (NetworkUtil.isNetworkConnected()) {
                    return;
                }
            }
        }
    }
}

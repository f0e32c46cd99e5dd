/*
 * Stand-in for the uploader of the app's own copy of the Qiniu upload SDK (not to be had): hands
 * each upload to the served Qiniu SDK's UploadManager (form upload, or chunked with resume records
 * above the put threshold) and waits for its answer.
 */
package storage;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public final class UploadManager {

    private final com.qiniu.android.storage.UploadManager manager;

    public UploadManager(UploadConfiguration config) {
        manager = new com.qiniu.android.storage.UploadManager(config.configuration);
    }

    /**
     * Uploads the file under key with the upload token and blocks until the SDK answers. The SDK
     * answers on the main thread, so this must not be called there.
     */
    public ResponseInfo upload(File file, String key, String token, UploadOptions options) throws InterruptedException {
        final ResponseInfo[] answer = new ResponseInfo[1];
        final CountDownLatch done = new CountDownLatch(1);
        manager.put(file, key, token, (doneKey, info, response) -> {
            answer[0] = info;
            done.countDown();
        }, options);
        done.await();
        return answer[0];
    }
}

package ds;

import com.renvozo.puff.PuffModels.UploadResult;

import device.puff.PuffStatistics;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The uploader's HTTP client: sends one request (a whole file as a form, or a block of bytes) to an
 * upload host and returns the host's answer as an UploadResult.
 */
public interface UploadClient {

    UploadResult upload(String url, UploadRequest request, CancelableTask task, UploadCallback callback);

    /** Asked between writes whether the upload was cancelled. */
    interface CancelableTask {
        boolean isCancelled();
    }

    /** Told how many bytes of the current request were sent. */
    interface UploadCallback {
        void onProgress(long total);
    }

    /** One request: a file sent as a form with params, or raw bytes sent as the body. */
    class UploadRequest {
        public final File file;
        public final byte[] data;
        public final long size;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> params = new HashMap<>();
        public String fileName;
        public String mimeType;
        public PuffStatistics statistics;

        public UploadRequest(File file, byte[] data, long size) {
            this.file = file;
            this.data = data;
            this.size = size;
        }
    }
}

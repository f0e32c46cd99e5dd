/*
 * Static media helpers. They read a video's duration through an FFmpeg editor, check available
 * storage against a fixed threshold, and ask the system media scanner to index a file. The scan
 * can run with an optional client that retries while no uri comes back. Each helper that opens an
 * editor closes and releases it in a finally block.
 */
package app.effect;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.media.tools.editor.MTMVVideoEditor;
import com.renvozo.pug.core.PugLog;
import com.mt.mtxx.ApmHelper;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

import display.DensityUtils;
import utils.FileUtils;
import storage.StorageUtil;

public class MediaUtils2 {

    public static final String TAG = "h";

    /**
     * Returns the editor's getVideoDuration value unchanged. It is 0 when the file is missing,
     * cannot be opened, or any exception is thrown.
     */
    public static double getVideoDuration(String videoPath) {
        if (!FileUtils.isFileExist(videoPath)) {
            return 0;
        }
        double durationMs = 0;
        MTMVVideoEditor videoEditor = null;
        try {
            videoEditor = com.renvozo.media.tools.editor.VideoEditorFactory.obtainFFmpegVideoEditor(BaseApplication.getApplication());
            if (videoEditor.open(videoPath)) {
                durationMs = videoEditor.getVideoDuration();
            }
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only an IllegalStateException from close or release is caught here, and the duration
            // read before it is still returned.
            try {
                if (videoEditor != null) {
                    videoEditor.close();
                    videoEditor.release();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return durationMs;
    }

    public static boolean hasFreeSpace() {
        // True when the reported available size is at least 76800, in whatever units
        // StorageUtil.getAvailableSize reports.
        return (StorageUtil.getAvailableSize() >= 76800L);
    }

    /**
     * 扫描多媒体库，让文件及时加入系统媒体库
     */
    public static void scanMedia(String path) {
        // A missing file is skipped without a scan, so no callback ever happens.
        if (FileUtils.isFileExist(path)) {
            MediaScannerConnection.scanFile(BaseApplication.getApplication(),
                    new String[]{path}, null, null);
        }
    }

    public static void scanMediaWithClient(String path, MediaScannerConnection.MediaScannerConnectionClient client) {
        if (FileUtils.isFileExist(path)) {
            MediaScannerConnection.scanFile(BaseApplication.getApplication(),
                    new String[]{path}, null, client);
        }
    }


    /**
     * Passes itself back as the client on each retry, so one counter is shared across all
     * attempts; new ScanRetryClient(2) allows at most three scans of a path in total.
     */
    public static class ScanRetryClient implements MediaScannerConnection.MediaScannerConnectionClient {

        int retryTimes;

        public ScanRetryClient(int aRetryTimes) {
            this.retryTimes = aRetryTimes;
        }

        @Override
        public void onMediaScannerConnected() {
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            PugLog.log(MediaUtils2.TAG, "onScanCompleted path:" + path + " ,\nuri: " + uri + " ,retryTimes: " + retryTimes);
            if (uri == null && retryTimes > 0) { // 扫描未得到 uri 时重试
                // The decrement comes before the rescan so the chain stops at 0. If the file no
                // longer exists, scanMediaWithClient does nothing and the chain also ends.
                --retryTimes;
                scanMediaWithClient(path, this);
            }
        }
    }


    public static void reportDeviceMode() {
        if (ApmHelper.get() != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("DeviceMode", DensityUtils.getDeviceMode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}

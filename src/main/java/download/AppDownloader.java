/*
 * Downloads a file from a URL to a given path over the shared HTTP client and reports state
 * through one DownloadLiveData per URL. The body is written to a ".downloading" copy that is
 * renamed when done. Two concurrent maps keyed by URL hold the shared state: the LiveData that
 * callers observe, and the in-flight request used for cancelling. fetchFile chooses between
 * returning a running download, reporting a file already on disk as finished, asking about mobile
 * data, or calling startHttpDownload. The callbacks of startHttpDownload update the status and
 * clear the maps on success or failure.
 */
package download;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.framework.R;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.mtxx.global.config.AppPaths;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import app.net.download.ResumableFileHandler;
import toast.ToastUtil;
import utils.NetworkUtils;

/**
 * 文件下载管理
 */
public class AppDownloader {
    private static final String appConfigValue = AppPaths.getTemplateDirectory();

    //管理download
    private final ConcurrentHashMap<String,DownloadLiveData> liveDataMap = new ConcurrentHashMap<>();

    /**
     * Holds a request from its start until it finishes, fails or is cancelled; while a URL is
     * present here, a second start for that URL is refused.
     */
    private final ConcurrentHashMap<String, HttpRequest2> downloadCalls =new ConcurrentHashMap<>();

    /**
     * The holder class is initialized only on the first call, and the JVM makes that
     * initialization thread-safe, so every caller gets the same instance.
     */
    public static AppDownloader getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * 对外提供的下载方法
     * */
    public DownloadLiveData download(@NonNull String url,String filePath){
        // No context and no Wi-Fi requirement are passed, so from here fetchFile never shows the
        // dialog; it goes straight to the HTTP download unless the file already exists or a
        // download is running.
        return  fetchFile(null, url,filePath,false,null);
    }

    /**
     * 将下载任务取消
     * */
    public void cancelDownload(String url){
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Only a URL with a live request is cancelled. Removing the request first lets a new
        // download of the same URL start later. The CANCEL status carries progress 0, and the
        // LiveData leaves the map, so getLiveData then returns null.
        final HttpRequest2 call = downloadCalls.remove(url);
        if (call != null) {
            call.cancel();
            DownloadLiveData downloadLiveData = liveDataMap.get(url);
            if (downloadLiveData != null) {
                downloadLiveData.setProgress(0);
                downloadLiveData.postValue(new DownloadStatus(url,0,DownloadStatus.CANCEL));
                liveDataMap.remove(url);
            }
        }

    }

    /**
     * 获取liveData,通过liveData获取进度情况
     * */
    @Nullable
    public DownloadLiveData getLiveData(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return liveDataMap.get(url);
    }

    /**
     * wifion为true且不在wifi环境时，先弹窗确认再下载
     */
    private DownloadLiveData fetchFile(Context context, @NonNull String url, String filePath, boolean wifion, FinishListener listener) {
        //构建liveData
        DownloadLiveData downloadLiveData = getOrCreateLiveData(url);

        //如果本地没有值,创建新的状态
        DownloadStatus downloadStatus = downloadLiveData.getValue() == null ?
                new DownloadStatus(url) : downloadLiveData.getValue();

        // A URL that is already in flight returns its existing LiveData, so observers share one
        // request instead of starting another.
        if (downloadStatus.getStatus() == DownloadStatus.STATUS_DOWNLOADING || downloadCalls.containsKey(url)) {
            return downloadLiveData;
        }


        // A final file already on disk is reported as SUCCESS at 100 with no request. The LiveData
        // is removed from the map but still returned, so only this caller sees the post.
        if (new File(filePath).exists()) {
            liveDataMap.remove(url);
            downloadStatus.setStatus(DownloadStatus.SUCCESS);
            downloadStatus.setProgress(100);
            downloadLiveData.postValue(downloadStatus);
            return downloadLiveData;
        }
        // 目标下载文件
        final String targetPath = filePath + ".downloading";

        // 如果指定了需要wifi的情况，并且当前不是在wifi环境上发起的下载
        if (wifion && !NetworkUtils.isWifiConnected(context)) {
            // With no network at all, only a toast is shown. On mobile data, the download waits
            // until the user picks yes, and no does nothing. Either way, the LiveData comes back
            // with no new status posted.
            if (!NetworkUtils.isNetworkConnected(context)) {
                ToastUtil.showResToast(R.string.feedback_error_network);
            } else {
                CommonAlertDialog dialog = new CommonAlertDialog.Builder(context).setMessage(R.string.non_wifi_alert).setPositiveButton(R.string.option_yes,
                        (dialog1, which) -> onDialogConfirmed(url,targetPath,downloadLiveData,downloadStatus,listener,dialog1,which)).setNegativeButton(R.string.option_no, null).create();
                dialog.show();
            }
        } else {
            startHttpDownload(url, targetPath, downloadLiveData, downloadStatus, listener);

        }

        return downloadLiveData;

    }

    private void startHttpDownload(String url, final String targetPath, DownloadLiveData downloadLiveData, DownloadStatus downloadStatus, final FinishListener listener) {

        // ENQUEUE is posted at once. STATUS_DOWNLOADING is set later in onDownloadStart without a
        // post of its own, so observers first see it with the next progress update.
        downloadStatus.setStatus(DownloadStatus.ENQUEUE);
        downloadLiveData.postValue(downloadStatus);

        final File targetFile = new File(targetPath);
        final File folder = targetFile.getParentFile();

        // The temporary file's parent folder must exist before the handler writes into it.
        if(!folder.exists()){
            folder.mkdirs();
        }

        HttpRequest2 request = new HttpRequest2();
        request.url(url);
        request.setRequestSupportFileResumeFromBreakPoint(BaseApplication.getApplication());
        // The request is registered before execute so that cancelDownload can find it while it
        // runs.
        downloadCalls.put(url, request);


        HttpClient.getInstance().execute(request, new ResumableFileHandler(targetPath) {
            @Override
            public void onDownloadStart(long contentLength, long breakPoint) {
                downloadStatus.setStatus(DownloadStatus.STATUS_DOWNLOADING);
            }

            @Override
            public void onFinish(long offset, long suffix, long contentLength) {
                // Success is handled only when the temporary file exists; otherwise this callback
                // does nothing.
                if (targetFile.exists()) {

                    downloadCalls.remove(url);

                    // Successful download here
                    int pos = targetPath.indexOf(".downloading");

                    // Stripping the suffix gives the final path, e.g. /a/b.zip.downloading becomes
                    // /a/b.zip, which is the path fetchFile checks for an existing file.
                    if (pos != -1) {
                        String newTargetPath = targetPath.substring(0, pos);
                        targetFile.renameTo(new File(newTargetPath));
                    }


                    downloadStatus.setStatus(DownloadStatus.SUCCESS);
                    downloadLiveData.postValue(downloadStatus);

                    //清空liveData
                    liveDataMap.remove(url);

                    if (listener != null) {
                        listener.onFinish();
                    }
                }
            }

            @Override
            public void onProgress(long totalSize, long updateSize, long finishedLength) {//下载进度
                // Example: totalSize 1000, updateSize 600 and finishedLength 300 give (1000 - 600
                // + 300) / 1000 * 100 = 70.
                int progress = (int) (((float) (totalSize - updateSize + finishedLength)) / totalSize * 100);
                // Locking on the downloader serializes changes to the shared status object across
                // progress callbacks.
                synchronized (AppDownloader.this) {
                    downloadStatus.setProgress(progress);
                    downloadLiveData.postValue(downloadStatus);
                }

            }


            @Override
            public void onFailure(HttpRequest2 request, int bytesRead, Exception exception) {
                // 被取消的请求不作为失败处理
                if (request.isCanceled()) {
                    // cancelDownload has already posted CANCEL and cleared both maps, so returning
                    // here keeps that status from being overwritten by FAIL.
                    return;
                }

                // Clearing both maps lets a later download call retry the URL with a fresh
                // LiveData. Posting FAIL makes DownloadLiveData reset its own progress to -1.
                downloadCalls.remove(url);
                liveDataMap.remove(url);
                downloadStatus.setStatus(DownloadStatus.FAIL);
                downloadStatus.setProgress(0);
                downloadLiveData.postValue(downloadStatus);


                //下载失败时,不删除文件

            }


        });

    }

    /**
     * Creates and registers the LiveData for a URL on first use. It stays registered until
     * success, failure or cancel removes it.
     */
    private DownloadLiveData getOrCreateLiveData(@NonNull String url) {
        DownloadLiveData downloadLiveData = liveDataMap.get(url);
        if(downloadLiveData == null){
            downloadLiveData = new DownloadLiveData();
            liveDataMap.put(url, downloadLiveData);
        }

        return downloadLiveData;
    }

    /**
     * 提供下载回调接口
     */
    public interface FinishListener {
        void onFinish();
    }

    /**
     * Confirming starts the download with the values captured when fetchFile built the dialog.
     */
    private void onDialogConfirmed(String url, final String targetPath, DownloadLiveData downloadLiveData, DownloadStatus downloadStatus, final FinishListener listener, DialogInterface dialog, int which) {
        startHttpDownload(url, targetPath, downloadLiveData, downloadStatus, listener);
    }

    /**
     * Lazy holder: INSTANCE is created only when getInstance first touches this class.
     */
    private static class InstanceHolder {
        private static final AppDownloader INSTANCE =new AppDownloader();
    }
}

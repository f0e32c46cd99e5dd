/*
 * Downloads zip packages for CFModel items and unpacks them into each model's local folder. A map
 * holds one running request per joint id. startDownload makes a resumable request that saves the
 * zip in that folder. On finish, the zip is unzipped beside itself and deleted, and a LabeledFlag
 * with the outcome is posted on the default EventBus. Finish and failure both remove the map
 * entry. cancelTask stops a running request and drops it.
 */
package app.zaldemex.download;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.modularcloudfilter.model.CFModel;
import com.renvozo.meitupic.modularcloudfilter.util.ZaldeMexUtils;

import java.io.File;
import java.util.HashMap;

import app.file.FileUtils;
import app.material.PathResolver;
import app.net.download.ResumableFileHandler;
import model2.LabeledFlag;
import org.greenrobot.eventbus.EventBus;
import com.renvozo.grace.http.HttpClient;

public class ZaldeMexDownloader {

    /**
     * A key present here means a download is running, so a second startDownload for that joint id
     * returns at once.
     */
    private final HashMap<String, HttpRequest2> tasks = new HashMap<>();

    private static ZaldeMexDownloader instance = null;

    /**
     * init runs only when the instance is first created, and its body is empty.
     */
    public synchronized static ZaldeMexDownloader getInstance() {
        if (instance == null) {
            instance = new ZaldeMexDownloader();
            init();
        }
        return instance;
    }

    private boolean unzipFile(String zipPath, String localPath) {
        return PathResolver.unzip(BaseApplication.getApplication().getApplicationContext(), false, zipPath, localPath, "");
    }

    public void cancelTask(String id) {
        if (tasks.containsKey(id)) {
            HttpRequest2 task = tasks.get(id);
            // Removing the entry after cancelling lets a later startDownload for the same id begin
            // again.
            task.cancel();
            tasks.remove(id);
        }
    }

    public void startDownload(final CFModel model) {
        if (tasks.containsKey(model.getJointId())) {
            return;
        }
        String url = model.getZipUrl();
        final String path = ZaldeMexUtils.getLocalFilePath(model);
        final String name = model.getId() + ".zip";
        HttpRequest2 task = new HttpRequest2();
        task.url(url);
        task.setRequestSupportFileResumeFromBreakPoint(BaseApplication.getApplication());
        // Registered before the request starts, so a repeat call during the download is ignored.
        tasks.put(model.getJointId(), task);
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        final String zipPath = path + File.separator + name;
        ResumableFileHandler handler = new ResumableFileHandler(zipPath) {
            @Override
            public void onFinish(long took, long contentLoad, long contentLength) {
                if (tasks.containsKey(model.getJointId())) {
                    tasks.remove(model.getJointId());
                }
                // Unzips into the folder that holds the zip. The zip is then deleted whatever the
                // result.
                boolean unzipSuccess = unzipFile(zipPath, path);
                File zipTarget = new File(zipPath);
                if (zipTarget.exists()) {
                    zipTarget.delete();
                }
                if (unzipSuccess) {
                    EventBus.getDefault().post(new LabeledFlag(0, true, model.getJointId()));
                } else {
                    // On a failed unzip the whole model folder is deleted, so no partly unpacked
                    // files remain.
                    FileUtils.deletePath(ZaldeMexUtils.getLocalFilePath(model));
                    EventBus.getDefault().post(new LabeledFlag(0, false, model.getJointId()));
                }
            }

            @Override
            public void onFailure(HttpRequest2 request, int errorType, Exception e) {
                if (tasks.containsKey(model.getJointId())) {
                    tasks.remove(model.getJointId());
                }
                // Failure posts the same event shape as a failed unzip, with false as its flag.
                EventBus.getDefault().post(new LabeledFlag(0, false, model.getJointId()));
            }

            @Override
            public void onProgress(long took, long contentLoad, long contentLength) {

            }

            @Override
            public void onDownloadStart(long contentLoad, long contentLength) {

            }
        };
        HttpClient.e().n(task, handler);
    }

    public static void init() {

    }
}

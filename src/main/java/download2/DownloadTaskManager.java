/*
 * Downloads queued DownloadEntity items over HTTP and saves each item's state as it changes.
 * Enqueued entries get a resumable HttpRequest2, an id from their URL and status 1. Executing an
 * entry fetches the file asynchronously into its own directory, or into a temp folder under the
 * app's external data folder. The callbacks then set status 1 with progress, 2 on success or 3 on
 * failure. Every state change goes through updateEntities, which saves the entities and posts each
 * one as an event.
 */
package download2;

import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.DownloadEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.DownloadQueue;

import java.util.ArrayList;
import java.util.List;

import app.material.MaterialDataControl;

import events.EventDispatcher;

import files.FileUtils;

import common.Globals;

import app.meltenor.db.MelteNorDbHelper;

import app.net.download.ResumableFileHandler;

import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import app.file2.FileNameUtils;

public class DownloadTaskManager extends DownloadQueue<DownloadEntity> {
    private static volatile DownloadTaskManager instance;
    /**
     * Double-checked locking: the field is volatile, so a thread that sees it non-null also sees a
     * fully built manager, and the lock is only taken while the field is still null.
     */
    public static DownloadTaskManager getInstance(){
        if(instance==null){
            synchronized (DownloadTaskManager.class){
                if(instance==null)
                    instance = new DownloadTaskManager();
            }
        }
        return instance;
    }

    /**
     * Used when an entity has no download directory of its own; the path ends with a slash, so
     * onExecute can append the file name directly.
     */
    private static final String downloadTempDir = Environment.getExternalStorageDirectory()+"/Android/data/"
            +BaseApplication.getApplication().getApplicationInfo().packageName+"/download_temp/";

    // download status: 0 not downloading, 1 downloading, 2 finished, 3 failed or cancelled
    private synchronized void updateEntities(DownloadEntity... entities){
        // Synchronized on the manager, the monitor onProgress also takes. Saves from callback
        // threads therefore run one at a time, and every entity is posted only after the whole
        // batch is saved.
        MaterialDataControl.saveDownloadEntities(entities);
        for(DownloadEntity entity : entities) {
            EventDispatcher.getDefault().post(entity);
        }
    }

    @Override
    protected void onComplete(DownloadEntity task) {
    }


    @Override
    protected boolean shouldExecute(DownloadEntity task) {
        // No filtering: every queued entity is passed on to onExecute.
        return true;
    }

    @Override
    protected void onEnqueue(@NonNull List<DownloadEntity> queue) {
        for(DownloadEntity entity : queue){
            // An entity that already carries a request keeps it, so enqueuing the same entity
            // again reuses its request instead of building a new one.
            if(entity.getHttpRequest() == null){
                HttpRequest2 httpRequest = new HttpRequest2();
                httpRequest.setRequestSupportFileResumeFromBreakPoint(BaseApplication.getApplication());
                httpRequest.url(entity.getUrl());
                entity.setHttpRequest(httpRequest);
            }
            // The id is derived only from the URL, so two entities with the same URL get the same
            // id2.
            entity.id2 = Globals.md5Long(entity.getUrl());
            entity.setDownloadStatus(1);
            entity.onDownloadStart();
        }
        // One save call covers the whole batch, then one event is posted per entity.
        updateEntities(queue.toArray(new DownloadEntity[queue.size()]));
    }

    @Override
    protected void onCancel(@NonNull List<DownloadEntity> queue) {
        for(DownloadEntity entity : queue){
            // Entities that never got a request keep their current status, but they are still
            // saved and posted below.
            if(entity.getHttpRequest()!=null) {
                entity.setDownloadStatus(3);
                entity.getHttpRequest().cancel();
            }
        }
        updateEntities(queue.toArray(new DownloadEntity[queue.size()]));
    }

    @Override
    protected void onExecute(DownloadEntity entity) {
        // Returns without changing or saving the status, so such an entity stays at whatever
        // status onEnqueue gave it.
        if (entity.getHttpRequest()==null||TextUtils.isEmpty(entity.getUrl()))
            return;
        String downloadDir = entity.getDownloadDirPath();
        if(TextUtils.isEmpty(downloadDir)){
            downloadDir = downloadTempDir;
        }
        String fileName  = FileNameUtils.getFileName(entity.getUrl());
        String fileSuffix = FileUtils.getFileExtension(entity.getUrl());
        // With no usable name the entity goes back to status 0 (not downloading) and is saved,
        // instead of being marked failed.
        if(TextUtils.isEmpty(fileName)){
            entity.setDownloadStatus(0);
            updateEntities(entity);
            return;
        }
        fileName = fileName+"."+fileSuffix;

        // Rows already stored for this entity's paths are deleted before the new download starts.
        ArrayList<String> existPaths = new ArrayList<>(MelteNorDbHelper.getInstance().queryPaths(entity));
        if(existPaths.size()>0){
            MelteNorDbHelper.getInstance().deleteByPaths(existPaths.toArray(new String[existPaths.size()]));
        }

        final String fileSavePath = downloadDir+fileName;
        HttpClient.getInstance().requestAsync(
                entity.getHttpRequest(),new ResumableFileHandler(fileSavePath){
                    @Override
                    public void onFailure(HttpRequest2 request, int errorCode, Exception error) {
                        // A status already at 3, from onCancel or an earlier failure, is not saved
                        // again.
                        if(entity.getDownloadStatus() != 3) {
                            entity.setDownloadStatus(3);
                            updateEntities(entity);
                        }
                    }

                    @Override
                    public void onProgress(long totalSize, long requestSize, long downloadedSize) {
                        // Counts bytes obtained before this request as totalSize minus
                        // requestSize. Example: totalSize 1000, requestSize 400, downloadedSize
                        // 100 gives (1000-400+100)/1000*100 = 70.
                        int progress = (int) (((float)(totalSize - requestSize + downloadedSize)/totalSize)*100.0f);
                        // Holding the manager's monitor makes the status check, the progress
                        // update and the save one step with respect to other users of that
                        // monitor, such as updateEntities.
                        synchronized (DownloadTaskManager.this) {
                            if (entity.getDownloadStatus() != 3) {
                                entity.setDownloadStatus(1);
                                entity.setDownloadProgress(progress);
                                updateEntities(entity);
                            }
                        }
                    }

                    @Override
                    public void onDownloadStart(long beforeProgress, long totalSize) {
                    }

                    @Override
                    public void onFinish(long totalSize, long requestSize, long downloadedSize) {
                        // onDownloadEnd decides success from the saved path. On failure an
                        // existing status 3 is left alone, so no duplicate save or event is
                        // produced.
                        if (entity.onDownloadEnd(fileSavePath)){
                            entity.setDownloadStatus(2);
                            updateEntities(entity);
                        }else if(entity.getDownloadStatus() != 3){
                            entity.setDownloadStatus(3);
                            updateEntities(entity);
                        }
                    }
                });
    }
}

/*
 * Downloads each sub-category's package, unpacks it and records the result, running on the fixed
 * pool inherited from DownloadQueue. onEnqueue marks entities 1 and writes them to the database.
 * onExecute checks the URL and cache directory and starts an HTTP request whose callbacks unzip
 * the package, mark the source materials 2 and store them, then set the entity to 2 on success or
 * 3 on failure. onCancel sets 3 and cancels a stored request. Every status change goes through
 * saveEntities, which persists it and posts each entity as an event.
 */
package com.renvozo.meitupic.meltenor.core.downloadservice;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import app.file2.FileNameUtils;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.pug.core.PugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.net.download.ResumableFileHandler;
import events.EventDispatcher;
import files.FileUtils;
import app.material.MaterialDataControl;
import app.meltenor.db.MelteNorDbHelper;

public class SubCategoryDownloadQueue extends DownloadQueue<SubCategoryEntity> {

    private static volatile SubCategoryDownloadQueue instance;

    public static SubCategoryDownloadQueue getInstance() {
        if (instance == null) {
            synchronized (SubCategoryDownloadQueue.class) {
                if (instance == null) {
                    instance = new SubCategoryDownloadQueue();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so that writes and event posts from pool threads and HTTP callbacks do not
     * interleave; each entity is posted only after the whole batch is saved.
     */
    private synchronized void saveEntities(SubCategoryEntity... entities) {
        MaterialDataControl.saveSubCategoryDownloadStatus(entities);
        // status changed!
        for(SubCategoryEntity entity: entities) {
            EventDispatcher.getDefault().post(entity);
        }
    }

    @Override
    protected void onCancel(@NonNull List<SubCategoryEntity> subCategories) {
        // mark as cancelled and stop running requests
        for (SubCategoryEntity subCategory : subCategories) {
            subCategory.setDownloadStatus(3);
            // The request is only set in onExecute, so an entity cancelled while still waiting has
            // none.
            if (subCategory.getHttpRequest() != null) {
                PugLog.recordLevel1("MelteNor", "调用httpRequest.cancel()取消下载 " + subCategory.getSubCategoryId());
                subCategory.getHttpRequest().cancel();
            }
        }
        // save repo
        saveEntities(subCategories.toArray(new SubCategoryEntity[subCategories.size()]));
    }

    @Override
    protected void onEnqueue(@NonNull List<SubCategoryEntity> subCategories) {
        // Holds the SQL statements built from each entity, all run in one batch before the
        // statuses are saved and posted.
        final List<String> materialIds = new ArrayList<>();
        for (SubCategoryEntity subCategory : subCategories) {
            subCategory.setDownloadStatus(1);
            materialIds.addAll(MelteNorDbHelper.getInstance().collectSqlFromObject(subCategory));
        }
        MelteNorDbHelper.getInstance().executeStatements(materialIds.toArray(new String[materialIds.size()]));
        // save repo
        saveEntities(subCategories.toArray(new SubCategoryEntity[subCategories.size()]));
        if (subCategories.size() > 0) {
            // Logs the first and last ids in list order followed by the count, e.g. [12-15]4 for
            // four entities.
            PugLog.recordLevel1("MelteNor", "[" + subCategories.get(0).getSubCategoryId() + "-" + subCategories.get(subCategories.size() - 1).getSubCategoryId() + "]" + subCategories.size() + "个专辑加入到下载队列");
        }
    }

    @Override
    protected void onExecute(SubCategoryEntity subCategory) {
        /*  check if requirement satisfied */
        if (TextUtils.isEmpty(subCategory.getPackageUrl())) {
            subCategory.setDownloadStatus(0);
            saveEntities(subCategory);
            return;
        }
        final File dir = BaseApplication.getApplication().getExternalCacheDir();
        if (dir == null) {
            subCategory.setDownloadStatus(0);
            saveEntities(subCategory);
            return;
        }
        final String fileName = FileNameUtils.getFileName(subCategory.getPackageUrl());
        String fileType = FileUtils.getFileExtension(subCategory.getPackageUrl());
        PugLog.recordLevel1("MelteNor", subCategory + ":download fileName: " + fileName);

        if (TextUtils.isEmpty(fileName)) {
            subCategory.setDownloadStatus(0);
            saveEntities(subCategory);
            return;
        }
        // The package is stored in the external cache dir as the URL's file name plus its
        // extension.
        String downloadFileName = fileName + "." + fileType;
        PugLog.recordLevel1("MelteNor", subCategory + ":filePath: " + dir.getAbsoluteFile());
        final File downloadFile = new File(dir, downloadFileName);
        final String filePath = downloadFile.getAbsolutePath();
        /* start download */
        HttpRequest2 httpRequest = new HttpRequest2();
        httpRequest.url(subCategory.getPackageUrl());
        // Stored on the entity so onCancel can stop the running request.
        subCategory.setHttpRequest(httpRequest);
        HttpClient.getInstance().requestAsync(httpRequest, new ResumableFileHandler(filePath) {

            @Override
            public void onDownloadStart(long transferredBytes, long totalSize) {
                // ignore
            }

            @Override
            public void onProgress(long transferredBytes, long totalSize, long speed) {
                // ignore
            }

            @Override
            public void onFinish(long transferredBytes, long totalSize, long spendTime) {
                if (downloadFile.exists()) {
                    boolean deCompressSuccess = false;
                    try {
                        deCompressSuccess = MaterialDataControl.unzipMaterials(subCategory.getRelativeFilePath(), filePath);
                        // The package file is deleted whether or not unzipping worked; a failed
                        // delete is only logged.
                        if (!downloadFile.delete()) {
                            PugLog.recordLevel3("MelteNor", "remove material package file failure");
                        }
                        if (deCompressSuccess) {
                            // Entities with recommend type 1 are not flagged as new.
                            if (subCategory.getRecommendType() != 1) {
                                MaterialDataControl.setSubCategoryNewFlag(subCategory.getSubCategoryId(), true);
                                subCategory.setNew(true);
                            }
                            subCategory.setDownloadedTime(System.currentTimeMillis());
                            List<String> materialIds = new ArrayList<>();
                            // Every source material gets the sub-category's download time, status
                            // 2 and progress 100; those with single recommend 1 are also posted as
                            // events.
                            for (MaterialEntity materialEntity : subCategory.getSourceMaterials()) {
                                materialEntity.setDownloadedTime(subCategory.getDownloadedTime());
                                materialEntity.setDownloadStatus(2);
                                materialEntity.setDownloadProgress(100);
                                if (materialEntity.getSingleRecommend() == 1) {
                                    EventDispatcher.getDefault().post(materialEntity);
                                }
                                materialIds.addAll(MelteNorDbHelper.getInstance().collectSqlFromObject(materialEntity));
                            }
                            // Success now also needs at least one statement and a successful
                            // batch, so a sub-category with no source materials ends at status 3.
                            deCompressSuccess = materialIds.size() > 0
                                    && MelteNorDbHelper.getInstance().executeStatements(materialIds.toArray(new String[materialIds.size()]));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // On success a download payload for this sub-category id is added to
                        // AnalyticsArtist before the status becomes 2.
                        if (deCompressSuccess) {
                            AnalyticsArtist.getInstance().add(AnalyticsArtist.Param.parseDownload(subCategory.getSubCategoryId()));
                            subCategory.setDownloadStatus(2);
                            saveEntities(subCategory);
                        } else {
                            // An entity already at 3, for example after onCancel, is not saved or
                            // posted again.
                            if(subCategory.getDownloadStatus() != 3) {
                                subCategory.setDownloadStatus(3);
                                saveEntities(subCategory);
                            }
                        }
                    }
                } else if (subCategory.getDownloadStatus() != 3) {
                    // Reached when the finished download left no file at the package path.
                    subCategory.setDownloadStatus(3);
                    saveEntities(subCategory);
                }
            }

            @Override
            public void onFailure(HttpRequest2 httpRequest, int statusCode, Exception exception) {
                // The status code and exception are only logged; the status goes to 3 under the
                // same rule as in onFinish.
                PugLog.recordLevel1("MaterialCentergrace_error", statusCode + "  " + exception.toString());
                if(subCategory.getDownloadStatus() != 3) {
                    subCategory.setDownloadStatus(3);
                    saveEntities(subCategory);
                }
            }

        });
    }

    @Override
    protected void onComplete(SubCategoryEntity subCategory) {
    }

    @Override
    protected boolean shouldExecute(SubCategoryEntity subCategory) {
        // Every tracked entity that reaches the pool is executed; onComplete adds nothing.
        return true;
    }

    /**
     * Resets entities that are marked as queued but are no longer tracked back to idle.
     *
     * @param subCategories entities to check
     */
    public void resetStaleStatus(List<SubCategoryEntity> subCategories) {
        // Runs under the same lock as add, cancel and a finishing task's removal in DownloadQueue.
        synchronized (this.items) {
            for (SubCategoryEntity subCategory : subCategories) {
                // Only status 1 is touched, and only when the entity is not in the tracked list;
                // all other statuses are left as they are.
                if (subCategory.getDownloadStatus() == 1 && !items.contains(subCategory)) {
                    subCategory.setDownloadStatus(0);
                }
            }
        }
    }
}

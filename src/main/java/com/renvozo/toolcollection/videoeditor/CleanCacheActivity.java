/*
 * Shows and clears the app's cache from a settings screen. On create it shows a size text passed
 * in by the caller, then posts refreshCacheSize, which starts the background tasks:
 * CacheDirSizeTask sums CACHE_DIRS into the cached-data row, but only when no size came in;
 * TotalCacheSizeTask sums the assets folder plus downloaded materials of a fixed category list
 * into the material row. Tapping the cached-data row runs ClearCacheTask over CACHE_DIRS, guarded
 * by the clearing flag, and returning from the material manager recounts the material size.
 * Leaving returns the shown cache text under result code 256, and onDestroy cancels all three
 * tasks.
 */
package com.renvozo.toolcollection.videoeditor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.mtxx.global.config.AppPaths;

import app.bridge.MelteNorLauncher;
import app.file.FileUtils;
import app.material.MaterialDataControl;
import app.videocache.VideoCacheStore;
import notch.ActivityCallbacks;
import storage.VideoProxyCache;
import toast.ToastUtil;
import logging.Logger2;
import storage.StorageUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class CleanCacheActivity extends PermissionCompatActivity implements View.OnClickListener, ActivityCallbacks {
    /**
     * Built once when the class loads, from the external storage root and the package name;
     * TotalCacheSizeTask sums this folder as part of the downloaded material size.
     */
    public static final String ASSETS_DIR_PATH = Environment.getExternalStorageDirectory() + "/Android/data/" + BaseApplication
            .getApplication().getPackageName() + "/material/assets/";

    /**
     * Same pattern as ASSETS_DIR_PATH, but pointing at files/material under the app's external
     * data folder.
     */
    public static final String MATERIAL_DIR_PATH = Environment.getExternalStorageDirectory() + "/Android/data/" + BaseApplication
            .getApplication().getPackageName() + "/files/material/";

    /**
     * The two folders that CacheDirSizeTask measures and ClearCacheTask walks: the template
     * directory and the storage cache directory.
     */
    public static final String[] CACHE_DIRS = {
            AppPaths.getTemplateDirectory(),
            StorageUtil.getCacheDirectory(BaseApplication.getApplication()),
    };

    /**
     * Bound to the thread that creates the activity; onCreate posts the first size refresh through
     * it so the tasks start after onCreate returns.
     */
    private final Handler uiHandler = new Handler();

    private TextView cachedDataSizeView;
    private TextView downloadedMaterialSizeView;
    private ProgressBar progressBar;

    /**
     * Set on the UI thread in ClearCacheTask.onPreExecute and reset in its onPostExecute; onClick
     * ignores taps on the clear row while it is true, so a second tap during a clear does nothing.
     */
    private boolean clearing = false;

    /**
     * Each field keeps the latest task of its kind so it can be cancelled before a replacement
     * starts and again in onDestroy.
     */
    private ClearCacheTask clearCacheTask;
    private CacheDirSizeTask cacheDirSizeTask;
    private TotalCacheSizeTask totalCacheSizeTask;

    /**
     * Picks a unit by thresholds: zero or negative sizes give "0M", below 1 MiB whole kilobytes,
     * below 1 GiB megabytes with two decimals, otherwise gigabytes. For example 1536 bytes is 1.5,
     * rounded to "2K", and 3145728 bytes gives "3.00M". String.format uses the default locale, so
     * the decimal separator follows the device.
     */
    public static String formatSize(long byteSize) {
        if (byteSize <= 0) {
            return "0M";
        } else if (byteSize < 1024 * 1024L) {
            return String.format("%.0f", byteSize * 1.0f / 1024) + "K";
        } else if (byteSize < 1024 * 1024 * 1024L) {
            return String.format("%.2f", byteSize * 1.0f / (1024 * 1024)) + "M";
        } else {
            return String.format("%.2f", byteSize * 1.0f / (1024 * 1024 * 1024)) + "G";
        }
    }

    /**
     * 刷新缓存大小，包括已下载的素材或特效包的大小
     *
     * @param dataSize 已有的所有缓存数据的大小
     */
    private void refreshCacheSize(String dataSize) {
        // An empty size means the caller passed none, so the cached-data row is measured here; a
        // non-empty size was already shown by onCreate and is kept. A running CacheDirSizeTask is
        // cancelled first, and a cancelled one delivers nothing, because AsyncTask skips
        // onPostExecute after cancel and this task has no onCancelled.
        if (TextUtils.isEmpty(dataSize)) {
            if (cacheDirSizeTask != null && !cacheDirSizeTask.isCancelled()) {
                cacheDirSizeTask.cancel(true);
            }
            cacheDirSizeTask = new CacheDirSizeTask(this);
            cacheDirSizeTask.execute(CACHE_DIRS);
        }
        // The material size is recounted on every call, whatever dataSize holds.
        if (totalCacheSizeTask != null && !totalCacheSizeTask.isCancelled()) {
            totalCacheSizeTask.cancel(true);
        }
        totalCacheSizeTask = new TotalCacheSizeTask(this);
        totalCacheSizeTask.execute(ASSETS_DIR_PATH);
    }

    /**
     * 添加缓存大小的结果
     */
    private void putCacheSizeResult() {
        // Puts the text currently shown in the cached-data row, not a byte count, into the result;
        // 256 is also the request code used for the material manager.
        Intent data = new Intent();
        TextView dataSizeView = (cachedDataSizeView);
        data.putExtra("intent_key_current_cache_data_size", dataSizeView.getText().toString());
        setResult(256, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 256 is handled, and its result code and data are ignored: any return from
        // the material manager restarts TotalCacheSizeTask.
        switch (requestCode) {
            case 256:
                //通过素材中心为结果请求码，返回，刷新已下载素材或特效包大小
                if (totalCacheSizeTask != null && !totalCacheSizeTask.isCancelled()) {
                    totalCacheSizeTask.cancel(true);
                }
                totalCacheSizeTask = new TotalCacheSizeTask(CleanCacheActivity.this);
                totalCacheSizeTask.execute(ASSETS_DIR_PATH);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        putCacheSizeResult();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back: {
                putCacheSizeResult();
                finish();
                break;
            }
            case R.id.rl_clean_cached_data: {
                // Ignores taps while a clear is in progress.
                if (clearing)
                    return;

                if (clearCacheTask != null && !clearCacheTask.isCancelled()) {
                    clearCacheTask.cancel(true);
                }
                clearCacheTask = new ClearCacheTask();
                clearCacheTask.execute(CACHE_DIRS);
                break;
            }
            case R.id.rl_downloaded_material_size: {
                Intent intent = new Intent();
                intent.putExtra("intent_key_boolean_from_clean_cache_activity", true);
                // Starts the material manager for result with request 256 and a flag extra marking
                // this screen as the caller; a false return means the module could not be
                // launched, and a toast says the material center module does not exist.
                boolean success = MelteNorLauncher.startMaterialManagerForResult(this, intent, 256);
                if (!success) {
                    ToastUtil.showShortToast("素材中心模块不存在");
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_app__setting_clean_cache);
        TextView title = findViewById(R.id.tv_toolbar_title);
        title.setText(R.string.meitu_app__st_clean_cache);
        Intent intent = getIntent();
        // The size text given by the caller, possibly null; refreshCacheSize uses its emptiness to
        // decide whether the cached-data row is measured again.
        final String dataSize = intent.getStringExtra("intent_key_cache_data_size");
        cachedDataSizeView = findViewById(R.id.tv_cached_data_size);

        if (!TextUtils.isEmpty(dataSize)) {
            cachedDataSizeView.setText(dataSize);
        }
        downloadedMaterialSizeView = findViewById(R.id.tv_downloaded_material_size_num);
        progressBar = findViewById(R.id.progress_bar);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.rl_clean_cached_data).setOnClickListener(this);
        findViewById(R.id.rl_downloaded_material_size).setOnClickListener(this);

        // Posted rather than called directly so the measuring tasks start only after onCreate has
        // finished.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshCacheSize(dataSize);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the worker thread; ClearCacheTask additionally polls
        // isCancelled through its delete filter.
        if (clearCacheTask != null && !clearCacheTask.isCancelled()) {
            clearCacheTask.cancel(true);
        }
        if (cacheDirSizeTask != null && !cacheDirSizeTask.isCancelled()) {
            cacheDirSizeTask.cancel(true);
        }
        if (totalCacheSizeTask != null && !totalCacheSizeTask.isCancelled()) {
            totalCacheSizeTask.cancel(true);
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * An inner class, unlike the two measuring tasks, so it reads the activity's clearing flag and
     * views directly. It returns the size its delete filter counted; a positive total resets the
     * cached-data row to "0M" and shows a success toast.
     */
    private class ClearCacheTask extends AsyncTask<String, Object, Long> {
        private Long clearedSize;

        @Override
        protected Long doInBackground(String... params) {
            // The video proxy cache is cleared before anything else, even when the folders turn
            // out to be empty.
            VideoProxyCache.clearCache(getApplicationContext(), true);

            clearedSize = 0L;
            Long totalSize = 0L;
            // With no paths passed, nothing is measured or walked and 0 is returned.
            if (params.length > 0) {
                for (String path : params) {
                    File file = new File(path);
                    if (file.exists()) {
                        totalSize += FileUtils.getFolderSize(file);
                    }
                }
                // If the folders together measure 0 bytes the task returns 0 here, skipping the
                // walk and VideoCacheStore.clearAll, so onPostExecute shows no toast.
                if (totalSize <= 0) {
                    return clearedSize;
                }

                for (String path : params) {
                    File folder = new File(path);
                    if (folder.exists()) {
                        // The filter lets FileUtils stop the walk once this task is cancelled. Its
                        // shouldDelete answers true for paths ending in "CommunityWhiteListPath";
                        // for every other file it adds the size to clearedSize and answers false,
                        // so clearedSize grows only from those other files. How the false flag and
                        // these answers steer deletion is decided inside
                        // FileUtils.deleteRecursive.
                        FileUtils.deleteRecursive(folder, false, new FileUtils.DeleteFilter() {
                            @Override
                            public boolean isCancelled() {
                                return ClearCacheTask.this.isCancelled();
                            }

                            @Override
                            public boolean shouldDelete(String filePath, long fileSize) {
                                if (filePath.endsWith("CommunityWhiteListPath")) {
                                    return true;
                                } else {
                                    clearedSize += fileSize;
                                    return false;
                                }
                            }
                        });
                    }
                }

                // Runs after every folder is walked, and only when the first pass found a non-zero
                // size.
                VideoCacheStore.clearAll(getApplicationContext());
            }
            return clearedSize;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the flag is up before
            // any work starts.
            clearing = true;
        }

        @Override
        protected void onPostExecute(Long size) {
            clearing = false;
            if (isCancelled()) {
                return;
            }

            // The row is reset and the toast shown only when clearedSize is positive; a clear that
            // counted nothing leaves the old text.
            if (size > 0) {
                if (cachedDataSizeView != null) {
                    cachedDataSizeView.setText("0M");
                }
                ToastUtil.showResToast(R.string.meitu_app__st_clean_cache_success);
            }
        }

    }

    /**
     * Static with a weak reference, so a running task does not hold the activity; its result is
     * dropped when the activity is gone, finishing or destroyed.
     */
    private static class CacheDirSizeTask extends AsyncTask<String, Object, Long> {
        private WeakReference<CleanCacheActivity> activityRef;

        private Long totalSize;

        CacheDirSizeTask(CleanCacheActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Long doInBackground(String... params) {
            totalSize = 0L;
            for (String path : params) {
                File file = new File(path);
                if (file.exists()) {
                    totalSize += FileUtils.getFolderSize(file);
                }
            }
            // A sum that is not positive is returned as 0.
            return totalSize > 0 ? totalSize : 0L;
        }


        @Override
        protected void onPostExecute(Long size) {
            CleanCacheActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (activity.cachedDataSizeView != null) {
                activity.cachedDataSizeView.setText(formatSize(size));
            }
        }

    }

    /**
     * Measures the downloaded material size for the material row: the folders passed in plus every
     * downloaded material in a fixed category list. onPreExecute blanks the row and shows the
     * progress bar; onPostExecute and onCancelled hide the bar and show the formatted size.
     */
    private static class TotalCacheSizeTask extends AsyncTask<String, Object, Long> {
        private WeakReference<CleanCacheActivity> activityRef;
        private Long totalSize;

        TotalCacheSizeTask(CleanCacheActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Long doInBackground(String... params) {
            totalSize = 0L;
            for (String s : params) {
                File dir = new File(s);
                if (dir.exists()) {
                    totalSize += FileUtils.getFolderSize(dir);
                }
            }

            // 统计这些分类下已下载素材的大小
            List<Long> categoryIds = new ArrayList<>();
            // Mixes ids from Category constants with literal ids; only their sum is taken, so the
            // order does not change the result.
            categoryIds.add(Category.FILTER.getCategoryId());

            categoryIds.add(6020L);
            categoryIds.add(2002L);
            categoryIds.add(2602L);
            categoryIds.add(2007L);
            categoryIds.add(2008L);
            categoryIds.add(2009L);
            categoryIds.add(2010L);

            categoryIds.add(Category.STICKER.getCategoryId());
            categoryIds.add(Category.WORD_WATER_MARK.getCategoryId());
            categoryIds.add(Category.WORD_BUBBLE.getCategoryId());

            categoryIds.add(Category.MOSAIC.getCategoryId());

            categoryIds.add(Category.FRAME_POSTER.getCategoryId());
            categoryIds.add(Category.FRAME_SIMPLE.getCategoryId());
            categoryIds.add(Category.FRAME_COLOR.getCategoryId());

            categoryIds.add(Category.MAGIC_PEN.getCategoryId());
            categoryIds.add(Category.NEW_PUZZLE_POSTER_1.getCategoryId());
            categoryIds.add(Category.NEW_PUZZLE_POSTER_2.getCategoryId());
            categoryIds.add(Category.NEW_PUZZLE_POSTER_3.getCategoryId());
            categoryIds.add(Category.NEW_PUZZLE_POSTER_4.getCategoryId());
            categoryIds.add(Category.NEW_PUZZLE_POSTER_5.getCategoryId());
            categoryIds.add(Category.NEW_PUZZLE_POSTER_6.getCategoryId());
            categoryIds.add(Category.NEW_PUZZLE_POSTER_7.getCategoryId());
            categoryIds.add(Category.NEW_PUZZLE_POSTER_8.getCategoryId());
            categoryIds.add(Category.NEW_PUZZLE_POSTER_9.getCategoryId());
            categoryIds.add(Category.NEW_PUZZLE_FREE_BACKGROUND.getCategoryId());
            categoryIds.add(Category.NEW_PUZZLE_JOINT.getCategoryId());

            // call() runs directly on this background thread, not through an executor.
            MaterialSizeCallable task = new MaterialSizeCallable(categoryIds);
            try {
                // If the material lookup throws, the error is logged and the folder sum alone is
                // returned.
                totalSize += task.call();
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.e("CleanCacheActivity","计算已下载特效素材大小错误");
            }

            return totalSize > 0 ? totalSize : 0L;
        }


        @Override
        protected void onCancelled(Long size) {
            CleanCacheActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (size != null) {
                activity.progressBar.setVisibility(View.GONE);
                activity.downloadedMaterialSizeView.setText(formatSize(size));
            }
        }

        @Override
        protected void onPreExecute() {
            CleanCacheActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Blanks the old value while measuring runs.
            activity.downloadedMaterialSizeView.setText("");
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Long size) {
            CleanCacheActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.progressBar.setVisibility(View.GONE);
            activity.downloadedMaterialSizeView.setText(formatSize(size));
        }
    }

    /**
     * Sums, for each category id, the folder sizes of the downloaded materials that
     * MaterialDataControl returns; a null id list, a null material list or an empty content path
     * adds nothing. For example two materials with 1 MiB and 512 KiB content folders add 1572864
     * bytes.
     */
    private static class MaterialSizeCallable implements Callable<Long> {
        private List<Long> categoryIds;

        MaterialSizeCallable(List<Long> categoryIds) {
            this.categoryIds = categoryIds;
        }

        @Override
        public Long call() {
            Long size = 0L;
            if (categoryIds != null) {
                for (Long categoryId : categoryIds) {
                    List<MaterialEntity> materialEntities
                            = MaterialDataControl.getDownloadedMaterialsByCategory(categoryId);
                    if (materialEntities != null) {
                        for (MaterialEntity entity : materialEntities) {
                            String path = entity.getContentDir();
                            if (!TextUtils.isEmpty(path)) {
                                size += FileUtils.getFolderSize(new File(path));
                            }
                        }
                    }
                }
            }

            return size;
        }
    }
}

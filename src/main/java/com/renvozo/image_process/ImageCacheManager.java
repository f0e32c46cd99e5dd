/*
 * Writes the most recently queued NativeBitmap to disk on a background executor, skipping older
 * requests. Each queueCache call cancels unfinished tasks, recycles earlier sources and submits a
 * CacheTask keyed by its submission time in both tasks and sources. A task that sees a newer key
 * gives up; a surviving one writes through a new CacheIndex, which getCacheIndex then returns.
 * Bitmaps handed in become owned by the manager and are recycled when their task ends, or when a
 * later call or releaseAll clears sources. Whenever both monitors are held, lock is taken before
 * tasks.
 */
package com.renvozo.image_process;

import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;

import app.async.BackgroundExecutor;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.types.CacheIndex;

import java.io.File;
import java.util.concurrent.Future;

import logging.Logger2;

public class ImageCacheManager {
    private static final String TAG = "b";

    /**
     * Futures keyed by submission time in milliseconds. This array is also the monitor that guards
     * both itself and sources.
     */
    private final LongSparseArray<Future> tasks = new LongSparseArray<>();
    private final LongSparseArray<NativeBitmap> sources = new LongSparseArray<>();

    /**
     * Held while a bitmap is written and while sources are recycled, so a bitmap cannot be
     * recycled mid-cache. It also guards cacheIndex.
     */
    private final Object lock = new Object();
    private final String cacheDir;

    /**
     * Null until the first successful cache, then replaced by each later one.
     */
    private CacheIndex cacheIndex = null;

    public ImageCacheManager(@NonNull String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Interrupts unfinished tasks. With clearSources false only the cancelled entries are removed,
     * so a task that never starts does not leave its entry behind.
     */
    private void cancelTasks(boolean clearSources) {
        Logger2.debug(TAG, "## cancel and clear tasks ");
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                Logger2.debug(TAG, "## found existing task for time: " + tasks.keyAt(i));
                Object task = tasks.valueAt(i);
                if (Future.class.isInstance(task)) {
                    Future future = (Future) task;
                    if (!future.isDone()) {
                        Logger2.debug(TAG, "## cancel the task for time: " + tasks.keyAt(i));
                        if (future.cancel(true)) {
                            // Stepping i back makes sure the entry that shifts into slot i is not
                            // skipped.
                            tasks.removeAt(i--);
                        }
                    }
                }
            }
        }

        // This also drops entries for tasks that were already done or could not be cancelled.
        if (clearSources) {
            synchronized (tasks) {
                tasks.clear();
            }
        }
    }

    private void cleanCacheDirAsync() {
        if (TextUtils.isEmpty(cacheDir)) return;

        BackgroundExecutor.execute(this::deleteUnusedFiles);
    }

    private void deleteUnusedFiles() {
        File dir = new File(cacheDir);
        if (!dir.exists() || !dir.isDirectory()) return;

        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be read.
        if (files == null) return;

        // Every file that CacheIndex does not report as delegated is deleted. A failed delete is
        // ignored.
        for (File file : files) {
            if (!CacheIndex.isDelegated(file.getAbsolutePath())) {
                file.delete();
            }
        }
    }

    private void recycleSources() {
        synchronized (lock) {
            synchronized (tasks) {
                for (int i = 0; i < sources.size(); i++) {
                    Object source = sources.valueAt(i);
                    if (source != null && NativeBitmap.class.isInstance(source)) {
                        NativeBitmap bmp = (NativeBitmap) source;
                        Logger2.debug(TAG, "## recycle cache source for time: " + sources.keyAt(i));
                        BitmapUtil.recycleBitmap(bmp);
                    }
                }
                // Clearing sources is how a waiting task learns that its bitmap is gone; it checks
                // for the missing entry before caching.
                sources.clear();
            }
        }
    }

    /**
     * Drops all tasks, recycles every source and deletes undelegated files in the background.
     * cacheIndex itself is kept.
     */
    public void releaseAll() {
        cancelTasks(true);
        recycleSources();

        cleanCacheDirAsync();
    }

    public CacheIndex getCacheIndex() {
        synchronized (lock) {
            return cacheIndex;
        }
    }

    public void cacheBitmap(@NonNull NativeBitmap bitmap) {
        queueCache(bitmap, false);
    }

    public void queueCache(@NonNull NativeBitmap bitmap, boolean immediate) {
        // An invalid bitmap is ignored, and earlier queued work stays untouched.
        if (!BitmapUtil.isBitmapValid(bitmap)) return;

        cancelTasks(false);
        recycleSources();

        synchronized (tasks) {
            // Two calls in the same millisecond share a key, and the newer call overwrites the
            // older entries.
            long time = System.currentTimeMillis();
            CacheTask task = new CacheTask(bitmap, time, immediate);
            Logger2.debug(TAG, "\n## queue task@" + task.hashCode() + " for time: " + time);
            Future future = BackgroundExecutor.getExecutor().submit(task);
            tasks.put(time, future);
            sources.put(time, bitmap);
        }
    }

    /**
     * Runs once per queued bitmap and calls finish on every exit except one. That exception is
     * when its own key was already absent during the scan; it then returns without touching the
     * maps.
     */
    private class CacheTask implements Runnable {
        final NativeBitmap bitmap;
        final long time;
        final boolean immediate;

        CacheTask(NativeBitmap bmp, long time, boolean immediate) {
            this.bitmap = bmp;
            this.time = time;
            this.immediate = immediate;
        }

        private void finish() {
            Logger2.debug(TAG, "## cache task@" + hashCode() + " for time: " + time + " ending.\n");
            synchronized (tasks) {
                BitmapUtil.recycleBitmap(sources.get(time));
                tasks.remove(time);
                sources.remove(time);
            }
        }

        @Override
        public void run() {
            Logger2.debug(TAG, "## cache task@" + hashCode() + " for time: " + time + " running");

            boolean void_queue = true;
            boolean void_current = false;

            synchronized (tasks) {
                // Keys are sorted ascending, so the task's own key is checked before any newer key
                // is met. Example: with keys 1000 and 2500, the task for 1000 meets 2500 and gives
                // up. The task for 2500 finds itself and goes on to cache.
                for (int i = 0; i < tasks.size(); i++) {
                    Long t = tasks.keyAt(i);
                    if (t > time) {
                        Logger2.debug(TAG, "## cache task@" + hashCode() + " for time: " + t + " skipped due to newer cache task exist.");
                        void_queue = false;
                        break;
                    }

                    if (t == time) {
                        void_current = true;
                    }
                }
            }

            if (!void_queue) {
                finish();
                return;
            }

            // The 1500 ms wait lets a quick following queueCache cancel this task by interrupt
            // before any disk work.
            if (!immediate) {
                try {
                    Thread.sleep(1500L);
                } catch (InterruptedException e) {
                    Logger2.debug(TAG, "## cache task@" + hashCode() + " for time: " + time + " interrupted before cache");
                    e.printStackTrace();
                    finish();
                    return;
                }
            }

            if (void_current) {
                synchronized (lock) {
                    boolean recycled;
                    synchronized (tasks) {
                        // A null source means recycleSources ran during the wait, so the bitmap
                        // must not be written.
                        recycled = sources.get(time) == null;
                    }
                    if (recycled) {
                        finish();
                        return;
                    }
                    // Because lock is held, getCacheIndex blocks until the new index has been
                    // filled.
                    String uri = CacheIndex.getTimeBasedUniqueCachePath(cacheDir);
                    Logger2.debug(TAG, "## cache task@" + hashCode() + " for time: " + time + " caching");
                    cacheIndex = CacheIndex.create(uri);
                    cacheIndex.cache(bitmap);

                    finish();
                }
            }
        }
    }
}
